/*
 * Lists the device's video albums that hold at least one video, once write access to external
 * storage is available. onCreate asks for access through requestPermission and loads at once when
 * it is already held. Otherwise the load is triggered later, either from
 * onRequestPermissionsResult or, after the user visited the app settings screen, from onResume
 * guarded by the requested flag. load fills mArrayList on a background executor and hands it to
 * the adapter on the UI thread.
 */
package incredible.apps.slowmotionvideo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import incredible.apps.slowmotionvideo.adapter.VideoViewAdapter;
import incredible.apps.slowmotionvideo.util.BackgroundExecutor;
import incredible.apps.slowmotionvideo.util.MediaLoaderUtils;
import incredible.apps.slowmotionvideo.util.PermissionUtil;
import incredible.apps.slowmotionvideo.util.ThemeUtils;
import incredible.apps.slowmotionvideo.util.UiThreadExecutor;

import java.util.ArrayList;
import java.util.List;

public class VideoAlbumActivity extends BaseActivity {
    private RecyclerView rvVertical;

    private VideoViewAdapter mAdapter;
    /**
     * Filled by the background task in load and then given to the adapter; the same list object is
     * cleared and refilled on each load.
     */
    private List<MediaLoaderUtils.AlbumItem> mArrayList = new ArrayList<>();
    /**
     * Set when the settings screen was opened from the disabled-permission dialog, so onResume
     * checks the permission once on return and then clears the flag.
     */
    private boolean requested=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Light or dark background, chosen by the app-wide VideoApp.isLight flag.
        findViewById(R.id.main_content).setBackgroundColor(VideoApp.isLight?0xffefefef:0xff040f1c);

        findViewById(R.id.action_back).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        setResult(RESULT_CANCELED);
                        onBackPressed();
                    }
                });

        rvVertical = (RecyclerView) findViewById(R.id.rvVertical);
        rvVertical.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        mAdapter = new VideoViewAdapter(this);
        rvVertical.setAdapter(mAdapter);

        // requestPermission returns true only when access is already usable; otherwise a prompt or
        // dialog is under way, and a no-permission message shows until load hides it.
        if (requestPermission(123)){
            load();
        }else {
            ((TextView) findViewById(R.id.empty_text)).setText(R.string.no_permission);
            findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onResume() {
        if (requested){
            // Loads only if access was actually granted in settings; the flag is cleared either
            // way, so later resumes don't load again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                load();
            }
            requested=false;
        }
        super.onResume();
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode and grantResults are not inspected; the current permission state decides, so
        // any permission result triggers a load while storage access is held.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            load();
        }
    }

    @SuppressLint("NewApi")
    public boolean requestPermission(final int requestCode) {
        // Before Android 6 permissions are granted at install time, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            //if not android 6
            return true;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            //if already granted
            return true;
        }else
        PermissionUtil.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtil.PermissionAskListener() {
            @Override
            public void onPermissionAsk() {
                // A first ask and a previous denial both show the system prompt with the caller's
                // requestCode; the answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        VideoAlbumActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }

            @Override
            public void onPermissionPreviouslyDenied() {
                ActivityCompat.requestPermissions(
                        VideoAlbumActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }

            @Override
            public void onPermissionDisabled() {
                // When the system will no longer prompt, the user is offered this app's details
                // settings page; requested is set only if that screen starts, and a failure to
                // open it is ignored.
                AlertDialog d = new AlertDialog.Builder(VideoAlbumActivity.this)
                        .setTitle(R.string.permission_title)
                        .setMessage(R.string.permission_message)
                        .setPositiveButton(R.string.permit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                    requested=true;
                                }catch (Exception e){}
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                d.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDialogWindowColor()));
                d.show();
            }

            @Override
            public void onPermissionGranted() {

            }
        });
        // False means access isn't held yet, whichever listener branch ran.
        return false;
    }
    private void load(){
        ((TextView) findViewById(R.id.empty_text)).setText(R.string.no_files);
        findViewById(R.id.empty_text).setVisibility(View.GONE);
        BackgroundExecutor.execute(new
                BackgroundExecutor.Task("", 0l, "") {
            @Override
            public void execute() {
                // Cleared first so that repeated loads from onCreate, the permission result and
                // onResume don't duplicate albums.
                mArrayList.clear();
                List<MediaLoaderUtils.AlbumItem> albums = MediaLoaderUtils.getInstance().getAlbumVideo(getApplicationContext());
                if (albums.size() > 0) {
                    for (MediaLoaderUtils.AlbumItem item : albums) {
                        // Each album's media is fetched separately by album id; albums with no
                        // media are dropped, and count mirrors the size of the kept list.
                        item.items = MediaLoaderUtils.getInstance().getMedias(getApplicationContext(), item.id);
                        if (item.items.size() > 0) {
                            item.count = item.items.size();
                            mArrayList.add(item);
                        }
                    }
                }
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        // Skipped when the activity is finishing, so the result is never applied
                        // to a closing screen.
                        if (!isFinishing()){
                            if (mArrayList.size()==0)
                                findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
                            findViewById(R.id.loading_progress).setVisibility(View.GONE);
                            mAdapter.setList(mArrayList);
                        }

                    }
                }, 0l);
            }
        });
    }
}
