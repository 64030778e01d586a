/*
 * Lets the user create or edit a discipleship report, with counts, text, one audio clip and
 * several photos. onCreate reads the "id" extra, where 0 means a new report, fills the form and
 * writes any stored audio and image bytes to files under Documents on external storage so they can
 * be played and shown. The user then adds photos from the camera or gallery, records, plays or
 * removes the clip, and steps through the images. imageList, imageUri and audioFilename are the
 * shared state and are kept across recreation through onSaveInstanceState. saveDiscipleshipReport
 * checks the form, reads the files back into byte arrays, stores the report, replaces its image
 * rows in the database and finishes with RECORD_ADDED.
 */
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

public class CreateDiscipleshipReport extends Activity {
	/**
	 * Request codes passed to startActivityForResult in addPhoto; onActivityResult uses them to
	 * send the result to onPhotoTaken or onPhotoChosen.
	 */
	private static final int TAKE_IMAGE = 1;
	private static final int PICK_IMAGE = 2;
    /**
     * Database key of the report being edited, taken from the launching intent. A value of 0 marks
     * a new report, which changes how ministry, project, date and GPS are filled.
     */
    private int id;
    /**
     * File URI the camera is told to write to. It is kept in the saved state so onPhotoTaken can
     * still find the file if the activity is recreated while the camera is open.
     */
    Uri imageUri;
    /**
     * Paths of the report's photos plus a current index, used by displayCurrentPhoto, nextImage,
     * removePhoto and the save loop; it is parcelled into the saved state.
     */
    ImageList imageList;
	/**
	 * Only used between the "record" and "stop" taps of recordAudio.
	 */
	private MediaRecorder mediaRecorder = null;
	/**
	 * Path of the report's audio clip, or null when there is none. Its null-ness decides the
	 * record/remove button state on startup and whether saving stores audio.
	 */
	String audioFilename = null;
	/**
	 * Released and nulled before each new playback and when recordAudio runs, so at most one
	 * player is held.
	 */
	private MediaPlayer mediaPlayer = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_discipleship_report);
        Intent intent = getIntent();
        // A missing "id" key reads as 0, so the screen then treats the report as new.
        id = intent.getExtras().getInt("id");
        // On recreation the photo list, pending camera URI and audio path come from the saved
        // state rather than the database, so unsaved changes survive a rotation.
        if (savedInstanceState != null){
        	imageUri = savedInstanceState.getParcelable("mImageUri");
        	imageList = savedInstanceState.getParcelable("imageList");
        	audioFilename = savedInstanceState.getString("audioFilename");
        }
        else {
        	imageList = new ImageList();
        	audioFilename = null;
        }
        DatabaseHelper db = new DatabaseHelper(getApplicationContext());           
        DiscipleshipReport discipleshipReport = db.getDiscipleshipReport(id);	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);        
        String leaderName = prefs.getString("pref_name", "");
        int ministryId;
        // New reports take the ministry from the "pref_ministry" preference, stored as a string
        // with "0" as default; existing reports keep the ministry saved with them.
        if (id == 0){
        	ministryId = Integer.parseInt(prefs.getString("pref_ministry","0"));
        }
        else {
        	ministryId = discipleshipReport.getMinistryId();
        }
                
        // Project...
        Spinner projectSpinner = (Spinner) findViewById(R.id.discipleship_project_id);
        if (projectSpinner != null){                 
	        // Projects are loaded for this ministry, with the select_project text passed along.
	        // Saving treats a chosen project whose id is 0 as no choice.
	        Projects[] projects = db.getProjects(ministryId+"", getResources().getString(R.string.select_project));
			ArrayAdapter<Projects> spinnerArrayAdapter = new ArrayAdapter<Projects>(this, R.layout.spinner_layout, projects);
			projectSpinner.setAdapter(spinnerArrayAdapter);
			String projectId;
            // New reports look for project id "0", so an entry with that id is preselected if
            // present.
            if (id == 0){
            	projectId = "0";
            }
            else {
            	projectId = discipleshipReport.getProjectId()+"";
            }
			// Ids are compared as strings. If nothing matches, selectedPosition stays -1 and the
			// spinner keeps its default item.
			int selectedPosition = -1;
            for(int x = 0; x < projects.length; x++){
				if (projectId.equals(projects[x].getProjectId()+"")){
					selectedPosition = x;
					break;
				}
			}
			if (selectedPosition >= 0){
				projectSpinner.setSelection(selectedPosition);
			}
        }        
        
        if (id > 0){
        	// The fields are filled from the database only on a fresh start. After recreation the
        	// EditTexts restore their own text, and the files already exist on disk.
        	if (savedInstanceState == null){
        		((EditText) findViewById(R.id.discipleship_leader_name)).setText(discipleshipReport.getLeaderName());
        		// A null count shows as an empty field rather than "null"; a count of 12 shows as
        		// "12".
        		Integer value = discipleshipReport.getDisciples();
        		((EditText) findViewById(R.id.disciples)).setText(value == null ? "" : value+"");
        		value = discipleshipReport.getBaptisms();
        		((EditText) findViewById(R.id.baptisms)).setText(value == null ? "" : value+"");
        		value = discipleshipReport.getChristGroups();
        		((EditText) findViewById(R.id.christ_groups)).setText(value == null ? "" : value+"");
        		value = discipleshipReport.getBiblesDistributed();
        		((EditText) findViewById(R.id.bibles_distributed)).setText(value == null ? "" : value+"");
        		value = discipleshipReport.getBiblePortions();
        		((EditText) findViewById(R.id.bible_portions)).setText(value == null ? "" : value+"");
        		value = discipleshipReport.getDiscipleshipMaterials();
        		((EditText) findViewById(R.id.discipleship_materials)).setText(value == null ? "" : value+"");
        		((EditText) findViewById(R.id.discipleship_overview)).setText(discipleshipReport.getDiscipleshipOverview());
                // Audio...
                if (discipleshipReport.getAudioOverview() != null){
                	// Stored audio bytes go to the same fixed path recordAudio uses,
                	// Documents/audio/audiorecording.3gp, so playback and saving treat the clip
                	// like a fresh recording.
                	File storageDir = Environment.getExternalStorageDirectory();
        	        File audioDirectory = new File(storageDir.getAbsolutePath()+"/Documents/audio/");
        	        if (!audioDirectory.exists()){
        	            audioDirectory.mkdir();
        	        }
        	        audioFilename = audioDirectory.getAbsolutePath()+"/audiorecording.3gp";
        		    File audiofile = new File(audioFilename);
        		    FileOutputStream fop = null;
        			try {
        				fop = new FileOutputStream(audiofile);
        				if (!audiofile.exists()) {
        					audiofile.createNewFile();
        				}
        				fop.write(discipleshipReport.getAudioOverview());
        				fop.flush();
        				fop.close();
        			} catch (Exception e) {
        				// If the write fails the audio is dropped. The form then shows the record
        				// button, and saving stores no audio unless a new clip is recorded.
        				audioFilename = null;
        				try { if (fop != null) fop.close(); } catch (Exception closing) { }
        			}                				    
                }

                // Pictures... The images folder is made first if it is missing.
    	        new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Documents/images/").mkdir();
    	        // Each stored image is written to discipleshipimage<imageId>.jpg and added to
    	        // imageList only after its bytes are written; an image that fails is skipped
    	        // without notice.
    	        for (DiscipleshipReportImages discipleshipReportImage : db.getDiscipleshipReportImages(id+"")) {
    	        	File dir = Environment.getExternalStorageDirectory();
    	            File imageFile = new File(dir.getAbsolutePath()+"/Documents/images/discipleshipimage"+discipleshipReportImage.getDiscipleshipReportImageId()+".jpg");
    			    try {
    					FileOutputStream fop = new FileOutputStream(imageFile);
    					if (!imageFile.exists()) {
    						imageFile.createNewFile();
    					}
    					fop.write(discipleshipReportImage.getFileContent());
    					fop.flush();
    					fop.close();
    		            imageList.add(imageFile.getPath());
    				} catch (Exception e) {}                				    
    	        }
    	        // Viewing starts at the first restored image.
    	        imageList.setCurrentIndex(0);
        	}
        }
        else {
    		((EditText) findViewById(R.id.discipleship_leader_name)).setText(leaderName);
        }
        
        // Sets the tag that recordAudio reads as its state: "record" when there is no clip,
        // "remove" when there is one. Play is enabled only when a clip exists.
        if (audioFilename == null){
            TextView audioOverview = (TextView) findViewById(R.id.discipleship_audio_overview);
            audioOverview.setText(getResources().getString(R.string.audio_overview));
            audioOverview.setTextColor(Color.parseColor(this.getString(R.string.text_color)));
            TextView recordButton = (TextView) findViewById(R.id.record_discipleship_sound_text);
            recordButton.setText(getResources().getString(R.string.record_sound));
            recordButton.setTag("record");
            ImageButton btn = (ImageButton)findViewById(R.id.play_discipleship_sound_button);
            MainActivity.setImageButtonEnabled(getApplicationContext(), false, btn, R.drawable.blank_button);
        }
        else {
            TextView audioOverview = (TextView) findViewById(R.id.discipleship_audio_overview);
            audioOverview.setText(getResources().getString(R.string.audio_overview));
            audioOverview.setTextColor(Color.parseColor(this.getString(R.string.text_color)));
            TextView recordButton = (TextView) findViewById(R.id.record_discipleship_sound_text);
            recordButton.setText(getResources().getString(R.string.remove_sound));
            recordButton.setTag("remove");            	
            ImageButton btn = (ImageButton)findViewById(R.id.play_discipleship_sound_button);
            MainActivity.setImageButtonEnabled(getApplicationContext(), true, btn, R.drawable.blank_button);
        }

        // Shows the current photo or hides the viewer, and refreshes the count, for both a fresh
        // start and a restored state.
        displayCurrentPhoto();        
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Every menu item, including the Up arrow enabled in onCreate, closes the screen without
	    // saving.
	    finish();
	    return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	   super.onSaveInstanceState(outState);
	   // Saves the three values onCreate reads back; the form text is left to the views
	   // themselves.
	   outState.putParcelable("mImageUri", imageUri);	    
	   outState.putParcelable("imageList", imageList);
       outState.putString("audioFilename", audioFilename);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returns true without adding any items to the menu.
	    return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  // Canceled or failed results match no case and are ignored, so imageList is left unchanged.
	  switch(resultCode) {
	    case Activity.RESULT_OK:
	      if (requestCode == TAKE_IMAGE)
	        onPhotoTaken(data);
	      else if(requestCode == PICK_IMAGE)
	        onPhotoChosen(data);
	      break;
	  }
	}
	protected void onPhotoChosen(Intent data) 
	{	
	    Uri selectedImage = data.getData();
	    // Below API 19 the gallery URI is resolved to a file path through the DATA column and that
	    // file is copied; from 19 on, the content is copied into a new temporary file instead.
	    // Either way the user's own photo is never resized.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
		    // Below KitKat the DATA column is read to get a file path for the chosen gallery
		    // image.
		    String[] filePathColumn = { MediaStore.Images.Media.DATA };
		    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		    cursor.moveToFirst();
		    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		    String filePath = cursor.getString(columnIndex);
		    cursor.close();
		    try {
		    	FileInputStream in = new FileInputStream(filePath);
		    	// The copy lives in Documents/images, so the list holds its own file that can be
		    	// resized and later read back by saveDiscipleshipReport.
		    	File outfile = createTemporaryFile("choosen", ".jpg");
		    	FileOutputStream out = new FileOutputStream(outfile);
		    	byte[] buffer = new byte[8192];
		    	int len;
		    	while ((len = in.read(buffer)) > 0) {
		    		out.write(buffer, 0, len);
		    	}
		    	in.close();
		    	out.close();
		    	filePath = outfile.getPath();
		    } catch (Exception e) {
		    	// If the copy fails, no image is added and the display is not refreshed.
		    	return;
		    }
		    ImageUtility.resizeImageFile(new File(filePath));
		    imageList.add(filePath);
		    // The new image becomes the current one; with 2 images already in the list, index 2 is
		    // selected.
		    imageList.setCurrentIndex(imageList.getCount()-1);
	    }
	    else {
	    	try {
	    	    // The bytes are read through a file descriptor from the content resolver, with no
	    	    // file path needed.
	    	    ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedImage, "r");
	    	    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
	    	    FileInputStream in = null;
	    	    FileOutputStream out = null;
	    	    try {
		    	    in = new FileInputStream(fileDescriptor);
		    	    File outfile = createTemporaryFile("choosen", ".jpg");
		    	    out = new FileOutputStream(outfile);		
		    	    byte[] buffer = new byte[8192];
		    	    int len;
		    	    while ((len = in.read(buffer)) > 0) {
		    	        out.write(buffer, 0, len);
		    	    }
		    	    ImageUtility.resizeImageFile(outfile);
		    	    imageList.add(outfile.getPath());
		    	    imageList.setCurrentIndex(imageList.getCount()-1);
				} finally {
	                if (in != null) {
	                    in.close();
	                }
	                if (out != null) {
	                    out.close();
	                }
	                parcelFileDescriptor.close();
				}

	    	} catch (Exception e) {
	    	}
	    }
	    displayCurrentPhoto();
	}
	protected void onPhotoTaken(Intent data)
	{  
 		try {
			// The photo is read from the imageUri set in addPhoto; the data intent is not used. If
			// the EXIF data has no GPS latitude, or cannot be read, a warning is shown but the
			// photo is still kept.
			ExifInterface exif = new ExifInterface(imageUri.getPath());
			String latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			if (latitude == null ){
		        displayMessage(this.getString(R.string.camera_gps_warning), this.getString(R.string.warning_color));
			}
		} catch (Exception e) {
	        displayMessage(this.getString(R.string.camera_gps_warning), this.getString(R.string.warning_color));
		}
 		// The file is resized in place, then added to the list as the current image.
 		ImageUtility.resizeImageFile(new File(imageUri.getPath()));
 		imageList.add(imageUri.getPath());
 		imageList.setCurrentIndex(imageList.getCount()-1);
        displayCurrentPhoto();
	}
	private void displayCurrentPhoto(){        
        final ImageView viewImage = (ImageView)findViewById(R.id.view_discipleship_image);                
        final ImageButton btn = (ImageButton)findViewById(R.id.remove_discipleship_image);
		if (imageList.getCount() > 0){
	        // The rotation imageList reports for the current image is applied to the view as well
	        // as its URI.
	        viewImage.setImageURI(imageList.getUri(this, getContentResolver()));
	        viewImage.setRotation(imageList.getRotation(this, getContentResolver()));
            viewImage.invalidate();
            viewImage.setVisibility(View.VISIBLE);
            MainActivity.setImageButtonEnabled(getApplicationContext(), true, btn, R.drawable.remove_image_button);
		}
		else {
			// Resource 0 clears the view. The remove button is disabled because there is nothing
			// to remove.
			viewImage.setImageResource(0);
            viewImage.setVisibility(View.GONE);
            MainActivity.setImageButtonEnabled(getApplicationContext(), false, btn, R.drawable.remove_image_button);
		}			
        TextView imageCount = (TextView) findViewById(R.id.discipleship_image_count);
        // The count is shown by replacing each "0" in the image_count string with the number. A
        // text "0 images" with 3 images becomes "3 images".
        imageCount.setText(getResources().getString(R.string.image_count).replace("0", imageList.getCount()+""));
	}
	public void nextImage(View v){
		// Moves to the next image and wraps: with 3 images, index 2 goes back to 0. The count and
		// remove button are left alone because they do not change.
		if (imageList.getCount() > 0){
			int currentImageIndex = imageList.getCurrentIndex();
			currentImageIndex += 1;
			if (currentImageIndex >= imageList.getCount()){
				currentImageIndex = 0;
			}
			imageList.setCurrentIndex(currentImageIndex);
	        final ImageView viewImage = (ImageView)findViewById(R.id.view_discipleship_image);
	        viewImage.setImageURI(imageList.getUri(this, getContentResolver()));
	        viewImage.setRotation(imageList.getRotation(this, getContentResolver()));
		}
	}
	public void recordAudio(View v){
		// Any playback is stopped, and play disabled, before the recording state changes.
		if ( mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;						
			final ImageButton btn = (ImageButton)findViewById(R.id.play_discipleship_sound_button);
			MainActivity.setImageButtonEnabled(getApplicationContext(), false, btn, R.drawable.blank_button);
		}
		final TextView recordButton = (TextView) findViewById(R.id.record_discipleship_sound_text);
		String buttonStatus = (String)recordButton.getTag();
		// The tag cycles record, stop, remove, record; each branch sets the next tag and its
		// label.
		if (buttonStatus.equals("record")){				
        	File storageDir = Environment.getExternalStorageDirectory();
	        File audioDirectory = new File(storageDir.getAbsolutePath()+"/Documents/audio/");
	        if (!audioDirectory.exists()){
	            audioDirectory.mkdir();
	        }
	        // The path is always the same, so a new recording overwrites the last one and any clip
	        // written in onCreate.
	        audioFilename = audioDirectory.getAbsolutePath()+"/audiorecording.3gp";
			mediaRecorder = new MediaRecorder();
			// MediaRecorder needs this order of setup: source, then output format, then file and
			// encoder, before prepare.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setOutputFile(audioFilename);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// 3*60*1000 = 180000 ms, three minutes.
			mediaRecorder.setMaxDuration(3*60*1000);
			mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener(){
				@Override
				public void onInfo(MediaRecorder mr, int what, int extra) {
					// When the limit is reached the recorder is stopped and released here, and the
					// UI moves to the "remove" state just as a manual stop does.
					if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ){
						mr.stop();
						mr.release();
						TextView audioOverview = (TextView) findViewById(R.id.discipleship_audio_overview);
				        audioOverview.setText(getResources().getString(R.string.audio_overview));
				        audioOverview.setTextColor(Color.parseColor(getString(R.string.text_color)));
						TextView recordButton = (TextView) findViewById(R.id.record_discipleship_sound_text);
						recordButton.setText(getResources().getString(R.string.remove_sound));
						recordButton.setTag("remove");
						ImageButton btn = (ImageButton)findViewById(R.id.play_discipleship_sound_button);
						MainActivity.setImageButtonEnabled(getApplicationContext(), true, btn, R.drawable.blank_button);
					}						
				}
			});				
			try {
				mediaRecorder.prepare();
				mediaRecorder.start();
			} catch (Exception e) {
				// The recorder is let go and the report keeps no audio.
				mediaRecorder.release();
				audioFilename = null;
				return;
			}				
		    // Recording state: the "active recording" text in error_color, the "stop" tag, and
		    // play disabled.
		    TextView audioOverview = (TextView) findViewById(R.id.discipleship_audio_overview);
	        audioOverview.setText(getResources().getString(R.string.active_recording));
	        audioOverview.setTextColor(Color.parseColor(this.getString(R.string.error_color)));			
			TextView recordButton2 = (TextView) findViewById(R.id.record_discipleship_sound_text);
			recordButton2.setText(getResources().getString(R.string.stop_sound));
			recordButton2.setTag("stop");			
			final ImageButton btn = (ImageButton)findViewById(R.id.play_discipleship_sound_button);
			MainActivity.setImageButtonEnabled(getApplicationContext(), false, btn, R.drawable.blank_button);
		}
		else if (buttonStatus.equals("stop")){
			// Stops and releases the recorder started in the "record" branch, then offers remove
			// and play.
			mediaRecorder.stop();
			mediaRecorder.release();
		    TextView audioOverview = (TextView) findViewById(R.id.discipleship_audio_overview);
	        audioOverview.setText(getResources().getString(R.string.audio_overview));
	        audioOverview.setTextColor(Color.parseColor(this.getString(R.string.text_color)));
			TextView recordButton2 = (TextView) findViewById(R.id.record_discipleship_sound_text);
			recordButton2.setText(getResources().getString(R.string.remove_sound));
			recordButton2.setTag("remove");
			final ImageButton btn = (ImageButton)findViewById(R.id.play_discipleship_sound_button);
			MainActivity.setImageButtonEnabled(getApplicationContext(), true, btn, R.drawable.blank_button);
		}
		else if (buttonStatus.equals("remove")){
			// Only the path is forgotten; the file stays on disk until the next recording
			// overwrites it. Saving with a null path stores null audio.
			audioFilename = null;
			recordButton.setTag("record");
			TextView recordButton2 = (TextView) findViewById(R.id.record_discipleship_sound_text);
			recordButton2.setText(getResources().getString(R.string.record_sound));
			final ImageButton btn = (ImageButton)findViewById(R.id.play_discipleship_sound_button);
			MainActivity.setImageButtonEnabled(getApplicationContext(), false, btn, R.drawable.blank_button);
		}
	}
	public void playAudio(View v){
		// Tapping play again releases the old player and restarts the clip from the beginning with
		// a new one.
		if ( mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (audioFilename == null){
			final ImageButton btn = (ImageButton)findViewById(R.id.play_discipleship_sound_button);
			MainActivity.setImageButtonEnabled(getApplicationContext(), false, btn, R.drawable.blank_button);
		}
		else {
			mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(audioFilename);
				mediaPlayer.prepare();
				mediaPlayer.start();
			} catch (Exception e) {
				// A clip that cannot be played is dropped the same way as a removed one, and play
				// is disabled.
				audioFilename = null;
				final ImageButton btn = (ImageButton)findViewById(R.id.play_discipleship_sound_button);
				MainActivity.setImageButtonEnabled(getApplicationContext(), false, btn, R.drawable.blank_button);
			}    					    
		}
	}
	public void addPhoto(View v){
		// Position 0 is "take picture" and 1 is "choose picture"; the click handler depends on
		// that order.
		final String [] addPhoto = { getResources().getString(R.string.take_picture), getResources().getString(R.string.choose_picture)};
		AlertDialog.Builder dialog = new AlertDialog.Builder(CreateDiscipleshipReport.this);
		dialog.setTitle( getResources().getString(R.string.add_image) );
		dialog.setItems( addPhoto , new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
		    	// The camera option works only if some activity handles ACTION_IMAGE_CAPTURE;
		    	// otherwise tapping it does nothing.
		    	if ( id == 0 && isIntentAvailable(getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE)){				    		
		    		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    	    File photo;
					try {
						photo = createTemporaryFile("picture", ".jpg");
					} catch (Exception e) {
						return;
					}
		    	    // Only the unique name is kept. The empty file is deleted, and its URI goes to
		    	    // the camera as EXTRA_OUTPUT and into imageUri for onPhotoTaken.
		    	    photo.delete();
		    	    imageUri = Uri.fromFile(photo);				    	    
		    	    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		    	    startActivityForResult(takePictureIntent, TAKE_IMAGE);
		    	}
		    	if ( id == 1){				    		
					Intent intent = new Intent();
			            intent.setType("image/*");
			            // EXTRA_LOCAL_ONLY asks the chooser for content already on the device.
			            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			            intent.setAction(Intent.ACTION_GET_CONTENT);
			            startActivityForResult(Intent.createChooser(intent, "Select Image"), PICK_IMAGE);
		    	}
	    	}
		});			
		dialog.setNeutralButton( getResources().getString(R.string.cancel) , new DialogInterface.OnClickListener() {
	       	public void onClick(DialogInterface dialog, int which) {
	       		dialog.dismiss();
	        }
		});
		dialog.show();
	}
    /**
     * Creates a uniquely named file in Documents/images. With "picture" and ".jpg" the name is
     * "picture", then generated digits, then ".jpg".
     */
    private File createTemporaryFile(String part, String ext) throws Exception{
    	File tempDir= Environment.getExternalStorageDirectory();
        tempDir=new File(tempDir.getAbsolutePath()+"/Documents/images/");
        if (!tempDir.exists()){
            // mkdir creates only the last level, so the Documents folder must already exist.
            tempDir.mkdir();
        }
        return File.createTempFile(part, ext, tempDir);
    }
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity matches the action with the default category.
        return list.size() > 0;
    }
    public void removePhoto(View v){        
		if (imageList.getCount() > 0){
			// The list removes its current image; the guard keeps an empty list from being
			// touched.
			imageList.remove();
		}
        displayCurrentPhoto();
    }
	
	@SuppressLint("SimpleDateFormat")
	public void saveDiscipleshipReport(View v){
		EditText leaderName = (EditText) findViewById(R.id.discipleship_leader_name);
		// A name made only of spaces is rejected, with the error shown on the field.
		if (leaderName.getText().toString().trim().length() == 0){
			leaderName.setError( this.getString(R.string.name_required) );
			return;
		}
		Spinner projectSpinner = (Spinner) findViewById(R.id.discipleship_project_id);
		Projects selectedProject = (Projects)projectSpinner.getSelectedItem();
		// A project with id 0 counts as no project chosen.
		if (selectedProject == null || selectedProject.getProjectId() == 0){
			displayMessage(this.getString(R.string.project_required), this.getString(R.string.error_color));
			return;
		}
		DatabaseHelper db = new DatabaseHelper(this);		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The ministry is taken from the preference at save time, even for existing reports. If it
		// is not positive, nothing is saved.
		int ministry_id = db.parseInteger(prefs.getString("pref_ministry","0"));
		if (ministry_id <= 0){
			displayMessage(this.getString(R.string.ministry_required), this.getString(R.string.info_color));
			return;
		}
		DiscipleshipReport discipleshipReport = db.getDiscipleshipReport(id);
		// Date, GPS and the remembered project are set only for new reports; edited reports keep
		// their original values.
		if (id == 0){
			Calendar c = Calendar.getInstance();
			// The date is stored as year-month-day text, taken from the device's local calendar.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			String formattedDate = df.format(c.getTime());        	
			discipleshipReport.setReportDate(formattedDate);
            LocationManager mlocManager;
            LocationListener mlocListener;
            mlocManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            mlocListener = new GPSListener();
            // The listener is added and then removed straight away. The coordinates come from
            // GPSListener's static fields, which hold a fix received earlier.
            mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, mlocListener);            
            double latitude = 0;
            double longitude = 0;            
			if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && GPSListener.latitude != 0){
				// Rounds to four decimals: 12.345678 times 10000 is 123456.78, which rounds to
				// 123457, giving 12.3457.
				latitude = Math.round(GPSListener.latitude * 10000.0) / 10000.0;
				longitude =  Math.round(GPSListener.longitude * 10000.0) / 10000.0;
			}
			// Only the fix already held was wanted, so the listener goes again.
			mlocManager.removeUpdates(mlocListener);
			// Fall back to the last stored position
			if (latitude == 0) {
				// Falls back to the "LATITUDE" and "LONGITUDE" database preferences; a value that
				// cannot be parsed leaves 0. Longitude is reset first so it is never paired with
				// the other source's latitude.
				try {latitude = Double.parseDouble(db.getPreference("LATITUDE"));} catch (Exception e){}
				longitude = 0;
				try {longitude = Double.parseDouble(db.getPreference("LONGITUDE"));} catch (Exception e){}
			}
			discipleshipReport.setGpsLatitude( latitude );
			discipleshipReport.setGpsLongitude( longitude );		 
			// Remembers the chosen project in the database preferences.
			db.setPreference("DISCIPLESHIP_PROJECT", selectedProject.getProjectId()+"");
		}
		discipleshipReport.setLeaderName(((EditText) findViewById(R.id.discipleship_leader_name)).getText().toString());
		discipleshipReport.setProjectId(selectedProject.getProjectId());
		discipleshipReport.setMinistryId(ministry_id);
		// Each count field is parsed with db.parseInteger.
		discipleshipReport.setDisciples(db.parseInteger(((EditText) findViewById(R.id.disciples)).getText().toString()));
		discipleshipReport.setBaptisms(db.parseInteger(((EditText) findViewById(R.id.baptisms)).getText().toString()));
		discipleshipReport.setChristGroups(db.parseInteger(((EditText) findViewById(R.id.christ_groups)).getText().toString()));
		discipleshipReport.setBiblesDistributed(db.parseInteger(((EditText) findViewById(R.id.bibles_distributed)).getText().toString()));
		discipleshipReport.setBiblePortions(db.parseInteger(((EditText) findViewById(R.id.bible_portions)).getText().toString()));
		discipleshipReport.setDiscipleshipMaterials(db.parseInteger(((EditText) findViewById(R.id.discipleship_materials)).getText().toString()));
		discipleshipReport.setDiscipleshipOverview(((EditText) findViewById(R.id.discipleship_overview)).getText().toString());
		// Audio...
		if (audioFilename != null){								
			try {
				File audioFile = new File(audioFilename);
				FileInputStream fis = new FileInputStream(audioFile);
			    BufferedInputStream bis = new BufferedInputStream(fis);
		        // The whole clip is read into one array sized by the file length. If reading
		        // fails, the report keeps the audio loaded by getDiscipleshipReport.
		        byte[] buffer = new byte[(int) audioFile.length()];
		        bis.read(buffer);
		        fis.close();
		        discipleshipReport.setAudioOverview( buffer );
			} catch (Exception e) {
			}
		}
		else {
			discipleshipReport.setAudioOverview( null );
		}
		// Id 0 for a new report. addDiscipleshipReport returns the row id, which links the images
		// below.
		discipleshipReport.setDiscipleshipReportId(id);
		long insertId = db.addDiscipleshipReport(discipleshipReport);
		// The existing images are cleared and every image in imageList is stored again, so photos
		// removed on screen also leave the record.
		db.deleteDiscipleshipReportImages(insertId);
		// Pictures...
		for (int x=0; x< imageList.getCount(); x++){
			// Setting the current index is how each URI is fetched from the list. The index is
			// left on the last image, but the activity finishes right after.
			imageList.setCurrentIndex(x);
			Uri imageUri = imageList.getUri(this, getContentResolver());
			File imageFile = new File(imageUri.getPath());											
			try {
				FileInputStream fis = new FileInputStream(imageFile);
			    BufferedInputStream bis = new BufferedInputStream(fis);
		        byte[] buffer = new byte[(int) imageFile.length()];
		        bis.read(buffer);
		        fis.close();
		        DiscipleshipReportImages discipleshipReportImage = new DiscipleshipReportImages();
		        discipleshipReportImage.setDiscipleshipReportId((int)insertId);
		        discipleshipReportImage.setFileContent(buffer);
		        db.addDiscipleshipReportImage(discipleshipReportImage);
			} catch (Exception e) {
			}
		}
	    // RECORD_ADDED tells the caller a report was saved.
	    setResult(MainActivity.RECORD_ADDED);
	    // Closes the screen after the save, returning the result set above to the caller.
	    finish();		
	}
	
    public void displayMessage(final String message, String color)
    {
        // The message is shown at once and cleared after 5 seconds by a background thread. The
        // thread posts the clearing through runOnUiThread because views may only be changed on the
        // UI thread.
        final TextView results = (TextView) findViewById(R.id.discipleship_results);
        results.setText(message);
        results.setTextColor(Color.parseColor(color));
        results.setVisibility(View.VISIBLE);                    
        Thread thr = new Thread() {
            public void run() {
                try {
                    sleep(5000);
               	runOnUiThread(new Runnable() {
            	      public void run() {
    					TextView results = (TextView) findViewById(R.id.discipleship_results);
    					results.setText("");
    					results.setVisibility(View.GONE);
            	      }
            	});
                } catch (InterruptedException e) {
                }
            }
        };
        thr.start();    	
    }	
}
