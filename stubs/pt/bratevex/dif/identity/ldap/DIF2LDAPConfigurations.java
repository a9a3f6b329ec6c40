/*
 * Stand-in for the framework's LDAP configuration: whether groups may be moved to another DN.
 * False until the host sets it.
 */
package pt.bratevex.dif.identity.ldap;

public class DIF2LDAPConfigurations {

	private static final DIF2LDAPConfigurations INSTANCE = new DIF2LDAPConfigurations();

	public static DIF2LDAPConfigurations getInstance() {
		return INSTANCE;
	}

	private boolean allowDistinguishedNameModifications = false;

	public boolean getAllowDistinguishedNameModifications() {
		return allowDistinguishedNameModifications;
	}

	public void setAllowDistinguishedNameModifications(boolean allow) {
		this.allowDistinguishedNameModifications = allow;
	}
}
