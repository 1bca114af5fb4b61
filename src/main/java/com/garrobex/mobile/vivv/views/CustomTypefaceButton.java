/*
 * A Button whose typeface comes from CustomTypeViewHelper when it is inflated with attributes. The
 * one-argument constructor creates the helper but never calls init, so buttons made in code keep
 * the default typeface.
 */
package com.garrobex.mobile.vivv.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomTypefaceButton extends Button {

    private CustomTypeViewHelper helper;

    public CustomTypefaceButton(Context context) {
        super(context);
        helper = new CustomTypeViewHelper();
    }

    public CustomTypefaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = new CustomTypeViewHelper();
        helper.init(this, context, attrs);
    }

    public CustomTypefaceButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        helper = new CustomTypeViewHelper();
        helper.init(this, context, attrs);
    }

}
