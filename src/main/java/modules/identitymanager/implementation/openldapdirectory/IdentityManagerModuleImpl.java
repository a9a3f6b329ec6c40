package modules.identitymanager.implementation.openldapdirectory;

import java.io.IOException;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import model.ejb.session.UserGroupSessionUtil;
import model.interfaces.GroupLocal;
import model.interfaces.GroupLocalHome;
import model.interfaces.GroupPK;
import model.interfaces.GroupUtil;

import modules.identitymanager.implementation.util.LDAPConfigurations;
import modules.identitymanager.implementation.util.LDAPUtils;
import modules.identitymanager.interfaces.GroupService;
import modules.identitymanager.interfaces.IdentityManagerModule;
import modules.identitymanager.interfaces.UserService;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

/**
 * OpenLDAP implementation of the identity manager module. It creates one group service and one
 * user service per module object, each on first use.
 */
public class IdentityManagerModuleImpl implements IdentityManagerModule {

	/**
	 * @param name
	 * @param groupId
	 * @return
	 * @throws NamingException
	 * @throws FinderException
	 * @throws CreateException
	 */
	public static String calculateDN(String name, Short groupId) throws NamingException,FinderException, CreateException {
	
		// The DN is built from the base group of groupId: "cn=" plus the escaped name, followed by
		// every RDN of the base group's externalId but its first, read as an LDAP name so that an
		// escaped comma is no separator. Example: name "Staff" with base "cn=Base,ou=Groups,o=Org"
		// gives "cn=Staff,ou=Groups,o=Org", which places the new entry beside the base group, and
		// "Sales, North" gives "cn=Sales\, North,ou=Groups,o=Org". A base externalId of one RDN
		// gives a DN that the directory refuses.
		Short groupOU = UserGroupSessionUtil.getLocalHome().create().getGroupBaseGroup(groupId);
		GroupLocalHome home =  GroupUtil.getLocalHome();
		GroupLocal group = home.findByPrimaryKey(new GroupPK(groupOU));
		LdapName baseDN = new LdapName(group.getExternalId());
		return "cn="+Rdn.escapeValue(name)+","+baseDN.getPrefix(baseDN.size() - 1);
	}
	
	/**
	 * 
	 * @param ctx
	 * @param search
	 * @return
	 * @throws NamingException
	 * @throws LDAPOperationException
	 * @throws IOException
	 */
	public static List<SearchResult> ldapGroupSearch(LdapContext ctx,
			String search) throws NamingException, LDAPOperationException,
			IOException {
		// Searches under the configured groups base DN.
		return LDAPUtils.ldapSearch(ctx,
				LDAPConfigurations.getGroupsBaseDN(), search);
	}
	
	
	/**
	 * @param ctx
	 * @param search
	 * @return
	 * @throws NamingException
	 * @throws LDAPOperationException
	 * @throws IOException
	 */
	public static List<SearchResult> ldapSearch(LdapContext ctx, String search)
	throws NamingException, LDAPOperationException, IOException {
		// Searches under the general base DN, so the results can include entries outside the
		// groups base.
		return LDAPUtils.ldapSearch(ctx, LDAPConfigurations.getBaseDN(), search);
		
	}
	
	private GroupServiceImpl groupService = null;
	private UserServiceImpl userService = null;
	
		  
	/**
	 * @see modules.identitymanager.interfaces.IdentityManagerModule#getIdentityManagerModuleName()
	 */
	@Override
	public String getIdentityManagerModuleName() {
		return "OPENLDAP";
	}
	
	/**
	 * @see modules.identitymanager.interfaces.IdentityManagerModule#group()
	 */
	@Override
	public GroupService group() {	
		if (groupService==null)			
			groupService = new GroupServiceImpl();
			
		return groupService;
	}

	/**
	 * @see modules.identitymanager.interfaces.IdentityManagerModule#hasHierarchyStructure()
	 */
	@Override
	public Boolean hasHierarchyStructure() throws LDAPOperationException {
		return true;
	}
	
	/**
	 * @see modules.identitymanager.interfaces.IdentityManagerModule#isPasswordAvailable()
	 */
	@Override
	public Boolean isPasswordAvailable() {
		return false;
	}
	
	/**
	 * @see modules.identitymanager.interfaces.IdentityManagerModule#isReadOnly()
	 */
	@Override
	public Boolean isReadOnly() {
		// Uses the same rule as the write checks: anything other than exactly "FALSE" counts as
		// read-only.
		return !"FALSE".equals(LDAPConfigurations.getReadOnly());
	}
	
	/**
	 * @see modules.identitymanager.interfaces.IdentityManagerModule#user()
	 */
	@Override
	public UserService user() { 
		if (userService==null)			
			userService = new UserServiceImpl(); 			
			
		return userService;
	}
}
