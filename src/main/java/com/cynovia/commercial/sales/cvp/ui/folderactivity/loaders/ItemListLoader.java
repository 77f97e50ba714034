/*
 * Loads every tag from TagRepo on a background thread and returns them as a fixed-size List
 * wrapping the repository's array.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.cynovia.commercial.sales.cvp.db.dao.TagRepo;

import java.util.Arrays;

/**
 * Loads tag items asynchronously.
 */
public final class ItemListLoader extends AsyncTaskLoader
{
    public ItemListLoader(Context context)
    {
        super(context);
    }

    @Override
    public Object loadInBackground()
    {
        // Load tags
        return Arrays.asList(TagRepo.getAll());
    }

    /**
     * Each start triggers a fresh background load, and this class keeps no earlier result to
     * reuse.
     */
    @Override
    protected void onStartLoading()
    {
        forceLoad();
    }
}
