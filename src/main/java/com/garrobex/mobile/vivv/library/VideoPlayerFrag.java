/*
 * Plays one video in a VideoView with its own play button, seek bar and elapsed and remaining time
 * labels, and fades those controls in and out on taps. The playback position and whether to resume
 * playing are kept in fields and saved across recreation. When the player is prepared, onPrepared
 * grabs a preview frame, sizes the view to the video's orientation and seeks to the saved
 * position. While the video plays, a background task ticks about every 60 ms to refresh the seeker
 * on the UI thread. Control visibility is kept in step with other pages through local
 * ACTION_IMAGE_CLICKED broadcasts, and show and hide actions are broadcast too.
 */
package com.garrobex.mobile.vivv.library;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.garrobex.mobile.vivv.R;
import com.garrobex.mobile.vivv.photo.MediaPreviewActivity;
import com.garrobex.mobile.vivv.utils.Constants;
import com.garrobex.mobile.vivv.utils.MetricsHelper;
import com.garrobex.mobile.vivv.utils.Utils;
import com.garrobex.mobile.vivv.views.VideoSeekerView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VideoPlayerFrag extends Fragment {
  private static final String EXTRA_PATH = "file_path";
  private static final String EXTRA_CURRENT_POSITION = "current_position";
  private static final String EXTRA_PLAY_ON_RESUME = "was_playing";

  private Uri uri;
  private Button playBtn;
  private View playBtnBg;
  private boolean isHidingViews;
  /**
   * Set just before this fragment sends its own click broadcast, so its receiver skips that one
   * event. The receiver clears it after every click broadcast.
   */
  private boolean ignoreClick;
  /**
   * Playback position in ms, used for seeking and for the preview frame. It starts at 1 and is
   * reset to 1 on completion.
   */
  private int currentPosition = 1;
  private int duration;
  private VideoSeekerView videoSeekerView;
  private TextView startTime;
  private TextView endTime;
  /**
   * Formats ms values as minutes and seconds. The UTC zone keeps any local time-zone offset out,
   * so 75000 ms prints 1:15.
   */
  private SimpleDateFormat formatter = new SimpleDateFormat("m:ss", Locale.getDefault());
  private Date date = new Date();

  {
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
  }
  private View seekerBg;
  /**
   * Whether playback was running at onPause. It is saved in the state bundle so onResume restarts
   * playback and onPrepared skips the preview still.
   */
  private boolean playOnResume;
  private boolean isUpdatingSeeker;
  private VideoView videoView;
  private String endTimeFormat;

  /**
   * Toggles the controls when any page broadcasts a click, except for the one broadcast this
   * fragment sent itself.
   */
  private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      
      switch (action) {
        case Constants.ACTION_IMAGE_CLICKED:
          if (!ignoreClick) {
            isHidingViews = !isHidingViews;
            setViewAlpha();
          }

          // Cleared on every received click, so the skip covers exactly one broadcast.
          ignoreClick = false;
          break;
      }
    }
  };

  public static VideoPlayerFrag getInstance(Uri imageUri) {
    VideoPlayerFrag fragment = new VideoPlayerFrag();

    Bundle bundle = new Bundle();
    bundle.putString(EXTRA_PATH, imageUri.toString());
    fragment.setArguments(bundle);

    return fragment;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.activity_video, container, false);

    // Taps on the root outside the video toggle the controls directly.
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleShowingViews();
      }
    });

    String path = getArguments().getString(EXTRA_PATH);

    // Restored state replaces the defaults. Without it, playback starts at 1 ms and does not start
    // on its own.
    if (savedInstanceState != null) {
      currentPosition = savedInstanceState.getInt(EXTRA_CURRENT_POSITION);
      playOnResume = savedInstanceState.getBoolean(EXTRA_PLAY_ON_RESUME);
    }

    endTimeFormat = getString(R.string.end_time_format);

    videoSeekerView = (VideoSeekerView) view.findViewById(R.id.video_seeker_view);
    videoSeekerView.setSeekerListener(new VideoSeekerView.ISeekerListener() {
      @Override
      public void onPercentageChanged(float percent) {
        // Maps a seek fraction to ms: 0.25 of a 120000 ms video seeks to 30000. The duration stays
        // 0 until onPrepared, so earlier drags seek to 0.
        currentPosition = (int) (duration * percent);

        videoView.seekTo(currentPosition);

        updateSeeker(currentPosition);
      }
    });

    startTime = (TextView) view.findViewById(R.id.start_tv);
    endTime = (TextView) view.findViewById(R.id.end_tv);

    uri = Uri.parse(path);
    // Tap slop for the video's touch listener, in pixels.
    final int space = getResources().getDimensionPixelSize(R.dimen.medium_padding);

    videoView = (VideoView) view.findViewById(R.id.video_view);
    videoView.setVideoURI(uri);

    // Consumes every non-null event on the video, so taps there toggle the controls only when they
    // end within space pixels of where they began; longer moves do nothing.
    videoView.setOnTouchListener(new View.OnTouchListener() {
      float downX;
      float downY;

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean result;

        if (event == null) {
          result = false;
        } else {
          switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
              downX = event.getX();
              downY = event.getY();
              break;
            case MotionEvent.ACTION_UP:
              if (inRange(downX, event.getX(), space) && inRange(downY, event.getY(), space)) {
                toggleShowingViews();
              }

              break;
          }

          result = true;
        }

        return result;
      }
    });

    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        // On completion, the next start goes back to the beginning, the seeker task stops and the
        // seeker is drawn full with zero time left.
        currentPosition = 1;
        stopUpdatingSeeker();
        playBtn.setBackgroundResource(R.drawable.ic_play);
        updateSeeker(duration);

        // The controls come back if they were hidden, so the user can replay.
        if (isHidingViews) {
          showViews();
        }
      }
    });

    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        // Decodes a frame at the saved position to learn the video's orientation and, unless
        // playback will resume, to show it as a still behind the paused view.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(uri.getPath());

        try {
          Bitmap frame = mediaMetadataRetriever.getFrameAtTime(currentPosition * 1000L); // in microseconds
          updateVideoOrientation(frame);

          if (!playOnResume) {
            videoView.setBackgroundDrawable(new BitmapDrawable(frame));
          }
        } catch (OutOfMemoryError e) {
          // Only an out-of-memory error from decoding is caught; it leaves the layout and
          // background unchanged.
          Log.e(Constants.TAG, "Error creating video bitmap");
        }
        try {
          mediaMetadataRetriever.release();
        } catch (IOException e) {
          e.printStackTrace();
        }

        // Seeking follows the frame grab so the player matches the still. The duration is known
        // only from here on, and updateSeeker divides by it.
        videoView.seekTo(currentPosition);
        videoView.requestFocus();

        duration = mp.getDuration();

        updateSeeker(videoView.getCurrentPosition());
      }
    });

    playBtn = (Button) view.findViewById(R.id.play_btn);
    playBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // One button toggles playback, based on whether the player reports that it is playing.
        if (videoView.isPlaying()) {
          pause();
        } else {
          play();
        }
      }
    });

    playBtnBg = view.findViewById(R.id.play_btn_bg);
    seekerBg = view.findViewById(R.id.seeker_bg);

    return view;
  }

  private void toggleShowingViews() {
    if (isHidingViews) {
      showViews();
    } else {
      hideViews();
    }
  }

  /**
   * Chooses layout params by comparing the shapes of the display and the frame. When both share an
   * orientation, the video fills the parent. A wide video on a tall screen spans the width and
   * centres vertically. A tall video on a wide screen spans the height and centres horizontally. A
   * 1920x1080 frame on a 1080x1920 display takes the middle branch.
   */
  private void updateVideoOrientation(Bitmap bitmap) {
    Point size = Utils.getDisplaySize(getActivity());

    if (size != null && bitmap != null) {
      boolean isScreenWide = size.x > size.y;
      boolean isVideoWide = bitmap.getWidth() > bitmap.getHeight();

      RelativeLayout.LayoutParams lp;

      if (isScreenWide == isVideoWide) {
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      } else if (isVideoWide) {
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
      } else {
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
      }

      videoView.setLayoutParams(lp);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Only the position and resume flag persist; the duration and the layout are rebuilt in
    // onPrepared.
    outState.putInt(EXTRA_CURRENT_POSITION, currentPosition);
    outState.putBoolean(EXTRA_PLAY_ON_RESUME, playOnResume);

    super.onSaveInstanceState(outState);
  }

  /**
   * Clears the preview still, seeks to the saved position, starts the player, begins the seeker
   * task and hides the controls. It does nothing if the video is already playing.
   */
  private void play() {
    if (!videoView.isPlaying()) {
      videoView.setBackgroundDrawable(null);
      playBtn.setBackgroundResource(R.drawable.ic_pause);
      videoView.seekTo(currentPosition);
      videoView.start();

      startUpdatingSeeker();
      hideViews();
    }
  }

  private void pause() {
    if (videoView.isPlaying()) {
      playBtn.setBackgroundResource(R.drawable.ic_play);
      // The position is captured before pausing so that play() and the saved state resume from
      // this point.
      currentPosition = videoView.getCurrentPosition();
      videoView.pause();

      stopUpdatingSeeker();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    Activity activity = getActivity();

    if (activity != null && !activity.isFinishing()) {
      // Registered in onResume and removed in onPause, so the resumed pages, the shown one and its
      // neighbours, react to clicks.
      LocalBroadcastManager.getInstance(activity).registerReceiver(broadcastReceiver, new IntentFilter(Constants.ACTION_IMAGE_CLICKED));

      // A MediaController is attached but kept hidden and GONE; the fragment's own button and
      // seeker act as the controls.
      MediaController mediaController = new MediaController(activity);
      mediaController.hide();
      mediaController.setVisibility(View.GONE);

      videoView.setMediaController(mediaController);

      // Takes the activity's current hide state without animation, so a newly resumed page matches
      // its neighbours.
      if (activity instanceof MediaPreviewActivity) {
        isHidingViews = ((MediaPreviewActivity)activity).isHidingButtons();
        setViewAlpha();
      }

      if (playOnResume) {
        play();
      }
    }
  }

  @Override
  public void onPause() {
    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);

    // Read before pause(), because after pause the player no longer reports playing and the flag
    // would always be false.
    playOnResume = videoView.isPlaying();
    pause();

    super.onPause();
  }

  private void broadcastClick() {
    MetricsHelper.trackEvent(MetricsHelper.eventClickLibraryItem);

    Context context = getContext();

    if (context != null) {
      // Our own broadcast must not toggle the views again in the receiver
      ignoreClick = true;
      LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constants.ACTION_IMAGE_CLICKED));
    }
  }

  private void showViews() {
    isHidingViews = false;
    // Fades the controls from 0 to 1. animateViews also broadcasts a click, so other registered
    // pages flip their state too.
    ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
    animateViews(va);

    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Constants.ACTION_SHOW_VIEWS));
  }

  private void hideViews() {
    isHidingViews = true;
    ValueAnimator va = ValueAnimator.ofFloat(1f, 0f);
    animateViews(va);

    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(Constants.ACTION_HIDE_VIEWS));
  }

  /**
   * Starts the fade over the standard animation time, then broadcasts a click. The ignoreClick
   * flag makes this fragment's own receiver skip that click, while other pages toggle.
   */
  private void animateViews(ValueAnimator va) {
    va.setDuration(getResources().getInteger(R.integer.animation_time_standard));
    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float percentage = (Float) animation.getAnimatedValue();
        setViewAlpha(percentage);
      }
    });
    va.start();

    broadcastClick();
  }

  /**
   * Applies the current state at once, without animation.
   */
  private void setViewAlpha() {
    setViewAlpha(isHidingViews ? 0f : 1f);
  }

  /**
   * One alpha value drives all six control views, backgrounds included.
   */
  private void setViewAlpha(float percentage) {
    playBtn.setAlpha(percentage);
    videoSeekerView.setAlpha(percentage);
    playBtnBg.setAlpha(percentage);
    seekerBg.setAlpha(percentage);
    startTime.setAlpha(percentage);
    endTime.setAlpha(percentage);
  }

  private boolean inRange(float a, float b, float offset) {
    return Math.abs(a - b) <= offset;
  }

  /**
   * The parameter shadows the field, so the stored position is untouched. At 30000 of 120000 ms,
   * the seeker sits at 0.25, the start label reads 0:30 and the end label shows 1:30. At or past
   * the end, the remaining time is shown as 0:00.
   */
  private void updateSeeker(int currentPosition) {
    videoSeekerView.setPercentage((float)currentPosition / duration);
    startTime.setText(getFormattedTime(currentPosition));

    if (currentPosition >= duration) {
      endTime.setText(String.format(endTimeFormat, getFormattedTime(0)));
    } else {
      endTime.setText(String.format(endTimeFormat, getFormattedTime(duration - currentPosition)));
    }
  }

  private void startUpdatingSeeker() {
    stopUpdatingSeeker();
    // isUpdatingSeeker is the loop flag for the background task; clearing it ends the running task
    // within about one 60 ms sleep.
    isUpdatingSeeker = true;

    new VideoSeekerUpdateTask().execute();
  }

  private void stopUpdatingSeeker() {
    isUpdatingSeeker = false;
  }

  /**
   * Only minutes within the hour and seconds are printed, so 3725000 ms gives 2:05.
   */
  private String getFormattedTime(long ms) {
    date.setTime(ms);
    return formatter.format(ms);
  }

  /**
   * Loops in the background while isUpdatingSeeker holds, publishing a tick about every 60 ms.
   * onProgressUpdate runs on the UI thread and reads the player position there.
   */
  private class VideoSeekerUpdateTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... voids) {
      while (isUpdatingSeeker) {
        try {
          publishProgress();
          Thread.sleep(60);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
      super.onProgressUpdate(values);

      // Updates stop once the view is gone, so a late tick does nothing.
      if (videoView != null) {
        updateSeeker(videoView.getCurrentPosition());
      }
    }
  }
}
