/*
 * Runs Utils' output naming and its ffmpeg speed command against a real 2 s clip, which the
 * system's ffmpeg makes fresh for each test in a temporary folder, and measures the results with
 * Incredibletool.getMediaMeta.
 */
package incredible.apps.slowmotionvideo.util;

import static org.junit.Assert.*;

import incredible.inclib.processvideo.Incredibletool;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String clip;

    /** A 2 s clip with picture and sound, made by the system's ffmpeg. */
    @Before
    public void makeClip() throws Exception {
        clip = new File(tmp.getRoot(), "clip.mp4").getPath();
        // Stdin from /dev/null and discarded output keep ffmpeg from blocking on input or on an
        // unread pipe; a nonzero exit fails the setup.
        Process p = new ProcessBuilder("ffmpeg", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=2",
                "-f", "lavfi", "-i", "sine=duration=2", "-c:v", "libx264", "-c:a", "aac", "-shortest", clip)
                .redirectInput(new File("/dev/null"))
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, p.waitFor());
    }

    private String out(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    @Test
    public void outputNamesNeverOverwrite() throws Exception {
        File input = new File(clip);
        // Each call picks the first free name: clip.mp4, then clip_1.mp4 once that exists, then
        // clip_2.mp4; starting from the base clip_1 also lands on clip_2, so suffixes are not
        // stacked.
        File first = Utils.getOutputFile(input, "clip", ".mp4");
        assertEquals(new File(Utils.getOutputFolder(), "clip.mp4"), first);
        assertTrue(first.createNewFile());
        File second = Utils.getOutputFile(input, "clip", ".mp4");
        assertEquals("clip_1.mp4", second.getName());
        assertTrue(second.createNewFile());
        assertEquals("clip_2.mp4", Utils.getOutputFile(input, "clip", ".mp4").getName());
        assertEquals("clip_2.mp4", Utils.getOutputFile(input, "clip_1", ".mp4").getName());
    }

    @Test
    public void speedChangesLengthOfPictureAndSound() {
        MediaMeta in = Incredibletool.getMediaMeta(clip);
        assertEquals(2000, in.duration, 100);

        // Speed position 0 gives four times the length (2000 ms to about 8000) and position 4 a
        // quarter (about 500 ms), in both picture and sound; zero bitrates are accepted too.
        assertEquals(0, Utils.speedCommand(clip, out("slow.mp4"), 0, false, in.videoBitrate, in.audioBitrate));
        MediaMeta slow = Incredibletool.getMediaMeta(out("slow.mp4"));
        assertEquals(8000, slow.videoDuration, 150);
        assertEquals(8000, slow.audioDuration, 150);

        assertEquals(0, Utils.speedCommand(clip, out("fast.mp4"), 4, false, 0, 0));
        MediaMeta fast = Incredibletool.getMediaMeta(out("fast.mp4"));
        assertEquals(500, fast.videoDuration, 150);
        assertEquals(500, fast.audioDuration, 150);

        // With mute set, the result has no audio duration while the picture is still shortened.
        assertEquals(0, Utils.speedCommand(clip, out("mute.mp4"), 4, true, in.videoBitrate, in.audioBitrate));
        MediaMeta mute = Incredibletool.getMediaMeta(out("mute.mp4"));
        assertEquals(500, mute.videoDuration, 150);
        assertEquals(0, mute.audioDuration);
    }
}
