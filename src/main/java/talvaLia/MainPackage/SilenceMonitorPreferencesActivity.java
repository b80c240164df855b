package talvaLia.MainPackage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Lists stored silences as checkboxes, rebuilt from the database on every resume.
 */
public class SilenceMonitorPreferencesActivity extends PreferenceActivity {
	private static final String TAG = "SilenceMonitorPreferencesActivity";

	private Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.silencemonitorpreferences);
		context = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the dialog appears each time the screen returns.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("The Silencer Lite");
		builder.setIcon(R.drawable.icon);
		builder
				.setMessage("When you upgrade to the full version you'll be able to use these check boxes to choose when your phone goes on silent up to 12 hours in advance!  You'll also be getting rid of these annoying pop ups.  ");
		builder.setPositiveButton("ok", null);
		builder.show();
		
		// get the category to be populated
		PreferenceCategory silenceMonitorEventsCategory = (PreferenceCategory) this
				.findPreference("SilenceMonitorEventsCategory");

		// remove the current list
		silenceMonitorEventsCategory.removeAll();

		// get the silences
		DBAdapter db = new DBAdapter(this.getApplicationContext());
		// need to make sure all items are in the same format so can compare
		SimpleDateFormat sdfISO8601 = new SimpleDateFormat(context.getResources()
				.getString(R.string.DATE_FORMAT_ISO8601));
		SimpleDateFormat sdfReadableFullDate = new SimpleDateFormat(context.getResources()
				.getString(R.string.DATE_FORMAT_NOTIFICATION_OUTPUT));
		SimpleDateFormat sdfReadableTime = new SimpleDateFormat(context.getResources()
				.getString(R.string.DATE_FORMAT_READABLE_TIME));

		// A stored time that fails to parse ends the listing at that row.
		try {
			db.open();
			Cursor cursor = db.getAllSilences();
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						SharedPreferences basePrefs = PreferenceManager
								.getDefaultSharedPreferences(context);
						boolean activeMonitor = basePrefs.getBoolean(
								"ActiveMonitoring", false);
						boolean observeAllDayEvent = basePrefs.getBoolean(
								"UserObserveAllDayEventPref", false);

						// The row id becomes the checkbox key and is parsed back
						// to a long when clicked.
						String _id = cursor.getString(DBAdapter.COLUMNINDEX.KEY_ROWID.ordinal());
						String displayName = cursor
								.getString(DBAdapter.COLUMNINDEX.KEY_EVENTTITLE.ordinal());
						// Stored times use the ISO 8601 pattern. The end is shown as a full date
						// and the start as time only.
						String endDate = sdfReadableFullDate.format(sdfISO8601.parse(cursor.getString(
								DBAdapter.COLUMNINDEX.KEY_ENDTIME.ordinal())));
						String startTime = sdfReadableTime.format(sdfISO8601.parse(cursor
								.getString(DBAdapter.COLUMNINDEX.KEY_STARTTIME.ordinal())));
						// KEY_IGNORE below 1 means the silence is not ignored, so it shows as
						// checked.
						boolean checked = cursor
								.getInt(DBAdapter.COLUMNINDEX.KEY_IGNORE.ordinal()) < 1 ? true
								: false;
						boolean allDayEvent = cursor
								.getInt(DBAdapter.COLUMNINDEX.KEY_ALLDAY.ordinal()) > 0 ? true
								: false;
						String source = cursor.getString(DBAdapter.COLUMNINDEX.KEY_SOURCE.ordinal());

						String summary = startTime + " - " + endDate;

						// add events to checkbox list if
						// 1) it was created by the quick silence or
						// 2) the user is actively monitoring and it is a
						// calendar event that is not an all day event or
						// 3) the user is actively monitoring and it is an
						// all day calendar event which the user is observing
						if (source.equalsIgnoreCase("Time")
								|| (source.equalsIgnoreCase("Calendar") && activeMonitor
										&& !allDayEvent)
								|| (source.equalsIgnoreCase("Calendar")
										&& activeMonitor && allDayEvent && observeAllDayEvent)) {

							CheckBoxPreference cb = new CheckBoxPreference(
									context);
							cb.setTitle(displayName);
							cb.setKey(_id);
							cb.setSummary(summary);

							cb
									.setOnPreferenceClickListener(silenceIgnore_OnClick);

							// add the item to the list
							silenceMonitorEventsCategory.addPreference(cb);

							// Update the checkbox to reflect the state on
							// the phone
							CheckBoxPreference cb1 = (CheckBoxPreference) this
									.findPreference(cb.getKey());
							// The checked state mirrors the ignore flag in the database at the
							// moment of building.
							cb1.setChecked(checked);
							
							//disable the checkboxes since they are 
							//only for previewing
							cb1.setEnabled(false);
						}
					} while (cursor.moveToNext());
				}// end if cursor has more rows
			}// end if cursor is not null
			cursor.close();
			db.close();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		
	}

	private Preference.OnPreferenceClickListener silenceIgnore_OnClick = new Preference.OnPreferenceClickListener() {

		public boolean onPreferenceClick(Preference clickedPreference) {

			boolean updatedState = !((CheckBoxPreference) clickedPreference).isChecked();

			DBAdapter db = new DBAdapter(SilenceMonitorPreferencesActivity.this.context);
			db.open();
			// The key is the row id set when the list was built, so it parses as a long.
			db.updateSilenceIgnoreState(Long.parseLong(clickedPreference.getKey()), updatedState);
			db.close();

			
			
			// Returning false lets the preference's default click handling continue.
			return false;
		}

	};

}
