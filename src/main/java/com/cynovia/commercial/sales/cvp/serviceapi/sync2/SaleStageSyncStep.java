/*
 * Brings the academy's sale stages and their blocks up to date and downloads the block files, then
 * calls startSync on the SyncProcess. When stage data exists and isSameLocale is false, blocks are
 * synced incrementally and only blocks not yet downloaded are fetched. Otherwise all stages are
 * fetched from the salestage endpoint and stored in one batch, every stored block is passed for
 * download, and the academy locale is saved. On no network, a failed request or a parse error, the
 * completion still runs, so the sync continues.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync2;

import android.app.Activity;
import android.util.Log;

import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.academy.BlockDao;
import com.cynovia.commercial.sales.cvp.db.academy.SaleStageDao;
import com.cynovia.commercial.sales.cvp.db.bulk.BulkBatch;
import com.cynovia.commercial.sales.cvp.db.dao.ResourceRepo;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncResourceType;
import com.cynovia.commercial.sales.cvp.db.models.Resource;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.db.models.academy.SaleStage;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.serviceapi.parsers.academy.SaleStageParser;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncProcess;
import com.cynovia.commercial.sales.cvp.serviceapi.sync.SyncTask;
import com.cynovia.commercial.sales.cvp.util.ImageLoader;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleStageSyncStep extends SyncStep
{
	@Override
	protected final void performStep()
	{
		// isSameLocale is true when the stored academy locale differs from the current locale. In
		// that case the survey tables are cleared and the full stage sync below is forced.
		boolean isSameLocale = !LocaleManager.loadAcademyLocale(this.callback.getActivity()).equals(LocaleManager.getCurrentLocale());
		if (isSameLocale)
		{
			DatabaseManager.clearSurveyTables();
		}

		if (!SaleStageDao.isEmpty() && !isSameLocale)
		{
			SyncTask.syncBlocks(new SyncTask.SyncCallback()
			{
				@Override
				public void onProgress(Object o, int i, int all)
				{
					callback.showMessage(callback.getActivity().getString(R.string.sync_files, i, all));
				}

				@Override
				public void onComplete()
				{
					List<Block> blocks = BlockDao.getNotDownloaded();
					// block images
					if (blocks.size() > 0)
					{
						ImageLoader.requestManager.c();
					}

					downloadBlocks(callback.getActivity(), true, blocks, new Runnable()
					{
						@Override
						public void run()
						{
							callback.startSync();
						}
					});
				}

				@Override
				public void onError(Throwable e)
				{

					callback.onSyncError("Unknown error: " + e);
				}

				@Override
				public void onStart()
				{
					callback.showProgress();
				}

				@Override
				public void onFinish2()
				{
					callback.hideProgress();

				}
			});
		}
		else
		{
			Log.d(SyncProcess.TAG, "Sale Stage is Empty..");

			startSaleStageSync(this.callback.getActivity(), true, new Runnable()
			{
				@Override
				public void run()
				{
					// After a full stage sync, the block resource timestamp is set to the current
					// time in seconds.
					Resource r = ResourceRepo.getById(SyncResourceType.Block_Resource);
					r.setTimestamp(System.currentTimeMillis() / 1000);
					ResourceRepo.update(r);

					callback.startSync();
				}
			});

		}
	}

	@Override
	protected final String getStepName()
	{
		return SaleStageSyncStep.class.getSimpleName();
	}

	public static void startSaleStageSync(final Activity activity, final boolean showProgress, final Runnable completion)
	{
		if (!ApiRequests.isNetworkAvailable())
		{
			if (completion != null) completion.run();
			return;
		}

		final BulkBatch batch = new BulkBatch();

		ApiRequests.getWithResponse("salestage", new CvpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, JSONArray json)
			{
				logJSON("Response saleStage\n" + json);

				try
				{
					// All stages and their blocks go into one batch that is executed once, so
					// nothing is written unless every JSON object parsed.
					for (int i = 0; i < json.length(); i++)
					{
						JSONObject object = json.getJSONObject(i);
						SaleStage saleStage = SaleStageParser.parseSaleStage(object);
						batch.insert(saleStage);

						for (Block block : saleStage.getBlocks())
						{
							block.syncCreate(batch);
						}
					}

					batch.execute();
				}
				catch (JSONException e)
				{
					// Malformed JSON or a database error is logged, and the completion is run
					// without downloading blocks.
					Log.e(SyncProcess.TAG, "Sale stage sync failed", e);
					if (completion != null) completion.run();
					return;
				}
				catch (SQLException e)
				{
					Log.e(SyncProcess.TAG, "Sale stage sync failed", e);
					if (completion != null) completion.run();
					return;
				}

				// Every stored block is passed on, including blocks from earlier syncs.
				// saveAcademyLocale runs only after the downloads' completion, so if the locale
				// had changed and the sync stops early, the next run again takes the full path.
				List<Block> blocks = new LinkedList<>(Arrays.asList(BlockDao.getAll()));
				downloadBlocks(activity, showProgress, blocks, new Runnable()
				{
					@Override
					public void run()
					{
						LocaleManager.saveAcademyLocale(activity);

						if (completion != null) completion.run();
					}
				});
			}

			@Override
			public void onFailure(Throwable error, JSONObject response)
			{
				// A failed request still runs the completion, so the sync carries on without
				// updated stages.
				super.onFailure(error, response);

				if (completion != null) completion.run();
			}

			@Override
			public void onFinish()
			{

			}
		});
	}

	public static void downloadBlocks(final Activity activity, final boolean showProgress, final List<Block> blocks, final Runnable completion)
	{
		// completion must not be null here. It is run directly with no network or an empty list,
		// and is otherwise handed to BlockDownloadTask.
		if (!ApiRequests.isNetworkAvailable())
		{
			completion.run();
			return;
		}

		if (blocks.size() > 0)
		{
			new BlockDownloadTask(activity, blocks, Block.getTotalDownloadSize(blocks), showProgress, completion).execute();
		}
		else
		{
			completion.run();
		}
	}
}
