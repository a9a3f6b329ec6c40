/*
 * Stand-in for the framework's list of LDAP backends: each backend has the id tag its identity
 * manager module is bound under.
 */
package pt.bratevex.dif.identity.ldap;

public enum LDAPUtilsImplementation {

	AD("AD"), OID("OID"), OPEN_LDAP("OPEN_LDAP");

	private final String idTag;

	private LDAPUtilsImplementation(String idTag) {
		this.idTag = idTag;
	}

	public String getIdTag() {
		return idTag;
	}
}
