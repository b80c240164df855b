package talvaLia.MainPackage;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import talvaLia.Objects.PhoneSilencerState;

/**
 * Started service that polls every five seconds. It refreshes upcoming calendar silences into the
 * database, then silences the phone until the latest active end time or unsilences it. It stops
 * itself once nothing is active and monitoring is off.
 */
public class PhoneUnsilenceService extends Service
{
	//Tag is used for logging
	private static final String TAG = "PhoneUnsilenceService";
	private static final String PREFS_NAME = "THE_SILENCER_PREFS";
	
	private Context context;
	
	private Timer timer;
	//The timer task is the activity the timer does when it goes off.  The timer task is basically a thread
	
	private static final String TIMER_NAME = "phoneSilencerWakeUp";
	
	public PhoneUnsilenceService()
	{
		this.timer = new Timer(TIMER_NAME);
	}
	
	/**
	 * Binding is not supported; the service runs only when started.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		try
		{
			this.context = getApplicationContext();
			
	    	// A cancelled Timer cannot accept new tasks, so the constructor's timer is cancelled,
	    	// purged and replaced by a fresh one with the same name.
	    	this.timer.cancel();
	    	this.timer.purge();
	    	this.timer = new Timer(TIMER_NAME);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy()
    {
		// Stops the polling task before clearing the started flag.
		this.timer.cancel();
		this.timer.purge();
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("PhoneUnsilenceService_Started",false);
		editor.commit();
    }
	
	@Override
	public void onStart(Intent intent, int startid)
	{
		try
		{
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("PhoneUnsilenceService_Started",true);
			editor.commit();
			
			/*
	    	 * Updates all the calendar entries that we might need, as well as
	    	 * reactivates the phone if it's necessary
	    	 */
			/* This task starts right away and then runs every five seconds afterwards */
			 
