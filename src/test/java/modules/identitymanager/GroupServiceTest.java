/*
 * Runs each group-service scenario once for every LDAPUtilsImplementation backend, reaching the
 * service through TestDirectory.module. Helpers either create groups through the service or insert
 * bare database rows through GroupBMPUtil, and they read a row's external id, which holds the
 * entry's DN. Names carry the backend and a shared counter, so tests that share one directory and
 * database never collide. Assertions pin the backend differences: OID in DN handling and parent
 * changes, and OpenLDAP in renaming.
 */
package modules.identitymanager;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.naming.ldap.LdapName;

import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import model.interfaces.GroupBMPData;
import model.interfaces.GroupBMPUtil;
import model.interfaces.GroupPK;
import model.transferobjects.IMGroup;
import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.implementation.util.LDAPUtils;
import modules.identitymanager.interfaces.GroupService;
import pt.bratevex.dif.identity.ldap.LDAPUtilsImplementation;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;

/**
 * The group jobs on each backend, from the module the IoC binding gives, against the directory
 * stand-in.
 */
public class GroupServiceTest {

	/**
	 * Shared by all tests and backends. Each call to name increments it, so the prefix never
	 * repeats within one run.
	 */
	private static int counter = 0;

	/** A name no other test uses */
	private static String name(LDAPUtilsImplementation backend, String name) {
		return backend + "_" + (++counter) + name;
	}

	private static GroupService groups(LDAPUtilsImplementation backend) throws Exception {
		return TestDirectory.module(backend).group();
	}

	/**
	 * The group is re-read by name to get the id assigned on creation. This relies on name giving
	 * a name no other group holds.
	 */
	private static IMGroup create(LDAPUtilsImplementation backend, String name, Short parent) throws Exception {
		IMGroup group = new IMGroup();
		group.setName(name);
		group.setDescription(name + " description");
		group.setParentGroupId(parent);
		group.setInternal(false);
		groups(backend).create(group);
		return groups(backend).getByName(name).get(0);
	}

	/**
	 * Inserts an internal database group that has no directory entry. Its description is name plus
	 * " row", which createsGroups later expects to find on the directory copy.
	 */
	private static Short row(String name, Short parent) throws Exception {
		GroupBMPData data = new GroupBMPData();
		data.setName(name);
		data.setDescription(name + " row");
		data.setParentGroupId(parent);
		data.setInternal(true);
		return GroupBMPUtil.getLocalHome().create(data).getGroupId();
	}

	private static String externalId(Short groupId) throws Exception {
		return GroupBMPUtil.getLocalHome().findByPrimaryKey(new GroupPK(groupId)).getExternalId();
	}

	@ParameterizedTest
	@EnumSource(LDAPUtilsImplementation.class)
	public void createsGroups(LDAPUtilsImplementation backend) throws Exception {
		// The comma in the base name checks that DN escaping also holds for the base group.
		Short base = TestDirectory.baseGroup(backend, name(backend, "Base, Main"));
		String name = name(backend, "Created");
		IMGroup created = create(backend, name, base);
		assertEquals(name + " description", created.getDescription());
		assertEquals(base, created.getParentGroupId());
		assertTrue(groups(backend).groupExistsOnExternal(externalId(created.getGroupId())));

		// A second group of the same name finds its DN taken: its row is undone and the failure reported.
		IMGroup again = new IMGroup();
		again.setName(name);
		again.setDescription("again");
		again.setParentGroupId(base);
		// The failed create must leave exactly one group of that name, with no orphan database
		// row.
		assertThrows(LDAPOperationException.class, () -> groups(backend).create(again));
		assertEquals(1, groups(backend).getByName(name).size());

		// DN special characters in a name stay in the one RDN, beside the base group.
		String special = name(backend, "Sales, North+East=1");
		LdapName dn = new LdapName(externalId(create(backend, special, base).getGroupId()));
		// LdapName indexes from the right, so size - 1 is the entry's own RDN, and its prefix is
		// the parent DN. The entry must therefore sit directly under the groups base DN, not under
		// the base group.
		assertEquals(special, dn.getRdn(dn.size() - 1).getValue());
		assertEquals(new LdapName(LDAPConfigurations.getGroupsBaseDN()), dn.getPrefix(dn.size() - 1));

		Short internal = row(name(backend, "Internal"), base);
		groups(backend).createBasedInInternalGroup(internal);
		assertTrue(groups(backend).groupExistsOnExternal(externalId(internal)));
		// The directory description must come from the row, which is the row name plus " row".
		assertEquals(GroupBMPUtil.getLocalHome().findByPrimaryKey(new GroupPK(internal)).getName() + " row",
				groups(backend).getById(internal).getDescription());

		Short withDN = row(name, base);
		if (backend == LDAPUtilsImplementation.OID) {
			assertThrows(LDAPOperationException.class, () -> groups(backend).createBasedInInternalGroup(withDN, "ou=groups,dc=example,dc=com"));
		} else {
			// The DN of the name is taken, so an alternative name is used, here and without a DN.
			groups(backend).createBasedInInternalGroup(withDN, LDAPConfigurations.getGroupsBaseDN());
			// The name ends in letters, such as "...Created", so the first alternative appends
			// "1".
			assertEquals("CN=" + name + "1," + LDAPConfigurations.getGroupsBaseDN(), externalId(withDN));
			Short taken = row(name, base);
			groups(backend).createBasedInInternalGroup(taken);
			// The names ending in 1 and 2 are now taken in turn, so this group gets "2". The
			// comparison ignores case because the stored DN's case may differ.
			assertTrue(externalId(taken).toUpperCase().startsWith("CN=" + name.toUpperCase() + "2,"));
		}
	}

