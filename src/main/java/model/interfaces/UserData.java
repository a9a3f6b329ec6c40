/*
 * Mutable bean for one user row; UserUtil copies it field by field on entry to and exit from the
 * table.
 */
package model.interfaces;

/**
 * Value object of a user row of the DIF DB.
 */
public class UserData {

	private String email;
	/**
	 * Holds the DN of the user's directory entry; null means the user has no entry, and lookups by
	 * DN skip such rows.
	 */
	private String externalId;
	private String loginname;
	private String name;
	private Long userId;

	public String getEmail() {
		return email;
	}

	public String getExternalId() {
		return externalId;
	}

	public String getLoginname() {
		return loginname;
	}

	public String getName() {
		return name;
	}

	public Long getUserId() {
		return userId;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setLoginname(String loginname) {
		this.loginname = loginname;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
