/*
 * Base for tab panels laid out on GridBagPanel's grid. gbc_y holds the next free row; addTitle and
 * addSpaceSep place their labels there and advance it, so rows appear in the order of the calls.
 * Subclasses supply data exchange, input checks, visibility and toolbar handling.
 */
package de.solmevex.pscommon.gui;

import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.pssetup.gui.MainWindow;

import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public abstract class MyPanel extends GridBagPanel
{
	private static final long serialVersionUID = -3509751843046741389L;
	
	protected final TextManager textManager;
	protected final MainWindow  mainwindow;
	protected int gbc_x = 0, gbc_y = 0;
	protected final int gbc_max_width;
	protected final JLabel title, title_sep,
                           space_sep;

	public MyPanel(TextManager textManager, MainWindow mainwindow, int gbc_max_width)
	{
		super();
		this.textManager  = textManager;
		this.mainwindow   = mainwindow;
		this.gbc_max_width= gbc_max_width;

		title       = new JLabel();
		title_sep   = new JLabel();
		space_sep   = new JLabel();
	}

	/**
	 * exchange data between the controls and the stored data
	 */
	public abstract void exchangeData(boolean setByUser, boolean enableUpdate);


	/**
	 * verify the input data
	 */
	public abstract boolean verifyInput(boolean useUI);


	/**
	 * set the controls visible, active, ...
	 */
	public abstract void setGuiVisible();


	/**
	 * update the current panel
	 */
	public abstract void update(boolean update);


	/**
	 * set the toolbars visible
	 */
	public abstract void setToolbarsVisible(boolean groupSelected);

	
	/**
	 * add title for the tabs
	 */
	protected void addTitle()
	{
		// The title and its separator share one 15-point font derived from the title label's
		// default.
		Font font = title.getFont().deriveFont(15.0F);
		
		/* title */
		title.setHorizontalAlignment(SwingConstants.CENTER);
		// A single space gives the still-empty label the height of a text line.
		title.setText(" ");
		title.setBorder(BorderFactory.createEtchedBorder());
		// The title row spans gbc_max_width columns and fills its cell in both directions; gbc_y
		// then moves on by one.
		GridBagConstraints gbc = makegbc(0, gbc_y++, gbc_max_width, 1);
	    gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(title, gbc);
		UiHelper.add(title, this, font, true);
		
		/* title sep. */
		title_sep.setHorizontalAlignment(SwingConstants.CENTER);
		title_sep.setText(" ");
		// The separator spans only 2 columns, not the full gbc_max_width.
		gbc = makegbc(0, gbc_y++, 2, 1);
	    gbc.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(title_sep, gbc);
		UiHelper.add(title_sep, this, font, true);
	}
	
	/**
	 * add vertical space grouping
	 */
	protected void addSpaceSep()
	{
		/* space separator */
		space_sep.setHorizontalAlignment(SwingConstants.CENTER);
		space_sep.setText(" ");
		GridBagConstraints gbc = makegbc(0, gbc_y++, gbc_max_width, 1);
		// A weight of 100 in both directions lets this row take up spare space in the panel.
		gbc.weightx = gbc.weighty = 100.0;
	    gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(space_sep, gbc);
		UiHelper.add(space_sep, this, space_sep.getFont().deriveFont(15.0F), true);
	}
}
