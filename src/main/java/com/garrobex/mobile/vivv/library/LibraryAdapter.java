/*
 * Feeds a grid of library thumbnails to a RecyclerView. Each row is inflated from a grid layout
 * and its image is loaded through Fresco with a square resize hint fixed at construction. Its time
 * label shows only when the item carries a video timestamp. A click on the image or the label is
 * mapped back to an item through the adapter position stored as that view's tag during binding,
 * then passed to the listener.
 */
package com.garrobex.mobile.vivv.library;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrobex.mobile.vivv.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.List;

public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.MyViewHolder> {
  private List<LibraryItem> libraryItems;
  private LayoutInflater inflater;
  private ILibraryItemClickListener libraryItemClickListener;
  /**
   * Square decode hint of itemWidth by itemWidth pixels, so Fresco can downsample each thumbnail
   * to the cell size instead of decoding it at full size.
   */
  private ResizeOptions resizeOptions;

  public static class MyViewHolder extends RecyclerView.ViewHolder {
    SimpleDraweeView draweeView;
    TextView videoTime;

    /**
     * The same listener serves both views. It finds the item from the clicked view's tag, so the
     * holder itself never stores an item.
     */
    public MyViewHolder(View view, View.OnClickListener onClickListener) {
      super(view);

      draweeView = (SimpleDraweeView) view.findViewById(R.id.image);
      draweeView.setOnClickListener(onClickListener);
      videoTime = (TextView) view.findViewById(R.id.time_tv);
      videoTime.setOnClickListener(onClickListener);
    }
  }

  public LibraryAdapter(Context context, List<LibraryItem> libraryItems, ILibraryItemClickListener listener, int itemWidth) {
    this.libraryItems = libraryItems;
    inflater = LayoutInflater.from(context);
    libraryItemClickListener = listener;

    resizeOptions = new ResizeOptions(itemWidth, itemWidth);
  }

  @Override
  public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.row_library_grid, parent, false);

    return new MyViewHolder(view, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A click with no Integer tag (the holder was never bound) or with an index past the end
        // of a list that has since shrunk does nothing.
        Object tag = v.getTag();

        if (tag instanceof Integer && libraryItemClickListener != null && libraryItems != null) {
          int index = (Integer) tag;

          if (index >= 0 && index < libraryItems.size()) {
            libraryItemClickListener.onLibraryItemClicked(libraryItems.get(index));
          }
        }
      }
    });
  }

  @Override
  public void onBindViewHolder(MyViewHolder holder, int position) {
    LibraryItem libraryItem = libraryItems.get(position);

    if (libraryItem != null && holder != null && position >= 0 && position < libraryItems.size()) {
      // Rebinding a recycled holder overwrites these tags with the new position, which keeps
      // clicks pointing at the item now shown.
      holder.draweeView.setTag(position);
      holder.videoTime.setTag(position);

      ImageRequest request = ImageRequestBuilder.newBuilderWithSource(libraryItem.getUri())
              .setResizeOptions(resizeOptions)
              .build();

      PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
      // Handing Fresco the holder's previous controller lets it reuse that controller on recycled
      // rows.
      DraweeController controller = builder.setOldController(holder.draweeView.getController())
              .setImageRequest(request)
              .build();

      holder.draweeView.setController(controller);

      String time = libraryItem.getVideoTimestamp();

      // A null or empty timestamp hides the label with GONE. The other branch must set VISIBLE
      // again, because a recycled holder may still be hidden from an earlier item.
      if (TextUtils.isEmpty(time)) {
        holder.videoTime.setVisibility(View.GONE);
      } else {
        holder.videoTime.setVisibility(View.VISIBLE);
        holder.videoTime.setText(time);
      }
    }
  }

  @Override
  public int getItemCount() {
    // A null list reports zero items, so the grid is simply empty.
    return (libraryItems == null) ? 0 : libraryItems.size();
  }

  public interface ILibraryItemClickListener {
    void onLibraryItemClicked(LibraryItem libraryItem);
  }
}
