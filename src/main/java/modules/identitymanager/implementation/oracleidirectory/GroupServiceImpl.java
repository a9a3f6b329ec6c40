/*
 * Keeps each group in two places, a local entity row and an orclGroup entry in the directory,
 * linked by storing the entry's DN as the row's external id. Write operations first check the
 * read-only setting, and create and remove try to undo the local change when the directory step
 * fails. Reads search the groups base or look up the stored DN, keep only entries that have a
 * matching local row, and merge row and attributes into IMGroup objects. Directory work opens a
 * context from LDAPUtils for the call and closes it before returning.
 */
package modules.identitymanager.implementation.oracleidirectory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

import model.ejb.session.UserGroupSessionLocal;
import model.ejb.session.UserGroupSessionUtil;
import model.interfaces.GroupBMPData;
import model.interfaces.GroupBMPLocal;
import model.interfaces.GroupBMPUtil;
import model.interfaces.GroupData;
import model.interfaces.GroupLocal;
import model.interfaces.GroupLocalHome;
import model.interfaces.GroupPK;
import model.interfaces.GroupUtil;
import model.transferobjects.IMGroup;

import modules.identitymanager.implementation.masterimpl.GroupServiceMasterImpl;
import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.implementation.util.LDAPUtils;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

public class GroupServiceImpl extends GroupServiceMasterImpl {

	public static final String CHILD_ATTRIBUTE = "uniquemember";

	/**
	 * Attribute read and written as the group's description, both on create and update.
	 */
	public static final String DESCRITION_ATTRIBUTE = "description";
	
	private static final String GROUP_IDENTIFIER = "orclGroup";

	/**
	 * Filter clause for group entries; callers wrap it in parentheses, giving
	 * (objectClass=orclGroup).
	 */
	public static final String IDENTIFIER = "objectClass=" + GROUP_IDENTIFIER;

	/**
	 * Attribute holding the shown group name; create writes it next to cn, but update replaces
	 * only this one, so cn and the DN keep the name given at creation.
	 */
	public static final String NAME_ATTRIBUTE = "displayname";

	@Override
	public void create(IMGroup group) throws LDAPOperationException {

		// Writes are allowed only when the read-only setting is exactly the string FALSE; null,
		// lowercase false or any other value blocks the call.
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException(
					"Operation not allowed. Ldap properties in read only mode.");
		}
		try {
			// create the group internally first, then in the directory
			GroupLocalHome groupHome = GroupUtil.getLocalHome();
			// Rdn.escapeValue escapes DN special characters, so a name like Sales, EU becomes
			// Sales\, EU inside the RDN instead of splitting it into two components.
			String dn = "CN="+Rdn.escapeValue(group.getName())+","+LDAPConfigurations.getGroupsBaseDN();

			GroupBMPData data = new GroupBMPData();
			data.setName(group.getName());
			data.setExternalId(dn);
			data.setInternal(group.getInternal());
			data.setParentGroupId(group.getParentGroupId());
			// The local row is created first so it already carries the DN. If the directory step
			// fails, the catch below removes this row again and reports the failure.
			GroupBMPLocal newGroup = GroupBMPUtil.getLocalHome().create(data);
			try {


				// The true flag makes attribute names case-insensitive, matching how the directory
				// treats them.
				Attributes attrs = new BasicAttributes(true);
				Attribute oc = new BasicAttribute("objectclass");
				oc.add("orclGroup");
				oc.add("orclPrivilegeGroup");
				oc.add("orclGroup");
				oc.add("groupOfUniqueNames");
				oc.add("top");

				attrs.put(oc);
				attrs.put("cn", group.getName());
				attrs.put(NAME_ATTRIBUTE, group.getName());
				attrs.put(DESCRITION_ATTRIBUTE, group.getDescription());		
				attrs.put("orclisvisible", "true");

				LdapContext ctx = LDAPUtils.getDirContext(); 
				try {
					// createSubcontext adds the entry with these attributes; any failure here,
					// including an entry already existing at this DN, goes to the catch below and
					// removes the local row.
					ctx.createSubcontext(dn, attrs);
				} finally {
					ctx.close();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				try {
					// Rollback finds the new row through the Group home by its generated id; if
					// removal fails, the original directory error is still the one reported, not
					// the removal error.
					groupHome.findByPrimaryKey(new GroupPK(newGroup.getGroupId())).remove();
				} catch (EJBException e1) {
					throw new LDAPOperationException(e);
				} catch (RemoveException e1) {
					throw new LDAPOperationException(e);
				}
				throw new LDAPOperationException(e);
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} 
	}

	@Override
	public void createBasedInInternalGroup(Short groupId) throws LDAPOperationException {	

		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException(
					"Operation not allowed. Ldap properties in read only mode.");
		}
		try {
			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
			String dn = "CN="+Rdn.escapeValue(group.getName())+","+LDAPConfigurations.getGroupsBaseDN();


			Attributes attrs = new BasicAttributes(true);
			Attribute oc = new BasicAttribute("objectclass");
			oc.add("orclGroup");
			oc.add("orclPrivilegeGroup");
			oc.add("orclGroup");
			oc.add("groupOfUniqueNames");
			oc.add("top");

			attrs.put(oc);
			attrs.put("cn", group.getName());
			attrs.put(NAME_ATTRIBUTE, group.getName());
			attrs.put(DESCRITION_ATTRIBUTE, group.getDescription());		
			attrs.put("orclisvisible", "true");

			LdapContext ctx = LDAPUtils.getDirContext(); 
			try {
				ctx.createSubcontext(dn, attrs);
			} finally {
				ctx.close();
			}
			
			// The external id is stored only after createSubcontext succeeded, so if the directory
			// write throws, the local row keeps its previous external id.
			GroupData groupData = group.getData();
			groupData.setExternalId(dn);
			group.setData(groupData);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} 
	}	

