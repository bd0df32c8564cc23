/*
 * Re-encodes the whole input video at the chosen speed into the output path, polling the output
 * file's size for kilobyte progress against max. When the encode ends, it deletes temp files,
 * registers a successful output in the media store and posts the final notification. Unlike the
 * segment task, expectedSize arrives as an already formatted string and duration comes from the
 * arguments.
 */
package incredible.apps.slowmotionvideo.task;

import android.os.Handler;

import com.telly.groundy.TaskResult;

import incredible.apps.slowmotionvideo.R;
import incredible.apps.slowmotionvideo.util.Utils;

import java.io.File;

public class SlowMotionTask extends NotificationTask {
	private File outputFile;
	private String expectedSizeString;
	private int max;
	private Handler mHandler = new Handler();
	private String title;


	// Polls the size of the output file to report progress
	private Runnable mRunnable = new Runnable() {
		public void run() {
			if (!running) return; 
			// Progress counts only the output file; until it exists, the poll just reschedules
			// every 100 ms until running turns false.
			if ((outputFile!= null) && (outputFile.exists())) {
				int size = (int)outputFile.length();
				int kilobytes = size/1000;
				String sizeString = "~" + Utils.humanReadableByteCount(size, false) + "/" + expectedSizeString;
				setProgress(kilobytes, sizeString);
				mHandler.postDelayed(mRunnable, 100);
				return;
			}
			else { 
				mHandler.postDelayed(mRunnable, 100);
			}
		} 
	};

	@Override
	protected TaskResult doInBackground() {
		running = true;
		this.expectedSizeString = getStringArg("expectedSize");
		boolean success;

		final long startTime = System.currentTimeMillis();

		this.max = getIntArg("max");
		// Polling starts 10 ms later and only for a positive max, so a zero max leaves the
		// indeterminate bar in place.
		if (max > 0) 
			mHandler.postDelayed(mRunnable, 10);

		String input = getStringArg("input");
		int videoBitRate = getIntArg("vbitrate");
		int audioBitRate = getIntArg("abitrate");
		int speedPos = getIntArg("speedPos");
		boolean mute = getBooleanArg("mute");
		this.title = getStringArg("title");
		final long duration = getLongArg("duration");
		String output = getStringArg("output");

		int rc;
		try {
			setMessage(getContext().getString(R.string.progress_dialog_writing_files));
			outputFile = new File(output);
			rc = Utils.speedCommand(input, output, speedPos, mute, videoBitRate, audioBitRate);
			setMessage(getContext().getString(R.string.finishing));
			Utils.deleteTemp(getContext());
			// A nonzero rc skips the media store but still returns through succeeded(), where
			// resultCode tells callers the run failed.
			success = rc == 0;
			if (success) 
				saveToMediaStore(title, outputFile, duration);
			
			onCompleted(success);
			return succeeded().add("resultCode", rc).add("startTime", startTime).add("output", outputFile.getAbsolutePath());
		}
		catch (Throwable e) {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
			onCompleted(false);
			return failed().add("Error", e.getMessage());
		}
		
	}

	public void setProgress(int progress, String message) {
		setProgress(max, progress, message);
	}
	
	/**
	 * Removes queued polls, then shows the final notice for outputFile.
	 */
	public void onCompleted(boolean success) {
		running = false;
		mHandler.removeCallbacks(mRunnable);
		onCompleted(outputFile, success);
	}
	
	

	@Override
	public void pushToForeground(boolean background) {
		createNotification(title, background);
	}
}
