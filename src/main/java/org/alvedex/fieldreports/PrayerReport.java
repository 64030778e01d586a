/*
 * Holds one prayer report: an id, a date string, GPS coordinates, a ministry id, a leader name, a
 * praise integer and free text. Instances are either built empty and filled through setters, or
 * read straight from a database cursor row.
 */
package org.alvedex.fieldreports;

import android.database.Cursor;

public class PrayerReport {
	int prayerReportId;
	String reportDate;
	double gpsLatitude;
	double gpsLongitude;
	int ministryId;
	String leaderName;
	int prayerPraise;
	String prayerContent;

	public PrayerReport() {
	}

	/**
	 * Reads the row the cursor currently points at and does not move it, so the caller must
	 * position the cursor first. Each column is found by name with getColumnIndex, which returns
	 * -1 when that name is not in the query.
	 */
	public PrayerReport(Cursor c) {
		this.prayerReportId = c.getInt(c.getColumnIndex("prayer_report_id"));
		this.reportDate = c.getString(c.getColumnIndex("report_date"));
		this.gpsLatitude = c.getDouble(c.getColumnIndex("gps_latitude"));
		this.gpsLongitude = c.getDouble(c.getColumnIndex("gps_longitude"));
		this.ministryId = c.getInt(c.getColumnIndex("ministry_id"));
		this.leaderName = c.getString(c.getColumnIndex("leader_name"));
		// Every numeric field is a primitive, so a NULL column can't be told apart from the value
		// getInt or getDouble returns.
		this.prayerPraise = c.getInt(c.getColumnIndex("prayer_praise"));
		// The text comes from the column named content.
		this.prayerContent = c.getString(c.getColumnIndex("content"));
	}

	public void setPrayerReportId(int newPrayerReportId) {
		prayerReportId = newPrayerReportId;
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

	public void setPrayerContent(String newPrayerContent) {
		prayerContent = newPrayerContent;
	}

	public void setPrayerPraise(int newPrayerPraise) {
		prayerPraise = newPrayerPraise;
	}
	
	public int getPrayerReportId() {
		return prayerReportId;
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

	public String getPrayerContent() {
		return prayerContent;
	}

	public int getPrayerPraise() {
		return prayerPraise;
	}
}
