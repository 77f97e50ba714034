package com.cynovia.commercial.sales.cvp.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AsyncTask-like task on the app's own executors: doInBackground runs on a worker thread, while
 * onPreExecute, onProgressUpdate and onPostExecute run on the main looper. startTask and start
 * use a serial executor; parallelExecutor runs several tasks at once. publishProgress is public
 * so listeners outside the task can report through it.
 */
public abstract class IsolatedAsyncTask<P, Pr, R> {

    private static final Executor defaultExecutor = newExecutor(1);

    public static final Executor parallelExecutor = newExecutor(4);

    private static ExecutorService newExecutor(int threads) {
        return Executors.newFixedThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "IsolatedAsyncTask");
            thread.setDaemon(true);
            return thread;
        });
    }

    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runOnDefaultExecutor(Runnable runnable) {
        defaultExecutor.execute(runnable);
    }

    protected abstract R doInBackground(P... params);

    protected void onPreExecute() {
    }

    protected void onProgressUpdate(Pr... values) {
    }

    protected void onPostExecute(R result) {
    }

    @SafeVarargs
    public final void publishProgress(final Pr... values) {
        onMain(() -> onProgressUpdate(values));
    }

    @SafeVarargs
    public final IsolatedAsyncTask<P, Pr, R> startTask(P... params) {
        return executeOnExecutor(defaultExecutor, params);
    }

    @SafeVarargs
    public final IsolatedAsyncTask<P, Pr, R> start(P... params) {
        return executeOnExecutor(defaultExecutor, params);
    }

    /** onPreExecute runs on the calling thread, as with AsyncTask. */
    @SafeVarargs
    public final IsolatedAsyncTask<P, Pr, R> executeOnExecutor(Executor executor, final P... params) {
        onPreExecute();
        executor.execute(() -> {
            final R result = doInBackground(params);
            onMain(() -> onPostExecute(result));
        });
        return this;
    }
}
