/*
 * Process-wide setup: it loads theme preferences, installs a Picasso singleton with two extra
 * request handlers and installs a CustomExceptionHandler given the path of a "Crash" directory. It
 * also constructs Incredibletool. isLight is read by screens such as VideoAlbumActivity to pick
 * their colors.
 */
package incredible.apps.slowmotionvideo;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.squareup.picasso.Picasso;

import incredible.apps.slowmotionvideo.util.LargeVideoRequestHandler;
import incredible.apps.slowmotionvideo.util.ThemeUtils;
import incredible.apps.slowmotionvideo.util.VideoRequestHandler;
import incredible.inclib.processvideo.Incredibletool;

import java.io.File;

public class VideoApp extends Application {
    public static boolean canSupport = true;
    public static boolean isLight=true;
    @Override
    public void onCreate() {
        super.onCreate();
        ThemeUtils.initPref(this.getApplicationContext());
        Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
        builder.addRequestHandler(new VideoRequestHandler());
        builder.addRequestHandler(new LargeVideoRequestHandler());
        // Must run before anything obtains the default Picasso instance, or Picasso refuses to
        // replace it.
        Picasso.setSingletonInstance(builder.build());


        try{
            File root = null;
            // External storage is used only when write permission is already held; otherwise the
            // app's private files directory is used.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                root = Environment.getExternalStorageDirectory();
            }else {
                root = getFilesDir();
            }
            File dir = new File(root,"Crash");
            if (!dir.exists()){
                dir.mkdirs();
            }
            // The instanceof check avoids installing a second handler of the same type over an
            // existing one.
            if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getApplicationContext(), dir.getAbsolutePath(), ""));
            }
        }catch (Exception e){}

        // instance is discarded; created for its initialization side effects
        new Incredibletool();

    }
}
