/*
 * Checks that PermissionUtil.checkPermission reports a permission whose rationale should be shown
 * as previously denied, and as granted once the app holds it.
 */
package incredible.apps.slowmotionvideo.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {
    private static final String PERM = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String check() {
        // A one-slot array lets the anonymous listener record which callback ran; it stays null if
        // checkPermission calls none before returning.
        final String[] seen = {null};
        PermissionUtil.checkPermission(activity, PERM, new PermissionUtil.PermissionAskListener() {
            public void onPermissionAsk() { seen[0] = "ask"; }
            public void onPermissionPreviouslyDenied() { seen[0] = "denied"; }
            public void onPermissionDisabled() { seen[0] = "disabled"; }
            public void onPermissionGranted() { seen[0] = "granted"; }
        });
        return seen[0];
    }

    @Test
    public void rationaleThenGrant() {
        // With the first-ask flag passed as false and the rationale requested, the check must take
        // the previously-denied branch rather than ask.
        PermissionUtil.firstTimeAskingPermission(activity, PERM, false);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERM, true);
        assertEquals("denied", check());
        shadowOf(activity.getApplication()).grantPermissions(PERM);
        assertEquals("granted", check());
    }
}
