// Stand-in for Groundy 1.5's TaskHandler, which no registry serves: the handle of one queued task,
// which posts its progress and result to the callbacks' annotated methods on the main thread.
package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class TaskHandler {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Class<? extends GroundyTask> mTaskClass;
    // Read and cleared on the main thread only.
    private List<Object> mCallbacks;
    volatile GroundyTask task;
    volatile boolean finished;

    TaskHandler(Class<? extends GroundyTask> taskClass, List<Object> callbacks) {
        mTaskClass = taskClass;
        mCallbacks = callbacks;
    }

    /** Nothing more reaches the callbacks, including what was already posted. The task goes on. */
    public void clearCallbacks() {
        mCallbacks = null;
    }

    /** Hands the flag to the running task's pushToForeground. */
    public void pushtoBackground(Context context, boolean background) {
        GroundyTask t = task;
        if (t != null && !finished)
            t.pushToForeground(background);
    }

    void deliverResult(TaskResult result) {
        finished = true;
        Bundle values = new Bundle(result.values);
        // The tasks put their failure message under "Error"; the callbacks read it under KEY_ERROR.
        if (!result.success && !values.containsKey(Groundy.KEY_ERROR))
            values.putString(Groundy.KEY_ERROR, values.getString("Error"));
        deliver(result.success ? OnSuccess.class : OnFailure.class, values);
    }

    void deliver(final Class<? extends Annotation> kind, final Bundle values) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (mCallbacks == null)
                    return;
                for (Object callback : mCallbacks)
                    invoke(callback, kind, values);
            }
        });
    }

    private void invoke(Object callback, Class<? extends Annotation> kind, Bundle values) {
        for (Class<?> c = callback.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Annotation a = m.getAnnotation(kind);
                if (a == null || !Arrays.asList(taskClasses(a)).contains(mTaskClass))
                    continue;
                Class<?>[] types = m.getParameterTypes();
                Annotation[][] annotations = m.getParameterAnnotations();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    Object value = null;
                    for (Annotation p : annotations[i])
                        if (p instanceof Param)
                            value = values.get(((Param) p).value());
                    args[i] = convert(value, types[i]);
                }
                m.setAccessible(true);
                try {
                    m.invoke(callback, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException)
                        throw (RuntimeException) cause;
                    if (cause instanceof Error)
                        throw (Error) cause;
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private static Class<?>[] taskClasses(Annotation a) {
        if (a instanceof OnProgress)
            return ((OnProgress) a).value();
        if (a instanceof OnSuccess)
            return ((OnSuccess) a).value();
        return ((OnFailure) a).value();
    }

    /** A missing value gives a primitive parameter its zero; the callbacks take int and long. */
    private static Object convert(Object value, Class<?> type) {
        if (!type.isPrimitive())
            return value;
        Number n = value instanceof Number ? (Number) value : 0;
        return type == int.class ? (Object) n.intValue() : (Object) n.longValue();
    }
}
