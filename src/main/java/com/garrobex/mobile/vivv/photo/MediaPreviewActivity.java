/*
 * Pages through the library in a ViewPager whose adapter is rebuilt from a fresh listing each time
 * showItems runs, with the pager position indexing libraryItems. Pages send local broadcasts that
 * fade the button bar in or out; the receiver is registered only between onResume and onPause. The
 * edit and delete buttons start activities for a result, and onActivityResult then deletes the
 * current file or reloads on the edited file. getCurrentUri, showEditBtn and the adapter all rely
 * on libraryItems matching the adapter currently set on the pager.
 */
package com.garrobex.mobile.vivv.photo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.VideoView;

import com.garrobex.mobile.vivv.BaseActivity;
import com.garrobex.mobile.vivv.R;
import com.garrobex.mobile.vivv.REQUEST_CODES;
import com.garrobex.mobile.vivv.library.AlertDialogActivity;
import com.garrobex.mobile.vivv.library.LibraryActivity;
import com.garrobex.mobile.vivv.library.LibraryItem;
import com.garrobex.mobile.vivv.library.PhotoFrag;
import com.garrobex.mobile.vivv.library.VideoPlayerFrag;
import com.garrobex.mobile.vivv.utils.Constants;
import com.garrobex.mobile.vivv.utils.MetricsHelper;
import com.garrobex.mobile.vivv.utils.Utils;

import java.io.File;
import java.util.List;

/**
 * Pages through the library, starting at the item it was opened on, with edit (photos only) and
 * delete buttons that hide and show with the pages' controls.
 */
public class MediaPreviewActivity extends BaseActivity {
    /**
     * Carries the uri as a string; getIntent writes it and onCreate turns it back with Uri.parse.
     */
    private static final String EXTRA_PATH = "file_path";

    /**
     * Replaced as a whole by showItems together with a new adapter, so positions in the pager and
     * in this list always refer to the same item.
     */
    private List<LibraryItem> libraryItems;
    private ViewPager viewPager;
    private View buttonsContainer;
    private View editBtn;
    /**
     * Read by the pages through isHidingButtons(); it changes only in the receiver below.
     */
    private boolean isHidingButtons;

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only these three actions are registered in onResume, so each broadcast arriving here
            // matches a case; a click toggles, the other two set the state outright.
            switch (intent.getAction()) {
                case Constants.ACTION_IMAGE_CLICKED:
                    isHidingButtons = !isHidingButtons;
                    break;
                case Constants.ACTION_SHOW_VIEWS:
                    isHidingButtons = false;
                    break;
                case Constants.ACTION_HIDE_VIEWS:
                    isHidingButtons = true;
                    break;
            }

