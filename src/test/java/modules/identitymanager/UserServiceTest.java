/*
 * Runs the same user scenarios against each LDAP backend: create, read, update and remove,
 * passwords, users made from DIF DB rows or from existing directory entries, group membership,
 * searches, custom detail attributes, and the refusal of every write while READ_ONLY is TRUE. Each
 * test gets its UserService through TestDirectory, so the first test to run starts the shared
 * directory. Results are checked through the service and, where it matters, through the DIF DB
 * rows read with UserUtil. Entries are never cleaned up, so every login and name carries the
 * backend and a tag unique to the test.
 */
package modules.identitymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import model.interfaces.UserData;
import model.interfaces.UserPK;
import model.interfaces.UserUtil;
import model.transferobjects.IMUser;
import model.transferobjects.IMUserDetail;
import model.transferobjects.IMUserIterator;
import modules.identitymanager.interfaces.UserService;
import pt.bratevex.dif.identity.ldap.LDAPUtilsImplementation;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;
import util.sql.OrderByClause;

/**
 * The user service of each backend against the directory stand-in. Names start with the backend,
 * as the directory and the DIF DB are shared by every test of the run.
 */
class UserServiceTest {

	/**
	 * Each call looks the module up in the shared binder; the first call in the run also does
	 * TestDirectory's setup.
	 */
	private static UserService users(LDAPUtilsImplementation backend) throws Exception {
		return TestDirectory.module(backend).user();
	}

	/** Creates a user with login backend+tag, named "backend+tag Name", password pw */
	private static IMUser create(LDAPUtilsImplementation backend, String tag) throws Exception {
		IMUser user = new IMUser();
		user.setLoginname(backend + tag);
		user.setName(backend + tag + " Name");
		user.setEmail(backend + tag + "@example.com");
		return users(backend).create(user, "pw");
	}

	/**
	 * The external id of a DB user row is the DN of its directory entry.
	 */
	private static String externalId(Long userId) throws Exception {
		return UserUtil.getLocalHome().findByPrimaryKey(new UserPK(userId)).getData().getExternalId();
	}

	/**
	 * Keeps the order of the list, so callers can check sorting.
	 */
	private static List<String> names(List<IMUser> list) {
		List<String> names = new ArrayList<String>();
		list.forEach(user -> names.add(user.getName()));
		return names;
	}

	/**
	 * Runs once for each of AD, OID and OPEN_LDAP.
	 */
	@ParameterizedTest
	@EnumSource(LDAPUtilsImplementation.class)
	void createReadUpdateRemove(LDAPUtilsImplementation backend) throws Exception {
		UserService users = users(backend);
		Long id = create(backend, "Crud").getUserId();
		assertEquals(backend + "Crud Name", users.getById(id).getName());
		assertEquals(backend + "Crud@example.com", users.getById(id).getEmail());
		assertEquals(id, users.getByLoginname(backend + "Crud").getUserId());
		// An unknown login gives null, not an exception.
		assertNull(users.getByLoginname(backend + "Nobody"));

		IMUser changed = users.getById(id);
		changed.setName(backend + "Changed, Jr");
		changed.setEmail(backend + "Changed@example.com");
		users.update(changed);
		assertEquals(backend + "Changed, Jr", users.getById(id).getName());
		assertEquals(backend + "Changed@example.com", users.getById(id).getEmail());
		// The entry is renamed to cn=<new name>, the comma staying in the RDN's value.
		LdapName dn = new LdapName(externalId(id));
		// LdapName counts RDNs from the right, so the last index is the leftmost RDN: for
		// cn=ADChanged\, Jr,ou=users,dc=example,dc=com the size is 5, and index 4 is cn with the
		// value ADChanged, Jr.
		assertEquals(new Rdn("cn", backend + "Changed, Jr"), dn.getRdn(dn.size() - 1));
		// The update also reaches the DB row, not only the directory entry.
		assertEquals(backend + "Changed@example.com", UserUtil.getLocalHome().findByPrimaryKey(new UserPK(id)).getData().getEmail());

		boolean listed = false;
		// The whole listing is walked, since it also holds every other test's users.
		for (IMUserIterator all = users.getAll(); all.hasNext();) {
			listed |= id.equals(all.next().getUserId());
		}
		assertTrue(listed);

		users.remove(id);
		// After remove, both lookups give null and reading the password throws, so the entry is
		// gone from the directory as well.
		assertNull(users.getById(id));
		assertNull(users.getByLoginname(backend + "Crud"));
		assertThrows(LDAPOperationException.class, () -> users.getUserPassword(id));
	}

