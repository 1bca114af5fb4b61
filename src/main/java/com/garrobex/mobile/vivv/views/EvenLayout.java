package com.garrobex.mobile.vivv.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.garrobex.mobile.vivv.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Places its children evenly along its longer side, each given the fixed size set by the
 * childHorizontalSize and childVerticalSize attributes. Each child is centered in its own equal
 * section and centered across the other axis. slideUp and slideDown animate a shared vertical
 * offset, in multiples of the layout's height, for a chosen set of child indexes. Each animation
 * frame requests a layout, and onLayout applies the offset to those children.
 */
public class EvenLayout extends ViewGroup {

    private int childWidth;
    private int childHeight;
    /**
     * A fraction of the layout's height; -1 moves the chosen children up by one full height. It
     * carries over between calls.
     */
    private float animOffset;
    /**
     * Indexes that get animOffset applied; each slide call replaces the whole set.
     */
    private Set<Integer> animationIndexes = new HashSet<>();

    public EvenLayout(Context context) {
        super(context);
        // With null attrs, init returns at once, so both child sizes stay 0.
        init(context, null);
    }

    public EvenLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public EvenLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int numChildren = getChildCount();
        if (numChildren == 0) return;
        int width = getWidth();
        int height = getHeight();

        // A square layout counts as vertical.
        boolean horizontal = width > height;
        int x = 0;
        int y = 0;
        for (int i = 0; i < numChildren; i++) {
            if (horizontal) {
                int sectionWidth = width / numChildren;
                // Example: width 900, 3 children and childWidth 100 give 300-pixel sections, so
                // child 1 gets x = 300 + 150 - 50 = 400.
                x = sectionWidth * i + (sectionWidth / 2) - (childWidth / 2);
                y = (height / 2) - (childHeight / 2);
            } else {
                int sectionHeight = height / numChildren;
                x = width / 2 - (childWidth / 2);
                y = sectionHeight * i + (sectionHeight / 2) - (childHeight / 2);
            }

            if (animationIndexes.contains(i)) {
                // The compound assignment truncates back to int; height 200 with animOffset -0.5
                // moves y up by 100.
                y += height * animOffset;
            }
            getChildAt(i).layout(x, y, x + childWidth, y + childHeight);
        }
    }

    public void slideUp(Set<Integer> animIndexes) {
        animationIndexes.clear();
        animationIndexes.addAll(animIndexes);

        // The animation runs from the current offset, so slideUp followed by slideDown returns the
        // children to where they started.
        ValueAnimator animator = ValueAnimator.ofFloat(animOffset, animOffset - 1);
        animator.setDuration(getResources().getInteger(R.integer.animation_time_standard));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animOffset = (float) animation.getAnimatedValue();
                // The layout must run again on every frame because onLayout is the only place the
                // offset is applied.
                requestLayout();
            }
        });

        animator.start();
    }

    public void slideDown(Set<Integer> animIndexes) {
        animationIndexes.clear();
        animationIndexes.addAll(animIndexes);

        // The mirror of slideUp: the offset grows by one full height, moving the chosen children
        // down.
        ValueAnimator animator = ValueAnimator.ofFloat(animOffset, animOffset + 1);
        animator.setDuration(getResources().getInteger(R.integer.animation_time_standard));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animOffset = (float) animation.getAnimatedValue();
                requestLayout();
            }
        });

        animator.start();
    }

    private void init(Context context, AttributeSet attrs) {
        if (context == null || attrs == null) {
            return;
        }
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EvenLayout, 0, 0);
        try {
            // Each size defaults to 0 pixels when its attribute is missing.
            childWidth = typedArray.getDimensionPixelSize(R.styleable.EvenLayout_childHorizontalSize, 0);
            childHeight = typedArray.getDimensionPixelSize(R.styleable.EvenLayout_childVerticalSize, 0);
        } finally {
            typedArray.recycle();
        }
    }

}
