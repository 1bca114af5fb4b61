/*
 * Draws a magnifier-style preview above a touch point: a circular crop of a sample bitmap, an
 * outer ring stroked in the picked color, an inner ring and a target icon, all centered one
 * sampleSize above the point. Callers pass each new position, color and sample to updateInfo,
 * which stores them, decides whether the point lies above the tab bar, swaps in a circle-masked
 * copy of the sample and requests a redraw. onDraw then paints from that stored state. Sizes,
 * paints and icons are read from resources once, in init, which every constructor calls.
 */
package com.garrobex.mobile.vivv.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.mobile.vivv.R;

public class ColorPickerView extends View {

    private Bitmap sample;
    private float pointX;
    private float pointY;
    private int color = Color.RED;
    private Paint outerStrokePaint = new Paint();
    private Paint bitmapPaint = new Paint();
    private Paint innerCirclePaint = new Paint();
    private Drawable validColorTarget;
    private Drawable invalidColorTarget;
    private int tabBarSize;
    private int innerCircleSize;
    private int sampleSize;
    private int targetSize;
    private boolean isValidArea;

    public ColorPickerView(Context context) {
        super(context);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until updateInfo has supplied a positive point and a non-null sample,
        // or while the point sits outside the valid area.
        if (pointX <= 0 || pointY <= 0 || sample == null || !isValidArea) {
            return;
        }
        // For a sample sampleSize pixels square, this centers it on the circles: with sampleSize
        // 100 and point (300, 400), the bitmap's corner is (250, 250) and its center is (300,
        // 350).
        canvas.drawBitmap(sample, pointX - (sampleSize / 2), (pointY - sampleSize - (sampleSize / 2)), bitmapPaint);

        //Set up colors
        outerStrokePaint.setColor(color);

        //Draw circles and target
        canvas.drawCircle(pointX, pointY - sampleSize, sampleSize / 2, outerStrokePaint);
        // Drawn after the outer ring, so the inner ring lies on top of it and on top of the
        // bitmap.
        canvas.drawCircle(pointX, pointY - sampleSize, innerCircleSize / 2, innerCirclePaint);

        int targetHalfWidth = targetSize / 2;
        int intPointX = (int) pointX;
        // The cast comes before the subtraction, so the target's center is the circles' center
        // truncated to whole pixels.
        int intPointY = (int) pointY - sampleSize;
        // A targetSize square centered on that point; targetSize 40 gives a box 20 pixels out on
        // each side.
        validColorTarget.setBounds(intPointX - targetHalfWidth, intPointY - targetHalfWidth, intPointX + targetHalfWidth, intPointY + targetHalfWidth);
        validColorTarget.draw(canvas);
    }

    /**
     * Called for each new pick; the stored values are only used on the next onDraw, which
     * invalidate schedules.
     */
    public void updateInfo(float x, float y, int argbColor, Bitmap sampleBitmap) {
        //Update the draw point
        pointX = x;
        pointY = y;
        color = argbColor;

        //Check if it's a valid area
        isValidArea = pointY > 0 && pointY < (getHeight() - tabBarSize);

        //Free up the old bitmap since we don't need it anymore
        if (sample != null) {
            // The stored sample is always a copy made by getCircleBitmap, so recycling it leaves
            // the caller's sampleBitmap untouched.
            sample.recycle();
        }

        //Set the sample of the color we selected
        sample = getCircleBitmap(sampleBitmap);
        invalidate();
    }

    public boolean isValidArea() {
        return isValidArea;
    }


    /**
     * Returns null for null input; otherwise a new ARGB_8888 bitmap of the same size whose pixels
     * outside a centered circle of radius width / 2 stay transparent.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        Bitmap output;
        if (bitmap == null) {
            output = null;
        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            paint.setAntiAlias(true);
            // Clears the new bitmap to fully transparent, so only the circle drawn next is opaque.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                    bitmap.getWidth() / 2, paint);
            // SRC_IN keeps source pixels only where the destination is already opaque, which
            // limits the copied bitmap to the circle.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        }
        return output;
    }

    private void init() {
        Resources res = getResources();

        sampleSize = res.getDimensionPixelSize(R.dimen.moving_color_sample_size);
        targetSize = res.getDimensionPixelSize(R.dimen.moving_color_target_size);
        innerCircleSize = res.getDimensionPixelSize(R.dimen.moving_color_inner_circle_size);
        tabBarSize = res.getDimensionPixelSize(R.dimen.tabbar_size);

        bitmapPaint.setAntiAlias(true);
        // getDimensionPixelOffset truncates the dimension, whereas the sizes above use
        // getDimensionPixelSize, which rounds.
        outerStrokePaint.setStrokeWidth(res.getDimensionPixelOffset(R.dimen.moving_color_outer_stroke_size));
        outerStrokePaint.setStyle(Paint.Style.STROKE);

        validColorTarget = res.getDrawable(R.drawable.ic_accent_target);
        invalidColorTarget = res.getDrawable(R.drawable.ic_accent_target_warning);
        innerCirclePaint.setStrokeWidth(res.getDimensionPixelOffset(R.dimen.moving_color_inner_stroke_size));
        innerCirclePaint.setStyle(Paint.Style.STROKE);
        innerCirclePaint.setColor(res.getColor(R.color.moving_color_inner_circle));
    }

}
