/*
 * Checks report rules that need no server: the order and labels of the saved-report list, how a
 * report entry shortens its description and shows its date, how ImageList moves its index as
 * photos are removed, and that opening a database marked as schema version 55 keeps a training
 * report's evangelism materials count and leaves it at version 60.
 */
package org.alvedex.fieldreports;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {

	@Test
	public void reportsListNewestFirstAndLabelAudioWithoutOverview() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		OutreachReport spoken = new OutreachReport();
		spoken.setReportDate("2026-12-01");
		// The outreach report has audio and no written overview, so its list entry is labelled
		// Audio overview.
		spoken.setAudioOverview(new byte[] {1, 2});
		db.addOutreachReport(spoken);
		TrainingReport training = new TrainingReport();
		training.setReportDate("2026-12-10");
		training.setTrainingOverview("Evangelism course");
		db.addTrainingReport(training);
		PrayerReport prayer = new PrayerReport();
		prayer.setReportDate("2026-11-05");
		prayer.setPrayerContent("Safe travel");
		db.addPrayerReport(prayer);

		// The order follows the report dates across all report types, not the order of insertion:
		// the training report, added second, has the latest date and comes first.
		FieldReport[] reports = db.getReports();
		assertEquals(3, reports.length);
		assertEquals("10-Dec, Training, Evangelism course", reports[0].toString());
		assertEquals("01-Dec, Outreach, Audio overview", reports[1].toString());
		// ReportList hands this type number back to MainActivity when the entry is picked, so
		// outreach must stay 1.
		assertEquals(1, reports[1].getReportType());
		assertEquals("05-Nov, Prayer, Safe travel", reports[2].toString());
	}

	@Test
	public void reportEntryTrimsLongDescriptionsAndKeepsUnparsedDates() {
		FieldReport report = new FieldReport(RuntimeEnvironment.getApplication());
		report.setReportDate("2026-03-07");
		report.setReportType(3);
		report.setDescription("Forty two disciples met in the church hall");
		// The description has 42 characters, so only its first 30, ending at "the", are kept and
		// "..." is added; the date shows as day and short month.
		assertEquals("07-Mar, Discipleship, Forty two disciples met in the...", report.toString());
		// A date that can't be parsed is shown as it stands, and a description of exactly 30
		// characters is kept whole.
		report.setReportDate("March");
		report.setDescription("Exactly thirty characters long");
		assertEquals("March, Discipleship, Exactly thirty characters long", report.toString());
	}

	@Test
	public void removingTheLastImageWrapsToTheFirstAndTheOnlyOneClearsTheIndex() {
		ImageList images = new ImageList();
		images.add("a.jpg");
		images.add("b.jpg");
		images.add("c.jpg");
		images.setCurrentIndex(2);
		// Removing the last of three photos leaves two and moves the index to the first photo, not
		// to the new last one.
		images.remove();
		assertEquals(2, images.getCount());
		assertEquals(0, images.getCurrentIndex());
		images.remove();
		// Two more removals empty the list, and an empty list reports index -1.
		images.remove();
		assertEquals(-1, images.getCurrentIndex());
	}

	@Test
	public void upgradingADatabaseThatHasEvangelismMaterialsKeepsItsReports() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		TrainingReport training = new TrainingReport();
		training.setReportDate("2026-10-01");
		training.setEvangelismMaterials(4);
		db.addTrainingReport(training);
		// The same database as schema version 55 left it.
		SQLiteDatabase file = db.getWritableDatabase();
		// Marking the file as version 55 and closing it makes the next helper open it as an older
		// database and upgrade it.
		file.setVersion(55);
		file.close();

		DatabaseHelper upgraded = new DatabaseHelper(RuntimeEnvironment.getApplication());
		assertEquals(Integer.valueOf(4), upgraded.getTrainingReports().get(0).getEvangelismMaterials());
		assertEquals(60, upgraded.getReadableDatabase().getVersion());
	}
}
