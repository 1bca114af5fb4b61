/*
 * Lays out a camera screen's top toolbar and bottom tab bar by placing each child, fetched by a
 * fixed index, into computed bounds, and slides groups of those children in and out of view. Seven
 * fraction fields, each from 0 to 1, hold how far each group is shown. The show, hide and
 * recording methods run ValueAnimators that rewrite these fractions on every frame and call
 * requestLayout, so onLayout recomputes every position from them. A fraction of 1 puts a group at
 * rest, and 0 moves it by its bar's full height toward the nearer edge. Pixel sizes come from
 * dimension resources read once at construction.
 */
package com.garrobex.mobile.vivv.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.mobile.vivv.R;

public class ToolbarLayout extends ViewGroup {

    /**
     * Child positions within this group: children must be added in exactly this order, because
     * every lookup uses getChildAt with these values and none goes by id.
     */
    private static final int INDEX_TOOLBAR_BG = 0;
    private static final int INDEX_TABBAR_BG = 1;
    private static final int INDEX_LIBRARY_BTN_BG = 2;
    private static final int INDEX_FLASH = 3;
    private static final int INDEX_FLIP_CAMERA = 4;
    private static final int INDEX_CAMERA_VIDEO = 5;
    private static final int INDEX_LIBRARY = 6;
    private static final int INDEX_PICKER = 7;
    private static final int INDEX_RESET = 8;
    private static final int INDEX_CAPTURE = 9;
    private static final int INDEX_FILTER = 10;
    private static final int INDEX_PICK_A_COLOR_TV = 11;
    private static final int INDEX_TOP_TOOLTIP_TV = 12;
    private static final int INDEX_RECORD_CIRCLE = 13;
    private static final int INDEX_RECORD_SQUARE = 14;
    private static final int INDEX_TIMER_TV = 15;

    /**
     * Show fractions, 1 fully in place and 0 fully slid out; toolBarIconsPercentage drives the top
     * bar and its four icons, tabBarPercentage the bottom background and its label, and each of
     * the others drives the tab-bar control it is named after, with recordBtnPercentage also
     * scaling the record circle.
     */
    private float recordBtnPercentage = 1F;
    private float toolBarIconsPercentage = 1F;
    private float filterPercentage = 1F;
    private float capturePercentage = 1F;
    private float resetPercentage = 1F;
    private float tabBarPercentage = 1F;
    private float pickerPercentage = 1F;

    /**
     * Pixel sizes set in init from dimension resources; recordBtnSize is derived from stopBtnSize
     * instead of being read.
     */
    private int buttonSize;
    private int toolbarSize;
    private int tabBarSize;
    private int sideButtonSize;
    private int captureBtnPadding;
    private int smallPadding;
    private int resetBtnSize;
    private int stopBtnSize;
    private int recordBtnSize;
    private int timerWidth;
    private int timerHeight;

    /**
     * When false, onLayout collapses both record children to empty bounds at the origin.
     */
    private boolean isVideoSelected;

    /**
     * The top bar is split into this many equal-width sections, one per icon.
     */
    private static final int TOOLBAR_BUTTON_COUNT = 4;

    public ToolbarLayout(Context context) {
        super(context);
        init(context, null);
    }

