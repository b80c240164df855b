/*
 * Silences and restores the phone ringer and keeps its state in THE_SILENCER_PREFS. SilencePhone
 * saves the current ringer mode, but only when PHONE_SILENCER_STATE is UNSILENCED, then switches
 * to vibrate or silent and posts the until-time notification. UnsilencePhone restores the saved
 * mode and clears notifications. Both catch every exception and return false instead of throwing.
 */
package talvaLia.MainPackage;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import java.util.Calendar;

import talvaLia.Objects.PhoneSilencerState;

public class PhoneSilencer
{
	private static final String TAG = "PHONE SILENCER";
	private static final String PREFS_NAME = "THE_SILENCER_PREFS";

	private Context context;
	
	public PhoneSilencer(Context parentContext)
	{
		context = parentContext;
		
	}
	
	public boolean SilencePhone(Calendar unsilenceTime)
	{
		boolean result = false;
		try
		{
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = settings.edit();
			// Remember the ringer mode only when going from unsilenced to silenced
			if (settings.getInt("PHONE_SILENCER_STATE", PhoneSilencerState.UNSILENCED.ordinal()) == PhoneSilencerState.UNSILENCED.ordinal())
			{
				// Saving only on the unsilenced-to-silenced change protects the original mode.
				// Example: from NORMAL, the first call saves NORMAL; a second call sees SILENCED
				// and keeps NORMAL rather than saving vibrate.
				editor.putInt("RINGER_MODE_BEFORE_SILENCE", am.getRingerMode());
			}

			// UserRingerModePref defaults to "Vibrate", and the comparison ignores case. Any other
			// value selects silent mode.
			if ((PreferenceManager.getDefaultSharedPreferences(context).getString("UserRingerModePref", "Vibrate").equalsIgnoreCase("Vibrate")))
			{
				am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

				am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
			}
			else
			{
				am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}

			// Nothing in the editor is written if an earlier step throws, so the saved mode and
			// state are committed together here.
			editor.putInt("PHONE_SILENCER_STATE", PhoneSilencerState.SILENCED.ordinal());
			editor.commit();
			
			NotificationHelper nh = new NotificationHelper(context);
			nh.setUnsilenceNotification(unsilenceTime.getTime());
		
			result = true;
		}
		catch (Exception e)
		{
			
		}
		
		return result;
	}
	
	public boolean UnsilencePhone()
	{
		boolean result = false;
		
		try
		{
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			
			// Falls back to RINGER_MODE_NORMAL when no mode was ever saved.
			int ringerMode = settings.getInt("RINGER_MODE_BEFORE_SILENCE", AudioManager.RINGER_MODE_NORMAL);
			am.setRingerMode(ringerMode);
			
			SharedPreferences.Editor editor = settings.edit();
	
			// Setting UNSILENCED lets the next SilencePhone call save a fresh ringer mode.
			editor.putInt("PHONE_SILENCER_STATE", PhoneSilencerState.UNSILENCED.ordinal());
			editor.commit();
			
			NotificationHelper nh = new NotificationHelper(context);
			nh.clearNotifications();
			
			result = true;
		}
		catch (Exception e)
		{
			
		}
		
		// False means an exception stopped the restore partway; the ringer may already have
		// changed even though the state was not committed.
		return result;
	}
}
