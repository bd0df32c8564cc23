package incredible.apps.slowmotionvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import incredible.apps.slowmotionvideo.host.Host;
import incredible.apps.slowmotionvideo.util.MediaLoaderUtils;
import incredible.apps.slowmotionvideo.util.OptionDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The user's steps shared by the screen tests. */
class UserSteps {
    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The test clip, put in the folder of external storage under the name, and scanned. */
    static File video(String folder, String name) throws Exception {
        return Host.putVideo(folder, name, Host.clip());
    }

    private static File big;

    /** A clip whose saving takes long enough to be seen under way: 8 s of 640x360 at 25 fps, with sound. */
    static synchronized File big() throws Exception {
        if (big == null) {
            File f = new File(Host.clip().getParentFile(), "big.mp4");
            Host.run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc2=size=640x360:rate=25", "-f", "lavfi",
                    "-i", "sine", "-t", "8", "-c:v", "mpeg4", "-q:v", "3", "-c:a", "aac", "-shortest", f.getPath());
            big = f;
        }
        return big;
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", Host.await(condition, 60000));
    }

    /** Taps the shown view with this text. */
    static void tap(Activity a, int text) {
        View v = find(a.getWindow().getDecorView(), a.getString(text));
        assertTrue("no " + a.getString(text), v != null);
        v.performClick();
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown())
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Starts, as Android does, the screen that the activity asked for last. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** OptionDialog on the stored video, its choice made (0 whole, 1 a range), and the screen it opens. */
    static <T extends Activity> T option(Activity a, File video, int which, Class<T> cls) {
        new OptionDialog(a, MediaLoaderUtils.getMediaItem(a, video.getPath())).show();
        shadowOf(alert()).clickOnItem(which);
        return follow(a, cls);
    }
}
