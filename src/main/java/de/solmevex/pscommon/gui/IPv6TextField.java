/*
 * Text field for IPv6 addresses that accepts up to 48 characters and has an IPv6FieldVerifier
 * installed. verifyInput(true) shows an error on failure; verifyInput(false) checks silently.
 */
package de.solmevex.pscommon.gui;

public class IPv6TextField extends LimitedTextField
{

	private static final long serialVersionUID = 6696492117187039314L;
	
	public IPv6TextField()
	{
		// The 32 requested columns are capped at 30 by LimitedTextField.
		super(32, 48);
		setInputVerifier(getIpv6Verifier());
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

	public IPv6FieldVerifier getIpv6Verifier()
	{
		return new IPv6FieldVerifier();
	}
}