	@ParameterizedTest
	@EnumSource(LDAPUtilsImplementation.class)
	public void readsGroups(LDAPUtilsImplementation backend) throws Exception {
		Short base = TestDirectory.baseGroup(backend, name(backend, "Base"));
		IMGroup child = create(backend, name(backend, "Zeta"), base);
		IMGroup other = create(backend, name(backend, "Alpha"), base);
		Short dbOnly = row(name(backend, "DbOnly"), base);

		assertEquals(child.getName(), groups(backend).getById(child.getGroupId()).getName());
		List<IMGroup> all = groups(backend).getAll();
		assertTrue(all.stream().anyMatch(g -> g.getGroupId().equals(child.getGroupId())));
		// Only rows with a directory entry appear, and names must come back in natural String
		// order.
		assertFalse(all.stream().anyMatch(g -> g.getGroupId().equals(dbOnly)));
		ArrayList<String> names = new ArrayList<String>();
		all.forEach(g -> names.add(g.getName()));
		ArrayList<String> sorted = new ArrayList<String>(names);
		sorted.sort(null);
		assertEquals(sorted, names);

		// Read a page of one entry at a time, every page is collected.
		String bulk = LDAPConfigurations.getBulkParameterAttribute();
		// A page size of 1 forces one page per entry. The configuration is shared state, so it is
		// restored in finally for the other tests.
		LDAPConfigurations.setBulkParameterAttribute("1");
		try {
			assertEquals(names.size(), groups(backend).getAll().size());
		} finally {
			LDAPConfigurations.setBulkParameterAttribute(bulk);
		}

		assertTrue(groups(backend).getBaseGroups().stream().anyMatch(g -> g.getGroupId().equals(base)));
		// Zeta was created before Alpha, so this expects creation order, not name order.
		assertEquals(Arrays.asList(child.getGroupId(), other.getGroupId()),
				groups(backend).getChildGroups(base).stream().map(IMGroup::getGroupId).toList());
		assertEquals(1, groups(backend).getByNameAndParent(child.getName(), base).size());
		assertEquals(0, groups(backend).getByNameAndParent(child.getName(), child.getGroupId()).size());
		// The "*" is escaped in the filter, so it matches nothing instead of acting as a wildcard.
		assertEquals(0, groups(backend).getByName(child.getName() + "*").size());
		// Neither answer leaves a connection open.
		Set<String> open = TestDirectory.openConnections();
		assertTrue(groups(backend).groupExistsOnExternal(externalId(child.getGroupId())));
		assertFalse(groups(backend).groupExistsOnExternal("cn=missing," + LDAPConfigurations.getGroupsBaseDN()));
		assertTrue(open.containsAll(TestDirectory.openConnections()));
	}

