package com.garrobex.mobile.vivv.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.mobile.vivv.R;
import com.garrobex.mobile.vivv.camera.Sample;
import com.garrobex.mobile.vivv.utils.Constants;
import com.garrobex.mobile.vivv.utils.Utils;

/**
 * A vertical slider made of exactly seven children in the fixed order given by the INDEX
 * constants: plus button, white track, colored fill, scrubber, minus button, trash background and
 * trash button. Its position is moveY, the scrubber's center as a y pixel coordinate kept between
 * minY and maxY. Touches and the plus and minus clicks all go through setMoveY, which clamps, lays
 * out again and reports a percentage to the listener, where the top end is 1 and the bottom end is
 * 0. init(Sample, Object, SliderListener) reads children by index, so it must run after they are
 * added.
 */
public class SliderView extends ViewGroup {

    private SliderListener sliderListener;

    private static final int INDEX_PLUS_BTN = 0;
    private static final int INDEX_WHITE_LINE = 1;
    private static final int INDEX_COLOR_LINE = 2;
    private static final int INDEX_SCRUBBER = 3;
    private static final int INDEX_MINUS_BTN = 4;
    private static final int INDEX_TRASH_BTN_BG = 5;
    private static final int INDEX_TRASH_BTN = 6;
    /**
     * One click moves lineHeight / 12 pixels, using integer division: a lineHeight of 240 gives
     * 20, and a lineHeight under 12 gives 0.
     */
    private static final int INCREMENT_SCALE = 12;

    private int lineHeight;
    private int lineWidth;
    private int buttonSize;
    private int scrubberWidth;
    private int yIncrement;
    private int moveY;
    private int maxY;
    private int minY;
    private Object tag;

    public interface SliderListener {
        void onPercentageChanged(Object tag, float percentage);
    }

    private OnClickListener incrementClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Plus moves the scrubber up (to a smaller y), raising the reported percentage; moveY
            // is changed here before setMoveY clamps it.
            setMoveY(moveY -= yIncrement);
        }
    };

    private OnClickListener decrementClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setMoveY(moveY += yIncrement);
        }
    };

    public SliderView(Context context) {
        super(context);
        init();
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are stacked top to bottom: the plus button at 0, the track below it, then the
        // minus button and the trash pair, each buttonSize tall.
        int w = getWidth();
        int x = 0;
        int y = 0;
        //Plus button
        getChildAt(INDEX_PLUS_BTN).layout(x, y, w, y + buttonSize);

        //White line
        x = w / 2 - lineWidth / 2;
        y = buttonSize;
        getChildAt(INDEX_WHITE_LINE).layout(x, y, x + lineWidth, y + lineHeight);

        //Color line
        y += lineHeight / 2;
        // The fill runs between the track's midpoint and the scrubber, with its ends swapped so
        // that top is never below bottom. With buttonSize 100 and lineHeight 400, the midpoint is
        // 300, so moveY 200 gives a fill from 200 to 300.
        if (moveY > y) {
            getChildAt(INDEX_COLOR_LINE).layout(x, y, x + lineWidth, moveY);
        } else {
            getChildAt(INDEX_COLOR_LINE).layout(x, moveY, x + lineWidth, y);
        }

        //Scrubber
        x = w / 2 - scrubberWidth / 2;
        // The scrubber is a scrubberWidth square centered on moveY.
        y = moveY - scrubberWidth / 2;
        getChildAt(INDEX_SCRUBBER).layout(x, y, x + scrubberWidth, moveY + scrubberWidth / 2);

        //Minus button
        y = buttonSize + lineHeight;
        getChildAt(INDEX_MINUS_BTN).layout(0, y, w, y + buttonSize);

        y += buttonSize;
        // The background and the button share one box; the button is the later child, so it is
        // drawn over the background.
        getChildAt(INDEX_TRASH_BTN_BG).layout(0, y, w, y + buttonSize);
        getChildAt(INDEX_TRASH_BTN).layout(0, y, w, y + buttonSize);
    }

    //All movement is dependent of the line height
    private void setMoveY(int y) {
        moveY = y;
        moveY = Math.min(moveY, maxY);
        moveY = Math.max(moveY, minY);
        requestLayout();

        if (sliderListener != null) {
            // With buttonSize 100, lineHeight 400 and scrubberWidth 40, minY is 120 and maxY is
            // 480, so moveY 120 reports 1, 300 reports 0.5 and 480 reports 0.
            sliderListener.onPercentageChanged(tag, 1 - ((float) (moveY - minY)) / (maxY - minY));
        }
    }

    /**
     * Sets moveY directly instead of through setMoveY, so there is no clamp, no listener call and
     * no layout request here.
     */
    public void init(Sample sample, Object tag, SliderListener listener) {
        this.tag = tag;
        this.sliderListener = listener;
        int color = sample.getColor();

        Utils.setDrawableColor(getChildAt(INDEX_TRASH_BTN_BG), color);
        Utils.setDrawableColor(getChildAt(INDEX_SCRUBBER), color);
        Utils.setDrawableColor(getChildAt(INDEX_COLOR_LINE), color);

        float offset = sample.getOffset();
        float max = Constants.OFFSET_MAX;

        // Offset 0 gives perc 1 and moveY = maxY, which setMoveY would report as 0; the reported
        // percentage is therefore offset / OFFSET_MAX.
        float perc = 1.f - offset / max;

        moveY = (int) (perc * (maxY - minY) + minY);

        getChildAt(INDEX_MINUS_BTN).setOnClickListener(decrementClickListener);
        getChildAt(INDEX_PLUS_BTN).setOnClickListener(incrementClickListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (motionEvent == null) {
            return false;
        }
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int yAction = (int) motionEvent.getY();
                // Both branches call setMoveY, whose clamp pins a touch outside the track to its
                // nearest end.
                if (yAction >= minY && yAction <= maxY) {
                    setMoveY(yAction);
                    return true;
                }
                // outside the line the scrubber is clamped to the nearest end
                setMoveY(yAction);
                // Returning true on ACTION_DOWN is what makes the view receive the ACTION_MOVE
                // events that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
            default:
                int action = motionEvent.getAction();
                // Only move events reposition the scrubber; up, cancel and other actions go to the
                // default View handling.
                if (action == MotionEvent.ACTION_MOVE) {
                    int y = (int) motionEvent.getY();
                    setMoveY(y);
                    return true;
                }
                // fall back to the default view handling
                if (super.onTouchEvent(motionEvent)) {
                    return true;
                }
                break;
        }

        return false;
    }

    private void init() {
        Resources res = getResources();
        lineWidth = res.getDimensionPixelSize(R.dimen.slider_line_width);
        lineHeight = res.getDimensionPixelSize(R.dimen.slider_line_height);
        yIncrement = lineHeight / INCREMENT_SCALE;
        scrubberWidth = res.getDimensionPixelSize(R.dimen.scrubber_width);
        buttonSize = res.getDimensionPixelSize(R.dimen.slider_button_height);
        // Starts the scrubber at the track's midpoint until init(Sample, Object, SliderListener)
        // replaces it.
        moveY = lineHeight / 2 + buttonSize;

        // Keeps half a scrubber width between the scrubber's center and each end of the track, so
        // the scrubber stays within the track.
        maxY = buttonSize + lineHeight - scrubberWidth / 2;
        minY = buttonSize + scrubberWidth / 2;
    }
}
