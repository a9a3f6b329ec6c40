/*
 * Lookup-only home for group rows, served by the same GroupUtil table.
 */
package model.interfaces;

import javax.ejb.FinderException;

/**
 * Finds the group rows of the DIF DB.
 */
public interface GroupLocalHome {

	public GroupLocal findByPrimaryKey(GroupPK pk) throws FinderException;
}
