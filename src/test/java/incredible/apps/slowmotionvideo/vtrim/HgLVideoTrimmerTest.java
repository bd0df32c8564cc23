/*
 * Drives HgLVideoTrimmer's save through its views and records each listener callback as a line of
 * text, so each test compares the exact sequence of calls and their size estimates. The trimmer is
 * built on a plain activity with a 10 s maximum and fixed bitrates, and the main looper is idled
 * so posted view setup runs before the test acts.
 */
package incredible.apps.slowmotionvideo.vtrim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import incredible.apps.slowmotionvideo.R;
import incredible.apps.slowmotionvideo.util.MediaMeta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HgLVideoTrimmerTest {
    /**
     * Callbacks are collected in order; enoughSpace is what onTrimStarted answers, and output
     * keeps the path handed to onFullReverse.
     */
    private final List<String> calls = new ArrayList<>();
    private boolean enoughSpace = true;
    private String output;

    private HgLVideoTrimmer trimmer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HgLVideoTrimmer t = new HgLVideoTrimmer(activity, null);
        t.init();
        t.setVideoURI(Uri.fromFile(new File(activity.getCacheDir(), "clip.mp4")));
        t.setOnTrimVideoListener(new HgLVideoTrimmer.OnTrimVideoListener() {
            public boolean onTrimStarted(String out, long msec, int speedPos, long outputSize, long trimmedSize) {
                calls.add("trim " + msec + " " + speedPos + " " + outputSize + " " + trimmedSize);
                return enoughSpace;
            }
            public boolean onFullReverse(String out, String title, int speedPos, long outputSize, boolean toMute) {
                output = out;
                calls.add("full " + title + " " + speedPos + " " + outputSize + " " + toMute);
                return false;
            }
            public void onError(String error) {
                calls.add("error");
            }
            public void start(String out, int speedPos, int startTime, int endTime, boolean toMute) {
                calls.add("start " + speedPos + " " + startTime + " " + endTime + " " + toMute);
            }
        });
        // Only file and video bitrates are set: the whole-video estimate uses fileBitrate and the
        // trimmed ones videoBitrate, as the expected numbers below show.
        MediaMeta meta = new MediaMeta();
        meta.fileBitrate = 2000000;
        meta.videoBitrate = 1500000;
        t.setMediaMeta(meta);
        t.setMaxDuration(10000);
        shadowOf(Looper.getMainLooper()).idle();
        return t;
    }

    @Test
    public void wholeVideoGoesToFullReverse() {
        HgLVideoTrimmer t = trimmer();
        ((EditText) t.findViewById(R.id.trim_name)).setText("myclip");
        // With the seek bars untouched the whole 10 s is chosen, so the save goes to onFullReverse
        // at the default speed position 2, not muted.
        t.onSaveRequested();
        // 10 s at normal speed with the file's 2 Mb/s: 2,500,000 bytes
        assertEquals(Arrays.asList("full myclip 2 2500000 false"), calls);
        assertTrue(output, output.endsWith(File.separator + "myclip.mp4"));
    }

    @Test
    public void partIsTrimmedThenStartedOnlyWithSpace() {
        HgLVideoTrimmer t = trimmer();
        ((SeekBar) t.findViewById(R.id.trim_end)).setProgress(6000);
        ((SeekBar) t.findViewById(R.id.trim_start)).setProgress(2000);
        ((RadioButton) t.findViewById(R.id.trim_speed_0)).setChecked(true);
        ((CheckBox) t.findViewById(R.id.trim_mute)).setChecked(true);
        t.onSaveRequested();
        // 4 s at 4x slow is 16 s of the video's 1.5 Mb/s; the trimmed temp file is 4 s of it
        assertEquals(Arrays.asList("trim 4000 0 3000000 750000", "start 0 2000 6000 true"), calls);

        // When onTrimStarted reports too little space, the trimmer stops there and never calls
        // start.
        calls.clear();
        enoughSpace = false;
        t.onSaveRequested();
        assertEquals(Arrays.asList("trim 4000 0 3000000 750000"), calls);
    }
}
