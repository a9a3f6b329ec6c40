/*
 * Keeps group records in the application's EJB store in step with groupOfNames entries in an LDAP
 * directory, where each record's externalId holds its entry's full DN. The write methods first
 * refuse to run unless the read-only setting is exactly "FALSE", then change the record and the
 * directory; create, remove and the move step of update undo their record change when the
 * directory step fails. The read methods search the directory or read an entry, match it to its
 * record by DN, and merge both through LDAPUtils.convertLDAPtoIM. New DNs come from
 * IdentityManagerModuleImpl.calculateDN, which places an entry beside its base group's entry.
 */
package modules.identitymanager.implementation.openldapdirectory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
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
		
	/**
	 * Every new entry is given an empty member value, since the standard schema makes member
	 * mandatory for groupOfNames.
	 */
	public final static String CHILD_ATTRIBUTE = "member";			
	public final static String DESCRITION_ATTRIBUTE = "description";		
	private final static String GROUP_IDENTIFIER = "groupOfNames";					
	/**
	 * Holds the filter body without parentheses, so callers wrap it, e.g.
	 * "(objectClass=groupOfNames)".
	 */
	public final static String IDENTIFIER = "objectClass="+ GROUP_IDENTIFIER;
	public final static String NAME_ATTRIBUTE = "cn";			
	
	/**
	 * @see modules.identitymanager.implementation.masterimpl.GroupServiceMasterImpl#create(IMGroup)
	 */
	@Override
	public void create(IMGroup group) throws LDAPOperationException {

		// Only the exact string "FALSE" allows writes; a null setting, "false" or any other value
		// blocks them.
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException(
					"Operation not allowed. Ldap properties in read only mode.");
		}
		// The true flag makes attribute IDs match regardless of case.
		Attributes attrs = new BasicAttributes(true);
		try {
			// The DN is computed before any record exists, so a failure here reaches the outer
			// catches with nothing to undo.
			String dn = IdentityManagerModuleImpl.calculateDN(group.getName(),
					group.getParentGroupId());

			// The DN is stored as externalId, which the read methods later use to pair directory
			// entries with this record.
			GroupBMPData data = new GroupBMPData();
			data.setName(group.getName());
			data.setExternalId(dn);
			data.setInternal(group.getInternal());
			data.setParentGroupId(group.getParentGroupId());

			// The record is created before the directory entry so that it can be removed again if
			// the directory write fails, and the failure is reported.
			GroupBMPLocal newGroup = GroupBMPUtil.getLocalHome().create(data);
			// This catch also takes the NamingException from createSubcontext, so the outer
			// NamingException catch only sees failures from calculateDN and the home lookups.
			try {

				attrs.put("objectClass", GROUP_IDENTIFIER);
				attrs.put(CHILD_ATTRIBUTE, "");
				attrs.put(NAME_ATTRIBUTE, group.getName());
				attrs.put(DESCRITION_ATTRIBUTE, group.getDescription());

				LdapContext ctx = LDAPUtils.getDirContext();
				try {
					ctx.createSubcontext(dn, attrs);
				} finally {
					ctx.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
				try {
					// The new record is removed through the GroupUtil home, found by the id the
					// create just assigned.
					GroupUtil
							.getLocalHome()
							.findByPrimaryKey(new GroupPK(newGroup.getGroupId()))
							.remove();
				} catch (EJBException e1) {
					// If the removal fails, the directory error is still the one wrapped and
					// thrown, not the removal error.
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

	/**
	 * @param groupId
	 * @throws LDAPOperationException
	 */
	@Override
	public void createBasedInInternalGroup(Short groupId) throws LDAPOperationException
	{
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException(
					"Operation not allowed. Ldap properties in read only mode.");
		}
		Attributes attrs = new BasicAttributes(true);

		try {
			// The record must already exist; its stored name is the starting name for the entry.
			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(
					new GroupPK(groupId));
			String name = group.getName();

			// The entry may be created under an altered name after a collision, but only the DN is
			// written back; the record's name stays as it was.
			String dn = createGroupOnExternal(attrs, group, name);

			// externalId is set only after the entry exists, so a directory failure leaves the
			// record unchanged.
			GroupData groupData = group.getData();
			groupData.setExternalId(dn);
			group.setData(groupData);

		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		}	
	
	}
	
	/**
	 * @param groupId
	 * @param dn
	 * @throws LDAPOperationException
	 */
	@Override
	public void createBasedInInternalGroup(Short groupId, String dn) throws LDAPOperationException {
		
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException(
					"Operation not allowed. Ldap properties in read only mode.");
		}
		Attributes attrs = new BasicAttributes(true);

		try {
			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(
					new GroupPK(groupId));

			// Example: name "Staff" and dn "ou=Groups,o=Org" give "CN=Staff,ou=Groups,o=Org". The
			// name is escaped, so "Sales, North" gives "CN=Sales\, North,ou=Groups,o=Org".
			String groupdn = "CN="+Rdn.escapeValue(group.getName())+","+dn;
			// groupName follows any alternative name chosen below and is what goes into cn.
			String groupName = group.getName();

			boolean validDN = false;
			LdapContext ctx = LDAPUtils.getDirContext();
			try {
				// Keep generating alternative names until one is not yet taken
				while (!validDN) {
					try {
						// A successful list means the DN is taken; closing the enumeration
						// releases it. Any NamingException other than NameNotFoundException leaves
						// the loop and is wrapped by the outer catch.
						ctx.list(groupdn).close();
						groupName = LDAPUtils.generateAlternativeName(groupName);
						groupdn = "CN="+Rdn.escapeValue(groupName)+","+dn;
					} catch (NameNotFoundException e) {
						validDN = true;
					}
				}

				attrs.put("objectClass", GROUP_IDENTIFIER);
				attrs.put(CHILD_ATTRIBUTE, "");
				attrs.put(NAME_ATTRIBUTE, groupName);
				// A null or empty description is replaced by the record's original name, not the
				// altered one; e.g. "Staff" taken and renamed still gets description "Staff".
				attrs.put(DESCRITION_ATTRIBUTE, group.getDescription()!=null &&  group.getDescription().length()>0 ? group.getDescription() : group.getName());

				// The same context serves the existence checks and the create, and is closed in
				// the finally block whether or not the create succeeds.
				ctx.createSubcontext(groupdn, attrs);
			} finally {
				ctx.close();
			}

			// The record stores the final, possibly altered DN.
			GroupData groupData = group.getData();
			groupData.setExternalId(groupdn);
			group.setData(groupData);
			
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} 		
	}
	
	
	/**	
	 * Creates the group on the directory, retrying with an alternative name while the DN is already bound.
	 * 
	 * @param attrs
	 * @param group
	 * @param name
	 * @return the DN of the created entry
	 * @throws NamingException
	 * @throws FinderException
	 * @throws CreateException
	 */
	private String createGroupOnExternal(Attributes attrs, GroupLocal group, String name) throws NamingException, FinderException, CreateException
	{
		
		
		// The DN is recomputed from each candidate name; the same Attributes object is reused
		// across retries, and put replaces its cn value rather than adding one.
		try {
			String dn = IdentityManagerModuleImpl.calculateDN(name,
					group.getParentGroupId());
			
			attrs.put("objectClass", GROUP_IDENTIFIER);
			attrs.put(CHILD_ATTRIBUTE, "");
			attrs.put(NAME_ATTRIBUTE, name);
			// A null or empty description falls back to the record's name.
			attrs.put(DESCRITION_ATTRIBUTE, group.getDescription()!=null &&  group.getDescription().length()>0 ? group.getDescription() : group.getName());
			LdapContext ctx = LDAPUtils.getDirContext();
			try {
				ctx.createSubcontext(dn, attrs);
			} finally {
				ctx.close();
			}
			return dn;
		} catch (NameAlreadyBoundException e)
		{
			// The context is already closed by the finally block when this retry runs; recursion
			// continues until a free DN is found or another error propagates.
			return createGroupOnExternal(attrs, group, LDAPUtils.generateAlternativeName(name));
		}		
	}

	/**
	 * @see modules.identitymanager.implementation.masterimpl.GroupServiceMasterImpl#getAll()
	 */
	@Override
	public ArrayList<IMGroup> getAll() throws LDAPOperationException {

		ArrayList<IMGroup> groups = new ArrayList<IMGroup>();

		try {
			// Matches every groupOfNames entry under the configured base DN.
			String search = "(" + IDENTIFIER + ")";
			LdapContext ctx = LDAPUtils.getDirContext();
			List<SearchResult> ldapGroups = IdentityManagerModuleImpl
					.ldapSearch(ctx, search);

			for (SearchResult result : ldapGroups) {
				// Entries whose DN has no matching record are left out of the result.
				GroupBMPLocal group = findByExternalId(result
						.getNameInNamespace());
				if (group != null) {
					groups.add(LDAPUtils.convertLDAPtoIM(group,
							result.getAttributes(), NAME_ATTRIBUTE,
							DESCRITION_ATTRIBUTE));
				}
				((Context) result.getObject()).close();
			}

			ctx.close();
			if (groups.size() > 0) {
				// Sorting uses IMGroup's natural order.
				Collections.sort(groups);
			}
			return groups;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (LDAPOperationException e) {
			// A failure from the search or conversion is wrapped once more.
			throw new LDAPOperationException(e);
		} catch (IOException e) {
			throw new LDAPOperationException(e);
		}

	}
	
	/**
	 * @see modules.identitymanager.implementation.masterimpl.GroupServiceMasterImpl#getBaseGroups()
	 */
	@Override
	public ArrayList<IMGroup> getBaseGroups() throws LDAPOperationException 
	{	
		try 
		{  							
			// The session bean supplies the base groups; each one is re-read through getById, so a
			// record whose directory entry is missing makes the whole call fail.
			UserGroupSessionLocal usrLocal =  UserGroupSessionUtil.getLocalHome().create();
			ArrayList<GroupData> groups = usrLocal.getBaseGroups();
			ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
			for (GroupData group : groups) {
				imGroups.add(getById(group.getGroupId()));
				
			}
			if (imGroups.size() > 0) {
				Collections.sort(imGroups);
			}			
			
			return imGroups;			
		}
		catch (CreateException e)
		{
			throw new LDAPOperationException(e);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
		
	}

	/**
	 * @see modules.identitymanager.implementation.masterimpl.GroupServiceMasterImpl#getById(java.lang.Short)
	 */
	@Override
	public IMGroup getById(Short groupId) throws LDAPOperationException {

		IMGroup imGroup = null;

		try {
			// The record is found by key, then the attributes of the entry named by its externalId
			// are read and merged into the result.
			GroupBMPLocal group = GroupBMPUtil.getLocalHome().findByPrimaryKey(
					new GroupPK(groupId));
			LdapContext ctx = LDAPUtils.getDirContext();
			try {
				imGroup = LDAPUtils.convertLDAPtoIM(group,
						ctx.getAttributes(group.getExternalId()), NAME_ATTRIBUTE,
						DESCRITION_ATTRIBUTE);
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

	/**
	 * @see modules.identitymanager.implementation.masterimpl.GroupServiceMasterImpl#getByName(java.lang.String)
	 */
	@Override
	public ArrayList<IMGroup> getByName(String name)
			throws LDAPOperationException {
		// A null parent disables the parent filter, so only the name is matched.
		return getByNameAndParent(name, null);
	}

	/**
	 * @see
	 * modules.identitymanager.implementation.masterimpl.GroupServiceMasterImpl
	 * #getByNameAndParent(java.lang.String, java.lang.Short)
	 */
	@Override
	public ArrayList<IMGroup> getByNameAndParent(String name, Short parentID)
			throws LDAPOperationException {

		ArrayList<IMGroup> groups = new ArrayList<IMGroup>();

		try {
			StringBuffer search = new StringBuffer();

			// Builds a substring match on cn. Example: name "dev" gives
			// "(&(cn=*dev*)(objectClass=groupOfNames))"; a null or empty name gives
			// "(objectClass=groupOfNames)", matching all groups.
			if ((name != null) && (!name.equals("")))
				search.append("(" + NAME_ATTRIBUTE + "=*" + LDAPUtils.escapeFilterValue(name) + "*)");

			if (search.length() > 0) {
				search.insert(0, "(&");
				search.append("(" + IDENTIFIER + ")");
				search.append(")");
			} else {
				search.append("(" + IDENTIFIER + ")");
			}

			LdapContext ctx = LDAPUtils.getDirContext();
			List<SearchResult> ldapGroups = IdentityManagerModuleImpl
					.ldapSearch(ctx, search.toString());
			// The results are already held in a List, so the search context can be closed before
			// they are read.
			ctx.close();

			for (SearchResult result : ldapGroups) {
				GroupBMPLocal group = findByExternalId(result
						.getNameInNamespace());
				if (group != null) {
					// Parent filtering is done on the record's parentGroupId, not in the directory
					// search.
					if ((parentID != null && parentID.equals(group
							.getParentGroupId()))
							|| parentID == null) {
						groups.add(LDAPUtils.convertLDAPtoIM(group,
								result.getAttributes(), NAME_ATTRIBUTE,
								DESCRITION_ATTRIBUTE));
					}
				}
				((Context) result.getObject()).close();
			}
			if (groups.size() > 0) {
				Collections.sort(groups);
			}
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

	/**
	 * @see modules.identitymanager.implementation.masterimpl.GroupServiceMasterImpl#getChildGroups(java.lang.Short)
	 */
	@Override
	public ArrayList<IMGroup> getChildGroups(Short groupId)
			throws LDAPOperationException {
		
		ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();

		try {							
			UserGroupSessionLocal usrLocal =  UserGroupSessionUtil.getLocalHome().create();
			ArrayList<GroupData> groups = usrLocal.getSubGroupsIncluded(groupId);
			for (GroupData group : groups) {
				// Groups with no externalId have no directory entry and are skipped; the rest keep
				// the session bean's order, unsorted.
				if (group.getExternalId()!=null) 
					imGroups.add(getById(group.getGroupId()));				
			}			

		}catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}catch (CreateException e) {
			throw new LDAPOperationException(e);
		}
		return imGroups;
	}

	@Override
	public boolean groupExistsOnExternal(String externalId)
			throws LDAPOperationException {

		// Stays false unless the lookup returns an object.
		boolean result = false;
		
		try {
			LdapContext ctx = LDAPUtils.getDirContext();
			try {
				// Any NamingException, including a missing entry, is reported as false. The entry's
				// context shares the connection, so it is closed too.
				Object obj = ctx.lookup(externalId);
				result = obj!=null;
				((Context) obj).close();
			} finally {
				ctx.close();
			}
		} catch (NamingException e) {
			result = false;
		}
	
		return result;
	}
	
	
	
	/**
	 * @see modules.identitymanager.implementation.masterimpl.GroupServiceMasterImpl#remove(java.lang.Short)
	 */
	@Override
	public void remove(Short groupId) throws LDAPOperationException {

		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException(
					"Operation not allowed. Ldap properties in read only mode.");
		}

		try {
			
			// The record's data is copied before removal so it can be rebuilt if the directory
			// delete fails.
			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId));
			GroupData groupDataBackup = group.getData();			
			
			
			// The record is removed first, then the directory entry named by the saved externalId.
			group.remove();

			
			try {
				LdapContext ctx = LDAPUtils.getDirContext();
				try {
					ctx.destroySubcontext(groupDataBackup.getExternalId());
				} finally {
					ctx.close();
				}
			} catch (Exception e) {
				
				// Restore the removed group record, under the same id, since the directory entry
				// could not be deleted
				try {
													  
					GroupBMPData data = new GroupBMPData();
					data.setGroupId(groupDataBackup.getGroupId());
					data.setName(groupDataBackup.getName());
					data.setExternalId(groupDataBackup.getExternalId());
					data.setInternal(groupDataBackup.getInternal());
					data.setParentGroupId(groupDataBackup.getParentGroupId());
					data.setBaseGroup(groupDataBackup.getBaseGroup());
					data.setDescription(groupDataBackup.getDescription());
					
					// The rebuilt record carries the saved groupId, name, externalId, flags,
					// parent and description.
					GroupBMPUtil.getLocalHome().create(data);
					
					
				} catch (CreateException  e1)
				{
					// If the record cannot be rebuilt, the directory error is what is reported.
					throw new LDAPOperationException(e);
				}
				
				throw new LDAPOperationException(e);
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (EJBException e) {
			throw new LDAPOperationException(e);
		} catch (RemoveException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * @see modules.identitymanager.implementation.masterimpl.GroupServiceMasterImpl#update(model.transferobjects.IMGroup)
	 */
	@Override
	public void update(IMGroup newGroup) throws LDAPOperationException {

		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException(
					"Operation not allowed. Ldap properties in read only mode.");
		}

		try {

			GroupLocalHome home = GroupUtil.getLocalHome();
			GroupLocal group = home.findByPrimaryKey(new GroupPK(newGroup
					.getGroupId()));

			// Both changes use REPLACE on the entry named by the record's externalId; the record's
			// own name is not updated here.
			ModificationItem[] mods = new ModificationItem[2];

			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
					new BasicAttribute(NAME_ATTRIBUTE, newGroup.getName()));
			mods[1] = new ModificationItem(
					DirContext.REPLACE_ATTRIBUTE,
					new BasicAttribute(DESCRITION_ATTRIBUTE, newGroup
							.getDescription()));

			LdapContext ctxToModify = LDAPUtils.getDirContext();
			try {
				ctxToModify.modifyAttributes(group.getExternalId(), mods);
			} finally {
				ctxToModify.close();
			}

			// A move happens only when DN changes are allowed and a non-null new parent differs
			// from the stored one.
			if (LDAPUtils.getDIF2LDAPConfigurations().getAllowDistinguishedNameModifications()	&& 
			   (newGroup.getParentGroupId() != null && !newGroup.getParentGroupId().equals(group.getParentGroupId())) ) {
				
				String oldGroupDN = group.getExternalId();
				Short oldParentGroupId = group.getParentGroupId();
				// calculateDN depends only on the name and the parent's base group, so moving from
				// parent 3 to parent 5 under the same base group gives the same DN and nothing is
				// renamed.
				String newGroupDN = IdentityManagerModuleImpl.calculateDN(newGroup.getName(), newGroup.getParentGroupId());
				
				if (!oldGroupDN.equals(newGroupDN)) {
				
					// The record is pointed at the new DN and parent before the rename, so a
					// rename failure must write the old values back.
					GroupData data = group.getData();
					data.setExternalId(newGroupDN);
					data.setParentGroupId(newGroup.getParentGroupId());
					
					group.setData(data);
					
					try {
						LdapContext ctxToRename = LDAPUtils.getDirContext();
						try {
							ctxToRename.rename(oldGroupDN, newGroupDN);
						} finally {
							ctxToRename.close();
						}
					} catch (Exception e) {
						// The data is read again and the saved old DN and parent restored before
						// the error is rethrown.
						data = group.getData();
						data.setExternalId(oldGroupDN);
						data.setParentGroupId(oldParentGroupId);
						
						group.setData(data);
						
						throw new LDAPOperationException(e);
					}
				}
				
			}
	
			
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		}

	}
}
