/*
 * Summarises one report of any type as a single line for display. The setters fill in the
 * description, id, date and a numeric type, and toString renders them as date, type name and
 * description, using the Context kept from construction to look up the type names.
 */
package org.alvedex.fieldreports;

import android.annotation.SuppressLint;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FieldReport {

	/**
	 * Must be set before toString runs, because toString calls length() on it.
	 */
	private String description;
	private int id;
	private String reportDate;
	private int reportType;
	Context c;

	public FieldReport(Context context) {
		// Kept only so toString can read string resources for the report type names.
		c = context;
	}

	public void setDescription(String newDescription) {
		description = newDescription;
	}

	public void setId(int newId) {
		id = newId;
	}

	public void setReportDate(String newReportDate) {
		reportDate = newReportDate;
	}

	public void setReportType(int newReportType) {
		reportType = newReportType;
	}

	public String getDescription() {
		return description;
	}

	public int getId() {
		return id;
	}

	public String getReportDate() {
		return reportDate;
	}

	public int getReportType() {
		return reportType;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public String toString() {

		// Reformat the date
		String displayDate;
		// A stored yyyy-MM-dd value is shown as day and short month name (dd-MMM); if parsing
		// fails, the raw stored string is shown unchanged.
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date date = formatter.parse(reportDate);

			SimpleDateFormat displayFormatter = new SimpleDateFormat("dd-MMM");
			displayDate = displayFormatter.format(date);
		} catch (Exception e) {
			displayDate = reportDate;
		}

		// Convert the report type to text
		String reportTypeDescription = "";
		// Types 1 to 4 map to the four report names; any other value leaves the name empty, which
		// gives a line with two commas and nothing between them.
		switch (reportType) {
		case 1:
			reportTypeDescription = c.getString(R.string.outreach_report);
			break;
		case 2:
			reportTypeDescription = c.getString(R.string.training_report);
			break;
		case 3:
			reportTypeDescription = c.getString(R.string.discipleship_report);
			break;
		case 4:
			reportTypeDescription = c.getString(R.string.prayer_report);
			break;
		}

		// Trim the description if needed
		String reportDescription = description;
		// A 45-character description becomes its first 30 characters plus "...", 33 characters in
		// all, and one of 30 characters or fewer is kept whole.
		if (reportDescription.length() > 30) {
			reportDescription = reportDescription.substring(0, 30) + "...";
		}

		// Output the three fields separated by commas
		return displayDate + ", " + reportTypeDescription + ", "
				+ reportDescription;
	}
}
