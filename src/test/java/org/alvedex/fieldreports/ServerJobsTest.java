/*
 * Drives MainActivity's server work against the reports server that Host starts, which prints one
 * line for each request it receives. setUp notes how many lines existed before launch, so received
 * returns what this test's launch and later actions sent; tests that check only a later action
 * move mark forward first. It covers the first-launch device post and download, refreshing the
 * control data, uploading each report type with its images, an upload that can't reach the server,
 * and processing downloaded countries in batches.
 */
package org.alvedex.fieldreports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	private MainActivity main;
	private DatabaseHelper db;
	/**
	 * Index into Host.stubLines where the requests of this test begin.
	 */
	private int mark;

	@Before
	public void setUp() throws Exception {
		Host.ready();
		// Taken before launch, so the first-launch requests count as received.
		mark = Host.stubLines.size();
		main = Host.launch().get();
		db = new DatabaseHelper(RuntimeEnvironment.getApplication());
	}

	private List<String> received() {
		// Host's reader thread keeps adding to the synchronized list; copying the sublist while
		// holding its lock keeps lines from arriving mid-copy.
		synchronized (Host.stubLines) {
			return new ArrayList<String>(Host.stubLines.subList(mark, Host.stubLines.size()));
		}
	}

	private static String[] names(Users[] users) {
		String[] names = new String[users.length];
		for (int x = 0; x < users.length; x++) {
			names[x] = users[x].getFullName();
		}
		return names;
	}

	@Test
	public void firstLaunchPostsDeviceAndDownloadsEveryCountry() {
		// The ANDROID_ID a1-b2 set by Host.ready reaches the server as A1B2, and with no ministry
		// chosen yet the ministry field is empty.
		assertEquals("deviceinfo device=A1B2 owner=Ann Owner version=1.2 ministry=", received().get(0));
		// On first launch the download asks for every country rather than one ministry.
		assertEquals("GetIDs countryid=all bytes=429", received().get(1));
		assertEquals(3, db.getMinistries().size());
		assertEquals("Kenya", db.getMinistries().get(0).getDescription());
		assertArrayEquals(new String[] {"Grace Wanjiru", "Peter Otieno"}, names(db.getUsers("12")));
		Projects[] projects = db.getProjects("12", "Select");
		assertEquals(3, projects.length);
		assertEquals("Nairobi Outreach", projects[1].toString());
	}

	@Test
	public void refreshDataClearsAndDownloadsAgain() throws Exception {
		// A ministry the server never sends, with a project, so the refresh only passes if stored
		// data is cleared before the download.
		db.updateMinistry("99", "Closed ministry");
		db.addMinistryProject("99", "501");
		// Only the refresh's own requests are checked, not those of launch.
		mark = Host.stubLines.size();

		// refreshData downloads on a new thread; serverWork waits for that thread to end.
		Host.serverWork(() -> main.refreshData(null));

		assertEquals("[GetIDs countryid=all bytes=429]", received().toString());
		assertEquals(3, db.getMinistriesCount());
		// Ministry 99 is gone, and its description comes back as an empty string.
		assertEquals("", db.getMinistryDescription(99));
	}

	@Test
	public void uploadSendsEveryReportWithItsImagesThenRefreshesTheMinistry() throws Exception {
		// With ministry 27 chosen, the refresh that ends the upload asks for that ministry instead
		// of all countries.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_ministry", "27").commit();
		long outreachId = db.addOutreachReport(outreach(new byte[] {1, 2, 3}));
		addOutreachImage(outreachId, new byte[] {9, 9, 9, 9});
		addOutreachImage(outreachId, new byte[] {8, 8});
		TrainingReport training = new TrainingReport();
		training.setReportDate("2026-12-02");
		training.setProjectId(601);
		training.setMinistryId(27);
		long trainingId = db.addTrainingReport(training);
		TrainingReportImages trainingImage = new TrainingReportImages();
		trainingImage.setTrainingReportId((int) trainingId);
		trainingImage.setFileContent(new byte[] {7});
		db.addTrainingReportImage(trainingImage);
		DiscipleshipReport discipleship = new DiscipleshipReport();
		discipleship.setReportDate("2026-12-03");
		discipleship.setProjectId(601);
		discipleship.setMinistryId(27);
		long discipleshipId = db.addDiscipleshipReport(discipleship);
		DiscipleshipReportImages discipleshipImage = new DiscipleshipReportImages();
		discipleshipImage.setDiscipleshipReportId((int) discipleshipId);
		discipleshipImage.setFileContent(new byte[] {6, 6, 6});
		db.addDiscipleshipReportImage(discipleshipImage);
		db.addPrayerReport(prayer());
		// An empty file in Documents/images; after a successful upload the whole folder is
		// expected to be deleted.
		File images = new File(Environment.getExternalStorageDirectory() + "/Documents/images");
		images.mkdirs();
		new File(images, "picture1.jpg").createNewFile();
		mark = Host.stubLines.size();

		Host.serverWork(() -> main.uploadReports(null));

		List<String> received = received();
		// Nine requests: each report followed by its own images, in the order outreach, training,
		// discipleship, prayer, and then the ministry refresh.
		assertEquals(9, received.size());
		assertTrue(received.get(0), received.get(0).matches("uploadoutreach device=A1B2 report=(\\d+) fields=15 audio_bytes=3"));
		// The report number the server saw for the outreach report, which both of its image
		// requests must repeat.
		String outreachReport = received.get(0).replaceAll(".*report=(\\d+).*", "$1");
		assertTrue(received.get(1).matches("uploadimages device=A1B2 type=Outreach report=" + outreachReport + " image=\\d+ bytes=4"));
		assertTrue(received.get(2).matches("uploadimages device=A1B2 type=Outreach report=" + outreachReport + " image=\\d+ bytes=2"));
		assertTrue(received.get(3).startsWith("uploadtraining device=A1B2"));
		assertTrue(received.get(4).matches("uploadimages device=A1B2 type=Training report=\\d+ image=\\d+ bytes=1"));
		assertTrue(received.get(5).startsWith("uploaddiscipleship device=A1B2"));
		assertTrue(received.get(6).matches("uploadimages device=A1B2 type=Discipleship report=\\d+ image=\\d+ bytes=3"));
		assertTrue(received.get(7).startsWith("uploadprayer device=A1B2"));
		assertTrue(received.get(8).startsWith("GetIDs countryid=27 "));
		// A successful upload removes the reports, their image rows and the images folder, and the
		// main screen's count drops to 0.
		assertEquals(0, db.getReportCount());
		assertEquals("0", Host.text(main, R.id.upload_count));
		assertFalse(images.exists());
		assertEquals(0, db.getOutreachReportImages("" + outreachId).size());
	}

	@Test
	public void uploadWithTheServerDownKeepsEveryReport() throws Exception {
		long outreachId = db.addOutreachReport(outreach(null));
		addOutreachImage(outreachId, new byte[] {5});
		db.addPrayerReport(prayer());
		String server = System.getProperty("fieldreports.server");
		// A loopback port the test expects to refuse connections, so every upload request fails.
		System.setProperty("fieldreports.server", "http://127.0.0.1:1");
		try {
			Host.serverWork(() -> main.uploadReports(null));
		} finally {
			// Restored even if the upload throws, so later tests reach the server again.
			System.setProperty("fieldreports.server", server);
		}
		// Nothing is removed when the server can't be reached: both reports, the outreach image
		// and the count of 2 remain.
		assertEquals(2, db.getReportCount());
		assertEquals(1, db.getOutreachReportImages("" + outreachId).size());
		assertEquals("2", Host.text(main, R.id.upload_count));
	}

	@Test
	public void controlRecordsArriveTenCountriesAtATime() throws Exception {
		JSONObject countries = new JSONObject();
		// Twelve countries with ids 100 to 111, each with no users and one project.
		for (int id = 100; id < 112; id++) {
			countries.put("" + id, new JSONObject("{\"Name\":\"Country " + id + "\",\"USERS\":{},\"PROJECTS\":{\"9" + id + "\":\"Project\"}}"));
		}
		set("countries", countries);
		set("progressIterator", countries.keys());
		set("recordCount", 12L);
		set("processedCount", 0L);

		// The fields stand as a download of 12 countries leaves them; the first call stores 10,
		// and 83 matches 10 of 12 as a percentage with the fraction dropped, then the second
		// stores the last 2 and reports 100.
		assertEquals(83, main.controlRecordsStatus());
		assertEquals(3 + 10, db.getMinistriesCount());
		assertEquals(100, main.controlRecordsStatus());
		assertEquals(3 + 12, db.getMinistriesCount());
	}

	private void set(String field, Object value) throws Exception {
		// MainActivity keeps the download progress in private fields, so they are set by
		// reflection.
		Field declared = MainActivity.class.getDeclaredField(field);
		declared.setAccessible(true);
		declared.set(main, value);
	}

	private static OutreachReport outreach(byte[] audio) {
		// An outreach report for ministry 27 and project 601; the audio may be null, as in the
		// test where the server is down.
		OutreachReport report = new OutreachReport();
		report.setReportDate("2026-12-01");
		report.setProjectId(601);
		report.setMinistryId(27);
		report.setHomesReached(12);
		report.setAudioOverview(audio);
		return report;
	}

	private void addOutreachImage(long reportId, byte[] content) {
		OutreachReportImages image = new OutreachReportImages();
		image.setOutreachReportId((int) reportId);
		image.setFileContent(content);
		db.addOutreachReportImage(image);
	}

	/**
	 * A prayer report for ministry 27, used as the last report type uploaded.
	 */
	private static PrayerReport prayer() {
		PrayerReport report = new PrayerReport();
		report.setReportDate("2026-12-04");
		report.setMinistryId(27);
		report.setPrayerContent("Rain for the harvest");
		return report;
	}
}
