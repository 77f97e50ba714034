package com.cynovia.commercial.sales.cvp.ui.folderactivity.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;

import java.util.Arrays;
import java.util.List;

/**
 * Loads the folder list asynchronously.
 */
public final class FolderListLoader extends AsyncTaskLoader 
{
    public FolderListLoader(Context context)
    {
        super(context);
    }

    @Override
    public Object loadInBackground()
    {
        // Load folders; those marked for deletion at the next sync are left out
        List<Folder> folders = Arrays.asList(FolderDao.getDirtyFolders());
        
        // Load cached update count
        for (Folder folder : folders)
        {
            // One count query per folder runs on the loader thread, and the result is stored on
            // the folder, narrowed to int, so the UI can read it without a query.
            folder.setCachedUpdateCount((int) FolderDao.countUpdatablePublicDocuments(folder));
        }
        return folders;
    }
    
    @Override
    protected void onStartLoading()
    {
        forceLoad();
    }
    
}
