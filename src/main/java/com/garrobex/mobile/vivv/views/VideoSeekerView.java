/*
 * Draws a horizontal seek bar as a rounded line split at a fraction of its width into an elapsed
 * part and a remaining part, with a round knob at the split. The fraction only changes through
 * setPercentage, which redraws. Dragging does not move the knob itself; it reports a fraction
 * clamped to 0..1 to the listener, so the owner must call setPercentage back. Every constructor
 * loads sizes and colors once through init.
 */
package com.garrobex.mobile.vivv.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrobex.mobile.vivv.R;

public class VideoSeekerView extends View
{
    public interface ISeekerListener
    {
        void onPercentageChanged(float percentage);
    }

    /**
     * Stays null until setSeekerListener is called; while null, drag moves are ignored.
     */
    private ISeekerListener seekerListener;

    /**
     * Fraction of the width drawn as elapsed, normally 0..1 as the listener reports it; onDraw
     * does not clamp it.
     */
    private float percentage;

    private int knobSize;

    private int lineHeight;

    private int lineRadius;

    private Paint elapsedPaint = new Paint();

    private RectF elapsedRect = new RectF();

    private RectF remainingRect = new RectF();

    private Paint remainingPaint;

    public VideoSeekerView(final Context context)
    {
        super(context);
        init(context, null);
    }

    public VideoSeekerView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public VideoSeekerView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        final int width = getWidth();
        final int height = getHeight();

        // For example, a width of 400 and a percentage of 0.25 put the split at x = 100.
        final int percLocation = (int) (width * percentage);

        final int left = 0;
        // Centers the line vertically; both rectangles share this top and bottom.
        final int top = height / 2 - lineHeight / 2;
        final int right = left + percLocation;
        final int bottom = top + lineHeight;

        // 1) Draw Elapsed Time
        // Draw the part of the line from the 0% to the knob location
        elapsedRect.set(left, top, right, bottom);
        canvas.drawRoundRect(elapsedRect, lineRadius, lineRadius, elapsedPaint);

        // 2) Draw Remaining Clip Time
        // Draw the part of the line from the knob location to 100%
        remainingRect.set(percLocation, top, width, bottom);
        canvas.drawRoundRect(remainingRect, lineRadius, lineRadius, remainingPaint);

        // 3) Draw the Knob
        // Clamp the knob location by its half width so that it stays
        // fully inside the view.
        final int knobLocationX = Math.max(percLocation, knobSize / 2);
        // With knobSize 20 and width 400, a split at 0 draws the knob center at 10, and a split at
        // 400 draws it at min(400, 390) = 390.
        canvas.drawCircle(Math.min(knobLocationX, width - knobSize / 2), height / 2, knobSize / 2, elapsedPaint);
    }

    public void setPercentage(final float percentage)
    {
        this.percentage = percentage;
        invalidate();
    }

    @SuppressWarnings("unused")
    public void setSeekerListener(final ISeekerListener listener)
    {
        seekerListener = listener;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        if (event == null)
        {
            return false;
        }

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Returning true on ACTION_DOWN claims the gesture, so the later ACTION_MOVE
                // events are delivered to this view, and the parents (a pager) may not take it.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (seekerListener != null)
                {
                    // For example, an x of 100 on a 400 wide view gives 0.25; a finger left of the
                    // view gives 0 and one past its right edge gives 1.
                    float percent = event.getX() / getWidth();
                    percent = Math.min(1f, percent);
                    percent = Math.max(0f, percent);
                    seekerListener.onPercentageChanged(percent);
                }
            // The move case has no break, so after reporting it also returns the base View result.
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Runs from every constructor before any draw, because onDraw needs these sizes and both
     * paints.
     */
    private void init(final Context context, final AttributeSet attrs)
    {
        final Resources resources = context.getResources();

        elapsedPaint.setColor(0xFFFFFFFF);

        knobSize = resources.getDimensionPixelSize(R.dimen.video_seeker_knob);
        lineHeight = resources.getDimensionPixelSize(R.dimen.video_seeker_line);
        lineRadius = resources.getDimensionPixelSize(R.dimen.video_seeker_line_radius);

        remainingPaint = new Paint();
        remainingPaint.setColor(resources.getColor(R.color.video_seeker_time_remaining_line));

    }
}
