/*
 * Pairs one image's bytes with its own image id and the id of the discipleship report it belongs
 * to, as a plain settable record.
 */
package org.alvedex.fieldreports;

public class DiscipleshipReportImages {

	int discipleshipReportId;
	int discipleshipReportImageId;
	/**
	 * Held by reference, so a caller that changes the array after setFileContent also changes this
	 * record.
	 */
	byte[] fileContent;
	
	public int getDiscipleshipReportImageId()
	{
		return discipleshipReportImageId;
	}
	
	public int getDiscipleshipReportId()
	{
		return discipleshipReportId;
	}

	public byte[] getFileContent()
	{
		return fileContent;
	}
	
	public void setDiscipleshipReportImageId(int newDiscipleshipReportImageId)
	{
		discipleshipReportImageId = newDiscipleshipReportImageId;
	}
	
	public void setDiscipleshipReportId(int newDiscipleshipReportId)
	{
		discipleshipReportId = newDiscipleshipReportId;
	}

	public void setFileContent(byte[] newFileContent)
	{
		fileContent = newFileContent;
	}
}
