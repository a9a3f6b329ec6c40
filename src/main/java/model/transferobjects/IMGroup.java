/*
 * Transfer object for a group, ordered by name so that sorted collections list groups by name.
 */
package model.transferobjects;

/**
 * A group as the identity manager modules hand it to the framework, in natural order by name.
 */
public class IMGroup implements Comparable<IMGroup> {

	private String description;
	private Short groupId;
	private Boolean internal;
	private String name;
	private Short parentGroupId;

	@Override
	public int compareTo(IMGroup other) {
		// String.valueOf turns a null name into "null", so an unnamed group sorts as that text
		// instead of throwing. The order is case-sensitive, so "Zeta" comes before "alpha".
		return String.valueOf(name).compareTo(String.valueOf(other.name));
	}

	public String getDescription() {
		return description;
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

	public void setDescription(String description) {
		this.description = description;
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
