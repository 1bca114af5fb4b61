/*
 * Gives each activity-result or permission request its own integer, 0 through 11, so a result
 * handler can tell which request a reply answers; a new code must not reuse a value.
 */
package com.garrobex.mobile.vivv;

/**
 * Class with the request codes from the activity based on there usage.
 */

public class REQUEST_CODES {

    public static final int ALBUM = 0;
    public static final int DELETE_MEDIA = 1;
    public static final int RESET_COLORS = 2;
    public static final int RESET_EDIT_CHANGES = 3;
    public static final int EDIT_PHOTO = 4;
    public static final int CHOOSE_WAND = 5;
    public static final int ABOUT_TUTORIAL = 6;
    public static final int PERMISSION_CAMERA = 7;
    public static final int PERMISSION_STORAGE = 8;
    public static final int PERMISSION_AUDIO = 9;
    public static final int PERMISSION_CAMERA_DIALOG = 10;
    public static final int PERMISSION_STORAGE_DIALOG = 11;
}
