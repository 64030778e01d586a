/*
 * Lets the user create a new training report or edit a saved one, then stores it through
 * DatabaseHelper. An id of 0 from the launching intent means a new report; a positive id loads
 * that report and writes its stored audio and images out as files under the external Documents
 * folders, so they can be shown and played like newly captured media. Photos come from the camera
 * or a picker and are resized into imageList, and audio is recorded to a single fixed file. On
 * save, every file is read back into byte arrays and written with the report. imageUri, imageList
 * and audioFilename are saved across rotation, and the record button's tag ("record", "stop" or
 * "remove") drives the recording steps.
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

/**
 * The form's media state lives in fields rather than views, so onSaveInstanceState and onCreate
 * must keep the same three keys in step.
 */
public class CreateTrainingReport extends Activity {
    
	/**
	 * Request codes passed to startActivityForResult; onActivityResult uses them to send camera
	 * results to onPhotoTaken and picker results to onPhotoChosen.
	 */
	private final static int TAKE_IMAGE=1;
	private final static int PICK_IMAGE=2;
    /**
     * File URI handed to the camera as EXTRA_OUTPUT. It is saved with the instance state because
     * the activity can be recreated before the camera result arrives, and onPhotoTaken reads the
     * photo from this path.
     */
    Uri imageUri;
    ImageList imageList;
    /**
     * A new recorder is built for each recording and released on stop or failure.
     */
    private MediaRecorder mediaRecorder = null;
    /**
     * Path of the current audio file, or null when the report has no audio. Null leaves play
     * disabled and makes saving store null audio.
     */
    String audioFilename = null;
    private MediaPlayer mediaPlayer = null;
    /**
     * Report id read from the intent extras: 0 for a new report, a positive value for editing an
     * existing one.
     */
    private int id;
	
