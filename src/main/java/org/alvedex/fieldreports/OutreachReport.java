/*
 * Holds one outreach report as a plain data record, filled through the setters or all at once from
 * a database cursor row. The five count fields are boxed Integers, so a count that was never
 * entered stays null and is kept apart from zero. The cursor constructor maps SQL NULL to null
 * only for those counts and reads the other columns directly, taking the overview text from the
 * report_overview column.
 */
package org.alvedex.fieldreports;

import android.database.Cursor;

public class OutreachReport {

	/**
	 * Stays 0 after the no-argument constructor until setOutreachReportId is called.
	 */
	int outreachReportId;
	String reportDate;
	/**
	 * Primitive doubles, so an absent position can only appear as a number, never as null.
	 */
	double gpsLatitude;
	double gpsLongitude;
	int ministryId;
	String leaderName;
	int projectId;
	/**
	 * Null means not entered, and the cursor constructor sets null when the column holds SQL NULL.
	 */
	Integer homesReached;
	Integer literatureDistributed;
	Integer churchesParticipated;
	Integer volunteersParticipated;
	Integer positiveResponses;
	/**
	 * Starts as an empty string, so a record built with the no-argument constructor returns ""
	 * rather than null; the cursor constructor replaces it with the column value.
	 */
	String outreachOverview = "";
	/**
	 * The setter and getter pass this array by reference, without copying it.
	 */
	byte[] audioOverview;

	public OutreachReport() {

	}

	// Initialize from a cursor
	public OutreachReport(Cursor cursor) {
		
		// Columns are found by name, so the cursor must already sit on a row that has every column
		// named here.
		outreachReportId = cursor.getInt(cursor
				.getColumnIndex("outreach_report_id"));
		reportDate = cursor.getString(cursor
				.getColumnIndex("report_date"));
		gpsLatitude = cursor.getDouble(cursor.getColumnIndex("gps_latitude"));
		gpsLongitude = cursor.getDouble(cursor.getColumnIndex("gps_longitude"));
		ministryId = cursor.getInt(cursor
				.getColumnIndex("ministry_id"));
		leaderName = cursor.getString(cursor
				.getColumnIndex("leader_name"));
		projectId = cursor.getInt(cursor
				.getColumnIndex("project_id"));
		// isNull is checked before getInt, because getInt would turn a NULL cell into a plain int
		// and lose the difference between not entered and zero.
		if (cursor.isNull(cursor
				.getColumnIndex("homes_reached"))) {
			homesReached = null;
		}
		else {
			homesReached = cursor.getInt(cursor
					.getColumnIndex("homes_reached"));
		}
		if (cursor.isNull(cursor
				.getColumnIndex("literature_distributed"))) {
			literatureDistributed = null;
		}
		else {
			literatureDistributed = cursor.getInt(cursor
					.getColumnIndex("literature_distributed"));
		}
		if (cursor.isNull(cursor
				.getColumnIndex("churches_participated"))) {
			churchesParticipated = null;
		}
		else {
			churchesParticipated = cursor.getInt(cursor
					.getColumnIndex("churches_participated"));
		}
		if (cursor.isNull(cursor
				.getColumnIndex("volunteers_participated"))) {
			volunteersParticipated = null;
		}
		else {
			volunteersParticipated = cursor.getInt(cursor
					.getColumnIndex("volunteers_participated"));
		}
		if (cursor.isNull(cursor
				.getColumnIndex("positive_responses"))) {
			positiveResponses = null;
		}
		else {
			positiveResponses = cursor.getInt(cursor
					.getColumnIndex("positive_responses"));
		}
		// Read from report_overview with no null check, so this can overwrite the empty-string
		// default with null.
		outreachOverview = cursor.getString(cursor
				.getColumnIndex("report_overview"));
		audioOverview = cursor.getBlob(cursor.getColumnIndex("audio_overview"));
	}

	public void setOutreachReportId(int newOutreachReportId) {

		outreachReportId = newOutreachReportId;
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
	
	public void setMinistryId(int newministryId) {

		ministryId = newministryId;
	}

	public void setLeaderName(String newLeaderName) {

		leaderName = newLeaderName;
	}

	public void setProjectId(int newProjectId) {

		projectId = newProjectId;
	}

	public void setOutreachOverview(String newOutreachOverview) {

		outreachOverview = newOutreachOverview;
	}

	/**
	 * The count setters take Integer, so passing null marks a count as not entered.
	 */
	public void setHomesReached(Integer newHomesReached) {

		homesReached = newHomesReached;
	}
	
	public void setLiteratureDistributed(Integer newLiteratureDistributed) {

		literatureDistributed = newLiteratureDistributed;
	}
	
	public void setChurchesParticipated(Integer newChurchesParticipated) {

		churchesParticipated = newChurchesParticipated;
	}
	
	public void setVolunteersParticipated(Integer newVolunteersParticipated) {

		volunteersParticipated = newVolunteersParticipated;
	}
	
	public void setPositiveResponses(Integer newPositiveResponses) {

		positiveResponses = newPositiveResponses;
	}
	
	public void setAudioOverview(byte[] newAudioOverview) {

		audioOverview = newAudioOverview;
	}
	
	public int getOutreachReportId() {

		return outreachReportId;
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

	public String getOutreachOverview() {

		return outreachOverview;
	}

	/**
	 * The count getters can return null, so a caller must check for null before unboxing one into
	 * an int.
	 */
	public Integer getHomesReached() {

		return homesReached;
	}

	public Integer getLiteratureDistributed() {

		return literatureDistributed;
	}
	
	public Integer getChurchesParticipated() {

		return churchesParticipated;
	}
	
	public Integer getVolunteersParticipated() {

		return volunteersParticipated;
	}
	
	public Integer getPositiveResponses() {

		return positiveResponses;
	}
	
	
	public byte[] getAudioOverview() {

		return audioOverview;
	}

}
