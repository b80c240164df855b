/*
 * Posts or clears a single "Phone Silenced Until" notification. The last displayed time is stored
 * under CURRENT_NOTIFICATION_TIME in THE_SILENCER_PREFS. setUnsilenceNotification posts (and may
 * vibrate) only when the formatted time differs from the stored one, so repeated calls with the
 * same end time stay quiet. clearNotifications removes the stored time so the next call always
 * posts.
 */
package talvaLia.MainPackage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotificationHelper 
{
	/**
	 * A fixed id, so each new post replaces the previous notification instead of adding another.
	 */
	private static final int SILENCER_NOTIFICATION_ID = 1;
	private static final String PREFS_NAME = "THE_SILENCER_PREFS";

	private Context context;
	
	public NotificationHelper(Context newContext)
	{
		context = newContext.getApplicationContext();
	}
	
	/**
	 * Times are compared only after formatting, so two times that format to the same string count
	 * as the same notification.
	 */
	public void setUnsilenceNotification(Date notificationTime)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(context.getResources().getString(R.string.DATE_FORMAT_NOTIFICATION_OUTPUT));
		
		String dateString = sdf.format(notificationTime);
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// The value is null when nothing is stored, which always counts as different and leads to
		// a post.
		String currentNotificationTime = settings.getString("CURRENT_NOTIFICATION_TIME", null);

		// Only send a notification if a new one needs to be send
		if (!dateString.equals(currentNotificationTime))
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("CURRENT_NOTIFICATION_TIME", dateString);

			// Commit the edits
			editor.commit();

			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			int icon = R.drawable.icon;        // icon from resources
			CharSequence tickerText = "Phone Silenced Until: " + dateString; // ticker-text
			long when = System.currentTimeMillis();         // notification time
			CharSequence contentTitle = "Phone Silenced";  // message title
			CharSequence contentText = "Until: " + dateString;      // message text

			// Tapping the notification opens PhoneTabWidget with the ACTIVETAB extra set to
			// "MONITOR".
			Intent notificationIntent = new Intent(context, PhoneTabWidget.class);
			notificationIntent.putExtra("ACTIVETAB", "MONITOR");
			
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			Notification notification = new Notification(icon, tickerText, when);
			
			notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			// This is a plain assignment, so FLAG_AUTO_CANCEL is the only flag set, and the
			// notification disappears when tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(SILENCER_NOTIFICATION_ID, notification);
			
			// The 300 ms vibration runs only when a new notification is posted and
			// UserVibrateNotificationPref is on.
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("UserVibrateNotificationPref", false))
			{
		        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		        v.vibrate(300);
			}
		}
	}
	
	public void clearNotifications()
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		// Putting null removes the key, so the next setUnsilenceNotification call always posts.
		editor.putString("CURRENT_NOTIFICATION_TIME", null);
		
		// Commit 
		editor.commit();

		// Clear out notifications
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels all of this app's notifications, not only the silencer notification.
		mNotificationManager.cancelAll();
	}
}
