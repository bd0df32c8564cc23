/*
 * Robolectric tests of saving at a new speed. Each test opens the whole-video or range screen
 * through the option dialog, sets speed, range or mute, taps save and waits for the player to
 * start with the output path. It then checks the output's duration and audio with the native
 * probe. Deleting the input and saving again must show the conversion-error alert. A tap outside
 * the progress dialog sends the save to the background, where notifications carry its progress and
 * outcome.
 */
package incredible.apps.slowmotionvideo;

import static incredible.apps.slowmotionvideo.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.etiennelawlor.discreteslider.library.ui.DiscreteSlider;

import incredible.apps.slowmotionvideo.host.Host;
import incredible.apps.slowmotionvideo.util.MediaLoaderUtils;
import incredible.inclib.processvideo.Incredibletool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Saving a whole video or a range at a new speed, in the foreground or the background. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    /** Waits for the save to end in the player; gives the output's path. */
    private static String played(Activity a) throws Exception {
        // The player is started only when the save ends, so its intent marks completion.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        return play.getStringExtra("result_file");
    }

    private static boolean failed(Activity a) {
        // A failure is an alert showing whose message is exactly the conversion-error text.
        return alert() != null && alert().isShowing()
                && a.getString(R.string.save_error_convert).equals(shadowOf(alert()).getMessage().toString());
    }

    /** A tap outside the progress dialog. */
    private static void tapOutside() {
        Dialog progress = ShadowDialog.getLatestDialog();
        // A touch at (-50, -50) lies outside the dialog window, and the dialog must close on it.
        progress.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -50, -50, 0));
        assertFalse(progress.isShowing());
    }

    @Test
    public void wholeVideoAtFourTimesSlower() throws Exception {
        grant();
        File in = video("Movies", "clip.mp4");
        SlowMotionVideoActivity s = option(home(), in, 0, SlowMotionVideoActivity.class);
        VideoView preview = (VideoView) s.findViewById(R.id.video_loader);
        // The preview reports its 2000 ms duration only once it has prepared.
        waitFor(() -> preview.getDuration() == 2000);
        assertTrue(preview.getLayoutParams().width > 0);
        assertTrue(s.findViewById(R.id.controller_seek).isShown());
        // Waits one second with a condition that never holds before play is tapped.
        Host.await(() -> false, 1000);
        s.findViewById(R.id.icon_video_play).performClick();
        assertTrue(preview.isPlaying());
        assertEquals(View.GONE, s.findViewById(R.id.icon_video_play).getVisibility());
        RelativeLayout labels = (RelativeLayout) s.findViewById(R.id.tick_mark_labels_rl);
        // Five speed ticks. Position 0 is the 4x slow label, which must take the highlight colour
        // once the slider is set to it.
        assertEquals(5, labels.getChildCount());
        assertEquals("4x\nSlow", ((TextView) labels.getChildAt(0)).getText().toString());
        ((DiscreteSlider) s.findViewById(R.id.discrete_slider)).setPosition(0);
        assertEquals(0xFF287FC6, ((TextView) labels.getChildAt(0)).getCurrentTextColor());

        tap(s, R.string.save);
        // The progress dialog shows its bar row while the save runs.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.progress_bar_row).getVisibility());
        String out = played(s);
        // The output goes to a SlowMotionVideo folder next to the input's folder, named
        // clip_slowmotion.mp4.
        assertEquals(new File(new File(in.getParentFile().getParentFile(), "SlowMotionVideo"), "clip_slowmotion.mp4").getPath(), out);
        // At 4x slow, 2000 ms becomes 8000 ms; the margin of 300 ms absorbs encoder rounding.
        assertEquals(8000, Incredibletool.getMediaMeta(out).duration, 300);
        // The media store must also list the output, with the same duration.
        assertEquals(8000, MediaLoaderUtils.getMediaItem(s, out).dur, 300);
        // After a save the name field moves on to a _1 suffix, so a second save gets a new file
        // name.
        assertEquals("clip_slowmotion_1", ((EditText) s.findViewById(R.id.title_audio_cutter)).getText().toString());

        // With the input deleted, the next save must fail and show the error alert.
        assertTrue(in.delete());
        tap(s, R.string.save);
        waitFor(() -> failed(s));
    }

    @Test
    public void rangeAtFourTimesSlowerMuted() throws Exception {
        grant();
        File in = video("Movies", "clip.mp4");
        TrimSlowVideoActivity t = option(home(), in, 1, TrimSlowVideoActivity.class);
        SeekBar start = (SeekBar) t.findViewById(R.id.trim_start), end = (SeekBar) t.findViewById(R.id.trim_end);
        waitFor(() -> end.getMax() == 2000 && end.getProgress() == 2000);
        // A range from 500 to 1500 is 1000 ms; speed position 0 (4x slow) makes it 4000 ms.
        start.setProgress(500);
        end.setProgress(1500);
        t.findViewById(R.id.trim_speed_0).performClick();
        ((CheckBox) t.findViewById(R.id.trim_mute)).setChecked(true);
        tap(t, R.string.save);
        String out = played(t);
        assertEquals(4000, Incredibletool.getMediaMeta(out).duration, 300);
        // The muted output must carry no audio, so its audio bitrate reads 0.
        assertEquals(0, Incredibletool.getMediaMeta(out).audioBitrate);
        // The temp folder in the cache must be empty once the range save is done.
        assertEquals(0, new File(t.getCacheDir(), "temp").list().length);

        assertTrue(in.delete());
        tap(t, R.string.save);
        waitFor(() -> failed(t));
        // A failed save must not crash, so no crash log is written.
        assertEquals(0, new File(t.getFilesDir(), "Crash").list().length);
    }

    /** A save may come before the probe has ended; without a duration, the screens take the probe's. */
    @Test
    public void saveBeforeTheProbeEndsAndOpenWithoutADuration() throws Exception {
        grant();
        File in = video("Movies", "clip.mp4");
        SlowMotionVideoActivity s = option(home(), in, 0, SlowMotionVideoActivity.class);
        // The save may come before the probe ends. It must still produce a 2000 ms output, the
        // clip at normal speed.
        tap(s, R.string.save);
        assertEquals(2000, Incredibletool.getMediaMeta(played(s)).duration, 300);
        // The trimmer ignores a save before its probe has delivered the metadata, so no result is
        // checked here.
        tap(option(home(), in, 1, TrimSlowVideoActivity.class), R.string.save);

        // Without a duration extra, both screens must probe the file themselves rather than
        // finish.
        Intent open = new Intent().putExtra("result_file", in.getPath());
        assertFalse(Robolectric.buildActivity(SlowMotionVideoActivity.class, open).setup().get().isFinishing());
        TrimSlowVideoActivity t = Robolectric.buildActivity(TrimSlowVideoActivity.class, open).setup().get();
        assertFalse(t.isFinishing());
        waitFor(() -> ((SeekBar) t.findViewById(R.id.trim_end)).getMax() == 2000);
    }

    @Test
    public void rangeAtNormalSpeedCountsItsOutputOnce() throws Exception {
        grant();
        // The 8000 ms video gives the background save time to post progress notifications.
        TrimSlowVideoActivity t = option(home(), Host.putVideo("Movies", "big.mp4", big()), 1, TrimSlowVideoActivity.class);
        SeekBar start = (SeekBar) t.findViewById(R.id.trim_start);
        waitFor(() -> ((SeekBar) t.findViewById(R.id.trim_end)).getProgress() == 8000);
        // With the start at 500 and the end at 8000, the output at normal speed is 7500 ms.
        start.setProgress(500);
        tap(t, R.string.save);
        tapOutside();
        // The progress that the notification shows, as the task reports it.
        NotificationManager nm = (NotificationManager) t.getSystemService(Activity.NOTIFICATION_SERVICE);
        // A one-element array lets the lambda record the highest progress seen.
        int[] most = {0};
        waitFor(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications())
                most[0] = Math.max(most[0], n.extras.getInt(Notification.EXTRA_PROGRESS));
            return shadowOf(t).peekNextStartedActivity() != null;
        });
        String out = played(t);
        assertEquals(7500, Incredibletool.getMediaMeta(out).duration, 300);
        assertTrue(most[0] > 0);
        // The largest reported progress must stay at or below the output's length divided by 1000.
        // Counting the output's bytes twice would break that bound.
        assertTrue(most[0] + " > " + new File(out).length(), most[0] <= new File(out).length() / 1000);
    }

    @Test
    public void backgroundSaveNotifies() throws Exception {
        grant();
        File in = Host.putVideo("Movies", "big.mp4", big());
        SlowMotionVideoActivity s = option(home(), in, 0, SlowMotionVideoActivity.class);
        waitFor(() -> ((VideoView) s.findViewById(R.id.video_loader)).getDuration() == 8000);
        Host.await(() -> false, 1000);
        tap(s, R.string.save);
        tapOutside();
        String out = played(s);
        NotificationManager nm = (NotificationManager) s.getSystemService(Activity.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0), saved = n;
        // The notification channel must not be blocked (IMPORTANCE_NONE), or the notification
        // would never show.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, nm.getNotificationChannel(n.getChannelId()).getImportance());
        assertEquals(s.getString(R.string.notification_success), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The success notification's tap opens the player on the saved output.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(VideoPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(out, open.getStringExtra("result_file"));

        assertTrue(in.delete());
        tap(s, R.string.save);
        tapOutside();
        waitFor(() -> failed(s));
        // The notifications come in no set order; the other one is the failed task's.
        for (Notification m : shadowOf(nm).getAllNotifications())
            if (m != saved)
                n = m;
        assertEquals(s.getString(R.string.notification_failed), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The failure notification's tap opens the home screen instead.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
