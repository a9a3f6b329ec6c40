/*
 * Handle to one user row: getData returns a copy, setData replaces the stored row, and remove
 * deletes it.
 */
package model.interfaces;

import javax.ejb.EJBException;
import javax.ejb.RemoveException;

/**
 * A user row of the DIF DB.
 */
public interface UserLocal {

	public UserData getData();

	public void remove() throws EJBException, RemoveException;

	public void setData(UserData data);
}
