/*
 * Shows a background task's progress in a system notification and publishes finished videos to the
 * media store. A subclass first calls createNotification to build the builder and manager. While
 * it works, it calls setMessage and setProgress, which update the notification and pass the same
 * text to listeners through updateProgress. At the end it calls onCompleted, which swaps the
 * progress bar for a success or failure notice with a tap action. Every notify uses getStartId()
 * as its id, so each task keeps one entry.
 */
package incredible.apps.slowmotionvideo.task;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.telly.groundy.GroundyTask;

import incredible.apps.slowmotionvideo.MainActivity;
import incredible.apps.slowmotionvideo.R;
import incredible.apps.slowmotionvideo.VideoPlayerActivity;

import java.io.File;
import java.util.Calendar;

public abstract class NotificationTask extends GroundyTask {
	protected boolean running = false;
	private NotificationManager mNotifyManager;

	protected synchronized void setProgress(int total, int current, String message) {
		Bundle bundle = new Bundle();
		bundle.putString("_message", message);

		// The builder and manager exist only after createNotification(..., true). Otherwise only
		// the progress bundle is sent. A poll that ends after onCompleted must not overwrite the
		// final notification.
		if ((mBuilder != null) && (mNotifyManager!=null) && running) {
			// When total is zero or negative, the percentage text and the bar are left as they
			// are, and only the content info and listeners change.
			if (total > 0) {
				// The long multiply keeps large current values from overflowing int. For example,
				// total 5000 and current 2500 give 50, while current 6000 would give 120 and is
				// capped to 100 below.
				int percentage =  (int) ((100L * current) / total);
				if (percentage > 100) percentage = 100;
				mBuilder.setContentText(percentage + getContext().getApplicationContext().getString(R.string.notification_in_progress));
				mBuilder.setProgress(total, current, false);
			}
			mBuilder.setContentInfo(message);
			mBuilder.setAutoCancel(false);

			mNotifyManager.notify(getStartId(), mBuilder.build());
		}

		updateProgress(current, bundle);
	}

	/**
	 * Unlike setProgress, this ignores running and is not synchronized, and it reports -1 as the
	 * progress value.
	 */
	public void setMessage(String message) {
		Bundle bundle = new Bundle();
		bundle.putString("_message", message);

		if ((mBuilder != null) && (mNotifyManager!=null)) {
			mBuilder.setContentText(message);
			mNotifyManager.notify(getStartId(), mBuilder.build());
		}

		updateProgress(-1, bundle);
	}

