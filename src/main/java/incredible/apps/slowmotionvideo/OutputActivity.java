/*
 * Full list screen for output videos. reload clears the adapter, resolves the output folder's
 * files to MediaItems on a background thread and adds them on the UI thread. Each row shows name,
 * size, duration and a Picasso thumbnail. Tapping a row opens VideoPlayerActivity with the file
 * path, and the row's more button offers open, share, open-with and delete. Delete removes the
 * file, asks the media scanner to rescan its path and reloads the list.
 */
package incredible.apps.slowmotionvideo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import incredible.apps.slowmotionvideo.adapter.MediaAdapter;
import incredible.apps.slowmotionvideo.util.BackgroundExecutor;
import incredible.apps.slowmotionvideo.util.MediaLoaderUtils;
import incredible.apps.slowmotionvideo.util.ThemeUtils;
import incredible.apps.slowmotionvideo.util.UiThreadExecutor;
import incredible.apps.slowmotionvideo.util.Utils;
import incredible.apps.slowmotionvideo.util.VideoRequestHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OutputActivity extends FragmentActivity {

    /**
     * Positions passed to onListClickAt index this adapter's current contents.
     */
    protected MediaAdapter<MediaLoaderUtils.MediaItem> mAdapter;
    private ListView mListView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_output);

        TextView tvTitle = (TextView) findViewById(R.id.title_list);
        tvTitle.setText(getTitle());

        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // MainActivity reloads its strip on any result other than a recording, so
                // cancelling here still refreshes it after deletions.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mListView = (ListView) findViewById(R.id.listview);

        mAdapter = initAdapter();
        mListView.setAdapter(mAdapter);

        // getView also sets a click listener on each row that calls the same method, so either
        // path opens the same item.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onListClickAt(position);
            }
        });
        reload();
    }

    public void reload() {
        // Clearing first removes stale rows at once while the new scan runs.
        mAdapter.clear();
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                final List<MediaLoaderUtils.MediaItem> pathVideos = onBackground();
                UiThreadExecutor.runTask("", new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.loading_progress).setVisibility(View.GONE);
                        // An empty folder shows the empty text instead of adding rows.
                        if (pathVideos.size() == 0)
                            findViewById(R.id.empty_text).setVisibility(View.VISIBLE);
                        else
                            mAdapter.addAll(pathVideos);
                        mAdapter.notifyDataSetChanged();
                    }
                }, 0L);
            }
        });
    }

    /**
     * Runs on the background thread. It scans the same folder as MainActivity.loadOutput but does
     * not reverse, so rows follow listFiles order. Entries getMediaItem cannot resolve are
     * skipped.
     */
    protected List<MediaLoaderUtils.MediaItem> onBackground() {
        File outputFolder = Utils.getOutputFolder();
        List<MediaLoaderUtils.MediaItem> list = new ArrayList<MediaLoaderUtils.MediaItem>();
        for (File file : outputFolder.listFiles()) {
            MediaLoaderUtils.MediaItem item = MediaLoaderUtils.getMediaItem(getApplicationContext(),
                    file.getAbsolutePath());
            if (item != null)
                list.add(item);
        }
        return list;
    }


    private MediaAdapter<MediaLoaderUtils.MediaItem> initAdapter() {
        // super.getView supplies the adapter_output row. Listeners are set again on every bind
        // because row views are recycled, and each captures the current position and item.
        return new MediaAdapter<MediaLoaderUtils.MediaItem>(this, R.layout.adapter_output) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                final MediaLoaderUtils.MediaItem mediaFile = getItem(position);

                ((TextView) v.findViewById(R.id.title)).setText(mediaFile.name);
                ((TextView) v.findViewById(R.id.size)).setText(mediaFile.size);
                ((TextView) v.findViewById(R.id.duration)).setText(mediaFile.duration);

                v.findViewById(R.id.btn_more).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMoreClickAt(mediaFile, v, position);
                    }
                });

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onListClickAt(position);
                    }
                });

                // Loads a URI of the form scheme:path built from VideoRequestHandler.SCHEME_VIDEO.
                // fit() sizes the image to the ImageView, and video_thumb shows while loading and
                // on error.
                Picasso.with(getApplicationContext())
                        .load(VideoRequestHandler.SCHEME_VIDEO + ":" + mediaFile
                                .path)
                        .fit()
                        .placeholder(R.drawable.video_thumb)
                        .error(R.drawable.video_thumb)
                        .into((ImageView) v.findViewById(R.id.output_thumb));

                return v;
            }
        };
    }

    public void onMoreClickAt(final MediaLoaderUtils.MediaItem mediaItem, View v, final int pos) {
        // The popup is anchored to the tapped more button.
        PopupMenu popup = new PopupMenu(OutputActivity.this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_option, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_open:
                        onListClickAt(pos);
                        break;
                    case R.id.menu_open_share:
                        try {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("video/*");
                            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mediaItem.path)));
                            startActivity(Intent.createChooser(share, getResources().getString(R.string.share_via)));
                        } catch (Exception ex) {
                        }
                        break;
                    case R.id.menu_open_with:
                        try {
                            Intent sharingIntent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(mediaItem.path)));
                            sharingIntent.setDataAndType(Uri.fromFile(new File(mediaItem.path)), "video/*");
                            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.open_with)));
                        } catch (Exception ex) {
                        }
                        break;
                    case R.id.menu_open_delete:
                        final AlertDialog dialog = new AlertDialog.Builder(OutputActivity.this)
                                .setTitle(R.string.dialog_title_delete)
                                .setMessage(R.string.dialog_msg_delete)
                                .setPositiveButton(android.R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The delete goes ahead only if the file exists and
                                                // delete() returns true. The rescan then lets the
                                                // media store drop its entry, and reload rebuilds
                                                // the list; a failed delete changes nothing.
                                                File file = new File(mediaItem.path);
                                                if (file.exists()) {
                                                    if (file.delete()) {
                                                        MediaScannerConnection.scanFile(OutputActivity.this,
                                                                new String[]{file.getAbsolutePath()}, null, null);
                                                        reload();
                                                    }
                                                }
                                            }
                                        }
                                )
                                .setNegativeButton(android.R.string.no, null).create();
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDialogWindowColor()));
                        dialog.show();
                        break;
                }
                // Returns true for every menu item, marking the click as handled.
                return true;
            }
        });
        popup.show(); //showing popup menu
    }

    /**
     * Uses MainActivity's extra keys so the player receives the path of the item at pos.
     */
    protected void onListClickAt(int pos) {
        startActivity(new Intent(OutputActivity.this, VideoPlayerActivity.class)
                .putExtra(MainActivity._EXTRA_ISVIDEO, true)
                .putExtra(MainActivity._EXTRA_FILE_PATH, mAdapter.getItem(pos).path));

    }

}