	@ParameterizedTest
	@EnumSource(LDAPUtilsImplementation.class)
	public void updatesAndRemovesGroups(LDAPUtilsImplementation backend) throws Exception {
		Short base = TestDirectory.baseGroup(backend, name(backend, "Base"));
		IMGroup parent = create(backend, name(backend, "Parent"), base);
		IMGroup group = create(backend, name(backend, "Group"), base);
		String oldDN = externalId(group.getGroupId());

		// OpenLDAP names a group by its RDN, which the update does not change.
		if (backend != LDAPUtilsImplementation.OPEN_LDAP) {
			group.setName(name(backend, "Renamed"));
		}
		group.setDescription("new description");
		group.setParentGroupId(parent.getGroupId());
		groups(backend).update(group);
		IMGroup updated = groups(backend).getById(group.getGroupId());
		assertEquals(group.getName(), updated.getName());
		assertEquals("new description", updated.getDescription());
		// Without DN modifications only OID takes the new parent, and no entry moves.
		assertEquals(backend == LDAPUtilsImplementation.OID ? parent.getGroupId() : base, updated.getParentGroupId());
		assertEquals(oldDN, externalId(group.getGroupId()));

		// With them, a parent under a base group placed elsewhere moves the entry there.
		Short otherBase = row(name(backend, "OtherBase"), null);
		if (backend == LDAPUtilsImplementation.OID) {
			groups(backend).createBasedInInternalGroup(otherBase);
		} else {
			groups(backend).createBasedInInternalGroup(otherBase, LDAPConfigurations.getUsersBaseDN());
		}
		group.setParentGroupId(otherBase);
		// The flag is global and must be reset in finally, or later tests would run with DN
		// changes allowed.
		LDAPUtils.getDIF2LDAPConfigurations().setAllowDistinguishedNameModifications(true);
		try {
			groups(backend).update(group);
		} finally {
			LDAPUtils.getDIF2LDAPConfigurations().setAllowDistinguishedNameModifications(false);
		}
		String newDN = externalId(group.getGroupId());
		assertEquals(otherBase, groups(backend).getById(group.getGroupId()).getParentGroupId());
		assertEquals(backend != LDAPUtilsImplementation.OID, newDN.endsWith("," + LDAPConfigurations.getUsersBaseDN()));
		// OID keeps the entry at its old DN, while the other backends move it, so the old DN no
		// longer exists.
		assertEquals(backend == LDAPUtilsImplementation.OID, groups(backend).groupExistsOnExternal(oldDN));

		groups(backend).remove(group.getGroupId());
		assertNull(groups(backend).getByUniqueIdentifier(group.getGroupId()));
		assertFalse(groups(backend).groupExistsOnExternal(newDN));
	}

	@ParameterizedTest
	@EnumSource(LDAPUtilsImplementation.class)
	public void hierarchyQueries(LDAPUtilsImplementation backend) throws Exception {
		Short base = TestDirectory.baseGroup(backend, name(backend, "Base"));
		IMGroup parent = create(backend, name(backend, "Parent"), base);
		Short leaf = row(name(backend, "Leaf"), parent.getGroupId());

		assertEquals(leaf, groups(backend).getByUniqueIdentifier(leaf));
		// Short.MAX_VALUE serves as an id that no test row reaches.
		assertNull(groups(backend).getByUniqueIdentifier(Short.MAX_VALUE));
		// Ancestors come nearest first, and a base group has none.
		assertEquals(Arrays.asList(parent.getGroupId(), base), groups(backend).getParentGroups(leaf));
		assertEquals(Arrays.asList(), groups(backend).getParentGroups(base));
		// A group with a child row can't be deleted.
		assertFalse(groups(backend).canDelete(parent.getGroupId()));
		assertTrue(groups(backend).canDelete(leaf));
		// In read-only mode canDelete answers false instead of throwing.
		TestDirectory.readOnly(() -> assertFalse(assertDoesNotThrow(() -> groups(backend).canDelete(leaf))));
	}

	@ParameterizedTest
	@EnumSource(LDAPUtilsImplementation.class)
	public void writesRefusedWhenReadOnly(LDAPUtilsImplementation backend) throws Exception {
		Short base = TestDirectory.baseGroup(backend, name(backend, "Base"));
		IMGroup group = create(backend, name(backend, "Kept"), base);
		GroupService groups = groups(backend);
		TestDirectory.readOnly(() -> {
			// Every write path, including both forms of createBasedInInternalGroup, must fail with
			// the same read-only message.
			for (Executable write : Arrays.<Executable> asList(
					() -> groups.create(group), () -> groups.update(group), () -> groups.remove(group.getGroupId()),
					() -> groups.createBasedInInternalGroup(base), () -> groups.createBasedInInternalGroup(base, "dc=x"))) {
				assertEquals("Operation not allowed. Ldap properties in read only mode.",
						assertThrows(LDAPOperationException.class, write).getMessage());
			}
		});
		// The refused update must leave the group's stored name unchanged.
		assertEquals(group.getName(), groups.getById(group.getGroupId()).getName());
	}
}
