/*
 * Handle to one group row. getData returns a copy, so changes reach the table only through
 * setData, and remove drops the row from the table.
 */
package model.interfaces;

import javax.ejb.EJBException;
import javax.ejb.RemoveException;

/**
 * A group row of the DIF DB.
 */
public interface GroupLocal {

	public GroupData getData();

	public String getDescription();

	public String getExternalId();

	public String getName();

	public Short getParentGroupId();

	public void remove() throws EJBException, RemoveException;

	public void setData(GroupData data);
}
