/*
 * Host stand-in for Robolectric: pass-through shadows that let the real framework's TabActivity,
 * ActivityGroup, TabHost and TabHost.TabSpec run in place of Robolectric's stock fakes, so that
 * LocalActivityManager creates each tab's activity. On SDK 35 that launch also asks
 * SdkSandboxActivityAuthority, which the host answers with false. Registered for every run in
 * src/test/resources/robolectric.properties.
 */
package host;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

public class HostShadows
{
	@Implements(ActivityGroup.class)
	public static class PassThroughActivityGroup extends ShadowActivity
	{
	}

	@Implements(TabActivity.class)
	public static class PassThroughTabActivity extends PassThroughActivityGroup
	{
	}

	@Implements(TabHost.class)
	public static class PassThroughTabHost extends ShadowViewGroup
	{
	}

	@Implements(TabHost.TabSpec.class)
	public static class PassThroughTabSpec
	{
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false, minSdk = 34)
	public static class NoSdkSandboxActivities
	{
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
		{
			// Ignores both the context and the intent, so no launch counts as a sandbox activity,
			// unlike the framework method, which decides from the intent it is given.
			return false;
		}
	}
}
