/*
 * Shows one photo in a PhotoSurfaceView drawn by a PhotoRenderer, built from a Uri string passed
 * through the fragment arguments, and turns touches into zoom, pan and click events. Each touch
 * goes through a tap check, then to a scale detector, and then to a scroll detector while no pinch
 * is in progress. Both detectors are made in onActivityCreated; until then, touches are not
 * consumed. Zoom is accumulated and clamped, pans are dropped shortly after a scale, and a tap is
 * logged as a metric and sent as a local ACTION_IMAGE_CLICKED broadcast.
 */
package com.garrobex.mobile.vivv.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.garrobex.mobile.vivv.R;
import com.garrobex.mobile.vivv.photo.PhotoRenderer;
import com.garrobex.mobile.vivv.photo.PhotoSurfaceView;
import com.garrobex.mobile.vivv.utils.Constants;
import com.garrobex.mobile.vivv.utils.MetricsHelper;
import com.garrobex.mobile.vivv.utils.Utils;

public class PhotoFrag extends Fragment {
  private static final String EXTRA_PATH = "file_path";

  private PhotoRenderer photoRenderer;
  private ScaleGestureDetector scaleDetector;
  private GestureDetectorCompat scrollDetector;
  /**
   * Running zoom, starting at 1 (unzoomed). While it is above 1, the touch listener stops the
   * parent from intercepting.
   */
  private float scaleFactor = 1.0f;
  /**
   * Wall-clock time of the last onScale, read by ScrollListener to drop pans that follow a pinch
   * too closely.
   */
  private long lastScaleTime;
  private float downX;
  private float downY;
  private long pressDownTime;
  /**
   * Tap slop in pixels, read from a dimension resource in onCreateView.
   */
  private int touchDistance;

  /**
   * The Uri travels as a string in the arguments so the fragment can rebuild it after recreation;
   * imageUri must not be null.
   */
  public static PhotoFrag getInstance(Uri imageUri) {
    PhotoFrag fragment = new PhotoFrag();

    Bundle bundle = new Bundle();
    bundle.putString(EXTRA_PATH, imageUri.toString());
    fragment.setArguments(bundle);

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    String photoPath = getArguments().getString(EXTRA_PATH);
    Uri photoUri = Uri.parse(photoPath);
    touchDistance = getResources().getDimensionPixelSize(R.dimen.small_padding);

    View view = inflater.inflate(R.layout.frag_photo, container, false);

    PhotoSurfaceView surfaceView = (PhotoSurfaceView) view.findViewById(R.id.photo_iv);
    photoRenderer = new PhotoRenderer(photoUri, surfaceView);
    surfaceView.init(photoRenderer);

    surfaceView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;

        if (event != null) {
          // A pinch, or any gesture on a zoomed photo, stays with the photo rather than paging
          if (event.getPointerCount() > 1 || scaleFactor > 1.0f) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
          }

          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
              downX = event.getX();
              downY = event.getY();
              pressDownTime = System.currentTimeMillis();
              break;
            case MotionEvent.ACTION_UP:
              // A short press that barely moved counts as a click
              if (Math.abs(downX - event.getX()) <= touchDistance &&
                  Math.abs(downY - event.getY()) <= touchDistance &&
                  System.currentTimeMillis() - pressDownTime < 500) {
                // With a slop of 8 px, lifting 5 px from the down point after 300 ms broadcasts a
                // click; lifting 10 px away, or after 600 ms, does not.
                broadcastClick();
              }

              break;
          }

          // Both detectors are created together, so checking one covers the other. Once they
          // exist, every non-null event is consumed.
          if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);

            // Scroll events are fed only when no pinch is running, so two-finger motion zooms
            // without also panning.
            if (!scaleDetector.isInProgress()) {
              scrollDetector.onTouchEvent(event);
            }

            result = true;
          }
        }

        return result;
      }});

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Activity activity = getActivity();

    // The detectors need a live activity. If it is finishing they stay null, and the touch
    // listener returns false.
    if (activity != null && !activity.isFinishing()) {
      scaleDetector = new ScaleGestureDetector(activity, new ScaleListener());
      scrollDetector = new GestureDetectorCompat(activity, new ScrollListener());
    }
  }

  private void broadcastClick() {
    MetricsHelper.trackEvent(MetricsHelper.eventClickLibraryItem);

    Context context = getContext();

    if (context != null) {
      LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constants.ACTION_IMAGE_CLICKED));
    }
  }

  private class ScrollListener extends GestureDetector.SimpleOnGestureListener {
    private static final long SCALE_TIME_THRESHOLD = 500;

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      boolean result = false;

      if (e1 != null && e2 != null) {

        long timeSinceScale = System.currentTimeMillis() - lastScaleTime;

        // Ignore scrolling right after a scale gesture
        if (timeSinceScale > SCALE_TIME_THRESHOLD) {
          // With the 500 ms threshold, a scroll 300 ms after the last onScale is skipped but still
          // reported as handled.
          photoRenderer.move(e1, e2, distanceX, distanceY);
        }

        result = true;
      }

      return result;
    }
  }

  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private int width;
    private int height;

    public ScaleListener() {
      // The display size is read once, when the listener is built in onActivityCreated.
      Point size = Utils.getDisplaySize(getActivity());
      width = size.x;
      height = size.y;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      scaleFactor *= detector.getScaleFactor();
      // Each pinch multiplies the running factor, so 2.0 followed by a pinch of 1.5 gives 3.0,
      // which is then clamped to the MIN_SCALE to MAX_SCALE range.
      scaleFactor = Math.max(Constants.MIN_SCALE, Math.min(scaleFactor, Constants.MAX_SCALE));

      // The focus point is passed as a fraction of the display, so (540, 960) on a 1080x1920
      // display becomes (0.5, 0.5).
      photoRenderer.setScaleFactor(scaleFactor, detector.getFocusX() / width, detector.getFocusY() / height);

      lastScaleTime = System.currentTimeMillis();
      return true;
    }
  }
}
