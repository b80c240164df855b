package talvaLia.MainPackage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "BootBroadcastReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        // Start The Silencer service
    	Intent serviceIntent = new Intent();
    	// The service is started by action name rather than by class, so this string must match
    	// the action declared in the service's intent filter. The app's own package makes the
    	// intent explicit enough to be resolved through that filter.
    	serviceIntent.setAction("com.phoneSilencer.MainPackage.PhoneUnsilenceService");
    	serviceIntent.setPackage(context.getPackageName());
    	context.startService(serviceIntent);
    }
 
}
