package incredible.apps.slowmotionvideo.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import incredible.apps.slowmotionvideo.SlowMotionVideoActivity;
import incredible.inclib.processvideo.Incredibletool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File names and folders of the app, time and size formatting, and the FFmpeg commands.
 */
public class Utils {
    private static final String OUTPUT_FOLDER = "SlowMotionVideo";
    private static final String AUTHORITY = "incredible.apps.slowmotionvideo.fileprovider";
    /** A name that already ends in a number, e.g. "clip_2": the number is counted on. */
    private static final Pattern NUMBERED = Pattern.compile("(.*)_(\\d{1,9})");

    /**
     * The output folder, made when missing. Every file in it is listed as an output.
     */
    public static File getOutputFolder() {
        File dir = new File(Environment.getExternalStorageDirectory(), OUTPUT_FOLDER);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static String getOutputFileName(String title) {
        return title + "_slowmotion";
    }

    /**
     * name + extension in the output folder, or, when that is taken, the first free of name_1,
     * name_2 ... ("clip_1" goes on with "clip_2"), so a save never overwrites. An empty name
     * falls back to the input's name.
     */
    public static File getOutputFile(File input, String name, String extension) {
        if (name.length() == 0)
            name = getBaseName(input.getName());
        File file = new File(getOutputFolder(), name + extension);
        if (!file.exists())
            return file;
        String base = name;
        int n = 1;
        Matcher m = NUMBERED.matcher(name);
        if (m.matches()) {
            base = m.group(1);
            n = Integer.parseInt(m.group(2)) + 1;
        }
        while ((file = new File(getOutputFolder(), base + "_" + n + extension)).exists())
            n++;
        return file;
    }

    /** "clip.mp4" gives "clip"; a name without a dot is returned as it is. */
    public static String getBaseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /** "clip.mp4" gives ".mp4"; a name without a dot gives "". */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(dot) : "";
    }

    /** 1536 gives "1.5 KiB", or "1.5 kB" with si (1000 a step). */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /** For display: 65000 gives "1:05", 3725000 gives "1:02:05". */
    public static String stringForTime(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** For FFmpeg: 3725500 gives "01:02:05.500". */
    public static String timeformat(int ms) {
        return String.format(Locale.US, "%02d:%02d:%02d.%03d",
                ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    private static File getTempFolder(Context context) {
        File dir = new File(context.getCacheDir(), "temp");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * A new, uniquely named file in the temp folder; it is made at once when create is true,
     * otherwise only its name is reserved for this call.
     */
    public static File getTempVideoFile(Context context, String extension, boolean create) throws IOException {
        File file = File.createTempFile("video_", extension, getTempFolder(context));
        if (!create)
            file.delete();
        return file;
    }

    public static void deleteTemp(Context context) {
        File[] files = getTempFolder(context).listFiles();
        if (files != null)
            for (File file : files)
                file.delete();
    }

    /** Where the camera app writes a recording; file_paths.xml serves its folder. */
    private static File getCaptureFile(Context context) {
        File dir = new File(context.getFilesDir(), "capture");
        if (!dir.exists())
            dir.mkdirs();
        return new File(dir, "capture.mp4");
    }

    /**
     * The content Uri of the capture file, emptied first so that an old recording is not taken
     * for a new one.
     */
    public static Uri getTempUriForCapture(Context context) {
        File file = getCaptureFile(context);
        file.delete();
        return FileProvider.getUriForFile(context, AUTHORITY, file);
    }

    /** The capture file once the camera app has recorded into it, else null. */
    public static File getCaptureVideo(Context context) {
        File file = getCaptureFile(context);
        return file.length() > 0 ? file : null;
    }

    /**
     * Cuts start to end (FFmpeg times, see timeformat) of in into out. It is encoded again, so
     * the cut is exact and need not fall on key frames. Returns FFmpeg's status, 0 on success.
     */
    public static int trimVideo(String in, String out, String start, String end, boolean mute) {
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                "-ss", start, "-to", end, "-i", in, "-c:v", "libx264", "-pix_fmt", "yuv420p"));
        if (mute)
            cmd.add("-an");
        else
            cmd.addAll(Arrays.asList("-c:a", "aac"));
        cmd.addAll(Arrays.asList("-y", out));
        return Incredibletool.command(cmd.toArray(new String[0]));
    }

    /**
     * Plays in at SlowMotionVideoActivity.speedValues[speedPos] times its speed into out: the
     * picture by its timestamps, the sound by atempo, which takes 0.5 to 2 a filter and so is
     * chained (0.25: atempo=0.5,atempo=0.5). Bitrates are in bits/s, used when above 0.
     */
    public static int speedCommand(String in, String out, int speedPos, boolean mute,
                                   int videoBitrate, int audioBitrate) {
        float speed = SlowMotionVideoActivity.speedValues[speedPos];
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                "-i", in, "-filter:v", "setpts=PTS/" + speed, "-c:v", "libx264", "-pix_fmt", "yuv420p"));
        if (videoBitrate > 0)
            cmd.addAll(Arrays.asList("-b:v", String.valueOf(videoBitrate)));
        if (mute) {
            cmd.add("-an");
        } else {
            StringBuilder atempo = new StringBuilder();
            float rest = speed;
            for (; rest < 0.5f; rest /= 0.5f)
                atempo.append("atempo=0.5,");
            for (; rest > 2f; rest /= 2f)
                atempo.append("atempo=2.0,");
            atempo.append("atempo=").append(rest);
            cmd.addAll(Arrays.asList("-filter:a", atempo.toString(), "-c:a", "aac"));
            if (audioBitrate > 0)
                cmd.addAll(Arrays.asList("-b:a", String.valueOf(audioBitrate)));
        }
        cmd.addAll(Arrays.asList("-y", out));
        return Incredibletool.command(cmd.toArray(new String[0]));
    }
}
