/*
 * Implements the user operations once for every directory backend, pairing each user row with a
 * directory entry whose DN the row's externalId holds. Subclasses pass attribute names and object
 * classes to the constructor, and supply the user DN, the two searches and, if needed, the
 * password attribute. Reads search the directory and keep only entries that have a row. Writes
 * check the read-only setting, change the row and the entry together, and restore the row when the
 * directory step fails. Membership lives on the group entry, whose child attribute lists member
 * DNs.
 */
package modules.identitymanager.implementation.masterimpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;

import model.interfaces.GroupBMPLocal;
import model.interfaces.GroupPK;
import model.interfaces.GroupUtil;
import model.interfaces.UserData;
import model.interfaces.UserLocal;
import model.interfaces.UserPK;
import model.interfaces.UserUtil;
import model.transferobjects.IMUser;
import model.transferobjects.IMUserDetail;
import model.transferobjects.IMUserIterator;

import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.implementation.util.LDAPUtils;
import modules.identitymanager.interfaces.UserService;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

import util.sql.OrderByClause;

/**
 * What the user services of every backend share. A user is a DIF DB row whose externalId holds
 * the DN of its directory entry; it is known when both exist. Each backend gives its attribute
 * names and object classes, its user DN, its searches and its password attribute. A user is a
 * member of a group when the group entry's child attribute lists the user's DN.
 */
public abstract class UserServiceMasterImpl implements UserService {

	/**
	 * Attribute on a group entry that lists member DNs; membership is read from it and changed in
	 * it.
	 */
	private final String childAttribute;
	/**
	 * Filter body without parentheses; getGroups wraps it in parentheses for the group search.
	 */
	private final String groupIdentifier;
	/**
	 * Built from the last object class, such as objectClass=user, and ANDed into every user
	 * search.
	 */
	private final String identifier;
	private final String loginAttribute;
	private final String mailAttribute;
	/** The first one is read as the user's name; all are written with it */
	private final String[] nameAttributes;
	private final String[] objectClasses;

	/**
	 * @param objectClasses
	 *            the user entry's object classes, the last one telling users apart
	 * @param childAttribute
	 *            the group entry's attribute that lists its members
	 * @param groupIdentifier
	 *            the filter, without parentheses, that finds group entries
	 */
	protected UserServiceMasterImpl(String[] objectClasses, String loginAttribute, String mailAttribute,
			String childAttribute, String groupIdentifier, String... nameAttributes) {
		this.objectClasses = objectClasses;
		// With classes top, person, organizationalPerson, user, the filter body is
		// objectClass=user; the array must not be empty.
		this.identifier = "objectClass=" + objectClasses[objectClasses.length - 1];
		this.loginAttribute = loginAttribute;
		this.mailAttribute = mailAttribute;
		this.childAttribute = childAttribute;
		this.groupIdentifier = groupIdentifier;
		// Must hold at least one name, because nameAttributes[0] is read back as the user's name.
		this.nameAttributes = nameAttributes;
	}

	/**
	 * Whether both name the same entry, compared as LDAP names. A null, empty or unparseable
	 * value, as the empty member of an OpenLDAP group, names none.
	 */
	private static boolean sameDN(Object dn, String other) {
		try {
			// toString lets directory values of any type be compared; uid=ann,ou=people equals
			// UID=Ann, OU=People.
			return dn != null && other != null && new LdapName(dn.toString()).equals(new LdapName(other));
		} catch (InvalidNameException e) {
			return false;
		}
	}

