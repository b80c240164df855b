/*
 * Checks that a boot-completed broadcast makes the app start its unsilence service by an action
 * string, and that the package manager resolves that action to PhoneUnsilenceService.
 */
package talvaLia.MainPackage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootBroadcastReceiverTest
{
	@Test
	public void bootStartsTheUnsilenceServiceByItsAction()
	{
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered on the main looper, so it must be idled before any started
		// service is recorded.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("com.phoneSilencer.MainPackage.PhoneUnsilenceService", started.getAction());
		assertEquals(PhoneUnsilenceService.class.getName(),
				app.getPackageManager().resolveService(started, 0).serviceInfo.name);
	}
}
