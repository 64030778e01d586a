package org.alvedex.fieldreports;

/**
 * Pairs a project id with its description text. A project spinner shows each entry through
 * toString, so the description is what the user picks from.
 */
public class Projects {

	private int projectId;
	private String description;

	public void setProjectId(int newProjectId) {
		this.projectId = newProjectId;
	}

	public void setDescription(String newDescription) {
		this.description = newDescription;
	}

	public int getProjectId() {
		return this.projectId;
	}

	@Override
	public String toString() {
		return this.description;
	}
}
