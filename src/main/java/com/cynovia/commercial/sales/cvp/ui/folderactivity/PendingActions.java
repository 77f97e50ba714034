package com.cynovia.commercial.sales.cvp.ui.folderactivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds queued actions and whether a refresh is required.
 */
public final class PendingActions {
    private List<Runnable> pending = new ArrayList<Runnable>();
    private boolean refreshRequired = false;

    /**
     * Queues an action to run later, optionally requiring a refresh.
     */
    public void addPending(Runnable action, boolean requiresRefresh) {
        // A null action may be passed just to flag a refresh. The flag stays set until
        // clearPending.
        if (action != null) {
            pending.add(action);
        }
        refreshRequired = refreshRequired || requiresRefresh;
    }

    public void clearPending() {
        pending.clear();
        refreshRequired = false;
    }

    public Runnable[] getPendingRunnables() {
        // Returns a copy; actions queued later do not appear in it.
        return pending.toArray(new Runnable[pending.size()]);
    }

    public boolean isRefreshRequired() {
        return refreshRequired;
    }
}
