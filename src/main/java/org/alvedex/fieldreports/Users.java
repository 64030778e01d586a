package org.alvedex.fieldreports;

/**
 * Pairs a user id with the user's full name.
 */
public class Users {

	private int userId;
	private String fullName;

	public void setUserId(int newUserId) {
		this.userId = newUserId;
	}

	public void setFullName(String newFullName) {
		this.fullName = newFullName;
	}

	public String getFullName() {
		return this.fullName;
	}
}
