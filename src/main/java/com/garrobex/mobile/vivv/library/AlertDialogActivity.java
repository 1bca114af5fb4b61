/*
 * Shows a title and a message taken from the launching intent and reports the user's choice
 * through the activity result. Only a caller that started it with startActivityForResult receives
 * that result.
 */
package com.garrobex.mobile.vivv.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.vivv.BaseActivity;
import com.garrobex.mobile.vivv.R;

/**
 * Confirmation dialog. OK finishes with RESULT_OK; cancel and back leave RESULT_CANCELED.
 */
public class AlertDialogActivity extends BaseActivity {
    /**
     * Used both when getDialogIntent builds the intent and when onCreate reads it back.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";

    public static Intent getDialogIntent(Context context, String title, String message) {
        Intent intent = new Intent(context, AlertDialogActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MESSAGE, message);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_dialog);

        ((TextView) findViewById(R.id.alert_title_tv)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        ((TextView) findViewById(R.id.alert_message_tv)).setText(getIntent().getStringExtra(EXTRA_MESSAGE));

        findViewById(R.id.alert_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.alert_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must come before finish(), because finish is when the result is handed back to
                // the caller.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
