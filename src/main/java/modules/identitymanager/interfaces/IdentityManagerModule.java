/*
 * Bundles one backend's UserService and GroupService with its capability flags; only
 * hasHierarchyStructure declares LDAPOperationException.
 */
package modules.identitymanager.interfaces;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;

public interface IdentityManagerModule {
	
	public String getIdentityManagerModuleName();
	
	public UserService user();

	public GroupService group();

	public Boolean isPasswordAvailable();

	public Boolean isReadOnly();
	
	public Boolean hasHierarchyStructure() throws LDAPOperationException;

}
