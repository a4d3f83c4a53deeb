/*
 * Checks the text of a LimitedTextField as an IPv6 address with PSController.isIpv6AddrValid and,
 * if it is valid, writes the trimmed form back. shouldYieldFocus lets a blank field lose focus
 * without any check; otherwise it runs verify and shows the "msg.ipv6addrinvalid" error when
 * verify fails.
 */
package de.solmevex.pscommon.gui;

import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pssetup.IntusPSSetup;

import javax.swing.InputVerifier;
import javax.swing.JComponent;

/**
 * class (JComponent) verification of a IPv6 address
 *
 */
public class IPv6FieldVerifier extends InputVerifier
{

	@Override
	public boolean verify(JComponent comp)
	{
		if (comp instanceof LimitedTextField)
		{
			LimitedTextField ltf = (LimitedTextField) comp;
			String text = ltf.getText().trim();
			boolean valid = PSController.isIpv6AddrValid(text);
			if (valid)
			{
				/* trim blanks at start/end */
				ltf.setText(PSController.ipv6Trim(text));
				ltf.setCaretPosition(0); // show text beginning
			}
			return valid;
		}
		// Components of any other type are not checked and pass.
		return true;
	}

	@Override
	public boolean shouldYieldFocus(JComponent comp)
	{
		if (comp instanceof LimitedTextField)
		{
			LimitedTextField ltf = (LimitedTextField) comp;
			String text = ltf.getText().trim();
			if (text.equals("")) /* allow empty field */
			{
				ltf.setCaretPosition(0); // show text beginning
				return true;
			}
		}
		
		// Also reached for components that are not LimitedTextFields, for which verify returns
		// true.
		boolean valid = verify(comp);
		if (!valid)
		{
			IntusPSSetup.getMainWindow().showError("msg.ipv6addrinvalid");
		}
		return valid;
	}
}
