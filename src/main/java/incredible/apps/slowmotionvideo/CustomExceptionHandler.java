package incredible.apps.slowmotionvideo;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the stack trace of every uncaught throwable to a new file in the given folder, then
 * hands the throwable on to the handler that was the default before this one, if any. Nothing is
 * sent anywhere: the only caller passes "" as url.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private final Context context;
    private final String localPath;

    public CustomExceptionHandler(Context context, String localPath, String url) {
        this.context = context;
        this.localPath = localPath;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            writeToFile(e);
        } catch (Exception ignored) {
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, e);
        }
    }

    /**
     * The name holds the time of the crash; a counter is added when that name is already taken,
     * so an earlier log is never overwritten.
     */
    private void writeToFile(Throwable e) throws Exception {
        File dir = new File(localPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, "crash_" + stamp + ".txt");
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, "crash_" + stamp + "_" + i + ".txt");
        }
        PrintWriter writer = new PrintWriter(new FileWriter(file));
        try {
            writer.println(context.getPackageName());
            e.printStackTrace(writer);
        } finally {
            writer.close();
        }
    }
}
