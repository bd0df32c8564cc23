// Stand-in for Groundy 1.5's GroundyTask, which no registry serves: a task that Groundy constructs on
// a thread with a running looper and whose doInBackground() runs on a worker thread.
package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;

import com.telly.groundy.annotations.OnProgress;

public abstract class GroundyTask {
    private Context mContext;
    private Bundle mArgs;
    private int mStartId;
    private TaskHandler mHandler;

    void setup(Context context, Bundle args, int startId, TaskHandler handler) {
        mContext = context;
        mArgs = args;
        mStartId = startId;
        mHandler = handler;
    }

    protected abstract TaskResult doInBackground();

    protected Context getContext() {
        return mContext;
    }

    protected String getStringArg(String key) {
        return mArgs.getString(key);
    }

    protected int getIntArg(String key) {
        return mArgs.getInt(key);
    }

    protected long getLongArg(String key) {
        return mArgs.getLong(key);
    }

    protected boolean getBooleanArg(String key) {
        return mArgs.getBoolean(key);
    }

    /** The id of this queued task, unique in the process. */
    protected int getStartId() {
        return mStartId;
    }

    protected TaskResult succeeded() {
        return new TaskResult(true);
    }

    protected TaskResult failed() {
        return new TaskResult(false);
    }

    /** Sends the bundle's values, plus the progress under Groundy.KEY_PROGRESS, to the @OnProgress callbacks. */
    protected void updateProgress(int progress, Bundle extraData) {
        Bundle values = extraData == null ? new Bundle() : new Bundle(extraData);
        values.putInt(Groundy.KEY_PROGRESS, progress);
        mHandler.deliver(OnProgress.class, values);
    }

    /** Called by TaskHandler.pushtoBackground while the task runs. */
    public void pushToForeground(boolean background) {
    }

    /** Groundy called this when its service went away; there is no service here, so nothing calls it. */
    public void onServiceDestroy() {
    }
}
