/*
 * Provides the group operations that need only the group rows, leaving the directory-specific ones
 * to each backend's subclass. Rows are read through GroupBMPUtil or GroupUtil, which return the
 * same table. findByExternalId links a directory entry back to its row by DN, and
 * UserServiceMasterImpl uses it to turn group search results into group ids. Checked lookup and
 * naming failures are rethrown as LDAPOperationException.
 */
package modules.identitymanager.implementation.masterimpl;

import java.util.ArrayList;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;

import model.ejb.session.UserGroupSessionLocal;
import model.ejb.session.UserGroupSessionUtil;
import model.interfaces.GroupBMPLocal;
import model.interfaces.GroupBMPUtil;
import model.interfaces.GroupData;
import model.interfaces.GroupLocal;
import model.interfaces.GroupPK;
import model.interfaces.GroupUtil;

import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.interfaces.GroupService;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

/**
 * What the group services of every backend share: the DIF DB row of a directory entry, and the
 * group queries that need the DIF DB alone.
 */
public abstract class GroupServiceMasterImpl implements GroupService {

	/**
	 * A group can be deleted when writes are allowed and it has no sub groups.
	 * 
	 * @see modules.identitymanager.interfaces.GroupService#canDelete(java.lang.Short)
	 */
	@Override
	public boolean canDelete(Short id) throws LDAPOperationException {
		// Only the exact text FALSE allows writes; any other value, including null or lower-case
		// false, counts as read only and refuses the delete.
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			return false;
		}
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			// Any direct child row blocks the delete; deeper descendants need no check, because a
			// child already blocks it.
			return usrLocal.getSubGroupsIncluded(id).isEmpty();
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * The DIF DB row whose external id names the same directory entry as dn. The DNs are
	 * compared as LDAP names, so case and spacing do not matter.
	 * 
	 * @return the row, or null when there is none
	 */
	protected static GroupBMPLocal findByExternalId(String dn) throws NamingException, FinderException {
		// Both sides are parsed as LdapName, so cn=Staff,ou=groups equals CN=staff, OU=groups. A
		// malformed dn or stored externalId throws InvalidNameException, which is a
		// NamingException.
		LdapName name = new LdapName(dn);
		for (GroupBMPLocal group : GroupBMPUtil.getLocalHome().findAll()) {
			// Returns the first matching row in id order; rows without an external id are skipped.
			if (group.getExternalId() != null && name.equals(new LdapName(group.getExternalId()))) {
				return group;
			}
		}
		return null;
	}

	/**
	 * @return the id of the stored group, or null when there is none
	 * @see modules.identitymanager.interfaces.GroupService#getByUniqueIdentifier(java.lang.Short)
	 */
	@Override
	public Short getByUniqueIdentifier(Short groupId) throws LDAPOperationException {
		try {
			// The lookup confirms the row exists; the id returned is the one asked for.
			return GroupBMPUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId)).getGroupId();
		} catch (ObjectNotFoundException e) {
			// A missing row is an expected answer here, so it yields null instead of an error.
			return null;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * @return the ids of the group's parents up to its base group, nearest first
	 * @see modules.identitymanager.interfaces.GroupService#getParentGroups(java.lang.Short)
	 */
	@Override
	public ArrayList<Short> getParentGroups(Short groupId) throws LDAPOperationException {
		ArrayList<Short> parents = new ArrayList<Short>();
		try {
			GroupData group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId)).getData();
			// For rows 5→3→1 with only 1 flagged, starting at 5 gives [3, 1]. Each parent id is
			// added before the walk moves to it, so the base group is included and the start group
			// is not. Starting at a base group or at a root gives an empty list.
			while (!Boolean.TRUE.equals(group.getBaseGroup()) && group.getParentGroupId() != null) {
				parents.add(group.getParentGroupId());
				GroupLocal parent = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(group.getParentGroupId()));
				group = parent.getData();
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
		return parents;
	}
}
