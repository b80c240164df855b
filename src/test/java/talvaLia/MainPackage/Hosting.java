/*
 * Static helpers shared by the test classes for work that crosses threads or touches process-wide
 * state. They start the service, poll until its Timer thread has acted, write default preferences
 * and produce stored timestamps. The polling waits are what let a test assert on results produced
 * off the test thread.
 */
package talvaLia.MainPackage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** What the tests need of the host: the service that the app started, and waiting on its Timer. */
final class Hosting
{
	/**
	 * Starts PhoneUnsilenceService as the app does and runs the intent Robolectric recorded, as
	 * the system would; destroy it when done so its Timer stops.
	 */
	static ServiceController<PhoneUnsilenceService> startService()
	{
		Application app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, PhoneUnsilenceService.class));
		// The recorded intent is read back rather than built here, so the service gets exactly
		// what the app's own start call produced.
		Intent intent = shadowOf(app).getNextStartedService();
		// Flags 0 and start id 1 run onStartCommand once, as a first start.
		return Robolectric.buildService(PhoneUnsilenceService.class, intent).create().startCommand(0, 1);
	}

	/** Waits for the service's Timer thread to bring the condition about. */
	static void await(BooleanSupplier condition) throws InterruptedException
	{
		// The Timer gets up to 15 seconds. If the condition is still false by then, the test fails
		// with "timed out" instead of hanging.
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	/** Waits for the service to post its notification and returns it. */
	static Notification awaitNotification() throws InterruptedException
	{
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(nm).size() > 0);
		// Returns the first posted notification; later ones are not waited for.
		return shadowOf(nm).getAllNotifications().get(0);
	}

	static void setPreference(String key, boolean value)
	{
		// Uses commit rather than apply, so the value is written before a service or screen reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
	}

	/** The stored form of a time this many minutes from now. */
	static String inMinutes(int minutes)
	{
		Application app = RuntimeEnvironment.getApplication();
		return new SimpleDateFormat(app.getString(R.string.DATE_FORMAT_ISO8601))
				.format(new Date(System.currentTimeMillis() + minutes * 60000L));
	}
}
