// The start, not a test: runs the app in its host on the videos of the folder named by the system
// property "videos" and prints what the home screen shows. Its name does not end in Test, so only
// the README's start command runs it.
package incredible.apps.slowmotionvideo.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import incredible.apps.slowmotionvideo.MainActivity;
import incredible.apps.slowmotionvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartHome {
    @Test
    public void start() throws Exception {
        // VideoApp has started with the host's stand-ins (TestVideoApp); the device's videos are
        // put on its storage and scanned, and the user has granted the storage permission.
        StringBuilder out = new StringBuilder("=== Videos put on the device ===\n");
        File[] files = new File(System.getProperty("videos", ".")).listFiles();
        if (files != null)
            for (File f : files)
                if (f.isFile()) {
                    File video = Host.putVideo("Movies", f.getName(), f);
                    out.append("Movies/").append(f.getName()).append(" (")
                            .append(Host.durationMs(video.getPath())).append(" ms)\n");
                }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Output strip loads on a background thread and posts back to the main looper.
        Host.await(() -> false, 1500);

        out.append("=== Home screen ===\n");
        print(home.getWindow().getDecorView(), out);
        RecyclerView strip = (RecyclerView) home.findViewById(R.id.rvHorizontal);
        out.append("=== Output strip: ").append(strip.getChildCount()).append(" item(s) shown ===\n");
        for (int i = 0; i < strip.getChildCount(); i++) {
            out.append("- ");
            texts(strip.getChildAt(i), out);
            out.append('\n');
        }
        System.out.print(out);
    }

    /** The visible texts and buttons, the strip's items apart. */
    private static void print(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE || v instanceof RecyclerView)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(v.getClass().getSimpleName()).append(": ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), out);
    }

    private static void texts(View v, StringBuilder out) {
        if (v instanceof TextView)
            out.append('[').append(((TextView) v).getText()).append("] ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }
}
