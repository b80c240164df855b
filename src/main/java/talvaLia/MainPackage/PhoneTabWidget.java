/*
 * Hosts the app's main screen as three tabs: a quick-silence screen, a monitoring screen and
 * calendar preferences, each backed by its own activity. The tab opened depends on an "ACTIVETAB"
 * extra in the launching intent, and a broadcast can switch to the monitoring tab while the screen
 * is visible. On creation it also writes startup values into the shared preferences file that the
 * unsilence service reads. An options menu opens help and about dialogs, which are built on first
 * request.
 */
package talvaLia.MainPackage;

import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import talvaLia.Objects.PhoneSilencerState;

public class PhoneTabWidget extends TabActivity
{
	//Tag is used for logging
	private static final String TAG = "Phone Tab Widget";
	//These are the preferences that will be saved
	private static final String PREFS_NAME = "THE_SILENCER_PREFS";
    /**
     * Dialog ids for showDialog and onCreateDialog; they only need to be distinct from each other.
     */
    static final int DIALOG_ABOUT_ID = 0;
    static final int DIALOG_HELP_ID = 1;
    private TabHost tabHost;
    private Context context;
    
    /**
     * Jumps to tab index 1, which is the monitoring tab because of the order the tabs are added in
     * onCreate. It only fires while the activity sits between onResume and onPause, since that is
     * when it is registered.
     */
    private BroadcastReceiver changeToMonitorTab = new BroadcastReceiver()
	{
    	@Override
		public void onReceive(Context context, Intent intent)
    	{
    		tabHost.setCurrentTab(1);
		}	
	};
	
