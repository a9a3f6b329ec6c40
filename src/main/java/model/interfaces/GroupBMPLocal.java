/*
 * Adds the id and internal flag to the row view of GroupLocal, for the group services.
 */
package model.interfaces;

/**
 * A group row of the DIF DB as the directory services read it.
 */
public interface GroupBMPLocal extends GroupLocal {

	public Short getGroupId();

	public Boolean getInternal();
}
