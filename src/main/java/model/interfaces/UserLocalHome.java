/*
 * Creates and finds user rows. UserUtil's in-memory table implements it: new rows get the next id,
 * and an unknown login or id throws ObjectNotFoundException.
 */
package model.interfaces;

import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

/**
 * Creates and finds the user rows of the DIF DB.
 */
public interface UserLocalHome {

	public UserLocal create(UserData data) throws CreateException;

	public Collection<UserLocal> findAll() throws FinderException;

	public UserLocal findByLoginname(String loginname) throws FinderException;

	public UserLocal findByPrimaryKey(UserPK pk) throws FinderException;
}
