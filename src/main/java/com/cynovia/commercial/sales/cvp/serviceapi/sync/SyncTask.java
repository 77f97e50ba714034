/*
 * Fetches server changes for a list of resource types one after another and writes them into the
 * local database. syncTypes turns the types into a queue and calls syncNext, which removes the
 * head, requests its sync endpoint with the stored timestamp, applies the JSON in a background
 * task and, on success, recurses for the next type. The caller's SyncCallback gets onStart once,
 * onProgress per type, then either onComplete followed by onFinish2 when the queue empties, or
 * onError followed by onFinish2 at the first failure, which drops the remaining types.
 */
package com.cynovia.commercial.sales.cvp.serviceapi.sync;

import android.util.Log;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.db.dao.ResourceRepo;
import com.cynovia.commercial.sales.cvp.db.dao.lang.CategoryI18nCache;
import com.cynovia.commercial.sales.cvp.db.dao.lang.ChallengeI18nCache;
import com.cynovia.commercial.sales.cvp.db.dao.lang.TagI18nCache;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncResourceType;
import com.cynovia.commercial.sales.cvp.db.models.Resource;
import com.cynovia.commercial.sales.cvp.db.models.lang.CategoryI18n;
import com.cynovia.commercial.sales.cvp.db.models.lang.ChallengeI18n;
import com.cynovia.commercial.sales.cvp.db.models.lang.TagI18n;
import com.cynovia.commercial.sales.cvp.serviceapi.ApiRequests;
import com.cynovia.commercial.sales.cvp.serviceapi.CvpResponseHandler;
import com.cynovia.commercial.sales.cvp.util.IsolatedAsyncTask;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SyncTask {
	/**
	 * Selects both the stored Resource row and the endpoint path for this task.
	 */
	SyncResourceType resourceType;

	public static void syncTypes(SyncCallback<SyncTask> callback, SyncResourceType... resourceTypes) {
		List<SyncTask> queue = new ArrayList<>();
		for (SyncResourceType resourceType: resourceTypes) {
			queue.add(new SyncTask(resourceType));
		}
		callback.onStart();
		// The starting size is passed along as the fixed total for progress counting.
		syncNext(queue, callback, queue.size());
	}

	public static void syncAll(SyncCallback<SyncTask> callback) {
		syncTypes(callback, SyncResourceType.Category_Resource, SyncResourceType.Challenge_Resource, SyncResourceType.Document_Resource,
				SyncResourceType.Material_Resource, SyncResourceType.ClientFolder_Resource, SyncResourceType.Tag_Resource);
	}

	public static void syncBlocks(SyncCallback<SyncTask> callback) {
		syncTypes(callback, SyncResourceType.Block_Resource);
	}

	private static void syncNext(final List<SyncTask> queue, final SyncCallback<SyncTask> callback, final int total) {
		if (queue.isEmpty()) {
			if (callback != null) {
				callback.onComplete();
				callback.onFinish2();
			}
		} else {
			// Tasks run strictly in order; the next is dequeued only from this task's onComplete.
			final SyncTask syncTask = queue.remove(0);
			final SyncCallback<SyncTask> taskCallback = new SyncCallback<SyncTask>() {
				@Override public void onProgress(SyncTask task, int progress, int count) {
					// Progress is counted from the shrinking queue, not the values passed in: with
					// 6 types, after the first removal 5 remain, giving 1 of 6; the last type
					// gives 6 of 6.
					callback.onProgress(task, total - queue.size(), total);
				}

				@Override public void onComplete() {
					syncNext(queue, callback, total);
				}

				@Override public void onError(Throwable throwable) {
					// Errors stop the chain: onComplete is never called, and onFinish2 still is.
					callback.onError(throwable);
					callback.onFinish2();
				}
			};
			// Reports progress for this task before its request is sent.
			taskCallback.onProgress(syncTask, 1, 1);
			if (ApiRequests.isNetworkAvailable()) {
				final Resource resource = ResourceRepo.getById(syncTask.resourceType);
				if (resource == null) {
					// A missing Resource row throws from syncNext itself, listing all stored
					// resources; after the first task this happens inside the previous task's
					// completion.
					throw new NullPointerException("resourceType = null for " + syncTask.resourceType + ", "
							+ Arrays.toString(ResourceRepo.getAll()));
				}
				String resourcePath = syncTask.resourceType.getPath();
				// Asks only for changes newer than the timestamp stored on the resource.
				String api = resourcePath + "/?method=sync&timestamp=" + resource.getTimestamp();
				if (AppConfig.debugMode) {
					Log.d("SyncTask", "Getting " + syncTask.resourceType);
				}
				// The time, in seconds, is taken before the request is sent and handed to
				// resource.sync along with the response.
				final long timestamp = System.currentTimeMillis() / 1000L;
				ApiRequests.getWithResponse(api, new CvpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, final JSONObject response) {
						if (AppConfig.debugMode) {
							Log.d("SyncTask", "Received " + syncTask.resourceType);
						}
						if (AppConfig.debugMode) Log.d("ServiceAPI", "Received=" + syncTask.resourceType + ", Response=" + response);
						final CvpResponseHandler handler = this;
						// Database work runs off the main thread; the result comes back in
						// onPostExecute.
						new IsolatedAsyncTask<Void, Void, Boolean>() {
							Throwable error;

							@Override protected Boolean doInBackground(Void[] vs) {
								return syncResource();
							}

							@Override protected void onPostExecute(Boolean result) {
								if (AppConfig.debugMode) Log.d("SyncTask", "DbSyncing onPostExecute " + syncTask.resourceType + " -> " + result);
								if (result) {
									taskCallback.onComplete();
								} else {
									// A failed apply is routed through this handler's onFailure,
									// which prints the stack trace and reports the error to
									// taskCallback.
									handler.onFailure(error);
								}
							}

							private Boolean syncResource() {
								if (AppConfig.debugMode) Log.d("SyncTask", "DbSyncing " + syncTask.resourceType);
								try {
									// When sync reports changed rows, the matching translation
									// update runs for category, tag or challenge types. Otherwise
									// it runs only if that translation table has no rows, and the
									// existing cache is reloaded instead.
									if (resource.sync(response, timestamp) > 0) {
										if (resource.getResourceType() == SyncResourceType.Category_Resource) {
											CategoryI18n.updateCategoryI18n();
										} else if (resource.getResourceType() == SyncResourceType.Tag_Resource) {
											TagI18n.updateTagI18n();
										} else if (resource.getResourceType() == SyncResourceType.Challenge_Resource) {
											ChallengeI18n.updateChallengeI18n();
										}
									} else {
										if (resource.getResourceType() == SyncResourceType.Category_Resource) {
											if (CategoryI18nCache.getDao().countOf() == 0) {
												CategoryI18n.updateCategoryI18n();
											} else {
												CategoryI18nCache.reload();
											}
										} else if (resource.getResourceType() == SyncResourceType.Tag_Resource) {
											if (TagI18nCache.getDao().countOf() == 0) {
												TagI18n.updateTagI18n();
											} else {
												TagI18nCache.reload();
											}
										} else if (resource.getResourceType() == SyncResourceType.Challenge_Resource) {
											if (ChallengeI18nCache.getDao().countOf() == 0) {
												ChallengeI18n.updateChallengeI18n();
											} else {
												ChallengeI18nCache.reload();
											}
										}
									}
									if (AppConfig.debugMode) Log.d("SyncTask", "DbSyncing complete " + syncTask.resourceType);
									return true;
								} catch (JSONException e) {
									error = e;
								} catch (SQLException e) {
									error = e;
								} catch (Exception e) {
									error = e;
								}
								// Any exception is stored in error and reported as a false result.
								return false;
							}
						}.startTask(new Void[0]);
					}

					@Override
					public void onSuccess(int statusCode, String response) {
						if (AppConfig.debugMode) System.err.println(response);
						// A plain-text response counts as a failure whose message is its first
						// line: "Bad request\ndetails" becomes "Bad request".
						String firstLine = response.contains("\n") ? response.substring(0, response.indexOf("\n")) : response;
						taskCallback.onError(new RuntimeException(firstLine));
					}

					@Override
					public void onFailure(Throwable throwable) {
						throwable.printStackTrace();
						taskCallback.onError(throwable);
					}

					@Override
					public void onFailure(Throwable throwable, String errorResponse) {
						taskCallback.onError(throwable);
					}

					@Override public void onFailure(Throwable throwable, JSONObject errorResponse) {
						// Only this variant also calls the superclass handler before reporting the
						// error.
						super.onFailure(throwable, errorResponse);
						taskCallback.onError(throwable);
					}
				});
			} else {
				// Without a network connection no request is made and the chain ends with an
				// error.
				taskCallback.onError(new RuntimeException("No Internet"));
			}
		}
	}

	private SyncTask(SyncResourceType resourceType) {
		this.resourceType = resourceType;
	}

	/**
	 * Only onComplete and onError must be implemented; onStart, onProgress and onFinish2 default
	 * to no-ops, and onFinish2 follows either outcome.
	 */
	public static abstract class SyncCallback<K> {
		public abstract void onComplete();

		public void onProgress(K item, int progress, int total) {}

		public void onStart() {}

		public void onFinish2() {}

		public abstract void onError(Throwable throwable);
	}
}
