/*
 * Runs PhoneUnsilenceService against silences written straight into DBAdapter and against the
 * ringer and notification services that Robolectric emulates. Each test first sets the user
 * preferences and stored silences, and may put the phone into a silenced state through
 * PhoneSilencer. It then starts the service and waits for the Timer thread to act. The service
 * keeps its state between runs in the THE_SILENCER_PREFS file, read here as the silencer state and
 * the ringer mode saved before silencing.
 */
package talvaLia.MainPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talvaLia.MainPackage.Hosting.await;
import static talvaLia.MainPackage.Hosting.awaitNotification;
import static talvaLia.MainPackage.Hosting.inMinutes;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import talvaLia.Objects.PhoneSilencerState;

@RunWith(RobolectricTestRunner.class)
public class PhoneUnsilenceServiceTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	/**
	 * The app's own preferences file, kept apart from the default preferences that hold user
	 * settings.
	 */
	private final SharedPreferences state = app.getSharedPreferences("THE_SILENCER_PREFS", 0);
	/**
	 * Built with the test object, but opened only in open() and closed after the service is
	 * destroyed.
	 */
	private final DBAdapter db = new DBAdapter(app);
	private ServiceController<PhoneUnsilenceService> service;

	@Before
	public void open()
	{
		db.open();
	}

	@After
	public void stop()
	{
		// The service is destroyed first, so its Timer stops before the database is closed beneath
		// it.
		if (service != null)
			service.destroy();
		db.close();
	}

	private void start()
	{
		service = Hosting.startService();
	}

	private int silencerState()
	{
		// Stored as an ordinal. When the key is absent, it reads as UNSILENCED.
		return state.getInt("PHONE_SILENCER_STATE", PhoneSilencerState.UNSILENCED.ordinal());
	}

	private void setPreferences(boolean activeMonitoring, String ringerMode, boolean vibrateNotification)
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ActiveMonitoring", activeMonitoring)
				.putString("UserRingerModePref", ringerMode).putBoolean("UserVibrateNotificationPref", vibrateNotification).commit();
	}

	private Vibrator vibrator()
	{
		return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Test
	public void silencesOnVibrateUntilTheLatestActiveEndAndNotifies() throws Exception
	{
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// Monitoring on, with the Vibrate ringer preference and no vibrating notification.
		setPreferences(true, "Vibrate", false);
		String latestEnd = inMinutes(90);
		db.insertSilence("Time", inMinutes(-5), inMinutes(30), null, null, "Quick Silence", false, false);
		// Ends at 90 minutes, later than the quick silence's 30, so this end is the one shown.
		db.insertSilence("Calendar", inMinutes(-5), latestEnd, "7", "Work", "Meeting", false, false);
		start();

		Notification notification = awaitNotification();
		// Parses the stored end and reformats it, giving the exact text the ticker shows.
		String until = new SimpleDateFormat(app.getString(R.string.DATE_FORMAT_NOTIFICATION_OUTPUT))
				.format(new SimpleDateFormat(app.getString(R.string.DATE_FORMAT_ISO8601)).parse(latestEnd));
		assertEquals("Phone Silenced Until: " + until, notification.tickerText.toString());
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// NORMAL was the mode before silencing, so it is the mode that unsilencing will restore.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, state.getInt("RINGER_MODE_BEFORE_SILENCE", -1));
		assertEquals(PhoneSilencerState.SILENCED.ordinal(), silencerState());
	}

	@Test
	public void silencesOnSilentWhenPreferred() throws Exception
	{
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// Monitoring is off here, and an active quick silence alone is enough to silence the
		// phone.
		setPreferences(false, "Silent", false);
		db.insertSilence("Time", inMinutes(-5), inMinutes(30), null, null, "Quick Silence", false, false);
		start();

		awaitNotification();
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
	}

	@Test
	public void unsilencesRestoresTheSavedModeAndStopsWhenNothingIsActiveAndNotMonitoring() throws Exception
	{
		setPreferences(false, "Vibrate", false);
		// Silenced with no stored silence behind it, so the service's first run finds nothing
		// active.
		new PhoneSilencer(app).SilencePhone(Calendar.getInstance());
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		start();

		// With monitoring off and nothing active, the service stops itself. Waiting for that also
		// waits for its unsilencing.
		await(() -> shadowOf(service.get()).isStoppedBySelf());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(PhoneSilencerState.UNSILENCED.ordinal(), silencerState());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void ignoresTheActiveSilencesWhenTheRingerWasChangedFromOutside() throws Exception
	{
		setPreferences(true, "Vibrate", false);
		long quick = db.insertSilence("Time", inMinutes(-5), inMinutes(30), null, null, "Quick Silence", false, false);
		long meeting = db.insertSilence("Calendar", inMinutes(-5), inMinutes(30), "7", "Work", "Meeting", false, false);
		new PhoneSilencer(app).SilencePhone(Calendar.getInstance());
		// The ringer is changed while the phone is silenced. The service is expected to mark the
		// active silences ignored rather than silence the phone again.
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		start();

		// Waits on the stored state rather than the ringer, because the ringer is already NORMAL
		// before the service starts.
		await(() -> silencerState() == PhoneSilencerState.UNSILENCED.ordinal());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		// The time row is deleted and the calendar row keeps its ignore flag, the same split
		// DBAdapterTest checks for IgnoreAllActiveSilences.
		assertEquals(0, db.getSilence(quick).getCount());
		assertEquals(1, db.getSilence(meeting).getInt(DBAdapter.COLUMNINDEX.KEY_IGNORE.ordinal()));
	}

	@Test
	public void theNotificationOpensTheMonitoringTabAndVibratesOnlyWhenAskedTo() throws Exception
	{
		Calendar until = Calendar.getInstance();
		setPreferences(false, "Vibrate", false);
		// Calling PhoneSilencer directly is enough to post the notification; no service is started
		// in this test.
		new PhoneSilencer(app).SilencePhone(until);
		assertFalse(shadowOf(vibrator()).isVibrating());

		// getSavedIntent gives the intent wrapped in the notification's PendingIntent, which is
		// then used to launch the tab screen.
		Intent tap = shadowOf(awaitNotification().contentIntent).getSavedIntent();
		PhoneTabWidget tabs = Robolectric.buildActivity(PhoneTabWidget.class, tap).setup().get();
		assertEquals(1, tabs.getTabHost().getCurrentTab());

		setPreferences(false, "Vibrate", true);
		// A later end than the first call. The phone is already silenced, yet vibration is still
		// expected now that the preference asks for it.
		until.add(Calendar.HOUR, 1);
		new PhoneSilencer(app).SilencePhone(until);
		assertTrue(shadowOf(vibrator()).isVibrating());
	}
}
