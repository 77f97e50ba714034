package com.cynovia.commercial.sales.cvp.ui.folderactivity.callbacks;

import com.cynovia.commercial.sales.cvp.serviceapi.library.UiDispatcher;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;

/**
 * {@link UiDispatcher} that reloads the folders and the folder content
 * of the {@link FolderActivity}.
 */
public final class FolderRefreshTask extends UiDispatcher
{
    // Activity whose content is being refreshed.
    public FolderActivity activity;
    
    
    /**
     * Kept so both refresh variants can call straight into the activity and its library panel.
     */
    public FolderRefreshTask(FolderActivity activity)
    {
        this.activity = activity;
    }
    
    /**
     * Full refresh: the folder list is reloaded before the content, and the library panel is reset
     * before it is refreshed.
     */
    @Override
    protected void onPrimary()
    {
        // reload folders
        this.activity.loadFolders();
    
        // reload folder content
        this.activity.reloadFolderContent();
        
        // update the library panel
        activity.getLibraryPanel().applyFilter();
        activity.getLibraryPanel().refresh();
        
    }
    
    /**
     * Lighter refresh: the folder list and the panel state stay as they are.
     */
    @Override
    public void onSecondary()
    {
        this.activity.reloadFolderContent();
        activity.getLibraryPanel().refresh();
    }
}
