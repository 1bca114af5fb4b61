/*
 * Shows a tutorial hint made of a dialog and a dot, fading the whole view in and out and placing
 * the dot near the control the current tutorial points at. As its fade-in starts, showTutorial
 * stores the tutorial id, sets the dialog text and requests a layout. onLayout then reads that id
 * to put the dialog and dot above the bottom tab bar or below the top toolbar. hideTutorial fades
 * out, sets the view to GONE and then notifies an optional listener. Child 0 must be a ViewGroup
 * holding a TextView at its index 0 and the OK button at index 1.
 */
package com.garrobex.mobile.vivv.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.mobile.vivv.R;

public class TutorialView extends ViewGroup {

    private static final int INDEX_DIALOG = 0;
    private static final int INDEX_DOT = 1;


    /**
     * Tutorial ids passed to showTutorial; onLayout switches on them to choose where the dot goes.
     */
    public static final int TUT_PICKER = 0;
    public static final int TUT_FILTER = 1;
    public static final int TUT_CAPTURE = 2;
    public static final int TUT_LIBRARY = 3;
    public static final int TUT_EDIT_SAVE = 4;

    /**
     * Tutorial currently laid out; it starts at 0, which is TUT_PICKER.
     */
    private int tutId;
    private int dotWidth;
    private int dotHeight;
    private int tabBarSize;
    private int toolbarSize;
    private int dotPadding;
    private int dialogWidth;
    private int sidePadding;


    public interface IAnimationCompleteListener{
        void onComplete();
    }

    public TutorialView(Context context) {
        super(context);
        init();
    }

    public TutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Bottom tutorials stack the dialog above the tab bar with the dot between them and dotPadding
     * on either side of the dot; top tutorials put the dot just below the toolbar and the dialog
     * below the dot. Any other id keeps the bottom placement with the dot at x 0.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int dialogHeight = getChildAt(INDEX_DIALOG).getMeasuredHeight();
        int w = getWidth();
        int h = getHeight();
        int x = w / 2 - dialogWidth/2;
        int y =   h - tabBarSize - dotPadding*2 - dotHeight - dialogHeight;
        int dotX = 0;
        int dotY = y + dialogHeight + dotPadding;
        // Centres the dot at 7/8 of the width, the middle of the last of four equal sections: with
        // width 1080 and a 20-pixel dot, dotSidePadding is 125, dotX is 935 and the centre 945.
        int dotSidePadding = w / 8 - dotWidth /2;
        switch (tutId) {
            case TUT_PICKER:
                // sidePadding is the picker's horizontal centre, so subtracting half the dot width
                // centres the dot on it; the filter case mirrors this from the right edge.
                dotX =  sidePadding - dotWidth / 2;
                break;
            case TUT_FILTER:
                dotX  = w - sidePadding - dotWidth / 2;
                break;
            case TUT_CAPTURE:
                dotX = w / 2 - dotWidth/2;
                break;
            case TUT_EDIT_SAVE:
                // Moves the dot centre to 5/6 of the width: with width 1080 and a 20-pixel dot,
                // dotSidePadding becomes 170, dotX 890 and the centre 900.
                dotSidePadding = w / 6 - dotWidth /2;
                // falls through: positioned at the top like the library tutorial
            case TUT_LIBRARY:
                y = toolbarSize + dotPadding * 2 + dotHeight;
                dotX = w - dotSidePadding - dotWidth;
                dotY = toolbarSize + dotPadding;
                break;
        }

        getChildAt(INDEX_DIALOG).layout(x, y, x + dialogWidth, y + dialogHeight);
        getChildAt(INDEX_DOT).layout(dotX, dotY, dotX + dotWidth, dotY + dotHeight);
    }

    public void setOkListener(OnClickListener onClickListener) {
        getOkBtn().setOnClickListener(onClickListener);
    }

    /**
     * The tag set on the OK button carries the tutorial id to whatever click listener
     * setOkListener installed.
     */
    public void showTutorial(final int tutorialId, final int stringId) {
        ValueAnimator va = ValueAnimator.ofFloat(0,1);
        va.setDuration(getResources().getInteger(R.integer.animation_time_standard));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                TutorialView.this.setAlpha((Float)animation.getAnimatedValue());
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // All setup runs as the fade-in starts, so the view becomes visible with its new
                // text and dot position while alpha rises from 0.
                getOkBtn().setTag(tutorialId);
                setVisibility(View.VISIBLE);
                tutId = tutorialId;
                ((TextView)((ViewGroup) getChildAt(INDEX_DIALOG)).getChildAt(0)).setText(stringId);
                requestLayout();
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

    public void hideTutorial(final IAnimationCompleteListener listener) {
        ValueAnimator va = ValueAnimator.ofFloat(1,0);
        va.setDuration(getResources().getInteger(R.integer.animation_time_standard));
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                TutorialView.this.setAlpha((Float)animation.getAnimatedValue());
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The view goes GONE only after alpha reaches 0, and only then is the listener, if
                // any, told.
                setVisibility(View.GONE);
                if(listener != null)
                    listener.onComplete();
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
    private View getOkBtn() {
        return ((ViewGroup) getChildAt(INDEX_DIALOG)).getChildAt(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child, the dot included, is measured at most dialogWidth wide with the parent's
        // height spec; onLayout uses only the dialog's measured height.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, MeasureSpec.makeMeasureSpec(dialogWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
        }
        // The group takes the full spec sizes whatever their mode.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private void init() {
        Resources resources = getResources();
        dotHeight = dotWidth = resources.getDimensionPixelSize(R.dimen.tutorial_dot_size);
        dotPadding = resources.getDimensionPixelSize(R.dimen.tutorial_dot_padding);
        tabBarSize =  resources.getDimensionPixelSize(R.dimen.tabbar_size);
        toolbarSize =  resources.getDimensionPixelSize(R.dimen.toolbar_size);
        dialogWidth = resources.getDimensionPixelSize(R.dimen.tutorial_dialog_width);
        int sideButtonSize = getResources().getDimensionPixelSize(R.dimen.tabbar_side_button_size);
        // The same inset formula ToolbarLayout uses for its tab bar, so sidePadding equals the
        // picker's centre x and, measured from the right edge, the filter's.
        int padding = (tabBarSize - sideButtonSize) / 2;
        sidePadding = sideButtonSize/2 + padding;
    }
}
