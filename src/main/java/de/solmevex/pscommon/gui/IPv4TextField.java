/*
 * Text field for IPv4 addresses, 16 columns wide and limited to 24 characters, with an
 * IPv4FieldVerifier installed. verifyInput(true) shows an error on failure; verifyInput(false)
 * checks silently.
 */
package de.solmevex.pscommon.gui;

public class IPv4TextField extends LimitedTextField
{
	private static final long serialVersionUID = 2015642203744182272L;
	
	public IPv4TextField()
	{
		super(16, 24);
		setInputVerifier(getIpv4Verifier());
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
	
	public IPv4FieldVerifier getIpv4Verifier()
	{
		return new IPv4FieldVerifier();
	}
}
