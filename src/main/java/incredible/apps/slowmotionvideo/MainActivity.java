/*
 * Home screen that launches three actions (pick a video, record one with a camera app, or open the
 * full output list) and shows a horizontal strip of existing output videos. Each action first
 * calls requestPermission with its own code (124, 126 or 127). If storage write permission is
 * missing, the action stops, and onRequestPermissionsResult re-runs that same action once the
 * permission is granted. A recorded video is resolved to a MediaItem and shown in an OptionDialog.
 * Any other activity result calls reload, which scans the output folder off the UI thread and
 * swaps the results into mArrayList on the UI thread.
 */
package incredible.apps.slowmotionvideo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import incredible.apps.slowmotionvideo.adapter.AlbumViewAdapter;
import incredible.apps.slowmotionvideo.util.BackgroundExecutor;
import incredible.apps.slowmotionvideo.util.MediaLoaderUtils;
import incredible.apps.slowmotionvideo.util.OptionDialog;
import incredible.apps.slowmotionvideo.util.PermissionUtil;
import incredible.apps.slowmotionvideo.util.ThemeUtils;
import incredible.apps.slowmotionvideo.util.UiThreadExecutor;
import incredible.apps.slowmotionvideo.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainActivity extends BaseActivity {
    /**
     * Intent extra keys shared with other screens; OutputActivity uses _EXTRA_ISVIDEO and
     * _EXTRA_FILE_PATH when it opens the video player.
     */
    public static final String _EXTRA_TITLE = "_title";
    public static final String _EXTRA_ISVIDEO = "is_video";
    public static final String _EXTRA_FILE_PATH = "result_file";
    public static final String _EXTRA_DURATION = "duration";

    /**
     * startActivityForResult codes. Only _REQUEST_RECORD_VIDEO is checked in onActivityResult;
     * results for the other two fall through to reload. They are kept apart from the permission
     * codes 124, 126 and 127.
     */
    private static final int _REQUEST_PICK_VIDEO = 12;
    private static final int _REQUEST_RECORD_VIDEO = 11;

    private static final int _REQUEST_OUTPUT = 13;

    private TextView tvTitle;
    private RecyclerView rvHorizontal;

    private Button btnMore;

    private AlbumViewAdapter itemListDataAdapter;

    /**
     * The strip adapter is built over this list. reload clears and refills this same instance
     * rather than assigning a new list, then notifies that adapter.
     */
    private List<MediaLoaderUtils.MediaItem> mArrayList = new ArrayList<MediaLoaderUtils.MediaItem>();


    /**
     * Does nothing when no installed app handles ACTION_VIDEO_CAPTURE. When Utils supplies a Uri,
     * the capture app writes there and is granted read access to it. Without EXTRA_OUTPUT, the
     * capture app picks the location and returns the content Uri in the result data.
     */
    private void dispatchTakeVideoIntent() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            Uri videoPath = Utils.getTempUriForCapture(getApplicationContext());
            if (videoPath != null) {
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoPath)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivityForResult(takeVideoIntent, _REQUEST_RECORD_VIDEO);
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The background colour follows VideoApp.isLight: one value for the light theme, the other
        // for the dark theme.
        findViewById(R.id.main_content).setBackgroundColor(VideoApp.isLight ? 0xfffefaf0 : 0xff040f1c);
        ImageView actionThemeIcon = (ImageView) findViewById(R.id.action_theme);

        findViewById(R.id.action_theme).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ThemeUtils.show(MainActivity.this);
            }
        });

        // Binds the strip views and creates itemListDataAdapter. It must run before any call to
        // reload, because reload dereferences the adapter.
        reloadOutPut();

        // The translucent status bar flag exists only from KitKat onwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, true);
        }
        actionThemeIcon.setColorFilter(ThemeUtils.fetchAccentColor(this), PorterDuff.Mode.SRC_ATOP);

        final View view = findViewById(android.R.id.content);
        // Waits for the first layout pass so the content view has real width and height. The
        // listener removes itself, so the effect image is tinted and sized to fill the content
        // view exactly once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                ImageView imageEffect = (ImageView) findViewById(R.id.image_effect);
                imageEffect.setColorFilter(ThemeUtils.adjustHue());
                imageEffect.setLayoutParams(new FrameLayout.LayoutParams(view.getWidth(), view.getHeight()));
            }
        });

    }

    /**
     * Sets or clears only the given bits and leaves other window flags untouched. For example,
     * on=true ORs bits into flags, while on=false ANDs flags with ~bits. setAttributes applies the
     * change.
     */
    private void setWindowFlag(final int bits, boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * The view argument must stay unused, because onRequestPermissionsResult calls this method
     * with null after a grant.
     */
    public void onSelectVideo(View view) {
        if (!requestPermission(124)) return;
        startActivityForResult(new Intent(MainActivity.this, VideoAlbumActivity.class)
                        .putExtra(_EXTRA_ISVIDEO, true),
                _REQUEST_PICK_VIDEO);
    }

    /**
     * Same permission pattern as onSelectVideo, with code 126 routing back here after a grant.
     */
    public void onTakVideo(View view) {
        if (!requestPermission(126)) return;
        dispatchTakeVideoIntent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A recorded video arrives in one of two ways: as a Uri in the result data, or, when the
        // data carries none, in the capture file from Utils.getCaptureVideo. A cancelled recording
        // fails the RESULT_OK test and goes to reload.
        if (requestCode == _REQUEST_RECORD_VIDEO && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    MediaLoaderUtils.MediaItem item = MediaLoaderUtils.getMediaItem(getApplicationContext(), uri);
                    if (item != null) {
                        new OptionDialog(this, item).show();
                    }
                }
            } else {
                final File videoFile = Utils.getCaptureVideo(this);
                if (videoFile != null) {
                    MediaLoaderUtils.MediaItem item = MediaLoaderUtils.getMediaItem(getApplicationContext(), videoFile.getAbsolutePath());
                    if (item != null) {
                        new OptionDialog(this, item).show();
                    } else {
                        // Not found in the media store, read the file directly
                        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
                            @Override
                            public void execute() {
                                // The direct file read runs on the background thread; the dialog
                                // must be created on the UI thread, hence runTask.
                                final MediaLoaderUtils.MediaItem item = MediaLoaderUtils.getMediaItemNoDb(getApplicationContext(), videoFile);
                                if (item != null)
                                    UiThreadExecutor.runTask("", new Runnable() {
                                        @Override
                                        public void run() {
                                            new OptionDialog(MainActivity.this, item).show();
                                        }
                                    }, 0L);
                            }
                        });
                    }
                }
            }
        } else {
            // Returning from the album or output screens, or from a cancelled recording, refreshes
            // the strip, so added or deleted files show up.
            reload();
        }
    }

    /**
     * Same permission pattern as onSelectVideo, with code 127.
     */
    public void onOutput(View view) {
        if (!requestPermission(127)) return;
        startActivityForResult(new Intent(MainActivity.this, OutputActivity.class), _REQUEST_OUTPUT);

    }

    /**
     * Returns true when the caller may proceed now: either the Android version is below M, where
     * runtime permissions do not exist, or write access is already granted. Otherwise it starts
     * the ask flow and returns false. The caller then aborts, and the action continues in
     * onRequestPermissionsResult under the same requestCode.
     */
    @SuppressLint("NewApi")
    public boolean requestPermission(final int requestCode) {
        // Marshmallow+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        PermissionUtil.checkPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new PermissionUtil.PermissionAskListener() {

                    @Override
                    public void onPermissionAsk() {
                        ActivityCompat.requestPermissions(
                                MainActivity.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode
                        );

                    }

                    @Override
                    public void onPermissionPreviouslyDenied() {
                        ActivityCompat.requestPermissions(
                                MainActivity.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode
                        );

                    }

                    // When PermissionUtil reports the permission as disabled, no system prompt is
                    // shown. A dialog instead offers this app's details page in system settings,
                    // and nothing re-runs the action afterwards.
                    @Override
                    public void onPermissionDisabled() {
                        //show popup to go to settings
                        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.permission_title).setMessage(R.string
                                .permission_message).setPositiveButton(R.string.permit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any exception from opening the settings page is swallowed, so
                                // the dialog simply closes.
                                try {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                                    startActivity(intent);
                                } catch (Exception e) {
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, null).create();
                        // The window tint is applied after create(), which builds the dialog's
                        // window, and before show().
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDialogWindowColor()));
                        dialog.show();
                    }

                    @Override
                    public void onPermissionGranted() {
                    }
                });

        // False tells every caller to return without performing its action.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Records false through PermissionUtil.firstTimeAskingPermission for every permission in
        // this request, whatever the user answered.
        for (String thisPermission : permissions) {
            PermissionUtil.firstTimeAskingPermission(this, thisPermission, false);
        }

        // Codes above 123 are this activity's own permission codes. For example, tapping record
        // without permission asks under 126; after the user allows it, this calls
        // onTakVideo(null), requestPermission(126) now returns true, and dispatchTakeVideoIntent
        // runs.
        if (requestCode > 123 &&
                ContextCompat.checkSelfPermission(MainActivity.this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 124)
                onSelectVideo(null);
            else if (requestCode == 126)
                onTakVideo(null);
            else if (requestCode == 127)
                onOutput(null);
        }
    }

    /**
     * Tries the market: scheme first. If no app handles it, startActivity throws and the web store
     * URL is opened instead.
     */
    public void onRate(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    public void onShare(View view) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            // The shared text is the app_share string followed by the package name and a closing
            // quote character.
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_share)
                    + getPackageName() + "\"");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
        } catch (Exception ex) {

        }
    }

    public void onInfo(View view) {
        startActivity(new Intent(MainActivity.this, InfoActivity.class));
    }

    /**
     * Sets up the strip as a horizontal list. The More button stays hidden until reload finds more
     * than three items; when tapped it goes through onOutput and its permission check. Ends with
     * the first reload.
     */
    private void reloadOutPut() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        rvHorizontal = (RecyclerView) findViewById(R.id.rvHorizontal);
        btnMore = (Button) findViewById(R.id.btnMore);

        tvTitle.setText(R.string.output);
        itemListDataAdapter = new AlbumViewAdapter(this, mArrayList);

        rvHorizontal.setHasFixedSize(true);
        rvHorizontal.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvHorizontal.setAdapter(itemListDataAdapter);
        // The horizontal list takes no part in nested scrolling with its parent.
        ViewCompat.setNestedScrollingEnabled(rvHorizontal, false);
        btnMore.setVisibility(View.INVISIBLE);

        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOutput(v);
            }
        });

        reload();
    }

    /**
     * Without write permission, the strip shows the no_permission message and the folder is not
     * scanned; mArrayList keeps whatever it already holds.
     */
    public void reload() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            itemListDataAdapter.setEmptyMessage(R.string.no_permission);
            return;
        }
        itemListDataAdapter.setEmptyMessage(R.string.no_output);
        // Loaded on a background thread; the adapter's list is replaced and the adapter notified
        // only on the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                final List<MediaLoaderUtils.MediaItem> loaded = loadOutput();
                // File.listFiles guarantees no order, so the strip shows the directory listing
                // reversed rather than sorted.
                Collections.reverse(loaded);
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        // Skips touching views and the list if the activity is finishing by the
                        // time loading ends.
                        if (!isFinishing()) {
                            mArrayList.clear();
                            mArrayList.addAll(loaded);
                            // With five items the button becomes visible; with three or fewer it
                            // stays INVISIBLE, which keeps its layout space.
                            btnMore.setVisibility(mArrayList.size() > 3 ? View.VISIBLE : View.INVISIBLE);
                            itemListDataAdapter.notifyDataSetChanged();
                        }
                    }
                }, 0L);
            }
        });

    }


    /**
     * Runs on the background thread started by reload. Each entry in the output folder is looked
     * up by absolute path through MediaLoaderUtils.getMediaItem, and any entry returning null is
     * left out.
     */
    protected List<MediaLoaderUtils.MediaItem> loadOutput() {
        File outputFolder = Utils.getOutputFolder();
        List<MediaLoaderUtils.MediaItem> list = new ArrayList<MediaLoaderUtils.MediaItem>();
        for (File file : outputFolder.listFiles()) {
            System.out.println("file:" + file.getAbsolutePath());
            MediaLoaderUtils.MediaItem item = MediaLoaderUtils.getMediaItem(getApplicationContext(),
                    file.getAbsolutePath());
            if (item != null)
                list.add(item);
        }
        return list;
    }
}
