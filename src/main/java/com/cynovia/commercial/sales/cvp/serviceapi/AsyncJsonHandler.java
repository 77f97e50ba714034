/*
 * Moves the handling of JSON-object successes off the callback thread. Each such success starts a
 * BackgroundJsonTask, which calls processInBackground from doInBackground and then
 * onBackgroundDone from onPostExecute. JSON-array and string successes are not overridden here, so
 * they reach the CvpResponseHandler defaults.
 */
package com.cynovia.commercial.sales.cvp.serviceapi;

import com.cynovia.commercial.sales.cvp.util.IsolatedAsyncTask;

import org.json.JSONObject;

public abstract class AsyncJsonHandler extends CvpResponseHandler {

    public abstract void processInBackground(JSONObject response);

    public abstract void onBackgroundDone();

    @Override
    public void onSuccess(int statusCode, JSONObject response) {
        // One task per response; the status code is stored in the task, but processInBackground
        // receives only the body.
        BackgroundJsonTask task = new BackgroundJsonTask(statusCode, response);
        task.startTask(new Void[0]);
    }

    private final class BackgroundJsonTask extends IsolatedAsyncTask {

        private int statusCode;
        private JSONObject response;

        public BackgroundJsonTask(int statusCode, JSONObject response) {
            this.statusCode = statusCode;
            this.response = response;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            processInBackground(response);
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            onBackgroundDone();
        }
    }

}
