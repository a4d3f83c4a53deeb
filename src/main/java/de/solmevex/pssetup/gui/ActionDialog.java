/*
 * Builds a dialog with one labelled text field for each head-unit action, filled from the given
 * head unit, and hands the edited texts back when asked. The caller constructs it, calls
 * showDialog, then reads getActions. actionPerformed records only whether OK closed the dialog,
 * and nothing here writes back to the head unit.
 */
package de.solmevex.pssetup.gui;

import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.LimitedTextField;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Dialog for editing the four actions of a head unit, each row holding a label and a text field,
 * in the order identification success, verification success, identification failed, verification
 * failed.
 */
public class ActionDialog extends MyDialog {
	private final static long serialVersionUID = 6120472384650918215L;

	/**
	 * Sets the row order of the dialog; the values in the constructor and the array from
	 * getActions use the same index, so all three must stay aligned.
	 */
	private static final String labelKeys[] = { "actions.identification_success",
			"actions.verification_success", "actions.identification_failed",
			"actions.verification_failed" };

	private final GridBagPanel centerPanel;
	/**
	 * Sized from labelKeys, while the constructor's values array has exactly four entries, so a
	 * fifth key without a matching getter value would run past that array.
	 */
	private final LimitedTextField actions[] = new LimitedTextField[labelKeys.length];

	public ActionDialog(PSHeadUnit headUnit, Window parent, TextManager tm) {
		super(parent, tm, "actions.title", null, "actions.set", "actions.cancel");

		// Center panel
		centerPanel = new GridBagPanel();
		UiHelper.set(centerPanel);
		add(centerPanel, BorderLayout.CENTER);

		String values[] = { headUnit.getIdentificationSuccess(), headUnit.getVerificationSuccess(),
				headUnit.getIdentificationFailed(), headUnit.getVerificationFailed() };
		for (int i = 0; i < actions.length; i++) {
			JLabel al = new JLabel();
			al.setHorizontalAlignment(SwingConstants.LEFT);
			al.setText(tm.getString(labelKeys[i]));
			// The label goes in column 0 and the field in column 1, both on row i; HORIZONTAL fill
			// lets each stretch to its column's width.
			GridBagConstraints gbc = GridBagPanel.makegbc(0, i, 1, 1);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			centerPanel.gbl.setConstraints(al, gbc);
			UiHelper.add(al, centerPanel, font, true);

			actions[i] = new LimitedTextField(32, 255);
			actions[i].setHorizontalAlignment(SwingConstants.LEFT);
			gbc = GridBagPanel.makegbc(1, i, 1, 1);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			centerPanel.gbl.setConstraints(actions[i], gbc);
			UiHelper.add(actions[i], centerPanel, font, false);
			actions[i].setText(values[i]);
			// Moves the caret to the start, so a text longer than the field shows its beginning.
			actions[i].setCaretPosition(0);
		}

		setResizable(false);
		pack();
	}

	public boolean showDialog(Component parent) {
		// Asked for before the dialog shows, so the first action field has focus once it appears.
		actions[0].requestFocusInWindow();
		setLocationRelativeTo(parent);
		setVisible(true);
		// True only if OK was pressed, because Cancel hides the dialog without setting dialogRc.
		return dialogRc;
	}

	public String[] getActions() {
		String values[] = new String[actions.length];
		for (int i = 0; i < actions.length; i++) {
			// Index i matches labelKeys[i]; for example, values[2] is the identification-failed
			// action.
			values[i] = actions[i].getText();
		}
		return values;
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
}
