/*
 * Main screen of a field-reporting app. On start it opens the local database through
 * DatabaseHelper, records the app version, and, when no ministries are stored yet, posts device
 * details to the server and downloads control records. A single-thread scheduler refreshes the
 * GPS, network and SD card indicators every 60 seconds on the UI thread. serverConnection shows a
 * progress dialog and runs each task from the requested one through the control-record download on
 * a worker thread. Each task repeatedly calls a step method that advances the shared
 * progressIterator, processedCount and recordCount fields and returns a percentage, until it
 * reaches 100 or the user cancels.
 */
package org.alvedex.fieldreports;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose fields are shared between the UI thread, the status scheduler and the upload
 * worker thread, so the step methods only work after serverConnection has set progressIterator and
 * the counters for the current task.
 */
public class MainActivity extends Activity {

	/**
	 * Result codes that onActivityResult matches for request code 0 to pick the info message;
	 * other result codes show nothing.
	 */
	public static final int RECORD_ADDED = 2;
	public static final int RECORD_SAVED = 4;
	/**
	 * Task ids whose numeric order matters: serverConnection runs every id from the one it is
	 * given up to GET_CONTROL_RECORDS, so starting at 0 runs all four uploads and then the
	 * download, while starting at 4 only downloads.
	 */
	private static final int UPLOAD_OUTREACH_REPORTS = 0;
	private static final int UPLOAD_TRAINING_REPORTS = 1;
	private static final int UPLOAD_DISCIPLESHIP_REPORTS = 2;
	private static final int UPLOAD_PRAYER_REPORTS = 3;
	private static final int GET_CONTROL_RECORDS = 4;
    /**
     * Shows the selected ministry's description; it is assigned in onCreate before being written.
     */
    public static TextView formTitle;
    /**
     * Default shared preferences, assigned in onCreate and read by the worker thread and the
     * report-form launchers for pref_ministry and pref_name.
     */
    private static SharedPreferences prefs = null;
	/**
	 * Compared with the VERSION preference in the database on each start; a mismatch stores this
	 * value and clears the stored countries.
	 */
	private static String version = "1.2";

	/**
	 * One thread is enough because it only schedules the status refresh, which itself runs on the
	 * UI thread; onDestroy stops it.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private LocationManager mlocManager = null;
    private LocationListener mlocListener;

    TextView networkStatus;
	TextView gpsStatus;
	TextView sdStatus;
	ImageView networkImage;
	ImageView gpsImage;
	ImageView sdCardImage;
    ProgressDialog progressBar;
    /**
     * Written by the worker thread after each step and read later by runnables posted to
     * progressBarHandler, so the dialog shows whatever value is current when the runnable runs.
     */
    private int progressBarStatus = 0;
    private Handler progressBarHandler = new Handler();
    /**
     * Denominator and numerator of the percentage the step methods return; both are reset per task
     * before its first step.
     */
    private long recordCount = 0;
    private long processedCount = 0;
	/**
	 * Cursor over the current task's records or country keys, kept between step calls so each call
	 * resumes where the last one stopped.
	 */
	Iterator<?> progressIterator;
	/**
	 * Set by the dialog's cancel listener and cleared at the start of each serverConnection; the
	 * worker checks it before each task and each step, so a cancel takes effect once the running
	 * step returns.
	 */
	private static boolean cancelUpload = false;
	/**
	 * Parsed COUNTRIES object from the last control-record download; its keys feed
	 * progressIterator and controlRecordsStatus looks each country up by key.
	 */
	private JSONObject countries;