	private static boolean contains(Attribute values, String dn) throws NamingException {
		// Stops at the first value that names dn; a value that cannot be parsed as a DN does not
		// match.
		for (NamingEnumeration<?> e = values.getAll(); e.hasMore();) {
			if (sameDN(e.next(), dn)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each call opens its own context and closes it in finally; all attributes are sent in one
	 * request with the same operation.
	 */
	private static void modify(String dn, int operation, Attribute... attributes) throws NamingException {
		ModificationItem[] mods = new ModificationItem[attributes.length];
		for (int i = 0; i < mods.length; i++) {
			mods[i] = new ModificationItem(operation, attributes[i]);
		}
		LdapContext ctx = LDAPUtils.getDirContext();
		try {
			ctx.modifyAttributes(dn, mods);
		} finally {
			ctx.close();
		}
	}

	private static void modifyUser(Long userId, int operation, Attribute... attributes) throws LDAPOperationException {
		try {
			// The user's DN comes from the row; an unknown userId fails with
			// ObjectNotFoundException before the directory is touched.
			modify(row(userId).getData().getExternalId(), operation, attributes);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	private static void checkWritable() throws LDAPOperationException {
		// Only the exact text FALSE enables writes; a null or differently cased value leaves the
		// service read only.
		if (!"FALSE".equals(LDAPConfigurations.getReadOnly())) {
			throw new LDAPOperationException("Operation not allowed. Ldap properties in read only mode.");
		}
	}

	private static UserLocal row(Long userId) throws NamingException, FinderException {
		return UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId));
	}

	/**
	 * @return the row whose externalId names the entry dn, or null when there is none
	 */
	private static UserLocal row(String dn) throws NamingException, FinderException {
		// Linear scan of all rows that compares DNs as LDAP names; the first match in id order
		// wins.
		for (UserLocal user : UserUtil.getLocalHome().findAll()) {
			if (sameDN(user.getData().getExternalId(), dn)) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Builds the data for a new row; the id is left null so that the table assigns the next one.
	 */
	private static UserData data(IMUser user, String dn) {
		UserData data = new UserData();
		data.setLoginname(user.getLoginname());
		data.setName(user.getName());
		data.setEmail(user.getEmail());
		data.setExternalId(dn);
		return data;
	}

	/**
	 * The LDAP attribute of a detail key; an unmapped key is refused.
	 */
	private static String detailAttribute(String key) throws LDAPOperationException {
		// Keys come from the configured details map; a key with no attribute there stops the whole
		// operation before anything is written.
		String attribute = LDAPConfigurations.getUserDetailsMap().get(key);
		if (attribute == null) {
			throw new LDAPOperationException("No LDAP attribute mapped to the user detail " + key);
		}
		return attribute;
	}

	/**
	 * @return the order's field of the user: loginname, email, or else the name
	 */
	private static String field(IMUser user, String field) {
		// Any field other than loginname or email, null included, sorts by name. String.valueOf
		// turns a null value into "null", so comparisons never meet null.
		return String.valueOf("loginname".equalsIgnoreCase(field) ? user.getLoginname()
				: "email".equalsIgnoreCase(field) ? user.getEmail() : user.getName());
	}

	protected abstract List<SearchResult> groupSearch(LdapContext ctx, String filter)
			throws NamingException, LDAPOperationException, IOException;

	/**
	 * @return the attribute that holds the password, in the form the backend takes it
	 */
	protected Attribute password(String password) {
		// Plain userPassword by default; a backend with another format overrides this, as the
		// Active Directory service does with unicodePwd.
		return new BasicAttribute("userPassword", password);
	}

	protected abstract String userDN(String name) throws NamingException, FinderException, CreateException;

	protected abstract List<SearchResult> userSearch(LdapContext ctx, String filter)
			throws NamingException, LDAPOperationException, IOException;

	private Attribute[] names(String name, String mail) {
		// One slot per name attribute, plus a last one for mail. With names displayName and cn,
		// the array is displayName, cn, mail, and the first two hold the same name.
		Attribute[] attributes = new Attribute[nameAttributes.length + 1];
		for (int i = 0; i < nameAttributes.length; i++) {
			attributes[i] = new BasicAttribute(nameAttributes[i], name);
		}
		attributes[nameAttributes.length] = new BasicAttribute(mailAttribute, mail);
		return attributes;
	}

	private Attributes entry(String login, String name, String mail) {
		// BasicAttributes(true) makes attribute ids case-insensitive, so ids that differ only in
		// case map to one attribute.
		Attributes attrs = new BasicAttributes(true);
		Attribute oc = new BasicAttribute("objectClass");
		for (String objectClass : objectClasses) {
			oc.add(objectClass);
		}
		attrs.put(oc);
		attrs.put(loginAttribute, login);
		for (Attribute attribute : names(name, mail)) {
			attrs.put(attribute);
		}
		return attrs;
	}

	private IMUser user(Long userId, Attributes attrs) throws NamingException {
		IMUser user = new IMUser();
		user.setUserId(userId);
		user.setLoginname(LDAPUtils.value(attrs, loginAttribute));
		// The name comes from the first name attribute only.
		user.setName(LDAPUtils.value(attrs, nameAttributes[0]));
		user.setEmail(LDAPUtils.value(attrs, mailAttribute));
		return user;
	}

	/**
	 * @return the user of the row when its entry exists, else null
	 */
	private IMUser known(UserLocal row) throws NamingException {
		UserData data = row.getData();
		// A row with no DN has no entry, so it is not a known user.
		if (data.getExternalId() == null) {
			return null;
		}
		LdapContext ctx = LDAPUtils.getDirContext();
		try {
			return user(data.getUserId(), ctx.getAttributes(data.getExternalId()));
		} catch (NameNotFoundException e) {
			return null;
		} finally {
			ctx.close();
		}
	}

	/**
	 * The user entries that match the filter, their entry objects already closed.
	 */
	private List<SearchResult> entries(String filter) throws NamingException, LDAPOperationException, IOException {
		LdapContext ctx = LDAPUtils.getDirContext();
		// For filter (sAMAccountName=ann) and identifier objectClass=user this sends
		// (&(objectClass=user)(sAMAccountName=ann)); an empty filter gives (&(objectClass=user)),
		// which matches every user entry.
		List<SearchResult> results = userSearch(ctx, "(&(" + identifier + ")" + filter + ")");
		// The search context is closed once the list is returned, and each result's object is cast
		// to Context and closed, so callers only read names and attributes from the list.
		ctx.close();
		for (SearchResult result : results) {
			((Context) result.getObject()).close();
		}
		return results;
	}

	/**
	 * The users with a row whose entries match the filter and, unless members is null, are
	 * listed in members.
	 */
	private ArrayList<IMUser> search(String filter, Attribute members) throws LDAPOperationException {
		ArrayList<IMUser> users = new ArrayList<IMUser>();
		try {
			for (SearchResult result : entries(filter)) {
				// Entries without a row are skipped, so directory users that were never imported
				// do not appear.
				UserLocal row = row(result.getNameInNamespace());
				// When members is given, the entry's DN must be among its values, so an empty
				// members attribute yields no users.
				if (row != null && (members == null || contains(members, result.getNameInNamespace()))) {
					users.add(user(row.getData().getUserId(), result.getAttributes()));
				}
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (IOException e) {
			throw new LDAPOperationException(e);
		}
		return users;
	}

	private String loginFilter(String loginname) {
		return "(" + loginAttribute + "=" + LDAPUtils.escapeFilterValue(loginname) + ")";
	}

	/**
	 * Creates the row's entry under the name, or under an alternative name while the DN is taken.
	 * 
	 * @return the DN of the created entry
	 */
	private String createOnExternal(UserData data, String name) throws NamingException, FinderException,
			CreateException {
		try {
			// Recursion continues while the DN is taken and ends at the first successful create or
			// at any other error; each attempt opens and closes its own context.
			String dn = userDN(name);
			LdapContext ctx = LDAPUtils.getDirContext();
			try {
				ctx.createSubcontext(dn, entry(data.getLoginname(), name, data.getEmail()));
			} finally {
				ctx.close();
			}
			return dn;
		} catch (NameAlreadyBoundException e) {
			// The retry builds a fresh DN from the alternative name and returns that DN, so the
			// caller stores the DN actually created.
			return createOnExternal(data, LDAPUtils.generateAlternativeName(name));
		}
	}

	@Override
	public void addGroup(Short groupId, Long userId) throws LDAPOperationException {
		// ADD_ATTRIBUTE adds the user's DN as one more child value; REMOVE_ATTRIBUTE in
		// removeGroup removes only that value.
		changeMembership(DirContext.ADD_ATTRIBUTE, groupId, userId);
	}

	@Override
	public void removeGroup(Short groupId, Long userId) throws LDAPOperationException {
		changeMembership(DirContext.REMOVE_ATTRIBUTE, groupId, userId);
	}

	/**
	 * Adds the user's DN to, or removes it from, the group entry's child attribute.
	 */
	private void changeMembership(int operation, Short groupId, Long userId) throws LDAPOperationException {
		// Both DNs come from rows, so a missing row for either the group or the user aborts before
		// the directory changes.
		checkWritable();
		try {
			String groupDN = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId)).getExternalId();
			modify(groupDN, operation, new BasicAttribute(childAttribute, row(userId).getData().getExternalId()));
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	@Override
	public ArrayList<Short> getGroups(Long userId) throws LDAPOperationException {
		ArrayList<Short> groups = new ArrayList<Short>();
		try {
			String dn = row(userId).getData().getExternalId();
			LdapContext ctx = LDAPUtils.getDirContext();
			// Reads every group entry and checks membership locally; the search context is closed
			// before the loop.
			List<SearchResult> results = groupSearch(ctx, "(" + groupIdentifier + ")");
			ctx.close();
			for (SearchResult result : results) {
				Attribute members = result.getAttributes().get(childAttribute);
				GroupBMPLocal group = GroupServiceMasterImpl.findByExternalId(result.getNameInNamespace());
				// Only group entries that have a row and list the user's DN count; a directory
				// group that lists the user but has no row is left out.
				if (group != null && members != null && contains(members, dn)) {
					groups.add(group.getGroupId());
				}
				((Context) result.getObject()).close();
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (IOException e) {
			throw new LDAPOperationException(e);
		}
		return groups;
	}

	@Override
	public IMUserIterator getAll() throws LDAPOperationException {
		// An empty filter with no member restriction lists every user entry that has a row.
		return new IMUserIterator(search("", null));
	}

	@Override
	public IMUser create(IMUser user, String password) throws LDAPOperationException {
		checkWritable();
		try {
			// The DN is computed from the name before anything is stored. Unlike createOnExternal,
			// a taken DN is not retried, and the create fails.
			String dn = userDN(user.getName());
			// The row goes first and is removed again when the entry can't be written.
			UserLocal row = UserUtil.getLocalHome().create(data(user, dn));
			try {
				Attributes attrs = entry(user.getLoginname(), user.getName(), user.getEmail());
				// The password goes into the initial entry, in the form the backend's password
				// method gives.
				attrs.put(password(password));
				LdapContext ctx = LDAPUtils.getDirContext();
				try {
					ctx.createSubcontext(dn, attrs);
				} finally {
					ctx.close();
				}
			} catch (Exception e) {
				// Removes the row again, so a failed directory write leaves no row without an
				// entry; the original error is wrapped and rethrown.
				row.remove();
				throw new LDAPOperationException(e);
			}
			// The id is the one the table assigned; the same IMUser object is returned with it
			// set.
			user.setUserId(row.getData().getUserId());
			return user;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} catch (RemoveException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Writes the row's user to the directory, without a password, and stores the DN as the row's
	 * externalId.
	 */
	@Override
	public void createBasedInInternalUser(Long userId) throws LDAPOperationException {
		checkWritable();
		try {
			UserLocal row = row(userId);
			UserData data = row.getData();
			// Uses the row's own name, and stores the DN actually created, which may come from an
			// alternative name when the first DN is taken.
			data.setExternalId(createOnExternal(data, data.getName()));
			// Writes the copy, now with the DN, back under the same id.
			row.setData(data);
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * @return the new user, or null when no entry has that login
	 */
	@Override
	public IMUser createBasedInExternalUser(String loginname, Short groupId) throws LDAPOperationException {
		checkWritable();
		try {
			// Only entries of the user object class with exactly that login are considered; the
			// first one found is used.
			List<SearchResult> found = entries(loginFilter(loginname));
			if (found.isEmpty()) {
				return null;
			}
			// The user's fields come from the entry, and the row stores the entry's full DN.
			IMUser user = user(null, found.get(0).getAttributes());
			UserLocal row = UserUtil.getLocalHome().create(data(user, found.get(0).getNameInNamespace()));
			user.setUserId(row.getData().getUserId());
			try {
				// Adding to the group needs the row's DN, so the row is created first and removed
				// again if the membership change fails.
				addGroup(groupId, user.getUserId());
			} catch (LDAPOperationException e) {
				row.remove();
				throw e;
			}
			return user;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (IOException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		} catch (RemoveException e) {
			throw new LDAPOperationException(e);
		}
	}

	@Override
	public void remove(Long userId) throws LDAPOperationException {
		checkWritable();
		try {
			UserLocal row = row(userId);
			// Keeps a copy of the row, id included, so that it can be recreated when the entry
			// cannot be deleted.
			UserData backup = row.getData();
			// The row goes first, and the entry is deleted after it.
			row.remove();
			try {
				LdapContext ctx = LDAPUtils.getDirContext();
				try {
					// destroySubcontext deletes only this entry; if the directory refuses, for
					// example because the entry has children, the rollback below runs.
					ctx.destroySubcontext(backup.getExternalId());
				} finally {
					ctx.close();
				}
			} catch (Exception e) {
				// Rollback on DIF DB, under the same id
				UserUtil.getLocalHome().create(backup);
				// Recreating from the backup, with its id, restores the row under its old key.
				throw new LDAPOperationException(e);
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		} catch (RemoveException e) {
			throw new LDAPOperationException(e);
		} catch (CreateException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Replaces the name and mail of the row and the entry. A new name also renames the entry to
	 * the DN of that name, as the name is its RDN, and the row stores the new DN.
	 */
	@Override
	public void update(IMUser user) throws LDAPOperationException {
		checkWritable();
		try {
			UserLocal row = row(user.getUserId());
			// backup and data are separate copies from getData, so changing data leaves backup
			// intact for the rollback.
			UserData backup = row.getData();
			UserData data = row.getData();
			// Only a changed name moves the entry: renaming Ann to Anna takes a new DN from
			// userDN, while the same name keeps the stored DN. The new name must not be null.
			String dn = user.getName().equals(backup.getName()) ? backup.getExternalId() : userDN(user.getName());
			data.setName(user.getName());
			data.setEmail(user.getEmail());
			data.setExternalId(dn);
			// The row is written before the directory and restored from backup if the rename or
			// the replace fails.
			row.setData(data);
			try {
				if (!dn.equals(backup.getExternalId())) {
					LdapContext ctx = LDAPUtils.getDirContext();
					try {
						ctx.rename(backup.getExternalId(), dn);
					} finally {
						ctx.close();
					}
				}
				// Runs after the rename so that it addresses the entry at its current DN; every
				// name attribute and mail are replaced.
				modify(dn, DirContext.REPLACE_ATTRIBUTE, names(user.getName(), user.getEmail()));
			} catch (Exception e) {
				row.setData(backup);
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
	public void updatePassword(Long userId, String password) throws LDAPOperationException {
		checkWritable();
		// The password attribute is replaced as a whole on the user's entry, which is found
		// through the row.
		modifyUser(userId, DirContext.REPLACE_ATTRIBUTE, password(password));
	}

	@Override
	public String getUserPassword(Long userId) throws LDAPOperationException {
		// Always refuses: passwords can be set and checked by a bind, but never read back.
		throw new LDAPOperationException("This method is not supported by this implementation!");
	}

	@Override
	public IMUser getById(Long id) throws LDAPOperationException {
		try {
			// An unknown id gives null, and so does a row with no DN or with a missing entry,
			// through known.
			return known(row(id));
		} catch (ObjectNotFoundException e) {
			return null;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	@Override
	public IMUser getByLoginname(String loginname) throws LDAPOperationException {
		try {
			// Looks the login up in the rows, not in the directory, then confirms that the entry
			// exists.
			return known(UserUtil.getLocalHome().findByLoginname(loginname));
		} catch (ObjectNotFoundException e) {
			return null;
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
	}

	/**
	 * Whether a bind as the entry with that login succeeds with the password. An empty password
	 * never does, as LDAP would take it for an anonymous bind.
	 */
	@Override
	public Boolean canAuthenticateOnExternalSystem(String loginname, String password) throws LDAPOperationException {
		try {
			List<SearchResult> found = entries(loginFilter(loginname));
			// An unknown login, or a null or empty password, answers false without attempting a
			// bind.
			if (found.isEmpty() || password == null || password.isEmpty()) {
				return false;
			}
			LdapContext ctx = LDAPUtils.getDirContext();
			try {
				// Rebinds the fresh context as the found entry's DN, and reconnect performs the
				// bind. Only an AuthenticationException counts as a wrong password; other errors
				// propagate.
				ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, found.get(0).getNameInNamespace());
				ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
				ctx.reconnect(null);
				return true;
			} catch (AuthenticationException e) {
				return false;
			} finally {
				ctx.close();
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (IOException e) {
			throw new LDAPOperationException(e);
		}
	}

	@Override
	public IMUser getByLoginnameAndPassword(String loginname, String password) throws LDAPOperationException {
		// Authentication runs against the directory, but the returned user also needs a row with
		// that login, otherwise the result is null.
		return canAuthenticateOnExternalSystem(loginname, password) ? getByLoginname(loginname) : null;
	}

	/**
	 * The users of the group (any when groupId is null) whose name and login contain the given
	 * texts (null or empty: any), in the order's field and direction.
	 */
	@Override
	public ArrayList<IMUser> getByGroupIdAndUserAndLogin(Short groupId, String userName, String loginname,
			OrderByClause orderBy) throws LDAPOperationException {
		StringBuilder filter = new StringBuilder();
		// Name and login become substring terms that entries ANDs with the object class; for
		// userName ann and no login on Active Directory, the term is (displayName=*ann*).
		if (userName != null && !userName.equals("")) {
			filter.append("(" + nameAttributes[0] + "=*" + LDAPUtils.escapeFilterValue(userName) + "*)");
		}
		if (loginname != null && !loginname.equals("")) {
			filter.append("(" + loginAttribute + "=*" + LDAPUtils.escapeFilterValue(loginname) + "*)");
		}
		Attribute members = null;
		if (groupId != null) {
			try {
				String groupDN = GroupUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId)).getExternalId();
				LdapContext ctx = LDAPUtils.getDirContext();
				try {
					// Reads only the child attribute of the group entry; a group with no members
					// returns no such attribute.
					members = ctx.getAttributes(groupDN, new String[] { childAttribute }).get(childAttribute);
				} finally {
					ctx.close();
				}
			} catch (NamingException e) {
				throw new LDAPOperationException(e);
			} catch (FinderException e) {
				throw new LDAPOperationException(e);
			}
			if (members == null) {
				// An empty attribute instead of null makes search return no users, because null
				// would mean no group restriction.
				members = new BasicAttribute(childAttribute);
			}
		}
		ArrayList<IMUser> users = search(filter.toString(), members);
		if (orderBy != null) {
			// Sorting happens in memory after the search; List.sort is stable, so ties keep their
			// search order.
			Comparator<IMUser> order = Comparator.comparing(user -> field(user, orderBy.getField()));
			// Descending reverses the whole comparator: names Bea, Al, Cy come out as Cy, Bea, Al.
			users.sort(orderBy.isAscending() ? order : order.reversed());
		}
		return users;
	}

	@Override
	public int count(Short groupId, String userName, String columnNameToSort) throws LDAPOperationException {
		// Counts by running the full search without a login term and without ordering.
		return getByGroupIdAndUserAndLogin(groupId, userName, null, null).size();
	}

	@Override
	public ArrayList<IMUser> getUsersByEmail(String email) throws LDAPOperationException {
		// An equality term, not a substring one, and only users that have a row are returned.
		return search("(" + mailAttribute + "=" + LDAPUtils.escapeFilterValue(email) + ")", null);
	}

	@Override
	public void createDetails(Long userId, HashMap<String, String> details) throws LDAPOperationException {
		checkWritable();
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		for (Map.Entry<String, String> detail : details.entrySet()) {
			// Every key is mapped before the write, so one unmapped key means nothing is added.
			attributes.add(new BasicAttribute(detailAttribute(detail.getKey()), detail.getValue()));
		}
		// All details go in one request with ADD_ATTRIBUTE, adding values beside any the entry
		// already holds.
		modifyUser(userId, DirContext.ADD_ATTRIBUTE, attributes.toArray(new Attribute[0]));
	}

	/**
	 * Replaces the value of the detail, adding it when the entry has none.
	 */
	@Override
	public void changeDetail(Long userId, String detailKey, String detailValue) throws LDAPOperationException {
		checkWritable();
		// The key is mapped before the directory is touched; an unknown user id fails at the row
		// lookup.
		modifyUser(userId, DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(detailAttribute(detailKey), detailValue));
	}

	@Override
	public void updateDetail(Long userId, String detailKey, String detailValue) throws LDAPOperationException {
		// Behaves exactly like changeDetail, so updating a missing detail adds it.
		changeDetail(userId, detailKey, detailValue);
	}

	/**
	 * @return every mapped detail the entry holds
	 */
	@Override
	public ArrayList<IMUserDetail> getDetails(Long userId) throws LDAPOperationException {
		ArrayList<IMUserDetail> details = new ArrayList<IMUserDetail>();
		try {
			LdapContext ctx = LDAPUtils.getDirContext();
			Attributes attrs;
			try {
				// All attributes of the entry are fetched in one read and then filtered through
				// the details map.
				attrs = ctx.getAttributes(row(userId).getData().getExternalId());
			} finally {
				ctx.close();
			}
			for (Map.Entry<String, String> mapping : LDAPConfigurations.getUserDetailsMap().entrySet()) {
				if (mapping.getValue() != null && attrs.get(mapping.getValue()) != null) {
					// Gives one detail per mapped key present on the entry, with the value
					// LDAPUtils.value reads.
					details.add(new IMUserDetail(mapping.getKey(), LDAPUtils.value(attrs, mapping.getValue())));
				}
			}
		} catch (NamingException e) {
			throw new LDAPOperationException(e);
		} catch (FinderException e) {
			throw new LDAPOperationException(e);
		}
		return details;
	}

	@Override
	public ArrayList<IMUser> getByDetails(HashMap<String, String> details) throws LDAPOperationException {
		StringBuilder filter = new StringBuilder();
		for (Map.Entry<String, String> detail : details.entrySet()) {
			// Each detail adds an equality term, and all of them must match: {dept: math} with
			// dept mapped to department gives (department=math) inside the user AND filter. An
			// empty map matches every user.
			filter.append("(" + detailAttribute(detail.getKey()) + "=" + LDAPUtils.escapeFilterValue(detail.getValue()) + ")");
		}
		return search(filter.toString(), null);
	}
}
