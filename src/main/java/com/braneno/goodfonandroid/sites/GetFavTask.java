/*
 * Downloads a site's favourite items when run and passes them to a listener; newGetFavTask picks
 * the implementation for the site.
 */
package com.braneno.goodfonandroid.sites;

import com.braneno.goodfonandroid.sites.goodfon.GetFavTaskGoodfon;
import com.braneno.goodfonandroid.utils.ItemInfo;

import java.util.List;

public abstract class GetFavTask implements Runnable {
  public static Runnable newGetFavTask (SitesManager.Site site, OnTaskEndListener listener) {
    switch (site) {
      case goodfon:
        return new GetFavTaskGoodfon(listener);
      case badfon:
      case deviantart:
      case flickr:
      case imgur:
      case wallbase:
        // These sites have no favourites task, so callers must handle a null Runnable; sites not
        // listed throw.
        return null;
    }

    throw new RuntimeException("not realized " + site);
  }

  private final OnTaskEndListener listener;

  protected GetFavTask(OnTaskEndListener listener) {
    if (listener == null) {
      throw new IllegalArgumentException("listener should executed on task end to save items");
    }

    this.listener = listener;
  }

  protected abstract List<ItemInfo> downloadItems();

  @Override
  public void run() {
    List<ItemInfo> downloadedItems = downloadItems();

    // A null or empty download ends quietly, without calling the listener.
    if (downloadedItems != null && !downloadedItems.isEmpty()) {
      listener.onTaskEnd(downloadedItems);
    }
  }

  public interface OnTaskEndListener {
    void onTaskEnd(List<ItemInfo> downloadedItems);
  }
}
