/*
 * Gives every test one shared setup: the first call to module copies dif-ldap.properties from the
 * working folder into a temporary configuration folder, starts the in-memory directory and binds
 * the modules with IdentityLDAPModule, and later calls only look modules up. baseGroup,
 * openConnections and readOnly work on that same directory and LDAPConfigurations state, so a test
 * must reach module, directly or through baseGroup, before it touches the settings.
 */
package modules.identitymanager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import directory.DirectoryStandIn;
import model.interfaces.GroupBMPData;
import model.interfaces.GroupBMPUtil;
import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.interfaces.IdentityManagerModule;
import modules.identitymanager.ioc.IdentityLDAPModule;
import pt.bratevex.dif.identity.ldap.LDAPUtilsImplementation;
import pt.bratevex.utils.ioc.modules.IoCBinder;
import util.system.SystemUtil;

/**
 * Test helper: the shipped settings copied to a temporary configuration folder, the directory
 * stand-in on a free port, and the modules as the host gets them from the IoC binder.
 */
public final class TestDirectory {

	/**
	 * Null until the first module call; once it is set, the whole setup is done, and module being
	 * synchronized keeps two threads from running the setup twice.
	 */
	private static IoCBinder binder;

	/**
	 * @return the module of the backend, started once for the test run
	 */
	public static synchronized IdentityManagerModule module(LDAPUtilsImplementation backend) throws Exception {
		if (binder == null) {
			File folder = Files.createTempDirectory("dif").toFile();
			// The copy keeps the tests' saved changes away from the shipped file in the working
			// folder.
			Files.copy(new File("dif-ldap.properties").toPath(), new File(folder, "dif-ldap.properties").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			// The folder property is set before the directory starts, because start reads its
			// settings through LDAPConfigurations; start(true) then rewrites HOST_PORT to a free
			// port before the modules are bound, so the modules connect to that port.
			System.setProperty(SystemUtil.CONFIGURATION_FOLDER_PROPERTY, folder.getPath());
			DirectoryStandIn.start(true);
			binder = new IoCBinder();
			new IdentityLDAPModule().configure(binder);
		}
		// A backend with no binding under its id tag makes IoCBinder throw
		// IllegalArgumentException.
		return binder.getInstance(IdentityManagerModule.class, backend.getIdTag());
	}

	/**
	 * Enters a base group row and has the backend put it on the directory under GROUPS_BASE_DN.
	 * 
	 * @return the id of the base group
	 */
	public static Short baseGroup(LDAPUtilsImplementation backend, String name) throws Exception {
		IdentityManagerModule module = module(backend);
		GroupBMPData data = new GroupBMPData();
		data.setName(name);
		data.setDescription(name);
		data.setBaseGroup(true);
		data.setInternal(false);
		Short id = GroupBMPUtil.getLocalHome().create(data).getGroupId();
		// The OID module's createBasedInInternalGroup takes only the group id; the other backends
		// also take GROUPS_BASE_DN as the parent.
		if (backend == LDAPUtilsImplementation.OID) {
			module.group().createBasedInInternalGroup(id);
		} else {
			module.group().createBasedInInternalGroup(id, LDAPConfigurations.getGroupsBaseDN());
		}
		return id;
	}

	/**
	 * @return the local addresses of the connections this machine holds open to the directory
	 *         stand-in, from Linux's socket tables: remote port the stand-in's, established (01)
	 */
	public static Set<String> openConnections() throws IOException {
		// The socket tables write a port as four uppercase hex digits after a colon, so port 389
		// becomes :0185.
		String port = String.format(":%04X", Integer.parseInt(LDAPConfigurations.getPort()));
		Set<String> open = new HashSet<String>();
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			if (Files.exists(Paths.get(table))) {
				for (String line : Files.readAllLines(Paths.get(table))) {
					String[] fields = line.trim().split("\\s+");
					// Column 2 is the remote address, column 3 the state (01 is established) and
					// column 1 the local address; the header line never matches, and where neither
					// table exists the set stays empty.
					if (fields[2].endsWith(port) && fields[3].equals("01")) {
						open.add(fields[1]);
					}
				}
			}
		}
		return open;
	}

	/**
	 * Runs the call with READ_ONLY set to TRUE, then makes the settings writable again.
	 */
	public static void readOnly(Runnable call) {
		// The finally block sets FALSE again even when the call throws, as it does on a failed
		// assertion.
		LDAPConfigurations.setReadOnly("TRUE");
		try {
			call.run();
		} finally {
			LDAPConfigurations.setReadOnly("FALSE");
		}
	}
}
