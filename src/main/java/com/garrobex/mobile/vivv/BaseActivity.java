/*
 * Base activity in which the action bar's Up/Home item closes the current screen, while every
 * other menu item goes to the default AppCompat handling.
 */
package com.garrobex.mobile.vivv;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: // Respond to the action bar's Up/Home button
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
