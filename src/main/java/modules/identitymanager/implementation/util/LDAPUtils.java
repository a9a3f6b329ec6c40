/*
 * Static helpers hold the directory plumbing that the backend services share. getDirContext opens
 * a simple-bind connection from LDAPConfigurations. ldapSearch runs a subtree search on such a
 * context, paging through the results when a bulk size is configured. escapeFilterValue and
 * generateAlternativeName build filter values and fallback names. convertLDAPtoIM joins a database
 * group row with its directory attributes through value.
 */
package modules.identitymanager.implementation.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import model.interfaces.GroupBMPLocal;
import model.transferobjects.IMGroup;

import pt.bratevex.dif.identity.ldap.DIF2LDAPConfigurations;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;

/**
 * Directory helpers shared by the identity manager modules: the connection, the search and the
 * conversion of a group entry.
 */
public final class LDAPUtils {

	/** A name that ends with a number, and that number */
	private static final Pattern NUMBERED_NAME = Pattern.compile("^(.*?)(\\d+)$");

	/**
	 * Builds the group transfer object of a DIF DB row: id, parent and internal from the row, name
	 * and description from the entry's attributes.
	 */
	public static IMGroup convertLDAPtoIM(GroupBMPLocal group, Attributes attributes,
			String nameAttribute, String descriptionAttribute) throws NamingException {
		// Identity and hierarchy come from the database row. Only the name and description come
		// from the directory, and each becomes null when the entry lacks the attribute.
		IMGroup imGroup = new IMGroup();
		imGroup.setGroupId(group.getGroupId());
		imGroup.setParentGroupId(group.getParentGroupId());
		imGroup.setInternal(group.getInternal());
		imGroup.setName(value(attributes, nameAttribute));
		imGroup.setDescription(value(attributes, descriptionAttribute));
		return imGroup;
	}

	/**
	 * Escapes the characters that have a special meaning in an LDAP search
	 * filter value.
	 */
	public static String escapeFilterValue(String value) {
		// Each special character becomes a backslash and its two hex digits, so "a*b(c)" becomes
		// "a\2ab\28c\29". This keeps a name or value from adding wildcards or filter groups.
		StringBuilder escaped = new StringBuilder();
		// A null value throws NullPointerException here, and an empty value returns an empty
		// string.
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\':
					escaped.append("\\5c");
					break;
				case '*':
					escaped.append("\\2a");
					break;
				case '(':
					escaped.append("\\28");
					break;
				case ')':
					escaped.append("\\29");
					break;
				// The NUL character is escaped too, so it can't end the filter string early on the
				// server.
				case '\0':
					escaped.append("\\00");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Another name for a taken one: "Staff" gives "Staff1", and "Staff1" gives "Staff2".
	 */
	public static String generateAlternativeName(String name) {
		Matcher matcher = NUMBERED_NAME.matcher(name);
		if (matcher.matches()) {
			// The lazy first group leaves every trailing digit to the second group. "Room12" gives
			// "Room" and 12, so the result is "Room13". Leading zeros are lost, so "Team09" gives
			// "Team10". A digit run too long for a long throws NumberFormatException.
			return matcher.group(1) + (Long.parseLong(matcher.group(2)) + 1);
		}
		// The name has no trailing digits. An empty name gives "1".
		return name + "1";
	}

	/**
	 * @return the framework's LDAP configuration
	 */
	public static DIF2LDAPConfigurations getDIF2LDAPConfigurations() {
		return DIF2LDAPConfigurations.getInstance();
	}

	/**
	 * @return a new context on the configured directory, bound with the access DN and password
	 */
	public static LdapContext getDirContext() throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, "ldap://" + LDAPConfigurations.getHostName() + ":"
				+ LDAPConfigurations.getPort());
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		env.put(Context.SECURITY_PRINCIPAL, LDAPConfigurations.getDNAccess());
		env.put(Context.SECURITY_CREDENTIALS, LDAPConfigurations.getPasswordAcces());
		return new InitialLdapContext(env, null);
	}

	/**
	 * Subtree search under baseDN. The results carry their entry object, which callers close.
	 * When BULKPARAMETER is set, the results are read in pages of that size, every page collected.
	 */
	public static List<SearchResult> ldapSearch(LdapContext ctx, String baseDN, String filter)
			throws NamingException, LDAPOperationException, IOException {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		controls.setReturningObjFlag(true);

		String bulk = LDAPConfigurations.getBulkParameterAttribute();
		// A null or blank setting gives 0, which turns paging off. A value that isn't a number
		// throws NumberFormatException before any search runs.
		int pageSize = bulk == null || bulk.trim().length() == 0 ? 0 : Integer.parseInt(bulk.trim());

		List<SearchResult> results = new ArrayList<SearchResult>();
		byte[] cookie = null;
		try {
			do {
				if (pageSize > 0) {
					// The first page sends a null cookie. Later pages send the cookie from the
					// previous response. CRITICAL makes the server fail the search rather than
					// ignore paging it doesn't support.
					ctx.setRequestControls(new Control[] { new PagedResultsControl(pageSize, cookie, Control.CRITICAL) });
				}
				NamingEnumeration<SearchResult> page = ctx.search(baseDN, filter, controls);
				while (page.hasMore()) {
					results.add(page.next());
				}
				// The cookie is reset before the responses are read, so a reply without a paging
				// control ends the loop instead of repeating the last page.
				cookie = null;
				Control[] responses = ctx.getResponseControls();
				// The pageSize check keeps an unpaged search to one pass even if the server sends
				// a paging response.
				for (int i = 0; pageSize > 0 && responses != null && i < responses.length; i++) {
					if (responses[i] instanceof PagedResultsResponseControl) {
						cookie = ((PagedResultsResponseControl) responses[i]).getCookie();
					}
				}
			} while (cookie != null && cookie.length > 0);
		} finally {
			// Request controls are cleared even when the search throws, so later operations on the
			// same context don't carry the paging control.
			ctx.setRequestControls(null);
		}
		return results;
	}

	/**
	 * @return the first value of the attribute, or null when the entry has none
	 */
	public static String value(Attributes attributes, String id) throws NamingException {
		Attribute attribute = attributes.get(id);
		// Returns only the first value of a multi-valued attribute, converted with toString.
		return attribute == null || attribute.get() == null ? null : attribute.get().toString();
	}
}
