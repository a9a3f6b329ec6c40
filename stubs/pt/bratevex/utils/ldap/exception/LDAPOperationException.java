/*
 * Stand-in for the framework's LDAP operation exception, which the framework does not ship with
 * this library: a checked exception with a message or a cause.
 */
package pt.bratevex.utils.ldap.exception;

public class LDAPOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public LDAPOperationException(Exception cause) {
		super(cause);
	}

	public LDAPOperationException(String message) {
		super(message);
	}
}