	@Override
	public void createBasedInInternalGroup(Short groupId, String dn) throws LDAPOperationException {
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException(
					"Operation not allowed. Ldap properties in read only mode.");
		}
		// The read-only check runs first, so in read-only mode the caller sees the read-only
		// message rather than this one.
		throw new LDAPOperationException("This method is not supported by this implementation!");
	}

	@Override
	public ArrayList<IMGroup> getAll() throws LDAPOperationException {
		ArrayList<IMGroup> groups = new ArrayList<IMGroup>();
		try {
			// Matches every orclGroup entry under the groups base, with no name restriction.
			String search = "(" + IDENTIFIER + ")";

			LdapContext ctx = LDAPUtils.getDirContext();
			List<SearchResult> ldapGroups = IdentityManagerModuleImpl.ldapGroupSearch(ctx,search);
			ctx.close();
			for (SearchResult result : ldapGroups) {

				// findByExternalId maps the entry's full DN to a local row; a null result means a
				// directory-only group, which is skipped. Each result's object is a context and is
				// closed whether or not the entry was kept.
				GroupBMPLocal group = findByExternalId(result.getNameInNamespace());
				if (group!=null)
					groups.add(LDAPUtils.convertLDAPtoIM(group, result.getAttributes(), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE));
				((Context)result.getObject()).close();			
			}
			// Sorting uses IMGroup's natural order; the size check only skips sorting an empty
			// list.
			if (groups.size()>0)
				Collections.sort(groups);
			return groups;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (LDAPOperationException e) {
			throw new LDAPOperationException(e);
		} catch (IOException e) {
			throw new LDAPOperationException(e);
		} 
	}

	@Override
	public ArrayList<IMGroup> getBaseGroups() throws LDAPOperationException {
		try {
			// Base groups come from the local session bean and each is then loaded through
			// getById, which reads its directory entry; one base group whose DN does not resolve
			// makes the whole call fail.
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			ArrayList<GroupData> groups = usrLocal.getBaseGroups();
			ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
			for (GroupData group : groups) {
				imGroups.add(this.getById(group.getGroupId()));
			}
			if (imGroups.size()>0)
				Collections.sort(imGroups);
			return imGroups;
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} 
	}

	@Override
	public IMGroup getById(Short groupId) throws LDAPOperationException {
		IMGroup imGroup = null;		
		try {
			// The local row supplies the id and stored DN; getAttributes then reads every
			// attribute of that entry, and both are merged into one IMGroup.
			GroupBMPLocal group = GroupBMPUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
			LdapContext ctx = LDAPUtils.getDirContext();
			try {
				imGroup = LDAPUtils.convertLDAPtoIM(group, ctx.getAttributes(group.getExternalId()), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE);
			} finally {
				ctx.close();
			}
			return imGroup;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} 
	}

	@Override
	public ArrayList<IMGroup> getByName(String name)
	throws LDAPOperationException {
		return getByNameAndParent(name, null);
	}

	@Override
	public ArrayList<IMGroup> getByNameAndParent(String name, Short parentID)
	throws LDAPOperationException {
		ArrayList<IMGroup> groups = new ArrayList<IMGroup>();
		try {
			StringBuffer search = new StringBuffer();
			// A null or empty name drops the cn clause. For example, name adm gives
			// (&(cn=*adm*)(objectClass=orclGroup)), while an empty name gives just
			// (objectClass=orclGroup).
			if (name != null && !name.equals("")) {
				search.append("(cn=*" + LDAPUtils.escapeFilterValue(name) + "*)");
			}
			if (search.length() > 0) {
				search.insert(0, "(&");
				search.append("(" + IDENTIFIER + ")");
				search.append(")");
			} else {
				search.append("(" + IDENTIFIER + ")");
			}

			LdapContext ctx = LDAPUtils.getDirContext();
			List<SearchResult> ldapGroups = IdentityManagerModuleImpl.ldapGroupSearch(ctx,search.toString());
			ctx.close();
			for (SearchResult result : ldapGroups) {
				GroupBMPLocal group = findByExternalId(result.getNameInNamespace());
				// A null parentID accepts any parent; otherwise only rows whose parent id equals
				// it are kept, so groups with no parent never match a non-null parentID.
				if (group!=null && (parentID==null || (parentID!=null && parentID.equals(group.getParentGroupId())))) {
					groups.add(LDAPUtils.convertLDAPtoIM(group, result.getAttributes(), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE));
				}
				((Context)result.getObject()).close();			
			}
			if (groups.size()>0)
				Collections.sort(groups);
			return groups;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (LDAPOperationException e) {
			throw new LDAPOperationException(e);
		} catch (IOException e) {
			throw new LDAPOperationException(e);
		} 

	}

	@Override
	public ArrayList<IMGroup> getChildGroups(Short groupId)
	throws LDAPOperationException {
		ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();
			// Only sub groups with an external id are returned, because getById needs a DN to read
			// from the directory; sub groups held only locally are skipped.
			ArrayList<GroupData> groups = usrLocal.getSubGroupsIncluded(groupId);	
			for (GroupData group : groups) {
				if (group.getExternalId()!=null)
					imGroups.add(this.getById(group.getGroupId()));
			}
			return imGroups;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		}
	}

	@Override
	public boolean groupExistsOnExternal(String externalId)
	throws LDAPOperationException {
		boolean result = false;
		try {
			LdapContext ctx = LDAPUtils.getDirContext();
			try {
				// Any NamingException, including a missing entry or a failed connection, yields
				// false instead of an error. The entry's context shares the connection, so it is
				// closed too.
				Object obj = ctx.lookup(externalId);
				result = (obj != null);
				((Context) obj).close();
			} finally {
				ctx.close();
			}

		} catch (NamingException e) {
			result = false;
		}
		return result;
	}

	@Override
	public void remove(Short groupId)  throws LDAPOperationException {
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException(
					"Operation not allowed. Ldap properties in read only mode.");
		}
		try {
			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
			// The data is copied before removal so the local row can be recreated, under the same
			// id, if deleting the directory entry fails.
			GroupData groupDataBackup = group.getData();
			// Removing the row first means every failure of the directory delete below has to be
			// answered by recreating the row.
			group.remove();
			try {
				LdapContext ctx = LDAPUtils.getDirContext();
				try {
					ctx.destroySubcontext(groupDataBackup.getExternalId());
				} finally {
					ctx.close();
				}
			} catch (Exception e) {
				try {
					// The recreated row explicitly sets the group id, base-group flag and
					// description, which create does not set. The original directory error is
					// reported whether or not the recreation succeeds.
					GroupBMPData data = new GroupBMPData();
					data.setGroupId(groupDataBackup.getGroupId());
					data.setName(groupDataBackup.getName());
					data.setExternalId(groupDataBackup.getExternalId());
					data.setInternal(groupDataBackup.getInternal());
					data.setParentGroupId(groupDataBackup.getParentGroupId());
					data.setBaseGroup(groupDataBackup.getBaseGroup());
					data.setDescription(groupDataBackup.getDescription());
					GroupBMPUtil.getLocalHome().create(data);
					throw new LDAPOperationException(e);
				} catch (CreateException e1) {
					throw new LDAPOperationException(e);
				}
			} 
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (EJBException e1) {
			throw new LDAPOperationException(e1);
		} catch (RemoveException e2) {
			throw new LDAPOperationException(e2);
		}

	}

	@Override
	public void update(IMGroup newGroup) throws LDAPOperationException {
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException(
					"Operation not allowed. Ldap properties in read only mode.");
		}
		try {
			GroupLocalHome home = GroupUtil.getLocalHome();
			GroupLocal group = home.findByPrimaryKey(new GroupPK(
					newGroup.getGroupId()));

			// Only displayname and description are replaced; cn and the DN stay as they were, so
			// the local external id still points at the entry.
			ModificationItem[] mods = new ModificationItem[2];
			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(NAME_ATTRIBUTE, newGroup.getName()));
			mods[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(DESCRITION_ATTRIBUTE, newGroup.getDescription()));

			LdapContext ctx = LDAPUtils.getDirContext();
			try {
				ctx.modifyAttributes(group.getExternalId(), mods);
			} finally {
				ctx.close();
			}
			
			// The parent is changed locally only when newGroup has a non-null parent that differs
			// from the current one; a null parent leaves the existing parent, so this method
			// cannot clear it.
			if (newGroup.getParentGroupId()!=null && !newGroup.getParentGroupId().equals(group.getParentGroupId())) {
				GroupData data = group.getData();
				data.setParentGroupId(newGroup.getParentGroupId());
				group.setData(data);				
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} 
	}
}
