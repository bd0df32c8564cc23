/*
 * Robolectric tests of the output list and the video player. The outputs helper grants permission,
 * opens the list from home and waits until the given number of rows is both counted and laid out.
 * The tests then check row text, the intents started by clicks and by the popup menu, deletion
 * through a confirm dialog, and the player's play, pause, seek, full-screen and share controls.
 */
package incredible.apps.slowmotionvideo;

import static incredible.apps.slowmotionvideo.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import incredible.apps.slowmotionvideo.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

/** The outputs list and the player. */
@RunWith(RobolectricTestRunner.class)
public class OutputTest {
    /**
     * The cast fails if the id does not name a TextView in that view.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The outputs screen, opened from home, with its rows laid out. */
    private static OutputActivity outputs(int rows) throws Exception {
        grant();
        MainActivity home = home();
        tap(home, R.string.output);
        OutputActivity o = follow(home, OutputActivity.class);
        ListView list = (ListView) o.findViewById(R.id.listview);
        // Both counts must match. getCount is the adapter's size, while getChildCount counts the
        // rows laid out, which the tests read by index.
        waitFor(() -> list.getCount() == rows && list.getChildCount() == rows);
        return o;
    }

    /**
     * Runs one popup menu item and returns the intent wrapped in the chooser it started.
     */
    private static Intent chosen(OutputActivity o, Menu menu, int item) {
        menu.performIdentifierAction(item, 0);
        return shadowOf(o).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void outputsListPlayShareAndDelete() throws Exception {
        File one = video("SlowMotionVideo", "one.mp4");
        video("SlowMotionVideo", "two.mp4");
        OutputActivity o = outputs(2);
        ListView list = (ListView) o.findViewById(R.id.listview);
        // The row order is not fixed, so the row titled one.mp4 is found by its text.
        View row = list.getChildAt(text(list.getChildAt(0), R.id.title).equals("one.mp4") ? 0 : 1);
        assertEquals(Utils.humanReadableByteCount(one.length(), false), text(row, R.id.size));
        assertEquals("0:02", text(row, R.id.duration));
        row.performClick();
        // A row click starts the player with the file's path in result_file.
        assertEquals(one.getPath(), shadowOf(o).getNextStartedActivity().getStringExtra("result_file"));

        row.findViewById(R.id.btn_more).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The same menu object is reused for each action without reopening the popup.
        Intent share = chosen(o, menu, R.id.menu_open_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(one), share.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent with = chosen(o, menu, R.id.menu_open_with);
        assertEquals(Intent.ACTION_VIEW, with.getAction());
        assertEquals("video/*", with.getType());
        // Delete asks for confirmation first; only the positive button removes the file.
        menu.performIdentifierAction(R.id.menu_open_delete, 0);
        assertEquals(o.getString(R.string.dialog_title_delete), shadowOf(alert()).getTitle());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(one.exists());
        // The list must reload by itself to the one remaining video, without being reopened.
        waitFor(() -> list.getCount() == 1 && list.getChildCount() == 1);
        assertEquals("two.mp4", text(list.getChildAt(0), R.id.title));
    }

    @Test
    public void playerPlaysSeeksGoesFullScreenAndShares() throws Exception {
        File v = video("SlowMotionVideo", "one.mp4");
        OutputActivity o = outputs(1);
        ((ListView) o.findViewById(R.id.listview)).getChildAt(0).performClick();
        VideoPlayerActivity p = follow(o, VideoPlayerActivity.class);
        // Playback must start on its own once the video has loaded, with the loading view gone.
        waitFor(p::isPlaying);
        assertEquals(View.GONE, p.findViewById(R.id.loading).getVisibility());
        assertEquals("00:02", text(p.getWindow().getDecorView(), R.id.controller_time_end));

        p.findViewById(R.id.controller_play_pause).performClick();
        assertFalse(p.isPlaying());
        SeekBar seek = (SeekBar) p.findViewById(R.id.controller_seek);
        // The right D-pad key moves the bar by its key increment. The check treats progress as
        // thousandths of the 2000 ms clip, so a progress of 50 must give a position of 100 ms.
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(2000 * seek.getProgress() / 1000, p.getCurrentPosition());
        assertTrue(p.getCurrentPosition() > 0);

        tap(p, R.string.player_full_screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
        assertNotNull(find(p.getWindow().getDecorView(), p.getString(R.string.player_exit_full_screen)));
        // In full screen, Back only leaves full screen: the orientation returns to portrait and
        // the activity keeps running.
        p.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.getRequestedOrientation());
        assertFalse(p.isFinishing());

        // The player's share action wraps the played file's URI as its stream.
        p.findViewById(R.id.action_share).performClick();
        Intent share = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(v), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