	/**
	 * Clearing running inside the lock means a setProgress call waiting on it afterwards skips its
	 * notify. outputFile is read only when success is true, which lets onServiceDestroy pass null.
	 */
	public synchronized void onCompleted(File outputFile, boolean success) {
		running = false;
		if ((mBuilder != null) && (mNotifyManager!=null)) {
			mBuilder.setContentText(success? 
					getContext().getApplicationContext().getString(R.string.notification_success) : getContext().getApplicationContext().getString(R.string.notification_failed))
			.setSmallIcon(success ?
					android.R.drawable.stat_sys_download_done :
						android.R.drawable.stat_notify_error);

			// Removes the progress bar
			mBuilder.setProgress(0, 0, false);
			// Turning ongoing off and auto-cancel on lets the user swipe the finished notice away,
			// and a tap removes it.
			mBuilder.setOngoing(false);
			mBuilder.setAutoCancel(true);
			
			// Sets an activity to be launched if the user clicks on the notification  
			if (success)
				mBuilder.setContentIntent(PendingIntent.getActivity(getContext(), getStartId(), new Intent(getContext(), VideoPlayerActivity.class)
					.putExtra("result_file", outputFile.getAbsolutePath())
					.putExtra("DIRECT", true), PendingIntent.FLAG_UPDATE_CURRENT));
			else
				mBuilder.setContentIntent(PendingIntent.getActivity(getContext(), getStartId(), new Intent(getContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT));

			// Each task's content intent has its own request code, so a later completion keeps
			// the extras of an earlier one.
			mBuilder.setWhen(System.currentTimeMillis());
			mNotifyManager.notify(getStartId(), mBuilder.build());
		}
	}
	
	/**
	 * This stays null until createNotification runs with enableProgress true, and every update
	 * method checks it before touching the notification.
	 */
	private Notification.Builder mBuilder;
	@SuppressLint("NewApi")
	protected void createNotification(String title, boolean enableProgress) {
		// The notification is built once: later calls change nothing once the builder and manager
		// exist. A call with enableProgress false creates nothing, which leaves the task without a
		// notification.
		if ((mBuilder == null) || (mNotifyManager==null)) {
			if (enableProgress) {
				mNotifyManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					mBuilder = new Notification.Builder(getContext());
				} else {
					mBuilder = new Notification.Builder(getContext(),getNotificationChannelId(NOTIFICATION_CHANNEL_BACKGROUND, NOTIFICATION_CHANNEL_BACKGROUND_NAME));
				}
				mBuilder.setContentTitle(getContext().getApplicationContext().getString(R.string.notification_title, title))
				.setContentText(getContext().getApplicationContext().getString(R.string.notification_in_queue))
				.setSmallIcon(android.R.drawable.stat_sys_download);
				
				// The bar stays indeterminate with queued text until the first setProgress with a
				// positive total replaces it.
				mBuilder.setProgress(100, 0, true);
				mBuilder.setWhen(System.currentTimeMillis());
				mBuilder.setOngoing(true);
				mBuilder.setAutoCancel(false);

				mNotifyManager.notify(getStartId(), mBuilder.build());
			}
		}
	}

	protected static final String NOTIFICATION_CHANNEL_BACKGROUND = "channel_background";
	protected static final String NOTIFICATION_CHANNEL_BACKGROUND_NAME = "Background Process";

	/**
	 * This needs mNotifyManager to be set already, which is why it is called only from
	 * createNotification after the manager is fetched.
	 */
	@SuppressLint("NewApi")
	private String getNotificationChannelId(String channelID, String channelName){
		// The channel is created only when absent, so its silent, IMPORTANCE_LOW settings apply
		// only on first creation.
		if(mNotifyManager.getNotificationChannel(channelID) == null){
			NotificationChannel notificationChannel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setSound(null,null);
			notificationChannel.setBypassDnd(false);
			mNotifyManager.createNotificationChannel(notificationChannel);
		}
		return channelID;
	}

	/**
	 * The service being destroyed is treated as a failed run, so it shows the failure notice with
	 * the MainActivity tap action.
	 */
	@Override
	public final void onServiceDestroy()
	{
		onCompleted(null, false);
	}
	
	
    /**
     * Inserts the file as an mp4 into the external video collection, with the app name as album
     * and the current year. It then posts a media scan of the path to the main looper. Any
     * exception is caught and dropped, so publishing never turns into a task failure.
     */
    protected void saveToMediaStore(String title, File outPath, long duration) {
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, outPath.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, title);
			values.put(MediaStore.MediaColumns.SIZE, outPath.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
			values.put(MediaStore.Audio.AudioColumns.ALBUM, getContext().getString(R.string.app_name));
			values.put(MediaStore.Audio.AudioColumns.YEAR, Calendar.getInstance().get(Calendar.YEAR));
			values.put(MediaStore.Audio.AudioColumns.DURATION, duration);
			values.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, title);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			
			Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			final Context context = getContext().getApplicationContext();
			context.getContentResolver().insert(uri, values);

            Handler mainHandler = new Handler(Looper.getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MediaScannerConnection.scanFile(context,
                            new String[]{ outPath.getAbsolutePath() }, null, null);
                }
            });
		} 
		catch (Exception e) {

		}
	}
}
