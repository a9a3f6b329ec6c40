/*
 * Stand-in for the directory server (Active Directory, OpenLDAP or Oracle Internet Directory):
 * UnboundID's in-memory LDAP server on localhost, for the settings in force. Schema checking is
 * off, so every backend's object classes load. A password written the AD way, quoted and in
 * UTF-16LE in unicodePwd, is also kept as userPassword, so that the user can bind with it.
 */
package directory;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModifyRequest;

import modules.identitymanager.implementation.util.LDAPConfigurations;

public class DirectoryStandIn extends InMemoryOperationInterceptor {

	private static final String AD_PASSWORD = "unicodePwd";
	private static final String PASSWORD = "userPassword";

	/**
	 * Starts the directory for the settings in force: suffix BASE_DN holding USERS_BASE_DN and
	 * GROUPS_BASE_DN, bind DN_ACCESS with PASSWORD_ACCESS, on HOST_NAME and HOST_PORT. With
	 * anyFreePort it listens on a free port and sets HOST_PORT to it.
	 */
	public static InMemoryDirectoryServer start(boolean anyFreePort) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(LDAPConfigurations.getBaseDN());
		config.setSchema(null);
		config.addAdditionalBindCredentials(LDAPConfigurations.getDNAccess(), LDAPConfigurations.getPasswordAcces());
		config.addInMemoryOperationInterceptor(new DirectoryStandIn());
		// Only a plain LDAP listener is set up, with no TLS, whereas Active Directory accepts a
		// unicodePwd write only over an encrypted connection.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default",
				InetAddress.getByName(LDAPConfigurations.getHostName()),
				anyFreePort ? 0 : Integer.parseInt(LDAPConfigurations.getPort()), null));

		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		server.add(new Entry(LDAPConfigurations.getBaseDN(), new Attribute("objectClass", "top", "domain")));
		for (String container : new String[] { LDAPConfigurations.getUsersBaseDN(), LDAPConfigurations.getGroupsBaseDN() }) {
			if (!server.entryExists(container)) {
				server.add(new Entry(container, new Attribute("objectClass", "top", "organizationalUnit")));
			}
		}
		server.startListening();
		if (anyFreePort) {
			LDAPConfigurations.setPort(String.valueOf(server.getListenPort()));
		}
		return server;
	}

	/**
	 * The password of an AD unicodePwd value: quoted, in UTF-16LE.
	 */
	private static String adPassword(byte[] value) {
		String quoted = new String(value, StandardCharsets.UTF_16LE);
		// The first and last characters are dropped without checking that they are quotes, whereas
		// Active Directory refuses a unicodePwd value not enclosed in double quotes.
		return quoted.substring(1, quoted.length() - 1);
	}

	@Override
	public void processAddRequest(InMemoryInterceptedAddRequest request) throws LDAPException {
		Entry entry = request.getRequest().toEntry();
		Attribute adPassword = entry.getAttribute(AD_PASSWORD);
		if (adPassword != null) {
			entry.setAttribute(PASSWORD, adPassword(adPassword.getValueByteArray()));
			request.setRequest(new AddRequest(entry));
		}
	}

	@Override
	public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException {
		ModifyRequest modify = request.getRequest().duplicate();
		List<Modification> modifications = new ArrayList<Modification>(modify.getModifications());
		for (Modification modification : modify.getModifications()) {
			if (modification.getAttributeName().equalsIgnoreCase(AD_PASSWORD) && modification.hasValue()) {
				modifications.add(new Modification(modification.getModificationType(), PASSWORD,
						adPassword(modification.getValueByteArrays()[0])));
			}
		}
		request.setRequest(new ModifyRequest(modify.getDN(), modifications));
	}
}
