package com.teldaza.basehellowords.task;

public interface TaskListener {
    String getName();

    /** Called on the UI thread with the task's result. */
    void onPostExecute(GenericTask task, TaskResult result);
}
