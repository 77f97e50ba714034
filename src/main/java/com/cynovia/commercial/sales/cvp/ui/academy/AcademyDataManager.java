/*
 * Loads the sale stages from the local database for AcademyActivity and runs the academy's server
 * sync, reporting through SyncListener. loadStages must run before getStages or getStageNames
 * return anything but null. syncWithServer chooses a full sale stage sync when no stages are
 * stored or the academy language differs from the current one, and an incremental block sync
 * otherwise. Both paths hand the blocks that still need downloading to the listener.
 */
package com.cynovia.commercial.sales.cvp.ui.academy;

import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.dao.ResourceRepo;
import com.cynovia.commercial.sales.cvp.db.academy.BlockDao;
import com.cynovia.commercial.sales.cvp.db.academy.SaleStageDao;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncResourceType;
import com.cynovia.commercial.sales.cvp.db.models.Resource;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.db.models.academy.SaleStage;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncProcess;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncTask;
import com.cynovia.commercial.sales.cvp.serviceapi.sync2.SaleStageSyncStep;
import com.cynovia.commercial.sales.cvp.util.DownloadQueue;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;

import java.util.ArrayList;
import java.util.List;

public final class AcademyDataManager {

    /**
     * Filled by loadStages and null until then.
     */
    private SaleStage stages[];
    /**
     * Holds the names in the same order as stages, so indexOf on a name gives that stage's index.
     * With duplicate names, indexOf returns the first one.
     */
    private List<String> stageNames;
    private AcademyActivity activity;

    public AcademyDataManager(AcademyActivity activity) {
        this.activity = activity;
    }

    public final void loadStages()
    {
        stages = SaleStageDao.getAll();
        stageNames = new ArrayList<String>();
        SaleStage as[] = stages;
        int i = as.length;
        for(int j = 0; j < i; j++)
        {
            SaleStage stage = as[j];
            stageNames.add(stage.getName());
        }

    }

    /**
     * Without a network the method returns without calling the listener, so the screen stays as it
     * is.
     */
    public final void syncWithServer(final SyncListener listener)
    {
        if(ApiRequests.isNetworkAvailable())
        {
            SyncTask.SyncCallback<SyncTask> task = new SyncTask.SyncCallback<SyncTask>() {

                @Override
                public final void onComplete()
                {
                    // The shared download queue is started only when some blocks are still
                    // missing.
                    List<Block> blocks = BlockDao.getNotDownloaded();
                    if(blocks.size() > 0)
                        DownloadQueue.instance.start();
                    listener.onSyncSuccess(blocks);
                }

                @Override
                public final void onError(Throwable t)
                {
                    // Errors are printed and the stored stages are still shown; the listener hears
                    // about the end of the run from onFinish2.
                    t.printStackTrace();
                    listener.onSyncSuccess(BlockDao.getNotDownloaded());
                }

                @Override
                public final void onFinish2()
                {
                    // The listener's onSyncError is called from onFinish2, and AcademyActivity uses
                    // it only to enable the update button again.
                    listener.onSyncError();
                }

            };
            listener.onSyncStart();
            SyncProcess.log("Syncing D-Academy");
            // When the stored academy locale differs from the current one, the survey tables are
            // cleared and the full sync below runs.
            boolean academyLocaleChanged = !LocaleManager.loadAcademyLocale(this.activity).equals(LocaleManager.getCurrentLocale());
            if(academyLocaleChanged)
                DatabaseManager.clearSurveyTables();
            // A full sale stage sync is needed when nothing is stored yet or the language changed
            if(SaleStageDao.isEmpty() || academyLocaleChanged)
            {
                Runnable runnable = new Runnable() {

                    @Override
                    public final void run()
                    {
                        Resource r = ResourceRepo.getById(SyncResourceType.Block_Resource);
                        // Seconds since the epoch; e.g. 1234567 ms becomes 1234. On this path the
                        // listener gets only onSyncSuccess, never onSyncError.
                        r.setTimestamp(System.currentTimeMillis() / 1000L);
                        ResourceRepo.update(r);
                        List<Block> newBlocks = BlockDao.getNotDownloaded();
                        listener.onSyncSuccess(newBlocks);
                    }

                };
                SaleStageSyncStep.startSaleStageSync(activity, true, runnable);
            } else
            {
                SyncTask.syncBlocks(task);
            }
        }
    }

    public final SaleStage[] getStages()
    {
        return stages;
    }

    public final List<String> getStageNames()
    {
        return stageNames;
    }

    /**
     * Callbacks for one sync run: onSyncStart before any work, and onSyncSuccess with the blocks
     * that are still to be downloaded.
     */
    public interface SyncListener
    {

        public abstract void onSyncStart();

        public abstract void onSyncSuccess(List<Block> list);

        public abstract void onSyncError();
    }

}
