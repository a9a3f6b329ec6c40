/*
 * Wraps a group id as the lookup key for findByPrimaryKey; null is not rejected here.
 */
package model.interfaces;

/**
 * Primary key of a group row of the DIF DB.
 */
public class GroupPK {

	private Short groupId;

	public GroupPK(Short groupId) {
		this.groupId = groupId;
	}

	public Short getGroupId() {
		return groupId;
	}
}
