/*
 * Declares the group operations a directory backend must offer, with groups keyed by Short ids. It
 * covers lookups by id, name, parent and child, creation from an internal group with or without a
 * dn, update, removal and a deletion check. Every method declares LDAPOperationException, so
 * callers must handle directory failures on each call.
 */
package modules.identitymanager.interfaces;

import java.util.ArrayList;

import model.transferobjects.IMGroup;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

public interface GroupService {

	public void createBasedInInternalGroup(Short groupId, String dn)
			throws LDAPOperationException;

	public void createBasedInInternalGroup(Short groupId)
			throws LDAPOperationException;

	public Short getByUniqueIdentifier(Short groupId)
			throws LDAPOperationException;

	public void update(IMGroup aiGroup) throws LDAPOperationException;

	public void create(IMGroup aiGroup) throws LDAPOperationException;

	public IMGroup getById(Short groupId) throws LDAPOperationException;

	public ArrayList<IMGroup> getBaseGroups() throws LDAPOperationException;

	public ArrayList<IMGroup> getChildGroups(Short groupId)
			throws LDAPOperationException;

	public ArrayList<IMGroup> getByName(String name)
			throws LDAPOperationException;

	/**
	 * getParentGroups returns only the parent ids, while getChildGroups and getBaseGroups return
	 * whole IMGroup objects.
	 */
	public ArrayList<Short> getParentGroups(Short groupId)
			throws LDAPOperationException;

	public boolean groupExistsOnExternal(String basedInExternalGroupId)
			throws LDAPOperationException;

	public ArrayList<IMGroup> getAll() throws LDAPOperationException;

	public void remove(Short id) throws LDAPOperationException;

	/**
	 * canDelete is separate from remove, so a caller can ask first and then call remove with the
	 * same id.
	 */
	public boolean canDelete(Short id) throws LDAPOperationException;

	public ArrayList<IMGroup> getByNameAndParent(String groupName,
			Short parentGroupId) throws LDAPOperationException;

}
