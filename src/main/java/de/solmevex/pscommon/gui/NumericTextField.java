/*
 * Formatted text field limited to maxLength characters by a MaskFormatter of '*' slots that
 * accepts only digits, plus spaces when blank is true; empty slots show ' ' when blank is true and
 * '0' otherwise. getNumericVerifier only creates verifiers sized to maxLength. verifyInput and
 * getVerifier use whichever verifier was installed on the field.
 */
package de.solmevex.pscommon.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.MaskFormatter;

public class NumericTextField extends JFormattedTextField
{
	private static final long serialVersionUID = 3730984141615799203L;
	
	private final String maxMask;
	private final int maxLength;
	
	public NumericTextField(int maxLength)
	{
		this(maxLength, false);
	}
	
	public NumericTextField(int maxLength, boolean blank)
	{
		super(getNumericFormatter(maxLength, blank));
		this.maxLength = maxLength;

		// A string of maxLength zeros, such as "00000" for 5, used only to measure the width in
		// getMaxDimension.
		StringBuffer maxMask = new StringBuffer(maxLength);
		for (int i = 0; i < maxLength; i++)
		{
			maxMask.append("0");
		}
		this.maxMask = maxMask.toString();
	}

	public boolean verifyInput(boolean focus)
	{
		if (focus)
		{
			return getInputVerifier().shouldYieldFocus(this);
		}
		else
		{
			return getInputVerifier().verify(this);
		}
	}
	
	public Dimension getMaxDimension()
	{
		FontMetrics fontMetrics = getFontMetrics(getFont());
		// The width of maxMask plus 15 pixels, and the font height plus 4 pixels.
		return new Dimension(fontMetrics.stringWidth(maxMask) + 15, fontMetrics.getHeight() + 4);
	}
	
	private static MaskFormatter getNumericFormatter(int maxLength, boolean blank)
	{
		MaskFormatter formatter = null;
		try
		{
			StringBuffer mask = new StringBuffer(maxLength);
			for (int i = 0; i < maxLength; i++)
			{
				mask.append("*");
			}
			formatter = new MaskFormatter(mask.toString());
			if (blank)
			{
				formatter.setPlaceholderCharacter(' ');
			}
			else
			{
				formatter.setPlaceholderCharacter('0');
			}
			formatter.setValidCharacters("0123456789" + (blank ? " " : ""));
		}
		catch (ParseException e) {}
    	// If the mask is rejected, the formatter stays null, and NumericFieldVerifier then treats
    	// the field as in range.
    	return formatter;
	}
	
	public NumericFieldVerifier getNumericVerifier(int minVal, int maxVal)
	{
		return new NumericFieldVerifier(minVal, maxVal, maxLength);
	}
	
	public NumericFieldVerifier getNumericVerifier(int maxVal)
	{
		return new NumericFieldVerifier(maxVal, maxLength);
	}
	
	public NumericFieldVerifier getVerifier()
	{
		// Returns null when no verifier is installed, and throws ClassCastException when a
		// verifier of another type is installed.
		return (NumericFieldVerifier) getInputVerifier();
	}
}
