package modules.identitymanager.implementation.activedirectory;

import java.io.IOException;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.FinderException;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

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
	 * put in front. For example, base "CN=Base,OU=Groups" with name Staff gives
	 * "CN=Staff,OU=Groups". The base group's external id must contain a comma, otherwise
	 * substring(-1) throws.
	 */
	public static String calculateDN(String name, Short groupId)
			throws NamingException, FinderException, CreateException {

		Short groupOU = UserGroupSessionUtil.getLocalHome().create()
				.getGroupBaseGroup(groupId);

		GroupLocalHome home = GroupUtil.getLocalHome();
		GroupLocal group = home.findByPrimaryKey(new GroupPK(groupOU));

		return "CN=" + name
				+ (group.getExternalId().substring(group.getExternalId().indexOf(",")));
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
