/*
 * Keeps each group in two stores in step: a row in the application database, reached through EJB
 * homes, and an entry in an LDAP directory, reached through contexts from LDAPUtils. The row's
 * external id holds the entry's DN, and reads follow that link. Lookups by id start from the row
 * and fetch attributes at that DN. Directory searches keep only entries whose DN matches a row.
 * Writes first require the read-only setting to be exactly "FALSE". Create, remove and update then
 * change one store and the other, restoring the first by hand when the second fails. Checked
 * errors leave as LDAPOperationException.
 */
package modules.identitymanager.implementation.activedirectory;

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

import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;

public class GroupServiceImpl extends GroupServiceMasterImpl {

	/**
	 * Group-type flags as int values; the groupType attribute is written as the decimal string of
	 * a sum of two of them.
	 */
	private static int ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP = 0x00000004;
	private static int ADS_GROUP_TYPE_GLOBAL_GROUP = 0x00000002;
	private static int ADS_GROUP_TYPE_LOCAL_GROUP = 0x00000004;
	/**
	 * As an int this is -2147483648, so GLOBAL (2) plus this gives -2147483646, and "-2147483646"
	 * is the groupType string written.
	 */
	private static int ADS_GROUP_TYPE_SECURITY_ENABLED = 0x80000000;
	private static int ADS_GROUP_TYPE_UNIVERSAL_GROUP = 0x00000008;
	final static String CHILD_ATTRIBUTE = "member";
	public final static String DESCRITION_ATTRIBUTE = "description";
	private final static String GROUP_IDENTIFIER = "group";
	/**
	 * Filter body for group entries; callers wrap it in parentheses, giving "(objectClass=group)".
	 */
	public final static String IDENTIFIER = "objectClass=" + GROUP_IDENTIFIER;
	/**
	 * Attribute that carries the group's name: written on create, replaced on update and passed to
	 * convertLDAPtoIM when reading.
	 */
	public final static String NAME_ATTRIBUTE = "sAMAccountName";

	public GroupServiceImpl() {
		super();
	}

	@Override
	public void create(IMGroup group) throws LDAPOperationException {

		// Writes go ahead only when the setting is exactly "FALSE"; null, "false" or any other
		// value throws before either store is touched.
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException(
					"Operation not allowed. Ldap properties in read only mode.");
		}

		// The true flag makes attribute ids case-insensitive, and a later put of the same id
		// replaces the earlier value.
		Attributes attrs = new BasicAttributes(true);

		try {

			// Create a new GroupData Value Object
			String dn = IdentityManagerModuleImpl.calculateDN(group.getName(),
					group.getParentGroupId());
			// The DB row is created before the directory entry. If writing the entry fails, the
			// catch below removes the row again so the two stores stay in step, and reports the
			// failure.
			GroupBMPData data = new GroupBMPData();
			data.setName(group.getName());
			data.setExternalId(dn);
			data.setInternal(group.getInternal());
			data.setParentGroupId(group.getParentGroupId());

			// The new row's id is what the rollback below uses to find and remove it.
			GroupBMPLocal newGroup = GroupBMPUtil.getLocalHome().create(data);

			try {

				attrs.put("objectClass", GROUP_IDENTIFIER);
				attrs.put("name", group.getName());
				attrs.put(NAME_ATTRIBUTE, group.getName());
				attrs.put(DESCRITION_ATTRIBUTE, group.getDescription());
				attrs.put("groupType",
						Integer.toString(ADS_GROUP_TYPE_GLOBAL_GROUP
								+ ADS_GROUP_TYPE_SECURITY_ENABLED));

				LdapContext ctx = LDAPUtils.getDirContext();
				try {
					// Any failure here, such as an entry already bound at this DN, goes to the
					// catch below and removes the row; no alternative name is tried.
					ctx.createSubcontext(dn, attrs);
				} finally {
					ctx.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
				try {
					// Rollback on DIF DB
					GroupUtil.getLocalHome().findByPrimaryKey(
							new GroupPK(newGroup.getGroupId())).remove();
				} catch (EJBException e1) {
					// If the row cannot be removed, it stays, and the directory error rather than
					// the removal error is reported.
					throw new LDAPOperationException(e);
				} catch (RemoveException e1) {
					throw new LDAPOperationException(e);
				}

				throw new LDAPOperationException(e);
			}
		} catch (NamingException e) {
			// A NamingException reaching here comes from computing the DN or opening the home,
			// before the row exists, so nothing is undone.
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			// Also reached when the rollback lookup cannot find the new row; the row then stays
			// and the finder error is reported.
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		}
	}

	@Override
	public void createBasedInInternalGroup(Short groupId)
			throws LDAPOperationException {

		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException(
					"Operation not allowed. Ldap properties in read only mode.");
		}

