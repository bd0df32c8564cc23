/*
 * Builder collects the listener, the icons and the full-screen flag, and build inflates the bar
 * and adds it, hidden, to an anchor. Taps on play/pause, the seek bar and the full-screen button
 * act on the listener and then show the bar again, which schedules a hide after HIDE_DELAY.
 * onStart begins a runnable that refreshes the seek bar, the times and the icon every
 * UPDATE_INTERVAL, and onPause or detaching stops it. Both runnables go through one main-thread
 * Handler, so each can be removed before it is posted again.
 */
package incredible.apps.slowmotionvideo.video;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import incredible.apps.slowmotionvideo.R;

import java.util.Locale;

/**
 * The playback bar laid over the FrameLayout given to Builder.build: play/pause, a seek bar with
 * the current and total time, and optionally a full-screen button. The player itself is the
 * MediaPlayerControlListener.
 */
public class VideoControllerView extends FrameLayout {

    /** How long the bar stays up after showControllerView. */
    private static final int HIDE_DELAY = 3000;
    /** Interval of the time updates between onStart and onPause. */
    private static final int UPDATE_INTERVAL = 500;
    /**
     * The seek bar runs from 0 to SEEK_MAX whatever the duration: with 90000 ms, progress 250
     * seeks to 22500 ms.
     */
    private static final int SEEK_MAX = 1000;

    public interface MediaPlayerControlListener {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int position);

        boolean isPlaying();

        boolean isComplete();

        int getBufferPercentage();

        boolean isFullScreen();

        boolean toggleFullScreen();

