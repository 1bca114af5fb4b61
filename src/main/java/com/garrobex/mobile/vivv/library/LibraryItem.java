/*
 * Holds one library entry, a media Uri plus an optional video timestamp, and orders entries by the
 * Uri's path in descending order.
 */
package com.garrobex.mobile.vivv.library;

import android.net.Uri;
import android.support.annotation.NonNull;

public class LibraryItem implements Comparable {
  private Uri uri;
  private String url = "";
  private String videoTimestamp;

  public LibraryItem(Uri photoUri, String videoTimestamp) {
    uri = photoUri;

    if (uri != null) {
      url = uri.getPath();

      if (url == null) {
        url = "";
      }
    }

    this.videoTimestamp = videoTimestamp;
  }

  public Uri getUri() {
    return uri;
  }

  public String getVideoTimestamp() {
    return videoTimestamp;
  }

  @Override
  public int compareTo(@NonNull Object another) {
    int result;

    if (!(another instanceof LibraryItem)) {
      result = -1;
    } else {
      LibraryItem anotherItem = (LibraryItem)another;
      // The operands are swapped, so "/b" sorts before "/a". Any other type compares as -1.
      result = anotherItem.url.compareTo(url);
    }

    return result;
  }
}
