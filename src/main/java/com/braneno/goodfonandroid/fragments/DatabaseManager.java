package com.braneno.goodfonandroid.fragments;

import com.braneno.goodfonandroid.utils.ItemInfo;

import java.util.List;

/**
 * Interface for deleting from various catalogs
 */
public interface DatabaseManager {

    /**
     * Delete List&lt;ItemInfo&gt; from local database
     * @param selection
     */
    public void deleteFrom(List<ItemInfo> selection);
}
