/*
 * Tests calendar-based silencing from start to finish. Events are inserted into a test calendar
 * provider registered under the calendar authority, and preferences select calendars and turn
 * monitoring on. Each test then drives either the calendar preferences tab or
 * PhoneUnsilenceService. All times are minute offsets from the instant the test object is built,
 * so event windows are relative to now. The service acts on its own Timer thread, so assertions
 * about its effects go through Hosting's polling waits. Any test that starts the service must
 * destroy it afterwards.
 */
package talvaLia.MainPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static talvaLia.MainPackage.Hosting.await;
import static talvaLia.MainPackage.Hosting.awaitNotification;
import static talvaLia.MainPackage.Hosting.setPreference;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

import host.CalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class CalendarMonitoringTest
{
	private static final long MINUTE = 60000;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured once per test instance, so every event time and expected notification time comes
	 * from the same base and they agree even while the test runs.
	 */
	private final long now = System.currentTimeMillis();
	private ServiceController<PhoneUnsilenceService> service;

	@Before
	public void registerCalendarProvider()
	{
		// Registered before each test so that both the preferences screen and the service can
		// query calendars and instances through the content resolver.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
	}

	@After
	public void stopService()
	{
		// The field is null in tests that never start the service. Destroying the service stops
		// its Timer, so it cannot keep acting during the next test.
		if (service != null)
			service.destroy();
	}

	private long addCalendar(String name)
	{
		ContentValues values = new ContentValues();
		values.put("displayName", name);
		// The provider returns the new row's URI, whose last segment is the generated id. That id
		// becomes part of the USER_CALENDAR_ preference key.
		return Long.parseLong(app.getContentResolver().insert(Uri.parse("content://" + CalendarProvider.AUTHORITY + "/calendars"), values).getLastPathSegment());
	}

	private String addEvent(long calendar, String title, long startMinutes, long endMinutes)
	{
		ContentValues values = new ContentValues();
		values.put("calendar_id", calendar);
		values.put("title", title);
		// Both times are stored as epoch milliseconds. For example, a startMinutes of -10 gives a
		// start ten minutes before now.
		values.put("dtstart", now + startMinutes * MINUTE);
		values.put("dtend", now + endMinutes * MINUTE);
		// The id is returned as a string because insertSilence takes event ids as strings, which
		// lets a stored silence be matched to this event.
		return app.getContentResolver().insert(Uri.parse("content://" + CalendarProvider.AUTHORITY + "/events"), values).getLastPathSegment();
	}

	private PhoneTabWidget openCalendarPreferences()
	{
		PhoneTabWidget tabs = Robolectric.buildActivity(PhoneTabWidget.class).setup().get();
		// Index 2 is the calendar tab. The other two are quick silence at 0 and monitoring at 1.
		tabs.getTabHost().setCurrentTab(2);
		return tabs;
	}

	private static GeneralCalendarPreferencesActivity preferences(PhoneTabWidget tabs)
	{
		return (GeneralCalendarPreferencesActivity) tabs.getCurrentActivity();
	}

	private void startMonitoring(long calendar)
	{
		setPreference("ActiveMonitoring", true);
		setPreference("USER_CALENDAR_" + calendar, true);
		// Both preferences are committed before the service starts, so its first run already sees
		// monitoring on and this calendar selected.
		service = Hosting.startService();
	}

	@Test
	public void preferencesShowTheLiteDialogAndListEachCalendarWithOnlyTheFirstCheckedOneKept()
	{
		long work = addCalendar("Work"), home = addCalendar("Home");
		// Both calendars are marked selected beforehand. The screen is expected to keep only the
		// first, as the assertions below check.
		setPreference("USER_CALENDAR_" + work, true);
		setPreference("USER_CALENDAR_" + home, true);

		GeneralCalendarPreferencesActivity preferences = preferences(openCalendarPreferences());

		// The lite dialog appears as soon as the calendar tab opens, with no user action.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("The Silencer Lite", shadowOf(dialog).getTitle().toString());
		PreferenceGroup calendars = (PreferenceGroup) preferences.findPreference("CalendarsScreen");
		assertEquals(2, calendars.getPreferenceCount());
		CheckBoxPreference first = (CheckBoxPreference) calendars.getPreference(0);
		CheckBoxPreference second = (CheckBoxPreference) calendars.getPreference(1);
		assertEquals("USER_CALENDAR_" + work, first.getKey());
		assertEquals("Work", first.getTitle());
		assertTrue(first.isChecked());
		assertEquals("USER_CALENDAR_" + home, second.getKey());
		assertFalse(second.isChecked());
	}

	@Test
	public void calendarsAreListedOnceWhenTheTabIsShownAgain()
	{
		addCalendar("Work");
		PhoneTabWidget tabs = openCalendarPreferences();
		// Switching away and back shows the tab again, and the single calendar must not be added
		// to the list a second time.
		tabs.getTabHost().setCurrentTab(0);
		tabs.getTabHost().setCurrentTab(2);

		assertEquals(1, ((PreferenceGroup) preferences(tabs).findPreference("CalendarsScreen")).getPreferenceCount());
	}

	@Test
	public void checkingActiveMonitoringRestartsTheServiceAndUncheckingDisablesAllDayEvents()
	{
		GeneralCalendarPreferencesActivity preferences = preferences(openCalendarPreferences());
		CheckBoxPreference monitoring = (CheckBoxPreference) preferences.findPreference("ActiveMonitoring");
		ShadowApplication host = shadowOf(app);

		// The first click checks monitoring. The service is expected to be recorded as stopped and
		// then started.
		monitoring.performClick(preferences.getPreferenceScreen());
		assertTrue(monitoring.isChecked());
		assertEquals(PhoneUnsilenceService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
		assertEquals(PhoneUnsilenceService.class.getName(), host.getNextStartedService().getComponent().getClassName());

		CheckBoxPreference allDay = (CheckBoxPreference) preferences.findPreference("UserObserveAllDayEventPref");
		// Enabled by hand so that the next assertion shows it is unchecking monitoring that
		// disables it.
		allDay.setEnabled(true);
		monitoring.performClick(preferences.getPreferenceScreen());
		assertFalse(monitoring.isChecked());
		assertFalse(allDay.isEnabled());
	}

	@Test
	public void serviceReadsTheSelectedCalendarsEventsAndSilencesUntilTheLatestEnd() throws Exception
	{
		long work = addCalendar("Work"), home = addCalendar("Home");
		String meeting = addEvent(work, "Meeting", -10, 30);
		addEvent(work, "Review", -5, 80);
		// Starts thirteen hours from now, so it is not among the active silences.
		addEvent(work, "Tomorrow", 13 * 60, 14 * 60);
		// This event is on the Home calendar, which is not selected. Its later end at 200 minutes
		// must not push the silence end past Review's 80.
		addEvent(home, "Dentist", -5, 200);
		SimpleDateFormat stored = new SimpleDateFormat(app.getString(R.string.DATE_FORMAT_ISO8601));
		DBAdapter db = new DBAdapter(app).open();
		// A row already stored for the Meeting event, with a stale title. The service is expected
		// to update this same row rather than add a new one.
		long seenBefore = db.insertSilence("Calendar", stored.format(new Date(now)), stored.format(new Date(now + MINUTE)),
				meeting, "Work", "Old title", false, false);
		// A row for event id 99, which the provider does not have. The service is expected to
		// delete it.
		long gone = db.insertSilence("Calendar", stored.format(new Date(now)), stored.format(new Date(now + MINUTE)),
				"99", "Work", "Cancelled", false, false);

		startMonitoring(work);

		// The expected end is now + 80 minutes, when Review ends. That is the latest end among the
		// Work calendar's active events, formatted as the notification shows it.
		String until = new SimpleDateFormat(app.getString(R.string.DATE_FORMAT_NOTIFICATION_OUTPUT)).format(new Date(now + 80 * MINUTE));
		assertEquals("Phone Silenced Until: " + until, awaitNotification().tickerText.toString());
		// Two rows are active: Meeting, in its reused row, and Review. Tomorrow has not started,
		// Dentist's calendar is not selected, and event 99 was removed.
		assertEquals(2, db.getActiveSilences("Calendar").getCount());
		assertEquals("Meeting", db.getSilence(seenBefore).getString(DBAdapter.COLUMNINDEX.KEY_EVENTTITLE.ordinal()));
		assertEquals(0, db.getSilence(gone).getCount());
		db.close();
	}

	@Test
	public void serviceKeepsPollingWhileNoEventIsActive() throws Exception
	{
		long work = addCalendar("Work");
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Set to silent beforehand so that the first run, which finds nothing active, has a
		// visible effect to wait for.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		startMonitoring(work);
		// the first run finds nothing active and puts the ringer back to normal
		await(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);

		// Added after the first run, so it is found only if the service keeps polling the
		// provider.
		addEvent(work, "Meeting", -1, 30);

		awaitNotification();
		// No UserRingerModePref is set in this test, and vibrate is the mode expected.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		// After a run that found nothing, the service must still be running rather than stopping
		// itself.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
	}
}
