/*
 * Shows a two-button dialog where the user picks whether the magic wand adds or removes color, and
 * returns that choice to the activity that started it. Each button logs its own metrics event,
 * builds an empty result intent carrying one boolean, sets it with RESULT_OK and finishes.
 */
package com.garrobex.mobile.vivv.photo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garrobex.mobile.vivv.R;
import com.garrobex.mobile.vivv.utils.MetricsHelper;

public class ChooseWandDialogActivity extends Activity {
    /**
     * Key of the result extra; true means add color was chosen, false means remove color.
     */
    public static final String EXTRA_ADD_COLOR = "add_color";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_wand);

        findViewById(R.id.add_color_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MetricsHelper.trackEvent(MetricsHelper.eventClickPhotoEditMagicWandAddColor);
                Intent addColorIntent = new Intent();
                addColorIntent.putExtra(EXTRA_ADD_COLOR, true);
                // The result must be set before finish() so the caller receives RESULT_OK with
                // this intent.
                setResult(RESULT_OK, addColorIntent);
                finish();
            }
        });

        findViewById(R.id.remove_color_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MetricsHelper.trackEvent(MetricsHelper.eventClickPhotoEditMagicWandRemoveColor);
                Intent removeColorIntent = new Intent();
                // Same flow as the add button, with false as the choice.
                removeColorIntent.putExtra(EXTRA_ADD_COLOR, false);
                setResult(RESULT_OK, removeColorIntent);
                finish();
            }
        });
    }
}
