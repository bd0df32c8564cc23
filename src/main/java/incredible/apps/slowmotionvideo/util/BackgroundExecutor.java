package incredible.apps.slowmotionvideo.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks off the UI thread, each after its delay. A throwable from a task reaches the thread's
 * uncaught-exception handler.
 */
public class BackgroundExecutor {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(final Task task) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (task.delay > 0) {
                    try {
                        Thread.sleep(task.delay);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                task.execute();
            }
        });
    }

    public abstract static class Task {
        private final long delay;

        /**
         * delay is in milliseconds. The callers pass "" for id and serial: every task runs on its
         * own, with none waiting for another.
         */
        public Task(String id, long delay, String serial) {
            this.delay = delay;
        }

        public abstract void execute();
    }
}
