/*
 * Forwards each TagActions call to a wrapped listener by posting it as a Runnable to a Handler.
 * The listener therefore runs later, on the thread whose Looper was current when the poster was
 * built, and not on the thread that made the call. Calls posted from one thread reach the listener
 * in the order they were made, because plain posts to one Handler queue are handled first in,
 * first out.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity.callbacks;

import android.os.Handler;

import com.cynovia.commercial.sales.cvp.db.models.Tag;

/**
 * {@link TagActions} wrapper that posts every call to a {@link Handler}
 * of the thread that created it.
 */
public final class TagActionsPoster implements TagActions
{
    private TagActions listener;
    private Handler handler;
    
    
    public TagActionsPoster(TagActions listener)
    {
        this.listener = listener;
        // A Handler built with no arguments binds to the current thread's Looper. The poster must
        // be constructed on a thread that has one, such as the UI thread, or this constructor
        // throws.
        this.handler = new Handler();
    }
    
    @Override
    public void onSyncStarted()
    {
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                TagActionsPoster.this.listener.onSyncStarted();
            }
        });
    }
    
    @Override
    public void onTagAdded(final Tag tag, final Tag item)
    {
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                TagActionsPoster.this.listener.onTagAdded(tag, item);
            }
        });
    }
    
    /**
     * The arrays are captured by reference, not copied. Changes the caller makes to them before
     * the Runnable runs are visible to the listener.
     */
    @Override
    public void onTagsAdded(final Tag[] tag, final Tag[] items)
    {
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                TagActionsPoster.this.listener.onTagsAdded(tag, items);
            }
        });

    }
    
    @Override
    public void onTagRemoved(final Tag tag, final Tag item)
    {
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                TagActionsPoster.this.listener.onTagRemoved(tag, item);
            }
        });
    }
    
    @Override
    public void onSyncFinished()
    {
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                TagActionsPoster.this.listener.onSyncFinished();
            }
        });
    }
    
    @Override
    public void onRefresh()
    {
        this.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                TagActionsPoster.this.listener.onRefresh();
            }
        });
    }
}