    public ToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);

    }

    public ToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    /**
     * Positions come only from this group's measured width and height and the current fractions;
     * the l, t, r, b arguments are not used.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int height = getMeasuredHeight();
        int width = getMeasuredWidth();
        // For example, a width of 1080 gives sections 270 wide.
        int sectionSize = width / TOOLBAR_BUTTON_COUNT;
        // Upward shift of the top bar as its fraction falls: with toolbarSize 150 and a fraction
        // of 0.4 the shift is (int)(150 × 0.6) = 90, so the background shrinks to 60 pixels tall
        // and the icons rise by 90.
        int animatePadding = (int) (toolbarSize * (1 - toolBarIconsPercentage));
        // Layout background
        getChildAt(INDEX_TOOLBAR_BG).layout(0, 0, width, toolbarSize - animatePadding);
        // Layout library button background
        getChildAt(INDEX_LIBRARY_BTN_BG).layout(width - sectionSize, 0, width, toolbarSize - animatePadding);


        // Layout toolbar buttons
        int x = (sectionSize - buttonSize ) / 2;
        // Icons are centred in their sections: with sections of 270 and buttonSize 90, x starts at
        // 90 and steps to 360, 630 and 900; y centres them in the full-height bar and then
        // subtracts the shift.
        int y = toolbarSize / 2 - buttonSize / 2 - animatePadding;

        getChildAt(INDEX_FLASH).layout(x, y, x + buttonSize, y + buttonSize);
        x += sectionSize;
        getChildAt(INDEX_FLIP_CAMERA).layout(x, y, x + buttonSize, y + buttonSize);
        x += sectionSize;
        getChildAt(INDEX_CAMERA_VIDEO).layout(x, y, x + buttonSize, y + buttonSize);
        x += sectionSize;
        getChildAt(INDEX_LIBRARY).layout(x, y, x + buttonSize, y + buttonSize);

        // Layout tabbar
        animatePadding = (int) (tabBarSize * (1 - tabBarPercentage));
        // The tab bar background and its label share one rectangle whose top moves down by the
        // shift, so at fraction 0 the rectangle has no height.
        int heightWithAnimation = height - tabBarSize + animatePadding;
        getChildAt(INDEX_TABBAR_BG).layout(0, heightWithAnimation, width, height);
        getChildAt(INDEX_PICK_A_COLOR_TV).layout(0, heightWithAnimation, width, height);

        // Inset that centres a side button vertically in the tab bar; it is also the button's gap
        // from the left or right edge.
        int padding = (tabBarSize - sideButtonSize) / 2;

        // Layout picker
        animatePadding = (int) (tabBarSize * (1 - pickerPercentage));
        // The picker has its own fraction, so it can stay in place while other tab-bar controls
        // slide, as in hideButtons.
        heightWithAnimation = height - tabBarSize + animatePadding;

        x = padding;
        y = heightWithAnimation + padding;
        getChildAt(INDEX_PICKER).layout(x, y, x + sideButtonSize, y + sideButtonSize);
        // Layout filter
        x = width - padding - sideButtonSize;
        // The filter's offset comes straight from filterPercentage: at 1 it is centred in the bar,
        // and at 0 it sits a full tabBarSize lower.
        y = height - (int) (tabBarSize * filterPercentage) + tabBarSize / 2 - sideButtonSize / 2;
        getChildAt(INDEX_FILTER).layout(x, y, x + sideButtonSize, y + sideButtonSize);
        // Layout reset
        animatePadding = (int) (tabBarSize * (1 - resetPercentage));
        // Reset sits just right of the picker, separated by smallPadding, centred vertically in
        // the bar before the shift is added.
        x = padding + sideButtonSize + smallPadding;
        y = height - tabBarSize / 2 - resetBtnSize / 2 + animatePadding;
        getChildAt(INDEX_RESET).layout(x, y, x + resetBtnSize, y + resetBtnSize);
        // Layout capture
        int captureSize = tabBarSize - captureBtnPadding * 2;
        // The capture button is square, the bar height minus captureBtnPadding on both sides; this
        // shift is reused by the record children below, so they follow capturePercentage rather
        // than a fraction of their own.
        animatePadding = (int) (tabBarSize * (1 - capturePercentage));
        x = width / 2 - captureSize / 2;
        y = height - tabBarSize / 2 - captureSize / 2 + animatePadding;
        getChildAt(INDEX_CAPTURE).layout(x, y, x + captureSize, y + captureSize);
        // Layout video button
        if (isVideoSelected) {
            // The square keeps its fixed size and shares the capture button's centre.
            int stopSize = stopBtnSize;
            x = width / 2 - stopSize / 2;
            y = height - tabBarSize / 2 - stopSize / 2 + animatePadding;
            getChildAt(INDEX_RECORD_SQUARE).layout(x, y, x + stopSize, y + stopSize);
            // The circle scales with recordBtnPercentage around the same centre: with stopBtnSize
            // 60, recordBtnSize is 90, so at 0.5 it is 45 wide and at 0 it has no size while the
            // square remains.
            int recordSize = (int) (recordBtnSize * recordBtnPercentage);
            x = width / 2 - recordSize / 2;
            y = height - tabBarSize / 2 - recordSize / 2 + animatePadding;
            getChildAt(INDEX_RECORD_CIRCLE).layout(x, y, x + recordSize, y + recordSize);
        } else {
            // Zero-size bounds keep both record children from taking up any area without touching
            // their visibility.
            getChildAt(INDEX_RECORD_SQUARE).layout(0, 0, 0, 0);
            getChildAt(INDEX_RECORD_CIRCLE).layout(0, 0, 0, 0);
        }


        // Layout tooltip
        int tooltipWidth = getChildAt(INDEX_TOP_TOOLTIP_TV).getMeasuredWidth();
        // The tooltip is centred both ways in the full-height top bar using the size measured in
        // onMeasure, so it does not slide with the toolbar icons.
        int tooltipHeight = getChildAt(INDEX_TOP_TOOLTIP_TV).getMeasuredHeight();
        getChildAt(INDEX_TOP_TOOLTIP_TV).layout(width / 2 - tooltipWidth / 2, toolbarSize / 2 - tooltipHeight / 2, width / 2 + tooltipWidth / 2, toolbarSize / 2 + tooltipHeight / 2);

        // Layout timer
        x = width / 2 - timerWidth / 2;
        // The timer uses its fixed resource size and the same centre as the tooltip, so the two
        // overlap.
        y = toolbarSize / 2 - timerHeight / 2;
        getChildAt(INDEX_TIMER_TV).layout(x, y, x + timerWidth, y + timerHeight);

    }

    /**
     * Switching modes only requests a layout; the record children appear or collapse on the next
     * pass with no animation.
     */
    public void setIsVideoSelected(boolean isVideoSelected) {
        this.isVideoSelected = isVideoSelected;
        requestLayout();
    }

    /**
     * super.onMeasure sets this group's own size by View's default rules; only the three text
     * children are measured here, since the rest get fixed bounds in onLayout.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The label gets the parent's width spec and exactly the tab bar height, matching the
        // rectangle it receives in onLayout.
        measureChild(getChildAt(INDEX_PICK_A_COLOR_TV), widthMeasureSpec, MeasureSpec.makeMeasureSpec(tabBarSize, MeasureSpec.EXACTLY));

        measureChild(getChildAt(INDEX_TOP_TOOLTIP_TV), widthMeasureSpec, MeasureSpec.makeMeasureSpec(toolbarSize, MeasureSpec.EXACTLY));

        // The timer is measured to exactly the size it is laid out at.
        measureChild(getChildAt(INDEX_TIMER_TV), MeasureSpec.makeMeasureSpec(timerWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(timerHeight, MeasureSpec.EXACTLY));

    }

    /**
     * Sets seven icon children (library, flash, flip camera, camera/video, picker, reset and
     * filter) to the given rotation in degrees; backgrounds, capture, record, text and timer
     * children keep theirs.
     */
    public void rotateImages(int angle) {
        updateImageAngles(angle);
    }

    private void updateImageAngles(int angle) {
        getChildAt(INDEX_LIBRARY).setRotation(angle);
        getChildAt(INDEX_FLASH).setRotation(angle);
        getChildAt(INDEX_FLIP_CAMERA).setRotation(angle);
        getChildAt(INDEX_CAMERA_VIDEO).setRotation(angle);
        getChildAt(INDEX_PICKER).setRotation(angle);
        getChildAt(INDEX_RESET).setRotation(angle);
        getChildAt(INDEX_FILTER).setRotation(angle);
    }

    /**
     * Slides every group back in over the standard animation time by driving all seven fractions
     * together from 0 to 1.
     */
    public void showAll() {
        // Skips the run when the toolbar fraction is already at least 0.9; otherwise the animation
        // starts from 0, not from the current fraction.
        if(toolBarIconsPercentage >= .9f)
            return;
        ValueAnimator va = ValueAnimator.ofFloat(0, 1);
        va.setDuration(getResources().getInteger(R.integer.animation_time_standard));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                toolBarIconsPercentage = (Float) animation.getAnimatedValue();
                capturePercentage = toolBarIconsPercentage;
                filterPercentage = toolBarIconsPercentage;
                resetPercentage = toolBarIconsPercentage;
                tabBarPercentage = toolBarIconsPercentage;
                pickerPercentage = toolBarIconsPercentage;
                recordBtnPercentage = toolBarIconsPercentage;
                requestLayout();
            }
        });
        va.start();
    }

    /**
     * Skips the run when the toolbar fraction is already below 0.1; otherwise drives all seven
     * fractions from 1 to 0, pushing both bars and every control off screen.
     */
    public void hideAll() {
        if(toolBarIconsPercentage < 0.1f)
            return;
        ValueAnimator va = ValueAnimator.ofFloat(1, 0);
        va.setDuration(getResources().getInteger(R.integer.animation_time_standard));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                toolBarIconsPercentage = (Float) animation.getAnimatedValue();
                capturePercentage = toolBarIconsPercentage;
                filterPercentage = toolBarIconsPercentage;
                resetPercentage = toolBarIconsPercentage;
                tabBarPercentage = toolBarIconsPercentage;
                pickerPercentage = toolBarIconsPercentage;
                recordBtnPercentage = toolBarIconsPercentage;
                requestLayout();
            }
        });
        va.start();
    }

    /**
     * Slides out the icons, filter, picker and reset while the record circle shrinks to nothing;
     * capturePercentage and tabBarPercentage are untouched, so the capture button, tab bar
     * background and stop square stay in place.
     */
    public void startRecording() {
        ValueAnimator va = ValueAnimator.ofFloat(1, 0);
        va.setDuration(getResources().getInteger(R.integer.animation_time_standard));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                recordBtnPercentage = (Float) animation.getAnimatedValue();
                toolBarIconsPercentage = recordBtnPercentage;
                filterPercentage = recordBtnPercentage;
                pickerPercentage = recordBtnPercentage;
                resetPercentage = recordBtnPercentage;
                requestLayout();
            }
        });
        va.start();
    }

    /**
     * Reverses startRecording, growing the circle and bringing the same four groups back from 0 to
     * 1.
     */
    public void stopRecording() {
        ValueAnimator va = ValueAnimator.ofFloat(0, 1);
        va.setDuration(getResources().getInteger(R.integer.animation_time_standard));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                recordBtnPercentage = (Float) animation.getAnimatedValue();
                toolBarIconsPercentage = recordBtnPercentage;
                filterPercentage = recordBtnPercentage;
                pickerPercentage = recordBtnPercentage;
                resetPercentage = recordBtnPercentage;
                requestLayout();
            }
        });
        va.start();
    }

    /**
     * Slides out the toolbar icons, capture, filter and reset while the picker and tab bar
     * background stay; once the run ends, the tab-bar label is made visible.
     */
    public void hideButtons() {
        ValueAnimator va = ValueAnimator.ofFloat(1, 0);
        va.setDuration(getResources().getInteger(R.integer.animation_time_standard));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                toolBarIconsPercentage = (Float) animation.getAnimatedValue();
                capturePercentage = toolBarIconsPercentage;
                filterPercentage = toolBarIconsPercentage;
                resetPercentage = toolBarIconsPercentage;
                requestLayout();
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                getChildAt(INDEX_PICK_A_COLOR_TV).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        va.start();
    }

    /**
     * Inverse of hideButtons; the label is hidden as soon as the run starts, before the buttons
     * slide back.
     */
    public void showButtons() {
        ValueAnimator va = ValueAnimator.ofFloat(0, 1);
        va.setDuration(getResources().getInteger(R.integer.animation_time_standard));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                toolBarIconsPercentage = (Float) animation.getAnimatedValue();
                capturePercentage = toolBarIconsPercentage;
                filterPercentage = toolBarIconsPercentage;
                resetPercentage = toolBarIconsPercentage;
                requestLayout();
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                getChildAt(INDEX_PICK_A_COLOR_TV).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        va.start();
    }

    /**
     * Reads every pixel size once; context and attrs are not used, so XML attributes do not change
     * any size.
     */
    private void init(Context context, AttributeSet attrs) {
        buttonSize = getResources().getDimensionPixelSize(R.dimen.toolbar_button_size);
        toolbarSize = getResources().getDimensionPixelSize(R.dimen.toolbar_size);
        tabBarSize = getResources().getDimensionPixelSize(R.dimen.tabbar_size);
        sideButtonSize = getResources().getDimensionPixelSize(R.dimen.tabbar_side_button_size);
        captureBtnPadding = getResources().getDimensionPixelSize(R.dimen.capture_btn_padding);
        smallPadding = getResources().getDimensionPixelSize(R.dimen.small_padding);
        resetBtnSize =  getResources().getDimensionPixelSize(R.dimen.reset_btn_size);
        stopBtnSize =  getResources().getDimensionPixelSize(R.dimen.record_button_size);
        timerWidth =  getResources().getDimensionPixelSize(R.dimen.timer_width);
        timerHeight = getResources().getDimensionPixelSize(R.dimen.timer_height);
        // The record circle is 1.5 times the stop square: for example 60 + (int)(60 × 0.5) = 90.
        recordBtnSize = stopBtnSize + (int) (stopBtnSize * 0.5f);
    }
}
