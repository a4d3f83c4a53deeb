/*
 * Checked exception holding a message; its constructor is package-private.
 */
package de.solmevex.pscommon.tools;

public class PSControllerConfigException extends Exception {

	private static final long serialVersionUID = 4018606027302300127L;

	PSControllerConfigException(String s) {
		super(s);
	}
}
