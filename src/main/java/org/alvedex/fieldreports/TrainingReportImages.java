/*
 * Holds one image tied to a training report: its own id, the owning report's id and the raw file
 * bytes, all set and read through plain accessors.
 */
package org.alvedex.fieldreports;

public class TrainingReportImages {

	int trainingReportImageId;
	int trainingReportId;
	byte[] fileContent;

	public int getTrainingReportImageId() {
		return trainingReportImageId;
	}

	public int getTrainingReportId() {
		return trainingReportId;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	public void setTrainingReportImageId(int newTrainingReportImageId) {
		trainingReportImageId = newTrainingReportImageId;
	}

	public void setTrainingReportId(int newTrainingReportId) {
		trainingReportId = newTrainingReportId;
	}

	public void setFileContent(byte[] newFileContent) {
		fileContent = newFileContent;
	}
	
}
