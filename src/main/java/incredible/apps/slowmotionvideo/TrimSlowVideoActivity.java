/*
 * Lets the user pick part of a video on a trimmer view, hands it to a background Groundy task that
 * writes a slow-motion result, and then opens that result in VideoPlayerActivity. onCreate reads
 * the input path and duration from the intent, reads media metadata on a worker thread and
 * registers a trimmer listener. The listener queues either SlowMotionTask for the whole clip
 * (onFullReverse) or SlowMotionSegmentTask for a start-to-end range (start), and each task has its
 * own callback object. Both callback objects update the shared ProgressDialog, re-enable the save
 * button and pass success into onPostResult. The listener writes title, expectedSize and
 * mTaskHandler, and these are read when a task is queued.
 */
package incredible.apps.slowmotionvideo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telly.groundy.Groundy;
import com.telly.groundy.TaskHandler;
import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnProgress;
import com.telly.groundy.annotations.OnSuccess;
import com.telly.groundy.annotations.Param;

import incredible.apps.slowmotionvideo.task.SlowMotionSegmentTask;
import incredible.apps.slowmotionvideo.task.SlowMotionTask;
import incredible.apps.slowmotionvideo.util.DiskStat;
import incredible.apps.slowmotionvideo.util.MediaMeta;
import incredible.apps.slowmotionvideo.util.ThemeUtils;
import incredible.apps.slowmotionvideo.util.Utils;
import incredible.apps.slowmotionvideo.vtrim.HgLVideoTrimmer;
import incredible.inclib.processvideo.Incredibletool;

import java.io.File;

public class TrimSlowVideoActivity extends BaseActivity {


    /**
     * Trimmer view found in onCreate; the save button only forwards to its onSaveRequested, and
     * its listener callbacks are where the tasks get queued.
     */
    private HgLVideoTrimmer trimmer;
    private String vidPth;
    /**
     * One progress dialog is reused for both tasks; each listener call resets its style and max
     * before it is shown, and both callback objects write progress and messages into it.
     */
    private ProgressDialog mDialog;
    /**
     * Passed to the tasks as the "title" argument; it starts as "video" and is replaced by
     * onTrimStarted with the output path or by onFullReverse with outputTitle.
     */
    private String title = "video";

    /**
     * Handle of the last queued task, used to push it to the background from the dialog and to
     * clear callbacks in onDestroy; it stays null until a task is queued.
     */
    private TaskHandler mTaskHandler;

