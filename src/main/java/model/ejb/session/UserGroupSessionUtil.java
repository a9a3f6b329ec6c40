/*
 * Hands out a home whose create is the UserGroupSessionLocal constructor, so every create gives a
 * fresh, stateless session.
 */
package model.ejb.session;

import javax.naming.NamingException;

/**
 * Gives the home of the user and group session.
 */
public class UserGroupSessionUtil {

	public static UserGroupSessionLocalHome getLocalHome() throws NamingException {
		return UserGroupSessionLocal::new;
	}
}
