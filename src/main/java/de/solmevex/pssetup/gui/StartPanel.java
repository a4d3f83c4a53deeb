/*
 * Empty background panel whose grid stacks added components in one column.
 */
package de.solmevex.pssetup.gui;

import java.awt.GridLayout;

public class StartPanel extends BackgroundPanel
{
	private static final long serialVersionUID = -4306134813780440005L;

	public StartPanel()
	{
		// Zero rows with one column lets the grid grow one row per added component.
		super.setLayout(new GridLayout(0, 1));
	}
}
