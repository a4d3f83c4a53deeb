/*
 * Checked exception carrying a message string, constructible only inside this package.
 */
package de.solmevex.pscommon.tools;

public class PSControllerConfigReadException extends Exception {

	private static final long serialVersionUID = -4164153362248610621L;

	PSControllerConfigReadException(String s) {
		super(s);
	}

}
