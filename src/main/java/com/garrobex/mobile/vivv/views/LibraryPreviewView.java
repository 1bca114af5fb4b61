package com.garrobex.mobile.vivv.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.garrobex.mobile.vivv.R;

/**
 * An image button that draws an optional bitmap, inset by padding, and then a fixed frame icon
 * stretched over the whole view. setBackgroundBitmap replaces the bitmap, or clears it when given
 * null, and requests a redraw. onDraw does not call super.onDraw, so an image set through
 * ImageButton's own methods is not painted.
 */
public class LibraryPreviewView extends ImageButton {

    private BitmapDrawable backgroundDrawable;
    private BitmapDrawable frameDrawable;
    private int xPadding;
    private int yPadding;

    public LibraryPreviewView(Context context) {
        super(context);
        // init ignores attrs, so every constructor sets up the view the same way.
        init(context, null);
    }

    public LibraryPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LibraryPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (backgroundDrawable != null) {
            // The bitmap is stretched into the inset box whatever its own aspect ratio.
            backgroundDrawable.setBounds(xPadding, yPadding, getWidth() - xPadding, getHeight() - yPadding);
            backgroundDrawable.draw(canvas);
        }
        // Drawn last so the frame overlays the bitmap; frameDrawable is always created in init.
        frameDrawable.setBounds(0, 0, getWidth(), getHeight());
        frameDrawable.draw(canvas);
    }

    private void init(Context context, AttributeSet attrs) {
        xPadding = getResources().getDimensionPixelSize(R.dimen.small_padding);
        // Vertical padding is 1.25 times the horizontal padding, truncated: 8 pixels gives 10.
        yPadding = (int) (xPadding + xPadding * (1 / 4f));

        Bitmap frameBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_toolbar_library);
        frameDrawable = new BitmapDrawable(getResources(), frameBitmap);
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            backgroundDrawable = null;
        } else {
            backgroundDrawable = new BitmapDrawable(getResources(), bitmap);
        }
        invalidate();
    }
}
