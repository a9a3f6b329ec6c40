/*
 * Fits Active Directory names into the shared user logic. Entries carry the user object class,
 * with sAMAccountName as login plus mail and displayName. Group membership is read through the
 * child attribute and filter of the same package's GroupServiceImpl. Both searches go through
 * IdentityManagerModuleImpl.ldapSearch. Passwords are written to unicodePwd as the quoted password
 * in UTF-16LE bytes.
 */
package modules.identitymanager.implementation.activedirectory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

import modules.identitymanager.implementation.masterimpl.UserServiceMasterImpl;
import modules.identitymanager.implementation.util.LDAPConfigurations;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

/**
 * User service for Active Directory: users are "user" entries named CN=name under the users base
 * DN, and the password is written the AD way, quoted and in UTF-16LE in unicodePwd.
 */
public class UserServiceImpl extends UserServiceMasterImpl {

	public final static String LOGIN_ATTRIBUTE = "sAMAccountName";
	public final static String MAIL_ATTRIBUTE = "mail";
	public final static String NAME_ATTRIBUTE = "displayName";
	/**
	 * The last class, user, becomes the objectClass=user filter that tells user entries apart.
	 */
	private final static String[] OBJECT_CLASSES = { "top", "person", "organizationalPerson", "user" };
	private final static String PASSWORD_ATTRIBUTE = "unicodePwd";

	public UserServiceImpl() {
		super(OBJECT_CLASSES, LOGIN_ATTRIBUTE, MAIL_ATTRIBUTE, GroupServiceImpl.CHILD_ATTRIBUTE,
				GroupServiceImpl.IDENTIFIER, NAME_ATTRIBUTE);
	}

	@Override
	protected List<SearchResult> groupSearch(LdapContext ctx, String filter)
			throws NamingException, LDAPOperationException, IOException {
		return IdentityManagerModuleImpl.ldapSearch(ctx, filter);
	}

	@Override
	protected Attribute password(String password) {
		// For the password abc the value is the five characters "abc", quotes included, at two
		// bytes each: ten bytes.
		return new BasicAttribute(PASSWORD_ATTRIBUTE, ("\"" + password + "\"").getBytes(StandardCharsets.UTF_16LE));
	}

	@Override
	protected String userDN(String name) {
		// Rdn.escapeValue escapes commas and other special characters, so a name such as Doe, John
		// stays one RDN: CN=Doe\, John under the users base DN.
		return "CN=" + Rdn.escapeValue(name) + "," + LDAPConfigurations.getUsersBaseDN();
	}

	@Override
	protected List<SearchResult> userSearch(LdapContext ctx, String filter)
			throws NamingException, LDAPOperationException, IOException {
		return IdentityManagerModuleImpl.ldapSearch(ctx, filter);
	}
}
