/*
 * Adapts the shared user service to an OpenLDAP directory. The constructor gives the superclass
 * the object classes and attribute names it writes and reads, including the group member attribute
 * and group identifier from GroupServiceImpl. The superclass calls back userDN to name a new
 * entry, and userSearch and groupSearch to read entries. Each callback delegates to
 * IdentityManagerModuleImpl or LDAPConfigurations.
 */
package modules.identitymanager.implementation.openldapdirectory;

import java.io.IOException;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

import modules.identitymanager.implementation.masterimpl.UserServiceMasterImpl;
import modules.identitymanager.implementation.util.LDAPConfigurations;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

/**
 * User service for OpenLDAP: users are inetOrgPerson entries named cn=name under the users base
 * DN, with the name also as sn, which the object class needs.
 */
public class UserServiceImpl extends UserServiceMasterImpl {

	public final static String LOGIN_ATTRIBUTE = "uid";
	public final static String MAIL_ATTRIBUTE = "mail";
	public final static String NAME_ATTRIBUTE = "cn";
	private final static String[] OBJECT_CLASSES = { "top", "person", "organizationalPerson", "inetOrgPerson" };
	public final static String SURNAME_ATTRIBUTE = "sn";

	public UserServiceImpl() {
		// The surname attribute comes last, after the name attribute; the OID constructor passes
		// the same list without it.
		super(OBJECT_CLASSES, LOGIN_ATTRIBUTE, MAIL_ATTRIBUTE, GroupServiceImpl.CHILD_ATTRIBUTE,
				GroupServiceImpl.IDENTIFIER, NAME_ATTRIBUTE, SURNAME_ATTRIBUTE);
	}

	@Override
	protected List<SearchResult> groupSearch(LdapContext ctx, String filter)
			throws NamingException, LDAPOperationException, IOException {
		return IdentityManagerModuleImpl.ldapGroupSearch(ctx, filter);
	}

	@Override
	protected String userDN(String name) {
		// Rdn.escapeValue escapes DN special characters, so the name "Smith, John" gives
		// "cn=Smith\, John," plus the users base DN, and the comma stays inside the one RDN.
		return "cn=" + Rdn.escapeValue(name) + "," + LDAPConfigurations.getUsersBaseDN();
	}

	@Override
	protected List<SearchResult> userSearch(LdapContext ctx, String filter)
			throws NamingException, LDAPOperationException, IOException {
		// Uses the generic ldapSearch, where the OID service uses a dedicated user search.
		return IdentityManagerModuleImpl.ldapSearch(ctx, filter);
	}
}
