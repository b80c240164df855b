/*
 * Checks that PhoneSilencer records the ringer mode to restore only on the first silencing. The
 * mode is saved in the THE_SILENCER_PREFS file under RINGER_MODE_BEFORE_SILENCE.
 */
package talvaLia.MainPackage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PhoneSilencerTest
{
	@Test
	public void savesTheRingerModeOnlyWhenGoingFromUnsilencedToSilenced()
	{
		Application app = RuntimeEnvironment.getApplication();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		PhoneSilencer silencer = new PhoneSilencer(app);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		silencer.SilencePhone(Calendar.getInstance());
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// The second call, made with the phone already silent, must not overwrite the saved mode
		// with SILENT.
		silencer.SilencePhone(Calendar.getInstance());
		assertEquals(AudioManager.RINGER_MODE_NORMAL,
				app.getSharedPreferences("THE_SILENCER_PREFS", 0).getInt("RINGER_MODE_BEFORE_SILENCE", -1));
	}
}
