package incredible.apps.slowmotionvideo;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import incredible.apps.slowmotionvideo.util.ThemeUtils;

/**
 * Base of the app's screens. It applies the stored theme in onCreate, so a subclass that calls
 * super.onCreate before setContentView inflates its views in that theme.
 */
public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);
    }
}
