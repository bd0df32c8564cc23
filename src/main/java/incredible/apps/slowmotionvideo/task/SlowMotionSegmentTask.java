/*
 * Trims the input video between start and end into a file. Unless speedPos is 2, it then
 * re-encodes that temp file at the chosen speed into the output path. A poller on mHandler turns
 * the growing file sizes into kilobyte progress against max, and onCompleted stops it and posts
 * the final notice. The result reports resultCode, start time and output path, and a nonzero
 * resultCode still comes back through succeeded().
 */
package incredible.apps.slowmotionvideo.task;

import android.annotation.SuppressLint;
import android.os.Handler;

import com.telly.groundy.TaskResult;

import incredible.apps.slowmotionvideo.R;
import incredible.apps.slowmotionvideo.util.Utils;

import java.io.File;

public class SlowMotionSegmentTask extends NotificationTask {
	private File tempVideo, outputFile;
	private long expectedSize;
	private String expectedSizeString, expectedSizeTempString;
	private int max;	
	/**
	 * new Handler() binds to the looper of the thread that constructs the task, and the poller
	 * runs there.
	 */
	private Handler mHandler = new Handler();
	private String title;
	
    // Polls the sizes of the files being written to report progress
    private Runnable mRunnable = new Runnable() {  
        public void run() {  
        	if (!running) return; 
        	if ((outputFile!= null) && (outputFile.exists())) {
        		int size = (int)outputFile.length();
        		// Once the speed step is writing output, progress adds the finished temp file's
        		// size, so the bar keeps rising. For example, a 2,000,000-byte temp file and a
        		// 500,000-byte output give 500 + 2000 = 2500 of max.
        		int kilobytes = (int)((size/1000) + (tempVideo.equals(outputFile) ? 0 : tempVideo.length()/1000));
        		String sizeString = "~" + Utils.humanReadableByteCount(size, false) + "/" + expectedSizeString;
        		setProgress(kilobytes, sizeString);
        		 mHandler.postDelayed(mRunnable, 100);  
        		 return;
        	}
        	else if ((tempVideo!= null) && (tempVideo.exists())) {
        		int size = (int)tempVideo.length();
        		int kilobytes = size/1000;
        		String sizeString = "~" + Utils.humanReadableByteCount(size, false) + "/" + expectedSizeTempString;
        		setProgress(kilobytes, sizeString);
        		mHandler.postDelayed(mRunnable, 100);  
        	}
        	else { 
        		// While neither file exists yet, polling repeats every 100 ms until trimming
        		// creates one or running turns false.
        		mHandler.postDelayed(mRunnable, 100);
        	}
        } 
    };
	
	
	@Override
	protected TaskResult doInBackground() {
		running = true;
		this.expectedSize = getLongArg("expectedSize");
		this.max = getIntArg("max");
		int speedPos = getIntArg("speedPos");
		// max is counted in kilobytes, so the temp file's expected size is what remains. For
		// example, max 3000 and expectedSize 1,000,000 leave 2,000,000 bytes.
		long tempSize = (max * 1000) - this.expectedSize;
		this.expectedSizeString = Utils.humanReadableByteCount(expectedSize, false);
		this.expectedSizeTempString = Utils.humanReadableByteCount(tempSize, false);
		title = getStringArg("title");

		int videoBitRate = getIntArg("vbitrate");
		int audioBitRate = getIntArg("abitrate");
		boolean mute = getBooleanArg("mute");
		String input = getStringArg("input");
		String output = getStringArg("output");
		int start = getIntArg("start");
		int end =  getIntArg("end");
		

		final long duration = (end-start);
		final long startTime = System.currentTimeMillis();

		int rc;
		try {
			setMessage(getContext().getString(R.string.progress_dialog_trim));
			String extension = Utils.getExtension(new File(output).getName());
			// Here outputFile and tempVideo are the same file: the poller counts it once, and
			// nothing is deleted afterwards.
			if (speedPos == 2) {
				outputFile = tempVideo = new File(output);
			}
			else
				tempVideo = Utils.getTempVideoFile(getContext(), extension, true);

			// When max is 0, no polling starts and the bar stays indeterminate.
			if (max != 0) 
				mHandler.post(mRunnable);
			
			System.out.println(tempVideo.getAbsolutePath());
			rc =  Utils.trimVideo(input, tempVideo.getAbsolutePath(), Utils.timeformat(start), Utils.timeformat(end), mute);

			// The speed step runs only after a successful trim; a failed trim's rc goes straight
			// to completion.
			if (rc == 0 && speedPos != 2) {
				setMessage(getContext().getString(R.string.progress_dialog_writing_files));
				outputFile = new File(output);
				rc = Utils.speedCommand(tempVideo.getAbsolutePath(), output, speedPos, mute, videoBitRate, audioBitRate);
			}

			setMessage(getContext().getString(R.string.finishing));
			if (speedPos != 2)
				Utils.deleteTemp(getContext());
			if (rc == 0)
				saveToMediaStore(title, outputFile, duration);
			onCompleted(rc == 0);
			return succeeded().add("resultCode", rc).add("startTime", startTime).add("output", new File(output).getAbsolutePath());
		}
		catch (Throwable e) {
			onCompleted(false);
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			return failed().add("Error", e.getMessage());
		}
	}

	
	public void setProgress(int progress, String message) {
		setProgress(max, progress, message);
	}
	
	/**
	 * Pending polls are removed before the final notice, so none can redraw progress after it.
	 */
	public void onCompleted(boolean success) {
		running = false;
		mHandler.removeCallbacks(mRunnable);
		onCompleted(outputFile, success);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void pushToForeground(boolean background) {
		createNotification(title, background);
	}
}
