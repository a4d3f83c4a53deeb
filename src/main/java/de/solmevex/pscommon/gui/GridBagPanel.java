package de.solmevex.pscommon.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Panel laid out by its own GridBagLayout; components are placed with constraints from makegbc.
 */
public class GridBagPanel extends JPanel {
	private static final long serialVersionUID = 2734915320578126458L;

	public GridBagLayout gbl;

	public GridBagPanel() {
		gbl = new GridBagLayout();
		setLayout(gbl);
	}

	/**
	 * Constraints for the given cell, anchored west with a small gap; fill and weights are left
	 * to the caller.
	 */
	public static GridBagConstraints makegbc(int gridx, int gridy, int gridwidth, int gridheight) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = gridx;
		gbc.gridy = gridy;
		gbc.gridwidth = gridwidth;
		gbc.gridheight = gridheight;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(2, 2, 2, 2);
		return gbc;
	}
}
