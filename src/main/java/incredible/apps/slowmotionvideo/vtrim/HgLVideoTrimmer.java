/*
 * Shows a video preview with two seek bars whose progress values are millisecond positions for the
 * range start and end, plus a speed group, a mute box and an output name field. A save request
 * becomes calls on an OnTrimVideoListener. init must run after construction to wire the listeners
 * and pick the default speed. setVideoURI fills in the name and loads the video. setMaxDuration
 * and setMediaMeta, posted to the main looper, supply the range and the bitrates that
 * onSaveRequested needs. Because the bars hold milliseconds, their progress feeds seekTo and the
 * time label directly.
 */
package incredible.apps.slowmotionvideo.vtrim;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import incredible.apps.slowmotionvideo.R;
import incredible.apps.slowmotionvideo.util.MediaMeta;
import incredible.apps.slowmotionvideo.util.Utils;

import java.io.File;

/**
 * Video preview with a start and end bar over the video's length, a speed, mute and the output's
 * name. On save it hands the chosen range to its OnTrimVideoListener: the whole video goes to
 * onFullReverse, a part to onTrimStarted and then start.
 */
public class HgLVideoTrimmer extends FrameLayout {

    /**
     * onSaveRequested calls either onFullReverse, whose return value it ignores, or onTrimStarted,
     * and then calls start only when onTrimStarted returns true.
     */
    public interface OnTrimVideoListener {
        /** Sizes are the output's and the trimmed temp file's expected bytes; false stops the save. */
        boolean onTrimStarted(String output, long msec, int speedPos, long outputSize, long trimmedSize);

        boolean onFullReverse(String output, String outputTitle, int speedPos, long outputSize, boolean toMute);

        /**
         * Receives the localized load-error text when the VideoView reports a playback error.
         */
        void onError(String error);

        /**
         * startTime and endTime are the range bars' millisecond progress values at the moment of
         * the save.
         */
        void start(String output, int speedPos, int startTime, int endTime, boolean toMute);
    }

    private VideoView mVideoView;
    private ImageView mPlayView;
    private TextView mInfo;
    private SeekBar mStartBar, mEndBar;
    private RadioGroup mSpeedGroup;
    private CheckBox mCheckMute;
    private EditText mEditText;

