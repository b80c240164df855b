/*
 * Stores silence periods in one SQLite table, ActiveSilences, and answers which of them cover the
 * current moment. Rows come from two sources: a single "Time" entry and "Calendar" entries synced
 * from event cursors by updateAllCalendarEntries, which inserts or updates by event id and then
 * prunes stale rows. Start and end times are stored as text in the ISO 8601 resource format and
 * parsed back into dates when queried. Reads through getAllSilences or getAllActiveSilences first
 * purge rows whose end time has passed. Callers must call open() before any other method, because
 * every query goes through the db handle that open() sets.
 */
package talvaLia.MainPackage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DBAdapter 
{
	private static final String TAG = "DBAdapter";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_SOURCE = "Source";
	public static final String KEY_STARTTIME = "StartTime";
	public static final String KEY_ENDTIME = "EndTime";
	public static final String KEY_IGNORE = "Ignore";
	public static final String KEY_ALLDAY = "AllDay";
	public static final String KEY_EVENT_ID = "EventID";
	public static final String KEY_CALENDARNAME = "CalendarName";
	public static final String KEY_EVENTTITLE = "EventTitle";
	
	/**
	 * Every query returns these columns in this order, so COLUMNINDEX ordinals line up with cursor
	 * column positions.
	 */
	private static final String[] COLUMNLIST_FOR_QUERY = {KEY_ROWID, KEY_SOURCE, KEY_STARTTIME, KEY_ENDTIME, KEY_EVENT_ID, KEY_CALENDARNAME, KEY_EVENTTITLE, KEY_IGNORE, KEY_ALLDAY};

	/**
	 * The ordinals must stay in the same order as COLUMNLIST_FOR_QUERY; reordering either one
	 * makes every getX(COLUMNINDEX...ordinal()) call read the wrong column.
	 */
	public enum COLUMNINDEX  // for your cursor
	{
	    KEY_ROWID,
	    KEY_SOURCE,
	    KEY_STARTTIME,
	    KEY_ENDTIME,
	    KEY_EVENT_ID,
	    KEY_CALENDARNAME,
	    KEY_EVENTTITLE,
	    KEY_IGNORE,
	    KEY_ALLDAY;
	}
	
	/**
	 * All applies no Source filter; Time and Calendar restrict the query to rows whose Source is
	 * that exact text.
	 */
	public enum ActiveSilenceType
	{
		All,
		Time,
		Calendar;
	}
	
	private static final String DATABASE_NAME = "PhoneSilenceLite";
	private static final String ActiveSilences_TABLE = "ActiveSilences";
	/**
	 * Raising this value makes onUpgrade drop and recreate the table on existing installs.
	 */
	private static final int DATABASE_VERSION = 4;

	private static final String DATABASE_CREATE =
	    "create table ActiveSilences (_id integer primary key autoincrement, "
	    + " Source text not null, StartTime text not null, "
	    + " EndTime text not null, EventID text, CalendarName text, EventTitle text, " +
	    		" Ignore integer not null, AllDay integer not null );";
	
	private final Context context; 
	
	private DatabaseHelper DBHelper;
	/**
	 * Null until open() is called.
	 */
	private SQLiteDatabase db;

	public DBAdapter(Context ctx) 
	{
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}
	        
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(DATABASE_CREATE);
		}
		

		/**
		 * Runs for any version difference, whatever the old and new numbers are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Upgrading destroys all old data
			db.execSQL("DROP TABLE IF EXISTS " + ActiveSilences_TABLE);
			onCreate(db);
		}    
	}    
	
	//---opens the database---
	public DBAdapter open() throws SQLException 
	{
		// Every other method uses db, so open() must come first.
		db = DBHelper.getWritableDatabase();
		return this;
	}

	//---closes the database---    
	public void close() 
	{
		DBHelper.close();
	}
	
	//---insert a Silence into the database---
	public long insertSilence(String source, String startTime, String endTime, String event_id, 
			String calendarName, String eventTitle, boolean ignore, boolean allDay) 
	{
		// The match is case-sensitive, so only the exact text "Time" clears earlier time entries.
		if (source.equals("Time"))
		{
			// Only one time based silence at a time
			deleteAllSourceActiveSilences("Time");
		}
		// Returns null when event_id is null, which sends the call to the insert branch. Otherwise
		// the cursor is already on its first row.
		Cursor eventIDCursor = getSilence(event_id);
		long silenceRowId;

		if ((event_id != null) && (eventIDCursor.getCount() > 0)) 
		{
			// Update the entry
			long rowID = eventIDCursor.getLong(DBAdapter.COLUMNINDEX.KEY_ROWID.ordinal());
			eventIDCursor.close();
			// An update keeps the row's existing Ignore value, so an event the user ignored stays
			// ignored when it is synced again.
			silenceRowId = updateSilence(rowID, source, startTime, endTime, event_id, calendarName, eventTitle, allDay);
		}
		else
		{
			// close the cursor
			if (eventIDCursor != null)
				eventIDCursor.close();
			
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_SOURCE, source);
			initialValues.put(KEY_STARTTIME, startTime);
			initialValues.put(KEY_ENDTIME, endTime);
			initialValues.put(KEY_EVENT_ID, event_id);
			initialValues.put(KEY_CALENDARNAME, calendarName);
			initialValues.put(KEY_EVENTTITLE, eventTitle);
			initialValues.put(KEY_IGNORE, (ignore? 1:0));
			initialValues.put(KEY_ALLDAY, allDay? 1:0);
			// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
			silenceRowId = db.insert(ActiveSilences_TABLE, null, initialValues);
		}
		
		// The result is either the existing row id from an update or the new row id, so callers
		// can collect the ids of all current rows.
		return silenceRowId; 
	}

	//---deletes a particular Silence---
	public boolean deleteSilence(long rowId) 
	{
		// Returns true only if a row with that id existed.
		return db.delete(ActiveSilences_TABLE, KEY_ROWID + 
				"=" + rowId, null) > 0;
	}
	
	public boolean deleteAllSilences()
	{
		return db.delete(ActiveSilences_TABLE, null, null) > 0;
	}
	
	public boolean deleteAllSourceActiveSilences(String source)
	{
		// Removes every row of that source, whatever its times or Ignore flag.
		return db.delete(ActiveSilences_TABLE, KEY_SOURCE + "=?", new String[] { String.valueOf(source) }) > 0;
	}
	
	/**
	 * Scans every row and deletes those whose EndTime is earlier than now. Returns true if at
	 * least one row was removed. Throws ParseException if any EndTime does not match the resource
	 * format.
	 */
	public boolean deleteAllOldSilences() throws ParseException
	{
		int numDeleted = 0;
		Cursor c = db.query(ActiveSilences_TABLE, COLUMNLIST_FOR_QUERY, null, null, null, null, null);
		
		if(c.moveToFirst())
		{
			do
			{
				// The pattern comes from a string resource, so stored text must have been written
				// with the same pattern.
				SimpleDateFormat sdf = new SimpleDateFormat(context.getResources().getString(R.string.DATE_FORMAT_ISO8601));
				Date endTime = sdf.parse(c.getString(DBAdapter.COLUMNINDEX.KEY_ENDTIME.ordinal()));
				if (endTime.before(new Date()))
				{
					deleteSilence(c.getLong(DBAdapter.COLUMNINDEX.KEY_ROWID.ordinal()));
					numDeleted++;
				}
				
			}
			while(c.moveToNext());
		}

		c.close();
		
		if (numDeleted > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Ends every currently active silence. Time rows are deleted outright; other rows get
	 * Ignore=1, which keeps them out of later getAllActiveSilences results until they expire.
	 * Returns true if any row was handled.
	 */
	public boolean IgnoreAllActiveSilences() throws ParseException
	{
		int numIgnored = 0;
		// Because this goes through getAllActiveSilences, rows that are only scheduled for later
		// are left alone.
		Cursor c = getAllActiveSilences(ActiveSilenceType.All);

		if (c.moveToFirst())
	    {
	        do 
	        {
	        	Long row_id = c.getLong(DBAdapter.COLUMNINDEX.KEY_ROWID.ordinal());
	        	
	        	// If its a time based silence entry, just delete it
	        	if (c.getString(DBAdapter.COLUMNINDEX.KEY_SOURCE.ordinal()).equals("Time"))
	        		deleteSilence(row_id);
	        	else // if its a calendar silence, update its Ignore field to true (1)
	        		updateSilenceIgnoreState(row_id, true);
	        		
	        	numIgnored++;
	        } 
	        while (c.moveToNext());
	    }
	    c.close();
	    
	    if (numIgnored > 0)
	    	return true;
	    else
	    	return false;
	}

	//---retrieves all the currently active Silences of the given type---
	public Cursor getAllActiveSilences(ActiveSilenceType activeSilenceType) throws ParseException
	{
		// Purging expired rows first means the loop below never sees a row that ended in the past.
		deleteAllOldSilences();
		List<Long> row_ids = new ArrayList<Long>();
		SimpleDateFormat sdf = new SimpleDateFormat(context.getResources().getString(R.string.DATE_FORMAT_ISO8601));
		
		// Rows with Ignore=1 are filtered out in SQL. The time window is checked in Java below
		// because the times are stored as text.
		String whereClause = KEY_IGNORE + "=0";
		if (activeSilenceType == ActiveSilenceType.Time)
		{
			whereClause += " AND " + KEY_SOURCE + "='Time'"; 
		}
		else if (activeSilenceType == ActiveSilenceType.Calendar)
		{
			whereClause += " AND " + KEY_SOURCE + "='Calendar'";
		}
		Cursor cursor = db.query(ActiveSilences_TABLE, COLUMNLIST_FOR_QUERY, whereClause, null, null, null, null);
		
		 if (cursor.moveToFirst())
		 {
		     do 
		     {    
		    	// Compare Start Time & End Time with the current time to determine if the entry should be in the active list
		    	Calendar startTime = Calendar.getInstance();
		    	Calendar endTime = Calendar.getInstance();
		    	// StartTime and EndTime are stored as text in the ISO 8601 resource format.
		    	startTime.setTime(sdf.parse(cursor.getString(DBAdapter.COLUMNINDEX.KEY_STARTTIME.ordinal())));
		    	endTime.setTime(sdf.parse(cursor.getString(DBAdapter.COLUMNINDEX.KEY_ENDTIME.ordinal())));
		    	
		    	// All-day rows count only when UserObserveAllDayEventPref is true, and that
		    	// preference defaults to false.
		    	boolean allDayEvent = (cursor.getInt(DBAdapter.COLUMNINDEX.KEY_ALLDAY.ordinal()) == 1 ? true:false);
		    	boolean UserObserveAllDayEventPref = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("UserObserveAllDayEventPref", false);
		    	// The condition reduces to start < now < end and (not all-day, or the preference
		    	// is on). Example: start 09:00, end 10:00, now 09:30, AllDay 0 gives a match, and
		    	// the row is included. The same row with AllDay 1 and the preference off is
		    	// skipped.
		    	if ((startTime.getTime().before(new Date())) && 
		    			(endTime.getTime().after(new Date())) && 
		    			((allDayEvent == false) || ((UserObserveAllDayEventPref == true) && (allDayEvent != false))))
		    	{
		    		// Now - the time lies between these two dates
		    		row_ids.add(cursor.getLong(DBAdapter.COLUMNINDEX.KEY_ROWID.ordinal()));
		    	}
		     } 
		     while (cursor.moveToNext());
		 }
		 cursor.close();
		    	
		// Re-queries by the collected ids so the caller gets an ordinary cursor. With no matches
		// the id list is empty, and the result has no rows.
		return getSilences(row_ids, true);
	}
	
	//---retrieves all the Silences---
	public Cursor getAllSilences() throws ParseException
	{
		Cursor mCursor = null;
		
		// Expired rows are removed before reading, so the cursor holds only current and future
		// entries.
		deleteAllOldSilences();
		
		mCursor = db.query(ActiveSilences_TABLE, COLUMNLIST_FOR_QUERY, null, null, null, null, null);
	
		if (mCursor != null)
			mCursor.moveToFirst();
	
		return mCursor;
	}
	
	//---retrieves a particular Silence---
	public Cursor getSilence(long rowId) throws SQLException 
	{
		// The id is concatenated into the clause. The cursor is left on its first row, or empty if
		// there is no match.
		Cursor mCursor =
		
				db.query(true, ActiveSilences_TABLE, COLUMNLIST_FOR_QUERY, 
						KEY_ROWID + "=" + rowId, null,
						null, null, null, null);
		
		if (mCursor != null)
			mCursor.moveToFirst();

		return mCursor;

	}
	
	//---retrieves a particular Silence given the event_id---
	public Cursor getSilence(String event_id) throws SQLException 
	{
		Cursor mCursor = null;
		// A null event id returns null instead of a cursor, so callers must check for null.
		if (event_id != null)
		{
			mCursor =
					db.query(true, ActiveSilences_TABLE, COLUMNLIST_FOR_QUERY, 
							KEY_EVENT_ID + "=?", new String[] { event_id },
							null, null, null, null);
			
			if (mCursor != null)
				mCursor.moveToFirst();
		}

		return mCursor;

	}
	
	//---retrieves the Silences whose row ids are (or are not) in the given list---
	public Cursor getSilences(List<Long> row_ids, boolean inclusive) 
	{
		// Builds a comma-separated id list. The first id replaces the single-space placeholder,
		// and each later id is appended after ", ". Example: [3, 7] gives "3, 7", which makes the
		// clause "_id in (3, 7)". An empty list leaves the placeholder, so the clause becomes "_id
		// in ( )".
		String row_idSet = " ";
		for (int count = 0;count < row_ids.size(); count++)
		{
			if (row_idSet == " ")
			{
				row_idSet = row_ids.get(count).toString();
			}
			else
			{
				row_idSet += ", " + row_ids.get(count).toString();
			}
		}

		// inclusive=false selects every row whose id is not in the list, which with an empty list
		// is every row.
		String whereClause = null;
		if (inclusive)
			whereClause = KEY_ROWID + " in (" + row_idSet + ")";
		else
			whereClause = KEY_ROWID + " not in (" + row_idSet + ")";
		
		Cursor mCursor = 
				db.query(true, ActiveSilences_TABLE, COLUMNLIST_FOR_QUERY, 
						whereClause, null,
						null, null, null, null);
		
		if (mCursor != null)
			mCursor.moveToFirst();

		return mCursor;
	}
	
	//---retrieves the Silences of a calendar whose row ids are (or are not) in the given list---
	public Cursor getSilences(List<Long> row_ids, String calendarName, boolean inclusive) 
	{
		// Builds the same id list as the two-argument overload.
		String row_idSet = " ";
		for (int count = 0;count < row_ids.size(); count++)
		{
			if (row_idSet == " ")
			{
				row_idSet = row_ids.get(count).toString();
			}
			else
			{
				row_idSet += ", " + row_ids.get(count).toString();
			}
		}

		// The calendar-name condition is added in both modes, so the exclusive mode returns only
		// this calendar's rows that are missing from the list.
		String whereClause = null;
		if (inclusive)
			whereClause = KEY_ROWID + " in (" + row_idSet + ")" + " AND " + KEY_CALENDARNAME + "=?";
		else
			whereClause = KEY_ROWID + " not in (" + row_idSet + ")" + " AND " + KEY_CALENDARNAME + "=?";

		Cursor mCursor = 
				db.query(true, ActiveSilences_TABLE, COLUMNLIST_FOR_QUERY, 
						whereClause, new String[] { String.valueOf(calendarName) },
						null, null, null, null);
		
		if (mCursor != null)
			mCursor.moveToFirst();

		return mCursor;
	}
	
	//---retrieves all Silences with a source of the string given---
	public Cursor getActiveSilences(String source) throws SQLException 
	{
		// Returns every row of the source with no time-window or Ignore filtering, and the cursor
		// is left on its first row.
		Cursor mCursor =
		
				db.query(true, ActiveSilences_TABLE, COLUMNLIST_FOR_QUERY, 
						KEY_SOURCE + "=?", new String[] { String.valueOf(source) },
						null, null, null, null);
		
		if (mCursor != null)
			mCursor.moveToFirst();

		return mCursor;

	}
	
	// Updates all calendar entries based on the Cursor given
	public long updateAllCalendarEntries(Cursor eventCursor, String calendarName)
	{
		// For clearing out entries
		List<Long> row_ids = new ArrayList<Long>();
		
		// For each Cursor entry
		while (eventCursor.moveToNext())
		{
			// Event cursor columns are read by position: 0 title, 1 start in epoch milliseconds, 2
			// end in epoch milliseconds, 3 all-day flag as text, 4 event id. moveToNext() starts
			// from the cursor's current position.
			SimpleDateFormat sdf = new SimpleDateFormat(context.getResources().getString(R.string.DATE_FORMAT_ISO8601));
			String title = eventCursor.getString(0); 
			String startTime = sdf.format(new Date(eventCursor.getLong(1)));
			String endTime = sdf.format(new Date(eventCursor.getLong(2)));
			// Any all-day value other than the text "0" counts as all-day.
			Boolean allDay = !eventCursor.getString(3).equals("0");
			String eventID = eventCursor.getString(4);
			
			// The returned row id (updated or new) is kept so that rows for events still in the
			// calendar survive the prune below.
			row_ids.add(insertSilence("Calendar", startTime, endTime, eventID, calendarName, title, false, allDay));
		}
		
		// Finds this calendar's rows that were not touched by the sync. Example: rows 5 (event A)
		// and 6 (event C) exist, and the cursor holds events A and B. A updates row 5, and B
		// inserts row 7, giving the list [5, 7]. Row 6 is then deleted.
		Cursor toDelete = getSilences(row_ids, calendarName, false);
		// getSilences already moved to the first row, so the do-while starts on a valid row.
		if (toDelete.getCount() > 0)
		{
			do
			{
				// Delete the entries
				deleteSilence(toDelete.getLong(DBAdapter.COLUMNINDEX.KEY_ROWID.ordinal()));
			}
			while (toDelete.moveToNext());
		}

		toDelete.close();
		// This method closes the event cursor it was given, so the caller must not reuse it.
		eventCursor.close();
		
		// Always returns 0.
		return 0;
	}
	
	//---updates an Silence---
	public long updateSilenceIgnoreState(long rowId, boolean ignore) 
	{
		ContentValues args = new ContentValues();
		args.put(KEY_IGNORE, (ignore? 1:0));

		// Returns the number of rows changed, which is 0 if the id does not exist.
		return db.update(ActiveSilences_TABLE, args, 
				KEY_ROWID + "=" + rowId, null);
	}
	
	//---updates an Silence---
	public long updateSilence(long rowId, String source, String startTime, 
			String endTime, String event_ID, String calendarName, String eventTitle, boolean allDay) 
	{
		// Ignore is not part of these values, so the stored Ignore flag is kept.
		ContentValues args = new ContentValues();
		args.put(KEY_SOURCE, source);
		args.put(KEY_STARTTIME, startTime);
		args.put(KEY_ENDTIME, endTime);
		args.put(KEY_EVENT_ID, event_ID);
		args.put(KEY_CALENDARNAME, calendarName);
		args.put(KEY_EVENTTITLE, eventTitle);
		args.put(KEY_ALLDAY, allDay? 1:0);
		db.update(ActiveSilences_TABLE, args, 
				KEY_ROWID + "=" + rowId, null);
			// Returns the given id whether or not a row was actually updated.
			return rowId;
	}
}
