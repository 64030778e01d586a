package org.alvedex.fieldreports;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Screen for creating or editing one outreach report. An ID of 0 means a new report; any positive
 * ID loads that report, its audio and its images from the database. Photos and audio are kept as
 * files under external storage while editing and copied into the database only on save.
 */
public class CreateOutreachReport extends Activity {
	
	private static final int TAKE_IMAGE = 1;
	private static final int PICK_IMAGE = 2;
	private int id;
	Uri imageUri;
	ImageList imageList;
	private MediaRecorder mediaRecorder = null;
	String audioFilename = null;
	private MediaPlayer mediaPlayer = null;
	
	/**
	 * Reads the report ID from the launching intent's extras, so the intent must carry extras or
	 * getExtras() returns null here. On a restart, the image URI, image list and audio filename
	 * come from the saved bundle instead of the database.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set up the action bar
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled (true);
        setContentView(R.layout.activity_outreach_report);
        
        // Retrieve the activity ID (e.g. table row ID)
        Intent intent = getIntent();
        id = intent.getExtras().getInt("id");
        
        // Handle images (retrieved from previous saved instance state)
        if (savedInstanceState != null) {
        	
        	// Get the image URI from the saved instance
            imageUri = savedInstanceState.getParcelable("mImageUri");
            
            // Get the image list information from the saved instance
            imageList = savedInstanceState.getParcelable("imageList");
            
            // Get the filename for the audio recording from the saved instance
            audioFilename = savedInstanceState.getString("audioFilename");
        } else {
        	
        	// Initialize the image list
        	imageList = new ImageList();
        	
        	// Initialize the audio filename
        	audioFilename = null;
        }
        
        // Connect to database
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());
        
        // Retrieve the outreach report
        OutreachReport outreachReport = db.getOutreachReport(id);
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	String leaderName = prefs.getString("pref_name", "");
    	int ministryId;
    	// A new report takes its ministry from the preference, stored as a string and defaulting
    	// to "0". An existing report keeps the ministry stored with it.
    	if (id == 0) {
    		ministryId = Integer.parseInt(prefs.getString("pref_ministry", "0"));
    	} else {
    		ministryId = outreachReport.getMinistryId();
    	}
        
        // Get the projects, then determine which project is selected
        Spinner projectSpinner = (Spinner) findViewById(R.id.outreach_project_id);
        if (projectSpinner != null) {
        	// The ministry ID is passed as a string, along with the label of the placeholder
        	// entry. For a new report projectId "0" selects whichever entry has project ID 0, and
        	// saving rejects ID 0.
        	Projects[] projects = db.getProjects("" + ministryId, getResources().getString(R.string.select_project));
            ArrayAdapter<Projects> spinnerArrayAdapter =
    			new ArrayAdapter<Projects>(this, R.layout.spinner_layout, projects);
            projectSpinner.setAdapter(spinnerArrayAdapter);
            String projectId;
            if (id == 0) {
            	projectId = "0";
            } else {
            	projectId = "" + outreachReport.getProjectId();
            }
            // Stays -1 when the stored project is not in the list, so the spinner keeps its
            // default selection.
            int selectedPosition = -1;
            for (int x=0; x < projects.length; x++) {
            	if (projectId.equals("" + projects[x].getProjectId())) {
            		selectedPosition = x;
                	break;
                }
            }
            if (selectedPosition >= 0) projectSpinner.setSelection(selectedPosition);
        }
        
        // Fields, audio and images are loaded from the database only on a first start. After a
        // restart the views restore their own text and imageList comes from the bundle, so loading
        // again would add every image a second time.
        if (id > 0) {
        	
        	// Retrieve record values
    		if (savedInstanceState == null) {
            	
            	// Leader Name
        		((EditText) findViewById(R.id.outreach_leader_name)).setText(outreachReport.getLeaderName());
            	
            	// Homes Reached
            	Integer value = outreachReport.getHomesReached();
            	((EditText) findViewById(R.id.homes_reached)).setText(value == null ? "" : value.toString());
            	
            	// Literature Distributed
            	value = outreachReport.getLiteratureDistributed();
            	((EditText) findViewById(R.id.literature_distributed)).setText(value == null ? "" : value.toString());
            	
            	// Churches Participated
            	value = outreachReport.getChurchesParticipated();
            	((EditText) findViewById(R.id.churches_participated)).setText(value == null ? "" : value.toString());

            	// Volunteers Participated
            	value = outreachReport.getVolunteersParticipated();
            	((EditText) findViewById(R.id.volunteers_participated)).setText(value == null ? "" : value.toString());

            	// Positive Responses
            	value = outreachReport.getPositiveResponses();
            	((EditText) findViewById(R.id.positive_responses)).setText(value == null ? "" : value.toString());
            	
            	// Outreach Overview
            	((EditText) findViewById(R.id.outreach_overview)).setText(outreachReport.getOutreachOverview());
            	
            	// Audio Overview
            	if (outreachReport.getAudioOverview() != null) {
                	File storageDir = Environment.getExternalStorageDirectory();
                	File audioDir = new File(storageDir.getAbsolutePath() + "/Documents/audio/");
                	if (!audioDir.exists()) {
                		audioDir.mkdir();
                	}
                    // Loaded and newly recorded audio share this one fixed path, so each load or
                    // recording overwrites the previous file.
                    audioFilename = audioDir.getAbsolutePath() + "/audiorecording.3gp";
                	File audioFile = new File(audioFilename);
					FileOutputStream fop = null;
					try {
						fop = new FileOutputStream(audioFile);
		                // if file doesn't exist, then create it
		                if (!audioFile.exists()) {
		                    audioFile.createNewFile();
		                }
		                fop.write(outreachReport.getAudioOverview());	
		                fop.flush();
		                fop.close();
		            } catch (Exception e) {
		            	// If the blob cannot be written, the report is shown as having no audio.
		            	audioFilename = null;
		            	try { if (fop != null) fop.close(); } catch (Exception closing) { }
		            }
            	}
            	
            	// Project Images. The images folder is made first if it is missing.
            	new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Documents/images/").mkdir();
            	for (OutreachReportImages outreachReportImage : db.getOutreachReportImages("" + id)) {
                	File storageDir = Environment.getExternalStorageDirectory();
                	// The file name is built from the image's database ID, so opening the same
                	// report again overwrites the same files.
                	File imageFile = new File(storageDir.getAbsolutePath() + "/Documents/images/outreachimage"
                		+ outreachReportImage.getOutreachReportImageId() + ".jpg");
					FileOutputStream fop;
					try {
						fop = new FileOutputStream(imageFile);
		                // if file doesn't exist, then create it
		                if (!imageFile.exists()) {
		                    imageFile.createNewFile();
		                }
		                fop.write(outreachReportImage.getFileContent());	
		                fop.flush();
		                fop.close();
		                // Only images that were written successfully join the list. A failed write
		                // is skipped without a message.
		                imageList.add(imageFile.getPath());
		            } catch (Exception e) {
		            }
            	}
            	// Shows the first loaded image.
            	imageList.setCurrentIndex(0);
    		}
        } else {

        	// Set leader name
    		((EditText) findViewById(R.id.outreach_leader_name)).setText(leaderName);
        }
        
        // Audio
        if (audioFilename == null) {
        	TextView outreach_audio_overview = (TextView) findViewById(R.id.outreach_audio_overview);
        	outreach_audio_overview.setText(getResources().getString(R.string.audio_overview));
        	outreach_audio_overview.setTextColor(Color.parseColor(getString(R.string.text_color)));
        	TextView button = (TextView) findViewById(R.id.record_outreach_sound_text);
        	button.setText(getResources().getString(R.string.record_sound));
        	button.setTag("record");
            ImageButton imgBtn = (ImageButton) findViewById(R.id.play_outreach_sound_button);
        	MainActivity.setImageButtonEnabled(getApplicationContext(), false, imgBtn, R.drawable.blank_button);
        } else {
        	TextView outreach_audio_overview = (TextView) findViewById(R.id.outreach_audio_overview);
        	outreach_audio_overview.setText(getResources().getString(R.string.audio_overview));
        	outreach_audio_overview.setTextColor(Color.parseColor(getString(R.string.text_color)));
        	TextView button = (TextView) findViewById(R.id.record_outreach_sound_text);
        	button.setText(getResources().getString(R.string.remove_sound));
        	button.setTag("remove");
            ImageButton imgBtn = (ImageButton) findViewById(R.id.play_outreach_sound_button);
        	MainActivity.setImageButtonEnabled(getApplicationContext(), true, imgBtn, R.drawable.blank_button);
        }
        
        // Display the current photo
        displayCurrentPhoto();
	}
	
	/**
	 * Determines what to do when an action is selected from the options menu,
	 * where the selected action is passed into this method
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including Home/Up, closes the screen without saving.
		finish();
		return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    // These keys must match the ones read in onCreate. The image URI is kept so a camera
	    // result can still be found if the activity is recreated while the camera app is open.
	    super.onSaveInstanceState(savedInstanceState);
	    
	    // Save the current values for the image URI
	    savedInstanceState.putParcelable("mImageUri", imageUri);
	    
	    // Save the image list
	    savedInstanceState.putParcelable("imageList", imageList);
	    
	    // Save the audio filename
	    savedInstanceState.putString("audioFilename", audioFilename);
	}
	
	/**
	 * Loads menu items
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are inflated. Returning true still lets the menu be shown.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only RESULT_OK is handled. A cancelled camera or picker adds nothing.
	    switch (resultCode) {
	        case Activity.RESULT_OK:
	        	
	        	// Create the image to view from the photo taken
	            if (requestCode == TAKE_IMAGE) {
	    			onPhotoTaken(data);
	            } else if (requestCode == PICK_IMAGE) {
	            	onPhotoChosen(data);
	            }
	          break;
	    }
	}
	
	/**
	 * onPhotoChosen
	 *
	 * After choosing a photo, this method creates the displayable image,
	 * stores the filename in the images list and then displays the chosen photo in the image
	 * view area.
	 */
	protected void onPhotoChosen(Intent data) {
        Uri selectedImage = data.getData();
        
        // Before API 19 the picked image is resolved to a file path through the DATA column. A
        // copy of the gallery file is resized and listed, so the user's own photo stays whole.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Get the path from the Uri
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String filePath = cursor.getString(columnIndex);
            cursor.close();
            
            // Copy the gallery file; if it cannot be copied, the image is not added
            try {
            	FileInputStream src = new FileInputStream(filePath);
            	File destFile = createTemporaryFile("choosen", ".jpg");
            	FileOutputStream dest = new FileOutputStream(destFile);
            	byte[] buffer = new byte[8192];
            	int length;
            	while ((length = src.read(buffer)) > 0) {
            		dest.write(buffer, 0, length);
            	}
            	src.close();
            	dest.close();
            	filePath = destFile.getPath();
            } catch (Exception e) {
            	return;
            }
            
            // Resize the image file
            ImageUtility.resizeImageFile(new File(filePath));
            
            // Add the image to the list
            imageList.add(filePath);
            // The newly added image becomes the current one, so it is displayed next.
            imageList.setCurrentIndex(imageList.getCount()-1);
        } else {
        	
        	// Save a copy of the image to a new file
        	try {
                //  Get the file's content URI from the incoming Intent,
                //  then get a file descriptor from the file's content Uri
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedImage, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            	FileInputStream src = null;
            	FileOutputStream dest = null;
                try {
                	
                	// Create a file input stream from the file descriptor
                	src = new FileInputStream(fileDescriptor);
                	
                	// Generate the destination file
                   	File destFile = createTemporaryFile("choosen", ".jpg");
                    dest = new FileOutputStream(destFile);
                    
                    // Copy the file over
                    byte[] buffer = new byte[8192];
                    int length;
                    // read() returns -1 at end of stream, which ends the copy. Up to 8192 bytes
                    // are copied per pass.
                    while ((length = src.read(buffer)) > 0) {
                        dest.write(buffer, 0, length);
                    }
                    
                    // Resize the image file
                    ImageUtility.resizeImageFile(destFile);
                    
                    // Add the image to the list
                    imageList.add(destFile.getPath());
                    imageList.setCurrentIndex(imageList.getCount()-1);
                } finally {
	            	// Runs whether or not the copy succeeded, so the streams and the descriptor
	            	// are always closed. Any failure is swallowed and the image is not added.
	            	if (src != null) src.close();
	            	if (dest != null) dest.close();
	                parcelFileDescriptor.close();
                }
        	} catch (Exception e) {
        	}
        }

