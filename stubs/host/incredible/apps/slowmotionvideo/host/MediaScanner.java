// Stand-in for the device's media scanner service behind MediaScannerConnection.scanFile (a shadow
// that robolectric.properties names, in place of Robolectric's, which only records the paths): each
// path is scanned by the media store, as MediaStore.scanFile asks it ("scan_file"), and the caller's
// listener gets the path's URI.
package incredible.apps.slowmotionvideo.host;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class MediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            Uri uri = context.getContentResolver().call(Uri.parse("content://media"), "scan_file", path, null)
                    .getParcelable(Intent.EXTRA_STREAM);
            if (callback != null)
                callback.onScanCompleted(path, uri);
        }
    }
}
