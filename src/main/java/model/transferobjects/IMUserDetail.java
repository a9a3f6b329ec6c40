/*
 * Read-only pair whose key is a configured detail name; the user services map that name to an LDAP
 * attribute.
 */
package model.transferobjects;

/**
 * One detail of a user: its key and its value.
 */
public class IMUserDetail {

	private String key;
	private String value;

	public IMUserDetail(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
