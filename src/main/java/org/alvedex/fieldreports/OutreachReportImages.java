/*
 * Pairs one image's bytes with its own image id and the id of the outreach report it belongs to,
 * as a plain settable record.
 */
package org.alvedex.fieldreports;

public class OutreachReportImages {

	int outreachReportId;
	int outreachReportImageId;
	/**
	 * Held by reference, so a caller that changes the array after setFileContent also changes this
	 * record.
	 */
	byte[] fileContent;
	
	public int getOutreachReportImageId()
	{
		return outreachReportImageId;
	}
	
	public int getOutreachReportId()
	{
		return outreachReportId;
	}

	public byte[] getFileContent()
	{
		return fileContent;
	}
	
	public void setOutreachReportImageId(int newOutreachReportImageId)
	{
		outreachReportImageId = newOutreachReportImageId;
	}
	
	public void setOutreachReportId(int newOutreachReportId)
	{
		outreachReportId = newOutreachReportId;
	}

	public void setFileContent(byte[] newFileContent)
	{
		fileContent = newFileContent;
	}
}
