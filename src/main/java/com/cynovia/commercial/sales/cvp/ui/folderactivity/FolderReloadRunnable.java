/*
 * Runnable that reloads the given FolderActivity's folder documents through reloadFolderContent
 * whenever it runs.
 */
package com.cynovia.commercial.sales.cvp.ui.folderactivity;

final class FolderReloadRunnable implements Runnable {

    final FolderActivity activity;

    FolderReloadRunnable(FolderActivity folderactivity) {
        super();
        activity = folderactivity;
    }

    @Override
    public final void run() {
        activity.reloadFolderContent();
    }
}
