/*
 * Holds one ministry's numeric id and description as a plain settable record, with no check on
 * either value.
 */
package org.alvedex.fieldreports;

public class Ministries {

	private int ministryId;
	private String description;

	public void setMinistryId(int newMinistryId) {
		this.ministryId = newMinistryId;
	}

	public void setDescription(String newDescription) {
		this.description = newDescription;
	}

	public int getMinistryId() {
		return this.ministryId;
	}

	public String getDescription() {
		return this.description;
	}
}
