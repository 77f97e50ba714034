package com.cynovia.commercial.sales.cvp.ui.folderactivity.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.cynovia.commercial.sales.cvp.db.folder.FolderPrivateDocumentDao;
import com.cynovia.commercial.sales.cvp.db.folder.FolderPublicDocumentDao;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Loads the documents of a folder asynchronously.
 */
public final class FolderDocumentsLoader extends AsyncTaskLoader
{
    // Folder whose documents will be loaded.
    private Folder folder;

    
    public FolderDocumentsLoader(Context context, Folder folder)
    {
        super(context);
        this.folder = folder;
    }
    
    /**
     * Loads again on every start; no earlier result is delivered from a cache.
     */
    @Override
    protected void onStartLoading()
    {
        forceLoad();
    }

    @Override
    public Object loadInBackground()
    {
        // Private documents come first, then public versions, so consumers get a mixed Object list
        // and must check each element's type.
        ArrayList<Object> list = new ArrayList<>();
        Object[] documents = FolderPrivateDocumentDao.getFolderPrivateDocuments(this.folder);
        list.addAll(Arrays.asList(documents));
        list.addAll(this.loadVersions());        
        return list;
    }
    
    /**
     * Loads the {@link PublicDocumentVersion} instances that belong to the
     * folder and sets the icon to show on each of them.
     * 
     * @return List of versions.
     */
    private List<PublicDocumentVersion> loadVersions()
    {
        // Versions of the folder
        List<PublicDocumentVersion> versions = Arrays.asList(
                FolderPublicDocumentDao.getFolderPublicVersions(this.folder));
        
        // Icon to show, by version id
        Map<Integer, Integer> liveVersion = 
                FolderPublicDocumentDao.getDocumentIconMap(this.folder);
        
        // Set the icons
        for (PublicDocumentVersion version : versions)
        {
            // Versions with no entry in the icon map keep whatever icon they already had.
            if (liveVersion.containsKey(version.getId()))
            {
                version.setIconToShow(liveVersion.get(version.getId()));
            }
        }
        // The list is fixed-size and backed by the DAO array; the icons were set on those same
        // objects, so callers see the changes.
        return versions;
    }
}
