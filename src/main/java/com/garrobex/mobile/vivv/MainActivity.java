/*
 * Runs the capture screen: a live camera preview with a colour filter, user-picked accent colours
 * and photo or video capture. From API 21 the layout uses a TextureView; once its surface exists a
 * VideoRenderer is built, and when the renderer reports ready the CameraHelper opens the camera
 * into it. Older devices get a CameraSurfaceView with a CameraRenderer and can only take photos.
 * Renderer callbacks (samples, pictures, ready and finished) may arrive off the main thread, so
 * they are posted through uiHandler before any view is touched. The sample list and the chosen
 * filter are kept in PrefUtils and pushed back into each new renderer. Ending a recording shuts
 * the camera down with a restart flag, and onRendererFinished then rebuilds the pipeline.
 */
package com.garrobex.mobile.vivv;

import android.Manifest;
import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.vivv.camera.CameraFilter;
import com.garrobex.mobile.vivv.camera.CameraListener;
import com.garrobex.mobile.vivv.camera.CameraRenderer;
import com.garrobex.mobile.vivv.camera.CameraSurfaceView;
import com.garrobex.mobile.vivv.camera.ICameraRenderer;
import com.garrobex.mobile.vivv.camera.Sample;
import com.garrobex.mobile.vivv.camera.VideoRenderer;
import com.garrobex.mobile.vivv.camera.video.shadercam.CameraHelper;
import com.garrobex.mobile.vivv.library.AlertDialogActivity;
import com.garrobex.mobile.vivv.library.LibraryActivity;
import com.garrobex.mobile.vivv.library.LibraryItem;
import com.garrobex.mobile.vivv.utils.BitmapUtils;
import com.garrobex.mobile.vivv.utils.Constants;
import com.garrobex.mobile.vivv.utils.MetricsHelper;
import com.garrobex.mobile.vivv.utils.PrefUtils;
import com.garrobex.mobile.vivv.utils.Utils;
import com.garrobex.mobile.vivv.views.ColorPickerView;
import com.garrobex.mobile.vivv.views.LibraryPreviewView;
import com.garrobex.mobile.vivv.views.SampleView;
import com.garrobex.mobile.vivv.views.SliderView;
import com.garrobex.mobile.vivv.views.ToolbarLayout;
import com.garrobex.mobile.vivv.views.TutorialView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MainActivity extends BaseActivity implements VideoRenderer.OnRendererReadyListener,
        CameraListener {

    private static final String TAG = "vivv-test";

    /**
     * Half-width, in degrees, of the band around each quarter turn that counts as that
     * orientation. With 30 the bands are -30..30 (330..359 too), 60..120, 150..210 and 240..300; angles in the
     * gaps, such as 45, match no band, so the previous orientation stays in force.
     */
    private static final int ORIENTATION_OFFSET = 30;

    /**
     * Flash modes. The flash button cycles them OFF to ON to AUTO and back to OFF, and the choice
     * is stored with PrefUtils.setFlashState.
     */
    private static final int FLASH_OFF = 0;
    private static final int FLASH_ON = 1;
    private static final int FLASH_AUTO = 2;
    /**
     * True while picker mode is on. onTouchEvent then sends touch coordinates to the renderer as
     * samples instead of focusing or swiping, and the sample row is emptied until the mode ends.
     */
    protected boolean isSelectingColor;

    /**
     * Current renderer. setRenderer replaces it and shutdownCamera sets it to null, so most
     * callers check it for null first.
     */
    protected ICameraRenderer renderer;

    /**
     * Used together with the reused date field to show recording time. Elapsed milliseconds go in
     * as a Date and come out as minutes and seconds.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private Date date = new Date();

    {
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Accent colours in display order. A sample's list index is also the tag on its slider and
     * trash button. The list is replaced in onCreate by the persisted one and written back through
     * saveSamples after every change.
     */
    private List<Sample> samples = new ArrayList<>();
    private GestureDetectorCompat filterSwipeDetector;
    private ScaleGestureDetector scaleGestureDetector;

    private TextView videoTimeTv;
    private ViewGroup scrollViewContainer;
    private TextView pickAColorTv;
    private TextView topTooltipTv;
    private ImageButton pickerBtn;
    private ColorPickerView movingColorPickerView;
    private View tabBarBackground;

    private ImageButton flipCameraBtn;
    private ImageButton flashBtn;
    private ImageButton cameraVideoBtn;

    private LibraryPreviewView libraryBtn;
    private TextureView textureView;
    private OrientationEventListener orientationEventListener;
    protected ToolbarLayout toolbarLayout;

    private TutorialView tutorialView;
    private int minSwipeDistance;

    private ViewGroup filterScrollViewContainer;
    private ImageView selectedFilterIv;
    private ViewGroup visibleSliderViewContainer;

    protected boolean isVideoSupported;
    protected boolean isFrontFacingCamera;
    protected boolean isVideoSelected;

    protected boolean isRecording;
    protected boolean mRestartCamera;

    private int flashState;
    private ImageButton resetBtn;

    private ViewGroup filterContainer;
    private TextView filterFlashTv;
    private Button filterUseBtn;

    private Animation hideSampleAnim;
    private Animation showSampleAnim;

    private Animation showAnim;
    private Animation hideFilterViewAnim;
    protected boolean isFilterViewShowing;

    private ViewGroup cameraLayout;
    /**
     * Bound to the main looper so renderer callbacks from other threads can post their view
     * updates here.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * iconOrientation is the last snapped counter-rotation applied to the icons. realOrientation
     * is the matching device rotation used for saved photos and recordings. lastAngle is the angle
     * the icons were last set to, and it may temporarily be 360 so a turn across zero goes the
     * short way.
     */
    private int iconOrientation;
    private int realOrientation;
    private int lastAngle;

    /**
     * Fades the filter name in and out after a swipe. It is kept in a field so that a new swipe
     * can cancel a fade that is still running.
     */
    private ValueAnimator flashFilterNameAnimator;
    /**
     * savedFilter is the committed filter, persisted in preferences and applied to every new
     * renderer. selectedFilter is only previewed while the filter strip is open and becomes saved
     * only through the Use button.
     */
    private CameraFilter savedFilter;
    private CameraFilter selectedFilter;
    /**
     * Time of the last tap-to-focus, used to allow at most one focus request per second.
     */
    private long lastDownActionTime;

    /**
     * Latest colour reported by onSampleReceived. Along with sampleX, sampleY and sampleBitmap it
     * is written by the renderer callback and read by the runnables posted to the UI thread.
     */
    private int tempColor = 0;
    /**
     * Posted on each sample while picking. It checks isSelectingColor again because the picker may
     * have closed between the post and the run. It moves the floating picker to the latest point
     * and turns the tab bar background red whenever the picker reports the point as outside its
     * valid area.
     */
    private Runnable sampleReceivedRunnable = new Runnable() {
        @Override
        public void run() {
            if (isSelectingColor) {
                pickAColorTv.setText(R.string.drag_to_cancel);
                topTooltipTv.setVisibility(View.VISIBLE);
                movingColorPickerView.setVisibility(View.VISIBLE);
                movingColorPickerView.updateInfo(sampleX, sampleY, tempColor, sampleBitmap);
                if (movingColorPickerView.isValidArea()) {
                    tabBarBackground.setBackgroundResource(R.color.toolbar_bg);
                } else {
                    tabBarBackground.setBackgroundResource(R.color.toolbar_red_bg);
                }
            }
        }
    };

    /**
     * Ends a pick. The colour is added with a starting offset of 0.05 only if the finger was
     * released inside the valid area. The sample must be added before onPickerClicked, which, with
     * isSelectingColor still true, switches picker mode off and redraws the row from samples, so
     * the new swatch appears.
     */
    private Runnable finishSelectingPixelRunnable = new Runnable() {
        @Override
        public void run() {
            if (movingColorPickerView.isValidArea()) {
                MetricsHelper.trackEvent(MetricsHelper.eventClickPickAccentCancel);
                samples.add(new Sample(tempColor, Constants.OFFSET_DEFAULT));
                saveSamples();
            }

            topTooltipTv.setVisibility(View.GONE);
            onPickerClicked();
            movingColorPickerView.updateInfo(-1, -1, 0, null);
            movingColorPickerView.setVisibility(View.GONE);
            tabBarBackground.setBackgroundResource(R.color.toolbar_bg);
        }
    };
    /**
     * Sends touches on the main container to onTouchEvent, so they get the same picker, focus and
     * gesture handling as touches on the activity.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return onTouchEvent(event);
        }
    };

    /**
     * The tag is the sample index given in sliderView.init. The reported percentage is scaled to a
     * tenth, so 0.5 becomes an offset of 0.05, the same offset a fresh sample starts with. The
     * whole list is then sent to the renderer and saved.
     */
    private SliderView.SliderListener sliderListener = new SliderView.SliderListener() {
        @Override
        public void onPercentageChanged(Object tag, float percentage) {
            int index = (int) tag;
            percentage = percentage * Constants.OFFSET_MAX;

            samples.get(index).setOffset(percentage);
            renderer.addColors(samples);

            saveSamples();
        }
    };

    /**
     * The tag is cast to int so that List.remove(int) removes by position rather than by value.
     * The row is then rebuilt, which gives the remaining swatches fresh index tags (removing index
     * 1 of three makes the old index 2 become 1), and the open slider is closed with the toolbar
     * restored.
     */
    private View.OnClickListener trashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int index = (int) v.getTag();
            samples.remove(index);

            setSamples(samples);

            saveSamples();
            hideSliderView(true);
        }
    };

    /**
     * Buttons of the slider that is open, kept so they can be turned with the device. All three
     * are null whenever no slider is open.
     */
    private View samplePlusView;
    private View sampleMinusView;
    private View sampleTrashView;

    /**
     * The tag holds the step of the tutorial bubble. Each OK hides the current step, and its
     * completion callback shows the next one: picker, filter, capture, library. Step 3 records in
     * preferences that the tutorial was seen, so showTopTutorial skips it from then on.
     */
    private View.OnClickListener tutOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = (int) v.getTag();

            switch (id) {
                case 0:
                    tutorialView.hideTutorial(new TutorialView.IAnimationCompleteListener() {
                        @Override
                        public void onComplete() {
                            tutorialView.showTutorial(1, R.string.tut_filter);
                        }
                    });
                    break;
                case 1:
                    tutorialView.hideTutorial(new TutorialView.IAnimationCompleteListener() {
                        @Override
                        public void onComplete() {
                            tutorialView.showTutorial(2, R.string.tut_capture);
                        }
                    });
                    break;
                case 2:
                    tutorialView.hideTutorial(new TutorialView.IAnimationCompleteListener() {
                        @Override
                        public void onComplete() {
                            tutorialView.showTutorial(3, R.string.tut_library);
                        }
                    });
                    break;
                case 3:
                    tutorialView.hideTutorial(null);
                    PrefUtils.setWasCameraTutorialShown(MainActivity.this, true);
                    break;
            }

        }
    };

    /**
     * Previews the tapped filter without saving it. The highlight moves only when a tile was
     * highlighted when the strip was built; otherwise selectedFilterIv stays null and no tile is
     * marked.
     */
    private View.OnClickListener filterClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int tag = (int) v.getTag();

            selectedFilter = VivvApplication.getCameraFilter(tag);
            setFilter(selectedFilter);

            if (selectedFilterIv != null) {
                selectedFilterIv.setImageDrawable(null);
                selectedFilterIv = (ImageView) v;
                selectedFilterIv.setImageResource(R.drawable.filter_selected_square);
            }
        }
    };

    /**
     * May be called off the main thread, so hiding the flip button is posted to the button's own
     * queue.
     */
    private ICameraToggleListener cameraToggleListener = new ICameraToggleListener() {
        @Override
        public void onCameraToggleDisabled() {

            if (flipCameraBtn != null) {
                flipCameraBtn.post(new Runnable() {
                    @Override
                    public void run() {
                        flipCameraBtn.setVisibility(View.GONE);
                    }
                });
            }
        }
    };

    private CameraHelper cameraHelper;
    /**
     * The VideoRenderer is built only once the TextureView has a surface; onResume either waits
     * here or calls setReady at once. Returning true from onSurfaceTextureDestroyed lets the
     * TextureView release the SurfaceTexture itself.
     */
    private TextureView.SurfaceTextureListener mTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

            setReady(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };
    private CameraSurfaceView surfaceView;
    private Bitmap sampleBitmap;

    private int sampleX;
    private int sampleY;
    private int naturalOrientation;
    private int libraryPreviewSize;

    /**
     * Closes any other open slider without bringing the toolbar back, then shows this swatch's
     * slider in its place. It stores the slider buttons so orientation changes can turn them,
     * applies the current angle at once without animation, and hides the toolbar while the slider
     * is open.
     */
    private View.OnClickListener sampleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isTutorialShowing()) {
                hideSliderView(false);

                visibleSliderViewContainer = (ViewGroup) v.getParent();
                v.setVisibility(View.GONE);
                SliderView sliderView = (SliderView) visibleSliderViewContainer.findViewById(R.id.slider_view);
                sliderView.setVisibility(View.VISIBLE);
                sliderView.startAnimation(showSampleAnim);

                samplePlusView = sliderView.findViewById(R.id.slider_plus_ib);
                sampleMinusView = sliderView.findViewById(R.id.slider_minus_ib);
                sampleTrashView = sliderView.findViewById(R.id.slider_trash_ib);

                animateRotatingImages(iconOrientation, false);
                toolbarLayout.hideAll();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The video layout and the texture-view pipeline are used only from Lollipop on; earlier
        // versions get the photo-only layout and the flipCamera path.
        isVideoSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        if (isVideoSupported) {
            setContentView(R.layout.frag_video_main);
        } else {
            setContentView(R.layout.frag_camera_main);
        }

        MetricsHelper.trackPageView(MetricsHelper.pageViewCapture);

        View mainLayout = findViewById(R.id.main_container);
        mainLayout.setOnTouchListener(onTouchListener);

        cameraLayout = (ViewGroup) findViewById(R.id.surface_container);

        // Smallest horizontal fling, in pixels, that counts as a filter swipe; libraryPreviewSize
        // is the edge length that library thumbnails are scaled to.
        minSwipeDistance = getResources().getDimensionPixelOffset(R.dimen.swipe_offset);
        libraryPreviewSize = getResources().getDimensionPixelSize(R.dimen.tabbar_side_button_size);

        filterFlashTv = (TextView) findViewById(R.id.filter_flash_tv);
        filterContainer = (ViewGroup) findViewById(R.id.filter_container);
        View scrollView = filterContainer.findViewById(R.id.filter_hsv);
        filterScrollViewContainer = (ViewGroup) scrollView.findViewById(R.id.filter_hsv_container);

        filterUseBtn = (Button) filterContainer.findViewById(R.id.filter_use_btn);
        // Commits the previewed filter. setSaveFilter also clears every accent sample, so choosing
        // a filter starts the accents over.
        filterUseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricsHelper.trackEvent(MetricsHelper.eventClickUseFilter);
                setSaveFilter(selectedFilter);
                toolbarLayout.showAll();
                hideFilterView();
            }
        });

        ImageButton filterCloseBtn = (ImageButton) filterContainer.findViewById(R.id.filter_close_btn);
        filterCloseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFilterCloseClicked();
            }
        });

        ImageButton filterBtn = (ImageButton) findViewById(R.id.filters_btn);
        filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isTutorialShowing()) {
                    MetricsHelper.trackEvent(MetricsHelper.eventClickShowFilters);
                    toolbarLayout.hideAll();
                    showFilterView();
                }
            }
        });

        videoTimeTv = (TextView) findViewById(R.id.video_time_tv);
        textureView = (TextureView) findViewById(R.id.texture_view);

        ImageButton captureBtn = (ImageButton) findViewById(R.id.capture_btn);
        // The same button takes a photo or starts and stops a recording, depending on the current
        // mode.
        captureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isTutorialShowing()) {
                    if (isVideoSelected) {
                        onRecordClicked();
                    } else {
                        onCaptureClicked();
                    }
                }
            }
        });

        tutorialView = (TutorialView) findViewById(R.id.tutorial_view);

        scrollView = findViewById(R.id.sample_hsv);
        scrollViewContainer = (ViewGroup) scrollView.findViewById(R.id.sample_scroll_layout);
        // Tapping empty space in the sample row closes the open slider and brings the toolbar
        // back.
        scrollViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isTutorialShowing()) {
                    hideSliderView(true);
                }
            }
        });

        tabBarBackground = findViewById(R.id.tabbar_bg);
        movingColorPickerView = (ColorPickerView) findViewById(R.id.color_picker_view);

        toolbarLayout = (ToolbarLayout) findViewById(R.id.toolbar_layout);

        flashBtn = (ImageButton) findViewById(R.id.flash_btn);
        // Cycles through the three flash modes, updates the icon and stores the new mode so it
        // survives restarts.
        flashBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isTutorialShowing()) {
                    MetricsHelper.trackEvent(MetricsHelper.eventToggleFlash);
                    switch (flashState) {
                        case FLASH_OFF:
                            flashState = FLASH_ON;
                            break;
                        case FLASH_ON:
                            flashState = FLASH_AUTO;
                            break;
                        case FLASH_AUTO:
                            flashState = FLASH_OFF;
                            break;
                    }

                    refreshFlashIcon();

                    PrefUtils.setFlashState(MainActivity.this, flashState);
                }
            }
        });

        flipCameraBtn = (ImageButton) findViewById(R.id.flip_camera_btn);
        flipCameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isTutorialShowing()) {
                    onClickSwapCamera();
                }
            }
        });

        cameraVideoBtn = (ImageButton) findViewById(R.id.camera_video_option_btn);
        // Switching modes stores the new mode; when switching into video it may also ask for
        // microphone access.
        cameraVideoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isTutorialShowing()) {
                    MetricsHelper.trackEvent(MetricsHelper.eventToggleCameraMode);
                    isVideoSelected = !isVideoSelected;
                    updateVideoDisplay();
                    showAudioPermissionDialog();
                }
            }
        });

        libraryBtn = (LibraryPreviewView) findViewById(R.id.library_btn);
        libraryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isTutorialShowing()) {
                    onLibraryClicked();
                }
            }
        });

        pickerBtn = (ImageButton) findViewById(R.id.color_picker_btn);
        pickerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isTutorialShowing()) {
                    onPickerClicked();
                }
            }
        });

        resetBtn = (ImageButton) findViewById(R.id.undo_color_btn);
        resetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isTutorialShowing()) {
                    onResetBtnClicked();
                }
            }
        });
        // Hidden at first; setSamples shows it once at least one swatch is drawn.
        resetBtn.setVisibility(View.GONE);

        pickAColorTv = (TextView) findViewById(R.id.pick_a_color_tv);

        topTooltipTv = (TextView) findViewById(R.id.top_tooltip_tv);

        // Must run after textureView is looked up; with no texture view in the layout, no helper
        // is created.
        setupCameraHelper();

        filterSwipeDetector = new GestureDetectorCompat(this, new FilterSwipeListener());
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());

        // Clamps a negative stored value to FLASH_OFF.
        flashState = Math.max(PrefUtils.getFlashState(this), FLASH_OFF);
        samples = PrefUtils.getSamples(this);

        isVideoSelected = PrefUtils.isVideoSelected(this);
        toolbarLayout.setIsVideoSelected(isVideoSelected);

        showSampleAnim = AnimationUtils.loadAnimation(this, R.anim.show_sample);
        hideSampleAnim = AnimationUtils.loadAnimation(this, R.anim.hide_sample);
        showAnim = AnimationUtils.loadAnimation(this, R.anim.show_filter_view);
        hideFilterViewAnim = AnimationUtils.loadAnimation(this, R.anim.hide_filter_view);
        // The container is hidden only after the slide-out ends, so the exit animation stays
        // visible.
        hideFilterViewAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                filterContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Display rotation at start-up. It is added to every sensor angle and passed to both
        // renderers.
        naturalOrientation = getDeviceDefaultOrientation();
        updateVideoDisplay();
        refreshFlashIcon();

        // Loaded last. The renderer is not built here, and setRenderer applies this filter once it
        // is.
        savedFilter = PrefUtils.getFilter(this);
    }

    /**
     * Asks only in video mode on M or higher while the microphone is still denied. After the first
     * request it asks again only when the system says a rationale should be shown; request code 9
     * is answered in onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showAudioPermissionDialog() {
        if (isVideoSelected && isMorHigher() && !hasAudioBeenGranted()) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO) ||
                    !PrefUtils.wasAudioPermissionShown(this)) {
                PrefUtils.setWasAudioPermissionShown(this, true);
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (isSelectingColor) {
            finishSelectingPixel();
        } else if (visibleSliderViewContainer != null) {
            hideSliderView(true);
        } else if (isFilterViewShowing) {
            onFilterCloseClicked();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 is the reset confirmation dialog. Codes 10 and 11 are the camera and storage
        // permission screens, and anything but OK from them closes the activity, since the preview
        // cannot run.
        switch (requestCode) {
            case 2:
                onResetResultReceived(resultCode, data);
                break;
            case 10:
            case 11:
                if (resultCode != RESULT_OK) {
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the microphone request is handled here. A denial or an empty result shows a
        // snackbar pointing to settings; the camera and storage requests, codes 7 and 8, are left
        // to the checks in onResume.
        if (requestCode == 9) {
            if (grantResults == null || grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showAudioSnackBar();
            }
        }
    }

    private void showAudioSnackBar() {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.snackbar_layout),
                R.string.perm_audio_message, Snackbar.LENGTH_LONG);

        snackbar.setAction(getString(R.string.settings_all_caps), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openSettings(MainActivity.this);
            }
        });

        // Replaces the LENGTH_LONG given to make with a fixed 4000 ms.
        snackbar.setDuration(4000);
        snackbar.show();
    }

    /**
     * Rebuilds the filter strip every time it opens. Tiles are placed by left margin alone: with
     * padding 8 and width 60 they start at 8, 76 and 144, and only the last tile gets a right
     * margin so the scroll range includes a trailing gap. The saved filter is highlighted, or the
     * filter with key 0 when none is saved. setSamples(null) hides the accents during browsing;
     * closing the strip restores them.
     */
    private void showFilterView() {
        isFilterViewShowing = true;
        filterScrollViewContainer.removeAllViews();

        int x = getResources().getDimensionPixelOffset(R.dimen.sample_padding);
        int padding = x;

        int w = getResources().getDimensionPixelSize(R.dimen.share_btn_size);
        int h = getResources().getDimensionPixelSize(R.dimen.filter_scroll_view_hieght);

        int numFilters = VivvApplication.getCameraFilterCount();

        for (int i = 0; i < numFilters; i++) {
            CameraFilter cameraFilter = VivvApplication.getCameraFilter(i);
            View filterTemplate = View.inflate(this, R.layout.filter, null);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
            lp.setMargins(x, 0, i == numFilters - 1 ? padding : 0, 0);
            x += w + padding;
            filterTemplate.setLayoutParams(lp);

            ImageView filterImageView = (ImageView) filterTemplate.findViewById(R.id.filter_iv);
            filterImageView.setTag(i);
            filterImageView.setOnClickListener(filterClickedListener);

            if (cameraFilter != null) {
                filterImageView.setBackgroundResource(cameraFilter.getDrawableId());
            }

            if ((savedFilter == null && cameraFilter != null && cameraFilter.getFilterKey() == CameraFilter.FILTER_KEY_NORMAL) ||
                    (savedFilter != null && savedFilter.equals(cameraFilter))) {
                filterImageView.setImageResource(R.drawable.filter_selected_square);
                selectedFilterIv = filterImageView;
            } else {
                filterImageView.setImageDrawable(null);
            }

            TextView filterNameTv = (TextView) filterTemplate.findViewById(R.id.filter_name_tv);
            filterNameTv.setText(VivvApplication.getCameraFilter(i).getNameLowercase());

            filterScrollViewContainer.addView(filterTemplate);
        }

        animateRotatingImages(iconOrientation, false);
        filterContainer.setVisibility(View.VISIBLE);
        filterContainer.startAnimation(showAnim);
        setSamples(null);
    }

    /**
     * Starts the tutorial at step 0 until it has been marked as seen.
     */
    private void showTopTutorial() {
        if (!PrefUtils.wasCameraTutorialShown(this)) {
            tutorialView.setOkListener(tutOkClickListener);
            tutorialView.showTutorial(0, R.string.tut_picker);
        }
    }

    /**
     * True while the tutorial overlay is visible; the toolbar and sample handlers check it and
     * ignore taps.
     */
    private boolean isTutorialShowing() {
        return tutorialView != null && tutorialView.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing without a renderer. setRenderer applies savedFilter again, so the filter
     * survives each renderer rebuild.
     */
    private void setFilter(CameraFilter cameraFilter) {
        if (renderer != null) {
            renderer.onFilterClicked(cameraFilter);
        }
    }

    /**
     * Order matters: the filter is stored, the accents are cleared and saved through performReset,
     * and only then is the filter applied.
     */
    private void setSaveFilter(CameraFilter cameraFilter) {
        savedFilter = cameraFilter;
        PrefUtils.setFilter(this, savedFilter);

        performReset();
        setFilter(savedFilter);
    }

    /**
     * State is cleared at once although the container hides only when the animation ends; the tile
     * reference is dropped so a reopened strip finds its highlight again.
     */
    private void hideFilterView() {
        filterContainer.startAnimation(hideFilterViewAnim);
        isFilterViewShowing = false;
        selectedFilterIv = null;
    }

    /**
     * Throws away the preview by applying savedFilter again, and restores the accents that
     * showFilterView hid.
     */
    private void onFilterCloseClicked() {
        MetricsHelper.trackEvent(MetricsHelper.eventClickCloseFilters);

        toolbarLayout.showAll();
        setFilter(savedFilter);
        setSamples(samples);
        hideFilterView();
    }

    /**
     * Photo-only path. It replaces the preview view with a new CameraSurfaceView and
     * CameraRenderer for the current facing. onResume also uses it to start the camera on older
     * devices. setRenderer applies the filter and selfie mode, and resetSamples then pushes the
     * accents.
     */
    private void flipCamera() {
        if (cameraLayout != null) {
            cameraLayout.removeAllViews();
            surfaceView = new CameraSurfaceView(this);
            CameraRenderer renderer = new CameraRenderer(surfaceView, isFrontFacingCamera, this,
                    getResources().getDimensionPixelSize(R.dimen.moving_color_sample_size),
                    cameraToggleListener, naturalOrientation);
            surfaceView.init(renderer);
            setRenderer(renderer);

            android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT);

            cameraLayout.addView(surfaceView, lp);
            resetSamples();
        }
    }

    /**
     * The flash button is hidden for the front camera. Any stored value other than ON or AUTO
     * shows the off icon.
     */
    protected void refreshFlashIcon() {
        flashBtn.setVisibility(isFrontFacingCamera ? View.GONE : View.VISIBLE);
        switch (flashState) {
            default:
                flashBtn.setBackgroundResource(R.drawable.ic_toolbar_flash_off);
                break;
            case FLASH_ON:
                flashBtn.setBackgroundResource(R.drawable.ic_toolbar_flash_on);
                break;
            case FLASH_AUTO:
                flashBtn.setBackgroundResource(R.drawable.ic_toolbar_flash_auto);
                break;
        }
    }

    /**
     * Without video support the toggle is hidden and the mode is neither changed nor saved.
     */
    protected void updateVideoDisplay() {
        if (!isVideoSupported) {
            cameraVideoBtn.setVisibility(View.GONE);
        } else {
            if (isVideoSelected) {
                cameraVideoBtn.setBackgroundResource(R.drawable.ic_toolbar_camera_video);
            } else {
                cameraVideoBtn.setBackgroundResource(R.drawable.ic_toolbar_camera_photo);
            }

            toolbarLayout.setIsVideoSelected(isVideoSelected);
            PrefUtils.setIsVideoSelected(this, isVideoSelected);
        }
    }

    /**
     * Reuses an existing helper, so a rebuild after recording only sets the camera and texture
     * view again.
     */
    private void setupCameraHelper() {
        if (textureView != null) {
            if (cameraHelper == null) {
                cameraHelper = new CameraHelper();
            }

            cameraHelper.setCameraToUse(isFrontFacingCamera ? 1 : 0);
            cameraHelper.setTextureView(textureView);
        }
    }

    @Override
    public void onResume() {
        // The helper is resumed before the permission checks. The renderer is built only when both
        // camera and storage are granted, either at once when the surface exists or later through
        // mTextureListener. A fresh orientation listener is made on every resume and disabled in
        // onPause.
        super.onResume();

        if (cameraHelper != null && isVideoSupported) {
            cameraHelper.onResume();
        }

        if (checkCameraPermission() && checkStoragePermission()) {
            if (textureView != null) {
                if (!textureView.isAvailable()) {
                    textureView.setSurfaceTextureListener(mTextureListener);
                } else {
                    setReady(textureView.getSurfaceTexture());
                }
            }

            orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    MainActivity.this.onOrientationChanged(orientation);
                }
            };

            if (orientationEventListener.canDetectOrientation()) {
                orientationEventListener.enable();
            }

            showLibraryPreview();
            showTopTutorial();

            if (!isVideoSupported) {
                flipCamera();
            }
        }
    }

    /**
     * The first time, the system dialog is shown with code 7. After that, PermissionsActivity is
     * opened with code 10, and onActivityResult closes the activity if it does not return OK.
     * Either way it returns false so onResume skips camera setup.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkCameraPermission() {
        if (!hasCameraBeenGranted()) {
            if (PrefUtils.wasCameraPermissionShown(this)) {
                startActivityForResult(PermissionsActivity.getIntent(this, R.string.permissions_camera,
                        Manifest.permission.CAMERA), 10);
            } else {
                PrefUtils.setWasCameraPermissionShown(this, true);
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 7);
            }
            return false;
        }
        return true;
    }

    /**
     * Same flow as the camera check, for storage, with codes 8 and 11.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkStoragePermission() {
        if (!hasStorageBeenGranted()) {
            if (PrefUtils.wasStoragePermissionShown(this)) {
                startActivityForResult(PermissionsActivity.getIntent(this, R.string.permissions_storage,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE), 11);
            } else {
                PrefUtils.setWasStoragePermissionShown(this, true);
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8);
            }
            return false;
        }
        return true;
    }

    @Override
    public void onPause() {
        // The camera is torn down before super.onPause. Passing false to shutdownCamera keeps
        // onRendererFinished from rebuilding it. Removing the texture listener stops a late
        // surface callback from building a renderer while paused. A recording is kept: the renderer
        // stops it as it shuts down, and stopRecording lets RecordTask reset the timer and button.
        if (surfaceView != null) {
            surfaceView.onPause();
            surfaceView = null;
        }

        stopRecording();
        shutdownCamera(false);

        if (textureView != null) {
            textureView.setSurfaceTextureListener(null);
        }

        if (orientationEventListener != null && orientationEventListener.canDetectOrientation()) {
            orientationEventListener.disable();
        }

        if (cameraHelper != null && isVideoSupported) {
            cameraHelper.onPause();
        }
        super.onPause();
    }

    /**
     * Below M permissions are not checked at run time, so these always report granted there.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasCameraBeenGranted() {
        return !isMorHigher() || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasStorageBeenGranted() {
        return !isMorHigher() || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasAudioBeenGranted() {
        return !isMorHigher() || checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isMorHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The sensor angle is shifted by the natural orientation, wrapped to 0..359 and snapped to a
     * band. For example, natural 0 and sensor 100 fall in 60..120, giving realOrientation 90 and
     * an icon angle of 270, the opposite turn, which keeps the icons upright; 330..359 count as
     * upright too. The icons move only when the snapped angle changes. An unknown angle (a phone
     * lying flat) changes nothing.
     */
    private void onOrientationChanged(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        orientation = (orientation + naturalOrientation) % 360;
        int newOrientation = -1;

        if (isInRange(orientation, 90)) {
            newOrientation = 270;
            realOrientation = 90;
        } else if (isInRange(orientation, 180)) {
            newOrientation = 180;
            realOrientation = 180;
        } else if (isInRange(orientation, 270)) {
            newOrientation = 90;
            realOrientation = 270;
        } else if (isInRange(orientation, 0) || isInRange(orientation, 360)) {
            newOrientation = 0;
            realOrientation = 0;
        }

        if (newOrientation >= 0 && newOrientation != iconOrientation) {
            updateOrientation(newOrientation);
        }
    }

    /**
     * Turns the display's Surface rotation constant into degrees; an unknown value gives 0.
     */
    public int getDeviceDefaultOrientation() {

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        int rotation = windowManager.getDefaultDisplay().getRotation();

        int orientation = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                orientation = Constants.ROTATION_0;
                break;
            case Surface.ROTATION_90:
                orientation = Constants.ROTATION_90;
                break;
            case Surface.ROTATION_180:
                orientation = Constants.ROTATION_180;
                break;
            case Surface.ROTATION_270:
                orientation = Constants.ROTATION_270;
                break;
        }

        return orientation;
    }

    /**
     * Both ends are inclusive, so 60 and 120 both match 90.
     */
    private boolean isInRange(int number, int matchNumber) {
        int bottom = matchNumber - ORIENTATION_OFFSET;
        int top = matchNumber + ORIENTATION_OFFSET;

        return number >= bottom && number <= top;
    }

    /**
     * Animates from lastAngle before recording the new angle, so the next comparison in
     * onOrientationChanged uses it.
     */
    private void updateOrientation(int orientation) {
        animateRotatingImages(orientation, true);
        iconOrientation = orientation;
    }

    /**
     * Keeps rotations short across zero. From 0 to 270 it starts from 360, so the turn is 360 to
     * 270 rather than 0 to 270. From 270 to 0 it targets 360, and the next call maps 360 back to
     * 0. lastAngle is set to the target at once, even while an animation is still running.
     */
    private void animateRotatingImages(int angle, boolean animated) {
        if (lastAngle == 360) {
            lastAngle = 0;
        }

        if (lastAngle == 0 && angle == 270) {
            lastAngle = 360;
        } else if (angle == 0 && lastAngle == 270) {
            angle = 360;
        }

        if (animated) {
            ValueAnimator va = ValueAnimator.ofInt(lastAngle, angle);
            int duration = getResources().getInteger(R.integer.animation_time_standard);
            va.setDuration(duration);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    rotateSliderImages((Integer) animation.getAnimatedValue());
                }
            });
            va.start();
        } else {
            rotateSliderImages(angle);
        }

        lastAngle = angle;
    }

    /**
     * The slider buttons turn only while a slider is open and its views are known. The filter
     * tiles turn only while the strip is showing; the toolbar and the Use button always turn.
     */
    private void rotateSliderImages(int orientation) {
        if (visibleSliderViewContainer != null && sampleTrashView != null && samplePlusView != null && sampleMinusView != null) {
            samplePlusView.setRotation(orientation);
            sampleMinusView.setRotation(orientation);
            sampleTrashView.setRotation(orientation);
        }

        toolbarLayout.rotateImages(orientation);

        if (isFilterViewShowing && filterScrollViewContainer != null) {
            int childCount = filterScrollViewContainer.getChildCount();
            for (int i = 0; i < childCount; i++) {
                filterScrollViewContainer.getChildAt(i).setRotation(orientation);
            }
        }

        filterUseBtn.setRotation(orientation);
    }

    /**
     * The video path lets the helper switch cameras and reads the facing back from it. The photo
     * path flips the flag and rebuilds the whole preview. Both then tell the renderer the facing
     * and refresh the flash icon, which hides for the front camera. Without a renderer (before
     * the surface exists, or while the pipeline rebuilds after a recording) the tap is ignored.
     */
    public void onClickSwapCamera() {
        MetricsHelper.trackEvent(MetricsHelper.eventToggleCameraFacing);
        if (renderer == null) {
            return;
        }
        if (isVideoSupported) {
            cameraHelper.swapCamera(this);
            isFrontFacingCamera = cameraHelper.isSelfieMode();
        } else {
            isFrontFacingCamera = !isFrontFacingCamera;
            flipCamera();
        }

        renderer.setIsSelfieMode(isFrontFacingCamera);

        refreshFlashIcon();
    }

    /**
     * Builds and starts a renderer on the surface; the camera is opened later, in onRendererReady.
     * Microphone access is read when the renderer is built, so a grant given later takes effect
     * only after the next rebuild.
     */
    private void setReady(SurfaceTexture surface) {
        VideoRenderer renderer = new VideoRenderer(this, surface, cameraHelper,
                getResources().getDimensionPixelSize(R.dimen.moving_color_sample_size),
                this, hasAudioBeenGranted(), naturalOrientation);
        renderer.setOnRendererReadyListener(this);
        renderer.start();
        setRenderer(renderer);

        resetSamples();
    }

    /**
     * Every new renderer gets the saved filter and the current facing before any samples are
     * pushed.
     */
    protected void setRenderer(ICameraRenderer renderer) {
        this.renderer = renderer;
        setFilter(savedFilter);
        if (renderer != null) {
            renderer.setIsSelfieMode(isFrontFacingCamera);
        }
    }

    /**
     * The flag is set before the task starts because its background loop runs only while it is
     * true.
     */
    private void startRecording() {
        isRecording = true;
        new RecordTask().execute(System.currentTimeMillis());
    }

    /**
     * Only clears the flag. RecordTask's loop then ends, and its onPostExecute stops the recording
     * and restarts the camera.
     */
    private void stopRecording() {
        isRecording = false;
    }

    private void shutdownCamera(boolean shouldRestart) {
        // Returns early if the camera is not granted or the helper or renderer is missing.
        // shouldRestart is kept for onRendererFinished, and the renderer field is cleared at once
        // so later calls skip the closing renderer.
        if (!hasCameraBeenGranted() || cameraHelper == null || renderer == null) {
            return;
        }

        mRestartCamera = shouldRestart;
        cameraHelper.closeCamera();

        VideoRenderer videoRenderer = (VideoRenderer) renderer;
        videoRenderer.safelyShutDownRenderer();
        renderer = null;
    }

    @Override
    public void onRendererReady() {
        // Checks the renderer again on the UI thread because onPause may have shut it down after
        // this callback was posted.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraHelper != null && renderer != null) {
                    cameraHelper.setPreviewTexture(((VideoRenderer) MainActivity.this.renderer)
                            .getPreviewSurfaceTexture());
                    cameraHelper.openCamera(MainActivity.this, cameraToggleListener);
                }
            }
        });
    }

    @Override
    public void onRendererFinished() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before the rebuild so that a repeated finish callback cannot
                // start a second pipeline.
                if (mRestartCamera && textureView != null) {
                    mRestartCamera = false;
                    setupCameraHelper();
                    setReady(textureView.getSurfaceTexture());
                }
            }
        });
    }

    private void onLibraryClicked() {

        MetricsHelper.trackEvent(MetricsHelper.eventClickShowLibrary);
        Intent intent = new Intent(MainActivity.this, LibraryActivity.class);
        startActivity(intent);
    }

    protected void onRecordClicked() {
        if (cameraHelper != null && renderer != null) {
            // Start or stop is decided by the renderer's own recording state, not by the
            // isRecording field.
            if (((VideoRenderer) renderer).isRecording()) {
                MetricsHelper.trackEvent(MetricsHelper.eventClickEndRecording);
                stopRecording();
            } else {
                MetricsHelper.trackEvent(MetricsHelper.eventClickStartRecording);
                startRecording();
            }
        }
    }

    protected void onCaptureClicked() {
        if (renderer != null) {
            MetricsHelper.trackEvent(MetricsHelper.eventClickTakePhoto);
            // AUTO is handled like ON. The light is turned on and the frame is grabbed 500 ms
            // later; onPictureReceived turns the light off again.
            if (flashState == FLASH_AUTO || flashState == FLASH_ON) {
                renderer.turnOnLight();
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        renderer.captureBitmap();
                        startCaptureAnimation();
                    }
                }, 500);
            } else {
                renderer.captureBitmap();
                startCaptureAnimation();
            }
        }
    }

    private void startCaptureAnimation() {
        // Flashes the toolbar from transparent to white and back, over one standard animation
        // time, as shutter feedback.
        int colorFrom = getResources().getColor(android.R.color.transparent);
        int colorTo = getResources().getColor(android.R.color.white);

        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                colorFrom, colorTo, colorFrom);

        int duration = getResources().getInteger(R.integer.animation_time_standard);
        colorAnimation.setDuration(duration);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                toolbarLayout.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }

    private void onResetResultReceived(int resultCode, Intent data) {
        // Clears the accents only when the user confirmed the reset dialog.
        if (resultCode == RESULT_OK) {
            MetricsHelper.trackEvent(MetricsHelper.eventDidResetAccents);
            performReset();
        }
    }

    private void onResetBtnClicked() {
        if (!isTutorialShowing()) {
            MetricsHelper.trackEvent(MetricsHelper.eventClickResetAccents);
            // Opens a confirmation dialog; its answer comes back in onActivityResult under code 2.
            Intent intent = AlertDialogActivity.getDialogIntent(this,
                    getString(R.string.reset_progress_title),
                    getString(R.string.reset_progress_message));
            startActivityForResult(intent, 2);
        }
    }

    private void performReset() {
        // Clears the list in place, pushes the empty list to the renderer and row, and saves it.
        samples.clear();
        setSamples(samples);
        saveSamples();
    }

    private void saveSamples() {
        PrefUtils.setSamples(this, samples);
    }


    private void onPickerClicked() {
        MetricsHelper.trackEvent(MetricsHelper.eventClickPickAccent);
        // On renderers with limited colours, opening the picker is refused once three samples
        // exist; for example, a fourth pick only shows a toast. Otherwise the mode toggles:
        // opening hides the swatches and buttons, closing redraws the swatches from samples and
        // restores the buttons. The finish runnable relies on this toggle to leave picker mode.
        // Without a renderer (while it is being built) the limit of three applies.
        if (!isSelectingColor && (renderer == null || !renderer.isUnlimitedColorsSupported()) && samples != null && samples.size() >= Constants.MAX_NVIDIA_COLORS) {
            MetricsHelper.trackEvent(MetricsHelper.eventClickPickerMaxColors);
            Toast.makeText(this, R.string.max_colors_reached, Toast.LENGTH_SHORT).show();
        } else {
            isSelectingColor = !isSelectingColor;

            if (isSelectingColor) {
                setSamples(null);
                pickAColorTv.setText(R.string.pick_a_color);
                toolbarLayout.hideButtons();
            } else {
                setSamples(samples);
                toolbarLayout.showButtons();
            }

            pickerBtn.setImageResource(isSelectingColor ?
                    R.drawable.ic_tabbar_close : R.drawable.ic_tabbar_accent);
        }
    }

    private void showLibraryPreview() {
        // Uses the stored preview path first. If that gives no bitmap, it lists the library
        // folder, sorts the items and takes the first one in an image format other than video.
        String path = PrefUtils.getLibraryPreviewImagePath(this);
        Bitmap bmp = BitmapUtils.getScaledBitmap(BitmapFactory.decodeFile(path), libraryPreviewSize, libraryPreviewSize);

        if (bmp == null) {
            File file = new File(Constants.LIBRARY_DIR);

            if (file.isDirectory() && file.exists()) {
                List<LibraryItem> list = new ArrayList<>();
                Utils.addFiles(this, file, list);
                Collections.sort(list);

                for (LibraryItem item : list) {
                    path = new File(item.getUri().getPath()).getAbsolutePath();

                    // get the first image file we see
                    if (Utils.isValidFormatNotVideo(path)) {
                        bmp = BitmapUtils.getScaledBitmap(BitmapFactory.decodeFile(path), libraryPreviewSize, libraryPreviewSize);
                        break;
                    }
                }
            }
        }

        showLibraryPreview(bmp);
    }

    private void showLibraryPreview(Bitmap bitmap) {
        libraryBtn.setBackgroundBitmap(bitmap);
    }

    @Override
    public void onPictureReceived(Bitmap bitmap) {
        renderer.turnOffLight();
        // Saving runs on the thread-pool executor, so several captures can be written at the same
        // time.
        new SaveImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
    }

    @Override
    public void finishSelectingPixel() {
        // Called by the renderer after onTouchEvent reports the finger lifted, and directly by
        // onBackPressed; the work runs on the UI thread.
        uiHandler.post(finishSelectingPixelRunnable);
    }

    @Override
    public void onVideoBitmapCaptured(Bitmap bitmap) {
        // The frame is saved as a cache image that becomes the library thumbnail.
        new SaveVideoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
    }

    @Override
    public void onSampleReceived(int x, int y, Bitmap bitmap, int color) {
        // The fields are written on the calling thread and read by sampleReceivedRunnable; nothing
        // is posted unless picker mode is on.
        tempColor = color;
        sampleX = x;
        sampleY = y;

        sampleBitmap = bitmap;
        if (isSelectingColor) {
            uiHandler.post(sampleReceivedRunnable);
        }
    }

    protected void resetSamples() {
        setSamples(samples);
    }

    /**
     * Passing null empties the row and sends null colours to the renderer. Renderers with limited
     * colours show at most three swatches. Each swatch is placed by left margin; with padding 8
     * and width 40 they start at 8, 56 and 104. The index is given to the slider and the trash
     * tag. The reset button shows only when a swatch was drawn.
     */
    private void setSamples(List<Sample> samples) {
        if (renderer != null && scrollViewContainer != null) {
            renderer.addColors(samples);
            scrollViewContainer.removeAllViews();

            int numSamples = samples == null ? 0 : samples.size();

            if (!renderer.isUnlimitedColorsSupported()) {
                numSamples = Math.min(numSamples, Constants.MAX_NVIDIA_COLORS);
            }

            int x = getResources().getDimensionPixelOffset(R.dimen.sample_padding);
            int padding = x;

            int w = getResources().getDimensionPixelSize(R.dimen.slider_width);
            int h = getResources().getDimensionPixelSize(R.dimen.slider_height);

            for (int i = 0; i < numSamples; i++) {

                Sample sample = samples.get(i);

                View colorSampleTemplate = View.inflate(this, R.layout.color_sample, null);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
                lp.setMargins(x, 0, 0, 0);
                x += w + padding;
                colorSampleTemplate.setLayoutParams(lp);

                SliderView sliderView = (SliderView) colorSampleTemplate.findViewById(R.id.slider_view);
                sliderView.init(sample, i, sliderListener);

                View trashIv = sliderView.findViewById(R.id.slider_trash_ib);
                trashIv.setTag(i);
                trashIv.setOnClickListener(trashClickListener);

                SampleView sampleView = (SampleView) colorSampleTemplate.findViewById(R.id.color_sample_v);
                sampleView.setColor(sample.getColor());
                sampleView.setOnClickListener(sampleClickListener);

                scrollViewContainer.addView(colorSampleTemplate);
            }

            scrollViewContainer.invalidate();
            resetBtn.setVisibility(numSamples == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Returns true when a slider was actually closed; onTouchEvent uses that so the same tap does
     * not also focus. The toolbar comes back only when asked for and no recording is running.
     */
    private boolean hideSliderView(boolean showButtons) {
        boolean result = false;

        if (visibleSliderViewContainer != null) {
            samplePlusView = null;
            sampleTrashView = null;
            sampleMinusView = null;

            SliderView sliderView = (SliderView) visibleSliderViewContainer.findViewById(R.id.slider_view);
            View sampleView = visibleSliderViewContainer.findViewById(R.id.color_sample_v);
            sliderView.setVisibility(View.GONE);
            sampleView.setVisibility(View.VISIBLE);

            sampleView.startAnimation(hideSampleAnim);

            visibleSliderViewContainer = null;

            if (showButtons && !isRecording) {
                toolbarLayout.showAll();
            }

            result = true;
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        if (event != null) {
            if (isSelectingColor && renderer != null) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        renderer.sendSample(x, y);
                        break;
                    case MotionEvent.ACTION_DOWN:
                        x = (int) event.getX();
                        y = (int) event.getY();
                        renderer.sendSample(x, y);
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        renderer.finishSelectingPixel();
                        break;
                }
            } else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        if (!hideSliderView(true) && renderer != null && System.currentTimeMillis() - lastDownActionTime > 1000) {
                            lastDownActionTime = System.currentTimeMillis();
                            renderer.focus(event);
                        }

                        break;
                }

                if (filterSwipeDetector != null && !isFilterViewShowing) {
                    scaleGestureDetector.onTouchEvent(event);

                    if (!scaleGestureDetector.isInProgress()) {
                        filterSwipeDetector.onTouchEvent(event);
                    }
                }

                result = true;
            }
        }

        return result;
    }

    /**
     * Fades the saved filter's name in and out over 1.5 s. Cancelling a running fade also calls
     * its onAnimationEnd, which hides the text and clears the field before the new animator is
     * assigned.
     */
    private void flashFilterChoice() {
        if (savedFilter != null) {
            if (flashFilterNameAnimator != null && flashFilterNameAnimator.isRunning()) {
                flashFilterNameAnimator.cancel();
            }

            flashFilterNameAnimator = ValueAnimator.ofFloat(0f, 1f, 0f);
            flashFilterNameAnimator.setDuration(1500);
            flashFilterNameAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    filterFlashTv.setAlpha((float) animator.getAnimatedValue());
                }
            });

            flashFilterNameAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (savedFilter != null && filterFlashTv != null) {
                        filterFlashTv.setText(savedFilter.getName());
                        filterFlashTv.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    filterFlashTv.setVisibility(View.GONE);
                    flashFilterNameAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            flashFilterNameAnimator.start();
        }
    }

    /**
     * Lets a renderer report that switching cameras is not possible, so the flip button can be
     * hidden.
     */
    public interface ICameraToggleListener {
        void onCameraToggleDisabled();
    }

    /**
     * Writes the frame to a cache file at quality 85 and records that file as the thumbnail path.
     * The scaled preview is made before the full bitmap is recycled. It returns null when no cache
     * file is available, and onPostExecute then passes null to the library button on the UI
     * thread.
     */
    private class SaveVideoTask extends AsyncTask<Bitmap, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Bitmap... bitmaps) {

            File imageFile = Utils.getCacheImageFile(MainActivity.this);

            if (imageFile == null) {

                return null;
            }

            String imagePath = imageFile.getAbsolutePath();

            Bitmap bmp = bitmaps[0];
            Bitmap previewBmp = null;
            try {
                previewBmp = BitmapUtils.getScaledBitmap(bmp, libraryPreviewSize, libraryPreviewSize);

                FileOutputStream fOut = new FileOutputStream(imageFile);
                try {
                    bmp.compress(Constants.saveBitmapFormat, 85, fOut);
                    fOut.flush();
                } finally {
                    fOut.close();
                }

                PrefUtils.setLibraryPreviewImagePath(MainActivity.this, imagePath);
                bmp.recycle();
            } catch (IOException e) {
                e.printStackTrace();
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, R.string.error_saving_photo, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return previewBmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            showLibraryPreview(bitmap);
        }
    }

    /**
     * Rotates and saves the image, and sets it as the library preview.
     */
    private class SaveImageTask extends AsyncTask<Bitmap, Void, Bitmap> {
        /**
         * realOrientation is read when the task runs. A photo taken at 90 is turned 90 degrees
         * with createBitmap before saving, while 0 is saved as it is. Quality is 85, and the
         * gallery is told about the new file.
         */
        @Override
        protected Bitmap doInBackground(Bitmap... bitmaps) {

            File imageFile = Utils.getImageFile();

            String path = imageFile.getAbsolutePath();

            Bitmap bmp = bitmaps[0];
            Bitmap previewBmp = null;

            try {
                if (realOrientation != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(realOrientation);
                    bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }

                previewBmp = BitmapUtils.getScaledBitmap(bmp, libraryPreviewSize, libraryPreviewSize);

                FileOutputStream fOut = new FileOutputStream(imageFile);
                try {
                    bmp.compress(Constants.saveBitmapFormat, 85, fOut);
                    fOut.flush();
                } finally {
                    fOut.close();
                }

                PrefUtils.setLibraryPreviewImagePath(MainActivity.this, path);
                Utils.notifyGalleryOfNewFile(MainActivity.this, imageFile);
                bmp.recycle();
            } catch (IOException e) {
                e.printStackTrace();
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, R.string.error_saving_photo, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return previewBmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            showLibraryPreview(bitmap);
        }
    }

    /**
     * Shows the recording time while isRecording is true. onPreExecute, on the UI thread, starts
     * the renderer's recording with the current realOrientation.
     */
    private class RecordTask extends AsyncTask<Long, Long, Void> {
        private long videoStartTime;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            videoTimeTv.setVisibility(View.VISIBLE);
            ((VideoRenderer) renderer).startRecording(Utils.getVideoFile(), realOrientation);

            toolbarLayout.startRecording();
        }

        @Override
        protected Void doInBackground(Long... params) {
            // Publishes the time about every 60 ms until stopRecording clears the flag, then
            // returns so onPostExecute can finish up.
            videoStartTime = params[0];

            while (isRecording) {
                try {
                    publishProgress(System.currentTimeMillis());
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);

            // Elapsed time is the published time minus the start time; 75000 ms is shown as 01:15.
            date.setTime(values[0] - videoStartTime);
            videoTimeTv.setText(formatter.format(date));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // After stopping, the camera is shut down with a restart, and onRendererFinished then
            // builds a new renderer. After onPause the renderer is already gone.
            videoTimeTv.setVisibility(View.GONE);
            toolbarLayout.stopRecording();
            if (renderer != null) {
                ((VideoRenderer) renderer).stopRecording();
                shutdownCamera(true);
            }
        }
    }

    /**
     * A fling counts only when its horizontal travel reaches minSwipeDistance.
     */
    private class FilterSwipeListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            if (e1 != null && e2 != null) {
                float xDiff = e2.getX() - e1.getX();

                if (Math.abs(xDiff) < minSwipeDistance) {
                    // too small to be counted.
                } else {
                    // A right-to-left fling has a negative xDiff and moves to the next filter key;
                    // a left-to-right fling moves to the previous one.
                    if (xDiff < 0) {
                        moveToNextFilter(1);
                    } else {
                        moveToNextFilter(-1);
                    }

                    result = true;
                }
            }

            return result;
        }

        /**
         * Works only when a filter is saved. Keys are stepped by one, so key 2 swiped left asks
         * for key 3. When getCameraFilter returns null past either end, nothing changes, so the
         * list does not wrap. A hit is saved, which clears the accents, and its name is flashed.
         */
        private void moveToNextFilter(int move) {
            MetricsHelper.trackEvent(MetricsHelper.eventSwipeFilterChange);
            if (savedFilter != null) {
                int nextFilterKey = savedFilter.getFilterKey() + move;

                CameraFilter cameraFilter = VivvApplication.getCameraFilter(nextFilterKey);

                if (cameraFilter != null) {
                    setSaveFilter(cameraFilter);
                    flashFilterChoice();
                }
            }
        }
    }

    /**
     * Zoom is kept in this listener, which is created once in onCreate, so it carries over between
     * gestures and renderer rebuilds.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private float mScaleFactor = 1.f;
        private static final float MAX_SCALE = 5.0f;
        private static final float MIN_SCALE = 1.0f;

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Each step multiplies the zoom, then clamps it to 1..5: 2.0 times 1.5 gives 3.0, and
            // 4.0 times 2.0 is held at 5.0. Returning false at either limit tells the detector the
            // event was not handled, so it keeps gathering movement from there.
            mScaleFactor *= scaleGestureDetector.getScaleFactor();
            mScaleFactor = Math.max(MIN_SCALE, Math.min(mScaleFactor, MAX_SCALE));
            renderer.setScale(mScaleFactor);
            return mScaleFactor != MIN_SCALE && mScaleFactor != MAX_SCALE;
        }
    }
}