    /**
     * Sets up the screen, sends first-run device details, starts the indicator refresh and
     * requests GPS updates; if the database reports it needs a restart, the activity finishes with
     * none of this set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

		// Allowing everything on the main thread's policy lets the first-run device-info HTTP post
		// below run directly in onCreate.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		// When this branch finishes the activity, the scheduler is never started and mlocManager
		// stays null, which onDestroy checks for.
		if (db.needRestart()) {
			finish();	
		} else {
			// Opens or creates the database before the reads that follow.
			db.getWritableDatabase();
			String deviceId = db.getDeviceId();
			final TextView deviceIdView = (TextView) findViewById(R.id.device_id);
			deviceIdView.setText(deviceId);

			//Let's find out what version was last installed
			String lastVersion = db.getPreference("VERSION");
			//Reset if version doesn't equal what it's supposed to be
			if (!lastVersion.equals(version)) {
				// Storing the new version first means the countries are cleared once per version
				// change, not on every start.
				db.setPreference("VERSION",version);
				db.clearCountries();
			}

			formTitle = (TextView) findViewById(R.id.form_title);
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// A ministry count of zero marks a device that has never downloaded control records.
			int count = db.getMinistriesCount();
			if (count == 0) {
				//We've never downloaded the control records before, so now it's time to do that!
				//Let's see if we can identify the device owner's name
				try {
		            String name = "";
					// Takes the display name from the device owner's profile, leaving the name
					// empty when the profile has no row.
					Cursor c = getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
					if (c.moveToFirst()) {
						name = c.getString(c.getColumnIndex("DISPLAY_NAME"));
					}
					c.close();
					HttpClient httpclient = new DefaultHttpClient();
					// Sends device_id, owner_name, version and the ministry description as a
					// form-encoded post; the response is not read and any failure is ignored, so
					// the download below runs either way.
					HttpPost httppost = new HttpPost(server() + "/iosapi2.jsp?apikey=YOUR_API_KEY&action=deviceinfo");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("device_id", deviceId));
					nameValuePairs.add(new BasicNameValuePair("owner_name", name));
					nameValuePairs.add(new BasicNameValuePair("version", version));
					// The ministry preference is stored as text; the default "0" parses to 0 when
					// no ministry has been chosen.
					int ministryId = Integer.parseInt(prefs.getString("pref_ministry", "0"));
					nameValuePairs.add(new BasicNameValuePair("ministry", db.getMinistryDescription(ministryId)));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					httpclient.execute(httppost);
				} catch(Exception e) {
					//Ignore failures here
				}
			    // serverConnection returns as soon as its worker thread starts, so the title and
			    // counts set below are read from the database before the download finishes.
			    serverConnection(GET_CONTROL_RECORDS);
			}

			int ministryId = Integer.parseInt(prefs.getString("pref_ministry", "0"));
			String ministryName = db.getMinistryDescription(ministryId);
			formTitle = (TextView) findViewById(R.id.form_title);
			formTitle.setText(ministryName);
			TextView uploadCount = (TextView) findViewById(R.id.upload_count);
			// Number of reports still waiting to be uploaded.
			uploadCount.setText("" + db.getReportCount());
			gpsImage = (ImageView) findViewById(R.id.gps_image);
			gpsStatus = (TextView) findViewById(R.id.gps_status);
			networkImage = (ImageView) findViewById(R.id.internet_image);
			networkStatus = (TextView) findViewById(R.id.network_status);
			sdCardImage = (ImageView) findViewById(R.id.sd_card_image);
			sdStatus = (TextView) findViewById(R.id.sdcard_status);

			//Refresh the status indicators every minute
			scheduler.scheduleAtFixedRate(
				 new Runnable() {
			          // Runs on the scheduler thread every 60 seconds, starting at once, and hands
			          // the work to the UI thread because the views may only be touched there.
			          public void run() {
			        	    runOnUiThread (new Runnable() {
			        	      	@Override
			        	      	public void run() {
			        	      		// A fresh helper per tick, closed once the coordinates have
			        	      		// been stored.
			        	      		DatabaseHelper db = new DatabaseHelper(getApplicationContext());		        	      				
			        				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			        	    		//Let's not do this if the screen is off
			        	    		if (pm.isScreenOn()) {			        	    		
										// Starts from the off icon and switches to the on icon
										// only when a fix is shown.
										gpsImage.setImageDrawable(getResources().getDrawable(R.drawable.gps_off));
			        					String status;

			        					// The first tick is queued to the UI thread while onCreate
			        					// is still running there, so it runs after onCreate has
			        					// assigned mlocManager further down.
			        					if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			    		 					// A latitude of exactly 0.0 is taken to mean no fix
			    		 					// has arrived yet.
			    		 					if (GPSListener.latitude != 0.0) {
			    		 						// Rounds to four decimal places: 12.345678 becomes
			    		 						// 123456.78, rounds to 123457 and divides back to
			    		 						// 12.3457.
			    		 						double latitude = ((double) Math.round(GPSListener.latitude * 10000)) / 10000;
			    		 						double longitude = ((double) Math.round(GPSListener.longitude * 10000)) / 10000;
			    		 						// The rounded coordinates are saved as the LATITUDE
			    		 						// and LONGITUDE preferences in the database.
			    		 						db.setPreference("LATITUDE", "" + latitude);
			    		 						db.setPreference("LONGITUDE", "" + longitude);
			    		 						status = getString(R.string.gps_coordinates) + " " + latitude + "," + longitude;
			    		 						gpsImage.setImageDrawable(getResources().getDrawable(R.drawable.gps_on));		    		 						
			    								} else {
			    									status = getString(R.string.gps_not_acquired);
			    								}  			    							
			        		    		} else {
			        		    			status = getString(R.string.gps_not_turned_on);
			        		    		}
			        					db.close();
			        		    		gpsStatus.setText(status);
			        		    		
			        		    		// Connected when any network reports CONNECTED, with WiMAX
			        		    		// checked on its own only if none does; any exception
			        		    		// leaves it false.
			        		    		boolean connected = false;
			        		    		try {
					        				ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
					        			
					        				if (connec != null) {
					        					NetworkInfo[] networkInfo = connec.getAllNetworkInfo();
					        					if (networkInfo != null) {
						    					    for (int i = 0; i < networkInfo.length; i++) {
						    					        if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						    					            connected = true;
						    					        }
						    					    }
					        					}			
					        					// Check WiMAX separately as well
					        					if (!connected) {
						        			        NetworkInfo wiMAX = connec.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
						        					if (wiMAX != null) {
						        						connected = wiMAX.isConnected();
							        			    }
					        					}
					        				}
			        		    		} catch(Exception e) {
			        		    			// Treat as not connected
			        		    		}
			        					
			    					    // Upload and refresh buttons are enabled in full colour
			    					    // while online and disabled in grayscale while offline, so
			    					    // server tasks can only be started from them with a
			    					    // connection.
			    					    if (connected) {
			        					    ImageButton btn = (ImageButton) MainActivity.this.findViewById(R.id.upload_forms_button);
			        					    setImageButtonEnabled(getApplicationContext(),true, btn, R.drawable.upload_forms_button);
			        					    ImageButton btn2 = (ImageButton) MainActivity.this.findViewById(R.id.refresh_data_button);
			        					    setImageButtonEnabled(getApplicationContext(),true, btn2, R.drawable.refresh_data_button);
			        		    			networkStatus.setText(getString(R.string.internet_connected));
											networkImage.setImageDrawable(getResources().getDrawable(R.drawable.internet_on));
			        		    		} else { 
			        					    ImageButton btn = (ImageButton) MainActivity.this.findViewById(R.id.upload_forms_button);
			        					    setImageButtonEnabled(getApplicationContext(),false, btn, R.drawable.upload_forms_button);
			        					    ImageButton btn2 = (ImageButton) MainActivity.this.findViewById(R.id.refresh_data_button);
			        					    setImageButtonEnabled(getApplicationContext(),false, btn2, R.drawable.refresh_data_button);
			        		    			networkStatus.setText(getString(R.string.internet_not_connected));
											networkImage.setImageDrawable(getResources().getDrawable(R.drawable.internet_off));
			        					} 

			        					FileInputStream fstream;
			        					try {
			        						//Open the mounts file
			        						 fstream = new FileInputStream("/proc/mounts");
			        						// Create a Data input stream
			        						 DataInputStream in = new DataInputStream(fstream);
			        						 BufferedReader br = new BufferedReader(new InputStreamReader(in));
			        						 StringBuilder sb = new StringBuilder();
			        						 String strLine;
			        						 //Process line by line
			        						 while ((strLine = br.readLine()) != null)   {
			        							 	sb.append(strLine);
			        						 }
			        						 // When the path is mounted, the export button and SD
			        						 // card indicators are shown; otherwise all three are
			        						 // removed from the layout.
			        						 if (sb.indexOf("/storage/extSdCard") >= 0) {
					        					RelativeLayout btn = (RelativeLayout) MainActivity.this.findViewById(R.id.export_forms_button);
					        					sdStatus.setText(getString(R.string.sd_card_present));
												sdCardImage.setImageDrawable(getResources().getDrawable(R.drawable.sdcard_on));
						        		   		btn.setVisibility(RelativeLayout.VISIBLE);
						        		   		sdStatus.setVisibility(TextView.VISIBLE);
						        		   		sdCardImage.setVisibility(ImageView.VISIBLE);
			        						 } else {
			        		    				RelativeLayout btn = (RelativeLayout) MainActivity.this.findViewById(R.id.export_forms_button);
			        		    				sdStatus.setText(getString(R.string.sd_card_not_present));
												sdCardImage.setImageDrawable(getResources().getDrawable(R.drawable.sdcard_off));		    				
						        		   		btn.setVisibility(RelativeLayout.GONE);
						        		   		sdStatus.setVisibility(TextView.GONE);
						        		   		sdCardImage.setVisibility(ImageView.GONE);			        							 
			        						 }
			        						 //Close the input stream
			        						 in.close();
			        					} catch (Exception e) {
			        						//Catch exception if any
			        					}
				        				
				        			}
					
								 }
			        		});

			          }
			        },
			        0,
			        60,
			        TimeUnit.SECONDS
			      );

			 mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	         mlocListener = new GPSListener();
	         mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0L, 0.0f, mlocListener);
			 db.close();
		}
    }

    /**
     * The status refresh and the GPS listener end with the screen.
     */
    @Override
    protected void onDestroy() {
		scheduler.shutdownNow();
		// Null when onCreate finished early because the database needed a restart.
		if (mlocManager != null) {
			mlocManager.removeUpdates(mlocListener);
		}
		super.onDestroy();
    }

