/*
 * Checks the identity manager module as TestDirectory's IoC binder hands it out: each backend's
 * module and its services are bound once under the backend's id tag, each backend's module reports
 * fixed facts, and LDAPConfigurations reads, sets, defaults and saves the LDAP settings. Every
 * test first asks TestDirectory for a module, so the settings copy, the in-memory directory and
 * the bindings exist before LDAPConfigurations is touched. The settings are shared by the whole
 * run, so each test that changes one puts it back and saves again, often in a finally block.
 */
package modules.identitymanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.interfaces.IdentityManagerModule;
import pt.bratevex.dif.identity.ldap.LDAPUtilsImplementation;
import util.system.SystemUtil;

/**
 * The IoC binding of the three backends, the module facts and the settings.
 */
public class ModuleTest {

	/**
	 * Loads the dif-ldap.properties file that SystemUtil resolves, so assertions see what was
	 * written to disk rather than the values LDAPConfigurations holds in memory.
	 */
	private static Properties savedFile() throws Exception {
		Properties file = new Properties();
		try (FileInputStream in = new FileInputStream(SystemUtil.getResourceAsFile("dif-ldap.properties", null))) {
			file.load(in);
		}
		return file;
	}

	@Test
	public void bindsEachBackendOnceUnderItsIdTag() throws Exception {
		IdentityManagerModule ad = TestDirectory.module(LDAPUtilsImplementation.AD);
		IdentityManagerModule openLdap = TestDirectory.module(LDAPUtilsImplementation.OPEN_LDAP);
		IdentityManagerModule oid = TestDirectory.module(LDAPUtilsImplementation.OID);
		assertEquals("AD", ad.getIdentityManagerModuleName());
		// The OPEN_LDAP backend, bound under the id tag OPEN_LDAP, reports its module name without
		// the underscore.
		assertEquals("OPENLDAP", openLdap.getIdentityManagerModuleName());
		assertEquals("OID", oid.getIdentityManagerModuleName());
		// A second lookup returns the same object, as the module is bound as a singleton.
		assertSame(ad, TestDirectory.module(LDAPUtilsImplementation.AD));
		// group() returns the same service on every call to one module, and each backend's module
		// has its own.
		assertSame(ad.group(), ad.group());
		assertNotSame(ad.group(), openLdap.group());
	}

	@Test
	public void moduleFacts() throws Exception {
		IdentityManagerModule ad = TestDirectory.module(LDAPUtilsImplementation.AD);
		IdentityManagerModule oid = TestDirectory.module(LDAPUtilsImplementation.OID);
		// AD is writable and exposes no passwords; AD and OpenLDAP keep entries in a hierarchy,
		// while OID does not.
		assertFalse(ad.isReadOnly());
		assertFalse(ad.isPasswordAvailable());
		assertTrue(ad.hasHierarchyStructure());
		assertTrue(TestDirectory.module(LDAPUtilsImplementation.OPEN_LDAP).hasHierarchyStructure());
		assertFalse(oid.hasHierarchyStructure());
		// Even with READ_ONLY set to the lowercase "false", the OID module reports read-only; the
		// finally block restores the uppercase FALSE that the other tests and
		// TestDirectory.readOnly use.
		LDAPConfigurations.setReadOnly("false");
		try {
			assertTrue(oid.isReadOnly());
		} finally {
			LDAPConfigurations.setReadOnly("FALSE");
		}
	}

	@Test
	public void settingsReadSetAndSaved() throws Exception {
		TestDirectory.module(LDAPUtilsImplementation.AD);
		// This value comes from the shipped properties that TestDirectory copied, and the
		// in-memory directory was built with this container.
		assertEquals("ou=users,dc=example,dc=com", LDAPConfigurations.getUsersBaseDN());
		String accessGroup = LDAPConfigurations.getAccessGroupDN();
		LDAPConfigurations.setAccessGroupDN("cn=other,dc=example,dc=com");
		// saveConfigurations must report success, and the new access group must then be in the
		// properties file itself.
		assertTrue(LDAPConfigurations.saveConfigurations());
		assertEquals("cn=other,dc=example,dc=com", savedFile().getProperty("DN_ACCESS_GROUP_DN"));
		// The original access group is restored and saved because the settings file is shared by
		// every later test; preparesConfigurations must still succeed on the restored settings.
		LDAPConfigurations.setAccessGroupDN(accessGroup);
		assertTrue(LDAPConfigurations.saveConfigurations());
		assertTrue(LDAPConfigurations.preparesConfigurations());
	}

