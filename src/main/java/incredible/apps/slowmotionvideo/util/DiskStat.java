package incredible.apps.slowmotionvideo.util;

public class DiskStat {
    /**
     * Whether the volume of the output folder has bytes available to the app. File.getUsableSpace
     * asks statvfs, as StatFs.getAvailableBytes does.
     */
    public static boolean hasFreeStorage(long bytes) {
        return Utils.getOutputFolder().getUsableSpace() >= bytes;
    }
}
