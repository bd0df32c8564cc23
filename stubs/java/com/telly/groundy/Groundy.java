// Stand-in for Groundy 1.5's Groundy, which no registry serves: builds and queues one task. Each
// queued task gets its own HandlerThread, on which it is constructed (so the Handlers it makes in
// its fields poll on a looper that keeps running), and a worker thread for doInBackground().
package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class Groundy {
    static final String KEY_PROGRESS = "com.telly.groundy.key.PROGRESS";
    static final String KEY_ERROR = "com.telly.groundy.key.ERROR";
    private static final AtomicInteger sLastStartId = new AtomicInteger();

    private final Class<? extends GroundyTask> mTaskClass;
    private final Bundle mArgs = new Bundle();
    private final List<Object> mCallbacks = new ArrayList<Object>();

    private Groundy(Class<? extends GroundyTask> taskClass) {
        mTaskClass = taskClass;
    }

    public static Groundy create(Class<? extends GroundyTask> taskClass) {
        return new Groundy(taskClass);
    }

    public Groundy callback(Object callback) {
        mCallbacks.add(callback);
        return this;
    }

    public Groundy arg(String key, int value) {
        mArgs.putInt(key, value);
        return this;
    }

    public Groundy arg(String key, long value) {
        mArgs.putLong(key, value);
        return this;
    }

    public Groundy arg(String key, boolean value) {
        mArgs.putBoolean(key, value);
        return this;
    }

    public Groundy arg(String key, String value) {
        mArgs.putString(key, value);
        return this;
    }

    /** Starts the task and returns once it is constructed. */
    public TaskHandler queueUsing(Context context) {
        final Context appContext = context.getApplicationContext();
        final int startId = sLastStartId.incrementAndGet();
        final TaskHandler handler = new TaskHandler(mTaskClass, mCallbacks);
        final CountDownLatch constructed = new CountDownLatch(1);
        // Each call here starts its own pair of threads, so queued tasks run side by side, whereas
        // Groundy's queueUsing runs the queued tasks one after another.
        new HandlerThread("Groundy-" + startId) {
            @Override
            protected void onLooperPrepared() {
                final Looper looper = Looper.myLooper();
                try {
                    final GroundyTask task = mTaskClass.getDeclaredConstructor().newInstance();
                    task.setup(appContext, mArgs, startId, handler);
                    handler.task = task;
                    new Thread("Groundy-" + startId + "-worker") {
                        @Override
                        public void run() {
                            TaskResult result;
                            try {
                                result = task.doInBackground();
                            } catch (Throwable e) {
                                result = task.failed().add(KEY_ERROR, e.getMessage());
                            }
                            handler.deliverResult(result);
                            looper.quit();
                        }
                    }.start();
                } catch (Exception e) {
                    handler.deliverResult(new TaskResult(false).add(KEY_ERROR, e.toString()));
                    looper.quit();
                } finally {
                    constructed.countDown();
                }
            }
        }.start();
        try {
            constructed.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }
}
