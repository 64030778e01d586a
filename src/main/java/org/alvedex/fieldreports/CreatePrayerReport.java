package org.alvedex.fieldreports;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Screen for creating or editing one prayer report; the "id" extra decides which.
 */
public class CreatePrayerReport extends Activity {

	private int id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_prayer_report);

		// Get the Id from the Intent (0 = new report, >0 = existing report)
		Intent intent = getIntent();
		// The launching intent must carry an "id" extra, where 0 means a new report; with no
		// extras at all getExtras() returns null and this line throws.
		id = intent.getExtras().getInt("id");

		// Read the existing record from the database
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		PrayerReport prayerReport = db.getPrayerReport(id);
		
		// Get the default name from the Preferences
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String leaderName = prefs.getString("pref_name", "");
	
		// Only an existing report fills the form from the database; a new one gets just the leader
		// name saved in preferences.
		if (id > 0) {
			((EditText) findViewById(R.id.prayer_leader_name))
					.setText(prayerReport.getLeaderName());
			((EditText) findViewById(R.id.prayer_content))
					.setText(prayerReport.getPrayerContent());

			// Stored as an int where 1 means checked; any other value leaves the box unchecked.
			Integer value = prayerReport.getPrayerPraise();
			((CheckBox) findViewById(R.id.prayer_praise))
					.setChecked(value == 1);
		}
		else
		{
			((EditText) findViewById(R.id.prayer_leader_name))
			.setText(leaderName);			
		}		
	}

	/**
	 * Every menu item, including the Up arrow, closes the screen without saving.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		finish();
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@SuppressLint("SimpleDateFormat")
	public void savePrayerReport(View v) {

		// Check if a Leader Name was entered
		EditText leaderName = (EditText) findViewById(R.id.prayer_leader_name);
		// Checks run in the order name, content, ministry. Only the first failure is reported, and
		// nothing is saved until all three pass.
		if (leaderName.getText().toString().trim().length() == 0) {

			leaderName.setError(getString(R.string.name_required));
		} else {
			// Check if content was entered
			EditText prayerContent = (EditText) findViewById(R.id.prayer_content);
			if (prayerContent.getText().toString().trim().length() == 0) {
				prayerContent.setError(getString(R.string.overview_required));
			} else {
				// Got all the data; now check that a Ministry has been selected
				DatabaseHelper db = new DatabaseHelper(this);
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				// The ministry is kept in preferences as a string and must parse to a positive id;
				// "0" is the default when none is set.
				int ministry = db.parseInteger(prefs
						.getString("pref_ministry", "0"));
				if (ministry <= 0) {

					displayMessage(getString(R.string.ministry_required),
							getString(R.string.info_color));
				} else {

					// Get the Existing data record or create a new empty one
					PrayerReport prayerReport = db.getPrayerReport(id);

					// If it's a new record, add the date and GPS coordinates
					if (id == 0) {

						// Capture the date
						Calendar c = Calendar.getInstance();
						// Date and position are captured only when the report is first created, so
						// editing keeps the original values.
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						String formattedDate = df.format(c.getTime());
						prayerReport.setReportDate(formattedDate);

						// Now get the current GPS position
						LocationManager mlocManager = (LocationManager) getApplicationContext()
								.getSystemService(Context.LOCATION_SERVICE);
						LocationListener mlocListener = new GPSListener();
						mlocManager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 0, 0,
								mlocListener);

						// If we got hit by lightning at just the right time,
						// set the latitude & longitude
						double latitude = 0;
						double longitude = 0;
						// The listener was registered just above, so a fix may not be ready yet; a
						// latitude of exactly 0 counts as no fix.
						if (mlocManager
								.isProviderEnabled(LocationManager.GPS_PROVIDER)
								&& GPSListener.latitude != 0) {
							// Round it to 4 decimal places, about 11.1 meters
							// (36.5 feet)
							latitude = (double) Math
									.round(GPSListener.latitude * 10000) / 10000;
							// The long from Math.round is cast to double before dividing, e.g.
							// 12.345678 becomes 123456.78, rounds to 123457, then gives 12.3457.
							longitude = (double) Math
									.round(GPSListener.longitude * 10000) / 10000;
						}
						// The fix held is all that is wanted, so the listener goes again
						mlocManager.removeUpdates(mlocListener);
						// Also taken when the rounded GPS latitude is 0, so the stored position is
						// used then too.
						if (latitude == 0) {

							// You did not get struck by lightning; fall back to
							// stored location
							try {
								latitude = Double.parseDouble(db
										.getPreference("LATITUDE"));
							} catch (Exception ignore) {
							}
							// Reset so both values come from the stored position and never mix a
							// GPS longitude with a stored latitude. A stored value that is missing
							// or not a number leaves 0.
							longitude = 0;
							try {
								longitude = Double.parseDouble(db
										.getPreference("LONGITUDE"));
							} catch (Exception ignore) {
							}
						}
						prayerReport.setGpsLatitude(latitude);
						prayerReport.setGpsLongitude(longitude);
					}

					prayerReport
							.setLeaderName(((EditText) findViewById(R.id.prayer_leader_name))
									.getText().toString());
					prayerReport.setMinistryId(ministry);
					prayerReport
							.setPrayerContent(((EditText) findViewById(R.id.prayer_content))
									.getText().toString());

					prayerReport
							.setPrayerPraise(((CheckBox) findViewById(R.id.prayer_praise))
									.isChecked() ? 1 : 0);

					// Save the report to the Database
					prayerReport.setPrayerReportId(id);
					// The id is set before saving so an existing row can be matched by it; a new
					// report carries 0.
					db.addPrayerReport(prayerReport);	
					// RECORD_ADDED is set only after a save.
					setResult(MainActivity.RECORD_ADDED);

					// Declare victory
					finish();					
				}
			}
		}			
	}

	// Shows a warning or other info to the user
	public void displayMessage(String msg, String color) {
		// The message shows for 5 seconds, then a background thread hides it. The view changes go
		// through runOnUiThread because views may only be touched on the UI thread.
		final TextView results = (TextView) findViewById(R.id.prayer_results);
		results.setText(msg);
		// The color string must be one Color.parseColor accepts, or it throws
		// IllegalArgumentException.
		results.setTextColor(Color.parseColor(color));
		results.setVisibility(View.VISIBLE);

		new Thread() {
			@Override
			public void run() {
				try {
					// Sleep during interval
					Thread.sleep(5000L);

					// Clear error message
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Clear and hide the results TextView
							TextView results = (TextView) findViewById(R.id.prayer_results);
							results.setText("");
							results.setVisibility(View.GONE);
						}

					});

				} catch (InterruptedException e) {
				}
			}
		}.start();

	}

}
