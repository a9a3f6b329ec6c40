package modules.identitymanager.implementation.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import util.system.SystemUtil;

/**
 * Class to provides certain values that will be used on the interaction with
 * the LDAP properties that are in a property file.
 */
public final class LDAPConfigurations {

	/** Base DN properties attribute */
	private static final String BASE_DN_PROPERTIE = "BASE_DN";
	/**
	 * Key name. getBulkParameterAttribute creates it empty when absent.
	 */
	private static final String BULKPARAMETER_ATTRIBUTE = "BULKPARAMETER";
	/** Reference person student attribute */
	private static final String CD_ALUNO_ATTRIBUTE = "CD_ALUNO";
	/** Reference of person candidate attribute */
	private static final String CD_CANDIDATO_ATTRIBUTE = "CD_CANDIDATO";
	/** Reference person course attribute */
	private static final String CD_CURSO_ATTRIBUTE = "CD_CURSO";
	/** Reference employee staff employee's attribute */
	private static final String CD_FUNCIONARIO_ATTRIBUTE = "CD_FUNCIONARIO";
	/** Reference person enrollment attribute */
	private static final String CD_LECTIVO_ATTRIBUTE = "CD_LECTIVO";
	/** Distinguished Name (DN) access group DN attribute */
	private static final String DN_ACCESS_GROUP_DN_PROPERTIE = "DN_ACCESS_GROUP_DN";
	/** Distinguished Name (DN) access properties attribute */
	private static final String DN_ACCESS_PROPERTIE = "DN_ACCESS";
	/** Distinguished Name (DN) properties groups attribute */
	private static final String GROUPS_BASE_DN_PROPERTIE = "GROUPS_BASE_DN";
	/** Host name properties attribute */
	private static final String HOST_NAME_PROPERTIE = "HOST_NAME";
	/** Port properties attribute */
	private static final String HOST_PORT_PROPERTIE = "HOST_PORT";
	/** Communication over SSL connections on LDAP properties attribute */
	private static final String HOST_SSL_PORT_PROPERTIE = "HOST_SSL_PORT";
	/** LDAP Prefix attribute */
	public static final String LDAP_ATTRIBUTE_PREFIX = "ATTRIBUTE_";
	/** Properties read file */
	private static Properties ldapProperties = null;
	/** Password access properties attribute */
	private static final String PASSWORD_ACCESS_PROPERTIE = "PASSWORD_ACCESS";
	/** Properties file name */
	private static final String PROPERTIES_FILE_NAME = "dif-ldap.properties";
	private static final String READ_ONLY = "READ_ONLY";
	/**
	 * Value stored by getReadOnly when the key is missing from the file.
	 */
	public static final String READ_ONLY_DEFAULT = "FALSE";
	/**
	 * Key name. getUserProfileDnAttribute creates it empty when absent.
	 */
	private static final String USER_PROFILE_DN_ATTRIBUTE = "USER_PROFILE_DN";
	/**
	 * Cache for getUserDetailsMap. Empty means not built yet, and only a successful save replaces
	 * it.
	 */
	private static HashMap<String, String> userDetailsMap = new HashMap<>();
	/** Distinguished Name (DN) properties users attribute */
	private static final String USERS_BASE_DN_PROPERTIE = "USERS_BASE_DN";

	/**
	 * Method to add new properties to properties file.
	 * 
	 * @param key
	 *            Property key
	 * @param value
	 *            Property value
	 */
	public static void addProperty( String key, String value ) {
		// Changes stay in memory until saveConfigurations runs. As with every setter here, a null
		// key or value throws NullPointerException from Properties.
		getLDAPConfiguration().setProperty( key, value );
	}

	/**
	 * Method to get DN of access group.
	 * 
	 * @return DN of access group
	 */
	public static String getAccessGroupDN() {
		return getLDAPConfiguration().getProperty( DN_ACCESS_GROUP_DN_PROPERTIE );
	}

	/**
	 * Method to get the identification attribute person student configured in
	 * properties file LDAP.
	 * 
	 * If the configured value is null the method will return null.
	 * 
	 * @return Identification attribute person student value
	 */
	public static String getAlunoAttribute() {
		// Only the CD_* getters trim. The other getters return the stored text unchanged.
		return getLDAPConfiguration().getProperty( CD_ALUNO_ATTRIBUTE ) != null ? getLDAPConfiguration().getProperty(
				CD_ALUNO_ATTRIBUTE ).trim() : null;
	}

