/*
 * Resolves configuration files against a folder chosen on each call: the folder named by a system
 * property, or else the working directory. getResourceAsProperties loads such a file through
 * getResourceAsFile with a null folder.
 */
package util.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the resources of the configuration folder: the working directory, unless the system
 * property dif.configuration.folder names another.
 */
public class SystemUtil {

	/** System property that names the configuration folder */
	public static final String CONFIGURATION_FOLDER_PROPERTY = "dif.configuration.folder";

	/**
	 * @param name
	 *            File name
	 * @param folder
	 *            Folder of the file, or null for the configuration folder
	 * @return The file of that name, existing or not
	 */
	public static File getResourceAsFile(String name, String folder) {
		if (folder == null) {
			// The property is read on every call, so changing it at runtime affects the next
			// lookup.
			folder = System.getProperty(CONFIGURATION_FOLDER_PROPERTY, System.getProperty("user.dir"));
		}
		return new File(folder, name);
	}

	/**
	 * @param name
	 *            File name in the configuration folder
	 * @return The properties the file holds
	 * @throws IOException
	 *             When the file can't be read
	 */
	public static Properties getResourceAsProperties(String name) throws IOException {
		Properties properties = new Properties();
		// try-with-resources closes the stream even when load fails. A missing file surfaces as
		// FileNotFoundException, which is an IOException.
		try (InputStream in = new FileInputStream(getResourceAsFile(name, null))) {
			properties.load(in);
		}
		return properties;
	}
}
