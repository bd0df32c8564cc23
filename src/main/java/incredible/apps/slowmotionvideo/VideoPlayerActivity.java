/*
 * Plays one video file whose path arrives in the "result_file" intent extra, with a loading view
 * shown until the player reports it is prepared, after which playback starts on its own. The
 * activity is also the listener for a VideoControllerView, so the controller reads position,
 * duration and state from it and drives playback through it. Full screen means a requested
 * landscape orientation: toggling it changes the orientation, and onConfigurationChanged then
 * recolours the top bar and resizes the video. Tapping the video shows or hides the controller in
 * full screen and plays or pauses it otherwise.
 */
package incredible.apps.slowmotionvideo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import incredible.apps.slowmotionvideo.util.ThemeUtils;
import incredible.apps.slowmotionvideo.video.ResizeVideoView;
import incredible.apps.slowmotionvideo.video.VideoControllerView;

import java.io.File;

public class VideoPlayerActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, VideoControllerView.MediaPlayerControlListener, MediaPlayer.OnCompletionListener {

    private ResizeVideoView mVideoPlayer;
    private ImageView mPlayView;
    private VideoControllerView controller;
    /**
     * True once the completion callback fires, and cleared again by start and onPrepared;
     * isComplete reports it to the controller.
     */
    private boolean mIsComplete;
    private View mLoadingView;
    private FrameLayout mContentView;
    /**
     * Theme primary colour, read once in onCreate and put back on the top bar whenever the
     * orientation returns to portrait.
     */
    private int primaryColor;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        primaryColor = ThemeUtils.fetchPrimaryColor(this);

        mPlayView = (ImageView) findViewById(R.id.icon_video_play);
        // The same path feeds both the share action and playback, so the listener below captures
        // it as a final local.
        final String path = getIntent().getStringExtra("result_file");

        findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });
        mPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onClickVideoPlayPause();
            }
        });

        findViewById(R.id.action_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Any exception thrown while building the share intent or starting the chooser is
                // caught and dropped, so the tap then has no visible effect.
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("video/*");
                    i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
                    startActivity(Intent.createChooser(i, getString(R.string.share_via)));
                } catch (Exception e) {
                }
            }
        });

        mVideoPlayer = (ResizeVideoView) findViewById(R.id.videoSurface);
        mContentView = (FrameLayout) findViewById(R.id.videoSurfaceContainer);
        mLoadingView = findViewById(R.id.loading);
        // The builder gets this activity twice, as context and as playback listener, and attaches
        // the controller to the video container frame.
        controller = new VideoControllerView.Builder(this, this)
                .pauseIcon(R.drawable.ic_media_pause)
                .playIcon(R.drawable.ic_media_play)
                .setShowFullScreen(true)
                .build(mContentView);
        // Stays visible until onPrepared hides it and reveals the video.
        mLoadingView.setVisibility(View.VISIBLE);

        try {
            // The two listeners are registered right after the URI is set; preparation is
            // asynchronous, so onPrepared arrives later and starts playback from there.
            mVideoPlayer.setVideoURI(Uri.fromFile(new File(path)));
            mVideoPlayer.setOnPreparedListener(this);
            mVideoPlayer.setOnCompletionListener(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mVideoPlayer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // In every branch it returns false, so the touch is never consumed.
                if (controller == null) return false;
                if (isFullScreen()) {
                    controller.toggleControllerView();
                } else {
                    if (isPlaying()) {
                        pause();
                    } else {
                        start();
                    }
                    controller.invalidatePlayPause();
                }
                return false;
            }
        });
    }

    /**
     * The centre play icon is shown while paused and removed while playing, and the controller is
     * told via onPause or onStart so its own state matches.
     */
    private void onClickVideoPlayPause() {
        if (mVideoPlayer.isPlaying()) {
            mPlayView.setVisibility(View.VISIBLE);
            mVideoPlayer.pause();
            controller.onPause();
        } else {
            mPlayView.setVisibility(View.GONE);
            mVideoPlayer.start();
            controller.onStart();
        }
        controller.invalidatePlayPause();
    }

    /**
     * On API 21 and later the audio is tagged as the music stream; on older versions the call does
     * nothing.
     */
    @SuppressLint("NewApi")
    public static void setMediaPlayerStream(VideoView videoView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            videoView.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
        }
    }

    @Override
    public void onBackPressed() {
        // In full screen, back returns to portrait and restores the controller layout instead of
        // leaving the activity.
        if (isFullScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            controller.toggleFullScreen();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The top bar is transparent in landscape and takes the primary colour otherwise;
        // returning to portrait also brings the controller back.
        findViewById(R.id.topbar).setBackgroundColor(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? Color.TRANSPARENT : primaryColor);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            controller.showControllerView();
        }
        // The video is resized from the display's pixel size and the view's current width and
        // height.
        mVideoPlayer.adjustSize(getDeviceWidth(this), getDeviceHeight(this), mVideoPlayer.getWidth(), mVideoPlayer.getHeight());
    }

    /**
     * After this the field is null, so every accessor below returns 0 or false and start, pause
     * and seekTo do nothing.
     */
    private void resetPlayer() {
        if (mVideoPlayer != null) {
            mVideoPlayer.stopPlayback();
            controller.onPause();
            mVideoPlayer = null;
        }
    }

    public static int getDeviceWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }


    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Skips all work when the player has already been reset.
        if (mVideoPlayer != null) {
            mLoadingView.setVisibility(View.GONE);
            mVideoPlayer.setVisibility(View.VISIBLE);
            controller.showControllerView();
            mVideoPlayer.start();
            controller.onStart();
            controller.invalidatePlayPause();
            mIsComplete = false;
        }
    }

    @Override
    public int getCurrentPosition() {
        if (mVideoPlayer != null) return mVideoPlayer.getCurrentPosition();
        return 0;
    }

    @Override
    public int getDuration() {
        if (mVideoPlayer != null) return mVideoPlayer.getDuration();
        return 0;
    }

    @Override
    public boolean isPlaying() {
        if (mVideoPlayer != null) return mVideoPlayer.isPlaying();
        return false;
    }

    @Override
    public boolean isComplete() {
        return mIsComplete;
    }


    @Override
    public int getBufferPercentage() {
        // Reports 0 on every call.
        return 0;
    }

    @Override
    public void pause() {
        // Only acts while playing, so the play icon is not shown for an already paused video.
        if (mVideoPlayer != null && mVideoPlayer.isPlaying()) {
            mVideoPlayer.pause();
            mPlayView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void seekTo(final int i) {
        if (mVideoPlayer != null) mVideoPlayer.seekTo(i);
    }

    @Override
    public void start() {
        if (mVideoPlayer != null) {
            mVideoPlayer.start();
            // INVISIBLE keeps the icon's layout space, while onClickVideoPlayPause uses GONE.
            mPlayView.setVisibility(View.INVISIBLE);
            mIsComplete = false;
        }
    }

    @Override
    public boolean isFullScreen() {
        // Judged from the requested orientation, not the current one, so turning the device
        // without a request never counts as full screen.
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    /**
     * Flips between portrait and landscape requests; it returns true in both cases.
     */
    @Override
    public boolean toggleFullScreen() {
        if (isFullScreen()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        return true;
    }

    public void exit() {
        resetPlayer();
        finish();
    }

    @Override
    public void controllerState(boolean isVisible) {
        // Fades the top bar in or out over 300 ms to follow the controller, and skips this if the
        // layout has no top bar.
        if (findViewById(R.id.topbar) != null)
            findViewById(R.id.topbar).animate().alpha(isVisible ? 1f : 0f).setDuration(300).start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // Only the flag changes here; the play icon and controller are left as they are.
        mIsComplete = true;
    }
}
