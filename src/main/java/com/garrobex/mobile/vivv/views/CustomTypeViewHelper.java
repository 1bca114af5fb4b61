/*
 * Applies one of the app's shared typefaces to a TextView, chosen by the customTypeface attribute
 * in its XML. init reads that integer from the CustomTypefaceTextView styleable and maps it
 * through a switch to a getter on VivvApplication. The result is set on the view. When context or
 * attrs is null, it returns before touching the view, so views created in code keep their default
 * typeface and caps setting.
 */
package com.garrobex.mobile.vivv.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garrobex.mobile.vivv.R;
import com.garrobex.mobile.vivv.VivvApplication;

public class CustomTypeViewHelper {

    /**
     * These values must match the integers the customTypeface attribute declares, because the
     * switch below compares against them.
     */
    private static final int TYPEFACE_REGULAR = 0;
    private static final int TYPEFACE_MEDIUM = 1;
    private static final int TYPEFACE_BOLD = 2;
    private static final int TYPEFACE_HEAVY = 3;
    private static final int TYPEFACE_TEXT_SEMI_BOLD = 4;
    private static final int TYPEFACE_ROBOTO_LIGHT = 5;
    private static final int TYPEFACE_ROBOTO_REGULAR = 6;
    private static final int TYPEFACE_ROBOTO_MEDIUM = 7;
    private static final int TYPEFACE_LIGHT = 8;
    private static final int TYPEFACE_TEXT_MEDIUM = 9;

    public void init(TextView textView, Context context, AttributeSet attrs) {
        if (context == null || attrs == null) {
            return;
        }
        // Runs only when attributes are present, so it applies to views inflated from XML.
        textView.setAllCaps(false);

        // customTypeface holds the typeface index; it defaults to the regular typeface.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomTypefaceTextView, 0, 0);

        try {
            // If the attribute is absent, the regular typeface (index 0) is used.
            int typefaceType = typedArray.getInteger(R.styleable.CustomTypefaceTextView_customTypeface, TYPEFACE_REGULAR);

            Typeface tf = null;

            // A value outside 0 to 9 matches no case, so tf stays null when it is passed to
            // setTypeface.
            switch (typefaceType) {
                case TYPEFACE_REGULAR:
                    tf = VivvApplication.getRegularTypeface();
                    break;
                case TYPEFACE_MEDIUM:
                    tf = VivvApplication.getMediumTypeface();
                    break;
                case TYPEFACE_BOLD:
                    tf = VivvApplication.getBoldTypeface();
                    break;
                case TYPEFACE_HEAVY:
                    tf = VivvApplication.getHeavyTypeface();
                    break;
                case TYPEFACE_TEXT_SEMI_BOLD:
                    tf = VivvApplication.getTextSemiBoldTypeface();
                    break;
                case TYPEFACE_ROBOTO_LIGHT:
                    tf = VivvApplication.getRobotoLightTf();
                    break;
                case TYPEFACE_ROBOTO_REGULAR:
                    tf = VivvApplication.getRobotoRegularTf();
                    break;
                case TYPEFACE_ROBOTO_MEDIUM:
                    tf = VivvApplication.getRobotoMediumTf();
                    break;
                case TYPEFACE_LIGHT:
                    tf = VivvApplication.getLightTypeface();
                    break;
                case TYPEFACE_TEXT_MEDIUM:
                    tf = VivvApplication.getTextMedium();
                    break;
            }
            textView.setTypeface(tf);

        } finally {
            // Done in finally so the typed array is recycled even when a getter throws.
            typedArray.recycle();
        }
    }

}
