/*
 * Factory for UserGroupSessionLocal; UserGroupSessionUtil's home builds a new instance on each
 * create.
 */
package model.ejb.session;

import javax.ejb.CreateException;

/**
 * Creates the user and group session of the DIF DB.
 */
public interface UserGroupSessionLocalHome {

	public UserGroupSessionLocal create() throws CreateException;
}
