/*
 * Wraps natively loaded media libraries behind static helpers. Metadata calls run a native probe
 * that returns JSON text, cache it by path, and parse it into a MediaMeta or a bitrate or duration
 * taken from the first matching stream. Command jobs get "ffmpeg" prepended and go to a native run
 * entry point along with the instance's log level. The static cache and the support flag set
 * during class loading are shared by every caller.
 */
package incredible.inclib.processvideo;

import incredible.apps.slowmotionvideo.VideoApp;
import incredible.apps.slowmotionvideo.util.MediaMeta;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Incredibletool {
    /**
     * Holds raw probe JSON keyed by path, but every miss clears it first, so it keeps at most one
     * entry: the most recently probed path. Alternating between two paths reprobes on each call.
     */
    private static HashMap<String, String> _cacheMediaInfos = new HashMap<>();
    /**
     * Passed to the native run as its int value. Defaults to FULL for each new instance.
     */
    private LogLevel logLevel = LogLevel.FULL;

    static {
        // Libraries load in the listed order. The first one that fails skips the rest, so
        // canSupport ends up true only when all ten have loaded.
        try {
            System.loadLibrary("avcodec");
            System.loadLibrary("avdevice");
            System.loadLibrary("avfilter");
            System.loadLibrary("avformat");
            System.loadLibrary("avutil");
            System.loadLibrary("incredibletool");
            System.loadLibrary("mediainfo");
            System.loadLibrary("postproc");
            System.loadLibrary("swresample");
            System.loadLibrary("swscale");
            VideoApp.canSupport = true;
        } catch (final UnsatisfiedLinkError e) {
            VideoApp.canSupport = false;
            e.printStackTrace();
        }
    }

    public static MediaMeta getMediaMeta(final String path) {
        String jsonString = null;
        if (_cacheMediaInfos.containsKey(path))
            jsonString = _cacheMediaInfos.get(path);
        else {
            // A cache miss calls into native code, so this fails if the libraries did not load.
            jsonString = Incredibletool.callVideoDetails(path);
            _cacheMediaInfos.clear();
            _cacheMediaInfos.put(path, jsonString);
        }
        try {
            // Malformed JSON lands in the catch, and the caller then gets an empty MediaMeta
            // instead of an exception.
            JSONObject jsonOb = new JSONObject(jsonString);
            return new MediaMeta(jsonOb);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return new MediaMeta();
    }

    public static int getVideoBitrate(final String path) {
        String jsonString = null;
        if (_cacheMediaInfos.containsKey(path))
            jsonString = _cacheMediaInfos.get(path);
        else {
            jsonString = Incredibletool.callVideoDetails(path);
            _cacheMediaInfos.clear();
            _cacheMediaInfos.put(path, jsonString);
        }
        try {
            JSONObject jsonOb = new JSONObject(jsonString);
            JSONArray jsonArr = jsonOb.getJSONArray("streams");
            int streamCount = jsonArr.length();
            if (streamCount > 0) {
                for (int i = 0; i < streamCount; i++) {
                    JSONObject streamOb = jsonArr.getJSONObject(i);
                    // Only the first stream whose codec_type is video counts; later video streams
                    // are ignored.
                    if (streamOb.has("codec_type") && streamOb.getString("codec_type").equalsIgnoreCase("video")) {
                        // Integer division by 1024, for example 2500000 becomes 2441. A missing or
                        // non-numeric bit_rate throws JSONException, which falls through to return
                        // 0.
                        return streamOb.getInt("bit_rate") / 1024;
                    }
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        // Reached when no video stream exists or parsing failed, and 0 is returned for both cases.
        System.out.println("JSON:" + jsonString);
        return 0;
    }

    public static long getVideoDuration(final String path) {
        String jsonString = null;
        if (_cacheMediaInfos.containsKey(path))
            jsonString = _cacheMediaInfos.get(path);
        else {
            jsonString = Incredibletool.callVideoDetails(path);
            _cacheMediaInfos.clear();
            _cacheMediaInfos.put(path, jsonString);
        }
        try {
            JSONObject jsonOb = new JSONObject(jsonString);
            JSONArray jsonArr = jsonOb.getJSONArray("streams");
            int streamCount = jsonArr.length();
            if (streamCount > 0) {
                for (int i = 0; i < streamCount; i++) {
                    JSONObject streamOb = jsonArr.getJSONObject(i);
                    if (streamOb.has("codec_type") && streamOb.getString("codec_type").equalsIgnoreCase("video")) {
                        // Seconds are scaled to milliseconds and truncated, for example 12.3456
                        // becomes 12345.
                        return (long) (streamOb.getDouble("duration") * 1000);
                    }
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        System.out.println("OUTPUT:" + jsonString);
        return 0;
    }

    public static int getAudioBitrate(final String path) {
        String jsonString = null;
        if (_cacheMediaInfos.containsKey(path))
            jsonString = _cacheMediaInfos.get(path);
        else {
            jsonString = Incredibletool.callVideoDetails(path);
            _cacheMediaInfos.clear();
            _cacheMediaInfos.put(path, jsonString);
        }
        try {
            JSONObject jsonOb = new JSONObject(jsonString);
            JSONArray jsonArr = jsonOb.getJSONArray("streams");
            int streamCount = jsonArr.length();
            if (streamCount > 0) {
                for (int i = 0; i < streamCount; i++) {
                    JSONObject streamOb = jsonArr.getJSONObject(i);
                    // Same lookup as getVideoBitrate, but it picks the first audio stream.
                    if (streamOb.has("codec_type") && streamOb.getString("codec_type").equalsIgnoreCase("audio")) {
                        return streamOb.getInt("bit_rate") / 1024;
                    }
                }
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        System.out.println("JSON:" + jsonString);
        return 0;
    }

    public static int command(final String[] cmd) {
        // A fresh instance is used, so the log level is always the default FULL here.
        return new Incredibletool().process(cmd);
    }

    public static String callVideoDetails(final String path) {

        // Requests quiet output in JSON covering the format and stream sections of the input.
        return mediaInfo(new String[]{
                "-v", "quiet",
                "-print_format", "json",
                "-show_format", "-show_streams", "-i",
                path});
    }

    public static native String mediaInfo(final String[] cmd);

    public native int run(int logLevel, String[] commands);


    public void setLogLevel(LogLevel level) {
        // Affects only later process calls on this instance.
        logLevel = level;
    }

    public int process(final String[] cmd) {
        // One extra slot is allocated so the arguments shift right by one, for example
        // {"-i","a.mp4"} becomes {"ffmpeg","-i","a.mp4"}. A null cmd throws here.
        String[] updatedCmd = new String[cmd.length + 1];
        updatedCmd[0] = "ffmpeg";
        System.arraycopy(cmd, 0, updatedCmd, 1, cmd.length);
        return run(logLevel.getValue(), updatedCmd);
    }
}
