/*
 * Stand-in for the ignition library's IgnitedAsyncTask, which no package registry serves: a
 * working AsyncTask that hands its results to the context it is connected to, with only the
 * members this project calls.
 */
package com.github.ignition.core.tasks;

import android.content.Context;
import android.os.AsyncTask;

public abstract class IgnitedAsyncTask<ContextT extends Context, ParameterT, ProgressT, ReturnT>
        extends AsyncTask<ParameterT, ProgressT, ReturnT> {

    private ContextT context;
    private Exception error;

    public void connect(ContextT context) {
        this.context = context;
    }

    public ContextT getContext() {
        return context;
    }

    public boolean isRunning() {
        return getStatus() == Status.RUNNING;
    }

    /** Done in the background; what it throws reaches onError. */
    protected abstract ReturnT run(ParameterT... params) throws Exception;

    @Override
    protected final ReturnT doInBackground(ParameterT... params) {
        try {
            return run(params);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ReturnT result) {
        if (error != null) {
            onError(context, error);
        } else {
            onSuccess(context, result);
        }
    }

    @Override
    protected void onProgressUpdate(ProgressT... progress) {
        onProgress(context, progress);
    }

    protected void onSuccess(ContextT context, ReturnT result) {
    }

    protected void onError(ContextT context, Exception error) {
    }

    protected void onProgress(ContextT context, ProgressT... progress) {
    }
}
