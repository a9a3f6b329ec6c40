/*
 * Transfer object for a user. userId links it to its user row, and the user services fill the
 * other fields from the directory entry.
 */
package model.transferobjects;

/**
 * A user as the identity manager modules hand it to the framework.
 */
public class IMUser {

	private String email;
	private String loginname;
	private String name;
	private Long userId;

	public String getEmail() {
		return email;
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