        /**
         * Called with true when the bar appears and false when it hides, only when mShowing
         * actually changes.
         */
        void controllerState(boolean isVisible);
    }

    public static class Builder {
        private final Activity activity;
        private final MediaPlayerControlListener listener;
        /**
         * Icon ids stay 0 unless the builder sets them.
         */
        private int pauseIcon;
        private int playIcon;
        private boolean showFullScreen;

        public Builder(Activity activity, MediaPlayerControlListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        public Builder pauseIcon(int resId) {
            pauseIcon = resId;
            return this;
        }

        public Builder playIcon(int resId) {
            playIcon = resId;
            return this;
        }

        public Builder setShowFullScreen(boolean show) {
            showFullScreen = show;
            return this;
        }

        /**
         * Adds the bar, hidden, at the bottom of anchor.
         */
        public VideoControllerView build(FrameLayout anchor) {
            // The constructor is private, so every bar is made here and always has an anchor as
            // its parent.
            VideoControllerView view = new VideoControllerView(activity, this);
            // Full width and BOTTOM gravity lay the bar along the anchor's lower edge, over the
            // video.
            anchor.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            return view;
        }
    }

    private final MediaPlayerControlListener mListener;
    private final int mPauseIcon;
    private final int mPlayIcon;
    private final ImageButton mPlayPause;
    private final SeekBar mSeekBar;
    private final TextView mCurrentTime;
    private final TextView mEndTime;
    private final TextView mFullScreen;
    /**
     * All posting and removal of the hide and update runnables goes through this handler, so they
     * run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Mirrors the visibility set by showControllerView and hide, so controllerState fires once per
     * change.
     */
    private boolean mShowing;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            invalidatePlayPause();
            // Reposts itself, so updates go on until onPause or detachment removes it.
            mHandler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    private VideoControllerView(Context context, Builder builder) {
        super(context);
        mListener = builder.listener;
        mPauseIcon = builder.pauseIcon;
        mPlayIcon = builder.playIcon;
        LayoutInflater.from(context).inflate(R.layout.media_controller, this, true);
        mPlayPause = (ImageButton) findViewById(R.id.controller_play_pause);
        mSeekBar = (SeekBar) findViewById(R.id.controller_seek);
        mCurrentTime = (TextView) findViewById(R.id.controller_time_current);
        mEndTime = (TextView) findViewById(R.id.controller_time_end);
        mFullScreen = (TextView) findViewById(R.id.controller_full_screen);

        mPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener.isPlaying()) {
                    mListener.pause();
                } else {
                    mListener.start();
                    // Starting playback also starts the updates; pausing leaves them running, and
                    // they keep the icon in step.
                    onStart();
                }
                invalidatePlayPause();
                showControllerView();
            }
        });

        mSeekBar.setMax(SEEK_MAX);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updateProgress calls setProgress too, with fromUser false, and must not move the
                // player.
                if (!fromUser) return;
                // Long arithmetic avoids int overflow: 7200000 ms times 1000 is above 2^31.
                int position = (int) ((long) mListener.getDuration() * progress / SEEK_MAX);
                mListener.seekTo(position);
                mCurrentTime.setText(stringForTime(position));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stays up while dragged.
                mHandler.removeCallbacks(mHideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Showing the bar again reposts the hide that onStartTrackingTouch removed, so it
                // goes HIDE_DELAY after the drag ends.
                showControllerView();
            }
        });

        mFullScreen.setVisibility(builder.showFullScreen ? VISIBLE : GONE);
        mFullScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.toggleFullScreen();
                // The listener has switched the screen first, so the label read from isFullScreen
                // shows the new state.
                toggleFullScreen();
                showControllerView();
            }
        });

        // The bar starts hidden with mShowing false; the icon and label follow the listener's
        // state at build time.
        setVisibility(GONE);
        invalidatePlayPause();
        toggleFullScreen();
    }

    /**
     * Shows the bar with fresh times and hides it again after HIDE_DELAY.
     */
    public void showControllerView() {
        updateProgress();
        invalidatePlayPause();
        if (!mShowing) {
            mShowing = true;
            setVisibility(VISIBLE);
            mListener.controllerState(true);
        }
        // Removing before posting means repeated calls push the hide back instead of stacking
        // several.
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.postDelayed(mHideRunnable, HIDE_DELAY);
    }

    private void hide() {
        mHandler.removeCallbacks(mHideRunnable);
        if (mShowing) {
            mShowing = false;
            setVisibility(GONE);
            mListener.controllerState(false);
        }
    }

    public void toggleControllerView() {
        if (mShowing) {
            hide();
        } else {
            showControllerView();
        }
    }

    /**
     * Runs after every tap and every update, so the end of playback switches the icon back to
     * play.
     */
    public void invalidatePlayPause() {
        mPlayPause.setImageResource(mListener.isPlaying() ? mPauseIcon : mPlayIcon);
    }

    /**
     * Starts the periodic time updates.
     */
    public void onStart() {
        mHandler.removeCallbacks(mUpdateRunnable);
        // Removing first keeps a second onStart from running two update loops; the first update
        // runs at once.
        mHandler.post(mUpdateRunnable);
    }

    /**
     * Stops the periodic time updates.
     */
    public void onPause() {
        mHandler.removeCallbacks(mUpdateRunnable);
    }

    /**
     * Brings the full-screen button in line with the listener's isFullScreen; the listener has
     * already changed the screen itself.
     */
    public void toggleFullScreen() {
        mFullScreen.setText(mListener.isFullScreen()
                ? R.string.player_exit_full_screen : R.string.player_full_screen);
    }

    /**
     * A bar taken off the screen (its activity gone) stops its pending updates and hide.
     */
    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mUpdateRunnable);
        mHandler.removeCallbacks(mHideRunnable);
        super.onDetachedFromWindow();
    }

    private void updateProgress() {
        int position = mListener.getCurrentPosition();
        int duration = mListener.getDuration();
        if (duration > 0) {
            // Skipped when duration is 0 to avoid dividing by zero; 30000 of 120000 ms gives 250.
            mSeekBar.setProgress((int) ((long) position * SEEK_MAX / duration));
        }
        // The buffer percentage scaled to the seek range: 40 gives 400.
        mSeekBar.setSecondaryProgress(mListener.getBufferPercentage() * SEEK_MAX / 100);
        mCurrentTime.setText(stringForTime(position));
        mEndTime.setText(stringForTime(duration));
    }

    /**
     * Unlike Utils.stringForTime, minutes are padded below an hour: 65000 gives "01:05", while
     * 3725000 gives "1:02:05".
     */
    private static String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
