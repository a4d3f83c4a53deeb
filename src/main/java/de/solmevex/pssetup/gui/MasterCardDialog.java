/*
 * Lets the user edit the head unit's local enroll master cards, with one numbered label and text
 * field per possible card. The constructor fills each field from the head unit's array at the same
 * index. Once the dialog closes with OK, getMasterCards collects the texts of the fields that are
 * not empty.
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

public class MasterCardDialog extends MyDialog {
	private final static long serialVersionUID = -4695849186192267699L;

	private final GridBagPanel centerPanel;
	private final LimitedTextField masterCards[] = new LimitedTextField[PSHeadUnit.MASTER_CARDS_MAX];

	public MasterCardDialog(PSHeadUnit headUnit, Window parent,
			TextManager tm) {
		super(parent, tm, "mastercards.title", null, "mastercards.set",
				"mastercards.cancel");

		int gridy = 0;

		// Center panel
		centerPanel = new GridBagPanel();
		UiHelper.set(centerPanel);
		add(centerPanel, BorderLayout.CENTER);

		JLabel ml;
		// This array is read by the same index as the fields, so it needs at least
		// PSHeadUnit.MASTER_CARDS_MAX entries; a null entry leaves its field empty.
		String cards[] = headUnit.getLocalEnrollMasterCards();
		for (int i = 0; i < masterCards.length; i++) {
			ml = new JLabel();
			ml.setHorizontalAlignment(SwingConstants.LEFT);
			// Labels are numbered from 1 while the index starts at 0, so the first card is
			// labelled 1.
			ml.setText(tm.getString("mastercards.description") + " "
					+ (i + 1));
			GridBagConstraints gbc = GridBagPanel.makegbc(0, gridy,
					1, 1);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			centerPanel.gbl.setConstraints(ml, gbc);
			UiHelper.add(ml, centerPanel, font, true);

			masterCards[i] = new LimitedTextField(32);
			masterCards[i].setHorizontalAlignment(SwingConstants.LEFT);
			gbc = GridBagPanel.makegbc(1, gridy++, 1, 1);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			centerPanel.gbl.setConstraints(masterCards[i], gbc);
			UiHelper.add(masterCards[i], centerPanel, font,
					false);

			if (cards[i] != null) {
				masterCards[i].setText(cards[i]);
				// The caret moves to the start so that a long card value shows its beginning.
				masterCards[i].setCaretPosition(0);
			}
		}

		setResizable(false);
		pack();
	}

	public boolean showDialog(Component parent) {
		// Focus is requested on the first field before showing, so typing starts there.
		masterCards[0].requestFocusInWindow();
		setLocationRelativeTo(parent);
		setVisible(true);
		return dialogRc;
	}

	/**
	 * Moves the non-empty texts to the front and leaves the remaining slots null, so the array
	 * always has MASTER_CARDS_MAX slots. Example: fields "A", "", "B" give {"A", "B", null}. Only
	 * an empty string is skipped; a field holding spaces is kept.
	 */
	public String[] getMasterCards() {
		String cards[] = new String[masterCards.length];
		int cnt = 0;
		String card;
		for (int i = 0; i < masterCards.length; i++) {
			card = masterCards[i].getText();
			if (!card.isEmpty()) {
				cards[cnt++] = card;
			}
		}
		return cards;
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
