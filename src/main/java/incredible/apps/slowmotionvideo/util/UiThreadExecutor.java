package incredible.apps.slowmotionvideo.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread, each after its delay in milliseconds.
 */
public class UiThreadExecutor {

    public static void runTask(String id, Runnable runnable, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }
}
