/*
 * Checks MainActivity's export button against a card folder that the test itself creates. With the
 * folder present, the database file copied there must hold a prayer report stored just before the
 * click; with no folder, the screen shows the error and stays open. setUp prepares the host's
 * device and server stub, then launches the main screen, and removeCard undoes the folders after
 * each test.
 */
package org.alvedex.fieldreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

	/** The SD card is the device's part: the run makes its folder where exportReports writes. */
	private static final File CARD = new File("/storage/extSdCard");
	private static final File COPY = new File(CARD, "ehcandroiddb.db");
	/**
	 * Read when the test instance is built, before any test creates CARD, so removeCard deletes
	 * /storage only when this run created it.
	 */
	private final boolean storageExisted = CARD.getParentFile().exists();
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Host.ready();
		main = Host.launch().get();
	}

	@After
	public void removeCard() {
		COPY.delete();
		CARD.delete();
		if (!storageExisted) {
			CARD.getParentFile().delete();
		}
	}

	@Test
	public void exportCopiesTheDatabaseWithItsReportsToTheCard() {
		// An existing folder passes through isDirectory, since mkdirs returns false for a folder
		// that is already there.
		assertTrue(CARD.isDirectory() || CARD.mkdirs());
		PrayerReport report = new PrayerReport();
		report.setReportDate("2026-12-17");
		report.setMinistryId(12);
		report.setPrayerContent("Pray for the team");
		new DatabaseHelper(RuntimeEnvironment.getApplication()).addPrayerReport(report);

		main.findViewById(R.id.export_forms_button).performClick();

		assertEquals("Data successfully transferred to the SD Card", Host.text(main, R.id.results));
		// Reading the stored row back from the card copy shows that the file written there holds
		// the report data, not just an empty database.
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(COPY.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor rows = copy.rawQuery("select content from prayer_reports", null);
		assertTrue(rows.moveToFirst());
		assertEquals("Pray for the team", rows.getString(0));
		rows.close();
		copy.close();
	}

	@Test
	public void exportWithoutTheCardShowsTheError() {
		// Each test starts without the folder because removeCard deletes it after every test.
		assertFalse(CARD.exists());
		main.findViewById(R.id.export_forms_button).performClick();
		assertEquals("Error exporting the data to the SD Card", Host.text(main, R.id.results));
		assertFalse(main.isFinishing());
	}
}
