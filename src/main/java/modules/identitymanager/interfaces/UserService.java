/*
 * Declares the user operations a directory backend must offer. Users are keyed by Long ids and
 * linked to groups by Short ids. Details are String key and value pairs passed singly or as a
 * HashMap. Users can be found by id, login name, email, details or a group and name filter ordered
 * by an OrderByClause. Every method declares LDAPOperationException.
 */
package modules.identitymanager.interfaces;

import java.util.ArrayList;
import java.util.HashMap;

import model.transferobjects.IMUser;
import model.transferobjects.IMUserDetail;
import model.transferobjects.IMUserIterator;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

import util.sql.OrderByClause;

public interface UserService {

	public void addGroup(Short groupId, Long userId)
			throws LDAPOperationException;

	/**
	 * Returns an IMUserIterator rather than a list, so callers step through all users with that
	 * iterator type.
	 */
	public IMUserIterator getAll() throws LDAPOperationException;

	public void createBasedInInternalUser(Long userId)
			throws LDAPOperationException;

	public void createDetails(Long userId, HashMap<String, String> details)
			throws LDAPOperationException;

	public void remove(Long userId) throws LDAPOperationException;

	public IMUser create(IMUser user, String password)
			throws LDAPOperationException;

	/**
	 * changeDetail and updateDetail take the same user id, key and value; createDetails sets many
	 * keys at once from a map.
	 */
	public void changeDetail(Long userId, String detailKey, String detailValue)
			throws LDAPOperationException;

	public IMUser getByLoginnameAndPassword(String loginname, String password)
			throws LDAPOperationException;

	public String getUserPassword(Long userId) throws LDAPOperationException;

	/**
	 * Returns an int total for the given group and name filter; the sort column is passed along
	 * with the filter.
	 */
	public int count(Short groupId, String userName, String columnNameToSort)
			throws LDAPOperationException;

	public ArrayList<IMUser> getByGroupIdAndUserAndLogin(Short groupId,
			String userName, String loginname, OrderByClause orderBy)
			throws LDAPOperationException;

	public ArrayList<IMUser> getUsersByEmail(String email)
			throws LDAPOperationException;

	public void removeGroup(Short groupId, Long userId)
			throws LDAPOperationException;

	/**
	 * Returns a Boolean wrapper, whereas getByLoginnameAndPassword returns the matching IMUser for
	 * the same login name and password.
	 */
	public Boolean canAuthenticateOnExternalSystem(String loginname,
			String password) throws LDAPOperationException;

	public IMUser createBasedInExternalUser(String loginname, Short groupId)
			throws LDAPOperationException;

	public IMUser getByLoginname(String loginname)
			throws LDAPOperationException;

	public void updateDetail(Long userId, String detailKey, String detailValue)
			throws LDAPOperationException;

	public void updatePassword(Long userId, String password)
			throws LDAPOperationException;

	public ArrayList<Short> getGroups(Long userId)
			throws LDAPOperationException;

	public ArrayList<IMUserDetail> getDetails(Long userId)
			throws LDAPOperationException;

	public void update(IMUser aiUser) throws LDAPOperationException;

	public IMUser getById(Long id) throws LDAPOperationException;

	public ArrayList<IMUser> getByDetails(HashMap<String, String> details)
			throws LDAPOperationException;

}
