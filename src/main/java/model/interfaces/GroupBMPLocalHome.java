/*
 * Creates and looks up group rows. GroupUtil's in-memory table implements it: it assigns an id on
 * create when the data has none, and throws ObjectNotFoundException for an unknown key.
 */
package model.interfaces;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

/**
 * Creates and finds the group rows of the DIF DB.
 */
public interface GroupBMPLocalHome {

	public GroupBMPLocal create(GroupBMPData data) throws CreateException;

	public Collection<GroupBMPLocal> findAll() throws FinderException;

	public GroupBMPLocal findByPrimaryKey(GroupPK pk) throws FinderException;
}
