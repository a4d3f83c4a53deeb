/*
 * Shows one check box per log event category and converts between those boxes and an eight-bit
 * filter mask. The constructor reads the controller's current mask and ticks each box whose bit is
 * set. getFilter rebuilds a mask from the boxes using the same bit values, so the bit for a
 * category must stay matched between the two. showDialog places and shows the dialog and returns
 * the flag that actionPerformed sets when OK is pressed.
 */
package de.solmevex.pssetup.gui;

import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.tools.TextManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

public class LogFilterDialog extends MyDialog implements ActionListener {
	private final static long serialVersionUID = -7641746548510337610L;

	private final GridBagPanel centerPanel;

	private final JCheckBox filterStateEvents;
	private final JCheckBox filterBookingSucceded;
	private final JCheckBox filterBookingFailed;
	private final JCheckBox filterDoEvents;
	private final JCheckBox filterDiEvents;
	private final JCheckBox filterTamperEvents;
	private final JCheckBox filterKeyEvents;
	private final JCheckBox filterHostEvents;

	public LogFilterDialog(PSController controller, Window parent,
			TextManager tm) {
		super(parent, tm, "logfilter.title", "logfilter.setfilter",
				"fwsetup.set", "fwsetup.cancel");

		// Row counter for the single-column grid; each check box takes the next row, so the boxes
		// appear top to bottom in bit order.
		int gridy = 0;

		// Center panel
		centerPanel = new GridBagPanel();
		add(centerPanel, BorderLayout.CENTER);

		// Only bits 0x01 through 0x80 have a box, so any higher bits in this value are not carried
		// into getFilter's result. Example: a value of 0x05 ticks filterStateEvents and
		// filterBookingFailed only.
		int filter = controller.getLogFilterInt();

		filterStateEvents = new JCheckBox(tm.getString("logfilter.stateevents"));
		filterStateEvents.setFont(font);
		filterStateEvents.setForeground(Color.BLACK);
		filterStateEvents.setHorizontalAlignment(SwingConstants.LEFT);
		GridBagConstraints gbc = GridBagPanel.makegbc(0, gridy++, 1, 1);
		// BOTH fill stretches each box to the column width, so the left-aligned labels line up.
		gbc.fill = GridBagConstraints.BOTH;
		centerPanel.gbl.setConstraints(filterStateEvents, gbc);
		centerPanel.add(filterStateEvents);
		filterStateEvents
				.setSelected((filter & 0x01) != 0);

		filterBookingSucceded = new JCheckBox(
				tm.getString("logfilter.bookingsucceded"));
		filterBookingSucceded.setFont(font);
		filterBookingSucceded.setForeground(Color.BLACK);
		filterBookingSucceded.setHorizontalAlignment(SwingConstants.LEFT);
		gbc = GridBagPanel.makegbc(0, gridy++, 1, 1);
		gbc.fill = GridBagConstraints.BOTH;
		centerPanel.gbl.setConstraints(filterBookingSucceded, gbc);
		centerPanel.add(filterBookingSucceded);
		filterBookingSucceded.setSelected((filter & 0x02) != 0);

		filterBookingFailed = new JCheckBox(
				tm.getString("logfilter.bookingfailed"));
		filterBookingFailed.setFont(font);
		filterBookingFailed.setForeground(Color.BLACK);
		filterBookingFailed.setHorizontalAlignment(SwingConstants.LEFT);
		gbc = GridBagPanel.makegbc(0, gridy++, 1, 1);
		gbc.fill = GridBagConstraints.BOTH;
		centerPanel.gbl.setConstraints(filterBookingFailed, gbc);
		centerPanel.add(filterBookingFailed);
		filterBookingFailed.setSelected((filter & 0x04) != 0);

		filterDoEvents = new JCheckBox(tm.getString("logfilter.doevents"));
		filterDoEvents.setFont(font);
		filterDoEvents.setForeground(Color.BLACK);
		filterDoEvents.setHorizontalAlignment(SwingConstants.LEFT);
		gbc = GridBagPanel.makegbc(0, gridy++, 1, 1);
		gbc.fill = GridBagConstraints.BOTH;
		centerPanel.gbl.setConstraints(filterDoEvents, gbc);
		centerPanel.add(filterDoEvents);
		filterDoEvents.setSelected((filter & 0x08) != 0);

		filterDiEvents = new JCheckBox(tm.getString("logfilter.dievents"));
		filterDiEvents.setFont(font);
		filterDiEvents.setForeground(Color.BLACK);
		filterDiEvents.setHorizontalAlignment(SwingConstants.LEFT);
		gbc = GridBagPanel.makegbc(0, gridy++, 1, 1);
		gbc.fill = GridBagConstraints.BOTH;
		centerPanel.gbl.setConstraints(filterDiEvents, gbc);
		centerPanel.add(filterDiEvents);
		filterDiEvents.setSelected((filter & 0x10) != 0);

		filterTamperEvents = new JCheckBox(tm.getString("logfilter.tamperevents"));
		filterTamperEvents.setFont(font);
		filterTamperEvents.setForeground(Color.BLACK);
		filterTamperEvents.setHorizontalAlignment(SwingConstants.LEFT);
		gbc = GridBagPanel.makegbc(0, gridy++, 1, 1);
		gbc.fill = GridBagConstraints.BOTH;
		centerPanel.gbl.setConstraints(filterTamperEvents, gbc);
		centerPanel.add(filterTamperEvents);
		filterTamperEvents.setSelected((filter & 0x20) != 0);

		filterKeyEvents = new JCheckBox(tm.getString("logfilter.keyevents"));
		filterKeyEvents.setFont(font);
		filterKeyEvents.setForeground(Color.BLACK);
		filterKeyEvents.setHorizontalAlignment(SwingConstants.LEFT);
		gbc = GridBagPanel.makegbc(0, gridy++, 1, 1);
		gbc.fill = GridBagConstraints.BOTH;
		centerPanel.gbl.setConstraints(filterKeyEvents, gbc);
		centerPanel.add(filterKeyEvents);
		filterKeyEvents.setSelected((filter & 0x40) != 0);

		filterHostEvents = new JCheckBox(tm.getString("logfilter.hostevents"));
		filterHostEvents.setFont(font);
		filterHostEvents.setForeground(Color.BLACK);
		filterHostEvents.setHorizontalAlignment(SwingConstants.LEFT);
		gbc = GridBagPanel.makegbc(0, gridy++, 1, 1);
		gbc.fill = GridBagConstraints.BOTH;
		centerPanel.gbl.setConstraints(filterHostEvents, gbc);
		centerPanel.add(filterHostEvents);
		filterHostEvents.setSelected((filter & 0x80) != 0);

		// The size is fixed at the packed preferred size of the eight rows.
		setResizable(false);
		pack();
	}