    /**
     * Null until setOnTrimVideoListener runs and again after destroy. It must be set before
     * onSaveRequested, which calls it without a null check.
     */
    private OnTrimVideoListener mListener;
    /**
     * Null until the posted setMediaMeta runnable runs; onSaveRequested does nothing while it is
     * null.
     */
    private MediaMeta mMediaMeta;
    /**
     * The video's length in ms. A save whose range runs from 0 to exactly this value counts as the
     * whole video.
     */
    private int mDuration;
    /**
     * Both the output file and its name are resolved against this path, so setVideoURI must run
     * before any save.
     */
    private String mInputPath;
    /** setMediaMeta and setMaxDuration come from a worker thread; views change only here. */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public HgLVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is attached to this view, so the findViewById calls below find its children.
        LayoutInflater.from(context).inflate(R.layout.view_trimmer, this, true);
        mVideoView = (VideoView) findViewById(R.id.trim_video);
        mPlayView = (ImageView) findViewById(R.id.trim_play);
        mInfo = (TextView) findViewById(R.id.trim_info);
        mStartBar = (SeekBar) findViewById(R.id.trim_start);
        mEndBar = (SeekBar) findViewById(R.id.trim_end);
        mSpeedGroup = (RadioGroup) findViewById(R.id.trim_speed);
        mCheckMute = (CheckBox) findViewById(R.id.trim_mute);
        mEditText = (EditText) findViewById(R.id.trim_name);
    }

    public void init() {
        // Position 2 is "Normal" (1.0x).
        mSpeedGroup.check(mSpeedGroup.getChildAt(2).getId());

        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The start never passes the end: the other bar is pushed along.
                if (bar == mStartBar && progress > mEndBar.getProgress())
                    mEndBar.setProgress(progress);
                else if (bar == mEndBar && progress < mStartBar.getProgress())
                    mStartBar.setProgress(progress);
                // Only user drags move the preview. Programmatic changes, such as the pushed bar
                // or setMaxDuration, leave it where it is.
                if (fromUser)
                    mVideoView.seekTo(progress);
                // This also runs for the pushed bar's own callback, so the label always shows both
                // bars' current values.
                updateInfo();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Playback pauses while a bar is dragged, so the preview stays on the seek
                // position.
                pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        mStartBar.setOnSeekBarChangeListener(rangeListener);
        mEndBar.setOnSeekBarChangeListener(rangeListener);

        OnClickListener playPause = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    pause();
                } else {
                    // Playback starts from the range's start when outside the range.
                    int pos = mVideoView.getCurrentPosition();
                    // Example: with a range of 500 to 1500, a position of 1500 (the end has been
                    // reached) restarts playback from 500, while 800 resumes in place.
                    if (pos < mStartBar.getProgress() || pos >= mEndBar.getProgress())
                        mVideoView.seekTo(mStartBar.getProgress());
                    mPlayView.setVisibility(View.GONE);
                    mVideoView.start();
                }
            }
        };
        mPlayView.setOnClickListener(playPause);
        // Tapping anywhere on the video frame toggles playback just like the play icon.
        findViewById(R.id.trim_video_frame).setOnClickListener(playPause);

        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mListener != null)
                    mListener.onError(getContext().getString(R.string.error_load_video));
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The play icon comes back when playback runs to the end of the video.
                mPlayView.setVisibility(View.VISIBLE);
            }
        });
        // Fills the label from the bars' initial values until setMaxDuration sets the real range.
        updateInfo();
    }

    public void setVideoURI(Uri uri) {
        // The URI's path is used as a plain file path, both for the retriever and for naming the
        // output.
        mInputPath = uri.getPath();
        // Named as SlowMotionVideoActivity names its output: the video's title, else its file name.
        String title = null;
        // If the retriever fails, title stays null and the file name is used instead.
        try {
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            retr.setDataSource(mInputPath);
            title = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            retr.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (title == null)
            title = Utils.getBaseName(new File(mInputPath).getName());
        mEditText.setText(Utils.getOutputFileName(title));
        // The name set just above must already be in the field, because getOutputFile reads it
        // back. The field then takes the base name of the file that Utils.getOutputFile returns
        // for that name.
        mEditText.setText(Utils.getBaseName(new File(getOutputFile(".mp4")).getName()));
        mVideoView.setVideoURI(uri);
    }

    public void setVideoInformationVisibility(boolean visible) {
        mInfo.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        mListener = listener;
    }

    public void setMediaMeta(final MediaMeta meta) {
        // Posted, so the field changes on the main thread in queue order with setMaxDuration's
        // update.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mMediaMeta = meta;
            }
        });
    }

    /** The range becomes the whole video. */
    public void setMaxDuration(final int ms) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // setMax comes before setProgress because SeekBar clamps progress to its max;
                // setting the end to ms first would cut it to the old max.
                mDuration = ms;
                mStartBar.setMax(ms);
                mEndBar.setMax(ms);
                // Start goes to 0 first, so setting the end to ms never makes the range listener
                // push the start along.
                mStartBar.setProgress(0);
                mEndBar.setProgress(ms);
                // Called directly because setProgress fires the listener only when the value
                // changes, for example when the same duration is set twice.
                updateInfo();
            }
        });
    }

    public void onSaveRequested() {
        // Nothing to save before the probe has given the range and the bitrates.
        if (mMediaMeta == null)
            return;
        // Playback stops before the bar positions are read and the save begins.
        pause();
        int start = mStartBar.getProgress();
        int end = mEndBar.getProgress();
        // The range length in ms; for example, bars at 500 and 1500 give 1000.
        long range = end - start;
        // The index of the checked button among the group's children, counted the same way as
        // init's position 2 for Normal.
        int speedPos = mSpeedGroup.indexOfChild(findViewById(mSpeedGroup.getCheckedRadioButtonId()));
        boolean mute = mCheckMute.isChecked();
        // A muted output carries no audio, so only the video bitrate feeds the estimates.
        int bitrate = mute ? mMediaMeta.videoBitrate : mMediaMeta.fileBitrate;
        // The output is estimated at the chosen speed. The trimmed temp file is estimated at
        // position 2, the normal speed.
        long expectedSize = MediaMeta.predictExpectedSize(0, speedPos, bitrate, range);
        long trimmedSize = MediaMeta.predictExpectedSize(0, 2, bitrate, range);
        String output = getOutputFile(".mp4");
        String title = Utils.getBaseName(new File(output).getName());
        // Example: with a duration of 2000, bars at 0 and 2000 take the whole-video path. Bars at
        // 500 and 1500 go through onTrimStarted, which can stop the save by returning false.
        if (start == 0 && end == mDuration) {
            mListener.onFullReverse(output, title, speedPos, expectedSize, mute);
        } else if (mListener.onTrimStarted(output, range, speedPos, expectedSize, trimmedSize)) {
            mListener.start(output, speedPos, start, end, mute);
        }
    }

    public void onCancel() {
        // Stops the preview and releases its player.
        mVideoView.stopPlayback();
    }

    public void destroy() {
        // Pending setMediaMeta and setMaxDuration posts are dropped so they cannot touch the view
        // later. Clearing the listener keeps later error callbacks from reaching it.
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }

    /**
     * The play icon is shown even when playback was already paused, keeping it in step with the
     * player.
     */
    private void pause() {
        if (mVideoView.isPlaying())
            mVideoView.pause();
        mPlayView.setVisibility(View.VISIBLE);
    }

    private void updateInfo() {
        int start = mStartBar.getProgress();
        int end = mEndBar.getProgress();
        // The length end - start is never negative, because the range listener keeps start at or
        // below end.
        mInfo.setText(getContext().getString(R.string.trim_info, Utils.stringForTime(start),
                Utils.stringForTime(end), Utils.stringForTime(end - start)));
    }

    private String getOutputFile(String extension) {
        // The path depends on the field's current text, so the result changes as the user edits
        // the name.
        return Utils.getOutputFile(new File(mInputPath),
                mEditText.getText().toString(), extension).getAbsolutePath();
    }
}
