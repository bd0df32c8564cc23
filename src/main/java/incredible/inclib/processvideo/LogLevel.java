package incredible.inclib.processvideo;

/**
 * Log level handed to the native tool. The value is FFmpeg's av_log level; FULL is
 * AV_LOG_INFO (32), what the ffmpeg program logs by default.
 */
public enum LogLevel {
    FULL(32);

    private final int value;

    LogLevel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
