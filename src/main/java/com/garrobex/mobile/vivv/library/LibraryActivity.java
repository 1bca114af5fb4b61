package com.garrobex.mobile.vivv.library;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.garrobex.mobile.vivv.BaseActivity;
import com.garrobex.mobile.vivv.R;
import com.garrobex.mobile.vivv.photo.MediaPreviewActivity;
import com.garrobex.mobile.vivv.utils.Constants;
import com.garrobex.mobile.vivv.utils.MetricsHelper;
import com.garrobex.mobile.vivv.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Grid of the photos and videos in the library folder, newest first; a tap opens the preview on
 * that item.
 */
public class LibraryActivity extends BaseActivity implements LibraryAdapter.ILibraryItemClickListener {
    private static final int SPAN_COUNT = 3;

    private List<LibraryItem> libraryItems = new ArrayList<>();
    private RecyclerView recyclerView;

    /**
     * Lists the library folder sorted newest first; a missing folder gives an empty list.
     */
    public static List<LibraryItem> getLibraryItems(Context context) {
        List<LibraryItem> list = new ArrayList<>();
        File file = new File(Constants.LIBRARY_DIR);

        if (file.isDirectory() && file.exists()) {
            Utils.addFiles(context, file, list);
            Collections.sort(list);
        }

        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library);

        recyclerView = (RecyclerView) findViewById(R.id.library_rv);
        recyclerView.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        recyclerView.setAdapter(new LibraryAdapter(this, libraryItems, this, Utils.getDisplaySize(this).x / SPAN_COUNT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MetricsHelper.trackPageView(MetricsHelper.pageViewLibrary);

        // Items may have been added or deleted by the preview and edit screens.
        Utils.copy(getLibraryItems(this), libraryItems);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onLibraryItemClicked(LibraryItem libraryItem) {
        startActivity(MediaPreviewActivity.getIntent(this, libraryItem.getUri()));
    }
}
