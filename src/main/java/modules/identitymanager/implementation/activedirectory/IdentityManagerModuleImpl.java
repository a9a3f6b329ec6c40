package modules.identitymanager.implementation.activedirectory;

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

public class IdentityManagerModuleImpl implements IdentityManagerModule {

	/**
	 * The DN of the base group above groupId is taken, its first RDN is dropped, and "CN=name" is
	 * put in front, the name escaped. For example, base "CN=Base,OU=Groups" with name Staff gives
	 * "CN=Staff,OU=Groups", and with name "Sales, North" gives "CN=Sales\, North,OU=Groups". The
	 * RDNs are read as an LDAP name, so an escaped comma in the base group's name is no separator;
	 * a base group's external id of one RDN gives a DN that the directory refuses.
	 */
	public static String calculateDN(String name, Short groupId)
			throws NamingException, FinderException, CreateException {

		Short groupOU = UserGroupSessionUtil.getLocalHome().create()
				.getGroupBaseGroup(groupId);

		GroupLocalHome home = GroupUtil.getLocalHome();
		GroupLocal group = home.findByPrimaryKey(new GroupPK(groupOU));

		LdapName baseDN = new LdapName(group.getExternalId());
		return "CN=" + Rdn.escapeValue(name) + "," + baseDN.getPrefix(baseDN.size() - 1);
	}

	public static List<SearchResult> ldapSearch(LdapContext ctx, String search)
			throws NamingException, LDAPOperationException, IOException {

		// Searches are always rooted at the configured base DN.
		return LDAPUtils.ldapSearch(ctx, LDAPConfigurations
				.getBaseDN(), search);
	}

	private GroupServiceImpl groupService = null;
	private UserServiceImpl userService = null;

	@Override
	public String getIdentityManagerModuleName() {
		return "AD";
	}

	@Override
	public GroupService group() {
		// A single instance is created lazily and reused for this module object.
		if (groupService == null){
			groupService = new GroupServiceImpl();
		}
		return groupService; 
	}

	@Override
	public Boolean hasHierarchyStructure() throws LDAPOperationException {	
		return true;
	}

	@Override
	public Boolean isPasswordAvailable() {
		return false;
	}

	@Override
	public Boolean isReadOnly(){
		// The same exact-"FALSE" rule as the write checks in GroupServiceImpl.
		return !"FALSE".equals(LDAPConfigurations.getReadOnly());
	}

	@Override
	public UserService user() {
		if (userService == null){
			userService = new UserServiceImpl();
		}
		return userService;
	}
}
