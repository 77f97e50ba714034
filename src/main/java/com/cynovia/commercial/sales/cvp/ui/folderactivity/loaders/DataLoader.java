/*
 * Loads every category from CategoryRepo on a background thread and delivers them as a fixed-size
 * List backed by the returned array.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.cynovia.commercial.sales.cvp.db.dao.CategoryRepo;

import java.util.Arrays;

/**
 * Loads the categories asynchronously.
 */
public final class DataLoader extends AsyncTaskLoader
{
    public DataLoader(Context context)
    {
        super(context);
    }
    
    @Override
    public Object loadInBackground()
    {
        return Arrays.asList(CategoryRepo.getAll());
    }
    
    /**
     * Every start forces a new background load; nothing is cached here between starts.
     */
    @Override
    protected void onStartLoading()
    {
        forceLoad();
    }
}
