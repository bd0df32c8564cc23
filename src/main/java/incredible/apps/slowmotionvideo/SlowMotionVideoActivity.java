/*
 * Lets the user choose a playback speed for a video and saves a re-timed copy of it. onCreate
 * reads the input path and duration from the intent, starts a background thread that probes the
 * file's media metadata, and wires up the preview VideoView and a five-position speed slider with
 * text labels under its ticks. A save joins that probe, estimates the output size from a bitrate,
 * checks free storage and queues SlowMotionTask through Groundy. mCallback then drives the
 * progress dialog and opens VideoPlayerActivity on success. The activity also serves the video
 * controller by passing its playback calls to the VideoView.
 */
package incredible.apps.slowmotionvideo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.etiennelawlor.discreteslider.library.ui.DiscreteSlider;
import com.etiennelawlor.discreteslider.library.utilities.DisplayUtility;
import com.telly.groundy.Groundy;
import com.telly.groundy.TaskHandler;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

import incredible.apps.slowmotionvideo.task.SlowMotionTask;
import incredible.apps.slowmotionvideo.util.DiskStat;
import incredible.apps.slowmotionvideo.util.MediaMeta;
import incredible.apps.slowmotionvideo.util.ThemeUtils;
import incredible.apps.slowmotionvideo.util.Utils;
import incredible.apps.slowmotionvideo.video.VideoControllerView;
import incredible.inclib.processvideo.Incredibletool;

import java.io.File;

