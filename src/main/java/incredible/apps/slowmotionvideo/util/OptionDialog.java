package incredible.apps.slowmotionvideo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import incredible.apps.slowmotionvideo.MainActivity;
import incredible.apps.slowmotionvideo.R;
import incredible.apps.slowmotionvideo.SlowMotionVideoActivity;
import incredible.apps.slowmotionvideo.TrimSlowVideoActivity;

/**
 * Asks what to do with one video: change the speed of the whole of it (SlowMotionVideoActivity)
 * or of a range (TrimSlowVideoActivity). Both get the video's path and duration.
 */
public class OptionDialog {

    /** Request code of the editor started from here, so that the caller's onActivityResult runs on the way back. */
    public static final int REQUEST_EDIT = 14;

    private final Activity mActivity;
    private final MediaLoaderUtils.MediaItem mItem;

    public OptionDialog(Activity activity, MediaLoaderUtils.MediaItem item) {
        mActivity = activity;
        mItem = item;
    }

    public void show() {
        CharSequence[] options = {
                mActivity.getString(R.string.option_whole),
                mActivity.getString(R.string.option_trim)
        };
        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(mItem.name)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Class<?> target = which == 0 ? SlowMotionVideoActivity.class : TrimSlowVideoActivity.class;
                        mActivity.startActivityForResult(new Intent(mActivity, target)
                                .putExtra(MainActivity._EXTRA_FILE_PATH, mItem.path)
                                .putExtra(MainActivity._EXTRA_DURATION, mItem.dur), REQUEST_EDIT);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDialogWindowColor()));
        dialog.show();
    }
}