	/**
	 * Restores or builds the media state first, then fills the spinner and fields, then sets the
	 * audio controls and image view from that state. The controls depend on audioFilename and
	 * imageList being final by then.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Show the Up caret on the action bar.
		ActionBar actionbar = getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
        
        setContentView(R.layout.activity_training_report);
        
        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        this.id = extras.getInt("id");
        
        // Restore values if this is a screen rotation
        if (savedInstanceState != null) {
        	imageUri = savedInstanceState.getParcelable("mImageUri");
        	imageList = savedInstanceState.getParcelable("imageList");
        	audioFilename = savedInstanceState.getString("audioFilename");
        } else {
        	imageList = new ImageList();
        	audioFilename = null;
        }
        
        DatabaseHelper db = new DatabaseHelper(this.getApplicationContext());
        TrainingReport trainingReport = db.getTrainingReport(this.id);
        
        // Add the projects of the ministry
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String leaderName = sharedPrefs.getString("pref_name", "");
        // A new report takes its ministry from preferences, while an existing one uses its stored
        // ministry, so the spinner lists that ministry's projects.
        int ministry = 0;
        if (this.id == 0) {
        	ministry = Integer.parseInt(sharedPrefs.getString("pref_ministry", "0"));
        } else {
        	ministry = trainingReport.getMinistryId();
        }
        Spinner projectSpinner = (Spinner) findViewById(R.id.training_project_id);
        if (projectSpinner != null) {
        	int selectedPosition = -1;
        	// The second argument is the placeholder label. Saving rejects a project id of 0, so a
        	// new report, whose projectId is "0", starts on whichever entry has id 0.
        	Projects[] projects = db.getProjects(""+ministry,this.getResources().getString(R.string.select_project));
            ArrayAdapter<Projects> spinnerArrayAdapter = new ArrayAdapter<Projects>(this,R.layout.spinner_layout, projects);
            projectSpinner.setAdapter(spinnerArrayAdapter);
            String projectId = "0";
            if (this.id == 0) {
            	projectId = "0";
            } else {
            	projectId = trainingReport.getProjectId()+"";
            }
            // Ids are matched as strings. For example, a stored project 7 becomes "7" and matches
            // the entry whose id prints as "7". With no match, selectedPosition stays -1 and the
            // spinner keeps its default selection.
            for (int x=0; x<projects.length; x++) {
            	if (projectId.equals(projects[x].getProjectId()+"")) {
            		selectedPosition = x;
            		break;
            	}
            }
            if (selectedPosition >= 0) {
                projectSpinner.setSelection(selectedPosition);
            }
        }
        
        if (this.id > 0) {
        	// Runs only on a fresh start. After rotation the EditTexts restore their own text and
        	// imageList is already restored, so loading again would append every stored image a
        	// second time.
        	if (savedInstanceState == null) {
        		((EditText)findViewById(R.id.training_leader_name)).setText(trainingReport.getLeaderName());
                Integer value = trainingReport.getEvangelismTrained();
                ((EditText)findViewById(R.id.evangelism_trained)).setText(value == null ? "" : value.toString());
                value = trainingReport.getDiscipleshipTrained();
                ((EditText)findViewById(R.id.discipleship_trained)).setText(value == null ? "" : value.toString()); 
                value = trainingReport.getPrayerTrained();
                ((EditText)findViewById(R.id.prayer_trained)).setText(value == null ? "" : value.toString());
                value = trainingReport.getEvangelismMaterials();
                ((EditText)findViewById(R.id.evangelism_materials)).setText(value == null ? "" : value.toString());
                value = trainingReport.getDiscipleshipMaterials();
                ((EditText)findViewById(R.id.discipleship_materials)).setText(value == null ? "" : value.toString()); 
                value = trainingReport.getPrayerMaterials();
                ((EditText)findViewById(R.id.prayer_materials)).setText(value == null ? "" : value.toString()); 
                ((EditText)findViewById(R.id.training_overview)).setText(trainingReport.getTrainingOverview());
                // Handle audio
                if (trainingReport.getAudioOverview() != null) {
                    File dir = Environment.getExternalStorageDirectory();
                    File audioDirectory = new File(dir.getAbsolutePath()+"/Documents/audio/");
                    if (!audioDirectory.exists()) {
                    	audioDirectory.mkdir();
                    }
                    // This is the same fixed path recordAudio uses, so a new recording overwrites
                    // the audio copied out here.
                    this.audioFilename = audioDirectory.getAbsolutePath() + "/audiorecording.3gp";
                    File audioFile = new File(this.audioFilename);
                    FileOutputStream fop = null;
                    try {
                    	fop = new FileOutputStream(audioFile);
	    	 			if (!audioFile.exists()) {
	    	 				audioFile.createNewFile();
	    	 			}
	    	 			// Write the audio from the database
	    	 			fop.write(trainingReport.getAudioOverview());
	    	    	    fop.flush();
	    	    	    fop.close();
                    } catch (Exception e) {
                    	// If the write fails, the report is treated as having no audio. The record
                    	// button then starts in "record" state, and saving stores null audio.
                    	this.audioFilename = null;
                    	try { if (fop != null) fop.close(); } catch (Exception closing) { }
                    }
                }
                // Handle all the images
                File dir = null;
        		File imageFile = null;
                // Each stored image is written to trainingimage<image id>.jpg, so images of one
                // report get distinct files. A file is added to imageList only after its bytes are
                // written; an image that fails is left out.
                List<TrainingReportImages> trainingReportImages = db.getTrainingReportImages(this.id + "");
                // The images folder is made first if it is missing.
                new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Documents/images/").mkdir();
                for (TrainingReportImages trainingReportImage : trainingReportImages) {
		            dir = Environment.getExternalStorageDirectory();
		            imageFile = new File(
		            	dir.getAbsolutePath()+"/Documents/images/trainingimage" + trainingReportImage.getTrainingReportImageId() + ".jpg");
                    try {
                    	FileOutputStream fop = new FileOutputStream(imageFile);
	    	 			if (!imageFile.exists()) {
	    	 				imageFile.createNewFile();
	    	 			}
	    	 			
	    	 			fop.write(trainingReportImage.getFileContent());
	    	    	    fop.flush();
	    	    	    fop.close();
	    	    	    imageList.add(imageFile.getPath());
                    } catch (Exception e) {}
                }
                // Starts the viewer on the first restored image.
                imageList.setCurrentIndex(0);
        	}
        } else {
        	((EditText)findViewById(R.id.training_leader_name)).setText(leaderName);
        }
        
        // Sets the audio controls from audioFilename. With no audio the button reads record, with
        // tag "record", and play is disabled. With audio it reads remove, with tag "remove", and
        // play is enabled. recordAudio branches on this tag.
        if (audioFilename == null) {
	        TextView textView = (TextView)findViewById(R.id.training_audio_overview);
	        textView.setText(this.getResources().getString(R.string.audio_overview));
	        textView.setTextColor(Color.parseColor(getString(R.string.text_color)));
	        textView = (TextView)findViewById(R.id.record_training_sound_text);
	        textView.setText(this.getResources().getString(R.string.record_sound));
	        textView.setTag("record");
	        ImageButton imageButton = (ImageButton)findViewById(R.id.play_training_sound_button);
	    	MainActivity.setImageButtonEnabled(getApplicationContext(), false, imageButton, R.drawable.blank_button);
        } else {
        	TextView textView = (TextView)findViewById(R.id.training_audio_overview);
	        textView.setText(this.getResources().getString(R.string.audio_overview));
	        textView.setTextColor(Color.parseColor(getString(R.string.text_color)));
	        textView = (TextView)findViewById(R.id.record_training_sound_text);
	        textView.setText(this.getResources().getString(R.string.remove_sound));
	        textView.setTag("remove");
	        ImageButton imageButton = (ImageButton)findViewById(R.id.play_training_sound_button);
	    	MainActivity.setImageButtonEnabled(getApplicationContext(), true, imageButton, R.drawable.blank_button);
        }
        
        // Shows the current image, or hides the view when the list is empty, and updates the image
        // count.
        displayCurrentPhoto();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including the Up caret, closes the form without saving and without
		// setting a result.
		finish();
		return true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// These keys must match the ones onCreate reads when savedInstanceState is not null.
		bundle.putParcelable("mImageUri", imageUri);
		bundle.putParcelable("imageList", imageList);
		bundle.putString("audioFilename", audioFilename);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating items, so no overflow items appear; only the Up caret
        // reaches onOptionsItemSelected.
        return true;
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed requests change nothing. imageList is not touched.
		if (resultCode != RESULT_OK) return;

		if (requestCode == TAKE_IMAGE) {
			onPhotoTaken(data);
			return;
		}

		if (requestCode == PICK_IMAGE) {
			onPhotoChosen(data);
			return;
		}
	}
	
	protected void onPhotoChosen(Intent data) {
		// Handles both paths to a picked image. Each failure returns before imageList changes.
		Uri selectedImage = data.getData();
		// Below API 19 the picked URI is turned into a file path through the DATA column, and that
		// file is copied, so the user's own photo is not resized. From 19 on, the content is
		// copied into a new file under Documents/images first.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
	
			// Get the cursor
			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			// Move to first row
			cursor.moveToFirst();
	
			// The DATA column gives a file path for the picked image.
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String filePath = cursor.getString(columnIndex);
			cursor.close();
			try {
				FileInputStream in = new FileInputStream(filePath);
				// The copy gets a unique name in Documents/images, and that copy is what gets
				// resized and listed.
				File file = createTemporaryFile("choosen", ".jpg");
				FileOutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
				in.close();
				out.close();
				filePath = file.getPath();
			} catch (Exception e) {
				// Any failure in the copy leaves the list and the view unchanged.
				return;
			}
			
			ImageUtility.resizeImageFile(new File(filePath));
			imageList.add(filePath);
			// Selects the image just added. For example, with two images the count becomes 3 and
			// the index becomes 2.
			imageList.setCurrentIndex(imageList.getCount()-1);
		} else {
			// Create a temporary file to store the input
			ParcelFileDescriptor parcelFileDescriptor;
			try {
				// Opened read-only. The descriptor is closed in the finally block below, along
				// with both streams.
				parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedImage, "r");
				FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
	
				FileInputStream in = null;
				FileOutputStream out = null;
				try {
					in = new FileInputStream(fileDescriptor);
					File file = createTemporaryFile("choosen", ".jpg");
					out = new FileOutputStream(file);
				    byte[] buf = new byte[8192];
				    int len;
				    while ((len = in.read(buf)) > 0)
				        out.write(buf, 0, len);
				    
				    ImageUtility.resizeImageFile(file);
				    imageList.add(file.getPath());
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
			} catch (Exception e) {}
		}
	    displayCurrentPhoto();
	}
	
	protected void onPhotoTaken(Intent data) {
		try {
			// Warns when the camera wrote no GPS latitude into the EXIF data, or when the EXIF
			// cannot be read. The photo is still resized and added in both cases.
			ExifInterface exif = new ExifInterface(imageUri.getPath());
			String latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			if (latitude == null) {
				displayMessage(getString(R.string.camera_gps_warning),getString(R.string.warning_color));
			}
		} catch (Exception e) {
			displayMessage(getString(R.string.camera_gps_warning),getString(R.string.warning_color));
		}
		// The camera wrote into the file at imageUri, chosen in addPhoto. It is resized in place,
		// then listed and selected as the newest image.
		ImageUtility.resizeImageFile(new File(imageUri.getPath()));
		imageList.add(imageUri.getPath());
		imageList.setCurrentIndex(imageList.getCount()-1);
		displayCurrentPhoto();
	}
	
	/**
	 * Common redraw used after adding, removing or restoring images. The remove button is enabled
	 * only while the list has at least one image.
	 */
	private void displayCurrentPhoto() {
		// Display it
		ImageView imageView = (ImageView)findViewById(R.id.view_training_image);
		ImageButton imageButton = (ImageButton)findViewById(R.id.remove_training_image);
		if (imageList.getCount() > 0) {
			// ImageList supplies both the URI and the rotation for the current index, so the
			// preview turns to match the photo.
			imageView.setImageURI(imageList.getUri(this, getContentResolver()));
			imageView.setRotation(imageList.getRotation(this, getContentResolver()));
			imageView.invalidate();
        	imageView.setVisibility(View.VISIBLE);
        	MainActivity.setImageButtonEnabled(getApplicationContext(), true, imageButton, R.drawable.remove_image_button);
		} else {
			// Resource id 0 clears the previous bitmap before the view is hidden.
			imageView.setImageResource(0);
        	imageView.setVisibility(View.GONE);
        	MainActivity.setImageButtonEnabled(getApplicationContext(), false, imageButton, R.drawable.remove_image_button);
		}
	    TextView textView = (TextView)findViewById(R.id.training_image_count);
	    // String.replace swaps every '0' character in the template for the count. For example, "0
	    // images" with three images becomes "3 images".
	    textView.setText(this.getResources().getString(R.string.image_count).replace("0", imageList.getCount()+""));
	}
	
