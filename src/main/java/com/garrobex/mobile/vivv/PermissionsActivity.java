/*
 * Shows a message and a button that opens the app's settings, and closes itself with RESULT_OK
 * once a given runtime permission is granted. Callers build the launch intent with getIntent,
 * passing a string resource id and a permission name. onCreate reads the id, and each onResume
 * shows the message and checks the permission again, so granting it in settings and coming back
 * ends the screen.
 */
package com.garrobex.mobile.vivv;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.vivv.utils.Utils;

/**
 * checkSelfPermission exists only from API 23, which this annotation marks as the target level.
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionsActivity extends BaseActivity {
    private static final String EXTRA_STRING_ID = "string_id";
    private static final String EXTRA_PERMISSION = "permission";
    private int stringId;
    private TextView messageTv;

    public static Intent getIntent(Context context, int stringId, String permission){
        Intent intent = new Intent(context,PermissionsActivity.class);
        intent.putExtra(EXTRA_STRING_ID,stringId);
        intent.putExtra(EXTRA_PERMISSION,permission);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        // If the extra is absent, stringId is -1.
        this.stringId = getIntent().getIntExtra(EXTRA_STRING_ID,-1);
        messageTv = (TextView)findViewById(R.id.perm_tv);

        findViewById(R.id.perm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openSettings(PermissionsActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        messageTv.setText(stringId);

        if(checkSelfPermission(this.getIntent().getStringExtra(EXTRA_PERMISSION)) == PackageManager.PERMISSION_GRANTED){
            setResult(RESULT_OK);
            finish();
        }
    }
}
