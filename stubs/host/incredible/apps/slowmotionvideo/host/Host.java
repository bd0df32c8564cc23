// Stand-in for what a device gives the app, set up on Robolectric's own fakes: the media store
// (MediaStoreProvider), a camera app that answers ACTION_VIDEO_CAPTURE with a real clip, and a
// video decoder (ShadowMediaPlayer given each file's real duration, and the VideoViews prepared on
// their files, with their picture size, when their window shows).
package incredible.apps.slowmotionvideo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

public class Host {
    public static final ComponentName CAMERA = new ComponentName("host.camera", "host.camera.VideoCaptureActivity");
    private static final Map<String, int[]> PROBES = new ConcurrentHashMap<String, int[]>();
    private static File clip;
    private static MediaStoreProvider store;

    public static void setUp(Application app) throws Exception {
        // A new app is a new device: the last one's store goes.
        if (store != null)
            store.shutdown();
        store = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        store.scan();

        shadowOf(app.getPackageManager()).addActivityIfNotPresent(CAMERA);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(CAMERA, capture);

        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(durationMs(path(ds)), 0));
        app.registerActivityLifecycleCallbacks(new Decoder());
    }

    /** Indexes the videos now on external storage, as the media scanner does after a copy. */
    public static void scan() {
        store.scan();
    }

    /** Copies the file under the name into the folder of external storage (made when missing), and scans. */
    public static File putVideo(String folder, String name, File src) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        dir.mkdirs();
        File dest = new File(dir, name);
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        scan();
        return dest;
    }

    /**
     * A clip made once per JVM by ffmpeg: 2 s of a 160x120 test picture at 10 fps, with a sine
     * tone, MPEG-4 and AAC in an .mp4.
     */
    public static synchronized File clip() throws Exception {
        if (clip == null) {
            File f = new File(Files.createTempDirectory("host-clip").toFile(), "clip.mp4");
            run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                    "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=22050", "-t", "2",
                    "-c:v", "mpeg4", "-c:a", "aac", "-shortest", f.getPath());
            clip = f;
        }
        return clip;
    }

    /** The file's duration in ms as ffprobe reads it; 0 when it can't. */
    public static int durationMs(String path) {
        int[] probe = probe(path);
        return probe == null ? 0 : probe[0];
    }

    /** The file's duration in ms and its picture's width and height as ffprobe reads them; null when it can't. */
    static int[] probe(String path) {
        File file = new File(path);
        String key = path + ":" + file.length() + ":" + file.lastModified();
        int[] probe = PROBES.get(key);
        if (probe == null) {
            try {
                String[] lines = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                        "format=duration:stream=width,height", "-of", "default=nw=1:nk=1", path).trim().split("\\s+");
                probe = new int[3];
                probe[0] = (int) (Double.parseDouble(lines[lines.length - 1]) * 1000);
                if (lines.length == 3) {
                    probe[1] = Integer.parseInt(lines[0]);
                    probe[2] = Integer.parseInt(lines[1]);
                }
            } catch (Exception e) {
                return null;
            }
            PROBES.put(key, probe);
        }
        return probe;
    }

    /** Runs a tool with stdin from /dev/null; its stdout is returned, never the JVM's. */
    public static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectInput(new File("/dev/null"))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        if (p.waitFor() != 0)
            throw new IllegalStateException("failed: " + Arrays.toString(cmd));
        return out.toString();
    }

    /**
     * Plays the camera app for the capture that the activity started last: records a real clip
     * into the Uri of its EXTRA_OUTPUT and hands RESULT_OK back to the activity.
     */
    public static Intent answerCapture(Activity activity) throws Exception {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || !MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction()))
            throw new AssertionError("no capture started: " + intent);
        Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream os = activity.getContentResolver().openOutputStream(out)) {
            Files.copy(clip().toPath(), os);
        }
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        return intent;
    }

    /**
     * Runs the main looper, advancing the clock 100 ms a round (the loopers of the app's task
     * threads poll on it), until the condition holds or timeoutMs of real time pass.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(10);
        }
        return false;
    }

    private static String path(DataSource ds) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            String s = (String) f.get(ds);
            return s.startsWith("file:") ? Uri.parse(s).getPath() : s;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The picture size that the player reports (ShadowMediaPlayer has no setter for it). */
    private static void setVideoSize(MediaPlayer player, int width, int height) {
        try {
            Field w = ShadowMediaPlayer.class.getDeclaredField("videoWidth");
            Field h = ShadowMediaPlayer.class.getDeclaredField("videoHeight");
            w.setAccessible(true);
            h.setAccessible(true);
            w.setInt(shadowOf(player), width);
            h.setInt(shadowOf(player), height);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The decoder behind each VideoView (Robolectric's ShadowVideoView plays none): once its window
     * shows, a VideoView given a video gets the file's real duration and its OnPreparedListener a
     * MediaPlayer prepared on the file.
     */
    private static class Decoder implements Application.ActivityLifecycleCallbacks {
        private final Set<VideoView> prepared = Collections.newSetFromMap(new WeakHashMap<VideoView, Boolean>());

        @Override
        public void onActivityResumed(final Activity activity) {
            final View decor = activity.getWindow().getDecorView();
            decor.post(() -> prepare(decor));
        }

        private void prepare(View v) {
            if (v instanceof VideoView) {
                ShadowVideoView video = shadowOf((VideoView) v);
                if (video.getVideoURIString() == null || !prepared.add((VideoView) v))
                    return;
                String path = Uri.parse(video.getVideoURIString()).getPath();
                video.setDuration(durationMs(path));
                int[] probe = probe(path);
                // A file that ffprobe can't read fails to open, as the device's decoder fails.
                if (probe == null)
                    ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("can't read " + path));
                MediaPlayer player = new MediaPlayer();
                try {
                    player.setDataSource(path);
                    player.prepare();
                    setVideoSize(player, probe[1], probe[2]);
                    if (video.getOnPreparedListener() != null)
                        video.getOnPreparedListener().onPrepared(player);
                } catch (IOException e) {
                    if (video.getOnErrorListener() != null)
                        video.getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            } else if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                    prepare(((ViewGroup) v).getChildAt(i));
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
