package com.garrobex.mobile.vivv.utils;

import android.content.Context;
import android.view.View;

import com.garrobex.mobile.vivv.R;

/**
 * Fades and slides for the editor's bars. A slid view is moved a whole screen height, so it stays
 * off screen, where it gets no taps, until it is slid back to 0.
 */
public class AnimUtils {

    public static void fadeIn(Context context, View view) {
        view.setAlpha(0);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1).setDuration(getDuration(context));
    }

    public static void fadeOut(Context context, final View view) {
        view.animate().alpha(0).setDuration(getDuration(context)).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }

    public static void startSlideUpTopAnim(Context context, View view) {
        slide(context, view, -view.getRootView().getHeight());
    }

    public static void startSlideDownTopAnim(Context context, View view) {
        slide(context, view, 0);
    }

    public static void startSlideUpBottomAnim(Context context, View view) {
        slide(context, view, 0);
    }

    public static void startSlideDownBottomAnim(Context context, View view) {
        slide(context, view, view.getRootView().getHeight());
    }

    private static void slide(Context context, View view, float translationY) {
        view.animate().translationY(translationY).setDuration(getDuration(context));
    }

    private static int getDuration(Context context) {
        return context.getResources().getInteger(R.integer.animation_time_standard);
    }
}
