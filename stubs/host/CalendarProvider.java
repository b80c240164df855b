/*
 * Host stand-in for the device's calendar content provider (authority "com.android.calendar"),
 * which Robolectric lacks. It keeps calendars and events in its own SQLite database: insert adds
 * them, and query serves only what the app asks for, content://com.android.calendar/calendars and
 * content://com.android.calendar/instances/when/BEGIN/END (the events overlapping that window, in
 * epoch ms).
 * The start command and the tests register it with Robolectric.setupContentProvider.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class CalendarProvider extends ContentProvider
{
	public static final String AUTHORITY = "com.android.calendar";
	private static final int CALENDARS = 1, EVENTS = 2, INSTANCES = 3;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
		MATCHER.addURI(AUTHORITY, "events", EVENTS);
		MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate()
	{
		helper = new SQLiteOpenHelper(getContext(), "calendar-stand-in.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("create table Calendars (_id integer primary key autoincrement, displayName text, selected integer not null default 1)");
				db.execSQL("create table Events (_id integer primary key autoincrement, calendar_id integer not null, "
						+ "title text, dtstart integer not null, dtend integer not null, allDay integer not null default 0, eventStatus integer not null default 0)");
				// startDay and startMinute give the order the app sorts instances by
				db.execSQL("create view Instances as select _id as event_id, calendar_id, title, dtstart as begin, dtend as \"end\", "
						+ "allDay, eventStatus, dtstart / 86400000 as startDay, dtstart % 86400000 / 60000 as startMinute from Events");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		int match = MATCHER.match(uri);
		if (match != CALENDARS && match != EVENTS)
			throw notServed(uri);
		String table = match == CALENDARS ? "Calendars" : "Events";
		return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insertOrThrow(table, null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		switch (MATCHER.match(uri))
		{
			case CALENDARS:
				return helper.getReadableDatabase().query("Calendars", projection, selection, selectionArgs, null, null, sortOrder);
			case INSTANCES:
				// path instances/when/BEGIN/END: an instance overlaps the window when it starts
				// before its end and ends after its start
				String begin = uri.getPathSegments().get(2), end = uri.getPathSegments().get(3);
				SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				qb.setTables("Instances join Calendars on Instances.calendar_id = Calendars._id");
				String where = "begin < ? and \"end\" > ?" + (selection == null ? "" : " and (" + selection + ")");
				return qb.query(helper.getReadableDatabase(), projection, where, new String[] { end, begin }, null, null, sortOrder);
			default:
				// Queries on events or any other URI throw here, while the device calendar
				// provider also answers queries on events.
				throw notServed(uri);
		}
	}

	private static IllegalArgumentException notServed(Uri uri)
	{
		return new IllegalArgumentException("The calendar stand-in does not serve " + uri);
	}

	@Override
	public String getType(Uri uri)
	{
		// Throws here, while the device calendar provider returns a MIME type for its URIs.
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Updates and deletes throw here, while the device calendar provider supports both.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException();
	}
}