	/*
	 * Function to display the next image.
	 */
	public void nextImage (View v) {
    	// Wraps to the start: with 3 images, index 2 becomes 3, which is reset to 0. The count and
    	// remove button don't change here, so only the image is redrawn.
    	if (imageList.getCount() > 0) {
    		int currentImageIndex = imageList.getCurrentIndex();
    		currentImageIndex++;
    		if (currentImageIndex >= imageList.getCount()) {
    			currentImageIndex = 0;
    		}
    		imageList.setCurrentIndex(currentImageIndex);
    		ImageView imageView = (ImageView)findViewById(R.id.view_training_image);
	    	imageView.setImageURI(imageList.getUri(this, getContentResolver()));
	    	imageView.setRotation(imageList.getRotation(this, getContentResolver()));
    	}
	}
	
	/**
	 * Steps through record, then stop, then remove, then record again, using the tag on the record
	 * text view. Any playback is released first, so playing and recording never overlap.
	 */
	public void recordAudio (View v) {
    	if (mediaPlayer != null) {
    		mediaPlayer.release();
    		mediaPlayer = null;
    		ImageButton imageButton = (ImageButton)findViewById(R.id.play_training_sound_button);
    	    MainActivity.setImageButtonEnabled(getApplicationContext(), false, imageButton, R.drawable.blank_button);
    	}
		TextView textView = (TextView)findViewById(R.id.record_training_sound_text);
		String buttonStatus = (String)textView.getTag();
		
		if (buttonStatus.equals("record")) {
	    	File dir = Environment.getExternalStorageDirectory();
	    	File audioDirectory = new File(dir.getAbsolutePath()+"/Documents/audio/");
	        if (!audioDirectory.exists()) {
	        	audioDirectory.mkdir();
	        }
	        // Always the same file name, so a new recording replaces the previous one on disk.
	        audioFilename = audioDirectory.getAbsolutePath() + "/audiorecording.3gp";
	        
	    	mediaRecorder = new MediaRecorder();
	    	// MediaRecorder needs this order: audio source, output format, output file, then
	    	// encoder. prepare and start must come after all of these.
	    	mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
	    	mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	    	mediaRecorder.setOutputFile(this.audioFilename);
	    	mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	    	mediaRecorder.setMaxDuration(180000); // 3 min = 180 sec * 1000 ms/sec
		   	mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
				@Override
				public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
				    // When the 3-minute limit is reached, the recorder stops on its own and the
				    // button switches to remove, with play enabled.
				    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
				    	mediaRecorder.stop();
				    	mediaRecorder.release();
				    	TextView textView = (TextView)findViewById(R.id.training_audio_overview);
				    	textView.setText(CreateTrainingReport.this.getResources().getString(R.string.audio_overview));
				    	textView.setTextColor(Color.parseColor(getString(R.string.text_color)));
				    	textView = (TextView)findViewById(R.id.record_training_sound_text);
				    	textView.setText(CreateTrainingReport.this.getResources().getString(R.string.remove_sound));
				    	textView.setTag("remove");
				    	ImageButton imageButton = (ImageButton)findViewById(R.id.play_training_sound_button);
				    	MainActivity.setImageButtonEnabled(getApplicationContext(), true, imageButton, R.drawable.blank_button);
				    }
				}
			});

	    	try {
	    		// prepare must succeed before start. Either one can fail, for example when the
	    		// microphone is unavailable.
	    		mediaRecorder.prepare();
	    		mediaRecorder.start();
	    	} catch (Exception e) {
	    		// If prepare or start fails, the tag is left at "record", so the next tap tries
	    		// again, and the report keeps no audio.
	    		mediaRecorder.release();
	    		audioFilename = null;
	    		return;
	    	}
	    	// While recording, the label shows the active-recording text in the error colour. Play
	    	// stays disabled so the file is not opened while it is being written.
	    	textView = (TextView)findViewById(R.id.training_audio_overview);
	    	textView.setText(this.getResources().getString(R.string.active_recording));
	    	textView.setTextColor(Color.parseColor(getString(R.string.error_color)));
	    	textView = (TextView)findViewById(R.id.record_training_sound_text);
	    	textView.setText(this.getResources().getString(R.string.stop_sound));
	    	textView.setTag("stop");
	    	ImageButton imageButton = (ImageButton)findViewById(R.id.play_training_sound_button);
    	    MainActivity.setImageButtonEnabled(getApplicationContext(), false, imageButton, R.drawable.blank_button);
		} else if (buttonStatus.equals("stop")) {
			// A released recorder cannot be reused, which is why the "record" branch builds a new
			// one each time.
			mediaRecorder.stop();
			mediaRecorder.release();
	    	textView = (TextView)findViewById(R.id.training_audio_overview);
	    	textView.setText(this.getResources().getString(R.string.audio_overview));
	    	textView.setTextColor(Color.parseColor(getString(R.string.text_color)));
	    	textView = (TextView)findViewById(R.id.record_training_sound_text);
	    	textView.setText(this.getResources().getString(R.string.remove_sound));
	    	textView.setTag("remove");
	    	ImageButton imageButton = (ImageButton)findViewById(R.id.play_training_sound_button);
    	    MainActivity.setImageButtonEnabled(getApplicationContext(), true, imageButton, R.drawable.blank_button);
		} else if (buttonStatus.equals("remove")) {
			// What about an "are you sure?" response?
			this.audioFilename = null;
	    	// textView still refers to the record text view found above, so the tag goes on the
	    	// same view whose text is reset next.
	    	textView.setTag("record");
	    	textView = (TextView)findViewById(R.id.record_training_sound_text);
	    	textView.setText(this.getResources().getString(R.string.record_sound));
	    	ImageButton imageButton = (ImageButton)findViewById(R.id.play_training_sound_button);
    	    MainActivity.setImageButtonEnabled(getApplicationContext(), false, imageButton, R.drawable.blank_button);
		}
	}
	
	/**
	 * Releasing the previous player means a second tap restarts playback from the beginning rather
	 * than adding a second overlapping stream.
	 */
	public void playAudio (View v) {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (audioFilename == null) {
			ImageButton imageButton = (ImageButton)findViewById(R.id.play_training_sound_button);
    	    MainActivity.setImageButtonEnabled(getApplicationContext(), false, imageButton, R.drawable.blank_button);
		} else {
		    mediaPlayer = new MediaPlayer();
	    	try {
	    		mediaPlayer.setDataSource(audioFilename);
	    		mediaPlayer.prepare();
		    	mediaPlayer.start();
	    	} catch (Exception e) {
	    		// A file that cannot be played is treated as no audio: the path is cleared, play
	    		// is disabled, and a later save stores no audio.
	    		audioFilename = null;
	    		ImageButton imageButton = (ImageButton)findViewById(R.id.play_training_sound_button);
	    	    MainActivity.setImageButtonEnabled(getApplicationContext(), false, imageButton, R.drawable.blank_button);
	    	}
		}
	}
	
	/*
	 * Function to add a photo.
	 */
	public void addPhoto (View v) {
		// Item positions 0 and 1 are the ids that onClick checks below, so the order here must
		// match.
		String[] addPhoto = new String[2];
		addPhoto[0] = getResources().getString(R.string.take_picture);
		addPhoto[1] = getResources().getString(R.string.choose_picture);
		
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle(getResources().getString(R.string.add_image));
    	dialog.setItems(addPhoto, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			// The camera option does nothing when no installed activity handles
    			// ACTION_IMAGE_CAPTURE.
    			if (id == 0 && isIntentAvailable(getApplicationContext(), MediaStore.ACTION_IMAGE_CAPTURE)) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File photo = null;
					try {
						// place where to store camera taken picture
						photo = createTemporaryFile("picture", ".jpg");
					} catch (Exception e) {
						return;
					}
					// createTempFile reserves a unique name and creates an empty file. Deleting it
					// keeps only the path, and the camera then writes its photo there.
					photo.delete();
					imageUri = Uri.fromFile(photo);

					// Using a temporary file for imageUri prevents a bitmap
					// from being returned in the data, which can run out of memory.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(intent, TAKE_IMAGE);
    			}
    			if (id == 1) {
    				Intent intent = new Intent();
    				intent.setType("image/*");
    				// Asks the picker for content already on the device.
    				intent.putExtra(Intent.EXTRA_LOCAL_ONLY,true);
    				intent.setAction(Intent.ACTION_GET_CONTENT);
    				startActivityForResult(Intent.createChooser(intent, "Select Image"), PICK_IMAGE);
    			}
    	    }
    	});
		dialog.setNeutralButton(this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    dialog.dismiss();
			}
		});
    	dialog.show();
	}

	/**
	 * Returns a new uniquely named empty file in Documents/images, such as picture followed by
	 * random digits and .jpg. mkdir creates only the last folder, so createTempFile throws if
	 * Documents is missing; each caller catches that.
	 */
	private File createTemporaryFile(String part, String ext) throws Exception {
	    File tempDir = Environment.getExternalStorageDirectory();
	    tempDir = new File(tempDir.getAbsolutePath()+"/Documents/images/");
	    if(!tempDir.exists()) {
	        tempDir.mkdir();
	    }
	    return File.createTempFile(part, ext, tempDir);
	}
	
	/**
	 * MATCH_DEFAULT_ONLY counts only activities that would answer an implicit intent, so a true
	 * result means startActivityForResult has a target.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list =
			packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	/**
	 * The guard avoids calling remove on an empty list. The redraw then updates the view, the
	 * remove button and the count.
	 */
	public void removePhoto (View v) {
		if (imageList.getCount() > 0) {
			imageList.remove();
		}
		displayCurrentPhoto();
	}
	
	/*
	 * Function to save the training report.
	 */
	@SuppressLint("SimpleDateFormat")
	public void saveTrainingReport (View v) {
		EditText editText = (EditText)findViewById(R.id.training_leader_name);
		if (editText.getText().toString().trim().length() == 0) {
			editText.setError(getString(R.string.name_required));
			return;
		}
		Spinner spinner = (Spinner)findViewById(R.id.training_project_id);
		Projects selectedProject = (Projects)spinner.getSelectedItem();
		// The placeholder entry has project id 0, and that counts as no selection.
		if ((selectedProject == null) || (selectedProject.getProjectId() == 0)) {
			displayMessage(getString(R.string.project_required),getString(R.string.error_color));
			return;
		}
		
    	DatabaseHelper db = new DatabaseHelper(this);
    	
		// Get the ministry from the preferences
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The ministry always comes from current preferences, even when editing, and it overwrites
		// the report's stored ministry below.
		int ministry = db.parseInteger(sharedPrefs.getString("pref_ministry", "0"));
		if (ministry <= 0) {
			displayMessage(getString(R.string.ministry_required),getString(R.string.info_color));
			return;
		}
	    
	    // Reloading keeps fields the form doesn't show, such as date and GPS for an existing
	    // report. Only a new report gets these set below.
	    TrainingReport trainingReport = db.getTrainingReport(this.id);
        
	    if (this.id == 0) {
		    Calendar c = Calendar.getInstance();
		    // Four-digit year, month and day, separated by dashes.
		    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		    String formattedDate = df.format(c.getTime());
			trainingReport.setReportDate(formattedDate);
	        LocationManager mlocManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	        LocationListener mlocListener = new GPSListener();
	        // The fix is read from GPSListener's static fields. The listener registered here may
	        // not have reported yet, so the values come from earlier updates; it is removed once
	        // they are read.
	        mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
			double gpsLatitude = 0;
			double gpsLongitude = 0;
			if ( mlocManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
				// A latitude of exactly 0 is read as no fix, so both coordinates stay 0 and the
				// stored fallback is used.
				if (GPSListener.latitude != 0) {
					// Rounds to four decimal places. For example, 12.345678 times 10000 is
					// 123456.78, which rounds to 123457, and dividing by 10000 gives 12.3457.
					gpsLatitude = Math.round(10000*GPSListener.latitude)/10000d;
					gpsLongitude = Math.round(10000*GPSListener.longitude)/10000d;
				}
			}
			mlocManager.removeUpdates(mlocListener);
			// Falls back to the stored LATITUDE and LONGITUDE preferences. Longitude is reset
			// first so both values come from the same source, and a value that doesn't parse stays
			// 0.
			if (gpsLatitude == 0) {
				try {
					gpsLatitude = Double.parseDouble(db.getPreference("LATITUDE"));
				} catch (Exception e) {}
				gpsLongitude = 0;
				try {
					gpsLongitude = Double.parseDouble(db.getPreference("LONGITUDE"));
				} catch (Exception e) {}
			}
			trainingReport.setGpsLatitude(gpsLatitude);
			trainingReport.setGpsLongitude(gpsLongitude);
			// Records the project chosen for a new report under TRAINING_PROJECT; edits leave this
			// preference alone.
			db.setPreference("TRAINING_PROJECT", selectedProject.getProjectId()+"");
	    }
		
	    trainingReport.setLeaderName(((EditText)findViewById(R.id.training_leader_name)).getText().toString());
	    trainingReport.setProjectId(selectedProject.getProjectId());
	    trainingReport.setMinistryId(ministry);
	    trainingReport.setEvangelismTrained(db.parseInteger(((EditText)findViewById(R.id.evangelism_trained)).getText().toString()));
	    trainingReport.setDiscipleshipTrained(db.parseInteger(((EditText)findViewById(R.id.discipleship_trained)).getText().toString()));
	    trainingReport.setPrayerTrained(db.parseInteger(((EditText)findViewById(R.id.prayer_trained)).getText().toString()));
	    trainingReport.setEvangelismMaterials(db.parseInteger(((EditText)findViewById(R.id.evangelism_materials)).getText().toString()));
	    trainingReport.setDiscipleshipMaterials(db.parseInteger(((EditText)findViewById(R.id.discipleship_materials)).getText().toString()));
	    trainingReport.setPrayerMaterials(db.parseInteger(((EditText)findViewById(R.id.prayer_materials)).getText().toString()));
	    trainingReport.setTrainingOverview(((EditText)findViewById(R.id.training_overview)).getText().toString());
    	// Add the audio overview
    	if (this.audioFilename != null) {
    		 try {
    			 File audioFile = new File(audioFilename);
    			 FileInputStream fis = new FileInputStream(audioFile);
				 BufferedInputStream bis = new BufferedInputStream(fis);
				 byte[] buffer = new byte[(int) audioFile.length()];
				 bis.read(buffer);
				 fis.close();
    			 trainingReport.setAudioOverview(buffer);
			} catch (Exception e) {}
    	} else {
    		trainingReport.setAudioOverview(null);
    	}
	    // Carries the id into the save: 0 for a new report, otherwise the report being edited. The
	    // id returned below links the images to the report.
	    trainingReport.setTrainingReportId(this.id);
	    
	    // Add it to the database
	    long trainingReportId = db.addTrainingReport(trainingReport);
	    
	    // Delete the ones from the db
	    db.deleteTrainingReportImages(trainingReportId);
	    
	    // Add the pictures
	    for (int x=0; x < imageList.getCount(); x++) {
	    	// Setting the index is how each image's URI is fetched. It moves the viewer's
	    	// selection, but the activity finishes right after.
	    	imageList.setCurrentIndex(x);
	    	Uri currentImageUri = imageList.getUri(this, getContentResolver());
		    File imgFile = new  File(currentImageUri.getPath());
		    try {
			    FileInputStream fis = new FileInputStream(imgFile);
			    BufferedInputStream bis = new BufferedInputStream(fis);
			    byte[] buffer = new byte[(int) imgFile.length()];
			    bis.read(buffer);
			    fis.close();
			    
			    // Add it into the saved images
			    TrainingReportImages trainingReportImage = new TrainingReportImages();
				// Each image row is linked by the id returned from addTrainingReport. An image
				// whose file can't be read is left out.
				trainingReportImage.setTrainingReportId((int)trainingReportId);
			    trainingReportImage.setFileContent(buffer);
			    db.addTrainingReportImage(trainingReportImage);
		    } catch (Exception e) {}
	    }
			
	    // RECORD_ADDED tells the caller a report was saved.
	    setResult(MainActivity.RECORD_ADDED);
	    // Closing after setResult hands RECORD_ADDED back to the activity that started this form.
	    finish();
	}
	
	/**
	 * Shows a coloured status message and hides it again after five seconds. Each call starts its
	 * own timer thread.
	 */
	public void displayMessage (final String message, final String color) {
	    final TextView results = (TextView)findViewById(R.id.training_results);
	    results.setText(message);
		results.setTextColor(Color.parseColor(color));
		results.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				try {
					sleep(5000);
					// Views may only be changed on the UI thread, so clearing the message is
					// posted back to it from the timer thread.
					runOnUiThread(new Runnable() {
						public void run() {
							TextView results = (TextView)findViewById(R.id.training_results);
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
