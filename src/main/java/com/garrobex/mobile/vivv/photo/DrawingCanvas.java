package com.garrobex.mobile.vivv.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.mobile.vivv.R;

import java.util.ArrayList;

/**
 * Shows the user's add and remove strokes and, on request, bakes them into a mask applied to a
 * photo during the next draw pass.
 */
public class DrawingCanvas extends View {
    private ArrayList<ArrayList<Point>> removeLines;
    private ArrayList<ArrayList<Point>> addLines;
    private Paint removePaint = new Paint();
    private Paint addPaint = new Paint();
    private boolean performMask;
    private boolean performVivvMask;
    private boolean isGreyScale;
    private IMaskPerformedListener maskPerformedListener;
    private Bitmap original;

    private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_4444;

    public DrawingCanvas(Context context) {
        super(context);
        removeLines = new ArrayList<>();
        addLines = new ArrayList<>();
        init(context, null);
    }

    public DrawingCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        removeLines = new ArrayList<>();
        addLines = new ArrayList<>();
        init(context, attrs);
    }

    public DrawingCanvas(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        removeLines = new ArrayList<>();
        addLines = new ArrayList<>();
        init(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (removeLines != null && addLines != null) {
            // Masking happens inside onDraw because it needs the view's measured width and height;
            // the flag is cleared first so one request yields one result.
            if (performMask && original != null) {
                performMask = false;

                int width = getWidth();
                int height = getHeight();

                Bitmap maskThis;

                // Result bitmap
                Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas tempCanvas = new Canvas(result);

                // Mask paint to combine the mask with the photo
                Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // XOR keeps the photo where the mask is transparent and punches it out where mask
                // strokes are opaque, leaving gaps for the other image to show through later.
                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));

                // Draw the image, in grayscale for Vivv images
                Bitmap grayscale = toGrayscale(original);
                // The grayscale copy is built in both modes, since the non-Vivv path still needs
                // it as the backdrop in combineImages.
                maskThis = performVivvMask ? grayscale : original;
                tempCanvas.drawBitmap(maskThis, 0, 0, null);

                // Draw the mask on top of the photo making appropriate changes where the mask says to
                tempCanvas.drawBitmap(getMask(width, height), 0, 0, maskPaint);

                // Clean up the paint data
                maskPaint.setXfermode(null);

                // Without a listener the result bitmap is built and then dropped.
                if (maskPerformedListener != null) {
                    if (performVivvMask) {
                        // For Vivv images the result is combined with the original image
                       maskPerformedListener.onMaskCompleted(combineImages(result, original, width, height));
                    } else {
                        // Otherwise the result is combined with the grayscale version
                        maskPerformedListener.onMaskCompleted(combineImages(result, grayscale, width, height));
                    }
                }

                // We are done with the vivv status of the image
                performVivvMask = false;

                // To manage memory
                if (grayscale != null) {
                    // Recycled after the listener returns, so a listener must not keep a reference
                    // to the grayscale bitmap, only the combined result.
                    grayscale.recycle();
                }
            } else if (isGreyScale) {
                // For grayscale images the add lines are drawn on top
                drawLines(canvas, removeLines, removePaint);
                // Whichever stroke set means a change from the current look is drawn last so it
                // stays visible where strokes overlap.
                drawLines(canvas, addLines, addPaint);
            } else {
                // For color images the remove lines are drawn on top
                drawLines(canvas, addLines, addPaint);
                drawLines(canvas, removeLines, removePaint);
            }
        }
    }

    private void drawLines(Canvas canvas, ArrayList<ArrayList<Point>> lines, Paint paint) {
        for (int i = 0; i < lines.size(); i++) {
            ArrayList<Point> pointsInLine = lines.get(i);
            // Starts at 1 to pair each point with the one before it; a line with fewer than two
            // points draws nothing.
            for (int j = 1; j < pointsInLine.size(); j++) {
                Point point1 = pointsInLine.get(j - 1);
                Point point2 = pointsInLine.get(j);
                canvas.drawLine(point1.x, point1.y, point2.x, point2.y, paint);
            }
        }
    }

    /**
     * Creates the image mask from the add and remove lines
     *
     * @param width of mask
     * @param height of mask
     * @return bitmap representing the image mask
     */
    private Bitmap getMask(int width, int height) {

        Bitmap removeLinesBitmap = drawLinesNewCanvas(removeLines, removePaint, width, height);
        Bitmap addLinesBitmap = drawLinesNewCanvas(addLines, addPaint, width, height);

        Bitmap result = Bitmap.createBitmap(width, height, bitmapConfig);

        Canvas canvas = new Canvas(result);

        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Vivv mode keeps the add strokes as they are (DST ignores the remove layer); otherwise
        // add strokes erase matching parts of the remove layer.
        maskPaint.setXfermode(new PorterDuffXfermode(performVivvMask ? PorterDuff.Mode.DST : PorterDuff.Mode.DST_OUT));

        // Draw the base lines first, then apply the other lines with the mask paint
        canvas.drawBitmap(performVivvMask ? addLinesBitmap : removeLinesBitmap, 0, 0, null);

        // Must follow the base draw above, since the transfer mode works on what is already in the
        // bitmap.
        canvas.drawBitmap(performVivvMask ? removeLinesBitmap : addLinesBitmap, 0, 0, maskPaint);

        // Clear the paint
        maskPaint.setXfermode(null);

        // Clear the bitmaps
        removeLinesBitmap.recycle();
        // Safe to recycle here because their pixels were already drawn into result.
        addLinesBitmap.recycle();

        return result;

    }

    /**
     * Helper to create a cleared canvas and draw the lines on it
     *
     * @param lines used to create the bitmap
     * @param paint to use to draw the lines
     * @param width of new bitmap
     * @param height of new bitmap
     * @return The bitmap that contains the drawn lines
     */
    private Bitmap drawLinesNewCanvas(ArrayList<ArrayList<Point>> lines, Paint paint, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
        Canvas canvas = new Canvas(bitmap);
        drawLines(canvas, lines, paint);
        return bitmap;
    }

    /**
     * Helper method to combine masks with images
     *
     * @param mask bitmap representing the mask to use
     * @param image bitmap representing the image that the mask will be applied to
     * @param width of both mask and image
     * @param height of both mask and image
     * @return bitmap with the mask being applied to the image
     */
    private Bitmap combineImages(Bitmap mask, Bitmap image, int width, int height) {
        // Mask and image are drawn at the origin without scaling, so both are expected to match
        // the view's size; larger sources get clipped.
        Bitmap result = Bitmap.createBitmap(width, height, bitmapConfig);
        Canvas canvas = new Canvas(result);

        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        canvas.drawBitmap(image, 0, 0, null);
        canvas.drawBitmap(mask, 0, 0, maskPaint);

        maskPaint.setXfermode(null);

        return result;
    }

    /**
     * These setters store the list without copying it, so later changes by the caller show up on
     * the next redraw.
     */
    public void setRemoveLines(ArrayList<ArrayList<Point>> lines) {
        removeLines = lines;
        invalidate();
    }

    public void setAddLines(ArrayList<ArrayList<Point>> lines) {
        addLines = lines;
        invalidate();
    }

    public void setLines(ArrayList<ArrayList<Point>> addLines, ArrayList<ArrayList<Point>> removeLines) {
        this.addLines = addLines;
        this.removeLines = removeLines;
        invalidate();
    }

    /**
     * Called externally to indicate that the final image should be generated with the mask applied.
     *
     * @param image The originally selected image
     * @param listener will be called once the mask has been applied and the result bitmap is ready.
     */
    public void createMaskedImage(Bitmap image, IMaskPerformedListener listener) {
        // Nothing is made here; the work runs on the next onDraw, and only if both line lists are
        // non-null by then.
        original = image;
        maskPerformedListener = listener;
        performMask = true;
        invalidate();
    }

    public void createVivvMaskedImage(Bitmap image, IMaskPerformedListener listener) {
        // Must be set before createMaskedImage so the Vivv mode is in place when invalidate
        // triggers drawing; onDraw clears it after use.
        performVivvMask = true;
        createMaskedImage(image, listener);
    }

    /**
     * @return true when the user has added or removed pixels to the image
     */
    public boolean hasChangesBeenMade() {
        // A null list counts as no changes, the same as an empty one.
        return (removeLines != null && !removeLines.isEmpty()) ||
                (addLines != null && !addLines.isEmpty());
    }

    /**
     * Converts bitmap into a Grayscale version of itself.
     *
     * @param bmpOriginal bitmap to convert to grayscale
     * @return bitmap result
     */
    public Bitmap toGrayscale(Bitmap bmpOriginal) {
        int height = bmpOriginal.getHeight();
        int width = bmpOriginal.getWidth();

        // Uses the view's bitmap config, which holds less color per channel than the ARGB_8888
        // source.
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, bitmapConfig);
        Canvas c = new Canvas(bmpGrayscale);

        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 removes all color and keeps the brightness of each pixel.
        cm.setSaturation(0);

        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);

        return bmpGrayscale;
    }

    /**
     * No invalidate here, so the stroke order changes only on the next redraw.
     */
    public void setIsGreyScale(boolean isGrey) {
        isGreyScale = isGrey;
    }

    /**
     * Set up the stroke paints.
     */
    private void init(Context context, AttributeSet attrs) {
        // Red strokes for removed color, green strokes for added color
        removePaint.setColor(Color.RED);
        removePaint.setStyle(Paint.Style.STROKE);
        removePaint.setAntiAlias(true);
        removePaint.setStrokeCap(Paint.Cap.ROUND);
        removePaint.setStrokeJoin(Paint.Join.ROUND);
        // Both brushes share one width so add and remove strokes cover the same area on the mask.
        removePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.medium_padding));

        addPaint.setColor(Color.GREEN);
        addPaint.setStyle(Paint.Style.STROKE);
        addPaint.setAntiAlias(true);
        addPaint.setStrokeCap(Paint.Cap.ROUND);
        addPaint.setStrokeJoin(Paint.Join.ROUND);
        addPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.medium_padding));
    }

    public interface IMaskPerformedListener {
        public void onMaskCompleted(Bitmap imageWithMaskApplied);
    }
}