	/**
	 * Method to get the base DN configured in properties file.
	 * 
	 * @return Base DN
	 */
	public static String getBaseDN() {
		return getLDAPConfiguration().getProperty( BASE_DN_PROPERTIE );
	}

	/**
	 * Gets the bulk parameter. If the key is missing, it is created empty and
	 * saved, and null is returned.
	 * 
	 * @return Bulk parameter value
	 */
	public static String getBulkParameterAttribute() {
		// The check is on the key, not the value. The first call on a file without the key stores
		// an empty string, saves, and returns null. Every later call finds the key and returns ""
		// until a real value is set.
		if ( !getLDAPConfiguration().containsKey( BULKPARAMETER_ATTRIBUTE ) ) {
			setBulkParameterAttribute( "" );
			saveConfigurations();
			return null;
		}
		return getLDAPConfiguration().getProperty( BULKPARAMETER_ATTRIBUTE );
	}

	/**
	 * Method to get the identification attribute person candidate configured in
	 * properties file LDAP.
	 * 
	 * If the configured value is null the method will return null.
	 * 
	 * @return Identification attribute person candidate value
	 */
	public static String getCandidatoAttribute() {
		return getLDAPConfiguration().getProperty( CD_CANDIDATO_ATTRIBUTE ) != null ? getLDAPConfiguration()
				.getProperty( CD_CANDIDATO_ATTRIBUTE ).trim() : null;
	}

	/**
	 * Method to get the identification attribute person course configured in
	 * properties file LDAP.
	 * 
	 * If the configured value is null the method will return null.
	 * 
	 * @return Identification attribute person course value
	 */
	public static String getCursoAttribute() {
		return getLDAPConfiguration().getProperty( CD_CURSO_ATTRIBUTE ) != null ? getLDAPConfiguration().getProperty(
				CD_CURSO_ATTRIBUTE ).trim() : null;
	}

	/**
	 * Method to get the DN access property.
	 * 
	 * @return Value to access DN
	 */
	public static String getDNAccess() {
		return getLDAPConfiguration().getProperty( DN_ACCESS_PROPERTIE );
	}

	/**
	 * Gets the identification attribute person agent configured in properties
	 * file LDAP.
	 * 
	 * If the configured value is null the method will return null.
	 * 
	 * @return Identification attribute person agent value
	 */
	public static String getFuncionarioAttribute() {
		return getLDAPConfiguration().getProperty( CD_FUNCIONARIO_ATTRIBUTE ) != null ? getLDAPConfiguration()
				.getProperty( CD_FUNCIONARIO_ATTRIBUTE ).trim() : null;
	}

	/**
	 * Method to get the DN groups configured in properties file.
	 * 
	 * @return Groups base DN
	 */
	public static String getGroupsBaseDN() {
		return getLDAPConfiguration().getProperty( GROUPS_BASE_DN_PROPERTIE );
	}

	/**
	 * Method to get the host name configured in properties file.
	 * 
	 * @return Host name
	 */
	public static String getHostName() {
		return getLDAPConfiguration().getProperty( HOST_NAME_PROPERTIE );
	}

	/**
	 * Read the LDAP properties file into an instance of class Properties to
	 * retrieve the various properties in the file, and associating their
	 * respective values.
	 * 
	 * After reading the first time the instance "ldapProperties" keeps the last
	 * values read, it returns them, without any attempt to re-read the file.
	 * 
	 * @return An instance of class Properties that contains the values read
	 *         from the properties file LDAP
	 */
	private static Properties getLDAPConfiguration() {
		// Loaded once and then reused for every call. A failed read leaves the field null, so the
		// next call tries the file again.
		if ( ldapProperties == null ) {
			try {
				ldapProperties = SystemUtil.getResourceAsProperties( PROPERTIES_FILE_NAME );
			} catch ( IOException e ) {
				ldapProperties = null;
				e.printStackTrace();
			}
		}

		return ldapProperties;
	}

	/**
	 * Gets the identification attribute enrollment person configured in
	 * properties file LDAP.
	 * 
	 * If the configured value is null the method will return null.
	 * 
	 * @return Identification attribute person enrollment value
	 */
	public static String getLectivoAttribute() {
		return getLDAPConfiguration().getProperty( CD_LECTIVO_ATTRIBUTE ) != null ? getLDAPConfiguration()
				.getProperty( CD_LECTIVO_ATTRIBUTE ).trim() : null;
	}

