/*
 * Drives the quick-silence tab through its button and duration picker. Each test then checks what
 * was stored in DBAdapter, which service calls were recorded, and which tab is shown afterwards. A
 * fresh tab screen is built for each test, with the quick-silence activity on its first tab as the
 * current one.
 */
package talvaLia.MainPackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class SilenceForTimeActivityTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final PhoneTabWidget tabs = Robolectric.buildActivity(PhoneTabWidget.class).setup().get();
	private final SilenceForTimeActivity quickSilence = (SilenceForTimeActivity) tabs.getCurrentActivity();

	private void silenceFor(int hours, int minutes)
	{
		TimePicker picker = (TimePicker) quickSilence.findViewById(R.id.tpDuration);
		picker.setCurrentHour(hours);
		picker.setCurrentMinute(minutes);
		silence();
	}

	private void silence()
	{
		quickSilence.findViewById(R.id.btnSilencePhone).performClick();
		// Idling the main looper runs any work the click posted before the assertions look.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int storedTimeSilences() throws Exception
	{
		DBAdapter db = new DBAdapter(app).open();
		Cursor c = db.getActiveSilences("Time");
		int count = c.getCount();
		c.close();
		db.close();
		return count;
	}

	@Test
	public void silenceForTheDefaultHourStoresItRestartsTheServiceAndShowsMonitoring() throws Exception
	{
		long before = System.currentTimeMillis();
		// The picker is left unchanged, so its default duration is used, and the test expects one
		// hour.
		silence();

		DBAdapter db = new DBAdapter(app).open();
		Cursor c = db.getAllActiveSilences(DBAdapter.ActiveSilenceType.Time);
		assertEquals(1, c.getCount());
		assertEquals("Quick Silence", c.getString(DBAdapter.COLUMNINDEX.KEY_EVENTTITLE.ordinal()));
		long end = new SimpleDateFormat(app.getString(R.string.DATE_FORMAT_ISO8601))
				.parse(c.getString(DBAdapter.COLUMNINDEX.KEY_ENDTIME.ordinal())).getTime();
		// Allows a minute of slack around one hour (3600000 ms) for the gap between reading before
		// and the stored end.
		assertTrue(Math.abs(end - before - 3600000) <= 60000);
		c.close();
		db.close();

		ShadowApplication host = shadowOf(app);
		// A stop followed by a start makes the service pick up the new silence.
		assertEquals(PhoneUnsilenceService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
		assertEquals(PhoneUnsilenceService.class.getName(), host.getNextStartedService().getComponent().getClassName());
		assertEquals(1, tabs.getTabHost().getCurrentTab());
	}

	@Test
	public void pastTheLiteHourShowsTheLiteDialogAndStoresNothing() throws Exception
	{
		// The duration type choice is disabled in this build.
		assertFalse(quickSilence.findViewById(R.id.spnSilenceDurationType).isEnabled());
		// 90 minutes is past the allowed hour, so nothing is stored and no service start is
		// recorded.
		silenceFor(1, 30);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("The Silencer Lite", shadowOf(dialog).getTitle().toString());
		assertEquals(0, storedTimeSilences());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void zeroDurationDoesNothing() throws Exception
	{
		silenceFor(0, 0);

		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, storedTimeSilences());
		assertNull(shadowOf(app).getNextStartedService());
		// The tab stays on quick silence (0) instead of moving to monitoring.
		assertEquals(0, tabs.getTabHost().getCurrentTab());
	}
}
