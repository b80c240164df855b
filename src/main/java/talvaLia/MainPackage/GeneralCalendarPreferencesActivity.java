/*
 * Shows the calendar preference screen and rebuilds its list of device calendars every time the
 * screen resumes. Each resume shows a notice dialog, disables the all-day preference and attaches
 * the ActiveMonitoring click handler. Calendars come from the system calendar content provider,
 * and each gets a checkbox whose key is "USER_CALENDAR_" plus the calendar's _id. Checked boxes
 * after the first one found are unchecked, so at most one calendar stays selected.
 */
package talvaLia.MainPackage;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

public class GeneralCalendarPreferencesActivity extends PreferenceActivity
{
	private static final String TAG = "GeneralCalendarPreferences";

	/**
	 * Application context set in onCreate. The click listener uses it to start and stop the
	 * service.
	 */
	private Context context;

	private Preference.OnPreferenceClickListener ActiveMonitoring_OnClick = new Preference.OnPreferenceClickListener() 
    {

        @Override
        public boolean onPreferenceClick(Preference clickedPreference)
        {
	          // By the time this listener runs, the checkbox has already toggled, so isChecked
	          // gives the new state.
	          CheckBoxPreference cb = (CheckBoxPreference) clickedPreference;
	          boolean activeMonitoring = false;
	          
	          activeMonitoring = cb.isChecked();
	          
	          if (activeMonitoring)
	          {
		      	// Stopping before starting makes the service restart and pick up the current
		      	// settings.
		      	stopService(new Intent(context, PhoneUnsilenceService.class));
		      	
		      	startService(new Intent(context, PhoneUnsilenceService.class));
			  		
	          }
	          else
	          {
	        	  // Only the unchecking path disables this box. onResume disables it again on
	        	  // every resume in any case.
	        	  CheckBoxPreference cbp = (CheckBoxPreference)findPreference("UserObserveAllDayEventPref");
				  cbp.setEnabled(false);
			  		
	          }

             // Returning false leaves the click unclaimed, so the preference's normal click
             // processing continues.
             return false;
        }
    };
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.generalcalendarpreferences);
		
		context = getApplicationContext();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("The Silencer Lite");
		builder.setIcon(R.drawable.icon);
		builder.setMessage("The Silencer Lite only allows you to monitor one calendar at a time, and you have no control over whether or not your phone silences during all day events.  Upgrade today to have full control, its not even $1!");
		builder.setPositiveButton("ok", null);
		
		builder.show();
		
		// The preference keyed "UserObserveAllDayEventPref" is always disabled here, so users
		// cannot change the all-day setting from this screen.
		CheckBoxPreference cbp = (CheckBoxPreference)findPreference("UserObserveAllDayEventPref");
    	cbp.setEnabled(false);
    	
		PreferenceScreen generalCalendarPreferencesScreen = (PreferenceScreen)findPreference("GeneralCalendarPreferencesScreen");
		CheckBoxPreference cbpActiveMonitoring = (CheckBoxPreference) generalCalendarPreferencesScreen.findPreference("ActiveMonitoring");
	    
		cbpActiveMonitoring.setOnPreferenceClickListener(ActiveMonitoring_OnClick); 
		
		// Clearing the screen before adding boxes prevents a duplicate set of calendars on each
		// resume.
		PreferenceScreen calendarsScreen = (PreferenceScreen) findPreference("CalendarsScreen");
		// remove the current list
		calendarsScreen.removeAll();
		
		ContentResolver contentResolver = getContentResolver();
		
		String contentProvider;
		
		// The provider authority is "com.android.calendar" from Android 2.2 (API 8) on,
		// and "calendar" before.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			contentProvider = "com.android.calendar";
		}
		else
		{
			contentProvider = "calendar";
		}
				
		// Only columns 0 and 1 are read below; "selected" is fetched but not used.
		Cursor cursor = contentResolver.query(Uri.parse("content://"+contentProvider+"/calendars"), 
		        (new String[] { "_id",  // 0
		                        "displayName",   // 1
		                        "selected" // 2
		                       }), null, null, null);
		 
		// Counts checked calendars in cursor order. Example: calendars 1, 2 and 3 all stored as
		// checked leaves 1 checked and unchecks 2 and 3.
		int cbCheckedCount = 0;
		
		if (cursor != null)
		{
			// Loop through the calendars
			while (cursor.moveToNext()) 
			{

			    String _id = cursor.getString(0);
			    String displayName = cursor.getString(1);

			    CheckBoxPreference cb = new CheckBoxPreference(this);
			    cb.setTitle(displayName);
			    // The key ties the checkbox to a stored preference, so a calendar's checked state
			    // survives across rebuilds as long as its _id stays the same.
			    cb.setKey("USER_CALENDAR_" + _id);
			    
			    // Adding the box to the screen loads its saved checked value, which the lookup
			    // below then reads.
			    calendarsScreen.addPreference(cb);
			    
			    // Lite version: only one calendar may stay checked
			    CheckBoxPreference cb1 = (CheckBoxPreference) findPreference(cb.getKey());
			    if (cb1.isChecked())
			    	cbCheckedCount++;
			    
			    if (cbCheckedCount > 1)
			    	cb1.setChecked(false);
			}
			// When the provider query returns null, no calendars are listed and no cursor needs
			// closing.
			cursor.close();
		}
	}
	
}