	/**
	 * Method to get the password access properties.
	 * 
	 * @return Value of access password
	 */
	public static String getPasswordAcces() {
		return getLDAPConfiguration().getProperty( PASSWORD_ACCESS_PROPERTIE );
	}

	/**
	 * Method to get the port configured in properties file.
	 * 
	 * @return Port
	 */
	public static String getPort() {
		return getLDAPConfiguration().getProperty( HOST_PORT_PROPERTIE );
	}

	/**
	 * Gets the read only flag. If it is missing, the default is stored and
	 * saved.
	 * 
	 * @return Read only flag
	 */
	public static String getReadOnly() {
		// Only an absent key falls back to the default. An empty or any other stored value is
		// returned as it is. The default is stored and saved, so the file holds READ_ONLY=FALSE
		// afterwards.
		String readOnly = getLDAPConfiguration().getProperty( READ_ONLY );
		if ( readOnly == null ) {
			readOnly = READ_ONLY_DEFAULT;
			setReadOnly( readOnly );
			saveConfigurations();
		}
		return readOnly;
	}

	/**
	 * Gets the port to be used SSL (Secure Socket Layer) in LDAP interactions.
	 * 
	 * @return The port to use the LDAPs
	 */
	public static String getSSLPort() {
		return getLDAPConfiguration().getProperty( HOST_SSL_PORT_PROPERTIE );
	}

	/**
	 * Builds the cache only while it is empty. If no key matches and no CD_* value is set, it
	 * stays empty and is rebuilt on every call. The returned map is the shared cache itself.
	 */
	public static HashMap<String, String> getUserDetailsMap() {
		if ( userDetailsMap.isEmpty() ) {
			final Properties props = getLDAPConfiguration();

			for ( Map.Entry<Object, Object> e : props.entrySet() ) {
				// Matches the prefix anywhere in the key, not only at its start.
				if ( e.getKey().toString().contains( LDAP_ATTRIBUTE_PREFIX ) ) {
					// An empty value is kept as a key mapped to null, so the key still appears in
					// the map.
					userDetailsMap.put( e.getKey().toString(), e.getValue() != null && !"".equals( e.getValue() ) ? e.getValue()
							.toString() : null );
				}
			}
			final String cdAluno = getAlunoAttribute();
			final String cdCurso = getCursoAttribute();
			final String cdFuncionario = getFuncionarioAttribute();
			final String cdLectivo = getLectivoAttribute();
			final String cdCandidato = getCandidatoAttribute();
			// The CD_* values come back trimmed. A value of only spaces becomes "" and is skipped,
			// while " uid " is stored as "uid".
			if ( cdAluno != null && !"".equals( cdAluno ) ) {
				userDetailsMap.put( CD_ALUNO_ATTRIBUTE, cdAluno );
			}
			if ( cdCurso != null && !"".equals( cdCurso ) ) {
				userDetailsMap.put( CD_CURSO_ATTRIBUTE, cdCurso );
			}
			if ( cdFuncionario != null && !"".equals( cdFuncionario ) ) {
				userDetailsMap.put( CD_FUNCIONARIO_ATTRIBUTE, cdFuncionario );
			}
			if ( cdLectivo != null && !"".equals( cdLectivo ) ) {
				userDetailsMap.put( CD_LECTIVO_ATTRIBUTE, cdLectivo );
			}
			if ( cdCandidato != null && !"".equals( cdCandidato ) ) {
				userDetailsMap.put( CD_CANDIDATO_ATTRIBUTE, cdCandidato );
			}
		}
		return userDetailsMap;
	}

	/**
	 * Gets the user profile DN attribute. If the key is missing, it is created
	 * empty and saved, and null is returned.
	 * 
	 * @return User profile DN attribute
	 */
	public static String getUserProfileDnAttribute() {
		// Same pattern as the bulk parameter. The first call without the key returns null and
		// writes an empty entry. Later calls return that empty string.
		if ( !getLDAPConfiguration().containsKey( USER_PROFILE_DN_ATTRIBUTE ) ) {
			LDAPConfigurations.setUserProfileDnAttribute( "" );
			LDAPConfigurations.saveConfigurations();
			return null;
		} else {
			return getLDAPConfiguration().getProperty( USER_PROFILE_DN_ATTRIBUTE );
		}
	}

