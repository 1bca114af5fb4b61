/*
 * Hosts a photo editor. EditRenderer draws the image from the launching intent's URI on
 * EditSurfaceView. The user can preview and keep a filter, pick accent colors by touching the
 * photo, tune each accent with a slider, draw add or remove strokes in wand mode, zoom and pan,
 * reset, and save. UI state lives in fields here, and every change is pushed to the renderer
 * through addColors, onFilterClicked, setScaleFactor and move. The renderer answers through
 * editListener, whose sample callbacks are posted back with runOnUiThread. Saving asks the
 * renderer for a bitmap, writes it in SaveFileTask, and returns the file path as the activity
 * result.
 */
package com.garrobex.mobile.vivv.photo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.vivv.BaseActivity;
import com.garrobex.mobile.vivv.R;
import com.garrobex.mobile.vivv.REQUEST_CODES;
import com.garrobex.mobile.vivv.VivvApplication;
import com.garrobex.mobile.vivv.camera.CameraFilter;
import com.garrobex.mobile.vivv.camera.CameraListener;
import com.garrobex.mobile.vivv.camera.Sample;
import com.garrobex.mobile.vivv.library.AlertDialogActivity;
import com.garrobex.mobile.vivv.utils.AnimUtils;
import com.garrobex.mobile.vivv.utils.BitmapUtils;
import com.garrobex.mobile.vivv.utils.Constants;
import com.garrobex.mobile.vivv.utils.MetricsHelper;
import com.garrobex.mobile.vivv.utils.PrefUtils;
import com.garrobex.mobile.vivv.utils.Utils;
import com.garrobex.mobile.vivv.views.ColorPickerView;
import com.garrobex.mobile.vivv.views.EvenLayout;
import com.garrobex.mobile.vivv.views.SampleView;
import com.garrobex.mobile.vivv.views.SliderView;
import com.garrobex.mobile.vivv.views.SliderView.SliderListener;
import com.garrobex.mobile.vivv.views.TutorialView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class EditActivity extends BaseActivity
{
	/**
	 * Key for the image URI string passed in by getIntent, and also for the saved file's absolute
	 * path in the result intent built after a successful save.
	 */
	public static final String EXTRA_PATH = "file_path";

	/**
	 * Bundle keys that onSaveInstanceState and onCreate use to carry the kept filter and the
	 * sample list across recreation.
	 */
	private static final String EXTRA_SAVED_FILTER = "saved_filter";
	private static final String EXTRA_SAMPLES = "samples";
	private static final String EXTRA_WAND_BITMAP = "wand";
	private static final String EXTRA_ORIGINAL_BITMAP = "original";

	private EditSurfaceView editSurfaceView;
	private EditRenderer editRenderer;
	/**
	 * True while the user is picking an accent color; only onPickerClicked toggles it, and it
	 * decides whether touches go to the renderer as sample requests.
	 */
	private boolean isSelectingColor;
	/**
	 * Latest sampled color, together with sampleX, sampleY and sampleBitmap below.
	 * editListener.onSampleReceived writes them and the two UI runnables read them; this color
	 * becomes the new Sample's color when picking ends over a valid area.
	 */
	private int tempColor = Color.TRANSPARENT;
	/**
	 * Accent colors chosen so far. setSamples pushes them to the renderer and rebuilds them into
	 * slider views, and the trash and slider listeners index them by position.
	 */
	private ArrayList<Sample> samples = new ArrayList<>();
	private ViewGroup scrollViewContainer; // for samples
	/**
	 * Parent of the one sample whose slider is currently shown, or null; hideSliderView swaps it
	 * back to the color circle.
	 */
	private ViewGroup visibleSliderViewContainer;
	private Animation showSampleAnim;
	private Animation hideSampleAnim;
	private ColorPickerView movingColorPickerView;
	private TextView pickAColorTv;
	private TextView topTooltipTv;
	/**
	 * Filter kept for the photo and applied again when the picker or filter view closes. Null
	 * means no filter, and the filter with key 0 is then highlighted in the filter list.
	 */
	private CameraFilter savedFilter;
	/**
	 * Filter previewed in the filter view; it becomes savedFilter only when the use button is
	 * tapped.
	 */
	private CameraFilter selectedFilter; // in case they tap on another one while in filter view
	private ViewGroup filterContainer;
	private ViewGroup filterScrollViewContainer; // for filters
	private ImageView selectedFilterIv;
	private Animation slideUpAnim;
	private Animation hideFilterViewAnim;
	private int sampleX;
	private int sampleY;
	private Bitmap sampleBitmap;
	private ImageButton pickerBtn;
	private Uri uri;
	private EvenLayout topEvenLayout;
	private EvenLayout bottomEvenLayout;
	/**
	 * Chosen in the wand dialog; true sends new strokes to addColorLines, false to
	 * removeColorLines.
	 */
	private boolean isAddingColor;
	private boolean isWandActive;
	private TextView savingTv;
	private boolean isFilterViewShowing;
	/**
	 * Guards showAll and hideAll so each slide animation starts only when the toolbars actually
	 * change state.
	 */
	private boolean isHidingButtons;
	private GestureDetectorCompat scrollDetector;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Time of the last zoom change; ScrollListener reads it to ignore panning for 500 ms
	 * afterwards.
	 */
	private long lastScaleTime;
	/**
	 * Zoom level, kept between 1 and 5 by ScaleListener; at 1 panning is off.
	 */
	private float scaleFactor = 1.f;
	/**
	 * Strokes of the current wand session, each a list of touch points. The Old lists hold strokes
	 * kept between sessions and are cleared only by a confirmed reset.
	 */
	private ArrayList<ArrayList<Point>> removeColorLines = new ArrayList<>();
	private ArrayList<ArrayList<Point>> addColorLines = new ArrayList<>();
	private ArrayList<ArrayList<Point>> removeColorLinesOld = new ArrayList<>();
	private ArrayList<ArrayList<Point>> addColorLinesOld = new ArrayList<>();
	private DrawingCanvas drawingCanvas;
	/**
	 * Stroke being drawn. It is created on ACTION_DOWN in wand mode and already added to one of
	 * the line lists, so points appended later show up there.
	 */
	private ArrayList<Point> currentLine;
	/**
	 * Guards showPickerLayout and hidePickerLayout against repeated animations.
	 */
	private boolean isShowingPickerLayout;
	private ImageButton saveBtn;
	private ImageButton resetBtn;
	private ImageButton closeBtn;
	private ImageButton filtersBtn;
	/**
	 * True once the bottom toolbar has been slid for the wand options after the first stroke of a
	 * session; hideWandView reads it.
	 */
	private boolean areWandOptionsShowing;
	private TutorialView tutorialView;
	/**
	 * Pixel height of the system status bar, or 0 when the system dimension is missing. It is
	 * subtracted from touch y values and from the display height used for the zoom focus.
	 */
	private int statusBarHeight;

	/**
	 * Runs on the UI thread for each sample the renderer reports while picking. It shows the
	 * floating picker at the sampled point with its color and bitmap, and tints the bottom toolbar
	 * normal or red depending on whether the picker sits in its valid area. The isSelectingColor
	 * check drops updates that arrive after picking has ended.
	 */
	private Runnable sampleReceivedRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (isSelectingColor)
			{
						pickAColorTv.setText(R.string.drag_to_cancel);
						topTooltipTv.setVisibility(View.VISIBLE);
						movingColorPickerView.setVisibility(View.VISIBLE);
						movingColorPickerView.updateInfo(sampleX, sampleY, tempColor, sampleBitmap);

						if (movingColorPickerView.isValidArea())
							bottomEvenLayout.setBackgroundResource(R.color.toolbar_bg);
						else
							bottomEvenLayout.setBackgroundResource(R.color.toolbar_red_bg);
			}
		}
	};
	/**
	 * Runs on the UI thread once the renderer confirms the finger was lifted. The sample is added
	 * before onPickerClicked, because that call leaves picking mode and pushes samples through
	 * setSamples, so the new color shows at once with a starting offset of 0.05. The floating
	 * picker is then reset to -1, -1 and hidden.
	 */
	private Runnable finishSelectingPixelRunnable = new Runnable()
	{
		@Override
		public void run()
		{
				if (movingColorPickerView.isValidArea()) // they dragged to add a sample
				{
					MetricsHelper.trackEvent(MetricsHelper.eventClickPhotoEditPickAccentCancel);
					samples.add(new Sample(tempColor, Constants.OFFSET_DEFAULT));
				}
				topTooltipTv.setVisibility(View.GONE);

				onPickerClicked(); // drop color picker
				movingColorPickerView.updateInfo(-1, -1, Color.TRANSPARENT, null); // reset
				movingColorPickerView.setVisibility(View.GONE);
				bottomEvenLayout.setBackgroundResource(R.color.toolbar_bg);
		}
	};

	/**
	 * Builds the launch intent. The URI travels as a string and is later read back with getPath,
	 * so it is expected to point at a local image file.
	 */
	public static Intent getIntent(Context context, Uri uri)
	{
		Intent intent = new Intent(context, EditActivity.class);
		intent.putExtra(EXTRA_PATH, uri.toString());
		return intent;
	}

	/**
	 * Wires the views and listeners, restores samples and the kept filter, and only then creates
	 * the renderer. An empty path finishes the activity without any of this setup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		MetricsHelper.trackPageView(MetricsHelper.pageViewEditPhoto);

		String uriStr = getIntent().getStringExtra(EXTRA_PATH);
		if (TextUtils.isEmpty(uriStr))
			finish();
		else
		{
			// The status bar height is looked up by name from the platform's own dimension
			// resource.
			int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (statusBarHeightId > 0)
				statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);

			uri = Uri.parse(uriStr);

			mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
			// Quick scale is the double-tap-and-drag zoom gesture; turning it off leaves pinch as
			// the only way to zoom.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				mScaleDetector.setQuickScaleEnabled(false);

			tutorialView = (TutorialView) findViewById(R.id.tutorial_view);

			// Taps on empty space in the sample strip close any open slider and bring the toolbars
			// back.
			scrollViewContainer = (ViewGroup) findViewById(R.id.sample_hsv).findViewById(R.id.sample_scroll_layout);
			scrollViewContainer.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					hideSliderView(true);
				}
			});

			scrollDetector = new GestureDetectorCompat(this, new ScrollListener());

			movingColorPickerView = (ColorPickerView) findViewById(R.id.color_picker_view);
			showSampleAnim = AnimationUtils.loadAnimation(this, R.anim.show_sample);
			hideSampleAnim = AnimationUtils.loadAnimation(this, R.anim.hide_sample);
			pickAColorTv = (TextView) findViewById(R.id.pick_a_color_tv);
			topTooltipTv = (TextView) findViewById(R.id.top_tooltip_tv);
			drawingCanvas = (DrawingCanvas) findViewById(R.id.drawing_canvas);
			topEvenLayout = (EvenLayout) findViewById(R.id.edit_toolbar_container);
			bottomEvenLayout = (EvenLayout) findViewById(R.id.edit_tabbar_container);

			savingTv = (TextView) findViewById(R.id.saving_tv);

			closeBtn = (ImageButton) findViewById(R.id.edit_close_btn);
			closeBtn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MetricsHelper.trackEvent(MetricsHelper.eventClickPhotoEditCancel);
					finish();
				}
			});
			resetBtn = (ImageButton) findViewById(R.id.edit_reset_btn);
			resetBtn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onResetBtnClicked();
				}
			});
			saveBtn = (ImageButton) findViewById(R.id.edit_save_btn);
			saveBtn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					saveImage();
				}
			});

			pickerBtn = (ImageButton) findViewById(R.id.edit_picker_btn);
			pickerBtn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// In wand mode this button shows a reset icon and clears the current stroke
					// list instead of toggling the color picker.
					if (isWandActive)
					{
						MetricsHelper.trackEvent(MetricsHelper.eventClickPhotoEditMagicWandReset);
						onWandResetClicked();
					}
					else
					{
						MetricsHelper.trackEvent(MetricsHelper.eventClickPhotoEditPickAccent);
						onPickerClicked();
					}
				}
			});

			wandBtn = (ImageButton) findViewById(R.id.edit_wand_btn);
			wandBtn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// While the wand is active this button leaves wand mode. copyWandProgress
					// stores the strokes in the Old lists before clearWandChanges empties the
					// working lists, so they return the next time the wand is chosen. Otherwise
					// the wand chooser opens, and its answer arrives in onActivityResult under
					// REQUEST_CODES.CHOOSE_WAND.
					if (isWandActive)
					{
						MetricsHelper.trackEvent(MetricsHelper.eventClickPhotoEditMagicWandCancel);
						isWandActive = false;
						copyWandProgress();
						clearWandChanges();
						hideWandView();
						enableBtns(true);
					}
					else
					{
						MetricsHelper.trackEvent(MetricsHelper.eventClickPhotoEditMagicWand);
						Intent intent = new Intent(EditActivity.this, ChooseWandDialogActivity.class);
						startActivityForResult(intent, REQUEST_CODES.CHOOSE_WAND);
					}
				}
			});

			filterContainer = (ViewGroup) findViewById(R.id.filter_container);
			filterScrollViewContainer = (ViewGroup) filterContainer.findViewById(R.id.filter_hsv).findViewById(R.id.filter_hsv_container);
			Button filterUseBtn = (Button) filterContainer.findViewById(R.id.filter_use_btn);
			filterUseBtn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MetricsHelper.trackEvent(MetricsHelper.eventClickPhotoEditUseFilter);
					setSaveFilter(selectedFilter);
					showAll();
					hideFilterView();
					refreshIcons();
				}
			});

			ImageButton filterCloseBtn = (ImageButton) filterContainer.findViewById(R.id.filter_close_btn);
			filterCloseBtn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onFilterCloseClicked();
				}
			});
			filtersBtn = (ImageButton) findViewById(R.id.edit_filters_btn);
			filtersBtn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// This button doubles as the wand OK button. Capture is requested only when
					// there are changes, and the buttons stay disabled until
					// editListener.onPictureReceived answers.
					if (isWandActive) // use the filtersBtn button as the ok button for the wand
					{
						MetricsHelper.trackEvent(MetricsHelper.eventClickPhotoEditMagicWandDone);
						if (hasChangesBeenMade())
						{
							enableBtns(false);
							editRenderer.captureBitmapWithoutWand();
						}
					}
					else
					{
						MetricsHelper.trackEvent(MetricsHelper.eventClickPhotoEditShowFilters);
						hideAll();
						showFilterView();
					}
				}
			});

			// animations
			slideUpAnim = AnimationUtils.loadAnimation(this, R.anim.show_filter_view);
			hideFilterViewAnim = 	AnimationUtils.loadAnimation(this, R.anim.hide_filter_view);
			// The filter panel stays visible while the hide animation plays and is set to GONE
			// only when it ends.
			hideFilterViewAnim.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					filterContainer.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
			});

			// The restored list replaces the field initialiser, and selectedFilter starts equal to
			// the restored filter so the filter view opens on it.
			if (savedInstanceState != null)
			{
				samples = (ArrayList<Sample>) savedInstanceState.getSerializable(EXTRA_SAMPLES);
				savedFilter = (CameraFilter) savedInstanceState.getSerializable(EXTRA_SAVED_FILTER);
				selectedFilter = savedFilter;
			}

			// The renderer is created last so the restored samples and filter are ready for
			// onResume to apply.
			editSurfaceView = (EditSurfaceView) findViewById(R.id.edit_surface_view);
			editRenderer = new EditRenderer(uri, editSurfaceView, editListener);
			editSurfaceView.init(editRenderer);
		}
	}

	/**
	 * Pushes the samples and kept filter to the renderer on every resume. This is also how a
	 * confirmed reset takes effect: onActivityResult runs before onResume and has just cleared
	 * both.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		editSurfaceView.onResume();
		setSamples(samples);
		setSaveFilter(savedFilter);
		refreshIcons();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		editSurfaceView.onPause();
	}

	/**
	 * Only samples and the kept filter are saved; wand strokes and zoom are not restored after
	 * recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		savedInstanceState.putSerializable(EXTRA_SAMPLES, samples);
		savedInstanceState.putSerializable(EXTRA_SAVED_FILTER, savedFilter);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * The wand chooser's and the reset confirmation's answers are handled here; other codes go to
	 * the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODES.CHOOSE_WAND:
				onChooseWandResultReceived(resultCode, data);
				break;
			case REQUEST_CODES.RESET_EDIT_CHANGES:
				onResetResultReceived(resultCode, data);
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Back closes an open filter view and reverts to the kept filter instead of leaving the
	 * editor.
	 */
	@Override
	public void onBackPressed()
	{
		if (isFilterViewShowing)
			onFilterCloseClicked();
		else
			super.onBackPressed();
	}

	/**
	 * On OK, enters wand mode in the chosen add or remove style, brings strokes kept from earlier
	 * sessions into the working lists, and hands both lists to the drawing canvas. A cancelled
	 * dialog leaves all state unchanged.
	 */
	private void onChooseWandResultReceived(int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			isAddingColor = data.getBooleanExtra(ChooseWandDialogActivity.EXTRA_ADD_COLOR, false);
			isWandActive = true;
			showWandView();
			// copy over the oldlines into the newlines
			Utils.copy(addColorLinesOld, addColorLines);
			Utils.copy(removeColorLinesOld, removeColorLines);
			drawingCanvas.setLines(addColorLines, removeColorLines);
		}
	}

	/**
	 * Clears the kept filter, the samples and every stroke list, and queues a reload of the source
	 * file's texture. The cleared samples and filter reach the renderer in the following onResume.
	 */
	private void onResetResultReceived(int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			MetricsHelper.trackEvent(MetricsHelper.eventDidResetPhotoEdit);
			savedFilter = null;
			samples.clear();
			editRenderer.clearWand();
			updateTextures();
			removeColorLinesOld.clear();
			addColorLinesOld.clear();
			clearWandChanges();
		}
	}

	/**
	 * Stores the working strokes in the Old lists so a later wand session starts from them.
	 */
	private void copyWandProgress()
	{
		Utils.copy(addColorLines, addColorLinesOld);
		Utils.copy(removeColorLines, removeColorLinesOld);
	}

	/**
	 * Texture work is queued on the surface view's event queue rather than run here on the UI
	 * thread.
	 */
	private void updateTextures()
	{
		editSurfaceView.queueEvent(updateTexturesRunnable);
	}

	/**
	 * currentLine is dropped too, so a later ACTION_MOVE cannot add points to a stroke that is no
	 * longer in a list.
	 */
	private void clearWandChanges()
	{
		removeColorLines.clear();
		addColorLines.clear();
		currentLine = null;
		drawingCanvas.setLines(addColorLines, removeColorLines);
		refreshIcons();
	}

	/**
	 * Asks for confirmation only when there is something to reset; the answer comes back under
	 * REQUEST_CODES.RESET_EDIT_CHANGES.
	 */
	private void onResetBtnClicked()
	{
		if (hasChangesBeenMade())
		{
			MetricsHelper.trackEvent(MetricsHelper.eventClickPhotoEditReset);
			Intent intent = AlertDialogActivity.getDialogIntent(this, getString(R.string.reset_progress_title), getString(R.string.reset_progress_message));
			startActivityForResult(intent, REQUEST_CODES.RESET_EDIT_CHANGES);
		}
	}

	/**
	 * Previews a filter in the renderer without changing savedFilter; null is passed through to
	 * the renderer.
	 */
	private void setFilter(CameraFilter filter)
	{
		if (editRenderer != null)
			editRenderer.onFilterClicked(filter);
	}

	private void setSaveFilter(CameraFilter filter)
	{
		savedFilter = filter;
		setFilter(savedFilter);
	}

	/**
	 * Restores the toolbars and the kept filter, discarding the preview.
	 */
	private void onFilterCloseClicked()
	{
		MetricsHelper.trackEvent(MetricsHelper.eventClickPhotoEditCloseFilters);
		showAll();
		setFilter(savedFilter); // go back to saved filter
		hideFilterView();
	}

	/**
	 * Save and reset show their disabled icons when the renderer reports no changes. Once changes
	 * exist, the save tutorial appears on each refresh until its OK button records that it was
	 * seen.
	 */
	private void refreshIcons()
	{
		if (editRenderer != null)
		{
			saveBtn.setImageResource(hasChangesBeenMade() ? R.drawable.ic_save : R.drawable.ic_save_disabled);
			resetBtn.setImageResource(hasChangesBeenMade() ? R.drawable.ic_reset : R.drawable.ic_reset_disabled);
			if (hasChangesBeenMade() && !PrefUtils.wasEditTutorialShown(this))
			{
				tutorialView.setOkListener(tutOnClickListener);
				tutorialView.showTutorial(4, R.string.tut_edit_save);
			}
		}
	}

	/**
	 * Rebuilds the filter strip on every opening and places thumbnails by left margin: with
	 * padding 8 and width 60 they start at 8, 76 and 144. Each thumbnail's tag is its index in the
	 * application's filter list, which filterClickedListener uses to look the filter up again.
	 * Null filters are skipped but still use up an index, so tags stay aligned with that list.
	 */
	private void showFilterView()
	{
		isFilterViewShowing = true;
		filterScrollViewContainer.removeAllViews();

		int padding = getResources().getDimensionPixelOffset(R.dimen.sample_padding);
		int width = getResources().getDimensionPixelSize(R.dimen.share_btn_size);
		int height = getResources().getDimensionPixelSize(R.dimen.filter_scroll_view_hieght);
		int filterCount = VivvApplication.getCameraFilterCount();
		int leftMargin = padding;
		for (int i = 0; i < filterCount; i++)
		{
			CameraFilter filter = VivvApplication.getCameraFilter(i);
			if (filter != null)
			{
				View view = View.inflate(this, R.layout.filter, null);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				params.setMargins(leftMargin, 0, 0, 0);
				leftMargin += width + padding;
				view.setLayoutParams(params);

				ImageView filterIv = (ImageView) view.findViewById(R.id.filter_iv);
				filterIv.setTag(i);
				filterIv.setOnClickListener(filterClickedListener);
				filterIv.setBackgroundResource(filter.getDrawableId());
				// The kept filter is highlighted, or the filter with key 0 when nothing is kept.
				// That thumbnail becomes selectedFilterIv so a later tap can move the highlight.
				if ((savedFilter == null && filter.getFilterKey() == 0) || (savedFilter != null && savedFilter.equals(filter)))
				{
					filterIv.setImageResource(R.drawable.filter_selected_square);
					selectedFilterIv = filterIv;
				}
				else
					filterIv.setImageDrawable(null);
				TextView filterNameTv = (TextView) view.findViewById(R.id.filter_name_tv);
				filterNameTv.setText(filter.getNameLowercase());
				filterScrollViewContainer.addView(view);
			}
		}
		filterContainer.setVisibility(View.VISIBLE);
		filterContainer.startAnimation(slideUpAnim);
	}

	/**
	 * Clearing selectedFilterIv stops highlight changes until the strip is built again.
	 */
	private void hideFilterView()
	{
		filterContainer.startAnimation(hideFilterViewAnim);
		isFilterViewShowing = false;
		selectedFilterIv = null;
	}

	/**
	 * Capture is asynchronous: the bitmap arrives in editListener.onPictureReceived, which starts
	 * SaveFileTask. The buttons stay disabled meanwhile so a second save cannot start.
	 */
	private void saveImage()
	{
		if (hasChangesBeenMade())
		{
			MetricsHelper.trackEvent(MetricsHelper.eventClickPhotoEditSave);
			showSaving(true);
			enableBtns(false);
			editRenderer.captureBitmap();
		}
	}

	private boolean hasChangesBeenMade()
	{
		return editRenderer != null && editRenderer.hasChangesBeenMade();
	}

	/**
	 * Clears only the strokes of the current add or remove style and leaves the stored Old lists
	 * untouched.
	 */
	private void onWandResetClicked()
	{
		hideWandOptions();
		if (isAddingColor)
		{
			addColorLines.clear(); // clear lines
			drawingCanvas.setAddLines(addColorLines);
		}
		else
		{
			removeColorLines.clear();
			drawingCanvas.setRemoveLines(removeColorLines);
		}
	}

	/**
	 * Entering picking hides all samples from the renderer and the strip, and drops a kept
	 * greyscale filter so the sampler works on real colors. Leaving restores both. The picker
	 * button shows a close icon while picking.
	 */
	private void onPickerClicked()
	{
		// toggle color picking
		isSelectingColor = !isSelectingColor;

		if (isSelectingColor)
		{
			setSamples(null);
			if (savedFilter != null && savedFilter.isGreyScale()) // don't render the grey scale with the sampler, if we have saved it
				setFilter(null);

			pickAColorTv.setText(R.string.pick_a_color);
			showPickerLayout();
		}
		else
		{
			setSamples(samples);
			setFilter(savedFilter);
			hidePickerLayout();
		}
		pickerBtn.setImageResource(isSelectingColor ? R.drawable.ic_tabbar_close : R.drawable.ic_tabbar_accent);
		refreshIcons();
	}

	/**
	 * Sends the list to the renderer and rebuilds one color circle and hidden slider per sample,
	 * spaced by a growing left margin as in showFilterView. A null list clears the strip and is
	 * passed to the renderer as is. Trash buttons and sliders carry the sample's index, so every
	 * removal must rebuild the views here to keep tags matching the list.
	 */
	private void setSamples(List<Sample> samples)
	{
		if (editRenderer == null || scrollViewContainer == null)
			return;

		editRenderer.addColors(samples);
		scrollViewContainer.removeAllViews();
		int size = samples == null ? 0 : samples.size();
		int padding = getResources().getDimensionPixelOffset(R.dimen.sample_padding);

		int width = getResources().getDimensionPixelSize(R.dimen.slider_width);
		int height = getResources().getDimensionPixelSize(R.dimen.slider_height);
		int leftMargin = padding;
		for (int i = 0; i < size; i++)
		{
			Sample sample = samples.get(i);
			View view = View.inflate(this, R.layout.color_sample, null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
			params.setMargins(leftMargin, 0, 0, 0);
			leftMargin += width + padding;
			view.setLayoutParams(params);
			SliderView sliderView = (SliderView) view.findViewById(R.id.slider_view);

			sliderView.init(sample, i, sliderListener);
			View trashBtn = sliderView.findViewById(R.id.slider_trash_ib);
			trashBtn.setTag(i);
			trashBtn.setOnClickListener(trashClickListener);
			SampleView sampleCircle = (SampleView) view.findViewById(R.id.color_sample_v);
			sampleCircle.setColor(sample.getColor());
			sampleCircle.setOnClickListener(sampleClickListener);
			scrollViewContainer.addView(view);
		}
		scrollViewContainer.invalidate();
	}

	/**
	 * Swaps the open slider back to its color circle. With true the toolbars come back too;
	 * sampleClickListener passes false because it hides them again right away.
	 */
	private void hideSliderView(boolean withAnimation)
	{
		if (visibleSliderViewContainer != null)
		{
			SliderView sliderView = (SliderView) visibleSliderViewContainer.findViewById(R.id.slider_view);
			View sampleView = visibleSliderViewContainer.findViewById(R.id.color_sample_v);
			sliderView.setVisibility(View.GONE);
			sampleView.setVisibility(View.VISIBLE);
			sampleView.startAnimation(hideSampleAnim);
			visibleSliderViewContainer = null;
			if (withAnimation)
				showAll();
		}
	}

	/**
	 * Handles three touch modes. While picking, DOWN falls through to MOVE so both ask the
	 * renderer for a sample under the finger, and UP asks it to finish, which returns through
	 * editListener.finishSelectingPixel. In wand mode, DOWN starts a stroke and MOVE adds points
	 * and redraws. Otherwise touches feed zoom and pan.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event != null)
		{
			if (isSelectingColor && editRenderer != null) // on touch, ask renderer to send sample data
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:

					case MotionEvent.ACTION_MOVE:
						// The y value is shifted by the status bar height, the same amount removed
						// from the height ScaleListener divides by.
						editRenderer.sendSample((int) event.getX(), (int) event.getY() - statusBarHeight);
						return true;
					case MotionEvent.ACTION_UP:
						editRenderer.finishSelectingPixel(); // tell renderer to stop selecting
						break;
					default:
						break;
				}
				return false;
			}
			else
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						// The new stroke joins its list before any point is added, so later moves
						// append straight into that list. The first stroke also brings in the wand
						// options.
						if (isWandActive)
						{
							currentLine = new ArrayList<>();

							if (isAddingColor)
								addColorLines.add(currentLine);
							else
								removeColorLines.add(currentLine);
							showWandOptions();
						}
						else
							hideSliderView(true);
						break;
					case MotionEvent.ACTION_MOVE:
						if (isWandActive)
						{
							// in the canvas' own points, as it zooms and pans with the photo
							if (currentLine != null)
								currentLine.add(new Point((int) ((event.getX() - drawingCanvas.getTranslationX()) / drawingCanvas.getScaleX()), (int) ((event.getY() - drawingCanvas.getTranslationY()) / drawingCanvas.getScaleY())));
							if (isAddingColor)
								drawingCanvas.setAddLines(addColorLines);
							else
								drawingCanvas.setRemoveLines(removeColorLines);
						}
						break;
					default:
						break;
				}

				//The scale detector has to be called first, in order to have continuous scroll.
				if (!isWandActive)
				{
					// The scale detector sees the event first, and the scroll detector is fed only
					// while no pinch is in progress, so a two-finger zoom does not also pan the
					// image.
					mScaleDetector.onTouchEvent(event); // only when not in wand mode right now
					if (!mScaleDetector.isInProgress())
						scrollDetector.onTouchEvent(event); // only when not in wand mode right now, otherwise, scroll detect can intercept
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The label text is set every time, then faded in or out.
	 */
	private void showSaving(boolean show)
	{
		savingTv.setText(R.string.saving);
		if (show)
			AnimUtils.fadeIn(this, savingTv);
		else
			AnimUtils.fadeOut(this, savingTv);
	}

	/**
	 * In wand mode the picker button becomes the stroke reset and the filters button becomes OK.
	 * The top toolbar is slid with index set 0, 1, 2 and the bottom one with 0, 2.
	 */
	private void showWandView()
	{
		pickerBtn.setImageResource(R.drawable.ic_reset);
		filtersBtn.setImageResource(R.drawable.ic_ok);

		HashSet<Integer> visibleLayouts = new HashSet<>();
		visibleLayouts.add(0);
		visibleLayouts.add(1);
		visibleLayouts.add(2);
		topEvenLayout.slideUp(visibleLayouts);

		visibleLayouts = new HashSet<>();
		visibleLayouts.add(0);
		visibleLayouts.add(2);
		bottomEvenLayout.slideDown(visibleLayouts);
	}

	/**
	 * Undoes showWandView. The bottom bar is slid back only when the wand options are not showing,
	 * and the options flag is cleared either way.
	 */
	private void hideWandView()
	{
		pickerBtn.setImageResource(R.drawable.ic_tabbar_accent);
		filtersBtn.setImageResource(R.drawable.ic_tabbar_filters);
		HashSet<Integer> visibleLayouts = new HashSet<>();
		visibleLayouts.add(0);
		visibleLayouts.add(1);
		visibleLayouts.add(2);
		topEvenLayout.slideDown(visibleLayouts);
		if (!areWandOptionsShowing)
		{
			visibleLayouts = new HashSet<Integer>();
			visibleLayouts.add(0);
			visibleLayouts.add(2);
			bottomEvenLayout.slideUp(visibleLayouts);
		}
		areWandOptionsShowing = false;
	}

	/**
	 * Called on every stroke start, but the flag lets it slide the bottom bar only on the first.
	 */
	private void showWandOptions()
	{
		if (!areWandOptionsShowing)
		{
			areWandOptionsShowing = true;
			HashSet<Integer> visibleLayouts = new HashSet<Integer>();
			visibleLayouts.add(0);
			visibleLayouts.add(2);
			bottomEvenLayout.slideUp(visibleLayouts);
		}
	}

	private void hideWandOptions()
	{
		if (areWandOptionsShowing)
		{
			areWandOptionsShowing = false;
			HashSet<Integer> visibleLayouts = new HashSet<Integer>();
			visibleLayouts.add(0);
			visibleLayouts.add(2);
			bottomEvenLayout.slideDown(visibleLayouts);
		}
	}
	private ImageButton wandBtn;

	/**
	 * The flag makes repeated calls to showAll or hideAll do nothing.
	 */
	private void showAll()
	{
		if (isHidingButtons)
		{
			isHidingButtons = false;
			AnimUtils.startSlideDownTopAnim(this, topEvenLayout);
			AnimUtils.startSlideUpBottomAnim(this, bottomEvenLayout);
		}
	}

	private void hideAll()
	{
		if (!isHidingButtons)
		{
			isHidingButtons = true;
			AnimUtils.startSlideUpTopAnim(this, topEvenLayout);
			AnimUtils.startSlideDownBottomAnim(this, bottomEvenLayout);
		}
	}

	/**
	 * Picking slides away the top toolbar but only the filters button of the bottom bar.
	 */
	private void showPickerLayout()
	{
		if (!isShowingPickerLayout)
		{
			isShowingPickerLayout = true;
			AnimUtils.startSlideUpTopAnim(this, topEvenLayout);
			AnimUtils.startSlideDownBottomAnim(this, filtersBtn);
		}
	}

	private void hidePickerLayout()
	{
		if (isShowingPickerLayout)
		{
			isShowingPickerLayout = false;
			AnimUtils.startSlideDownTopAnim(this, topEvenLayout);
			AnimUtils.startSlideUpBottomAnim(this, filtersBtn);
		}
	}

	/**
	 * The wand button is left out, so it stays usable while the others are disabled during capture
	 * or saving.
	 */
	private void enableBtns(boolean enable)
	{
		saveBtn.setEnabled(enable);
		resetBtn.setEnabled(enable);
		closeBtn.setEnabled(enable);
		pickerBtn.setEnabled(enable);
		filtersBtn.setEnabled(enable);
	}

	/** Receives captured pictures and color samples from the renderer */
	private CameraListener editListener = new CameraListener()
	{
		// A null bitmap means nothing was captured. performClick runs the wand button's listener,
		// which leaves wand mode when it is active and re-enables the buttons. Any other bitmap is
		// written to disk by SaveFileTask.
		@Override
		public void onPictureReceived(Bitmap bitmap)
		{
			if (bitmap == null) // nothing captured, leave wand mode
			{
				wandBtn.performClick();
				refreshIcons();
				showSaving(false);
			}
			else
			{
				new SaveFileTask().execute(bitmap); // off the UI thread, since this compresses the bitmap
			}
		}

		@Override
		public void onVideoBitmapCaptured(Bitmap bitmap)
		{
		}

		// Values are stored even after picking has ended, but the UI update is posted only while
		// picking.
		@Override
		public void onSampleReceived(int x, int y, Bitmap bitmap, int color)
		{
			tempColor = color;
			sampleX = x;
			sampleY = y;
			sampleBitmap = bitmap;
			if (isSelectingColor) // in case it was dropped right after it was picked up
				runOnUiThread(sampleReceivedRunnable);
		}

		@Override
		public void finishSelectingPixel()
		{
			runOnUiThread(finishSelectingPixelRunnable);
		}
	};

	/**
	 * The tag holds the filter's index in the application's list, which is also its key. A tap
	 * previews the filter and moves the highlight, but the highlight moves only while
	 * selectedFilterIv is set, that is while the strip is open.
	 */
	private OnClickListener filterClickedListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int filterKey = (Integer) v.getTag();
			selectedFilter = VivvApplication.getCameraFilter(filterKey);
			setFilter(selectedFilter);
			if (selectedFilterIv != null)
			{
				selectedFilterIv.setImageDrawable(null);
				selectedFilterIv = (ImageView) v;
				selectedFilterIv.setImageResource(R.drawable.filter_selected_square);
			}
		}
	};

	/**
	 * Runs on the surface view's queue: reloads the source image from the URI path into the
	 * renderer and requests a redraw.
	 */
	private Runnable updateTexturesRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			editRenderer.updateTextures(BitmapUtils.getBitmapFromFile(uri.getPath()));
			editSurfaceView.requestRender();
		}
	};

	/**
	 * Writes the captured bitmap on a background thread and finishes the activity with the file
	 * path on success. The bitmap is recycled after writing, so nothing may use it afterwards. On
	 * failure a toast is shown and the buttons are enabled again.
	 */
	private class SaveFileTask extends AsyncTask<Bitmap, Void, Boolean>
	{
		private File file;

		@Override
		protected Boolean doInBackground(Bitmap... bitmaps)
		{
			file = Utils.getImageFile();
			Bitmap bitmap = bitmaps[0];
			try
			{
				FileOutputStream fOut = new FileOutputStream(file);
				try
				{
					// Quality 85 out of 100, in the format set in Constants.
					bitmap.compress(Constants.saveBitmapFormat, 85, fOut);
					fOut.flush();
				}
				finally
				{
					fOut.close();
				}
				// The gallery is told about the new file, and its path is stored as the library
				// preview, before success is reported.
				Utils.notifyGalleryOfNewFile(EditActivity.this, file);
				bitmap.recycle();
				PrefUtils.setLibraryPreviewImagePath(EditActivity.this, file.getAbsolutePath());
			}
			catch (IOException e)
			{
				e.printStackTrace();
				bitmap.recycle();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);

			if (result)
			{
				showSaving(false);
				Intent intent = new Intent();
				intent.putExtra(EXTRA_PATH, file.getAbsolutePath());
				setResult(RESULT_OK, intent);
				finish();
			}
			else
			{
				showSaving(false);
				Toast.makeText(EditActivity.this, R.string.error_saving_photo, Toast.LENGTH_SHORT).show();
				enableBtns(true);
			}
		}
	}

	/**
	 * Removes by the index in the tag, then rebuilds all sample views so the remaining tags are
	 * renumbered. It also closes the slider and refreshes the save and reset icons.
	 */
	private OnClickListener trashClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int index = (int) v.getTag();
			samples.remove(index);
			setSamples(samples);
			hideSliderView(true);
			refreshIcons();
		}
	};

	/**
	 * Hides the tutorial and records it as shown, which stops refreshIcons from showing it again.
	 */
	private OnClickListener tutOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			tutorialView.hideTutorial(null);
			PrefUtils.setWasEditTutorialShown(EditActivity.this, true);
		}
	};

	/**
	 * If the slider is changed on the selected sample
	 */
	private SliderListener sliderListener = new SliderListener()
	{
		// Sets the sample's offset to one tenth of the slider percentage: 0.5 gives 0.05, the
		// offset a newly picked sample starts with. After each change all samples are sent to the
		// renderer again.
		@Override
		public void onPercentageChanged(Object tag, float percentage)
		{
			int index = (int) tag;
			float offset = Constants.OFFSET_MAX * percentage;
			samples.get(index).setOffset(offset);
			editRenderer.addColors(samples);
		}
	};

	/**
	 * Pans the zoomed image by forwarding scroll gestures to the renderer.
	 */
	private class ScrollListener extends  GestureDetector.SimpleOnGestureListener
	{
		private static final long SCALE_TIME_THRESHOLD = 500;

		public ScrollListener()
		{
		}

		/**
		 * Panning needs zoom other than 1 and more than 500 ms since the last zoom change. A
		 * scroll 300 ms after a pinch step is ignored, so the end of a pinch does not move the
		 * image.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// Only move when zoomed in, and not right after scaling
			if (e1 != null && e2 != null
					&& scaleFactor != 1			// only when zoomed in
					&& (System.currentTimeMillis() - lastScaleTime > SCALE_TIME_THRESHOLD) // make sure they aren't scaling
							)
			{
				editRenderer.move(e1, e2, distanceX, distanceY);
				return true;
			}
			return false;
		}
	}

	/**
	 * On tapping a sample, show its slider in place of the sample
	 */
	private OnClickListener sampleClickListener = new OnClickListener()
	{
		// Closes any other open slider first so only one is visible, then replaces the tapped
		// circle with its slider and hides the toolbars.
		@Override
		public void onClick(View v)
		{
			hideSliderView(false);// clear old

			visibleSliderViewContainer = (ViewGroup) v.getParent();
			SliderView sliderView = (SliderView) visibleSliderViewContainer.findViewById(R.id.slider_view);
			v.setVisibility(View.GONE);
			sliderView.setVisibility(View.VISIBLE);
			sliderView.startAnimation(showSampleAnim);
			hideAll();
		}
	};

	/**
	 * Turns pinch gestures into a zoom level and a focus point given as fractions of the usable
	 * screen.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		private float lastScale;
		private int height;
		private int width;

		/**
		 * Screen size is read once here; the height leaves out the status bar to match the shifted
		 * touch coordinates.
		 */
		public ScaleListener()
		{
			Point point = Utils.getDisplaySize(EditActivity.this);
			width = point.x;
			height = point.y - statusBarHeight;
		}

		/**
		 * Each step multiplies the zoom, which is then clamped to the range 1 to 5: at 4 with a
		 * step of 1.5 the product 6 becomes 5. The renderer hears only about real changes, with
		 * the focus divided by screen size, so a focus x of 540 on a 1080-wide screen becomes 0.5.
		 * Returning false lets the detector keep accumulating until the value changes.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			scaleFactor *= detector.getScaleFactor();
			// Don't let the object get too small or too large.
			scaleFactor = Math.max(Constants.MIN_SCALE, Math.min(scaleFactor, Constants.MAX_SCALE));

			if (lastScale != scaleFactor)
			{
				editRenderer.setScaleFactor(scaleFactor, detector.getFocusX() / width, detector.getFocusY() / height);
				lastScale = scaleFactor;
				lastScaleTime = System.currentTimeMillis(); // make sure we don't scroll right away after scaling
				return true; // only if the scale has actually changed
			}
			return false;
		}
	}
}