    /**
     * Clip length from the intent, or from the probe when the intent gives 0; it is passed to the
     * trimmer as an int max and to both tasks.
     */
    private long duration;
    /**
     * Written by the probe thread; its audio and video bitrates are forwarded to both tasks.
     */
    private MediaMeta mMediaMeta;
    /**
     * Holds the outputSize value from the trimmer listener. When it is above 0, the dialog shows
     * progress style 1 with a max in thousandths of it. It is 0 until the first listener call.
     */
    private long expectedSize=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trim);
        trimmer = (HgLVideoTrimmer) findViewById(R.id.timeLine);
        mDialog = new ProgressDialog(this);
        // Same style 1 that the listener sets again whenever expectedSize is above 0.
        mDialog.setProgressStyle(1);
        mDialog.setMessage(getString(R.string.progress_dialog_saving));
        // Not cancelable; leaving the dialog goes through the background listener instead, which
        // keeps the task running.
        mDialog.setCancelable(false);
        // Dismissing the dialog and pushing the task to the background lets the conversion go on
        // while the user leaves; the null check covers a tap before any task was queued.
        mDialog.setOnBackgroundClickListener(new ProgressDialog.IOnBackgroundListener() {
            @Override
            public void onBackground() {
                if (mDialog.isShowing())
                    mDialog.dismiss();
                if (mTaskHandler != null)
                    mTaskHandler.pushtoBackground(getApplicationContext(), true);
            }
        });

        ((TextView) findViewById(R.id.title_audio_cutter)).setText(getTitle());
        findViewById(R.id.action_back).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Reports RESULT_CANCELED to the caller before closing.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
        findViewById(R.id.action_save).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        trimmer.onSaveRequested();
                    }
                });
        // The activity must be started with extras holding a "result_file" path; a missing
        // "duration" extra reads as 0, which leaves the value to the probe.
        vidPth = getIntent().getExtras().getString("result_file");
        duration = getIntent().getExtras().getLong("duration");
        // Metadata is read off the UI thread, where it fills mMediaMeta, replaces a zero duration
        // and configures the trimmer; when the intent already gave a duration, onCreate does not
        // wait for this thread.
        Thread probe = new Thread(new Runnable() {
            @Override
            public void run() {
                mMediaMeta = Incredibletool.getMediaMeta(vidPth);
                // Only a zero intent duration is replaced by the probed one, so a value supplied
                // by the caller wins.
                if (duration==0){
                    duration = mMediaMeta.duration;
                }
                trimmer.setMediaMeta(mMediaMeta);
                trimmer.setMaxDuration((int) duration);
                System.out.println("mMediaMeta:" + mMediaMeta.toString());
            }
        });
        probe.start();
        // Without a duration from the intent, the probe's is waited for. A duration of 0 still
        // closes the screen before the trimmer is initialised or given a video.
        if (duration==0) {
            try {
                probe.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (duration==0) {
            Toast.makeText(getApplicationContext(), R.string.error_load_video, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        trimmer.init();
        trimmer.setVideoURI(Uri.fromFile(new File(vidPth)));

        trimmer.setVideoInformationVisibility(true);

        trimmer.setOnTrimVideoListener(new HgLVideoTrimmer.OnTrimVideoListener() {
            @Override
            public boolean onTrimStarted(String output, long msec, int speedPos
                    ,long outputSize,long trimmedSize) {
                Log.e("OnTrim", "onTrimStarted");
                title = output;
                expectedSize = outputSize;
                // Example: outputSize 5,000,000 and trimmedSize 128,000 give a max of 5128 when
                // speedPos is 1, and 5000 when speedPos is 2. The sum is divided before the int
                // cast.
                if (expectedSize>0){
                    mDialog.setProgressStyle(1);
                    mDialog.setProgress(0);
                    // the trimmed temp file only counts unless speedPos is 2
                    mDialog.setMax((int) ((expectedSize+(speedPos!=2?trimmedSize:0))/1000));
                }else {
                    mDialog.setProgressStyle(0);
                }
                // The free-space check uses expectedSize alone, without the trimmed temp size that
                // went into the dialog max; when storage falls short an alert is shown and false
                // is returned, and no task is queued here in either case.
                if (!DiskStat.hasFreeStorage(expectedSize)) {
                    AlertDialog d = new AlertDialog.Builder(TrimSlowVideoActivity.this).setTitle(R.string.alert_title_failure).setMessage(getString(R.string.no_space_error))
                            .setPositiveButton(android.R.string.ok, null).create();
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDialogWindowColor()));
                    d.show();
                    return false;
                }
                return true;
            }

            @Override
            public boolean onFullReverse(String output, String outputTitle, int speedPos
                    ,long outputSize,boolean toMute) {
                // Here title takes the outputTitle argument, not the output path.
                title = outputTitle;
                expectedSize = outputSize;
                if (expectedSize>0){
                    mDialog.setProgressStyle(1);
                    mDialog.setProgress(0);
                    // No temp file is added here. For example, outputSize 5,000,000 gives a max of
                    // 5000.
                    mDialog.setMax((int) (expectedSize/1000));
                }else {
                    mDialog.setProgressStyle(0);
                }
                // The dialog is shown and the save button disabled before queueing, so a second
                // save can't start a parallel task until a success or failure callback re-enables
                // it.
                mDialog.show();
                findViewById(R.id.action_save).setEnabled(false);

                // Queues SlowMotionTask for the whole clip with events going to mCallbackFull;
                // "max" carries the dialog max computed above, and expectedSize goes as a
                // human-readable string here, unlike in start().
                mTaskHandler = Groundy.create(SlowMotionTask.class)
                        .callback(mCallbackFull)
                        .arg("title", title)
                        .arg("max", mDialog.getMax())
                        .arg("input", vidPth)
                        .arg("title", title)
                        .arg("duration", duration)
                        .arg("speedPos", speedPos)
                        .arg("mute",toMute)
                        .arg("abitrate",mMediaMeta.audioBitrate)
                        .arg("vbitrate",mMediaMeta.videoBitrate)

                        .arg("expectedSize", Utils.humanReadableByteCount(expectedSize,false))
                        .arg("output", output)
                        .queueUsing(TrimSlowVideoActivity.this);
                return false;
            }


            @Override
            public void onError(String error) {
                Log.e("OnTrim", "onError");

                // Dialog work is posted with runOnUiThread, so this callback may be invoked from
                // any thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDialog.dismiss();
                        new AlertDialog.Builder(TrimSlowVideoActivity.this)
                                .setTitle(R.string.alert_title_failure)
                                .setMessage(getString(R.string.save_error_convert))
                                .setPositiveButton("OK", null)
                                .create()
                                .show();
                    }
                });
            }

            @Override
            public void start(String output, int speedPos, int startTime, int endTime
                    ,boolean toMute) {
                // The dialog is shown with whatever style and max the last onTrimStarted or
                // onFullReverse call left on it; it is not reconfigured here.
                mDialog.show();
                findViewById(R.id.action_save).setEnabled(false);
                // Queues SlowMotionSegmentTask for the startTime to endTime range with events
                // going to mCallback; expectedSize is passed here as the raw byte count.
                mTaskHandler = Groundy.create(SlowMotionSegmentTask.class)
                        .callback(mCallback)
                        .arg("title", title)
                        .arg("max", mDialog.getMax())
                        .arg("input", vidPth)
                        .arg("title", title)
                        .arg("duration", duration)
                        .arg("speedPos", speedPos)
                        .arg("mute",toMute)
                        .arg("start", startTime)
                        .arg("end", endTime)
                        .arg("abitrate",mMediaMeta.audioBitrate)
                        .arg("vbitrate",mMediaMeta.videoBitrate)

                        .arg("expectedSize", expectedSize)
                        .arg("output", output)
                        .queueUsing(TrimSlowVideoActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // Clearing callbacks first keeps a running task from calling into this destroyed
        // activity's dialog and views; it does not cancel the task itself.
        if (mTaskHandler != null)
            mTaskHandler.clearCallbacks();
        if (trimmer != null) {
            trimmer.onCancel();
            trimmer.destroy();
        }
        super.onDestroy();

    }

    //------------ CALL BACK ---------
    public final Object mCallbackFull = new Object() {
        // Groundy routes SlowMotionTask events to these annotated methods; a progress of -1 means
        // only the message changes, and any other value also moves the bar.
        @OnProgress(SlowMotionTask.class)
        public void onNiceProgress(@Param("com.telly.groundy.key.PROGRESS") int progress, @Param("_message") String message) {
            if (progress==-1){
                mDialog.setMessage(message);
            }else {
                mDialog.setProgress(progress, message);
            }

        }

        // Success goes to onPostResult, which closes the dialog and checks resultCode; the save
        // button is re-enabled afterwards whatever the code was.
        @OnSuccess(SlowMotionTask.class)
        public void onBeautifulSuccess(@Param("resultCode") int resultCode, @Param("output") String output
                , @Param("startTime") long startTime) {
            onPostResult(resultCode,output,startTime);

            findViewById(R.id.action_save).setEnabled(true);
        }

        // Failure path: re-enables saving, closes the dialog if it is open and shows the same
        // conversion error alert that onPostResult uses.
        @OnFailure(SlowMotionTask.class)
        public void onTragedy(@Param("com.telly.groundy.key.ERROR") String error) {
            findViewById(R.id.action_save).setEnabled(true);
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();
            AlertDialog d = new AlertDialog.Builder(TrimSlowVideoActivity.this).setTitle(R.string.alert_title_failure).setMessage(getString(R.string.save_error_convert))
                    .setPositiveButton(android.R.string.ok, null).create();
            d.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDialogWindowColor()));
            d.show();
        }
    };

    /**
     * Same handling as mCallbackFull, but its annotations bind it to SlowMotionSegmentTask events,
     * and start() registers it for that task.
     */
    public final Object mCallback = new Object() {
        @OnProgress(SlowMotionSegmentTask.class)
        public void onNiceProgress(@Param("com.telly.groundy.key.PROGRESS") int progress, @Param("_message") String message) {
            if (progress==-1){
                mDialog.setMessage(message);
            }else {
                mDialog.setProgress(progress, message);
            }

        }

        @OnSuccess(SlowMotionSegmentTask.class)
        public void onBeautifulSuccess(@Param("resultCode") int resultCode, @Param("output") String output
                , @Param("startTime") long startTime) {
            onPostResult(resultCode,output,startTime);

            findViewById(R.id.action_save).setEnabled(true);
        }

        @OnFailure(SlowMotionSegmentTask.class)
        public void onTragedy(@Param("com.telly.groundy.key.ERROR") String error) {
            findViewById(R.id.action_save).setEnabled(true);
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();
            AlertDialog d = new AlertDialog.Builder(TrimSlowVideoActivity.this).setTitle(R.string.alert_title_failure).setMessage(getString(R.string.save_error_convert))
                    .setPositiveButton(android.R.string.ok, null).create();
            d.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDialogWindowColor()));
            d.show();
        }
    };


    //-------------- COMMON POST RESULT ---------------------
    private void onPostResult(int resultCode, String output
            , long startTime) {
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        // A resultCode of 0 means success: it logs the time since the task's startTime (for
        // example, a start 1,000 ms ago logs "1000 ms") and opens the output in
        // VideoPlayerActivity with request code 34; any other code shows the conversion error
        // alert.
        if (resultCode == 0) {
            Log.e("Time Taken", System.currentTimeMillis()-startTime + " ms");
            Intent intent = new Intent(TrimSlowVideoActivity.this, VideoPlayerActivity.class).setData(Uri.fromFile(new File(output)));
            intent.putExtra("is_video", true);
            intent.putExtra("result_file", output);
            startActivityForResult(intent, 34);
        }else {
            AlertDialog d = new AlertDialog.Builder(TrimSlowVideoActivity.this).setTitle(R.string.alert_title_failure).setMessage(getString(R.string.save_error_convert))
                    .setPositiveButton(android.R.string.ok, null).create();
            d.getWindow().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getDialogWindowColor()));
            d.show();
        }
    }
}
