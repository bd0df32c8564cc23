/*
 * Lets Picasso load a video frame as a bitmap: canHandleRequest claims any uri whose scheme is
 * video, and load builds the thumbnail from the path that follows the scheme.
 */
package incredible.apps.slowmotionvideo.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * Small thumbnails for "video:" + path, as LargeVideoRequestHandler gives large ones for its own
 * scheme.
 */
public class VideoRequestHandler extends RequestHandler {

    public static String SCHEME_VIDEO = "video";

    @Override
    public boolean canHandleRequest(Request data) {
        return SCHEME_VIDEO.equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        // "video:/sdcard/a.mp4" gives "/sdcard/a.mp4".
        Bitmap bm = ThumbnailUtils.createVideoThumbnail(data.uri.getSchemeSpecificPart(),
                MediaStore.Video.Thumbnails.MINI_KIND);
        // The frame is read from a file on the device, so DISK is reported to Picasso as its
        // source.
        return new Result(bm, Picasso.LoadedFrom.DISK);
    }
}
