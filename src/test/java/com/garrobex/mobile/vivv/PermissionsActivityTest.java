/*
 * Drives MainActivity and PermissionsActivity together, with the test acting as the system.
 * Permissions are granted or withheld on the shadow application. The start-for-result that
 * MainActivity makes is read off its shadow, and PermissionsActivity is built from that same
 * intent. The screen's result is then fed back to MainActivity with receiveResult. Both tests keep
 * this order, so the request code and intent that MainActivity sent are the ones it gets back.
 */
package com.garrobex.mobile.vivv;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.garrobex.mobile.vivv.utils.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The capture screen's permissions: MainActivity sends the user to PermissionsActivity while the
 * camera or storage permission is missing, and closes when that screen is left without it.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    /**
     * Shared by setUp and both tests; permissions granted on its shadow are what each activity's
     * checks see.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before any activity is built, so that both tests go down the permission path as they
        // expect.
        PrefUtils.setWasCameraTutorialShown(app, true);
    }

    @Test
    public void withoutTheCameraMainOpensTheScreenThatClosesOnceGranted() {
        // Only storage is granted, so the camera is the one permission missing. The next lines
        // check that MainActivity's setup asked for it at run time with request code 7.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity shadowMain = shadowOf(main.get());
        assertEquals(7, shadowMain.getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowMain.getLastRequestedPermission().requestedPermissions[0]);

        // The system dialog was refused: on the next resume the app explains itself.
        main.pause().resume();
        // Taking the queued start also empties the queue. The same intent builds
        // PermissionsActivity and is later handed back in receiveResult, so the result carries
        // request code 10.
        ShadowActivity.IntentForResult asked = shadowMain.getNextStartedActivityForResult();
        assertEquals(10, asked.requestCode);
        // Built from MainActivity's own intent, so whatever it put there selects the camera text
        // checked next.
        ActivityController<PermissionsActivity> perm = Robolectric.buildActivity(PermissionsActivity.class,
                asked.intent).setup();
        assertEquals(app.getString(R.string.permissions_camera),
                ((TextView) perm.get().findViewById(R.id.perm_tv)).getText().toString());

        // The button opens this app's page in system settings, named by a package: URI. The screen
        // stays open because nothing has been granted yet.
        perm.get().findViewById(R.id.perm_btn).performClick();
        Intent settings = shadowOf(perm.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(perm.get().isFinishing());

        // Granting, then pausing and resuming, plays out a return from settings. The resume is
        // what makes the screen notice the grant and finish with RESULT_OK.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        perm.pause().resume();
        assertTrue(perm.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(perm.get()).getResultCode());
        // With RESULT_OK delivered under the original intent, MainActivity stays open.
        shadowMain.receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void backingOutOfTheStorageScreenClosesMain() {
        // The camera is granted and storage is not. With the storage flag set, the explanation
        // screen is started during setup, without the pause and resume the first test needs.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PrefUtils.setWasStoragePermissionShown(app, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.IntentForResult asked = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(11, asked.requestCode);

        ActivityController<PermissionsActivity> perm = Robolectric.buildActivity(PermissionsActivity.class,
                asked.intent).setup();
        assertEquals(app.getString(R.string.permissions_storage),
                ((TextView) perm.get().findViewById(R.id.perm_tv)).getText().toString());
        // Going back without granting finishes the screen with RESULT_CANCELED. Once that result
        // is delivered under request code 11, MainActivity finishes too.
        perm.get().onBackPressed();
        assertTrue(perm.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(perm.get()).getResultCode());
        shadowOf(main.get()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.get().isFinishing());
    }
}
