/*
 * Holds one training report row: date, GPS position, ministry and project ids, leader name, and
 * six optional counts of people trained and materials given for evangelism, discipleship and
 * prayer. It also holds a text overview and an audio overview as raw bytes. Objects come either
 * from the no-argument constructor plus setters, or from the current row of a database cursor. The
 * six counts are Integer rather than int, so a missing value stays null instead of becoming a
 * number.
 */
package org.alvedex.fieldreports;

import android.database.Cursor;

public class TrainingReport {
	int trainingReportId;
	String reportDate;
	double gpsLatitude;
	double gpsLongitude;
	int ministryId;
	String leaderName;
	int projectId;
	/**
	 * Null here means the database column was NULL, which is kept apart from a real count of 0.
	 * Anyone unboxing these getters must check for null first.
	 */
	Integer evangelismTrained;
	Integer discipleshipTrained;
	Integer prayerTrained;
	Integer evangelismMaterials;
	Integer discipleshipMaterials;
	Integer prayerMaterials;
	String trainingOverview;
	byte[] audioOverview;

	public TrainingReport() {
	}

	/**
	 * Reads the cursor's current row without moving it. Each value is found by column name through
	 * getColumnIndex.
	 */
	public TrainingReport(Cursor c) {
		this.trainingReportId = c.getInt(c
				.getColumnIndex("training_report_id"));
		this.reportDate = c.getString(c.getColumnIndex("report_date"));
		this.gpsLatitude = c.getDouble(c.getColumnIndex("gps_latitude"));
		this.gpsLongitude = c.getDouble(c.getColumnIndex("gps_longitude"));
		this.ministryId = c.getInt(c.getColumnIndex("ministry_id"));
		this.leaderName = c.getString(c.getColumnIndex("leader_name"));
		// projectId and ministryId are plain ints, so a NULL in those columns can't be told apart
		// from whatever value getInt returns.
		this.projectId = c.getInt(c.getColumnIndex("project_id"));
		// The isNull check is needed because getInt returns a primitive and can't express NULL.
		// For example, a row with evangelism_trained NULL gives evangelismTrained null, while a
		// stored 0 gives 0.
		if (c.isNull(c.getColumnIndex("evangelism_trained"))) {
			this.evangelismTrained = null;
		} else {
			this.evangelismTrained = c.getInt(c.getColumnIndex("evangelism_trained"));
		}
		if (c.isNull(c.getColumnIndex("discipleship_trained"))) {
			this.discipleshipTrained = null;
		} else {
			this.discipleshipTrained = c.getInt(c.getColumnIndex("discipleship_trained"));
		}
		if (c.isNull(c.getColumnIndex("prayer_trained"))) {
			this.prayerTrained = null;
		} else {
			this.prayerTrained = c.getInt(c.getColumnIndex("prayer_trained"));
		}
		if (c.isNull(c.getColumnIndex("evangelism_materials"))) {
			this.evangelismMaterials = null;
		} else {
			this.evangelismMaterials = c.getInt(c.getColumnIndex("evangelism_materials"));
		}
		if (c.isNull(c.getColumnIndex("discipleship_materials"))) {
			this.discipleshipMaterials = null;
		} else {
			this.discipleshipMaterials = c.getInt(c.getColumnIndex("discipleship_materials"));
		}
		if (c.isNull(c.getColumnIndex("prayer_materials"))) {
			this.prayerMaterials = null;
		} else {
			this.prayerMaterials = c.getInt(c.getColumnIndex("prayer_materials"));
		}
		// The overview text is read from the report_overview column.
		this.trainingOverview = c.getString(c.getColumnIndex("report_overview"));
		// getBlob gives the audio column's bytes as a byte array, so audioOverview holds the raw
		// stored content.
		this.audioOverview = c.getBlob(c.getColumnIndex("audio_overview"));
	}

	public void setTrainingReportId(int newTrainingReportId) {
		trainingReportId = newTrainingReportId;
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
	
	public void setTrainingOverview(String newTrainingOverview) {
		trainingOverview = newTrainingOverview;
	}

	public void setEvangelismTrained(Integer newEvangelismTrained) {
		evangelismTrained = newEvangelismTrained;
	}

	public void setDiscipleshipTrained(Integer newDiscipleshipTrained) {
		discipleshipTrained = newDiscipleshipTrained;
	}

	public void setPrayerTrained(Integer newPrayerTrained) {
		prayerTrained = newPrayerTrained;
	}
	
	public void setEvangelismMaterials(Integer newEvangelismMaterials) {
		evangelismMaterials = newEvangelismMaterials;
	}

	public void setDiscipleshipMaterials(Integer newDiscipleshipMaterials) {
		discipleshipMaterials = newDiscipleshipMaterials;
	}

	public void setPrayerMaterials(Integer newPrayerMaterials) {
		prayerMaterials = newPrayerMaterials;
	}

	public void setAudioOverview(byte[] newAudioOverview) {
		audioOverview = newAudioOverview;
	}
	
	public int getTrainingReportId() {
		return trainingReportId;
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
	
	public String getTrainingOverview() {
		return trainingOverview;
	}

	public Integer getEvangelismTrained() {
		return evangelismTrained;
	}

	public Integer getDiscipleshipTrained() {
		return discipleshipTrained;
	}

	public Integer getPrayerTrained() {
		return prayerTrained;
	}

	public Integer getEvangelismMaterials() {
		return evangelismMaterials;
	}

	public Integer getDiscipleshipMaterials() {
		return discipleshipMaterials;
	}

	public Integer getPrayerMaterials() {
		return prayerMaterials;
	}

	/**
	 * Returns the stored array itself, so changes made to it alter this object's audio content.
	 */
	public byte[] getAudioOverview() {
		return audioOverview;
	}
}