    /*
     * OnCreate creates the three tab pages on the top of the phone silencer and initializes the application. 
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        TabHost.TabSpec spec;  // Resusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab
        this.context = getApplicationContext();
        Resources res = getResources(); // Resource object to get Drawables
        // The tab host is kept in a field because onResume and the receiver select tabs after
        // onCreate returns.
        tabHost = getTabHost();  // The activity TabHost
        //Get the intent that was passed to this application
        Intent currentIntent = getIntent();

        // Create an Intent to launch an Activity for the tab (to be reused)
        intent = new Intent().setClass(this, SilenceForTimeActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("time").setIndicator("Quick Silence",res.getDrawable(R.drawable.ic_tab_clock)).setContent(intent);
        // Tabs get indexes in the order they are added (time 0, monitoring 1, calendar 2), so
        // moving an addTab call changes what every setCurrentTab index elsewhere in this class
        // selects.
        tabHost.addTab(spec);

        // Do the same for the other tabs
        intent = new Intent().setClass(this, SilenceMonitorPreferencesActivity.class);
        spec = tabHost.newTabSpec("monitoring").setIndicator("Monitoring",res.getDrawable(R.drawable.ic_tab_tick)).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, GeneralCalendarPreferencesActivity.class);
        spec = tabHost.newTabSpec("calendar").setIndicator("Calendar Preferences",res.getDrawable(R.drawable.ic_tab_settings)).setContent(intent);
        tabHost.addTab(spec);
        
        //Start on the monitoring tab if the intent asks for it, otherwise on the "Quick Silence" tab
        String activeTab = currentIntent.getStringExtra("ACTIVETAB");
        // The comparison ignores case, so "monitor" or "Monitor" also select tab 1; a missing
        // extra gives null, which falls through to tab 0.
        if(activeTab != null && activeTab.equalsIgnoreCase("MONITOR"))
        {
        	tabHost.setCurrentTab(1);
        }else
        {
        	tabHost.setCurrentTab(0);
        }
        
        //Reset the service flag and initialize the silencer state
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // All edits below are batched and written by the single commit at the end.
        SharedPreferences.Editor editor = settings.edit();
        // Clears the started flag on every launch, whatever the service last wrote.
        editor.putBoolean("PhoneUnsilenceService_Started",false);
        // Compares enum ordinals: a missing key reads as UNSILENCED and is then written out
        // explicitly, while any other stored state is left untouched. Reordering the
        // PhoneSilencerState constants would change what the stored numbers mean.
        if(settings.getInt("PHONE_SILENCER_STATE",PhoneSilencerState.UNSILENCED.ordinal()) == PhoneSilencerState.UNSILENCED.ordinal())
        {
        	editor.putInt("PHONE_SILENCER_STATE", PhoneSilencerState.UNSILENCED.ordinal());
        }

        editor.commit();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	// Registered here and released in onPause so the two calls stay paired. The action string
    	// must match the one broadcast elsewhere.
    	this.registerReceiver(changeToMonitorTab, new IntentFilter("PhoneTabWidget_MonitorTab"));
    	// onResume also runs after onCreate, so this choice replaces the tab picked there.
    	Intent currentIntent = getIntent();
    	String activeTab = currentIntent.getStringExtra("ACTIVETAB");
        if(activeTab != null && activeTab.equalsIgnoreCase("MONITOR"))
        {
        	tabHost.setCurrentTab(1);
        	// Removes the extra from the launching intent so later resumes of the same activity no
        	// longer force the monitoring tab.
        	currentIntent.removeExtra("ACTIVETAB");
        }else
        {
        	// With no extra, every resume selects tab 0, so coming back to this screen resets it
        	// to the quick-silence tab.
        	tabHost.setCurrentTab(0);
        }
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Unregistering a receiver that is not registered throws IllegalArgumentException, so this
    	// depends on the matching register call in onResume.
    	this.unregisterReceiver(changeToMonitorTab);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.optionsmenu, menu);
    	// Returning true lets the inflated menu be shown.
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean returnValue = false;
    	switch(item.getItemId())
    	{
	    	case R.id.Help:
	    		showDialog(DIALOG_HELP_ID);
	    		returnValue = true;
	    		break;
	    	case R.id.About:
	    		showDialog(DIALOG_ABOUT_ID);
	    		returnValue = true;
	    		break;
	    	default:
	    		// Unhandled items go to the superclass, which decides whether the selection was
	    		// consumed.
	    		returnValue = super.onOptionsItemSelected(item);
	    		break;
    	}
	    return returnValue;
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
	    Dialog dialog;
	    
	    // The activity calls this only the first time showDialog is used with an id and reuses the
	    // dialog afterwards, so the text is built once per activity instance.
	    switch(id)
	    {
	    	case DIALOG_ABOUT_ID:
	    		// do the work to define the about dialog
	    		dialog = generateAboutDialog();
	    		break;
	    	case DIALOG_HELP_ID:
	    		// do the work to define the help dialog
	    		dialog = generateHelpDialog();
	    		break;
	    	default:
	    		// An unknown id yields no dialog.
	    		dialog = null;
	    		break;
	    }
	    return dialog;
    }
    
    private Dialog generateAboutDialog()
	{
	    Dialog dialog = new Dialog(this);
	
	    // The text and image views looked up below must exist in this layout, or findViewById
	    // returns null and setText or setImageResource throws.
	    dialog.setContentView(R.layout.aboutlayout);
	    dialog.setTitle("About The Silencer");
	    
	    String aboutText = "";
	    aboutText += "The Silencer\n";
	    aboutText += "Version 1.0\n";
	    aboutText += "(c) Copyright 2010 Acme Labs\n";
	    aboutText += "\n\n\n";
	    aboutText += "About Acme Labs- Acme Labs is a Springfield based company and that has been around in various forms since 2002.\n\n";
	    aboutText += "The purpose and aim of Acme Labs is to make money in order to buy more tacos.";
	    TextView text = (TextView) dialog.findViewById(R.id.about_dialog_text);
	    text.setText(aboutText);
	    ImageView image = (ImageView) dialog.findViewById(R.id.about_dialog_image);
	    image.setImageResource(R.drawable.ic_menu_info_details);
	    return dialog;
	}
    
    private Dialog generateHelpDialog()
	{
	    Dialog dialog = new Dialog(this);
	
	    // Reuses the about layout, so the help dialog shows whatever image that layout defines,
	    // since only the text is set here.
	    dialog.setContentView(R.layout.aboutlayout);
	    dialog.setTitle("Help");
	    
	    String helpText = "";
	    helpText += "Congratulations on downloading The Silencer Lite, you're on your way to learning why The Silencer is the premier phone silencing app for the Android OS.\n\n";
	    helpText += "Generally, The Silencer works like you would expect it to.  It will monitor the calendars you tell it to, and will automatically silence your phone during scheduled events/meetings.  If your phone has been silenced and you turn the ringer back on, it will not automatically go on silent until the start of the next scheduled event.\n\n";
	    helpText += "The Silencer Lite is a little bit different from The Silencer in the following areas:\n";
	    helpText += "*You can only quick silence the phone for up to one hour at a time.\n";
	    helpText += "*The Silence Monitoring screen is disabled.  You'll be able to see it, but not do anything with it.\n";
	    helpText += "*You can only monitor one calendar.\n";
	    helpText += "*You are forced to observe all day events\n\n";
	    helpText += "The good news is you can buy The Silencer full version for less than $1!!  What follows is the help document from the full version of The Silencer, everything below is still applicable with the exception of the discrepancies noted above\n\n";
	    helpText += "Quick Silence-\nThe quick silence feature allows you to quickly put your phone on silence for a specified period of time OR until a specified time.  Think movies and other events that wouldn't normally be on your calendar\n\n";
	    helpText += "Monitoring-\nThe monitoring screen displays all of the events within the next 12 hours (including quick silences) which would cause your phone to go silent.  The Silencer will silence your phone during all the events with checks, but you can manually uncheck or check events as much as you want.\n\n";
	    helpText += "Monitor Calendars-\nChecking this option will allow The Silencer to constantly monitor your selected calendars in the background.  When one of your calendar events starts, The Silencer will automatically silence your phone. \n\n";
	    helpText += "Vibrate/No Vibrate-\nSelect whether you want the phone to still vibrate after the ringer is automatically turned off.\n\n";
	    helpText += "Vibrate On Silence-\nThis allows you to choose whether The Silencer will give you a short vibration to let you know that your phone is going on silent\n\n";
	    helpText += "Observe All Day Events-\nChecking this box will allow The Silencer to silence your phone during all day events.  Most people will leave this unchecked, but we let you choose your own destiny around here.\n\n";
	    helpText += "Calendars-\nThis is the listing of all of your calendars.  Checking a particular calendar will cause The Silencer to moniter it for events.  If you have the \"Monitor Calendars\" option checked, then any events ocurring on any calendars which you select here will cause your phone to go on silent.";
	    TextView text = (TextView) dialog.findViewById(R.id.about_dialog_text);
	    // Marks the text view as a scroll container so its size can adjust to the long help text.
	    text.setScrollContainer(true);
	    text.setText(helpText);
	    return dialog;
	}
}