    /**
     * Maps a task id to its dialog text, returning an empty string for any other id, and as a side
     * effect refreshes the pending-report count; because it touches a view it must run on the UI
     * thread, which both callers do.
     */
    public String getProgressMessage(int serverTask) {
		 String message = "";
		 switch (serverTask) {
			 case UPLOAD_OUTREACH_REPORTS:
				 message = "Uploading Outreach Reports...";
				 break;
			 case UPLOAD_TRAINING_REPORTS:
				 message = "Uploading Training Reports...";
				 break;
			 case UPLOAD_DISCIPLESHIP_REPORTS:
				 message = "Uploading Discipleship Reports...";
				 break;
			 case UPLOAD_PRAYER_REPORTS:
				 message = "Uploading Prayer Reports...";
				 break;
			 case GET_CONTROL_RECORDS:
				 message = "Downloading Control Records...";
				 break;				 
		 }
		 DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		 TextView pendingView = (TextView) findViewById(R.id.upload_count);
		 pendingView.setText("" + db.getReportCount());
		 return message;
    }


	 /**
	  * Must be called on the UI thread because it builds and shows the dialog; the actual work
	  * runs on a new thread so the dialog can update while records are sent.
	  */
	 public void serverConnection(final int serverTask) {
		 progressBar = new ProgressDialog(MainActivity.this);
		 progressBar.setCancelable(true);
		 progressBar.setMessage(getProgressMessage(serverTask));
		 progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		 progressBar.setProgress(0);
		 progressBar.setCanceledOnTouchOutside(false);
         progressBar.setMax(100);
         // Cleared before the dialog is shown so a cancel from an earlier run does not stop this
         // one.
         cancelUpload = false;
		 progressBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
		        @Override
		        public void onCancel(DialogInterface dialog) {
		        	cancelUpload = true;
		        }
		});  
         progressBar.show();

    	 //Run the server work on a separate thread so the progress bar can be updated
	  new Thread(new Runnable() {
		  // The worker uses its own DatabaseHelper, separate from the ones the UI thread creates.
		  public void run() {
			  DatabaseHelper localDb = new DatabaseHelper(getApplicationContext());
		      //Run each task from the requested one through the control records download
			  for (int iterationCount=serverTask; iterationCount<= GET_CONTROL_RECORDS; iterationCount++) {
				  if (!cancelUpload) {
					switch(iterationCount) {
					case UPLOAD_OUTREACH_REPORTS:
						if (!cancelUpload) {
							ArrayList<OutreachReport> localOutreachReports = localDb.getOutreachReports();
							// Loads every pending outreach report and resets the counters so the
							// first step starts at 0 percent.
							progressIterator = localOutreachReports.iterator();
							recordCount = localOutreachReports.size();
							processedCount = 0;
							progressBar.setProgress(0);
							progressBarStatus = 0;
							// Each call uploads at most one report successfully, so the dialog
							// updates between reports; the loop ends when a step returns 100 or
							// the user cancels.
							while (progressBarStatus < 100 && !cancelUpload) {
								progressBarStatus = uploadOutreachReport();
								// Update the progress bar
								progressBarHandler.post(new Runnable() {
									public void run() {
										progressBar.setMessage(getProgressMessage(UPLOAD_OUTREACH_REPORTS));
										progressBar.setProgress(progressBarStatus);
									}
								});
							}
							// A two-second pause after each task.
							try {
								// Pause for 2 seconds
								Thread.sleep(2000);
							} catch (InterruptedException e) {
							}
						}
						break;
					case UPLOAD_TRAINING_REPORTS:
						if (!cancelUpload) {
							ArrayList<TrainingReport> localTrainingReports = localDb.getTrainingReports();
							// Same pattern for training reports, with uploadTrainingReport as the
							// step.
							progressIterator = localTrainingReports.iterator();
							recordCount = localTrainingReports.size();
							processedCount = 0;
							progressBar.setProgress(0);
							progressBarStatus = 0;
							while (progressBarStatus < 100 && !cancelUpload) {
								progressBarStatus = uploadTrainingReport();
								// Update the progress bar
								progressBarHandler.post(new Runnable() {
									public void run() {
										progressBar.setMessage(getProgressMessage(UPLOAD_TRAINING_REPORTS));
										progressBar.setProgress(progressBarStatus);
									}
								});
							}
							try {
								// Pause for 2 seconds
								Thread.sleep(2000);
							} catch (InterruptedException e) {
							}
						}
						break;
					case UPLOAD_DISCIPLESHIP_REPORTS:
						if (!cancelUpload) {
							ArrayList<DiscipleshipReport> localDiscipleshipReports = localDb.getDiscipleshipReports();
							// Same pattern for discipleship reports, with uploadDiscipleshipReport
							// as the step.
							progressIterator = localDiscipleshipReports.iterator();
							recordCount = localDiscipleshipReports.size();
							processedCount = 0;
							progressBar.setProgress(0);
							progressBarStatus = 0;
							while (progressBarStatus < 100 && !cancelUpload) {
								progressBarStatus = uploadDiscipleshipReport();
								// Update the progress bar
								progressBarHandler.post(new Runnable() {
									public void run() {
										progressBar.setMessage(getProgressMessage(UPLOAD_DISCIPLESHIP_REPORTS));
										progressBar.setProgress(progressBarStatus);
									}
								});
							}
							try {
								// Pause for 2 seconds
								Thread.sleep(2000);
							} catch (InterruptedException e) {
							}
						}
						break;
					case UPLOAD_PRAYER_REPORTS:
						if (!cancelUpload) {
							ArrayList<PrayerReport> localPrayerReports = localDb.getPrayerReports();
							// Same pattern for prayer reports, with uploadPrayerReport as the
							// step.
							progressIterator = localPrayerReports.iterator();
							recordCount = localPrayerReports.size();
							processedCount = 0;
							progressBar.setProgress(0);
							progressBarStatus = 0;
							while (progressBarStatus < 100 && !cancelUpload) {
								progressBarStatus = uploadPrayerReport();
								// Update the progress bar
								progressBarHandler.post(new Runnable() {
									public void run() {
										progressBar.setMessage(getProgressMessage(UPLOAD_PRAYER_REPORTS));
										progressBar.setProgress(progressBarStatus);
									}
								});
							}
							try {
								// Pause for 2 seconds
								Thread.sleep(2000);
							} catch (InterruptedException e) {
							}
						}
						break;
					case GET_CONTROL_RECORDS:
						if (!cancelUpload) {
							// With no ministries stored the request has no countryid parameter;
							// otherwise it sends the chosen ministry, for example countryid=7 when
							// pref_ministry is "7".
							int count = localDb.getMinistriesCount();
							int ministryId = Integer.parseInt(prefs.getString("pref_ministry", "0"));
							//Connect to the server
							String jsonString = callURL(server() + "/iosapi2.jsp?apikey=YOUR_API_KEY&action=GetIDs" + (count == 0 ? "" : "&countryid=" + ministryId)).trim();
							try {
								JSONObject outerJsonObject = new JSONObject(jsonString);
								countries = (JSONObject) outerJsonObject.get("COUNTRIES");
								progressIterator = countries.keys();
								recordCount = countries.length();
								processedCount = 0;
								progressBarStatus = 0;
								progressBar.setProgress(0);
							} catch (JSONException je) {
								// We've hit a JSON error so exit loop!
								break;
							}
							// Each call to controlRecordsStatus handles up to 10 countries.
							while (progressBarStatus < 100 && !cancelUpload) {
								progressBarStatus = controlRecordsStatus();
								// Update the progress bar
								progressBarHandler.post(new Runnable() {
									public void run() {
										progressBar.setMessage(getProgressMessage(GET_CONTROL_RECORDS));
										progressBar.setProgress(progressBarStatus);
									}
								});
							}
							try {
								// Pause for 2 seconds
								Thread.sleep(2000);
							} catch (InterruptedException e) {
							}
						}
						break;
				 	}
					//Stop if the user cancelled
					if (cancelUpload)
					  break;
			 		}
			 	}
				// Runs whether the tasks finished or were cancelled.
				progressBar.dismiss();
				int thisCount = localDb.getReportCount();
				// Whenever no reports remain pending, whichever task was run, the saved images
				// under the external Documents/images folder are removed and the tables are
				// deleted and checked again.
				if(thisCount == 0) {
					File sd = new File(Environment.getExternalStorageDirectory() + "/Documents/images");
					deleteDirectory(sd);
					localDb.deleteTables();
					localDb.checkTables();
				}
		     	localDb.close();
	  		}

	 }).start();
}
	 
	 /**
	  * Imports up to 10 countries from countries per call, resuming from progressIterator, and
	  * returns a percentage; it returns 100 once the keys are exhausted or on any exception, which
	  * stops the caller's loop.
	  */
	 public int controlRecordsStatus() {
		  DatabaseHelper localDb = new DatabaseHelper(getApplicationContext());
		  //Loop through all the Countries that are returned
		  try {
			  //Only do 10 at a time
			  int count = 0;
		 	  // hasNext is tested first so count only grows for a country that exists; the
		 	  // eleventh test makes count 11 and stops without taking a key. With 25 countries the
		 	  // calls return 40, 80 and then 100.
		 	  while ((progressIterator.hasNext()) && (++count <= 10)) {
  			      // Counted before the country is read, so a country that throws still counts as
  			      // processed.
  			      processedCount++;
			      String countryId = (String) progressIterator.next();
				  JSONObject country = (JSONObject) countries.get(countryId);
				  //Update/insert Country
				  if (country.getString("Name").length() > 0) {
					  localDb.updateMinistry(countryId, country.getString("Name"));
				  }
					  
				  // The country's user links are removed first so the server's list replaces the
				  // local one; when USERS is not a JSON object the country keeps no users.
				  localDb.removeMinistryUsers(countryId);
				  if (country.get("USERS") instanceof JSONObject) {
				      JSONObject localUsers = (JSONObject) country.get("USERS");
					  Iterator<?> userIds = localUsers.keys();
					  while (userIds.hasNext()) {
						  String userId = (String) userIds.next();
						  // USERS maps each user id to an object with a Name; an empty name skips
						  // updating the user but the link is still added.
						  JSONObject user = (JSONObject) localUsers.get(userId);
						  String userName = user.getString("Name");
						  if (userName.length() > 0) {
							  //Update/Insert User
							  localDb.updateUser(userId, userName);
						  }
						//Add User to Control Records
						  localDb.addMinistryUser(countryId, userId);
					  }
				  }
				  
				  //Get list of Projects designated for this Country
				  localDb.removeMinistryProjects(countryId);
				  // Same replace-then-add pattern for projects, where PROJECTS maps each project
				  // id directly to its description string.
				  if (country.get("PROJECTS") instanceof JSONObject) {
				      JSONObject localProjects = (JSONObject) country.get("PROJECTS");
					  Iterator<?> projectIds = localProjects.keys();
					  while (projectIds.hasNext()) {
						  String projectId = (String) projectIds.next();
						  String projectDescription = localProjects.getString(projectId);
						  if (projectDescription.length() > 0) {
							  //Update/Insert Project
							  localDb.updateProject(projectId, projectDescription);
						  }
						  //Add project to control records
						  localDb.addMinistryProject(countryId, projectId);
					  }
				  }
		 	  }
			  if (!progressIterator.hasNext()) {
			 	  return 100;
			  }
		  } catch (Exception e) {
		      return 100;
		  }
		  // Multiplying by 100L keeps the arithmetic in long before the division; for example 10
		  // of 25 gives 1000 / 25 = 40.
		  return (int) Math.floor(processedCount*100L / recordCount);
	 }

	//Clean up directory
	public static boolean deleteDirectory(File path) {
	    if( path.exists() ) {
	      File[] files = path.listFiles();
	      for(int i=0; i<files.length; i++) {
	         if(files[i].isDirectory()) {
	           deleteDirectory(files[i]);
	         }
	         else {
	           files[i].delete();
	         }
	      }
	    }
	    return( path.delete() );
	  }
	

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Fills the options menu from the main menu resource.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Opens the outreach form only when a ministry id above 0 and a non-empty leader name are set
     * in preferences; otherwise it shows the matching error. The id extra names the report to
     * open, and request code 0 routes the result to the record messages in onActivityResult.
     */
    public void createOutreachReport(int reportId) {
		int ministryId = Integer.parseInt(prefs.getString("pref_ministry", "0"));
        if (ministryId <= 0) {
    		displayMessage(getString(R.string.ministry_required), getString(R.string.error_color));        	
        } else {
        		String leaderName = prefs.getString("pref_name", "");
                if (leaderName.length() == 0) {
            		displayMessage(getString(R.string.leader_name_required), getString(R.string.error_color));
                } else {
            		// Hides any earlier message before leaving this screen.
            		TextView view = (TextView) findViewById(R.id.results);
            		view.setText("");
            		view.setVisibility(TextView.GONE);
                	Intent intent = new Intent(this, CreateOutreachReport.class);
            		intent.putExtra("id", reportId);
            		startActivityForResult(intent, 0);
                }
        }
	}
    
    /**
     * Takes a View, the signature Android uses for layout click handlers, and opens the form with
     * id 0.
     */
    public void createOutreachReport(View view) {
		createOutreachReport(0);
    }
    
    /**
     * Same preference checks as the outreach launcher, opening the discipleship form.
     */
    public void createDiscipleshipReport(int reportId) {
		int ministryId = Integer.parseInt(prefs.getString("pref_ministry", "0"));
        if (ministryId <= 0) {
    		displayMessage(getString(R.string.ministry_required), getString(R.string.error_color));        	
        } else {
        		String leaderName = prefs.getString("pref_name", "");
                if (leaderName.length() == 0) {
            		displayMessage(getString(R.string.leader_name_required), getString(R.string.error_color));
                } else {
            		TextView view = (TextView) findViewById(R.id.results);
            		view.setText("");
            		view.setVisibility(TextView.GONE);
                	Intent intent = new Intent(this, CreateDiscipleshipReport.class);
            		intent.putExtra("id", reportId);
            		startActivityForResult(intent, 0);        	
                }
        }
	}
    
    /**
     * Click-handler form of the discipleship launcher, with id 0.
     */
    public void createDiscipleshipReport(View view) {
		createDiscipleshipReport(0);
    }

    /**
     * Same preference checks, opening the training form.
     */
    public void createTrainingReport(int reportId) {
		int ministryId = Integer.parseInt(prefs.getString("pref_ministry", "0"));
        if (ministryId <= 0) {
    		displayMessage(getString(R.string.ministry_required), getString(R.string.error_color));        	
        } else {
        		String leaderName = prefs.getString("pref_name", "");
                if (leaderName.length() == 0) {
            		displayMessage(getString(R.string.leader_name_required), getString(R.string.error_color));
                } else {
            		TextView view = (TextView) findViewById(R.id.results);
            		view.setText("");
            		view.setVisibility(TextView.GONE);
                	Intent intent = new Intent(this, CreateTrainingReport.class);
            		intent.putExtra("id", reportId);
            		startActivityForResult(intent, 0);
                }
        }
	}
    
    /**
     * Click-handler form of the training launcher, with id 0.
     */
    public void createTrainingReport(View view) {
		createTrainingReport(0);
    }

    /**
     * Same preference checks, opening the prayer form.
     */
    public void createPrayerReport(int reportId) {
		int ministryId = Integer.parseInt(prefs.getString("pref_ministry", "0"));
        if (ministryId <= 0) {
    		displayMessage(getString(R.string.ministry_required), getString(R.string.error_color));        	
        } else {
        		String leaderName = prefs.getString("pref_name", "");
                if (leaderName.length() == 0) {
            		displayMessage(getString(R.string.leader_name_required), getString(R.string.error_color));
                } else {
            		TextView view = (TextView) findViewById(R.id.results);
            		view.setText("");
            		view.setVisibility(TextView.GONE);
                	Intent intent = new Intent(this, CreatePrayerReport.class);
            		intent.putExtra("id", reportId);
            		startActivityForResult(intent, 0);
                }
        }
	}
    
    /**
     * Click-handler form of the prayer launcher, with id 0.
     */
    public void createPrayerReport(View view) {
		createPrayerReport(0);
    }
    
    //Refreshes the report count and handles results from the report forms and the report list
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        	//Update count of reports in database
        	DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        	TextView uploadCount = (TextView) findViewById(R.id.upload_count);
        	uploadCount.setText("" + db.getReportCount());

        	// Request code 0 comes from the report-form launchers and 5 from viewReports.
        	switch (requestCode) {
        		case 0:
            		switch (resultCode) {
	        			case RECORD_ADDED:
	                		displayMessage(getString(R.string.record_added), getString(R.string.info_color));
	                		break;
	        			case RECORD_SAVED:
	                		displayMessage(getString(R.string.record_saved), getString(R.string.info_color));
	                		break;
            		}
            	break;
        		case 5:
            		switch (resultCode) {
            			case (RESULT_OK) :
       			        	// A report chosen in the list comes back as an id and a report_type;
       			        	// this numbering (1 outreach, 2 training, 3 discipleship, 4 prayer) is
       			        	// separate from the upload task constants, and any other type does
       			        	// nothing.
       			        	int id = data.getExtras().getInt("id");
       			        	int reportType = data.getExtras().getInt("report_type");
       			        	switch (reportType) {
       			        		case 1:
                                    // Reopening goes through the same preference checks, and the
                                    // form's own result later returns under request code 0.
                                    createOutreachReport(id);
       			        			break;
       			        		case 2:
       			        			createTrainingReport(id);
       			        			break;
       			        		case 3:
       			        			createDiscipleshipReport(id);
       			        			break;
       			        		case 4:
       			        			createPrayerReport(id);
       			        			break;       			        			
       			        	}
            		}
            	break;
        	}
	}

	/**
	 * Opens the settings screen for the menu item that invokes it.
	 */
	public void settings (MenuItem menuItem) {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
    }

	/**
	 * Shows the message in the results view in a colour given as a string for Color.parseColor,
	 * then a background thread waits 5 seconds and hides it on the UI thread.
	 */
	public void displayMessage(String message, String color) {
		TextView view = (TextView) findViewById(R.id.results);
		view.setText(message);
		view.setTextColor(Color.parseColor(color));
		view.setVisibility(TextView.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(5000);
                    MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                    		TextView view = (TextView) findViewById(R.id.results);
                    		view.setText("");
                    		view.setVisibility(TextView.GONE);
                        }
                    });
                } catch (InterruptedException ex) {
                }
            }
        }.start();   
	}
	
	/**
	 * Clears any message and opens the report list with request code 5 so a chosen report can be
	 * reopened in onActivityResult.
	 */
	public void viewReports(View v) {
		TextView view = (TextView) findViewById(R.id.results);
		view.setText("");
		view.setVisibility(TextView.GONE);
		Intent intent = new Intent(this,ReportList.class);
		startActivityForResult(intent, 5);
	}
	
    /**
     * Fetches the URL's body as text using the default charset and a 60-second read timeout,
     * reading one character at a time; any exception replaces the result with "{}" so callers
     * always get text they can parse as JSON.
     */
    public static String callURL(String myURL) {
    	StringBuilder sb = new StringBuilder();
    	InputStreamReader in = null;
    	try {
    		URL url = new URL(myURL);
    		URLConnection urlConn = url.openConnection();

    		if (urlConn != null)
    			urlConn.setReadTimeout(60 * 1000);
    		if (urlConn != null && urlConn.getInputStream() != null) {
    			in = new InputStreamReader(urlConn.getInputStream(),
    					Charset.defaultCharset());
    			BufferedReader bufferedReader = new BufferedReader(in);
    			if (bufferedReader != null) {
    				int cp;
    				while ((cp = bufferedReader.read()) != -1) {
    					sb.append((char) cp);
    				}
    				bufferedReader.close();
    			}
    		}
    		in.close();
    	} catch (Exception e) {
        	sb = new StringBuilder();
        	sb.append("{}");
    	}
    	return sb.toString();
    }
        
	/**
	 * Copies the database file from the external Documents folder to the SD card path checked by
	 * the status refresh, using a channel transfer of the file's whole size, and reports success
	 * or failure in the results view.
	 */
	public void exportReports(View v) {
		  FileChannel source = null;
		  FileChannel destination = null;
		  try {
		    File sd = new File(Environment.getExternalStorageDirectory() + "/Documents/ehcandroiddb.db");
		    File backupDB = new File("/storage/extSdCard/ehcandroiddb.db");
		    source = new FileInputStream(sd).getChannel();
		    destination = new FileOutputStream(backupDB).getChannel();
		    source.transferTo(0, source.size(), destination);
		    displayMessage("Data successfully transferred to the SD Card",getString(R.string.info_color));
		  }
		  catch (Exception e) {
			  displayMessage("Error exporting the data to the SD Card",getString(R.string.error_color));
		  }
		  finally { 
		    // Both channels are closed in this branch; any error while closing is ignored.
		    if(source != null) {
		        try {
					source.close();
					destination.close();
				} catch (Exception e) {
					}
		    }
		  }

	}
	
	/**
	 * The reports server's address, read on every call from the fieldreports.server system
	 * property so that a run can point the app at another server.
	 */
	static String server() {
		return System.getProperty("fieldreports.server", "https://fieldreports.example");
	}

	/**
	 * Starts at the first upload task, so all four report types are sent and control records are
	 * downloaded afterwards.
	 */
	public void uploadReports(View v) {
		serverConnection(UPLOAD_OUTREACH_REPORTS);
	}
	
	/**
	 * Clears the stored countries and then downloads control records again.
	 */
	public void refreshData(View v) {
		DatabaseHelper db = new DatabaseHelper(getApplicationContext());
		db.getWritableDatabase();
		db.clearCountries();
	    serverConnection(GET_CONTROL_RECORDS);
	}
	
	/**
	 * Step for the outreach task: takes reports from progressIterator until one is sent with all
	 * its images and deleted locally, then returns the percentage; a report that fails stays
	 * stored and the same call moves on to the next one.
	 */
	public int uploadOutreachReport() {
		DatabaseHelper localDb = new DatabaseHelper(getApplicationContext());
		String deviceId = localDb.getDeviceId();
		try {
		  while (progressIterator.hasNext()) {
  		      // Counted before the upload, so failed reports still advance the progress.
  		      processedCount++;
  		      OutreachReport outreachReport = (OutreachReport) progressIterator.next();
		      HttpClient httpclient = new DefaultHttpClient();
		      HttpPost httppost = new HttpPost(server() + "/iosapi2.jsp?apikey=YOUR_API_KEY&action=uploadoutreach");
		      long newOutreachReportId = 0;
		      //Upload the Outreach Report first
		      try {
			      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		          nameValuePairs.add(new BasicNameValuePair("device_id", deviceId));
		          nameValuePairs.add(new BasicNameValuePair("outreach_report_id", outreachReport.getOutreachReportId() + ""));
		          nameValuePairs.add(new BasicNameValuePair("report_date", outreachReport.getReportDate()));
		          nameValuePairs.add(new BasicNameValuePair("gps_latitude", outreachReport.getGpsLatitude() + ""));
		          nameValuePairs.add(new BasicNameValuePair("gps_longitude", outreachReport.getGpsLongitude() + ""));
		          nameValuePairs.add(new BasicNameValuePair("ministry_id", outreachReport.getMinistryId() + ""));
		          nameValuePairs.add(new BasicNameValuePair("leader_name", outreachReport.getLeaderName() + ""));
		          nameValuePairs.add(new BasicNameValuePair("project_id", outreachReport.getProjectId() + ""));
		          nameValuePairs.add(new BasicNameValuePair("homes_reached", outreachReport.getHomesReached() + ""));
		          nameValuePairs.add(new BasicNameValuePair("literature_distributed", outreachReport.getLiteratureDistributed() + ""));
		          nameValuePairs.add(new BasicNameValuePair("churches_participated", outreachReport.getChurchesParticipated() + ""));
		          nameValuePairs.add(new BasicNameValuePair("volunteers_participated", outreachReport.getVolunteersParticipated() + ""));
		          nameValuePairs.add(new BasicNameValuePair("positive_responses", outreachReport.getPositiveResponses() + ""));
		          nameValuePairs.add(new BasicNameValuePair("overview", outreachReport.getOutreachOverview()));
		          // With no audio recorded an empty audio_overview is sent; otherwise the bytes
		          // are sent Base64-encoded.
		          if (outreachReport.getAudioOverview() == null) {
	 	    		  nameValuePairs.add(new BasicNameValuePair("audio_overview", ""));
		    	  } else {
		    		  nameValuePairs.add(new BasicNameValuePair("audio_overview", Base64Encoder.encode(outreachReport.getAudioOverview())));
		    	  }
		          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		          HttpResponse response = httpclient.execute(httppost);
		          String responseString = "";
		          HttpEntity entity = response.getEntity();
		          
		          if (entity != null) {
		        	  responseString = EntityUtils.toString(entity).replaceAll("\\s","");
		          }
		          // The server's reply with all whitespace removed must parse as the new report
		          // id; an empty or non-numeric reply throws, the id stays 0 and the report is
		          // kept.
		          newOutreachReportId = Integer.parseInt(responseString);
		      } catch (Exception e) {
		      }
		      //If something was returned, that's the new ID of the report, so now we can upload all of the related images
		      if (newOutreachReportId != 0) {
			      httpclient = new DefaultHttpClient();
			      // One client and post are reused for each image, with the entity replaced on
			      // each pass.
			      httppost = new HttpPost(server() + "/iosapi2.jsp?apikey=YOUR_API_KEY&action=uploadimages");
		    	  ArrayList<OutreachReportImages> imagesToProcess = localDb.getOutreachReportImages(outreachReport.getOutreachReportId() + "");
		    	  boolean imageUploadFailed = false;
		    	  try {
			    	  for (OutreachReportImages imageToProcess: imagesToProcess) {
				    	  try {
				    		  long imageId = 0;
						      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					          nameValuePairs.add(new BasicNameValuePair("device_id", deviceId));
					          nameValuePairs.add(new BasicNameValuePair("report_type", "Outreach"));
					          nameValuePairs.add(new BasicNameValuePair("report_id", newOutreachReportId + ""));
					          nameValuePairs.add(new BasicNameValuePair("file_content", Base64Encoder.encode(imageToProcess.getFileContent())));					    		  
					          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					          HttpResponse response = httpclient.execute(httppost);
					          String responseString = "";
					          HttpEntity entity = response.getEntity();
					          if (entity != null) {
					        	  responseString = EntityUtils.toString(entity).replaceAll("\\s","");
					          }
					          try {
					              imageId = Integer.parseInt(responseString);
					          } catch (Exception e) {
						    	  imageId = 0;
					          }
					          // The first failed image stops the rest and keeps the local report
					          // for a later run.
					          if (imageId == 0) {
						    	  imageUploadFailed = true;
				                  break;  // Image upload failed!
					          }
				    	  } catch (Exception e) {
 					    	  imageUploadFailed = true;
			                  break;  // Image upload failed!
 				    	  }
			    	  }
		    	  } catch (Exception e) {
			    	  imageUploadFailed = true;
		    	  }
		    	  //Now that the Outreach Report and all the images have been uploaded successfully, we can delete them from the local storage
		    	  if (!imageUploadFailed) {
		    		  // Deleting and breaking here ends the call after one success so the caller
		    		  // can post progress; with 4 reports and the first succeeding this returns
		    		  // 25.
		    		  localDb.deleteOutreachReport(outreachReport.getOutreachReportId());
		    		  break;
		    	  }
		      }
		      //On failure, move on to the next report
		  }
		  // An exhausted iterator returns 100 without dividing, which also covers a task with no
		  // reports, where recordCount is 0.
		  if (!progressIterator.hasNext()) {
		      localDb.close();
		      return 100;
		  }
		  localDb.close();
		  return (int) Math.floor(processedCount*100L / recordCount); 
		} catch (Exception e) {
		      localDb.close();
		      return 100;
		}
	}

	/**
	 * Step for the discipleship task, following the same report-then-images-then-delete sequence
	 * as the outreach step with its own fields and upload action.
	 */
	public int uploadDiscipleshipReport() {
		DatabaseHelper localDb = new DatabaseHelper(getApplicationContext());
		String deviceId = localDb.getDeviceId();
		try {
		  while (progressIterator.hasNext()) {
  		      processedCount++;
  		      DiscipleshipReport discipleshipReport = (DiscipleshipReport) progressIterator.next();
		      HttpClient httpclient = new DefaultHttpClient();
		      HttpPost httppost = new HttpPost(server() + "/iosapi2.jsp?apikey=YOUR_API_KEY&action=uploaddiscipleship");
		      long newDiscipleshipReportId = 0;
		      //Upload the Discipleship Report first
		      try {
			      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		          nameValuePairs.add(new BasicNameValuePair("device_id", deviceId));
		          nameValuePairs.add(new BasicNameValuePair("discipleship_report_id", discipleshipReport.getDiscipleshipReportId() + ""));
		          nameValuePairs.add(new BasicNameValuePair("report_date", discipleshipReport.getReportDate()));
		          nameValuePairs.add(new BasicNameValuePair("gps_latitude", discipleshipReport.getGpsLatitude() + ""));
		          nameValuePairs.add(new BasicNameValuePair("gps_longitude", discipleshipReport.getGpsLongitude() + ""));
		          nameValuePairs.add(new BasicNameValuePair("ministry_id", discipleshipReport.getMinistryId() + ""));
		          nameValuePairs.add(new BasicNameValuePair("leader_name", discipleshipReport.getLeaderName() + ""));
		          nameValuePairs.add(new BasicNameValuePair("project_id", discipleshipReport.getProjectId() + ""));
		          nameValuePairs.add(new BasicNameValuePair("disciples", discipleshipReport.getDisciples() + ""));
		          nameValuePairs.add(new BasicNameValuePair("baptisms", discipleshipReport.getBaptisms() + ""));
		          nameValuePairs.add(new BasicNameValuePair("christ_groups", discipleshipReport.getChristGroups() + ""));
		          nameValuePairs.add(new BasicNameValuePair("bibles_distributed", discipleshipReport.getBiblesDistributed() + ""));
		          nameValuePairs.add(new BasicNameValuePair("bible_portions", discipleshipReport.getBiblePortions() + ""));
		          nameValuePairs.add(new BasicNameValuePair("discipleship_materials", discipleshipReport.getDiscipleshipMaterials() + ""));
		          nameValuePairs.add(new BasicNameValuePair("overview", discipleshipReport.getDiscipleshipOverview()));
		          if (discipleshipReport.getAudioOverview() == null) {
	 	    		  nameValuePairs.add(new BasicNameValuePair("audio_overview", ""));
		    	  } else {
		    		  nameValuePairs.add(new BasicNameValuePair("audio_overview", Base64Encoder.encode(discipleshipReport.getAudioOverview())));
		    	  }
		          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		          HttpResponse response = httpclient.execute(httppost);
		          String responseString = "";
		          HttpEntity entity = response.getEntity();
		          
		          if (entity != null) {
		        	  responseString = EntityUtils.toString(entity).replaceAll("\\s","");
		          }
		          // An unparsable reply leaves the id at 0, so the report is kept and the next one
		          // is tried.
		          newDiscipleshipReportId = Integer.parseInt(responseString);
		      } catch (Exception e) {
		      }
		      //If something was returned, that's the new ID of the report, so now we can upload all of the related images
		      if (newDiscipleshipReportId != 0) {
			      httpclient = new DefaultHttpClient();
			      httppost = new HttpPost(server() + "/iosapi2.jsp?apikey=YOUR_API_KEY&action=uploadimages");
		    	  ArrayList<DiscipleshipReportImages> imagesToProcess = localDb.getDiscipleshipReportImages(discipleshipReport.getDiscipleshipReportId() + "");
		    	  boolean imageUploadFailed = false;
		    	  try {
			    	  for (DiscipleshipReportImages imageToProcess: imagesToProcess) {
				    	  try {
				    		  long imageId = 0;
						      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					          nameValuePairs.add(new BasicNameValuePair("device_id", deviceId));
					          nameValuePairs.add(new BasicNameValuePair("report_type", "Discipleship"));
					          nameValuePairs.add(new BasicNameValuePair("report_id", newDiscipleshipReportId + ""));
					          nameValuePairs.add(new BasicNameValuePair("file_content", Base64Encoder.encode(imageToProcess.getFileContent())));					    		  
					          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					          HttpResponse response = httpclient.execute(httppost);
					          String responseString = "";
					          HttpEntity entity = response.getEntity();
					          if (entity != null) {
					        	  responseString = EntityUtils.toString(entity).replaceAll("\\s","");
					          }
					          try {
					              imageId = Integer.parseInt(responseString);
					          } catch (Exception e) {
						    	  imageId = 0;
					          }
					          if (imageId == 0) {
						    	  imageUploadFailed = true;
				                  break;  // Image upload failed!
					          }
				    	  } catch (Exception e) {
 					    	  imageUploadFailed = true;
			                  break;  // Image upload failed!
 				    	  }
			    	  }
		    	  } catch (Exception e) {
			    	  imageUploadFailed = true;
		    	  }
		    	  //Now that the Discipleship Report and all the images have been uploaded successfully, we can delete them from the local storage
		    	  if (!imageUploadFailed) {
		    		  // Deleted only after the report and all its images were accepted; breaking
		    		  // returns control to the caller for a progress update.
		    		  localDb.deleteDiscipleshipReport(discipleshipReport.getDiscipleshipReportId());
		    		  break;
		    	  }
		      }
		      //On failure, move on to the next report
		  }
		  if (!progressIterator.hasNext()) {
		      localDb.close();
		      return 100;
		  }
		  localDb.close();
		  return (int) Math.floor(processedCount*100L / recordCount); 
		} catch (Exception e) {
		      localDb.close();
		      return 100;
		}
	}

	/**
	 * Step for the training task, following the same report-then-images-then-delete sequence with
	 * the training fields and upload action.
	 */
	public int uploadTrainingReport() {
		DatabaseHelper localDb = new DatabaseHelper(getApplicationContext());
		String deviceId = localDb.getDeviceId();
		try {
		  while (progressIterator.hasNext()) {
  		      processedCount++;
  		      TrainingReport trainingReport = (TrainingReport) progressIterator.next();
		      HttpClient httpclient = new DefaultHttpClient();
		      HttpPost httppost = new HttpPost(server() + "/iosapi2.jsp?apikey=YOUR_API_KEY&action=uploadtraining");
		      long newTrainingReportId = 0;
		      //Upload the Training Report first
		      try {
			      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		          nameValuePairs.add(new BasicNameValuePair("device_id", deviceId));
		          nameValuePairs.add(new BasicNameValuePair("training_report_id", trainingReport.getTrainingReportId() + ""));
		          nameValuePairs.add(new BasicNameValuePair("report_date", trainingReport.getReportDate()));
		          nameValuePairs.add(new BasicNameValuePair("gps_latitude", trainingReport.getGpsLatitude() + ""));
		          nameValuePairs.add(new BasicNameValuePair("gps_longitude", trainingReport.getGpsLongitude() + ""));
		          nameValuePairs.add(new BasicNameValuePair("ministry_id", trainingReport.getMinistryId() + ""));
		          nameValuePairs.add(new BasicNameValuePair("leader_name", trainingReport.getLeaderName() + ""));
		          nameValuePairs.add(new BasicNameValuePair("project_id", trainingReport.getProjectId() + ""));
		          nameValuePairs.add(new BasicNameValuePair("evangelism_trained", trainingReport.getEvangelismTrained() + ""));
		          nameValuePairs.add(new BasicNameValuePair("discipleship_trained", trainingReport.getDiscipleshipTrained() + ""));
		          nameValuePairs.add(new BasicNameValuePair("prayer_trained", trainingReport.getPrayerTrained() + ""));
		          nameValuePairs.add(new BasicNameValuePair("evangelism_materials", trainingReport.getEvangelismMaterials() + ""));
		          nameValuePairs.add(new BasicNameValuePair("discipleship_materials", trainingReport.getDiscipleshipMaterials() + ""));
		          nameValuePairs.add(new BasicNameValuePair("prayer_materials", trainingReport.getPrayerMaterials() + ""));
		          nameValuePairs.add(new BasicNameValuePair("overview", trainingReport.getTrainingOverview()));
		          if (trainingReport.getAudioOverview() == null) {
	 	    		  nameValuePairs.add(new BasicNameValuePair("audio_overview", ""));
		    	  } else {
		    		  nameValuePairs.add(new BasicNameValuePair("audio_overview", Base64Encoder.encode(trainingReport.getAudioOverview())));
		    	  }
		          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		          HttpResponse response = httpclient.execute(httppost);
		          String responseString = "";
		          HttpEntity entity = response.getEntity();
		          
		          if (entity != null) {
		        	  responseString = EntityUtils.toString(entity).replaceAll("\\s","");
		          }
		          newTrainingReportId = Integer.parseInt(responseString);
		      } catch (Exception e) {
		      }
		      //If something was returned, that's the new ID of the report, so now we can upload all of the related images
		      if (newTrainingReportId != 0) {
			      httpclient = new DefaultHttpClient();
			      httppost = new HttpPost(server() + "/iosapi2.jsp?apikey=YOUR_API_KEY&action=uploadimages");
		    	  ArrayList<TrainingReportImages> imagesToProcess = localDb.getTrainingReportImages(trainingReport.getTrainingReportId() + "");
		    	  boolean imageUploadFailed = false;
		    	  try {
			    	  for (TrainingReportImages imageToProcess: imagesToProcess) {
				    	  try {
				    		  long imageId = 0;
						      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					          nameValuePairs.add(new BasicNameValuePair("device_id", deviceId));
					          nameValuePairs.add(new BasicNameValuePair("report_type", "Training"));
					          nameValuePairs.add(new BasicNameValuePair("report_id", newTrainingReportId + ""));
					          nameValuePairs.add(new BasicNameValuePair("file_content", Base64Encoder.encode(imageToProcess.getFileContent())));					    		  
					          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					          HttpResponse response = httpclient.execute(httppost);
					          String responseString = "";
					          HttpEntity entity = response.getEntity();
					          if (entity != null) {
					        	  responseString = EntityUtils.toString(entity).replaceAll("\\s","");
					          }
					          try {
					              imageId = Integer.parseInt(responseString);
					          } catch (Exception e) {
						    	  imageId = 0;
					          }
					          if (imageId == 0) {
						    	  imageUploadFailed = true;
				                  break;  // Image upload failed!
					          }
				    	  } catch (Exception e) {
 					    	  imageUploadFailed = true;
			                  break;  // Image upload failed!
 				    	  }
			    	  }
		    	  } catch (Exception e) {
			    	  imageUploadFailed = true;
		    	  }
		    	  //Now that the Training Report and all the images have been uploaded successfully, we can delete them from the local storage
		    	  if (!imageUploadFailed) {
		    		  // Deleted only after the report and all its images were accepted; breaking
		    		  // returns control to the caller for a progress update.
		    		  localDb.deleteTrainingReport(trainingReport.getTrainingReportId());
		    		  break;
		    	  }
		      }
		      //On failure, move on to the next report
		  }
		  if (!progressIterator.hasNext()) {
		      localDb.close();
		      return 100;
		  }
		  localDb.close();
		  return (int) Math.floor(processedCount*100L / recordCount); 
		} catch (Exception e) {
		      localDb.close();
		      return 100;
		}
	}

	/**
	 * Step for the prayer task; prayer reports have no images, so a non-zero id in the reply is
	 * enough to delete the report locally.
	 */
	public int uploadPrayerReport() {
		DatabaseHelper localDb = new DatabaseHelper(getApplicationContext());
		String deviceId = localDb.getDeviceId();
		try {
		  while (progressIterator.hasNext()) {
  		      processedCount++;
  		      PrayerReport prayerReport = (PrayerReport) progressIterator.next();
		      HttpClient httpclient = new DefaultHttpClient();
		      HttpPost httppost = new HttpPost(server() + "/iosapi2.jsp?apikey=YOUR_API_KEY&action=uploadprayer");
		      long newPrayerReportId = 0;
		      //Upload the Prayer Report
		      try {
			      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		          nameValuePairs.add(new BasicNameValuePair("device_id", deviceId));
		          nameValuePairs.add(new BasicNameValuePair("prayer_report_id", prayerReport.getPrayerReportId() + ""));
		          nameValuePairs.add(new BasicNameValuePair("report_date", prayerReport.getReportDate()));
		          nameValuePairs.add(new BasicNameValuePair("gps_latitude", prayerReport.getGpsLatitude() + ""));
		          nameValuePairs.add(new BasicNameValuePair("gps_longitude", prayerReport.getGpsLongitude() + ""));
		          nameValuePairs.add(new BasicNameValuePair("ministry_id", prayerReport.getMinistryId() + ""));
		          nameValuePairs.add(new BasicNameValuePair("leader_name", prayerReport.getLeaderName() + ""));
		          nameValuePairs.add(new BasicNameValuePair("prayer_praise", prayerReport.getPrayerPraise() + ""));
		          nameValuePairs.add(new BasicNameValuePair("content", prayerReport.getPrayerContent()));
		          httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		          HttpResponse response = httpclient.execute(httppost);
		          String responseString = "";
		          HttpEntity entity = response.getEntity();
		          
		          if (entity != null) {
		        	  responseString = EntityUtils.toString(entity).replaceAll("\\s","");
		          }
		          // A reply that does not parse sets the id to 0 here, so the report is kept and
		          // the loop moves on.
		          try {
		        	  newPrayerReportId = Integer.parseInt(responseString);
		          } catch(Exception e) {
		        	  newPrayerReportId = 0;
		          }
		      } catch (Exception e) {
		      }
		      //If something was returned, that's the new ID of the report, so now we can delete it from the local storage
		      if (newPrayerReportId != 0) {
		    	  localDb.deletePrayerReport(prayerReport.getPrayerReportId());
		    	  break;
		      }
		      //On failure, move on to the next report
		  }
		  if (!progressIterator.hasNext()) {
		      localDb.close();
		      return 100;
		  }
		  localDb.close();
		  return (int) Math.floor(processedCount*100L / recordCount); 
		} catch (Exception e) {
		      localDb.close();
		      return 100;
		}
	}
	
	/**
	 * Enables or disables the button and loads its icon again, grayscaled when disabled, so each
	 * call starts from the resource's own colours.
	 */
	public static void setImageButtonEnabled(Context ctxt, boolean enabled, ImageButton item, int iconResId) {
		  item.setEnabled(enabled);
		  Drawable originalIcon = ctxt.getResources().getDrawable(iconResId);
		  Drawable icon = enabled ? originalIcon : convertDrawableToGrayScale(originalIcon);
		  item.setImageDrawable(icon);
	}

	/**
	 * Returns null for null; otherwise mutates the drawable so the filter does not change other
	 * uses of the same resource, and applies a zero-saturation colour matrix that turns it gray.
	 */
	public static Drawable convertDrawableToGrayScale(Drawable drawable) {
		  if (drawable == null)
		    return null;

		  Drawable res = drawable.mutate();
		  ColorMatrix cm = new ColorMatrix();
		  cm.setSaturation(0);
		  ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		  res.setColorFilter(f);
		  return res;
	}	

}
