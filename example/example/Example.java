/*
 * Runs one identity backend end to end against an in-memory directory server started by
 * DirectoryStandIn. The constant named by args[0] supplies the id tag that picks, from the
 * bindings IdentityLDAPModule configures, which IdentityManagerModule to use. A base group row is
 * stored in the group table and written to the directory through the module, and a child group is
 * created through the module. The module then prints its settings and every group it reads back.
 * The finally block shuts the server down even when a step throws.
 */
package example;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import directory.DirectoryStandIn;
import model.interfaces.GroupBMPData;
import model.interfaces.GroupBMPUtil;
import model.transferobjects.IMGroup;
import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.interfaces.IdentityManagerModule;
import modules.identitymanager.ioc.IdentityLDAPModule;
import pt.bratevex.dif.identity.ldap.LDAPUtilsImplementation;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/**
 * The host's part, for one backend named on the command line (AD, OPEN_LDAP or OID): starts the
 * directory stand-in from dif-ldap.properties, loads IdentityLDAPModule, puts a base group and one
 * group under it on the directory, and prints the module and its groups.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// valueOf throws IllegalArgumentException for a name that is not a constant, and a missing
		// argument throws ArrayIndexOutOfBoundsException, both before the server starts.
		LDAPUtilsImplementation backend = LDAPUtilsImplementation.valueOf(args[0]);
		InMemoryDirectoryServer server = DirectoryStandIn.start(false);
		try {
			IoCBinder binder = new IoCBinder();
			new IdentityLDAPModule().configure(binder);
			IdentityManagerModule module = binder.getInstance(IdentityManagerModule.class, backend.getIdTag());

			GroupBMPData base = new GroupBMPData();
			base.setName("Staff");
			base.setDescription("Staff of the institution");
			base.setBaseGroup(true);
			base.setInternal(false);
			// The base group is stored as a row first, because createBasedInInternalGroup works
			// from a row id rather than from a transfer object.
			Short baseId = GroupBMPUtil.getLocalHome().create(base).getGroupId();
			// OID takes the one-argument call; every other backend is also given the groups base
			// DN from LDAPConfigurations.
			if (backend == LDAPUtilsImplementation.OID) {
				module.group().createBasedInInternalGroup(baseId);
			} else {
				module.group().createBasedInInternalGroup(baseId, LDAPConfigurations.getGroupsBaseDN());
			}

			IMGroup teachers = new IMGroup();
			teachers.setName("Teachers");
			teachers.setDescription("Teaching staff");
			// The parent id places the new group under the base group created above.
			teachers.setParentGroupId(baseId);
			teachers.setInternal(false);
			module.group().create(teachers);

			System.out.println("Module: " + module.getIdentityManagerModuleName());
			System.out.println("Read only: " + module.isReadOnly());
			System.out.println("Hierarchy: " + module.hasHierarchyStructure());
			for (IMGroup group : module.group().getAll()) {
				System.out.println("Group " + group.getGroupId() + ": " + group.getName() + " (" + group.getDescription()
						+ "), parent " + group.getParentGroupId());
			}
		} finally {
			server.shutDown(true);
		}
	}
}