	/**
	 * Centres the dialog on the given component before showing it. The result is dialogRc, which
	 * this class sets to true only in the OK branch of actionPerformed.
	 */
	public boolean showDialog(Component parent) {
		setLocationRelativeTo(parent);
		setVisible(true);
		return dialogRc;
	}

	public void actionPerformed(ActionEvent ae) {
		Object ao = ae.getSource();
		if (ao == okButton) {
			dialogRc = true;
			setVisible(false);
		} else if (ao == cancelButton) {
			setVisible(false);
		}
	}

	/**
	 * Builds the mask by OR-ing in one bit per ticked box, using the bit values the constructor
	 * tested. Example: with only filterDoEvents and filterHostEvents ticked the result is 0x08 |
	 * 0x80 = 0x88; with no box ticked it is 0.
	 */
	public int getFilter() {
		int mask=0;
		mask |= filterStateEvents.isSelected() ? 0x01 : 0;
		mask |= filterBookingSucceded.isSelected() ? 0x02 : 0;
		mask |= filterBookingFailed.isSelected() ? 0x04 : 0;
		mask |= filterDoEvents.isSelected() ? 0x08 : 0;
		mask |= filterDiEvents.isSelected() ? 0x10 : 0;
		mask |= filterTamperEvents.isSelected() ? 0x20 : 0;
		mask |= filterKeyEvents.isSelected() ? 0x40 : 0;
		mask |= filterHostEvents.isSelected() ? 0x80 : 0;
		
		return mask;
	}
}
