/*
 * Wraps a user id as the lookup key for findByPrimaryKey.
 */
package model.interfaces;

/**
 * Primary key of a user row of the DIF DB.
 */
public class UserPK {

	private Long userId;

	public UserPK(Long userId) {
		this.userId = userId;
	}

	public Long getUserId() {
		return userId;
	}
}