	@ParameterizedTest
	@EnumSource(LDAPUtilsImplementation.class)
	void passwords(LDAPUtilsImplementation backend) throws Exception {
		UserService users = users(backend);
		String login = backend + "Pwd";
		Long id = create(backend, "Pwd").getUserId();
		// canAuthenticateOnExternalSystem checks the login and password against the directory; the
		// empty password must fail, because an LDAP simple bind with a DN and no password is an
		// unauthenticated bind that a server may accept.
		assertTrue(users.canAuthenticateOnExternalSystem(login, "pw"));
		users.updatePassword(id, "new");
		assertTrue(users.canAuthenticateOnExternalSystem(login, "new"));
		assertFalse(users.canAuthenticateOnExternalSystem(login, "pw"));
		assertFalse(users.canAuthenticateOnExternalSystem(login, ""));
		assertEquals(id, users.getByLoginnameAndPassword(login, "new").getUserId());
		// A wrong password gives null rather than an exception.
		assertNull(users.getByLoginnameAndPassword(login, "wrong"));
	}

	@ParameterizedTest
	@EnumSource(LDAPUtilsImplementation.class)
	void fromInternalAndExternal(LDAPUtilsImplementation backend) throws Exception {
		UserService users = users(backend);
		// The DB row reuses the name of an entry already in the directory, so
		// createBasedInInternalUser must pick a free cn: for AD the entry becomes cn=ADInt Name1;
		// the check ignores case.
		IMUser taken = create(backend, "Int");
		UserData data = new UserData();
		data.setLoginname(backend + "Int2");
		data.setName(taken.getName());
		data.setEmail(backend + "Int2@example.com");
		Long id = UserUtil.getLocalHome().create(data).getData().getUserId();
		users.createBasedInInternalUser(id);
		assertEquals(backend + "Int2", users.getById(id).getLoginname());
		assertTrue(externalId(id).toLowerCase().startsWith("cn=" + (taken.getName() + "1,").toLowerCase()));

		// The user is created on both sides and then only its DB row is removed, which leaves the
		// directory entry for createBasedInExternalUser to bring back with the name from the entry
		// and the given group.
		Short group = TestDirectory.baseGroup(backend, backend + "ExtGroup");
		IMUser external = create(backend, "Ext");
		UserUtil.getLocalHome().findByPrimaryKey(new UserPK(external.getUserId())).remove();
		IMUser made = users.createBasedInExternalUser(backend + "Ext", group);
		assertEquals(external.getName(), users.getById(made.getUserId()).getName());
		assertEquals(List.of(group), users.getGroups(made.getUserId()));
	}

	@ParameterizedTest
	@EnumSource(LDAPUtilsImplementation.class)
	void membership(LDAPUtilsImplementation backend) throws Exception {
		UserService users = users(backend);
		Short group = TestDirectory.baseGroup(backend, backend + "MemberGroup");
		Long id = create(backend, "Member").getUserId();
		// A new user has no groups; addGroup and removeGroup change membership one group at a
		// time.
		assertTrue(users.getGroups(id).isEmpty());
		users.addGroup(group, id);
		assertEquals(List.of(group), users.getGroups(id));
		users.removeGroup(group, id);
		assertTrue(users.getGroups(id).isEmpty());
	}

