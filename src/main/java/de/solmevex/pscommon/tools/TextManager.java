/*
 * Resolves localized texts from the i18n.PalmVein bundle for one locale and fills message
 * templates.
 */
package de.solmevex.pscommon.tools;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TextManager {
	
	private ResourceBundle resBundle;
	private MessageFormat formatter;
	
	public TextManager(Locale l) {
		resBundle = ResourceBundle.getBundle("i18n.PalmVein", l);
		formatter =  new MessageFormat("");
		formatter.setLocale(l);
	}
	
	public String getTemplateString(String key, Object[] arguments) {
		// Unlike getString, a missing key is not caught here and throws MissingResourceException.
		// The pattern is reapplied to the one formatter on each call, keeping the constructor's
		// locale.
		formatter.applyPattern(resBundle.getString(key));
		return formatter.format(arguments);
	}
	
	public String getString(String key) {
		try {
			return resBundle.getString(key);
		} catch (MissingResourceException e) {
			System.err.println("missing translation: " + key);
			return key;
		}
	}
}
