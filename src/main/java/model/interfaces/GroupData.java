/*
 * Mutable bean for one group row; GroupUtil copies it field by field whenever it enters or leaves
 * the table.
 */
package model.interfaces;

/**
 * Value object of a group row of the DIF DB.
 */
public class GroupData {

	/**
	 * Boxed, so null means unset; readers compare with Boolean.TRUE.equals, which counts null as
	 * not a base group.
	 */
	private Boolean baseGroup;
	private String description;
	/**
	 * Holds the DN of the group's directory entry; the group services match it against search
	 * results as an LDAP name.
	 */
	private String externalId;
	private Short groupId;
	private Boolean internal;
	private String name;
	/**
	 * Null marks a group with no parent, which is where upward walks stop.
	 */
	private Short parentGroupId;

	public Boolean getBaseGroup() {
		return baseGroup;
	}

	public String getDescription() {
		return description;
	}

	public String getExternalId() {
		return externalId;
	}

	public Short getGroupId() {
		return groupId;
	}

	public Boolean getInternal() {
		return internal;
	}

	public String getName() {
		return name;
	}

	public Short getParentGroupId() {
		return parentGroupId;
	}

	public void setBaseGroup(Boolean baseGroup) {
		this.baseGroup = baseGroup;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setGroupId(Short groupId) {
		this.groupId = groupId;
	}

	public void setInternal(Boolean internal) {
		this.internal = internal;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setParentGroupId(Short parentGroupId) {
		this.parentGroupId = parentGroupId;
	}
}