	@ParameterizedTest
	@EnumSource(LDAPUtilsImplementation.class)
	void searches(LDAPUtilsImplementation backend) throws Exception {
		UserService users = users(backend);
		Short group = TestDirectory.baseGroup(backend, backend + "SearchGroup");
		// Users are made in the order B, A, C, so a sorted result cannot come from creation order;
		// C stays out of the group.
		for (String tag : new String[] { "SearchB", "SearchA", "SearchC" }) {
			IMUser user = create(backend, tag);
			if (!tag.equals("SearchC")) {
				users.addGroup(group, user.getUserId());
			}
		}
		String a = backend + "SearchA Name", b = backend + "SearchB Name", c = backend + "SearchC Name";
		String prefix = backend + "Search";
		// The group and the name prefix narrow the result to A and B; a null login filter and an
		// empty one both keep them, and the boolean sets the sort direction.
		assertEquals(List.of(a, b), names(users.getByGroupIdAndUserAndLogin(group, prefix, null, new OrderByClause("name", true))));
		assertEquals(List.of(b, a), names(users.getByGroupIdAndUserAndLogin(group, prefix, "", new OrderByClause("name", false))));
		// Without a group, all three users match, sorted by login descending: SearchC, SearchB,
		// SearchA.
		assertEquals(List.of(c, b, a), names(users.getByGroupIdAndUserAndLogin(null, prefix, null, new OrderByClause("loginname", false))));
		// With no name filter, the login alone finds SearchC.
		assertEquals(List.of(c), names(users.getByGroupIdAndUserAndLogin(null, null, backend + "SearchC", new OrderByClause("name", true))));
		// count takes the same group and name filters: two users in the group, three without it.
		assertEquals(2, users.count(group, prefix, "name"));
		assertEquals(3, users.count(null, prefix, "name"));
		// getUsersByEmail finds only the user with that address.
		assertEquals(List.of(b), names(users.getUsersByEmail(backend + "SearchB@example.com")));
	}

	@ParameterizedTest
	@EnumSource(LDAPUtilsImplementation.class)
	void details(LDAPUtilsImplementation backend) throws Exception {
		UserService users = users(backend);
		Long id = create(backend, "Details").getUserId();
		HashMap<String, String> details = new HashMap<String, String>();
		details.put("ATTRIBUTE_PHONE", backend + "-1");
		// createDetails sets ATTRIBUTE_PHONE, changeDetail replaces it, and updateDetail sets
		// ATTRIBUTE_TITLE even though it was never set before.
		users.createDetails(id, details);
		users.changeDetail(id, "ATTRIBUTE_PHONE", backend + "-2");
		users.updateDetail(id, "ATTRIBUTE_TITLE", "Boss");
		HashMap<String, String> read = new HashMap<String, String>();
		for (IMUserDetail detail : users.getDetails(id)) {
			read.put(detail.getKey(), detail.getValue());
		}
		assertEquals(backend + "-2", read.get("ATTRIBUTE_PHONE"));
		assertEquals("Boss", read.get("ATTRIBUTE_TITLE"));

		// getByDetails must match every pair in the map, here the phone and the title just
		// written, and so it finds only this user.
		details.put("ATTRIBUTE_PHONE", backend + "-2");
		details.put("ATTRIBUTE_TITLE", "Boss");
		assertEquals(List.of(backend + "Details Name"), names(users.getByDetails(details)));
		// A key that names no configured attribute makes changeDetail throw.
		assertThrows(LDAPOperationException.class, () -> users.changeDetail(id, "ATTRIBUTE_NONE", "x"));
	}

	@ParameterizedTest
	@EnumSource(LDAPUtilsImplementation.class)
	void writesRefusedWhenReadOnly(LDAPUtilsImplementation backend) throws Exception {
		UserService users = users(backend);
		Short group = TestDirectory.baseGroup(backend, backend + "ReadOnlyGroup");
		IMUser user = create(backend, "ReadOnly");
		Long id = user.getUserId();
		HashMap<String, String> details = new HashMap<String, String>();
		details.put("ATTRIBUTE_PHONE", "1");
		// The lambdas are built outside readOnly and capture the service, id, group and user made
		// while the settings were writable.
		Executable[] writes = { () -> users.create(new IMUser(), "pw"), () -> users.createBasedInInternalUser(id),
				() -> users.createBasedInExternalUser(user.getLoginname(), group), () -> users.remove(id),
				() -> users.update(user), () -> users.updatePassword(id, "x"), () -> users.addGroup(group, id),
				() -> users.removeGroup(group, id), () -> users.createDetails(id, details),
				() -> users.changeDetail(id, "ATTRIBUTE_PHONE", "2"), () -> users.updateDetail(id, "ATTRIBUTE_PHONE", "2") };
		TestDirectory.readOnly(() -> {
			for (Executable write : writes) {
				// Each write must throw LDAPOperationException with a message that mentions read
				// only, so a refusal for any other reason does not pass.
				assertTrue(assertThrows(LDAPOperationException.class, write).getMessage().contains("read only"));
			}
		});
		// Once READ_ONLY is back to FALSE, the name is unchanged and no group was added, so the
		// refused writes left nothing behind.
		assertEquals(user.getName(), users.getById(id).getName());
		assertTrue(users.getGroups(id).isEmpty());
	}
}
