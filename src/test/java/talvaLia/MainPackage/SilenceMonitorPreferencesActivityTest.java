/*
 * Checks the Monitoring tab's list of stored silences. The tests cover how each row is titled,
 * summarised, checked and enabled, and which rows appear under the monitoring and all-day
 * preferences. Each list is read from a tab screen built after the preferences and rows are set,
 * because the screen is expected to fill the list as it opens.
 */
package talvaLia.MainPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static talvaLia.MainPackage.Hosting.inMinutes;
import static talvaLia.MainPackage.Hosting.setPreference;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class SilenceMonitorPreferencesActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	/** The Monitoring tab's list, as the app shows it when opened on that tab. */
	private PreferenceCategory monitoringList()
	{
		Intent intent = new Intent().putExtra("ACTIVETAB", "MONITOR");
		PhoneTabWidget tabs = Robolectric.buildActivity(PhoneTabWidget.class, intent).setup().get();
		SilenceMonitorPreferencesActivity monitoring = (SilenceMonitorPreferencesActivity) tabs.getCurrentActivity();
		return (PreferenceCategory) monitoring.findPreference("SilenceMonitorEventsCategory");
	}

	@Test
	public void listsStoredSilencesCheckedUnlessIgnoredAndDisabled() throws Exception
	{
		setPreference("ActiveMonitoring", true);
		// Starts five minutes ago and ends in 55 minutes, so both rows are active and the expected
		// summary can be computed from these strings.
		String start = inMinutes(-5), end = inMinutes(55);
		DBAdapter db = new DBAdapter(app).open();
		db.insertSilence("Time", start, end, null, null, "Quick Silence", false, false);
		db.insertSilence("Calendar", start, end, "7", "Work", "Meeting", true, false);
		db.close();

		PreferenceCategory list = monitoringList();

		assertEquals(2, list.getPreferenceCount());
		CheckBoxPreference quick = (CheckBoxPreference) list.getPreference(0);
		SimpleDateFormat stored = new SimpleDateFormat(app.getString(R.string.DATE_FORMAT_ISO8601));
		// The summary shows the start in the readable time form and the end in the notification
		// form, joined by " - ".
		String summary = new SimpleDateFormat(app.getString(R.string.DATE_FORMAT_READABLE_TIME)).format(stored.parse(start))
				+ " - " + new SimpleDateFormat(app.getString(R.string.DATE_FORMAT_NOTIFICATION_OUTPUT)).format(stored.parse(end));
		assertEquals("Quick Silence", quick.getTitle());
		assertEquals(summary, quick.getSummary());
		assertTrue(quick.isChecked());
		// Active rows are shown checked but cannot be toggled from this list.
		assertFalse(quick.isEnabled());
		CheckBoxPreference ignored = (CheckBoxPreference) list.getPreference(1);
		assertEquals("Meeting", ignored.getTitle());
		// The calendar row was stored with ignore set, so it appears unchecked.
		assertFalse(ignored.isChecked());
	}

	@Test
	public void listsCalendarSilencesOnlyWhileMonitoringAndAllDayOnesOnlyWhenObserved()
	{
		DBAdapter db = new DBAdapter(app).open();
		db.insertSilence("Calendar", inMinutes(-5), inMinutes(55), "7", "Work", "Meeting", false, false);
		db.insertSilence("Calendar", inMinutes(-60), inMinutes(600), "8", "Work", "Holiday", false, true);
		db.close();

		setPreference("ActiveMonitoring", false);
		// With monitoring off, no calendar silence is listed, not even an active one.
		assertEquals(0, monitoringList().getPreferenceCount());

		setPreference("ActiveMonitoring", true);
		setPreference("UserObserveAllDayEventPref", false);
		// Holiday is an all-day event and stays hidden until UserObserveAllDayEventPref is on.
		assertEquals(1, monitoringList().getPreferenceCount());

		setPreference("UserObserveAllDayEventPref", true);
		assertEquals(2, monitoringList().getPreferenceCount());
	}
}