			TimerTask ttReactivateRinger = new TimerTask()
			{
				@Override
				public void run()
				{
					// Every exception is caught inside run. One that escaped would end the Timer's
					// thread, and no later run would happen.
					try
					{
						DBAdapter db = new DBAdapter(PhoneUnsilenceService.this);
						db.open();
						SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
						SharedPreferences .Editor editor;
						// ActiveMonitoring and the USER_CALENDAR_ selections come from the default
						// preferences. The silencer state lives in THE_SILENCER_PREFS.
						SharedPreferences basePrefs = PreferenceManager.getDefaultSharedPreferences(context);
						boolean activeMonitor = basePrefs.getBoolean("ActiveMonitoring", false);
						// ----CALENDAR CODE--------------------------------
						if(activeMonitor)
						{
							String contentProvider;
							//The calendar provider authority is "com.android.calendar" from Android 2.2 (API 8) on
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
							{
								contentProvider = "com.android.calendar";
							}else
							{
								contentProvider = "calendar";
							}
							
				            ContentResolver contentResolver = context.getContentResolver();
				            Uri calendarURI = Uri.parse("content://" + contentProvider + "/calendars");
				            Cursor cur = contentResolver.query(calendarURI, new String[]{"_id","displayName","selected"}, null, null, null);
				            int numActiveCalendars = 0;
				           	if(cur != null)
				           	{
				           		while(cur.moveToNext())
				           		{
				           			String calendarID = cur.getString(0);
				           			String calendarName = cur.getString(1);
				           			// The count check means only the first selected calendar in
				           			// cursor order is read. Later selected calendars are skipped.
				           			if(basePrefs.getBoolean("USER_CALENDAR_" + calendarID, false) && numActiveCalendars < 1)
				           			{
				           				numActiveCalendars += 1;
				           				//Build the URI for the events
				           				Uri.Builder eventsBuilder = Uri.parse("content://" + contentProvider + "/instances/when").buildUpon();
				        				long now = new Date().getTime();
				        				ContentUris.appendId(eventsBuilder, now);
				        				// The query window runs from now to twelve hours ahead,
				        				// e.g. 12 * 3,600,000 = 43,200,000 ms past now.
				        				ContentUris.appendId(eventsBuilder, now + (12 * DateUtils.HOUR_IN_MILLIS));
				        				String whereInstances = "Calendars._id=" + calendarID;
				        				Cursor instancesCursor = contentResolver.query(eventsBuilder.build(), new String[]{"title","begin","end","allDay","event_id","eventStatus"}, whereInstances, null, "startDay ASC, startMinute ASC");
				        				
				        				db.updateAllCalendarEntries(instancesCursor, calendarName);
				        				instancesCursor.close();
				           			}
				           		}
				           		cur.close();
				           	}
						}
			           	
		            	//Activities updated.  Now we need to find the next thing that will silence the phone or determine if we just need to get rid of the service all together
			           	DBAdapter.ActiveSilenceType aType;
			           	// With monitoring off, only time-based silences count.
			           	if(activeMonitor)
			           		aType = DBAdapter.ActiveSilenceType.All;
			           	else
			           		aType = DBAdapter.ActiveSilenceType.Time;
		           	
						Cursor c = db.getAllActiveSilences(aType);
						int c_count = c.getCount();
		           	
						SimpleDateFormat sdf = new SimpleDateFormat(context.getResources().getString(R.string.DATE_FORMAT_ISO8601));
						Calendar unsilenceTime = Calendar.getInstance();
		           	
						// unsilenceTime stays at the current time when there are no rows, and it
						// is used only when c_count > 0. An end time that does not match the
						// format throws ParseException, which ends this run in the generic catch.
						if(c.moveToFirst())
						{
							//Find the latest end time among the active silences
							unsilenceTime.setTime(sdf.parse(c.getString(DBAdapter.COLUMNINDEX.KEY_ENDTIME.ordinal())));
		           			
							do
		           			{
		           				Calendar tempTime = Calendar.getInstance();
		           				tempTime.setTime(sdf.parse(c.getString(DBAdapter.COLUMNINDEX.KEY_ENDTIME.ordinal())));
		           				if(unsilenceTime.getTime().before(tempTime.getTime()))
		           				{
		           					unsilenceTime = tempTime;
		           				}
		           			}while(c.moveToNext());
						}
						c.close();
						db.close();
		           	
						AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
						PhoneSilencer ps = new PhoneSilencer(PhoneUnsilenceService.this.context);
		           	
						if(settings.getInt("PHONE_SILENCER_STATE",PhoneSilencerState.UNSILENCED.ordinal()) == PhoneSilencerState.UNSILENCED.ordinal())
						{
							//If the list of silences is empty, set the phone back to normal
							if(c_count > 0)
								ps.SilencePhone(unsilenceTime);
							else
								ps.UnsilencePhone();
						}
						else
						{
			           		//If the user's ringer mode currently does not match their predetermined ringer mode, then they changed it externally and we should ignore the current set of silences and move on
							int setRingerMode;
							// An unset preference counts as Vibrate. Any value other than
							// "Vibrate" means silent.
							String ringerModeString = basePrefs.getString("UserRingerModePref", "Vibrate");
							if(ringerModeString.equalsIgnoreCase("Vibrate"))
								setRingerMode = AudioManager.RINGER_MODE_VIBRATE;
							else
								setRingerMode = AudioManager.RINGER_MODE_SILENT;
							// On a mismatch, all active silences are marked ignored and the state
							// is reset, but the ringer is not touched this run. The next run sees
							// UNSILENCED and acts on whatever getAllActiveSilences then returns.
							if(am.getRingerMode() != setRingerMode)
			           		{
								db.open();
								db.IgnoreAllActiveSilences();
								db.close();
			           			//Drop the current mode back to be unsilenced
								editor = settings.edit();
								editor.putInt("PHONE_SILENCER_STATE", PhoneSilencerState.UNSILENCED.ordinal());
								editor.commit();
			           		}
							else
			           		{
			           			if(c_count > 0)
									ps.SilencePhone(unsilenceTime);
								else
									ps.UnsilencePhone();
			           			}
		           		}
		           	
						// Stopping leads to onDestroy, which cancels the timer and clears
						// PhoneUnsilenceService_Started. With monitoring on, the service keeps
						// polling even when there are no silences.
						if(c_count == 0 && !activeMonitor)
						{
							System.out.println("About to attempt to stop unsilence service");
							PhoneUnsilenceService.this.stopSelf();
						}
					}catch(SQLException sqlEx)
					{
						sqlEx.printStackTrace();
					}catch(Resources.NotFoundException nfEx)
					{
						nfEx.printStackTrace();
					}catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			};
		 
			this.timer.schedule(ttReactivateRinger, 0, 5 * DateUtils.SECOND_IN_MILLIS);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
