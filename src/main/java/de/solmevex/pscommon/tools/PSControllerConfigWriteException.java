/*
 * Checked exception carrying a message string, constructible only inside this package.
 */
package de.solmevex.pscommon.tools;

public class PSControllerConfigWriteException extends Exception {

	private static final long serialVersionUID = -4649622219308780429L;

	PSControllerConfigWriteException(String s) {
		super(s);
	}

}
