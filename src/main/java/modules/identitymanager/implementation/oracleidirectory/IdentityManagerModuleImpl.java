/*
 * Exposes the directory-backed group and user services, each created on first request and then
 * reused by this module instance. Static helpers build user DNs and run filter searches under the
 * configured groups or users base. The module reports no hierarchy structure and no password
 * support. It counts as read-only unless the setting is exactly FALSE, the same test
 * GroupServiceImpl makes before writes.
 */
package modules.identitymanager.implementation.oracleidirectory;

import java.io.IOException;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.implementation.util.LDAPUtils;
import modules.identitymanager.interfaces.GroupService;
import modules.identitymanager.interfaces.IdentityManagerModule;
import modules.identitymanager.interfaces.UserService;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

/**
 * Identity manager module for OID.
 */
public class IdentityManagerModuleImpl implements IdentityManagerModule {

	/**
	 * Builds a user DN under the users base, escaping the name as an RDN value; for example Smith,
	 * J gives cn=Smith\, J followed by the users base.
	 */
	public static String calculateDN(String name) throws NamingException, FinderException, CreateException {
		return "cn=" + Rdn.escapeValue(name) + "," + LDAPConfigurations.getUsersBaseDN();
	}
	
	/**
	 * Scopes the given filter to the groups base; the caller supplies the context and closes it
	 * afterwards.
	 */
	public static List<SearchResult> ldapGroupSearch(LdapContext ctx, String search) 
		throws NamingException, LDAPOperationException, IOException {

		return LDAPUtils.ldapSearch(ctx, LDAPConfigurations.getGroupsBaseDN(), search);
	}
	
	public static List<SearchResult> ldapUserSearch(LdapContext ctx, String search) 
		throws NamingException, LDAPOperationException, IOException {

		return LDAPUtils.ldapSearch(ctx, LDAPConfigurations.getUsersBaseDN(), search);
	}
	
	private GroupServiceImpl groupService = null;
	private UserServiceImpl userService = null;
	

	@Override
	public String getIdentityManagerModuleName() {
		return "OID";
	}

	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.IdentityManagerModule#group()
	 */
	@Override
	public GroupService group() {

		// Created on first call and returned again on later calls to this module.
		if (groupService == null) {
			groupService = new GroupServiceImpl();		
		}

		return groupService;
	}

	@Override
	public Boolean hasHierarchyStructure() throws LDAPOperationException {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see modules.identitymanager.interfaces.IdentityManagerModule#isPasswordAvailable()
	 */
	@Override
	public Boolean isPasswordAvailable() {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see modules.identitymanager.interfaces.IdentityManagerModule#isReadOnly()
	 */
	@Override
	public Boolean isReadOnly() {
		// Only the exact value FALSE makes the module writable; null or any other value reports
		// read-only.
		return !"FALSE".equals(LDAPConfigurations.getReadOnly());
	}

	@Override
	public UserService user() {
		
		if (this.userService == null) {
			this.userService = new UserServiceImpl();
		}
		
		return this.userService;
	}

}
