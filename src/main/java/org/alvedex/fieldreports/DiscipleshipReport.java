/*
 * Holds one discipleship report as a plain data record, filled either field by field through the
 * setters or all at once from a database cursor row. The six count fields are boxed Integers, so a
 * count that was never entered stays null and is kept apart from a real zero. The cursor
 * constructor maps SQL NULL to null for those counts only, while it reads ids, date, coordinates,
 * name, overview text and audio bytes directly. The overview text comes from the column named
 * report_overview, not from a column matching the field name.
 */
package org.alvedex.fieldreports;

import android.database.Cursor;

public class DiscipleshipReport {

	/**
	 * Stays 0 after the no-argument constructor until setDiscipleshipReportId is called.
	 */
	int discipleshipReportId;
	String reportDate;
	/**
	 * Primitive doubles, so an absent position can only show up as a number such as 0.0, never as
	 * null.
	 */
	double gpsLatitude;
	double gpsLongitude;
	int ministryId;
	String leaderName;
	int projectId;
	/**
	 * Null means no value was entered, and the cursor constructor sets null when the column holds
	 * SQL NULL.
	 */
	Integer disciples;
	Integer baptisms;
	Integer christGroups;
	Integer biblesDistributed;
	Integer biblePortions;
	Integer discipleshipMaterials;
	String discipleshipOverview;
	/**
	 * The setter and getter pass this array by reference, so a caller that changes the array also
	 * changes this record.
	 */
	byte[] audioOverview;

	public DiscipleshipReport() {

	}

	// Initialize from a cursor
	public DiscipleshipReport(Cursor cursor) {
		
		// Each value is found by column name through getColumnIndex, so the cursor must already
		// sit on a row that has every column named here.
		this.discipleshipReportId = cursor.getInt(cursor
				.getColumnIndex("discipleship_report_id"));
		this.reportDate = cursor.getString(cursor
				.getColumnIndex("report_date"));
		this.gpsLatitude = cursor.getDouble(cursor.getColumnIndex("gps_latitude"));
		this.gpsLongitude = cursor.getDouble(cursor.getColumnIndex("gps_longitude"));
		this.ministryId = cursor.getInt(cursor
				.getColumnIndex("ministry_id"));
		this.leaderName = cursor.getString(cursor
				.getColumnIndex("leader_name"));
		this.projectId = cursor.getInt(cursor
				.getColumnIndex("project_id"));
		// isNull is checked first because getInt would turn a NULL cell into a plain int and lose
		// the difference between not entered and zero.
		if (cursor.isNull(cursor
				.getColumnIndex("disciples"))) {
			this.disciples = null;
		}
		else {
			this.disciples = cursor.getInt(cursor
					.getColumnIndex("disciples"));
		}
		if (cursor.isNull(cursor
				.getColumnIndex("baptisms"))) {
			this.baptisms = null;
		}
		else {
			this.baptisms = cursor.getInt(cursor
					.getColumnIndex("baptisms"));
		}
		if (cursor.isNull(cursor
				.getColumnIndex("christ_groups"))) {
			this.christGroups = null;
		}
		else {
			this.christGroups = cursor.getInt(cursor
					.getColumnIndex("christ_groups"));
		}
		if (cursor.isNull(cursor
				.getColumnIndex("bibles_distributed"))) {
			this.biblesDistributed = null;
		}
		else {
			this.biblesDistributed = cursor.getInt(cursor
					.getColumnIndex("bibles_distributed"));
		}
		if (cursor.isNull(cursor
				.getColumnIndex("bible_portions"))) {
			this.biblePortions = null;
		}
		else {
			this.biblePortions = cursor.getInt(cursor
					.getColumnIndex("bible_portions"));
		}
		if (cursor.isNull(cursor
				.getColumnIndex("discipleship_materials"))) {
			this.discipleshipMaterials = null;
		}
		else {
			this.discipleshipMaterials = cursor.getInt(cursor
					.getColumnIndex("discipleship_materials"));
		}
		// The field discipleshipOverview is filled from the report_overview column.
		this.discipleshipOverview = cursor.getString(cursor
				.getColumnIndex("report_overview"));
		// The audio is read as a blob with no null check, unlike the counts.
		this.audioOverview = cursor.getBlob(cursor.getColumnIndex("audio_overview"));
	}

	public void setDiscipleshipReportId(int newDiscipleshipReportId) {

		discipleshipReportId = newDiscipleshipReportId;
	}

	public void setReportDate(String newReportDate) {

		reportDate = newReportDate;
	}
	
	public void setGpsLatitude(double newGpsLatitude) {

		gpsLatitude = newGpsLatitude;
	}
	
	public void setGpsLongitude(double newGpsLongitude) {

		gpsLongitude = newGpsLongitude;
	}
	
	public double getGpsLatitude() {

		return gpsLatitude;
	}
	
	public double getGpsLongitude() {

		return gpsLongitude;
	}
	
	public void setMinistryId(int newMinistryId) {

		ministryId = newMinistryId;
	}

	public void setLeaderName(String newLeaderName) {

		leaderName = newLeaderName;
	}

	public void setProjectId(int newProjectId) {

		projectId = newProjectId;
	}

	public void setDiscipleshipOverview(String newDiscipleshipOverview) {

		discipleshipOverview = newDiscipleshipOverview;
	}

	/**
	 * The count setters take Integer, so passing null clears a count back to not entered.
	 */
	public void setDisciples(Integer newDisciples) {

		disciples = newDisciples;
	}

	public void setBaptisms(Integer newBaptisms) {

		baptisms = newBaptisms;
	}

	public void setChristGroups(Integer newChristGroups) {

		christGroups = newChristGroups;
	}

	public void setBiblesDistributed(Integer newBiblesDistributed) {

		biblesDistributed = newBiblesDistributed;
	}

	public void setBiblePortions(Integer newBiblePortions) {

		biblePortions = newBiblePortions;
	}

	public void setDiscipleshipMaterials(Integer newDiscipleshipMaterials) {

		discipleshipMaterials = newDiscipleshipMaterials;
	}

	public void setAudioOverview(byte[] newAudioOverview) {

		audioOverview = newAudioOverview;
	}

	public int getDiscipleshipReportId() {

		return discipleshipReportId;
	}

	public String getReportDate() {

		return reportDate;
	}
	
	public int getMinistryId() {

		return ministryId;
	}

	public String getLeaderName() {

		return leaderName;
	}

	public int getProjectId() {

		return projectId;
	}

	public String getDiscipleshipOverview() {

		return discipleshipOverview;
	}

	/**
	 * The count getters can return null, so a caller that unboxes one into an int must check for
	 * null first, or Java throws a NullPointerException.
	 */
	public Integer getDisciples() {

		return disciples;
	}

	public Integer getBaptisms() {

		return baptisms;
	}

	public Integer getChristGroups() {

		return christGroups;
	}

	public Integer getBiblesDistributed() {

		return biblesDistributed;
	}

	public Integer getBiblePortions() {

		return biblePortions;
	}

	public Integer getDiscipleshipMaterials() {

		return discipleshipMaterials;
	}

	public byte[] getAudioOverview() {

		return audioOverview;
	}

}
