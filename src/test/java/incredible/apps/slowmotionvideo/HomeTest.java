/*
 * Robolectric tests of the home screen. They cover the output strip's empty-state messages and its
 * list of saved videos, the theme sheet and the stored theme choice, the rate, share and info
 * actions, and the crash handler writing an uncaught exception to a file. Each test drives the app
 * through the shared user-step helpers. It asserts only on what the screens, preferences, started
 * intents and files show.
 */
package incredible.apps.slowmotionvideo;

import static incredible.apps.slowmotionvideo.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import incredible.apps.slowmotionvideo.host.Host;
import incredible.apps.slowmotionvideo.util.ThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The home screen, its theme sheet, rate/share/info, the crash log. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Reads the text of the strip's first row, which in the empty states is a single message row.
     */
    private static String stripText(MainActivity a) {
        RecyclerView strip = (RecyclerView) a.findViewById(R.id.rvHorizontal);
        return ((TextView) strip.getChildAt(0).findViewById(R.id.empty_text)).getText().toString();
    }

    @Test
    public void launchShowsTheOutputStrip() throws Exception {
        // Checked before any activity is built in this test, so the handler must already be in
        // place when the application starts.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
        // Without storage permission the strip shows the permission message. After permission is
        // granted, it shows the no-output message until videos exist.
        assertEquals(app().getString(R.string.no_permission), stripText(home()));
        grant();
        assertEquals(app().getString(R.string.no_output), stripText(home()));
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4", "d.mp4"})
            video("SlowMotionVideo", name);
        final MainActivity a = home();
        final RecyclerView strip = (RecyclerView) a.findViewById(R.id.rvHorizontal);
        // The strip fills asynchronously, so the test waits for the More button and at least one
        // row.
        waitFor(() -> a.findViewById(R.id.btnMore).getVisibility() == View.VISIBLE && strip.getChildCount() > 0);
        assertEquals(4, strip.getAdapter().getItemCount());
        // Two reloads in a row must not duplicate rows. Waiting with a condition that never holds
        // gives the loads two seconds to finish before the count is checked again.
        a.reload();
        a.reload();
        Host.await(() -> false, 2000);
        assertEquals(4, strip.getAdapter().getItemCount());
        View item = strip.getChildAt(0);
        // The load order is not fixed, so the first row may be any of the four videos.
        assertTrue(((TextView) item.findViewById(R.id.txtTitle)).getText().toString().matches("[abcd]\\.mp4"));
        // 0:02 matches the two-second videos the helper writes; the other tests read the same
        // files as 2000 ms.
        assertEquals("0:02", ((TextView) item.findViewById(R.id.txtDuration)).getText().toString());
    }

    @Test
    public void themeChoiceIsStoredAndShown() {
        // setup() takes the activity through create, start and resume, so the toolbar's theme
        // action exists.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = c.get();
        first.findViewById(R.id.action_theme).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) sheet.findViewById(R.id.recycler);
        assertEquals(12, grid.getAdapter().getCount());
        // Picking swatch 5 must close the sheet, store the index and recreate the activity with
        // that colour.
        grid.performItemClick(grid.getChildAt(5), 5, 0);
        idle();
        SharedPreferences prefs = first.getSharedPreferences("_theme_pref", 0);
        assertFalse(sheet.isShowing());
        assertEquals(5, prefs.getInt("_theme_index", 0));
        // A different activity behind the same controller shows that the theme choice recreated
        // the activity.
        assertNotSame(first, c.get());
        assertEquals(ThemeUtils.fetchThemeColor(c.get(), 5), ThemeUtils.fetchPrimaryColor(c.get()));
        try {
            c.get().findViewById(R.id.action_theme).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.theme_dark).performClick();
            idle();
            assertFalse(prefs.getBoolean("_theme_isLight", true));
            View content = c.get().findViewById(R.id.main_content);
            // With the dark theme, the content background is this fixed colour.
            assertEquals(0xff040f1c, ((ColorDrawable) content.getBackground()).getColor());
        } finally {
            // VideoApp.isLight is static. Resetting it keeps the dark choice from carrying into
            // later tests in the same process.
            VideoApp.isLight = true;
        }
    }

    @Test
    public void rateShareAndInfo() {
        MainActivity a = home();
        tap(a, R.string.rate);
        assertEquals("market://details?id=incredible.apps.slowmotionvideo",
                shadowOf(a).getNextStartedActivity().getDataString());
        tap(a, R.string.share);
        // Share goes through a chooser; the intent it wraps is the ACTION_SEND carrying the store
        // link.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=incredible.apps.slowmotionvideo\""));
        tap(a, R.string.info);
        InfoActivity info = follow(a, InfoActivity.class);
        assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.info_version)).getText().toString());
    }

    @Test
    public void uncaughtErrorIsWrittenToTheCrashFolder() throws Exception {
        // An exception on a fresh thread reaches the default uncaught handler. join waits until
        // that thread, and the handler running on it, has finished before the folder is read.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        t.start();
        t.join();
        File[] logs = new File(app().getFilesDir(), "Crash").listFiles();
        // The folder must hold exactly one log, the one for this thread's exception.
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("IllegalStateException: boom"));
    }
}
