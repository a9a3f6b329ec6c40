/*
 * Returns the same GroupTable instance that GroupUtil.getLocalHome returns, so both views share
 * one set of rows.
 */
package model.interfaces;

import javax.naming.NamingException;

/**
 * Gives the home of the group rows, the same rows as GroupUtil.
 */
public class GroupBMPUtil {

	public static GroupBMPLocalHome getLocalHome() throws NamingException {
		return GroupUtil.TABLE;
	}
}
