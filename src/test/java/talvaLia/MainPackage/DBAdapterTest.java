/*
 * Tests DBAdapter's silence table directly. Each test inserts rows whose start and end are minute
 * offsets from now, written in the stored ISO 8601 form, then counts what the query methods
 * return. The adapter is opened when the test object is built and closed after each test. The
 * rules covered are: one quick silence at a time, reuse of a row when a calendar event is seen
 * again, dropping of past rows, what counts as active, and how ignoring all active silences treats
 * each silence type.
 */
package talvaLia.MainPackage;

import static org.junit.Assert.assertEquals;
import static talvaLia.MainPackage.Hosting.inMinutes;
import static talvaLia.MainPackage.Hosting.setPreference;

import android.app.Application;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import talvaLia.MainPackage.DBAdapter.ActiveSilenceType;
import talvaLia.MainPackage.DBAdapter.COLUMNINDEX;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final DBAdapter db = new DBAdapter(app).open();

	@After
	public void close()
	{
		db.close();
	}

	/**
	 * Closes the cursor after counting, so queries can be wrapped inline without leaving cursors
	 * open.
	 */
	private static int count(Cursor cursor)
	{
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void keepsOneTimeSilenceAtATime()
	{
		db.insertSilence("Time", inMinutes(-5), inMinutes(30), null, null, "Quick Silence", false, false);
		// The second quick silence replaces the first rather than adding a row, so only one is
		// active.
		db.insertSilence("Time", inMinutes(-1), inMinutes(50), null, null, "Quick Silence", false, false);

		assertEquals(1, count(db.getActiveSilences("Time")));
	}

	@Test
	public void anEventSeenAgainUpdatesItsRowAndKeepsIgnore()
	{
		long row = db.insertSilence("Calendar", inMinutes(-5), inMinutes(30), "7", "Work", "Meeting", false, false);
		db.updateSilenceIgnoreState(row, true);

		// Event id 7 is inserted again, so insertSilence returns the existing row id. The end and
		// title are overwritten, but the ignore flag set just above is kept.
		assertEquals(row, db.insertSilence("Calendar", inMinutes(-5), inMinutes(45), "7", "Work", "Moved meeting", false, false));
		Cursor silence = db.getSilence(row);
		assertEquals("Moved meeting", silence.getString(COLUMNINDEX.KEY_EVENTTITLE.ordinal()));
		assertEquals(1, silence.getInt(COLUMNINDEX.KEY_IGNORE.ordinal()));
		silence.close();
		assertEquals(1, count(db.getActiveSilences("Calendar")));
	}

	@Test
	public void dropsPastSilences() throws Exception
	{
		// This row ended five minutes ago, so getAllSilences must not return it. The row starting
		// in ten minutes still counts.
		db.insertSilence("Calendar", inMinutes(-60), inMinutes(-5), "7", "Work", "Over", false, false);
		db.insertSilence("Calendar", inMinutes(10), inMinutes(40), "8", "Work", "Later", false, false);

		assertEquals(1, count(db.getAllSilences()));
	}

	@Test
	public void activeMeansBetweenStartAndEndWithAllDayOnesOnlyWhenObserved() throws Exception
	{
		db.insertSilence("Time", inMinutes(-5), inMinutes(30), null, null, "Quick Silence", false, false);
		db.insertSilence("Calendar", inMinutes(10), inMinutes(40), "7", "Work", "Later", false, false);
		db.insertSilence("Calendar", inMinutes(-60), inMinutes(600), "8", "Work", "Holiday", false, true);
		// Of these four rows, only the quick silence is always active, and the all-day Holiday is
		// active only when observed. Later has not started, and Ignored carries the ignore flag.
		db.insertSilence("Calendar", inMinutes(-5), inMinutes(30), "9", "Work", "Ignored", true, false);

		// The adapter reads this preference at query time, so changing it between calls changes
		// the result.
		setPreference("UserObserveAllDayEventPref", false);
		assertEquals(1, count(db.getAllActiveSilences(ActiveSilenceType.All)));
		setPreference("UserObserveAllDayEventPref", true);
		assertEquals(2, count(db.getAllActiveSilences(ActiveSilenceType.All)));
		// With all-day events observed, Holiday is the one active calendar silence and the quick
		// silence is the one active time silence.
		assertEquals(1, count(db.getAllActiveSilences(ActiveSilenceType.Calendar)));
		assertEquals(1, count(db.getAllActiveSilences(ActiveSilenceType.Time)));
	}

	@Test
	public void ignoringAllActiveSilencesDeletesTimeOnesAndFlagsCalendarOnes() throws Exception
	{
		db.insertSilence("Time", inMinutes(-5), inMinutes(30), null, null, "Quick Silence", false, false);
		long meeting = db.insertSilence("Calendar", inMinutes(-5), inMinutes(30), "7", "Work", "Meeting", false, false);

		// Afterwards no silence of either type is active: the time row is gone, and the calendar
		// row remains with ignore set to 1.
		db.IgnoreAllActiveSilences();

		assertEquals(0, count(db.getActiveSilences("Time")));
		assertEquals(0, count(db.getAllActiveSilences(ActiveSilenceType.All)));
		Cursor silence = db.getSilence(meeting);
		assertEquals(1, silence.getInt(COLUMNINDEX.KEY_IGNORE.ordinal()));
		silence.close();
	}
}
