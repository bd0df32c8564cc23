/*
 * Fills the info screen in onCreate: the layout is inflated after BaseActivity sets the theme, the
 * back button finishes the activity, and the version comes from the package manager.
 */
package incredible.apps.slowmotionvideo;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The app's info screen: its name and version, with a back action.
 */
public class InfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Left empty if this package is not found, so the label still shows, only without a
        // number.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView) findViewById(R.id.info_version)).setText(getString(R.string.version, version));
    }
}