		Attributes attrs = new BasicAttributes(true);

		try {
			// Works on an existing row, so no row is created or removed; only its external id
			// changes.
			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(
					new GroupPK(groupId));

			String name = group.getName();

			// May return a DN with an altered name when the first is taken; the returned DN is
			// what gets stored.
			String dn = createGroupOnExternal(attrs, group, name);

			GroupData groupData = group.getData();
			groupData.setExternalId(dn);
			// If createGroupOnExternal threw, this is never reached and the row's external id
			// stays as it was.
			group.setData(groupData);

		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		}
	}

	@Override
	public void createBasedInInternalGroup(Short groupId, String dn)
			throws LDAPOperationException {

		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException(
					"Operation not allowed. Ldap properties in read only mode.");
		}

		Attributes attrs = new BasicAttributes(true);

		try {
			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(
					new GroupPK(groupId));

			// With a group named Staff and dn "OU=Groups", this gives "CN=Staff,OU=Groups". The name
			// is escaped, so "Sales, North" gives "CN=Sales\, North,OU=Groups".
			String groupdn = "CN=" + Rdn.escapeValue(group.getName()) + "," + dn;

			// Starts as the stored name; the loop below may replace it with generated
			// alternatives.
			String groupName = group.getName();

			LdapContext ctx = LDAPUtils.getDirContext();

			try {
				boolean validDN = false;
				// Probes the directory: a successful list means an entry already has this DN, so
				// the next alternative is generated from the current name and probed.
				// NameNotFoundException ends the loop with a free DN. Any other NamingException
				// leaves through the outer catch.
				while (!validDN) {
					try {
						// The enumeration is closed at once; only whether list succeeds matters.
						ctx.list(groupdn).close();
						groupName = LDAPUtils
								.generateAlternativeName(groupName);
						groupdn = "CN=" + Rdn.escapeValue(groupName) + "," + dn;
					} catch (NameNotFoundException e) {
						validDN = true;
					}
				}

				attrs.put("objectClass", GROUP_IDENTIFIER);
				attrs.put("name", groupName);
				attrs.put(NAME_ATTRIBUTE, groupName);

				// Falls back to the stored group name when the description is null or empty. This
				// is the original name even when the entry got an alternative one.
				attrs.put(GroupServiceImpl.DESCRITION_ATTRIBUTE,
						(group.getDescription() != null && group.getDescription().length() > 0 ? group
								.getDescription() : group.getName()));

				attrs.put("groupType", Integer.toString(ADS_GROUP_TYPE_GLOBAL_GROUP
						+ ADS_GROUP_TYPE_SECURITY_ENABLED));

				ctx.createSubcontext(groupdn, attrs);
			} finally {
				ctx.close();
			}

			// The row records the DN actually created, including any alternative name.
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
	 * Creates the directory entry at the DN that calculateDN derives from name and the group's
	 * parent, and returns that DN. On NameAlreadyBoundException it calls itself with
	 * LDAPUtils.generateAlternativeName(name). The retry recomputes the DN and overwrites the name
	 * attributes in the shared attrs. It keeps going until a create succeeds or another exception
	 * leaves. The description falls back to the stored name, not the altered one.
	 */
	private String createGroupOnExternal(Attributes attrs, GroupLocal group,
			String name) throws NamingException, FinderException,
			CreateException {

		try {
			String dn = IdentityManagerModuleImpl.calculateDN(name,
					group.getParentGroupId());

			attrs.put("objectClass", GROUP_IDENTIFIER);
			attrs.put("name", name);
			attrs.put(NAME_ATTRIBUTE, name);
			attrs.put(DESCRITION_ATTRIBUTE,
					(group.getDescription() != null && group.getDescription()
							.length() > 0 ? group.getDescription() : group
							.getName()));
			attrs.put("groupType", Integer.toString(ADS_GROUP_TYPE_GLOBAL_GROUP
					+ ADS_GROUP_TYPE_SECURITY_ENABLED));

			// Each attempt opens its own context, and the finally closes it before any retry opens
			// the next.
			LdapContext ctx = LDAPUtils.getDirContext();
			try {
				ctx.createSubcontext(dn, attrs);
			} finally {
				ctx.close();
			}

			return dn;
		} catch (NameAlreadyBoundException e) {
			return createGroupOnExternal(attrs, group,
					LDAPUtils.generateAlternativeName(name));
		}
	}

	/**
	 * Retrieves all the groups stored on the External IM. This must include
	 * groups that are stored on the DIF's DB.
	 * 
	 */
	@Override
	public ArrayList<IMGroup> getAll() throws LDAPOperationException {

		ArrayList<IMGroup> groups = new ArrayList<IMGroup>();

		try {
			String search = "(" + IDENTIFIER + ")";
			LdapContext ctx = LDAPUtils.getDirContext();

			List<SearchResult> ldapGroups = IdentityManagerModuleImpl
					.ldapSearch(ctx, search);

			for (SearchResult searchResult : ldapGroups) {

				DIFLogger.getLogger().debug(
						"Found Group with DN: "
								+ searchResult.getNameInNamespace());

				// An entry whose DN matches no row's external id gives null and is left out, so a
				// group that exists only in the directory is not returned.
				GroupBMPLocal group = findByExternalId(searchResult
						.getNameInNamespace());

				DIFLogger.getLogger().debug("Group found on DIFdb: " + (group != null));

				if (group != null) {
					groups.add(LDAPUtils.convertLDAPtoIM(group, searchResult
							.getAttributes(), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE));	
				}

				((Context) searchResult.getObject()).close();

			}

			ctx.close();

			if (groups.size() > 0) {
				Collections.sort(groups);
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (LDAPOperationException e) {
			throw new LDAPOperationException(e);
		} catch (IOException e) {
			throw new LDAPOperationException(e);
		}

		return groups;
	}

	/**
	 * Retrieves the base groups stored on the DIF's DB
	 * 
	 */
	@Override
	public ArrayList<IMGroup> getBaseGroups() throws LDAPOperationException {
		try {

			// Base groups come from the database. Each is then read through getById, which costs
			// one directory read per group. A missing entry fails the whole call.
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil.getLocalHome().create();

			ArrayList<GroupData> groups = usrLocal.getBaseGroups();
			ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();

			for (GroupData group : groups) {
				imGroups.add(getById(group.getGroupId()));
			}

			if (imGroups.size() > 0) {
				Collections.sort(imGroups);
			}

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
			// The row supplies the external id. The attributes at that DN go to convertLDAPtoIM
			// together with the name and description attribute ids.
			GroupBMPLocal group = GroupBMPUtil.getLocalHome()
					.findByPrimaryKey(new GroupPK(groupId));
			LdapContext ctx = LDAPUtils.getDirContext();

			try {
				// A row whose DN has no directory entry makes getAttributes throw, which leaves as
				// LDAPOperationException.
				imGroup = LDAPUtils.convertLDAPtoIM(group, ctx.getAttributes(group
						.getExternalId()), NAME_ATTRIBUTE, DESCRITION_ATTRIBUTE);
			} finally {
				ctx.close();
			}
			
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
		return imGroup;
	}

	@Override
	public ArrayList<IMGroup> getByName(String name)
			throws LDAPOperationException {
		// A null parent keeps matches under any parent.
		return getByNameAndParent(name, null);
	}

	@Override
	public ArrayList<IMGroup> getByNameAndParent(String name, Short parentID)
			throws LDAPOperationException {

		ArrayList<IMGroup> groups = new ArrayList<IMGroup>();

		try {
			StringBuffer search = new StringBuffer();

			// For name "ab" the filter becomes "(&(cn=*ab*)(objectClass=group))", a substring
			// match on cn with the name escaped. A null or empty name gives "(objectClass=group)",
			// which matches every group.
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

			List<SearchResult> ldapGroups = IdentityManagerModuleImpl
					.ldapSearch(ctx, search.toString());

			// The results are already in a list, so the context is closed before they are read;
			// each result's own context is closed in the loop.
			ctx.close();

			for (SearchResult searchResult : ldapGroups) {
				try {
					GroupBMPLocal group = findByExternalId(searchResult
							.getNameInNamespace());
					// The parent filter runs in memory after the search. A null parentID accepts
					// any parent; otherwise the row's parent must be equal.
					if (group != null
							&& (parentID == null || (parentID != null && parentID
									.equals(group.getParentGroupId())))) {
						groups.add(LDAPUtils.convertLDAPtoIM(group,
								searchResult.getAttributes(), NAME_ATTRIBUTE,
								DESCRITION_ATTRIBUTE));
					}

					((Context) searchResult.getObject()).close();

				} catch (Exception e) {
					// A failing entry is logged at info and skipped, so the result can be partial
					// instead of an error.
					DIFLogger.getLogger().info(
							"Problema no grupo com external id "
									+ searchResult.getNameInNamespace() + "  "
									+ e.getMessage());
				}
			}

			if (groups.size() > 0) {
				Collections.sort(groups);
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (LDAPOperationException e) {
			throw new LDAPOperationException(e);
		} catch (IOException e) {
			throw new LDAPOperationException(e);
		}

		return groups;
	}

	@Override
	public ArrayList<IMGroup> getChildGroups(Short groupId)
			throws LDAPOperationException {
		ArrayList<IMGroup> imGroups = new ArrayList<IMGroup>();
		try {
			UserGroupSessionLocal usrLocal = UserGroupSessionUtil
					.getLocalHome().create();
			// Sub-groups come from the database; rows with no external id have no entry to read
			// and are skipped.
			ArrayList<GroupData> groups = usrLocal
					.getSubGroupsIncluded(groupId);

			for (GroupData group : groups) {
				if (group.getExternalId() != null) {
					try {
						// A group whose directory read fails is logged at debug and left out; this
						// list is returned unsorted.
						imGroups.add(getById(group.getGroupId()));
					} catch (Exception e) {
						DIFLogger.getLogger().debug(e);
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

		return imGroups;
	}

	@Override
	public boolean groupExistsOnExternal(String externalId)
			throws LDAPOperationException {

		boolean result = false;

		try {
			LdapContext ctx = LDAPUtils.getDirContext();
			try {
				// Any NamingException, including a missing entry, is reported as false. The entry's
				// context shares the connection, so it is closed too.
				Object obj = ctx.lookup(externalId);
				result = obj != null;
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
	public void remove(Short groupId) throws LDAPOperationException {

		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException(
					"Operation not allowed. Ldap properties in read only mode.");
		}

		try {
			GroupLocal group = GroupUtil.getLocalHome().findByPrimaryKey(
					new GroupPK(groupId));

			// Backup
			GroupData groupDataBackup = group.getData();

			// The row is deleted first; the data kept above is enough to rebuild it if the
			// directory delete fails.
			group.remove();

			try {
				LdapContext ctx = LDAPUtils.getDirContext();
				try {
					// Any exception here leads to the row being recreated below.
					ctx.destroySubcontext(groupDataBackup.getExternalId());
				} finally {
					ctx.close();
				}
			} catch (Exception e) {
				try {

					// Rollback on DIF DB, under the same id
					GroupBMPData data = new GroupBMPData();
					// The row comes back under the same id, with each field copied from the
					// backup.
					data.setGroupId(groupDataBackup.getGroupId());
					data.setName(groupDataBackup.getName());
					data.setExternalId(groupDataBackup.getExternalId());
					data.setInternal(groupDataBackup.getInternal());
					data.setParentGroupId(groupDataBackup.getParentGroupId());
					data.setBaseGroup(groupDataBackup.getBaseGroup());
					data.setDescription(groupDataBackup.getDescription());
					// Rollback on DIF DB
					GroupBMPUtil.getLocalHome().create(data);

					// Reached after a successful restore. The directory error is reported, and the
					// CreateException catch does not intercept this exception.
					throw new LDAPOperationException(e);

				} catch (CreateException e2) {
					// If the row cannot be recreated, the group stays deleted from the database,
					// and the directory error, not the create error, is reported.
					throw new LDAPOperationException(e);
				}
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

			// Only the name attribute and the description are replaced; the entry's CN, and so its
			// DN, is not changed by this step.
			ModificationItem[] mods = new ModificationItem[2];
			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
					new BasicAttribute(NAME_ATTRIBUTE, newGroup.getName()));
			mods[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
					new BasicAttribute(DESCRITION_ATTRIBUTE, newGroup
							.getDescription()));

			LdapContext ctxToModify = LDAPUtils.getDirContext();
			try {
				// The directory is written before any row change. Below, only the row's external
				// id and parent are changed, and only on a move.
				ctxToModify.modifyAttributes(group.getExternalId(), mods);
			} finally {
				ctxToModify.close();
			}

			// A move needs the configuration to allow DN changes, plus a new parent that is
			// non-null and differs from the stored one. Otherwise the entry stays where it is.
			if (LDAPUtils.getDIF2LDAPConfigurations()
					.getAllowDistinguishedNameModifications()
					&& newGroup.getParentGroupId() != null
					&& !newGroup.getParentGroupId().equals(
							group.getParentGroupId())) {
				// The parent group changed, so the group must be moved
				String oldGroupDN = group.getExternalId();
				Short oldParentGroupId = group.getParentGroupId();

				// Built from the new name and the base group of the new parent, as in create; a
				// name change under the same parent never reaches here.
				String newGroupDN = IdentityManagerModuleImpl.calculateDN(
						newGroup.getName(), newGroup.getParentGroupId());
				// Equal DNs, as when both parents share a base group and the name is unchanged,
				// need no rename.
				if (!oldGroupDN.equals(newGroupDN)) {

					GroupData data = group.getData();
					data.setExternalId(newGroupDN);
					data.setParentGroupId(newGroup.getParentGroupId());
					// The row is updated before the rename. If the rename fails, the catch below
					// writes the old DN and parent back and reports the error.
					group.setData(data);

					try {
						LdapContext ctxToRename = LDAPUtils.getDirContext();
						try {
							ctxToRename.rename(oldGroupDN, newGroupDN);
						} finally {
							ctxToRename.close();
						}
					} catch (Exception e) {
						// Rollback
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
