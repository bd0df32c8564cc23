package incredible.apps.slowmotionvideo;

import android.os.Bundle;

import incredible.apps.slowmotionvideo.util.MediaLoaderUtils;
import incredible.apps.slowmotionvideo.util.OptionDialog;

import java.util.List;

/**
 * Every video of one album (extras "_id", its bucket id, and "_title", its name). A tap opens
 * OptionDialog for that video.
 */
public class FileListActivity extends OutputActivity {

    private long mAlbumId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mAlbumId = getIntent().getLongExtra("_id", 0L);
        // OutputActivity shows getTitle() in its title view, so the title is set before it runs.
        setTitle(getIntent().getStringExtra(MainActivity._EXTRA_TITLE));
        super.onCreate(savedInstanceState);
    }

    @Override
    protected List<MediaLoaderUtils.MediaItem> onBackground() {
        return MediaLoaderUtils.getInstance().getMedias(getApplicationContext(), mAlbumId);
    }

    @Override
    protected void onListClickAt(int pos) {
        new OptionDialog(this, mAdapter.getItem(pos)).show();
    }
}
