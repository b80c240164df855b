/*
 * Lets the user pick a silence length on a time picker and, when the button is pressed, turns it
 * into an unsilence time. A time more than about an hour ahead only brings up a dialog. A time
 * still in the future is stored as a "Time" silence row, after which PhoneUnsilenceService is
 * stopped and started and a broadcast is sent. onCreate binds the views through
 * registerLocalMembers and then disables the spinner, so the picker stays in duration mode
 * (position 0). The click and spinner listeners share the picker and the calendar fields.
 */
package talvaLia.MainPackage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SilenceForTimeActivity extends Activity {
	private static final String TAG = "SilenceForTimeActivity";

	private Context context;
	private Spinner spnSilenceDurationType;
	private Button btnSilencePhone;
	private TimePicker tpDuration;

	/**
	 * Scratch calendar: registerLocalMembers sets it to an hour from now, and the spinner listener
	 * reuses it to turn a duration into a clock time.
	 */
	private Calendar tmNewUnsilence = Calendar.getInstance();
	/**
	 * End time of the silence, rebuilt from the current time on every click.
	 */
	private Calendar tmSetUnsilence = Calendar.getInstance();

	// time tracking variables
	private int previousHours = 1, previousMinutes = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.silencefortimelayout);
		registerLocalMembers();

		// the duration type spinner is kept disabled
		spnSilenceDurationType.setEnabled(false);

	}

	private View.OnClickListener SilencePhone_OnClick = new View.OnClickListener() {

		public void onClick(View view) {
			tmSetUnsilence.setTime(new Date());
			// Seconds are cleared here and on maxSilence, so the cap check below compares the two
			// in whole minutes.
			tmSetUnsilence.set(Calendar.SECOND, 0);

			// setup the silence duration based on the 24 hr mode
			if (spnSilenceDurationType.getSelectedItemPosition() == 0) {
				// Position 0 treats the picker as a length added to now, e.g. 0:45 picked at 14:10
				// gives 14:55. Calendar.add carries past midnight into the next day.
				tmSetUnsilence.add(Calendar.HOUR_OF_DAY,
						tpDuration.getCurrentHour());
				tmSetUnsilence.add(Calendar.MINUTE,
						tpDuration.getCurrentMinute());
			} else {
				// Any other position treats the picker as a clock time today, e.g. 07:00 picked at
				// 14:10 is already past, so it moves to 07:00 tomorrow.
				tmSetUnsilence.set(Calendar.HOUR_OF_DAY, tpDuration
						.getCurrentHour().intValue());
				tmSetUnsilence.set(Calendar.MINUTE, tpDuration
						.getCurrentMinute().intValue());
				if (tmSetUnsilence.getTime().before(new Date()))
					tmSetUnsilence.add(Calendar.DATE, 1);
			}

			// Cap is now plus one hour and one minute. At 14:10 the cap is 15:11, so a 1:00
			// duration (15:10) is accepted and 1:05 (15:15) is refused.
			Calendar maxSilence = Calendar.getInstance();
			maxSilence.setTime(new Date());
			maxSilence.set(Calendar.SECOND, 0);
			maxSilence.add(Calendar.HOUR_OF_DAY, 1);
			maxSilence.add(Calendar.MINUTE, 1);

			// the lite version only allows silencing up to one hour ahead
			if (tmSetUnsilence.after(maxSilence)) {
				// Over the cap, only the dialog is shown; nothing is saved and the service is left
				// alone.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("The Silencer Lite");
				builder.setIcon(R.drawable.icon);
				builder
						.setMessage("Sorry, but The Silencer Lite only lets you silence your phone up to 1 hour at a time.  Upgrade to The Silencer full version to have complete control over your phone silencing!  Come on, its not even $1");
				builder.setPositiveButton("ok", null);
				builder.show();
			} else if (tmSetUnsilence.getTime().after(new Date())) { // if duration is greater than 0
				// save to db here BEFORE the start of the service
				SimpleDateFormat sdf = new SimpleDateFormat(getResources()
						.getString(R.string.DATE_FORMAT_ISO8601));
				// The "Time" source is the value the monitor preferences screen checks when it
				// lists quick silences. The start is now, the end is the computed time, and the
				// two trailing false flags are stored as well.
				DBAdapter db = new DBAdapter(SilenceForTimeActivity.this);
				db.open();
				db.insertSilence("Time", sdf.format(new Date()), sdf
						.format(tmSetUnsilence.getTime()), null, null,
						"Quick Silence", false, false);
				db.close();

				/*
				 * Stop the PhoneUnsilenceService and Restart
				 */
				Intent i = new Intent(SilenceForTimeActivity.this,
						PhoneUnsilenceService.class);
				// Stopping before starting means the service is created anew instead of only
				// getting another start request while it is still running.
				stopService(i);
				startService(i);
				Intent iSwitch = new Intent(
						"PhoneTabWidget_MonitorTab");
				sendBroadcast(iSwitch);
				
			}

		}
	};

	// set up the onItemSelectedListener for the spinner to switch between 12
	// and 24 hrs times
	private AdapterView.OnItemSelectedListener spnSilenceDurationType_OnItemSelected = new AdapterView.OnItemSelectedListener() {

		// Position 0 restores the saved duration. Another position saves the duration and shows
		// now plus that duration as a clock time, e.g. 1:30 at 14:10 shows 15:40.
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			if (spnSilenceDurationType.getSelectedItemPosition() == 0) {
				tpDuration.setIs24HourView(true);
				tpDuration.setCurrentHour(previousHours);
				tpDuration.setCurrentMinute(previousMinutes);
			} else {
				tpDuration.setIs24HourView(false);
				previousHours = tpDuration.getCurrentHour();
				previousMinutes = tpDuration.getCurrentMinute();
	
				tmNewUnsilence.setTime(new Date());
				tmNewUnsilence.add(Calendar.HOUR_OF_DAY, tpDuration
						.getCurrentHour());
				tmNewUnsilence.add(Calendar.MINUTE, tpDuration
						.getCurrentMinute());
				tpDuration.setCurrentHour(tmNewUnsilence.get(Calendar.HOUR_OF_DAY));
				tpDuration.setCurrentMinute(tmNewUnsilence.get(Calendar.MINUTE));
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}

	};

	/**
	 * Register any local members to their object in the layout.
	 */
	private boolean registerLocalMembers() {
		try {
			spnSilenceDurationType = (Spinner) findViewById(R.id.spnSilenceDurationType);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter
					.createFromResource(this,
							R.array.DurationType_array,
							android.R.layout.simple_spinner_item);
			adapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnSilenceDurationType.setAdapter(adapter);
			spnSilenceDurationType
					.setOnItemSelectedListener(spnSilenceDurationType_OnItemSelected);

			btnSilencePhone = (Button) findViewById(R.id.btnSilencePhone);
			btnSilencePhone.setOnClickListener(SilencePhone_OnClick);

			// set the new time for the end time to be an hour + now
			tmNewUnsilence.setTime(new Date());
			// Calendar.HOUR is the 12-hour field. The calendar is lenient, so 11 + 1 rolls over
			// into the next half of the day.
			tmNewUnsilence.set(Calendar.HOUR, tmNewUnsilence
					.get(Calendar.HOUR) + 1);

			tpDuration = (TimePicker) findViewById(R.id.tpDuration);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;

	}

}