	/**
	 * Method to get the base DN for the users configured into the properties
	 * file.
	 * 
	 * @return Base DN for the users
	 */
	public static String getUsersBaseDN() {
		return getLDAPConfiguration().getProperty( USERS_BASE_DN_PROPERTIE );
	}

	/**
	 * Ensures the file exists, creating it empty if needed. Returns true also when it already
	 * existed, and false on any exception. It does not load the properties.
	 */
	public static boolean preparesConfigurations() {
		File f = null;
		boolean res = false;
		try {
			f = SystemUtil.getResourceAsFile( PROPERTIES_FILE_NAME, null );
			if ( !f.exists() ) {
				f.createNewFile();
			}
			res = true;
		} catch ( Exception e ) {
			res = false;
		}
		return res;
	}

	public static HashMap<String, String> readConfigurableParameters() {
		final Properties properties = LDAPConfigurations.getLDAPConfiguration();
		HashMap<String, String> map = new HashMap<String, String>();

		for ( Map.Entry<Object, Object> e : properties.entrySet() ) {
			// Unlike getUserDetailsMap, empty values stay as "" and the CD_* keys are not added. A
			// new map is built on every call.
			if ( e.getKey().toString().contains( LDAP_ATTRIBUTE_PREFIX ) ) {
				map.put( e.getKey().toString(), e.getValue().toString() );
			}
		}
		return map;
	}

	/**
	 * Method to remove the property.
	 * 
	 * @param property
	 *            Property to be removed
	 */
	public static void removeProperty( String property ) {
		// Removes the key from memory only. The file still holds it until the next save.
		LDAPConfigurations.getLDAPConfiguration().remove( property );
	}

	/**
	 * Method to save, in properties file, the values that are in the class
	 * Properties.
	 * 
	 * The properties values must have been inserted using the correct methods
	 * class properties matching the LDAP attributes attributes (set* methods).
	 * 
	 * @return Logical value indicating whether the save was done successfully.
	 */
	public static boolean saveConfigurations() {
		FileOutputStream out = null;
		boolean res = false;
		try {
			// This overwrites the whole file with the in-memory properties. Entries changed in the
			// file since the first load are lost.
			out = new FileOutputStream( SystemUtil.getResourceAsFile( PROPERTIES_FILE_NAME, null ) );
			LDAPConfigurations.getLDAPConfiguration().store( out, null );
			out.flush();
			res = true;
			// The cache is dropped only after a successful store. getUserDetailsMap then rebuilds
			// from the current properties. Setters alone never reset it.
			userDetailsMap = new HashMap<String, String>();
		} catch ( final IOException e ) {
			res = false;
		} finally {
			if ( out != null ) {
				try {
					out.close();
				} catch ( final IOException e ) {
				}
			}
		}
		return res;
	}

	/**
	 * Method to set the group access of the application.
	 * 
	 * @param groupsDN
	 *            DN group access to the application
	 */
	public static void setAccessGroupDN( String groupsDN ) {
		getLDAPConfiguration().setProperty( DN_ACCESS_GROUP_DN_PROPERTIE, groupsDN );
	}

	/**
	 * Method to set the identification attribute person student.
	 * 
	 * @param alunoAttribute
	 */
	public static void setAlunoAttribute( String alunoAttribute ) {
		getLDAPConfiguration().setProperty( CD_ALUNO_ATTRIBUTE, alunoAttribute );
	}

	/**
	 * Method to set the base of the DN.
	 * 
	 * @param baseDN
	 */
	public static void setBaseDN( String baseDN ) {
		getLDAPConfiguration().setProperty( BASE_DN_PROPERTIE, baseDN );
	}

	/**
	 * In memory only until saveConfigurations. An empty string here makes the key present, so the
	 * getter returns "" rather than null.
	 */
	public static void setBulkParameterAttribute( String bulkparameter ) {
		getLDAPConfiguration().setProperty( BULKPARAMETER_ATTRIBUTE, bulkparameter );
	}

