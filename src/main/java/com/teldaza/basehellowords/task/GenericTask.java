package com.teldaza.basehellowords.task;

import android.os.AsyncTask;

/** Runs _doInBackground off the UI thread and hands its result to the listener on the UI thread. */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult> {
    private TaskListener listener;

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    protected abstract TaskResult _doInBackground(TaskParams... params);

    @Override
    protected TaskResult doInBackground(TaskParams... params) {
        return _doInBackground(params);
    }

    @Override
    protected void onPostExecute(TaskResult result) {
        if (listener != null) {
            listener.onPostExecute(this, result);
        }
    }
}
