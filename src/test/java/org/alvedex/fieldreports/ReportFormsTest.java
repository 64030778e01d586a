package org.alvedex.fieldreports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoderShadow.class)
public class ReportFormsTest {

	private MainActivity main;
	private DatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		Host.ready();
		main = Host.launch().get();
		// A second helper on the application context reads back what the forms wrote.
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// A ministry other than "0" and a non-empty name;
		// creatingAReportNeedsAMinistryAndALeaderName shows that the main screen refuses either
		// one missing.
		settings("12", "Grace Wanjiru");
	}

	private void settings(String ministry, String name) {
		// commit writes synchronously, so the values are stored before the next tap reads them.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_ministry", ministry)
				.putString("pref_name", name).commit();
	}

	/** The view showing the given string resource, as a user finds a button by its label. */
	private static View labelled(View view, String label) {
		// Only an exact match of the whole text counts, and the search is depth-first, so the
		// first match in child order wins.
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int x = 0; x < ((ViewGroup) view).getChildCount(); x++) {
				View found = labelled(((ViewGroup) view).getChildAt(x), label);
				if (found != null) {
					return found;
				}
			}
		}
		// No view shows the label; tap then fails on performClick with a NullPointerException.
		return null;
	}

	private static void tap(Activity activity, int labelId) {
		labelled(activity.getWindow().getDecorView(), activity.getString(labelId)).performClick();
		// Runs the main-looper work the click posted, such as a dialog or a result handler.
		Host.idle();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Follows MainActivity's startActivityForResult into the activity it opened. */
	private Activity opened(Activity from) throws Exception {
		// Each call takes the next recorded request, so a test that opens several activities gets
		// them in order; it returns null when none is left.
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.intent.getComponent().getClassName());
		// The started intent is passed on so the activity sees its extras, such as the id and
		// report type of a stored report.
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/** Hands the form's result back to the main screen, as the platform does when it finishes. */
	private void returnToMain(Activity form) {
		// The form must have called finish; the code and intent it set are then delivered to the
		// main screen's result handler.
		assertTrue(form.isFinishing());
		// The request intent is matched against the one the main screen started, so the result
		// arrives with that request code.
		shadowOf(main).receiveResult(new Intent(main, form.getClass()), shadowOf(form).getResultCode(),
				shadowOf(form).getResultIntent());
		Host.idle();
	}

	/** A real JPEG of 2000x1500 in the app's cache. */
	private static File photo(String name) throws Exception {
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
		FileOutputStream out = new FileOutputStream(photo);
		// Larger than ImageUtility.MAX_SIDE: resizeImageFile would keep inSampleSize 1, since 2000
		// / 2 = 1000 is under 1024, then scale by 1024 / 2000 = 0.512 to 1024x768.
		Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return photo;
	}

	/** Add Image, Choose Picture, and the picker's result. */
	private static void choosePhoto(Activity form, Uri picked) throws Exception {
		tap(form, R.string.add_image);
		// Item 1 of the Add Image dialog's list is Choose Picture.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
		// The picker's answer carries the chosen file's URI as its data.
		shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
	}

	/**
	 * Record, then Stop. The microphone is the device's part: the recording is the file the run
	 * leaves at the recording path.
	 */
	private static byte[] recordAudio(Activity form, int recordText) throws Exception {
		// The form records to this path; the bytes placed here are what the saved report must hold
		// as its audio.
		File audio = new File(Environment.getExternalStorageDirectory() + "/Documents/audio/audiorecording.3gp");
		audio.getParentFile().mkdirs();
		byte[] sound = {35, 33, 65, 77, 82, 10, 1, 2};
		Files.write(audio.toPath(), sound);
		form.findViewById(recordText).performClick();
		// The label changing to Stop shows that recording began; the next click stops it.
		assertEquals(form.getString(R.string.stop_sound), ((TextView) form.findViewById(recordText)).getText().toString());
		form.findViewById(recordText).performClick();
		return sound;
	}

	/** Opens a form from the main screen, fills its counts, project, two photos and audio, and saves it. */
	private byte[] fillAndSave(int createLabel, int project, int[] counts, int overview, int recordText, int saveLabel)
			throws Exception {
		tap(main, createLabel);
		Activity form = opened(main);
		for (int x = 0; x < counts.length; x++) {
			// The counts are typed as 10, 11, 12 and so on in field order, so the fifth field
			// holds 14 and the sixth 15.
			type(form, counts[x], "" + (10 + x));
		}
		type(form, overview, "Visited the market");
		((Spinner) form.findViewById(project)).setSelection(1);
		// Two photos, so two image rows are expected for the saved report.
		choosePhoto(form, Uri.fromFile(photo("first")));
		choosePhoto(form, Uri.fromFile(photo("second")));
		byte[] audio = recordAudio(form, recordText);
		tap(form, saveLabel);
		returnToMain(form);
		// The message and a count of 1 show that the main screen handled the form's result and
		// stored one report.
		assertEquals(main.getString(R.string.record_added), Host.text(main, R.id.results));
		assertEquals("1", Host.text(main, R.id.upload_count));
		return audio;
	}

	@Test
	public void outreachReportIsSavedWithCountsPhotosAndAudio() throws Exception {
		byte[] audio = fillAndSave(R.string.create_outreach_form, R.id.outreach_project_id, new int[] {R.id.homes_reached, R.id.literature_distributed,
				R.id.churches_participated, R.id.volunteers_participated, R.id.positive_responses}, R.id.outreach_overview,
				R.id.record_outreach_sound_text, R.string.save_outreach_form);

		OutreachReport saved = db.getOutreachReports().get(0);
		assertEquals("Grace Wanjiru", saved.getLeaderName());
		assertEquals(12, saved.getMinistryId());
		// 501 is the id of the project at spinner position 1 in the data the launch downloaded
		// from the server stub.
		assertEquals(501, saved.getProjectId());
		assertEquals(Integer.valueOf(10), saved.getHomesReached());
		// The fifth count field, typed as 10 + 4.
		assertEquals(Integer.valueOf(14), saved.getPositiveResponses());
		assertEquals("Visited the market", saved.getOutreachOverview());
		assertArrayEquals(audio, saved.getAudioOverview());
		// The images are kept as separate rows, looked up by the report id as a string.
		assertEquals(2, db.getOutreachReportImages("" + saved.getOutreachReportId()).size());
	}

	@Test
	public void discipleshipReportIsSavedWithCountsPhotosAndAudio() throws Exception {
		byte[] audio = fillAndSave(R.string.create_discipleship_form, R.id.discipleship_project_id, new int[] {R.id.disciples, R.id.baptisms,
				R.id.christ_groups, R.id.bibles_distributed, R.id.bible_portions, R.id.discipleship_materials},
				R.id.discipleship_overview, R.id.record_discipleship_sound_text, R.string.save_discipleship_form);

		DiscipleshipReport saved = db.getDiscipleshipReports().get(0);
		assertEquals(501, saved.getProjectId());
		assertEquals(Integer.valueOf(10), saved.getDisciples());
		// The sixth count field, typed as 10 + 5.
		assertEquals(Integer.valueOf(15), saved.getDiscipleshipMaterials());
		assertEquals("Visited the market", saved.getDiscipleshipOverview());
		assertArrayEquals(audio, saved.getAudioOverview());
		assertEquals(2, db.getDiscipleshipReportImages("" + saved.getDiscipleshipReportId()).size());
	}

	@Test
	public void trainingReportIsSavedWithCountsPhotosAndAudio() throws Exception {
		byte[] audio = fillAndSave(R.string.create_training_form, R.id.training_project_id, new int[] {R.id.evangelism_trained, R.id.discipleship_trained,
				R.id.prayer_trained, R.id.evangelism_materials, R.id.discipleship_materials, R.id.prayer_materials},
				R.id.training_overview, R.id.record_training_sound_text, R.string.save_training_form);

		TrainingReport saved = db.getTrainingReports().get(0);
		assertEquals(501, saved.getProjectId());
		assertEquals(Integer.valueOf(10), saved.getEvangelismTrained());
		// The last of the six training counts, typed as 10 + 5.
		assertEquals(Integer.valueOf(15), saved.getPrayerMaterials());
		assertEquals("Visited the market", saved.getTrainingOverview());
		assertArrayEquals(audio, saved.getAudioOverview());
		assertEquals(2, db.getTrainingReportImages("" + saved.getTrainingReportId()).size());
	}

	@Test
	public void prayerReportIsSavedWithContentAndPraise() throws Exception {
		tap(main, R.string.create_prayer_form);
		Activity form = opened(main);
		type(form, R.id.prayer_content, "Thanks for the new well");
		((CheckBox) form.findViewById(R.id.prayer_praise)).setChecked(true);
		tap(form, R.string.save_prayer_form);
		returnToMain(form);

		assertEquals(main.getString(R.string.record_added), Host.text(main, R.id.results));
		assertEquals("1", Host.text(main, R.id.upload_count));
		PrayerReport saved = db.getPrayerReports().get(0);
		assertEquals("Grace Wanjiru", saved.getLeaderName());
		assertEquals("Thanks for the new well", saved.getPrayerContent());
		// A checked praise box is stored as the int 1.
		assertEquals(1, saved.getPrayerPraise());
	}

	@Test
	public void reportListReopensAReportAndSavingUpdatesIt() throws Exception {
		// Reports are stored directly, with no form, to give the list two rows of different types
		// and dates.
		PrayerReport older = new PrayerReport();
		older.setReportDate("2026-11-30");
		older.setMinistryId(12);
		older.setPrayerContent("Older request");
		db.addPrayerReport(older);
		OutreachReport newer = new OutreachReport();
		newer.setReportDate("2026-12-15");
		newer.setMinistryId(12);
		newer.setProjectId(502);
		newer.setLeaderName("Peter Otieno");
		newer.setHomesReached(7);
		newer.setOutreachOverview("Door to door");
		db.addOutreachReport(newer);

		tap(main, R.string.view_forms);
		Activity list = opened(main);
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// The outreach row comes first although it was stored second, because the list is ordered
		// by report date, newest first.
		assertEquals("15-Dec, Outreach, Door to door", rows.getItemAtPosition(0).toString());
		assertEquals("30-Nov, Prayer, Older request", rows.getItemAtPosition(1).toString());
		// Clicking row 0 finishes the list with that report's id and type, and the main screen
		// then opens the matching form.
		shadowOf(rows).performItemClick(0);
		assertTrue(list.isFinishing());
		shadowOf(main).receiveResult(new Intent(main, ReportList.class), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		Activity form = opened(main);
		assertEquals("Peter Otieno", ((EditText) form.findViewById(R.id.outreach_leader_name)).getText().toString());
		assertEquals("7", ((EditText) form.findViewById(R.id.homes_reached)).getText().toString());
		// The spinner selects the stored project 502 rather than the first entry.
		assertEquals("Rift Valley Churches", ((Spinner) form.findViewById(R.id.outreach_project_id)).getSelectedItem().toString());
		type(form, R.id.homes_reached, "9");
		tap(form, R.string.save_outreach_form);

		// Still two reports: saving a reopened report updates its row instead of adding one.
		assertEquals(2, db.getReportCount());
		assertEquals(Integer.valueOf(9), db.getOutreachReports().get(0).getHomesReached());
		// The report keeps its stored date after the edit.
		assertEquals("2026-12-15", db.getOutreachReports().get(0).getReportDate());
	}

	@Test
	public void formsRefuseAMissingLeaderNameOrTheProjectPlaceholder() throws Exception {
		tap(main, R.string.create_outreach_form);
		Activity form = opened(main);
		// A name of only spaces counts as missing.
		type(form, R.id.outreach_leader_name, "  ");
		tap(form, R.string.save_outreach_form);
		// A missing name is shown as an error on the field itself, and the form stays open.
		assertEquals(form.getString(R.string.name_required), ((EditText) form.findViewById(R.id.outreach_leader_name)).getError());
		assertFalse(form.isFinishing());

		type(form, R.id.outreach_leader_name, "Grace Wanjiru");
		tap(form, R.string.save_outreach_form);
		// The project placeholder is reported in the form's results text, not as a field error.
		assertEquals(form.getString(R.string.project_required), Host.text(form, R.id.outreach_results));
		assertFalse(form.isFinishing());

		tap(main, R.string.create_prayer_form);
		// The outreach form's request was already taken by opened, so this returns the prayer
		// form.
		form = opened(main);
		tap(form, R.string.save_prayer_form);
		assertEquals(form.getString(R.string.overview_required), ((EditText) form.findViewById(R.id.prayer_content)).getError());
		// None of the refused saves stored a row.
		assertEquals(0, db.getReportCount());
	}

	@Test
	public void creatingAReportNeedsAMinistryAndALeaderName() throws Exception {
		// "0" is also the default that SettingsActivity reads for pref_ministry when no ministry
		// is chosen.
		settings("0", "Grace Wanjiru");
		tap(main, R.string.create_training_form);
		assertEquals(main.getString(R.string.ministry_required), Host.text(main, R.id.results));
		settings("12", "");
		tap(main, R.string.create_discipleship_form);
		assertEquals(main.getString(R.string.leader_name_required), Host.text(main, R.id.results));
		// Neither refused tap started a form.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void aRecordingStoppedAtTheTimeLimitCanBePlayedAndRemoved() throws Exception {
		int[][] forms = {{R.string.create_outreach_form, R.id.record_outreach_sound_text, R.id.play_outreach_sound_button},
				{R.string.create_discipleship_form, R.id.record_discipleship_sound_text, R.id.play_discipleship_sound_button},
				{R.string.create_training_form, R.id.record_training_sound_text, R.id.play_training_sound_button}};
		for (int[] ids : forms) {
			tap(main, ids[0]);
			Activity form = opened(main);
			TextView record = (TextView) form.findViewById(ids[1]);
			record.performClick();
			// Reads the form's private field named mediaRecorder by reflection, so renaming it in
			// any of the three forms breaks this test.
			MediaRecorder recorder = ReflectionHelpers.getField(form, "mediaRecorder");
			// Three minutes on, the device's recorder reports its limit.
			shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
			// The form releases the recorder itself when the limit is reported.
			assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
			// Play becomes available once the recording has stopped.
			assertTrue(form.findViewById(ids[2]).isEnabled());
			record.performClick();
			// After the limit, the next click on the record label returns it to its record text,
			// with no recording running.
			assertEquals(form.getString(R.string.record_sound), record.getText().toString());
		}
	}

	@Test
	public void savingANewReportLeavesNoGpsListenerBehind() throws Exception {
		ShadowLocationManager gps = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
		// A baseline taken before any form opens; each form's own listener must be gone once it
		// finishes.
		int mainScreens = gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
		int[][] forms = {{R.string.create_outreach_form, R.id.outreach_project_id, R.string.save_outreach_form},
				{R.string.create_discipleship_form, R.id.discipleship_project_id, R.string.save_discipleship_form},
				{R.string.create_training_form, R.id.training_project_id, R.string.save_training_form},
				{R.string.create_prayer_form, R.id.prayer_content, R.string.save_prayer_form}};
		for (int[] ids : forms) {
			tap(main, ids[0]);
			Activity form = opened(main);
			View field = form.findViewById(ids[1]);
			// The prayer form has no project spinner, so its required text is typed instead.
			if (field instanceof Spinner) {
				((Spinner) field).setSelection(1);
			} else {
				((EditText) field).setText("Rain for the harvest");
			}
			tap(form, ids[2]);
			assertTrue(form.isFinishing());
			// Checked after every form, so a listener left behind by any one of them fails here.
			assertEquals(mainScreens, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		}
	}

	@Test
	public void editingAStoredReportKeepsItsPhotosAndItsMinistry() throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		OutreachReport outreach = new OutreachReport();
		outreach.setReportDate("2026-12-01");
		outreach.setMinistryId(27);
		outreach.setProjectId(601);
		outreach.setLeaderName("Lucia Quispe");
		// The returned row id becomes the report id that the image row points to.
		int outreachId = (int) db.addOutreachReport(outreach);
		OutreachReportImages outreachImage = new OutreachReportImages();
		outreachImage.setOutreachReportId(outreachId);
		outreachImage.setFileContent(jpeg.toByteArray());
		db.addOutreachReportImage(outreachImage);
		DiscipleshipReport discipleship = new DiscipleshipReport();
		discipleship.setReportDate("2026-12-02");
		discipleship.setMinistryId(27);
		discipleship.setProjectId(601);
		discipleship.setLeaderName("Lucia Quispe");
		int discipleshipId = (int) db.addDiscipleshipReport(discipleship);
		DiscipleshipReportImages discipleshipImage = new DiscipleshipReportImages();
		discipleshipImage.setDiscipleshipReportId(discipleshipId);
		discipleshipImage.setFileContent(jpeg.toByteArray());
		db.addDiscipleshipReportImage(discipleshipImage);
		TrainingReport training = new TrainingReport();
		training.setReportDate("2026-12-03");
		training.setMinistryId(27);
		training.setProjectId(601);
		training.setLeaderName("Lucia Quispe");
		int trainingId = (int) db.addTrainingReport(training);
		TrainingReportImages trainingImage = new TrainingReportImages();
		trainingImage.setTrainingReportId(trainingId);
		trainingImage.setFileContent(jpeg.toByteArray());
		db.addTrainingReportImage(trainingImage);
		// No images folder yet, as after an upload that left no report behind; settings now name Kenya.
		MainActivity.deleteDirectory(new File(Environment.getExternalStorageDirectory() + "/Documents/images"));

		// Opens the form for a stored report id, as choosing it from the report list does.
		main.createOutreachReport(outreachId);
		saveShowingOnePhoto(R.id.outreach_image_count, R.string.save_outreach_form);
		main.createDiscipleshipReport(discipleshipId);
		saveShowingOnePhoto(R.id.discipleship_image_count, R.string.save_discipleship_form);
		main.createTrainingReport(trainingId);
		saveShowingOnePhoto(R.id.training_image_count, R.string.save_training_form);

		// The stored ministry 27 survives the save even though the settings name ministry 12.
		assertEquals(27, db.getOutreachReport(outreachId).getMinistryId());
		assertEquals(1, db.getOutreachReportImages("" + outreachId).size());
		assertEquals(27, db.getDiscipleshipReport(discipleshipId).getMinistryId());
		assertEquals(1, db.getDiscipleshipReportImages("" + discipleshipId).size());
		assertEquals(27, db.getTrainingReport(trainingId).getMinistryId());
		assertEquals(1, db.getTrainingReportImages("" + trainingId).size());
	}

	private void saveShowingOnePhoto(int imageCount, int saveLabel) throws Exception {
		Activity form = opened(main);
		// The one stored image blob is shown even though no images folder exists.
		assertEquals("Images: 1", Host.text(form, imageCount));
		tap(form, saveLabel);
		assertTrue(form.isFinishing());
	}

	@Test
	public void onOlderPlatformsTheChosenGalleryPhotoStaysWhole() throws Exception {
		File gallery = photo("gallery");
		byte[] original = Files.readAllBytes(gallery.toPath());
		// Registered under the authority "gallery", which the content URI below names.
		Robolectric.buildContentProvider(Gallery.class).create("gallery");
		int[][] forms = {{R.string.create_outreach_form, R.id.outreach_image_count},
				{R.string.create_discipleship_form, R.id.discipleship_image_count},
				{R.string.create_training_form, R.id.training_image_count}};
		for (int[] ids : forms) {
			tap(main, ids[0]);
			Activity form = opened(main);
			tap(form, R.string.add_image);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
			// The picked photo reaches the form on an API 18 device.
			int platform = Build.VERSION.SDK_INT;
			// The platform level is lowered only around the result call and restored in finally,
			// so later code and tests see the real level.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
			try {
				// onActivityResult is called directly with the picker's request code so that it
				// runs while the level is lowered.
				ReflectionHelpers.callInstanceMethod(form, "onActivityResult", ClassParameter.from(int.class, picker.requestCode),
						ClassParameter.from(int.class, Activity.RESULT_OK),
						ClassParameter.from(Intent.class, new Intent().setData(Uri.parse("content://gallery/images/1"))));
			} finally {
				ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", platform);
			}
			assertEquals("Images: 1", Host.text(form, ids[1]));
			// The picked gallery file keeps its bytes, so the form did not rewrite it in place.
			assertArrayEquals(original, Files.readAllBytes(gallery.toPath()));
		}
	}

	/** The gallery app of an older platform, which hands out the file path of its photo. */
	public static class Gallery extends Host.Profile {
		/**
		 * Only query is overridden; the other provider methods come from Host.Profile.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Whatever columns the caller asks for, the single row holds the path of the photo
			// that photo("gallery") wrote.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {new File(getContext().getCacheDir(), "gallery.jpg").getPath()});
			return cursor;
		}
	}
}
