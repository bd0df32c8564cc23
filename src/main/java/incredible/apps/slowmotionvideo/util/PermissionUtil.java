package incredible.apps.slowmotionvideo.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Tells which of four states a runtime permission is in, through PermissionAskListener.
 */
public class PermissionUtil {

    private static final String PREFS = "_permission_pref";

    public interface PermissionAskListener {
        /** Never asked yet. */
        void onPermissionAsk();

        /** Refused before; the system says a rationale should be shown. */
        void onPermissionPreviouslyDenied();

        /** Refused for good: only the settings screen can grant it. */
        void onPermissionDisabled();

        void onPermissionGranted();
    }

    /**
     * A first ask clears the first-time flag itself, so a later refusal without a rationale reads
     * as refused for good, whichever screen asked.
     */
    public static void checkPermission(Activity activity, String permission, PermissionAskListener listener) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            listener.onPermissionPreviouslyDenied();
        } else if (isFirstTimeAskingPermission(activity, permission)) {
            firstTimeAskingPermission(activity, permission, false);
            listener.onPermissionAsk();
        } else {
            listener.onPermissionDisabled();
        }
    }

    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(permission, isFirstTime).apply();
    }

    private static boolean isFirstTimeAskingPermission(Context context, String permission) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(permission, true);
    }
}