	@Test
	public void defaultsWrittenForMissingKeys() throws Exception {
		TestDirectory.module(LDAPUtilsImplementation.AD);
		String bulk = LDAPConfigurations.getBulkParameterAttribute();
		try {
			// With these keys removed, the getters fall back to defaults: READ_ONLY comes back as
			// FALSE at once, while the first read of BULKPARAMETER and of USER_PROFILE_DN gives
			// null and only the second read gives the empty string, so the first read stores the
			// default for later reads.
			LDAPConfigurations.removeProperty("READ_ONLY");
			LDAPConfigurations.removeProperty("BULKPARAMETER");
			LDAPConfigurations.removeProperty("USER_PROFILE_DN");
			assertEquals("FALSE", LDAPConfigurations.getReadOnly());
			assertNull(LDAPConfigurations.getBulkParameterAttribute());
			assertEquals("", LDAPConfigurations.getBulkParameterAttribute());
			assertNull(LDAPConfigurations.getUserProfileDnAttribute());
			assertEquals("", LDAPConfigurations.getUserProfileDnAttribute());
			// The defaults also reach the properties file without an explicit saveConfigurations
			// call.
			Properties file = savedFile();
			assertEquals("FALSE", file.getProperty("READ_ONLY"));
			assertEquals("", file.getProperty("BULKPARAMETER"));
			assertEquals("", file.getProperty("USER_PROFILE_DN"));
		} finally {
			// Only the bulk parameter is put back; READ_ONLY and USER_PROFILE_DN keep the defaults
			// written above.
			LDAPConfigurations.setBulkParameterAttribute(bulk);
			LDAPConfigurations.saveConfigurations();
		}
	}

	@Test
	public void configurableParametersAndUserDetailsMap() throws Exception {
		TestDirectory.module(LDAPUtilsImplementation.AD);
		// ATTRIBUTE_PHONE is among the configurable parameters read from the settings, and BASE_DN
		// is not.
		assertEquals("telephoneNumber", LDAPConfigurations.readConfigurableParameters().get("ATTRIBUTE_PHONE"));
		assertFalse(LDAPConfigurations.readConfigurableParameters().containsKey("BASE_DN"));
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("ATTRIBUTE_ROOM", "roomNumber");
		// The written parameter is in the file before saveConfigurations runs, so
		// writeConfigurableParameters saves by itself.
		LDAPConfigurations.writeConfigurableParameters(parameters);
		// The padded value must come back trimmed under CD_ALUNO in the user details map, which
		// also joins the new ATTRIBUTE_ROOM with the shipped ATTRIBUTE_PHONE.
		LDAPConfigurations.setAlunoAttribute(" employeeNumber ");
		try {
			assertEquals("roomNumber", savedFile().getProperty("ATTRIBUTE_ROOM"));
			assertTrue(LDAPConfigurations.saveConfigurations());
			HashMap<String, String> map = LDAPConfigurations.getUserDetailsMap();
			assertEquals("roomNumber", map.get("ATTRIBUTE_ROOM"));
			assertEquals("telephoneNumber", map.get("ATTRIBUTE_PHONE"));
			assertEquals("employeeNumber", map.get("CD_ALUNO"));
		} finally {
			// Both added keys are removed and the file is saved, so later tests see the shipped
			// parameter set.
			LDAPConfigurations.removeProperty("ATTRIBUTE_ROOM");
			LDAPConfigurations.removeProperty("CD_ALUNO");
			LDAPConfigurations.saveConfigurations();
		}
	}
}
