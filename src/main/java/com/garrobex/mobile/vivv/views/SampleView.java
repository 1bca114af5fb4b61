package com.garrobex.mobile.vivv.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Swatch of an accent colour: a filled circle as large as the view allows.
 */
public class SampleView extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SampleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, paint);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }
}