        // Display the current image
        displayCurrentPhoto();
	}
	
	/**
	 * onPhotoTaken
	 *
	 * After taking a photo using the camera, this method creates the displayable image,
	 * stores the filename in the images list and then displays the photo taken in the image
	 * view area.
	 */
	protected void onPhotoTaken(Intent data) {
		
		// Check photo location and display message if missing
		try {
			// imageUri was set in addPhoto before the camera was launched. The camera writes its
			// picture to that path, so the result intent's data is not used.
			ExifInterface exif = new ExifInterface(imageUri.getPath());
			String latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			if (latitude == null) {
				// A missing GPS tag, or an unreadable EXIF block, only shows a warning. The photo
				// is still resized and added.
				displayMessage(getString(R.string.camera_gps_warning), getString(R.string.warning_color));
			}
		} catch (Exception e) {
			displayMessage(getString(R.string.camera_gps_warning), getString(R.string.warning_color));
		}

		// Resize the image file
		ImageUtility.resizeImageFile(new File(imageUri.getPath()));
		
        // Add the image to the list
        imageList.add(imageUri.getPath());

        // Update the current image
        imageList.setCurrentIndex(imageList.getCount()-1);
                	
        // Display the current image
        displayCurrentPhoto();
	}
	
	/**
	 * displayCurrentPhoto
	 * 
	 * Displays the current photo
	 */
	private void displayCurrentPhoto() {

		// Get the image view
		ImageView imageView = (ImageView) findViewById(R.id.view_outreach_image);
		
		// Get the Remove Image button
		ImageButton imageButton = (ImageButton) findViewById(R.id.remove_outreach_image);
		
		// Determine if the list contains images
		if (imageList.getCount() > 0) {
			
			// Set the image view from the URI
			imageView.setImageURI(imageList.getUri(this, getContentResolver()));
			
			// Rotate the image view
			imageView.setRotation(imageList.getRotation(this, getContentResolver()));

			// Refresh the image view
			imageView.invalidate();
			// With no images, View.GONE hides the view and the Remove button is disabled.
			imageView.setVisibility(View.VISIBLE);
			MainActivity.setImageButtonEnabled(getApplicationContext(), true,
				imageButton, R.drawable.remove_image_button);
		} else {
			
			// Clear the image view
			imageView.setImageResource(0);
			
			// Refresh the image view
			imageView.setVisibility(View.GONE);
			
			// Disable Remove Photo button
			MainActivity.setImageButtonEnabled(getApplicationContext(), false,
				imageButton, R.drawable.remove_image_button);
		}

		// Update the image count text view
		TextView imageCount = (TextView) findViewById(R.id.outreach_image_count);
		// Every "0" in the image_count string is replaced by the count. For example, "Images: 0"
		// with 3 images becomes "Images: 3".
		imageCount.setText(getResources().getString(R.string.image_count).
			replace("0", "" + imageList.getCount()));
	}
	
	/**
	 * nextImage
	 * 
	 * Handles the view Project Image text view click event and links to the next image
	 * in the list of images.
	 */
	public void nextImage(View v) {
		
		// Determine if image list contains images
		if (imageList.getCount() > 0) {

			// Display the next image
			int currentImageIndex = imageList.getCurrentIndex();
			// Wraps around. With 3 images, moving on from index 2 goes back to index 0.
			currentImageIndex++;
			if (currentImageIndex >= imageList.getCount()) {
				currentImageIndex = 0;
			}
			imageList.setCurrentIndex(currentImageIndex);
			ImageView viewImage = (ImageView) findViewById(R.id.view_outreach_image);
			viewImage.setImageURI(imageList.getUri(this, getContentResolver()));
			viewImage.setRotation(imageList.getRotation(this, getContentResolver()));
		}
	}
	
	/**
	 * recordAudio
	 * 
	 * Records audio using the device audio recorder
	 */
	public void recordAudio(View v) {
		
		// Release the media player
	    if (mediaPlayer != null) {
	    	// Playback is stopped before any record, stop or remove action, and Play stays
	    	// disabled until the action re-enables it.
	    	mediaPlayer.release();
	    	mediaPlayer = null;
	        
	        // Disable Play button
	        ImageButton imageButton = (ImageButton) findViewById(R.id.play_outreach_sound_button);
			MainActivity.setImageButtonEnabled(getApplicationContext(), false,
				imageButton, R.drawable.blank_button);
	    }

	    // Get the button text view to determine which button is being used
		TextView t = (TextView) findViewById(R.id.record_outreach_sound_text);
		String tag = (String) t.getTag();
		// The tag is always set in onCreate, and it selects which of the three actions this tap
		// performs.
		if (tag.equals("record")) {
			
			// Generate the file for the audio recording
        	File storageDir = Environment.getExternalStorageDirectory();
        	File audioDir = new File(storageDir.getAbsolutePath() + "/Documents/audio/");
        	if (!audioDir.exists()) {
        		audioDir.mkdir();
        	}
            // Recording overwrites the same fixed file used when loading a saved report.
            audioFilename = audioDir.getAbsolutePath() + "/audiorecording.3gp";                	
			
	        // Create the recorder
		    mediaRecorder = new MediaRecorder();
		    
		    // Initialize the recorder
		    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setOutputFile(audioFilename);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // 180000 ms is 3 minutes. When the limit is reached, the listener below stops the
            // recorder and switches the labels back.
            mediaRecorder.setMaxDuration(180000); // Maximum duration is 3 minutes
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener () {
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
						mr.stop();
						mr.release();
			        	TextView outreach_audio_overview = (TextView) findViewById(R.id.outreach_audio_overview);
			        	outreach_audio_overview.setText(getResources().getString(R.string.audio_overview));
			        	outreach_audio_overview.setTextColor(Color.parseColor(getString(R.string.text_color)));
			        	TextView button = (TextView) findViewById(R.id.record_outreach_sound_text);
			        	button.setText(getResources().getString(R.string.remove_sound));
			        	button.setTag("remove");
				        ImageButton imageButton = (ImageButton) findViewById(R.id.play_outreach_sound_button);
						MainActivity.setImageButtonEnabled(getApplicationContext(), true,
							imageButton, R.drawable.blank_button);
					}
				}
            });
	            
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
            } catch (Exception e) {
            	// If the recorder cannot prepare or start, the labels and tag are left unchanged
            	// and the report keeps no audio.
            	mediaRecorder.release();
            	audioFilename = null;
            	return;
            }
	            
            // Update the text
        	TextView outreach_audio_overview = (TextView) findViewById(R.id.outreach_audio_overview);
        	outreach_audio_overview.setText(getResources().getString(R.string.active_recording));
        	outreach_audio_overview.setTextColor(Color.parseColor(getString(R.string.error_color)));
        	TextView button = (TextView) findViewById(R.id.record_outreach_sound_text);
	        button.setText(getResources().getString(R.string.stop_sound));
	        // The next tap will stop the recording.
	        button.setTag("stop");
	        ImageButton imageButton = (ImageButton) findViewById(R.id.play_outreach_sound_button);
			MainActivity.setImageButtonEnabled(getApplicationContext(), false,
				imageButton, R.drawable.blank_button);
		} else if (tag.equals("stop")) {
            // Relies on the recorder created by the "record" branch of an earlier tap.
            mediaRecorder.stop();
            mediaRecorder.release();
            
            // Disable Stop and enable Remove Audio Recording
        	TextView outreach_audio_overview = (TextView) findViewById(R.id.outreach_audio_overview);
        	outreach_audio_overview.setText(getResources().getString(R.string.audio_overview));
        	outreach_audio_overview.setTextColor(Color.parseColor(getString(R.string.text_color)));
        	t = (TextView) findViewById(R.id.record_outreach_sound_text);
	        t.setText(getResources().getString(R.string.remove_sound));
	        t.setTag("remove");
	        ImageButton imageButton = (ImageButton) findViewById(R.id.play_outreach_sound_button);
			MainActivity.setImageButtonEnabled(getApplicationContext(), true,
				imageButton, R.drawable.blank_button);
		} else if (tag.equals("remove")) {
			
			// Reset the filename
			audioFilename = null;
			
	        // Enable Record, and disable Remove
	        t.setTag("record");
	        // Only the filename is cleared. The file stays on disk, but saving now stores no
	        // audio.
	        t = (TextView) findViewById(R.id.record_outreach_sound_text);
	        t.setText(getResources().getString(R.string.record_sound));
	        
	        // Disable Play button
	        ImageButton imageButton = (ImageButton) findViewById(R.id.play_outreach_sound_button);
			MainActivity.setImageButtonEnabled(getApplicationContext(), false,
				imageButton, R.drawable.blank_button);
		}
	}
	
	/**
	 * playAudio
	 * 
	 * Plays the audio recording using the device media player
	 */
	public void playAudio(View v) {
	    
	    // Any earlier player is released so each tap plays from the beginning.
	    if (mediaPlayer != null) {
	    	mediaPlayer.release();
	    	mediaPlayer = null;
	    }
	    if (audioFilename == null) {
	    	ImageButton imageButton = (ImageButton) findViewById(R.id.play_outreach_sound_button);
			MainActivity.setImageButtonEnabled(getApplicationContext(), false,
				imageButton, R.drawable.blank_button);
	    } else {
	    	mediaPlayer = new MediaPlayer();
            try {
    	    	mediaPlayer.setDataSource(audioFilename);
            	mediaPlayer.prepare();
            	mediaPlayer.start();
            } catch (Exception e) {
            	// A file that cannot be played is dropped from the report, and saving will store
            	// no audio.
            	audioFilename = null;
		    	ImageButton imageButton = (ImageButton) findViewById(R.id.play_outreach_sound_button);
				MainActivity.setImageButtonEnabled(getApplicationContext(), false,
					imageButton, R.drawable.blank_button);
            }
	    }
	}

	/** 
	 * addPhoto
	 * 
	 * Handles the add photo image button by letting the user take a photo using the camera
	 * or choose an existing picture. Once added, the photo gets displayed within the layout.
	 */
	public void addPhoto(View v) {
        
        // Menu options for adding an image
        final String [] addPhoto = new String [] {
        		getResources().getString(R.string.take_picture),
        		getResources().getString(R.string.choose_picture)
        	};

    	// Launch menu
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.add_image));
		dialog.setItems(addPhoto, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Here id is the index of the tapped dialog item, not the report ID field: 0 is
				// take picture and 1 is choose picture. Taking a picture does nothing when no
				// camera app handles the intent.
				if (id == 0 && isIntentAvailable(getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE)) {
					// create Intent to take a picture and return control to the calling application
	            	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            	File photo = null;
	            	try {
		            	
	            		// Generate the camera file
	            		photo = createTemporaryFile("picture", ".jpg");
	            	} catch(Exception e) {
	            		return;
	            	}
	            	
	            	// Delete the file
	            	photo.delete();
	            	
	            	// Store the returned image URI
	                imageUri = Uri.fromFile(photo);
	                // With EXTRA_OUTPUT the camera saves the full-size picture to imageUri, which
	                // onPhotoTaken reads back.
	                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	                
	                // Start a camera activity using the class-scoped camera action tracker for an identifier
	                startActivityForResult(takePictureIntent, TAKE_IMAGE);
				}
				if (id == 1) {
					Intent intent = new Intent();
					intent.setType("image/*");
					// Asks the picker to offer only content already stored on the device.
					intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent, "Select Image"), PICK_IMAGE);
				}
			}
		});
		dialog.setNeutralButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

    /**
     * createTemporaryFile
     * 
     * Generates a temporary file
     */
    private File createTemporaryFile(String part, String ext) throws Exception
    {
    	File storageDir = Environment.getExternalStorageDirectory();
    	File imageDir = new File(storageDir.getAbsolutePath() + "/Documents/images/");
    	if (!imageDir.exists()) {
    		imageDir.mkdir();
    	}
        // createTempFile appends a generated number between prefix and suffix and uses the suffix
        // exactly as given.
        return File.createTempFile(part, ext, imageDir);
    }

	/**
	 *  Check if the intent is available on the device
	 */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity can handle the action as a default match.
        return list.size() > 0;
    }
	
	/**
	 * removePhoto
	 * 
	 * Handles the remove photo image button by removing the photo from the list of
	 * stored images and from the image view.
	 */
	public void removePhoto(View v) {

		// Determine if the image list contains images
		if (imageList.getCount() > 0) {
			
			// Remove the current image
			imageList.remove();
		}

		// Display the current image
		displayCurrentPhoto();
	}

	/**
	 * saveOutreachReport
	 * 
	 * Handles the save Create Outreach Report button being clicked.  This method saves the
	 * data on the screen into the database and then returns control the Report Outreach
	 * View activity.
	 */
	@SuppressLint("SimpleDateFormat")
	public void saveOutreachReport(View v) {
        
		// Get the leader name from the screen
		EditText leaderName = (EditText) findViewById(R.id.outreach_leader_name);

		// Verify leader name text box has value entered
        if (leaderName.getText().toString().trim().length() == 0) {
        	// A name made only of whitespace counts as empty.
        	leaderName.setError(getString(R.string.name_required));
        } else {

        	// Retrieve the list of projects and the currently selected project
            Spinner projectSpinner = (Spinner) findViewById(R.id.outreach_project_id);
    		Projects selectedProject = (Projects) projectSpinner.getSelectedItem();

    		// Verify project entered in spinner
            if (selectedProject == null || selectedProject.getProjectId() == 0) {
            	displayMessage(getString(R.string.project_required), getString(R.string.error_color));
            } else {
        	
        		// Connect to the database
        		DatabaseHelper db = new DatabaseHelper(this);
        	
    	    	// Get the ministry ID for inserting or updating the report
    	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	    	// The ministry is always taken from the preference, for new and existing reports
    	    	// alike, and setMinistryId below writes it into the report.
    	    	int ministry = db.parseInteger(prefs.getString("pref_ministry", "0"));
    	    	
    	    	// Verify a ministry selected in the main activity
    	        if (ministry > 0) {

    	        	// Get the outreach report
    	        	OutreachReport outreachReport = db.getOutreachReport(id);
    	        	
    	        	// Date, GPS position and the remembered project are set only when a report is
    	        	// created. Editing keeps the original values.
    	        	if (id == 0) {
    	        		
    	        		// Get the current date
            	        Calendar c = Calendar.getInstance();
            	        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            	        String formattedDate = df.format(c.getTime());
    	        		
    	        		// Set report date
    	        		outreachReport.setReportDate(formattedDate);
    	        		
                	    // Use the LocationManager class to obtain GPS locations
                	    LocationManager mlocManager =
                	    	(LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                	    LocationListener mlocListener = new GPSListener();
                	    // This does not wait for a fix. The coordinates read below are whatever
                	    // GPSListener's static fields already hold, and the listener is removed
                	    // once they are read.
                	    mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
                	    
                	    // Save the current latitude and longitude (if available)
                	    double latitude = 0.0;
                	    double longitude = 0.0;
                	    if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                	    		GPSListener.latitude != 0.) {
                	    	// Rounds to 4 decimal places. For example, 12.345678 becomes 12.3457.
                	    	latitude = Math.round(GPSListener.latitude * 10000.) / 10000.;
                	    	longitude = Math.round(GPSListener.longitude * 10000.) / 10000.;
                	    }
                	    mlocManager.removeUpdates(mlocListener);
                	    // Without a GPS value, the LATITUDE and LONGITUDE preferences are used. A
                	    // missing or unparsable value leaves that coordinate at 0.0.
                	    if (latitude == 0.) {
                			try {
                				latitude = Double.parseDouble(db.getPreference("LATITUDE"));
                			} catch (Exception e) {
                			}
                			// Reset so both coordinates come from the same source.
                			longitude = 0.0;
                			try {
                    			longitude = Double.parseDouble(db.getPreference("LONGITUDE"));
                			} catch (Exception e) {
                			}
            			}
        	    		outreachReport.setGpsLatitude(latitude);
        	    		outreachReport.setGpsLongitude(longitude);
                	    
                	    // Save the project ID in the prefs
                		db.setPreference("OUTREACH_PROJECT", "" + selectedProject.getProjectId());
    	        	}
    	        	
    	        	// Set leader name
    	        	outreachReport.setLeaderName(((EditText) findViewById(R.id.
    	        		outreach_leader_name)).getText().toString());
    	        	
    	        	// Set values in the outreach report from the screen
    	        	outreachReport.setProjectId(selectedProject.getProjectId());
    	        	outreachReport.setMinistryId(ministry);
    	        	
    	        	// Homes Reached
    	        	outreachReport.setHomesReached(db.parseInteger(((EditText) findViewById
    	        		(R.id.homes_reached)).getText().toString()));
    	        	
    	        	// Literature Distributed
    	        	outreachReport.setLiteratureDistributed(db.parseInteger((
    	        		(EditText) findViewById(R.id.literature_distributed)).getText().toString()));
    	        	
    	        	// Churches Participated
    	        	outreachReport.setChurchesParticipated(db.parseInteger((
    	        		(EditText) findViewById(R.id.churches_participated)).getText().toString()));

    	        	// Volunteers Participated
    	        	outreachReport.setVolunteersParticipated(db.parseInteger((
    	        		(EditText) findViewById(R.id.volunteers_participated)).getText().toString()));

    	        	// Positive Responses
    	        	outreachReport.setPositiveResponses(db.parseInteger((
    	        		(EditText) findViewById(R.id.positive_responses)).getText().toString()));
    	        	
    	        	// Outreach Overview
    	        	outreachReport.setOutreachOverview(((EditText) findViewById(R.id.
    	        		outreach_overview)).getText().toString());
    	
    	            // Audio
    	        	if (audioFilename != null) {
            			try {
            				// Store the audio file in a blob
            				File audioFile = new File(audioFilename);
            				FileInputStream fis = new FileInputStream(audioFile);
            				BufferedInputStream bis = new BufferedInputStream(fis);
            				// The buffer is sized to the file length, and the file is read in a
            				// single call. If reading fails, the report keeps whatever audio it
            				// already had.
            				byte[] buffer = new byte[(int) audioFile.length()];
            				bis.read(buffer);
            				fis.close();
            				outreachReport.setAudioOverview(buffer);
            			} catch (Exception e) {
            			}
    	        	} else {
    	        		outreachReport.setAudioOverview(null);
            		}

    	            // Update the record
        	        outreachReport.setOutreachReportId(id);
        	        // The returned row ID is the key used for the report's images below.
        	        long insertId = db.addOutreachReport(outreachReport);
    	        	
        	        // Remove previous photos for the current report
        	        db.deleteOutreachReportImages(insertId);
        	        
        	        // Add new photos to the current report
                	for (int x = 0; x < imageList.getCount(); x++) {
                		
                		// Set the image list to the current image
                		imageList.setCurrentIndex(x);
                		
                        // This local variable hides the imageUri field. It points at the image
                        // made current by the line above.
                        Uri imageUri = imageList.getUri(this, getContentResolver());
                        					
        				// Store the image in a blob
                        File imageFile = new File(imageUri.getPath());
        				try {
                            FileInputStream fis = new FileInputStream(imageFile);
                            BufferedInputStream bis = new BufferedInputStream(fis);
        					byte[] buffer = new byte[(int) imageFile.length()];
        					bis.read(buffer);
                            fis.close();

            				// Update the record
                            OutreachReportImages outreachReportImage = new OutreachReportImages();
            				// A failed read skips only that image. The other images and the report
            				// are still saved.
            				outreachReportImage.setOutreachReportId((int) insertId);
            				outreachReportImage.setFileContent(buffer);
            				db.addOutreachReportImage(outreachReportImage);
        				} catch (Exception e) {
        				}
                	}
                	
                	// Set the result of the activity
                	setResult(MainActivity.RECORD_ADDED);
                	
                	// Return to the reports-view screen
                	finish();
    	        } else {
                	// Nothing is saved until a ministry has been chosen.
                	displayMessage(getString(R.string.ministry_required), getString(R.string.info_color));
                }
            }
        } 
	}
	
	/**
	 * displayMessage
	 * 
	 * Displays the message and hides it again after 5 seconds
	 */
	public void displayMessage(String message, String color) {
		// Shows the message and starts a background timer that clears it after 5000 ms on the UI
		// thread. A timer from an earlier message can hide a newer one early.
		TextView results = (TextView) findViewById(R.id.outreach_results);
		results.setText(message);
		results.setTextColor(Color.parseColor(color));
		results.setVisibility(View.VISIBLE);
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(5000);
                    runOnUiThread(new Runnable() {
                        public void run() {
                    		TextView results = (TextView) findViewById(R.id.outreach_results);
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
