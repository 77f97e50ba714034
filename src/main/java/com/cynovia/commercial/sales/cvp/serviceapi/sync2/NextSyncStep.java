package com.cynovia.commercial.sales.cvp.serviceapi.sync2;

import android.os.Handler;

import com.cynovia.commercial.sales.cvp.serviceapi.library.LiveVersionUpdater;
import com.cynovia.commercial.sales.cvp.util.IsolatedAsyncTask;

/**
 * Recomputes the live and updatable flags before the documents are listed for download, so
 * versions that just arrived count in this sync. The refresh runs on the default executor. That
 * executor is serial, so a runnable queued behind it posts the chain back to this thread once the
 * flags are stored.
 */
public class NextSyncStep extends SyncStep
{
	@Override
	protected final void performStep()
	{
		// DocumentDownloadStep builds a Handler on the thread it starts on, so the chain goes on
		// here and not on the executor thread.
		final Handler handler = new Handler();
		LiveVersionUpdater.refreshAll(true);
		IsolatedAsyncTask.runOnDefaultExecutor(new Runnable()
		{
			@Override
			public final void run()
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						chainStep(new DocumentDownloadStep());
					}
				});
			}
		});
	}

	@Override
	protected final String getStepName()
	{
		return NextSyncStep.class.getSimpleName();
	}
}