public class SlowMotionVideoActivity extends BaseActivity
    implements
        VideoControllerView.MediaPlayerControlListener {

  private VideoView mVideoView;
  private FrameLayout mVideoContainer;
  private ImageView mPlayView;
  private EditText mEditText;
  private CheckBox mCheckMute;
  /**
   * Shared by loading, the save progress and backgrounding; its style is switched per save
   * depending on whether a size estimate exists.
   */
  private ProgressDialog mDialog;
  private long duration;
  private String vidPth;
  private String title;
  private long originalSize;
  /**
   * Stays at its previous value, 0 before the first save, when no usable bitrate is known, and
   * that value is what the free-storage check uses.
   */
  private long expectedSize = 0;
  private String expectedSizeString;
  private MediaMeta mediaMeta;
  /** Fills mediaMeta, and duration when the intent gave none. */
  private Thread probe;
  private TaskHandler mTaskHandler;
  private VideoControllerView controller;

  private DiscreteSlider discreteSlider;
  private RelativeLayout tickMarkLabelsRelativeLayout;

  /**
   * Ordered like the tick labels, slowest first, so slider position 2, the default, is 1.0 and
   * matches "Normal".
   */
  public static final float[] speedValues = new float[] {
                                                         0.25f, 0.5f, 1.0f, 2.0f, 4.0f
                                                         };
  
  public final Object mCallback = new Object() {
    @OnProgress(SlowMotionTask.class)
    public void onNiceProgress(@Param ("com.telly.groundy.key.PROGRESS") int progress, @Param ("_message") String message) {
      if (mDialog != null && mDialog.isShowing()) {
        // A progress of -1 only updates the text, for steps where no size-based progress is
        // available.
        if (progress == -1)
          mDialog.setMessage(message);
        else
          mDialog.setProgress(progress, message);
      }
    }


    @OnSuccess(SlowMotionTask.class)
    public void onBeautifulSuccess(@Param ("resultCode") int resultCode,
        @Param ("output") String outputFile,
        @Param ("startTime") long startTime) {
      onPostResult(resultCode, outputFile, startTime);
      // The button was disabled when the task was queued, so it is enabled again on both success
      // and failure.
      findViewById(R.id.action_save).setEnabled(true);
    }


    @OnFailure(SlowMotionTask.class)
    public void onTragedy(@Param ("com.telly.groundy.key.ERROR") String error) {
      findViewById(R.id.action_save).setEnabled(true);
      if (mDialog != null && mDialog.isShowing())
        mDialog.dismiss();

      final AlertDialog dialog = new AlertDialog.Builder(SlowMotionVideoActivity.this)
          .setTitle(R.string.alert_title_failure)
          .setMessage(getString(R.string.save_error_convert))
          .setPositiveButton(android.R.string.ok, null)
          .create();

      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDialogWindowColor()));
      dialog.show();
    }
  };


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_reverse);

    mVideoView = (VideoView) findViewById(R.id.video_loader);
    mVideoContainer = (FrameLayout) findViewById(R.id.layout_surface_view);
    mPlayView = (ImageView) findViewById(R.id.icon_video_play);
    mCheckMute = (CheckBox) findViewById(R.id.check_mute);

    mDialog = new ProgressDialog(this);
    // spinner style
    mDialog.setProgressStyle(0);
    mDialog.setMessage(getString(R.string.progress_dialog_loading));
    mDialog.setCancelable(false);
    // Tapping outside the dialog hides it and moves the running task to the background instead of
    // cancelling it.
    mDialog.setOnBackgroundClickListener(new ProgressDialog.IOnBackgroundListener() {
      @Override
      public void onBackground() {
        if (mDialog.isShowing())
          mDialog.dismiss();

        if (mTaskHandler != null) {
          mTaskHandler.pushtoBackground(getApplicationContext(), true);
        }
      }
    });

    mEditText = (EditText) findViewById(R.id.title_audio_cutter);

    findViewById(R.id.action_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
      }
    });

    findViewById(R.id.action_save).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSaveRequested();
      }
    });

    discreteSlider = (DiscreteSlider) findViewById(R.id.discrete_slider);
    tickMarkLabelsRelativeLayout = (RelativeLayout) findViewById(R.id.tick_mark_labels_rl);

    init();

    // The intent must carry extras; getLong yields 0 when "duration" is absent, which is what
    // triggers the probe wait below.
    vidPth = getIntent().getExtras().getString("result_file");
    duration = getIntent().getExtras().getLong("duration");

    this.controller = new VideoControllerView.Builder(this, this)
        .pauseIcon(R.drawable.ic_media_pause)
        .playIcon(R.drawable.ic_media_play)
        .build(mVideoContainer);

    try {
      // A missing or unreadable title only leaves title null, and the file's base name is used
      // instead further down.
      final MediaMetadataRetriever retr = new MediaMetadataRetriever();
      retr.setDataSource(vidPth);
      title = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
      retr.release();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Probing runs off the main thread, so mediaMeta is null until it finishes. It also supplies
    // duration when the intent gave none, which is waited for below.
    probe = new Thread(new Runnable() {
      @Override
      public void run() {
        mediaMeta = Incredibletool.getMediaMeta(vidPth);
        if (duration == 0) {
          // The probe is the second source of duration; onVideoPrepared is a third, once playback
          // is ready.
          duration = mediaMeta.duration;
        }
      }
    });
    probe.start();

    // The screen closes if neither the intent nor the probe gives a duration.
    if (duration == 0)
      awaitProbe();
    if (duration == 0) {
      finish();
      return;
    }

    if (title == null)
      title = Utils.getBaseName(new File(vidPth).getName());

    // The field must be filled before resetName, because getOutputFile reads the name back out of
    // mEditText.
    mEditText.setText(Utils.getOutputFileName(title));
    resetName();

    mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
      }
    });

    // The view is sized to the video's aspect ratio before the controller is shown over it.
    mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      public void onPrepared(MediaPlayer player) {
        onVideoPrepared(player);
        controller.showControllerView();
      }
    });

    mVideoView.setVideoURI(Uri.fromFile(new File(vidPth)));
    mPlayView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onClickVideoPlayPause();
      }
    });

    mVideoView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        onClickVideoPlayPause();
        // Returning false leaves the touch unconsumed, so the view's own touch handling still
        // runs.
        return false;
      }
    });
  }


  private void init() {
    // Position 2 is the middle of five ticks, the "Normal" label.
    discreteSlider.setPosition(2);

    // Label positions depend on the row's measured width, which exists only after layout; the
    // listener removes itself so labels are added just once.
    tickMarkLabelsRelativeLayout.getViewTreeObserver().addOnGlobalLayoutListener
        (new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            int width = tickMarkLabelsRelativeLayout.getMeasuredWidth();
            tickMarkLabelsRelativeLayout.getViewTreeObserver()
                .removeOnGlobalLayoutListener(this);
            addTickMarkTextLabels(width);
          }
        });

    final int colorUnselected = VideoApp.isLight ? 0xFF989898 : 0xFF787878;

    discreteSlider.setOnDiscreteSliderChangeListener
        (new DiscreteSlider.OnDiscreteSliderChangeListener() {
          @Override
          public void onPositionChanged(int position) {
            // Child i is the label for tick i because addTickMarkTextLabels adds them in tick
            // order, so the new position's label is highlighted and all others dimmed.
            int tickMarkTextLabelsChildViewCount = tickMarkLabelsRelativeLayout.getChildCount();
            for (int i = 0; i < tickMarkTextLabelsChildViewCount; i++) {
              TextView tv = (TextView) tickMarkLabelsRelativeLayout.getChildAt(i);
              if (i == position)
                tv.setTextColor(0xFF287FC6);
              else
                tv.setTextColor(colorUnselected);
            }
          }
        });
  }


  /**
   * Places one fixed-width label centred under each tick. With width 1080 px at 3x density (32 dp
   * = 96 px) and tick radius 10, availableWidth = 1080 - 96 - 96 - 20 = 868, and spacing = 868 / 4
   * = 217.
   */
  private void addTickMarkTextLabels(int width) {
    int tickMarkCount = discreteSlider.getTickMarkCount();
    float tickMarkRadius = discreteSlider.getTickMarkRadius();
    int horizontalPadding = DisplayUtility.dp2px(this, 32);
    int availableWidth = width - horizontalPadding
        - DisplayUtility.dp2px(this, 32)
        - (int) (tickMarkRadius + tickMarkRadius);
    // Divides by gaps rather than ticks; a slider with a single tick would divide by zero here.
    int tickMarkCountContentWidth = availableWidth / (tickMarkCount - 1);

    // Indexed by tick, so the slider needs no more ticks than these five entries.
    String[] tickMarkTextLabels = new String[] {
                                                "4x\nSlow",
                                                "2x\nSlow",
                                                "Normal",
                                                "2x\nFast",
                                                "4x\nFast"
                                                };

    int tvWidth = DisplayUtility.dp2px(this, 40);
    final int colorUnselected = VideoApp.isLight ? 0xFF787878 : 0xFF4C4C4C;
    final int colorSelected = 0xFF287FC6;

    TextView tv;
    RelativeLayout.LayoutParams layoutParams;
    for (int i = 0; i < tickMarkCount; i++) {
      tv = new TextView(this);
      layoutParams = new RelativeLayout.LayoutParams(tvWidth,
          RelativeLayout.LayoutParams.WRAP_CONTENT);
      tv.setText(tickMarkTextLabels[i]);
      tv.setGravity(Gravity.CENTER);
      if (i == discreteSlider.getPosition())
        tv.setTextColor(colorSelected);
      else
        tv.setTextColor(colorUnselected);

      // Left margin = radius + padding + i * spacing - half the label width. With the numbers
      // above and a 120 px label, tick 1 gets 10 + 96 + 217 - 60 = 263, centring the label on its
      // tick.
      layoutParams.setMargins((int) tickMarkRadius + horizontalPadding
          + (i * tickMarkCountContentWidth) - tvWidth / 2, 0, 0, 0);
      tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
      tv.setLayoutParams(layoutParams);

      tickMarkLabelsRelativeLayout.addView(tv);
    }
  }


  @Override
  protected void onDestroy() {
    if (mTaskHandler != null) {
      // Detaches mCallback so a task that is still running no longer reports to this destroyed
      // activity.
      mTaskHandler.clearCallbacks();
    }
    super.onDestroy();
  }


  @Override
  protected void onPause() {
    if (controller != null && isPlaying()) {
      pause();
      // Refreshes the controller's play/pause icon, since pause() changes playback without going
      // through the controller.
      controller.invalidatePlayPause();
    }
    super.onPause();
  }


  /**
   * Sets the field to the base name of the path Utils.getOutputFile builds from the current text,
   * so the field shows the name that will actually be written.
   */
  public void resetName() {
    title = Utils.getBaseName(new File(getOutputFile(".mp4")).getName());
    mEditText.setText(title);
  }


  private void onClickVideoPlayPause() {
    if (mVideoView.isPlaying()) {
      mPlayView.setVisibility(View.VISIBLE);
      mVideoView.pause();
    } else {
      mPlayView.setVisibility(View.GONE);
      mVideoView.start();
    }
  }


  /** Waits for the probe that onCreate started. */
  private void awaitProbe() {
    try {
      probe.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs on the main thread and blocks in awaitProbe until the probe has filled mediaMeta, which
   * the bitrates below read.
   */
  private void onSaveRequested() {
    mPlayView.setVisibility(View.VISIBLE);
    awaitProbe();
    // A muted output carries no audio, so only the video bitrate goes into the size estimate.
    int bitrate = mCheckMute.isChecked() ? mediaMeta.videoBitrate
        : mediaMeta.fileBitrate;
    if (bitrate > 0) {
      expectedSize = MediaMeta.predictExpectedSize(
          originalSize, discreteSlider.getPosition(), bitrate, duration);

      expectedSizeString = Utils.humanReadableByteCount(expectedSize, false);
      // horizontal style
      mDialog.setProgressStyle(1);
      mDialog.setProgress(0);
      // The bar counts in thousands of bytes: an expected 25,000,000 bytes gives a maximum of
      // 25000, which is also passed to the task as "max".
      mDialog.setMax((int) (expectedSize / 1000));
    } else {
      // spinner style
      mDialog.setProgressStyle(0);
    }

    if (mVideoView.isPlaying()) {
      mVideoView.pause();
      mPlayView.setVisibility(View.VISIBLE);
    }

    // The check runs before the dialog is shown or the task queued, so a refusal leaves nothing to
    // clean up.
    if (!DiskStat.hasFreeStorage(expectedSize)) {
      final AlertDialog dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.alert_title_failure)
          .setMessage(getString(R.string.no_space_error))
          .setPositiveButton(android.R.string.ok, null)
          .create();

      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDialogWindowColor()));
      dialog.show();

      return;
    }

    mDialog.show();
    String outputFile = getOutputFile(".mp4");
    // The task gets the slider position itself, not a speed value, along with both bitrates and
    // the probed duration.
    mTaskHandler = Groundy.create(SlowMotionTask.class)
        .callback(mCallback)
        .arg("input", vidPth)
        .arg("speedPos", discreteSlider.getPosition())
        .arg("mute", mCheckMute.isChecked())
        .arg("abitrate", mediaMeta.audioBitrate)
        .arg("vbitrate", mediaMeta.videoBitrate)
        .arg("max", mDialog.getMax())
        .arg("title", title)
        .arg("duration", duration)
        .arg("expectedSize", expectedSizeString)
        .arg("output", outputFile)
        .queueUsing(this);
    // Disabled until a success or failure callback re-enables it, so one save can't be queued
    // twice.
    findViewById(R.id.action_save).setEnabled(false);
  }


  private void onPostResult(int result, String outputFile, long startTime) {
    if (mDialog != null && mDialog.isShowing())
      mDialog.dismiss();

    // A result code of 0 means success; any other code shows the same conversion error that
    // onTragedy shows.
    if (result == 0) {
      // Refreshes the name field before the result screen opens.
      resetName();
      long elapsed = System.currentTimeMillis() - startTime;
      Log.e("Time Taken", elapsed + " ms");
      startActivityForResult(new Intent(this, VideoPlayerActivity.class)
          .setData(Uri.fromFile(new File(outputFile)))
          .putExtra("is_video", true)
          .putExtra("result_file", outputFile), 34);
    } else {
      final AlertDialog dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.alert_title_failure)
          .setMessage(getString(R.string.save_error_convert))
          .setPositiveButton(android.R.string.ok, null)
          .create();

      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDialogWindowColor()));
      dialog.show();
    }
  }


  /**
   * Fits the video inside the container at its own aspect ratio. A 1920x1080 video (ratio 1.78) in
   * a 1080x1200 container (ratio 0.9) is wider, so it gets width 1080 and height 1080 / 1.78 =
   * 607.
   */
  private void onVideoPrepared(final MediaPlayer player) {
    final float videoWidth = player.getVideoWidth();
    final float videoHeight = player.getVideoHeight();
    final float videoRatio = videoWidth / videoHeight;

    final float containerWidth = mVideoContainer.getWidth();
    final float containerHeight = mVideoContainer.getHeight();
    final float containerRatio = containerWidth / containerHeight;

    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
    lp.gravity = Gravity.CENTER;

    if (videoRatio > containerRatio) {
      lp.width = (int) containerWidth;
      lp.height = (int) (containerWidth / videoRatio);
    } else {
      lp.width = (int) (videoRatio * containerHeight);
      lp.height = (int) containerHeight;
    }
    // Last fallback for duration, used only when neither the intent nor the probe supplied one.
    if (duration == 0)
      duration = player.getDuration();

    mVideoView.setLayoutParams(lp);
    mPlayView.setVisibility(View.VISIBLE);
  }


  /**
   * Builds the output path from the input file and the name currently typed in the field, with the
   * given extension.
   */
  public String getOutputFile(String extension) {
    final String name = mEditText.getText().toString();
    return Utils.getOutputFile(
        new File(vidPth),
        name,
        extension).getAbsolutePath();
  }


  /**
   * The controller methods below check mVideoView for null and fall back to 0 or false.
   */
  @Override
  public int getCurrentPosition() {
    return mVideoView != null ? mVideoView.getCurrentPosition() : 0;
  }


  @Override
  public int getDuration() {
    return mVideoView != null ? mVideoView.getDuration() : 0;
  }


  @Override
  public boolean isPlaying() {
    return mVideoView != null ? mVideoView.isPlaying() : false;
  }

  boolean mIsComplete = false;


  @Override
  public boolean isComplete() {
    // start() clears this flag whenever playback begins.
    return mIsComplete;
  }


  @Override
  public void pause() {
    if (mVideoView != null) {
      mVideoView.pause();
      mPlayView.setVisibility(View.VISIBLE);
    }
  }


  @Override
  public void seekTo(int i) {
    if (mVideoView != null) {
      mVideoView.seekTo(i);
    }
  }


  @Override
  public void start() {
    if (mVideoView != null) {
      mVideoView.start();
      // Hides the centre play icon during playback; pause() shows it again.
      mPlayView.setVisibility(View.GONE);
      mIsComplete = false;
    }
  }


  @Override
  public boolean isFullScreen() {
    return false;
  }


  @Override
  public boolean toggleFullScreen() {
    return false;
  }


  @Override
  public void controllerState(boolean isVisible) {

  }


  @Override
  public int getBufferPercentage() {
    return mVideoView != null ? mVideoView.getBufferPercentage() : 0;
  }


  public static String getTag(EditText editText) {
    // Returns null rather than an empty string when the field is empty.
    return editText.getText().toString().isEmpty() ? null : editText.getText().toString();
  }
}
