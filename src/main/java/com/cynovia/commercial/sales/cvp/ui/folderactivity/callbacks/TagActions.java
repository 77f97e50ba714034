/*
 * Declares the callbacks a listener receives when a tag sync starts or finishes, on a refresh, and
 * when tags are added or removed, one at a time or in batches.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity.callbacks;

import com.cynovia.commercial.sales.cvp.db.models.Tag;

/**
 * Callbacks for tag changes.
 */
public interface TagActions
{
    void onSyncStarted();
    
    void onSyncFinished();
    
    void onRefresh();
    
    void onTagAdded(Tag tag, Tag item);
    
    void onTagsAdded(Tag[] tag, Tag[] items);
    
    void onTagRemoved(Tag tag, Tag item);
}
