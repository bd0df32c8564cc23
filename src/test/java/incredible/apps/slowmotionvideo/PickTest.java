/*
 * Robolectric tests for choosing a source video. They cover the storage permission flow and the
 * album screens, and recording through a capture intent, including a camera that returns a
 * media-store document URI. They also cover the option dialog, which opens either the whole-video
 * screen or the range trimmer. A helper places videos in named folders, and each step is checked
 * through the dialogs and activities it starts.
 */
package incredible.apps.slowmotionvideo;

import static incredible.apps.slowmotionvideo.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.content.pm.PackageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import incredible.apps.slowmotionvideo.host.Host;
import incredible.apps.slowmotionvideo.util.MediaLoaderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Selecting a video, recording one, and the option dialog. */
@RunWith(RobolectricTestRunner.class)
public class PickTest {
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void selectAVideoFromTheAlbums() throws Exception {
        for (String name : new String[]{"a.mp4", "b.mp4", "c.mp4", "d.mp4"})
            video("Movies", name);
        video("Camera", "e.mp4");
        MainActivity a = home();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        tap(a, R.string.select_video);
        // The first tap must request storage with code 124. The started-activity queue is then
        // emptied so the later check reads the settings intent.
        assertEquals(124, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a).getNextStartedActivity();
        // After a denial, the next tap shows the permission dialog, whose positive button opens
        // the app's settings page.
        a.onRequestPermissionsResult(124, storage, new int[]{PackageManager.PERMISSION_DENIED});
        tap(a, R.string.select_video);
        AlertDialog settings = alert();
        assertEquals(a.getString(R.string.permission_title), shadowOf(settings).getTitle());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        grant();
        tap(a, R.string.select_video);

        VideoAlbumActivity albums = follow(a, VideoAlbumActivity.class);
        final RecyclerView rows = (RecyclerView) albums.findViewById(R.id.rvVertical);
        // Two albums, one for each folder holding videos, with Camera first.
        waitFor(() -> rows.getChildCount() == 2);
        View camera = rows.getChildAt(0), movies = rows.getChildAt(1);
        assertEquals("Camera", text(camera, R.id.tvTitle));
        assertEquals("Movies", text(movies, R.id.tvTitle));
        // Camera, with one video, keeps its More button invisible, while Movies, with four, shows
        // its own and lists all four in its strip.
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.btnMore).getVisibility());
        assertEquals(4, ((RecyclerView) movies.findViewById(R.id.rvHorizontal)).getAdapter().getItemCount());
        ((RecyclerView) camera.findViewById(R.id.rvHorizontal)).getChildAt(0).performClick();
        // Tapping a video opens the option dialog, titled with the file name.
        assertEquals("e.mp4", shadowOf(alert()).getTitle());

        movies.findViewById(R.id.btnMore).performClick();
        FileListActivity list = follow(albums, FileListActivity.class);
        assertEquals("Movies", text(list.getWindow().getDecorView(), R.id.title_list));
        final ListView lv = (ListView) list.findViewById(R.id.listview);
        waitFor(() -> lv.getCount() == 4);
        // Passing a null view still reaches the list's item listener for position 2.
        lv.performItemClick(null, 2, 0);
        assertEquals(((MediaLoaderUtils.MediaItem) lv.getItemAtPosition(2)).name, shadowOf(alert()).getTitle());
    }

    @Test
    public void recordAVideo() throws Exception {
        grant();
        MainActivity a = home();
        tap(a, R.string.take_video);
        // The host answers the capture intent, which must carry an output URI for the recording to
        // be written to.
        Intent capture = Host.answerCapture(a);
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        waitFor(() -> alert() != null && alert().isShowing());
        // After the capture, the option dialog is titled with the file's base name.
        assertEquals("capture", shadowOf(alert()).getTitle());
        // Item 0 must open the whole-video screen with the recorded file's path and its 2000 ms
        // duration.
        shadowOf(alert()).clickOnItem(0);
        Intent open = shadowOf(a).peekNextStartedActivity();
        int request = shadowOf(a).peekNextStartedActivityForResult().requestCode;
        assertTrue(open.getStringExtra("result_file").endsWith("/capture/capture.mp4"));
        assertEquals(2000, open.getLongExtra("duration", 0));
        follow(a, SlowMotionVideoActivity.class);
        // An output appears while the editor is open, so coming back must refresh the strip even
        // with a cancelled result.
        video("SlowMotionVideo", "out.mp4");
        // Android hands a result back only to a request code of 0 or more.
        assertTrue(request >= 0);
        shadowOf(a).receiveResult(open, Activity.RESULT_CANCELED, null);
        final RecyclerView strip = (RecyclerView) a.findViewById(R.id.rvHorizontal);
        waitFor(() -> strip.getChildCount() == 1 && strip.getChildAt(0).findViewById(R.id.txtTitle) != null);
        assertEquals("out.mp4", text(strip.getChildAt(0), R.id.txtTitle));

        // A camera that hands back a document link of the media store.
        ProviderInfo docs = new ProviderInfo();
        // Registers the media documents provider, so the returned document URI can be resolved on
        // this device.
        docs.packageName = "com.android.providers.media";
        docs.name = "MediaDocumentsProvider";
        docs.authority = "com.android.providers.media.documents";
        shadowOf(a.getPackageManager()).addOrUpdateProvider(docs);
        shadowOf(a.getPackageManager()).addIntentFilterForProvider(new ComponentName(docs.packageName, docs.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // The new video's media-store id forms the document id video:<id> that the camera hands
        // back.
        long id = MediaLoaderUtils.getMediaItem(a, video("DCIM", "rec.mp4").getPath()).id;
        tap(a, R.string.take_video);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildDocumentUri(docs.authority, "video:" + id)));
        // The dialog title must be the resolved file's name, which shows the document URI was
        // mapped back to the file.
        waitFor(() -> alert().isShowing() && "rec.mp4".equals(shadowOf(alert()).getTitle()));
    }

    @Test
    public void optionOpensTheWholeVideoOrARange() throws Exception {
        grant();
        File v = video("Movies", "clip.mp4");
        MainActivity a = home();
        // Option 0 opens the whole-video screen and option 1 the trimmer; both default the name to
        // the title plus _slowmotion.
        SlowMotionVideoActivity whole = option(a, v, 0, SlowMotionVideoActivity.class);
        assertEquals("clip_slowmotion", ((EditText) whole.findViewById(R.id.title_audio_cutter)).getText().toString());
        TrimSlowVideoActivity range = option(a, v, 1, TrimSlowVideoActivity.class);
        final SeekBar end = (SeekBar) range.findViewById(R.id.trim_end);
        // The trimmer's end bar gets its max and progress only after the asynchronous probe, so
        // the test waits for both.
        waitFor(() -> end.getMax() == 2000 && end.getProgress() == 2000);
        assertEquals("clip_slowmotion", ((EditText) range.findViewById(R.id.trim_name)).getText().toString());
    }
}