            // Animates to the state's alpha each time, so a repeated show or hide only re-runs a
            // fade to the value already there.
            buttonsContainer.animate().alpha(isHidingButtons ? 0f : 1f)
                    .setDuration(getResources().getInteger(R.integer.animation_time_standard));
        }
    };

    /**
     * Only the uri is passed; the pager's starting index is worked out later by showItems.
     */
    public static Intent getIntent(Context context, Uri uri) {
        Intent intent = new Intent(context, MediaPreviewActivity.class);
        intent.putExtra(EXTRA_PATH, uri.toString());
        return intent;
    }

    public boolean isHidingButtons() {
        return isHidingButtons;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_preview);
        MetricsHelper.trackPageView(MetricsHelper.pageViewLibraryItem);

        buttonsContainer = findViewById(R.id.buttons_container);
        viewPager = (ViewPager) findViewById(R.id.media_pager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pages next to the shown one stay resumed, so a video left playing is paused
                // through its own play button.
                for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                    View view = fragment.getView();

                    // A fragment with no view, or a video that is not playing, is left alone;
                    // playing ones are paused by clicking their play button, so the fragment's own
                    // state follows.
                    if (fragment instanceof VideoPlayerFrag && view != null && ((VideoView) view.findViewById(R.id.video_view)).isPlaying()) {
                        view.findViewById(R.id.play_btn).performClick();
                    }
                }

                // Hides edit when the newly selected page is a video.
                showEditBtn();
            }
        });

        editBtn = findViewById(R.id.edit_btn);
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edited file's path comes back in the result and is handled under EDIT_PHOTO
                // below.
                startActivityForResult(EditActivity.getIntent(MediaPreviewActivity.this, getCurrentUri()), REQUEST_CODES.EDIT_PHOTO);
            }
        });

        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricsHelper.trackEvent(MetricsHelper.eventClickLibraryDeleteItem);
                // Nothing is deleted here; the file goes only when the dialog returns RESULT_OK,
                // and it is the page current at that moment.
                startActivityForResult(AlertDialogActivity.getDialogIntent(MediaPreviewActivity.this,
                        getString(R.string.delete_media_title), getString(R.string.delete_media_message)),
                        REQUEST_CODES.DELETE_MEDIA);
            }
        });

        // The pager is still at index 0 here, so an uri not found in the listing opens the first
        // item.
        showItems(Uri.parse(getIntent().getStringExtra(EXTRA_PATH)));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Receiving only while resumed means broadcasts sent while paused are missed, and the
        // buttons keep whatever state they had.
        IntentFilter filter = new IntentFilter(Constants.ACTION_IMAGE_CLICKED);
        filter.addAction(Constants.ACTION_SHOW_VIEWS);
        filter.addAction(Constants.ACTION_HIDE_VIEWS);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODES.DELETE_MEDIA:
                if (resultCode == RESULT_OK) {
                    // The list has not been reloaded yet, so the current page still points at the
                    // file being deleted.
                    File file = new File(getCurrentUri().getPath());
                    file.delete();
                    Utils.notifyGalleryOfNewFile(this, file);
                    MetricsHelper.trackEvent(MetricsHelper.eventDidDeleteLibraryItem);

                    // The next item takes the deleted one's place.
                    showItems(null);
                }
                break;
            case REQUEST_CODES.EDIT_PHOTO:
                if (resultCode == RESULT_OK) {
                    // The edited photo may be a new file, so the listing is read again and the
                    // pager moves to it by its path.
                    showItems(Uri.fromFile(new File(data.getStringExtra(EditActivity.EXTRA_PATH))));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Reads the library again and shows the page of the given uri, or stays at the current index
     * when it is not found; closes the screen when nothing is left.
     */
    private void showItems(Uri uri) {
        // Read anew each time, so files added or removed elsewhere show up.
        List<LibraryItem> list = LibraryActivity.getLibraryItems(this);
        // Fallback is the current index capped to the last one: with 5 items at index 4 and one
        // deleted, min(4, 3) gives 3. An empty list gives -1, but that case finishes below.
        int index = Math.min(viewPager.getCurrentItem(), list.size() - 1);

        // No break, so with duplicate uris the last match wins; a null uri matches nothing.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUri().equals(uri)) {
                index = i;
            }
        }

        if (list.isEmpty()) {
            finish();
        } else {
            libraryItems = list;
            // A new adapter drops the old pages and their saved states.
            viewPager.setAdapter(new MediaPagerAdapter(getSupportFragmentManager()));
            // Jumps without a scroll animation.
            viewPager.setCurrentItem(index, false);
            // Brings the edit button in line with the item selected after the rebuild.
            showEditBtn();
        }
    }

    private Uri getCurrentUri() {
        // Throws if the list is shorter than the pager's position, which showItems prevents by
        // setting both together.
        return libraryItems.get(viewPager.getCurrentItem()).getUri();
    }

    private void showEditBtn() {
        editBtn.setVisibility(Utils.isVideo(getCurrentUri()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds a fragment per position on demand; its saved page states are dropped with it when
     * showItems sets a new adapter.
     */
    private class MediaPagerAdapter extends FragmentStatePagerAdapter {
        MediaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Uri uri = libraryItems.get(position).getUri();
            // The fragment type follows the uri: videos get the player, everything else the photo
            // page.
            return Utils.isVideo(uri) ? VideoPlayerFrag.getInstance(uri) : PhotoFrag.getInstance(uri);
        }

        @Override
        public int getCount() {
            return libraryItems.size();
        }
    }
}
