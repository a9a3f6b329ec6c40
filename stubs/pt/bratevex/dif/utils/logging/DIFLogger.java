/*
 * Stand-in for the framework's logger: hands debug and info messages on to java.util.logging.
 */
package pt.bratevex.dif.utils.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DIFLogger {

	private static final DIFLogger LOGGER = new DIFLogger();

	private final Logger logger = Logger.getLogger("DIF");

	public static DIFLogger getLogger() {
		return LOGGER;
	}

	public void debug(Object message) {
		logger.log(Level.FINE, String.valueOf(message));
	}

	public void info(Object message) {
		logger.log(Level.INFO, String.valueOf(message));
	}
}
