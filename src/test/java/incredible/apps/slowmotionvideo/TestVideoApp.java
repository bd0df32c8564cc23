package incredible.apps.slowmotionvideo;

import com.squareup.picasso.Picasso;

import incredible.apps.slowmotionvideo.host.Host;

import java.lang.reflect.Field;

/**
 * Robolectric's application in place of VideoApp. Each test's app starts as in a new process: with
 * the host's stand-ins set up, Picasso's singleton of the previous app cleared (VideoApp sets its
 * own), and the JVM's first uncaught-exception handler back as the default (VideoApp installs its
 * crash handler only when none of its type is the default).
 */
public class TestVideoApp extends VideoApp {
    private static final Thread.UncaughtExceptionHandler FIRST = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Thread.setDefaultUncaughtExceptionHandler(FIRST);
            Host.setUp(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
