/*
 * Checked exception built from a cause or a message, which it also prints to the console.
 */
package modules.exceptions;

public class ModuleException extends Exception {

	private static final long serialVersionUID = 1L;

	public ModuleException(Exception e) {
		super(e);
		e.printStackTrace();
	}

	public ModuleException(String errorMessage) {
		super(errorMessage);
		System.out.println(errorMessage);
	}
}
