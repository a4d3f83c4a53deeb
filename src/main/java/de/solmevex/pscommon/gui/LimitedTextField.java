/*
 * JTextField whose document refuses any insert that would make the text longer than a fixed input
 * length; the visible width is capped at 30 columns, separately from that length.
 */
package de.solmevex.pscommon.gui;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class LimitedTextField extends JTextField
{
	private static final int MAX_VISIBLE_COLUMNS = 30;
	private static final long serialVersionUID   = 2480853681676171527L;

	private class PlainDocumentMaxLength extends PlainDocument
	{
		private static final long serialVersionUID = 3266423733114628187L;
		
		private int maxLength;
		
		public PlainDocumentMaxLength(int maxLength)
		{
			this.maxLength = maxLength;
		}
		
		@Override
		public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
		{
			if (str == null)
			{
				return;
			}
			// An insert that is too long is dropped whole, not cut down. For example, with
			// maxLength 24 and 20 characters present, pasting 5 characters inserts nothing.
			if ((getLength() + str.length()) <= maxLength)
			{
				super.insertString(offset, str, attr);
			}
		}
	}
	
	public LimitedTextField(int fieldLen)
	{
		/* allow fieldLen characters (columns) on display and fieldLen chars for input */
		this(null, fieldLen, fieldLen);
	}
	
	public LimitedTextField(int fieldLen, int inputLen)
	{
		/* allow fieldLen characters (columns) on display and inputLen chars for input */
		this(null, fieldLen, inputLen);
	}
	
	public LimitedTextField(String textDefault, int fieldLen, int inputLen)
	{
		// For example, fieldLen 32 shows 30 columns, while inputLen still sets how many characters
		// can be typed.
		super(textDefault, fieldLen > MAX_VISIBLE_COLUMNS
				           ? MAX_VISIBLE_COLUMNS
				           : fieldLen
				  );
		setDocument(new PlainDocumentMaxLength(inputLen));
	}
}
