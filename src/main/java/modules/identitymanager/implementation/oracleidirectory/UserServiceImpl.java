/*
 * Adapts the shared user service to Oracle Internet Directory. The constructor passes the object
 * classes, which end with orclUser, and the login, mail, member, identifier and name attributes,
 * but no surname attribute. The superclass calls userDN to name a new entry and the two search
 * callbacks to read entries. All three delegate to IdentityManagerModuleImpl.
 */
package modules.identitymanager.implementation.oracleidirectory;

import java.io.IOException;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import modules.identitymanager.implementation.masterimpl.UserServiceMasterImpl;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

/**
 * User service for OID: users are orclUser entries under the users base DN, named by
 * IdentityManagerModuleImpl.calculateDN, and searched there alone.
 */
public class UserServiceImpl extends UserServiceMasterImpl {

	public final static String LOGIN_ATTRIBUTE = "uid";
	public final static String MAIL_ATTRIBUTE = "mail";
	public final static String NAME_ATTRIBUTE = "cn";
	private final static String[] OBJECT_CLASSES = { "top", "person", "organizationalPerson", "inetOrgPerson",
			"orclUser" };

	public UserServiceImpl() {
		// Unlike the OpenLDAP constructor, this one passes no surname attribute.
		super(OBJECT_CLASSES, LOGIN_ATTRIBUTE, MAIL_ATTRIBUTE, GroupServiceImpl.CHILD_ATTRIBUTE,
				GroupServiceImpl.IDENTIFIER, NAME_ATTRIBUTE);
	}

	@Override
	protected List<SearchResult> groupSearch(LdapContext ctx, String filter)
			throws NamingException, LDAPOperationException, IOException {
		return IdentityManagerModuleImpl.ldapGroupSearch(ctx, filter);
	}

	@Override
	protected String userDN(String name) throws NamingException, FinderException, CreateException {
		// Any NamingException, FinderException or CreateException from calculateDN goes straight
		// to the superclass, which declares these exceptions on userDN.
		return IdentityManagerModuleImpl.calculateDN(name);
	}

	@Override
	protected List<SearchResult> userSearch(LdapContext ctx, String filter)
			throws NamingException, LDAPOperationException, IOException {
		// Uses ldapUserSearch rather than the generic ldapSearch that the OpenLDAP service calls.
		return IdentityManagerModuleImpl.ldapUserSearch(ctx, filter);
	}
}