	/**
	 * Method to set the identification attribute person candidate.
	 * 
	 * @param candidatoAttribute
	 */
	public static void setCandidatoAttribute( String candidatoAttribute ) {
		getLDAPConfiguration().setProperty( CD_CANDIDATO_ATTRIBUTE, candidatoAttribute );
	}

	/**
	 * Method to set the identification attribute person course.
	 * 
	 * @param cursoAttribute
	 */
	public static void setCursoAttribute( String cursoAttribute ) {
		getLDAPConfiguration().setProperty( CD_CURSO_ATTRIBUTE, cursoAttribute );
	}

	/**
	 * Method to set the access DN.
	 * 
	 * @param dnAccess
	 *            Access DN to be configured
	 */
	public static void setDNAccess( String dnAccess ) {
		getLDAPConfiguration().setProperty( DN_ACCESS_PROPERTIE, dnAccess );
	}

	/**
	 * Method to set the identification attribute person employee.
	 * 
	 * @param funcionarioAttribute
	 */
	public static void setFuncionarioAttribute( String funcionarioAttribute ) {
		getLDAPConfiguration().setProperty( CD_FUNCIONARIO_ATTRIBUTE, funcionarioAttribute );
	}

	/**
	 * Method to set the base of the groups.
	 * 
	 * @param groupsBaseDN
	 */
	public static void setGroupsBaseDN( String groupsBaseDN ) {
		getLDAPConfiguration().setProperty( GROUPS_BASE_DN_PROPERTIE, groupsBaseDN );
	}

	/**
	 * Method to set the host name.
	 * 
	 * @param hostName
	 *            Host name
	 */
	public static void setHostName( String hostName ) {
		getLDAPConfiguration().setProperty( HOST_NAME_PROPERTIE, hostName );
	}

	/**
	 * Method to set the person enrollment identification attribute.
	 * 
	 * @param lectivoAttribute
	 */
	public static void setLectivoAttribute( String lectivoAttribute ) {
		getLDAPConfiguration().setProperty( CD_LECTIVO_ATTRIBUTE, lectivoAttribute );
	}

	/**
	 * Method to set the password to access the application that should allow
	 * the bind to LDAP.
	 * 
	 * @param pAccess
	 *            Password for access to the application
	 */
	public static void setPasswordAcces( String pAccess ) {
		getLDAPConfiguration().setProperty( PASSWORD_ACCESS_PROPERTIE, pAccess );
	}

	/**
	 * Method to set the port being used.
	 * 
	 * @param port
	 *            Port being used
	 */
	public static void setPort( String port ) {
		getLDAPConfiguration().setProperty( HOST_PORT_PROPERTIE, port );
	}

	/**
	 * In memory only until saveConfigurations. Any text is accepted, and getReadOnly returns it
	 * unchanged.
	 */
	public static void setReadOnly( String readOnly ) {
		getLDAPConfiguration().setProperty( READ_ONLY, readOnly );
	}

	/**
	 * Method to set the communication port SSL (Secure Socket Layer) on LDAP
	 * connections.
	 * 
	 * @param sslPort
	 *            SSL communication port
	 */
	public static void setSSLPort( String sslPort ) {
		getLDAPConfiguration().setProperty( HOST_SSL_PORT_PROPERTIE, sslPort );
	}

	/**
	 * In memory only until saveConfigurations. Storing "" keeps the getter from returning null.
	 */
	public static void setUserProfileDnAttribute( String userProfileDnAttribute ) {
		getLDAPConfiguration().setProperty( USER_PROFILE_DN_ATTRIBUTE, userProfileDnAttribute );
	}

	/**
	 * Method to set the base DN for the users.
	 * 
	 * @param usersBaseDN
	 *            Base DN for the users
	 */
	public static void setUsersBaseDN( String usersBaseDN ) {
		getLDAPConfiguration().setProperty( USERS_BASE_DN_PROPERTIE, usersBaseDN );
	}

	/**
	 * Keys are stored as given, with no prefix check, and the file is saved once after all are
	 * set. Properties rejects null values, so a null entry throws NullPointerException before
	 * anything is saved.
	 */
	public static void writeConfigurableParameters( HashMap<String, String> parameters ) {
		for ( Map.Entry<String, String> p : parameters.entrySet() ) {
			LDAPConfigurations.getLDAPConfiguration().setProperty( p.getKey(), p.getValue() );
		}
		LDAPConfigurations.saveConfigurations();
	}
}
