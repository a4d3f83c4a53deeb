/*
 * Checks a JFormattedTextField of digits against the range minVal to maxVal and, when the value is
 * in range, rewrites the text zero-padded to maxLength digits. _verify returns -1, 0 or 1 for
 * below, inside or above the range. verify turns that into a boolean without messages.
 * shouldYieldFocus shows a range or parse error and lets an empty field pass.
 */
package de.solmevex.pscommon.gui;

import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.pssetup.IntusPSSetup;
import de.solmevex.pssetup.gui.MainWindow;

import java.text.ParseException;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;

/**
 * class (JComponent) verification for a pure numeric field (textfield)
 *
 */
public class NumericFieldVerifier extends InputVerifier
{
	/**
	 * Marks empty input, so shouldYieldFocus can accept it while verify, which catches it as a
	 * NumberFormatException, rejects it.
	 */
	private class NumericEmptyException extends NumberFormatException
	{
		private static final long serialVersionUID = -2382009737964002834L;
	}

	final int minVal, maxVal;
	final int maxLength;

	public NumericFieldVerifier(int minVal, int maxVal, int maxLength)
	{
		this.maxLength = maxLength;
		this.minVal    = minVal;
		this.maxVal    = maxVal;
	}

	public NumericFieldVerifier(int maxVal, int maxLength)
	{
		// The lower bound becomes 0.
		this(0, maxVal, maxLength);
	}
	

	@Override
	public boolean verify(JComponent comp)
	{
		boolean valid;
		
		try
		{ 
			// A ParseException from the formatter and a NumberFormatException, including one for
			// empty input, both end in false.
			valid = _verify(comp) == 0;
			return valid;
		}
		catch (ParseException | NumberFormatException e) {}
		
		return false;
	}

	@Override
	public boolean shouldYieldFocus(JComponent comp)
	{
		TextManager       msgMngr = IntusPSSetup.getTextManager(); 
		MainWindow        mw      = IntusPSSetup.getMainWindow(); 
		boolean           valid   = true;
		// rc starts at 1, so a parse failure, which leaves rc unchanged, returns false.
		int               rc      = 1;
		
		try
		{ 
			rc = _verify(comp);
			if (rc != 0)
			{
				// For example, with range 1 to 65535, "0" reports too small with "( < 1)" and
				// "70000" reports too large with "( > 65535)".
				if (rc < 0)
				{
					String s = msgMngr.getString("msg.numericinputtosmall");
					mw.showTextError(s + " ( < " + minVal + ")");
				}
				else
				if (rc > 0)
				{
					String s = msgMngr.getString("msg.numericinputtolarge");
					mw.showTextError(s + " ( > " + maxVal + ")");
				}
			}
		}
		catch (NumericEmptyException e) {
			// An empty field returns true with no message.
			rc      = 0;} /* empty string is valid */
		catch (ParseException | NumberFormatException e) { valid = false; }

		// valid is false only after a parse failure; rc is still 1 then, so the result is false
		// and only the general message is shown.
		if (!valid)
		{
			String s = msgMngr.getString("msg.numericinputisinvalid");
			mw.showTextError(s);
		}
		
		return rc == 0;
	}
	
	private int _verify(JComponent comp) throws ParseException, NumberFormatException
	{
		if (comp instanceof JFormattedTextField)
		{
			JFormattedTextField jftf = (JFormattedTextField) comp;
			JFormattedTextField.AbstractFormatter formatter = jftf.getFormatter();
			if (formatter != null)
			{
				// The cast needs a formatter whose values are Strings.
				String         text   = (String) formatter.stringToValue(jftf.getText());
				int            rc     = isValid(text);
				if (rc == 0)
				{
					// For example, with maxLength 4, "42" becomes "0042".
					jftf.setText(formatVal(text)); // zeroes for format padding
					jftf.setCaretPosition(0); // show text beginning
				}
				return rc;
			}
		}
		// Fields of other types, or without a formatter, count as in range.
		return 0;
	}

	private int isValid(String s) throws NumberFormatException
	{
		s = s.trim();
		if (s.isEmpty())
		{
			throw new NumericEmptyException();
		}
		// Non-digits or a value beyond int range throw a NumberFormatException, which is passed to
		// the caller.
		int val = Integer.parseInt(s);
		if (val < minVal)
		{
			return -1;
		}
		if (val > maxVal)
		{
			return 1;
		}
		return 0;
	}
	
	public String formatVal(String text)
	{
		// maxLength 4 gives the format "%1$04d", so 7 becomes "0007" and -5 becomes "-005".
		String format = new String() + "%1$0" + maxLength + "d";
		int    val    = (Integer.parseInt(text.trim()));
		return String.format(format, val);
	}
}
