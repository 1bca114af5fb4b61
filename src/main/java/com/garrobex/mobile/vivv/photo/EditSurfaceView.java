package com.garrobex.mobile.vivv.photo;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The editor's GL view; init(EditRenderer) is PhotoSurfaceView's.
 */
public class EditSurfaceView extends PhotoSurfaceView {

    public EditSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
