/*
 * Modal dialog for entering a new application key twice, with both fields pre-filled from the
 * controller's current key. Clicking the set button checks that the two entries match and that the
 * key is either empty or exactly 16 characters long. Only when both checks pass does it set
 * dialogRc and hide the dialog. Otherwise it shows an error and puts focus back on the first
 * field. Callers open it with showDialog, which returns after the dialog is hidden, and then read
 * the result through getNewAppKey.
 */
package de.solmevex.pssetup.gui;

import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

public class ApplicationKeyDialog extends MyDialog {

	private static final long serialVersionUID = -8529930318869905146L;
	
	final GridBagPanel centerPanel;

	private final JPasswordField newAppKey;
	private final JPasswordField appKeyRetype;

	public ApplicationKeyDialog(PSController controller, Window parent, TextManager text) {
		super(parent, text, "appkey.title", null, "appkey.set", "appkey.cancel");

		// Grid row counter: a label and its field share row y, and y is incremented only after the
		// field is placed, so the next pair starts on a new row.
		int y = 0;

		centerPanel = new GridBagPanel();
		UiHelper.set(centerPanel);
		add(centerPanel, BorderLayout.CENTER);

		JLabel label = new JLabel();
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setText(text.getString("appkey.newappkey"));
		GridBagConstraints gbc = GridBagPanel.makegbc(0, y, 1, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		centerPanel.gbl.setConstraints(label, gbc);
		UiHelper.add(label, centerPanel, font, true);

		newAppKey = new JPasswordField(16);
		newAppKey.setHorizontalAlignment(SwingConstants.LEFT);
		// Both fields get the same current key, so confirming without edits passes the match
		// check.
		newAppKey.setText(controller.getAppKey());
		newAppKey.setCaretPosition(0);
		newAppKey.addFocusListener(new AKFocusListener());
		// Starts with the whole key selected, so typing replaces it instead of appending to it.
		newAppKey.selectAll();

		gbc = GridBagPanel.makegbc(1, y++, 1, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		centerPanel.gbl.setConstraints(newAppKey, gbc);
		UiHelper.add(newAppKey, centerPanel, font, false);

		label = new JLabel();
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setText(text.getString("appkey.retypeappkey"));
		gbc = GridBagPanel.makegbc(0, y, 1, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		centerPanel.gbl.setConstraints(label, gbc);
		UiHelper.add(label, centerPanel, font, true);

		appKeyRetype = new JPasswordField(16);
		appKeyRetype.setHorizontalAlignment(SwingConstants.LEFT);
		appKeyRetype.setText(controller.getAppKey());
		appKeyRetype.setCaretPosition(0);
		appKeyRetype.addFocusListener(new AKFocusListener());

		gbc = GridBagPanel.makegbc(1, y++, 1, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		centerPanel.gbl.setConstraints(appKeyRetype, gbc);
		UiHelper.add(appKeyRetype, centerPanel, font, false);

		setResizable(false);
		pack();
	}

	/**
	 * Selects all text when a field gains focus, and collapses the selection to an empty one at
	 * position 0 when focus leaves, so only the focused field shows a highlight.
	 */
	private class AKFocusListener implements FocusListener {
		@Override
		public void focusGained(FocusEvent e) {
			((JPasswordField)e.getSource()).selectAll();
		}

		@Override
		public void focusLost(FocusEvent e) {
			((JPasswordField)e.getSource()).select(-1, 0);
		}
	}

	
	/**
	 * Focus is requested before the dialog becomes visible. The returned dialogRc is set to true
	 * here only on the accepted set-button path; cancelling leaves it untouched.
	 */
	public boolean showDialog(Component parent) {
		newAppKey.requestFocusInWindow();
		setLocationRelativeTo(parent);
		setVisible(true);	// this call will block
		return dialogRc;
	}

	public String getNewAppKey() {
		// Builds a new String from the field's char array on each call, which is why
		// actionPerformed can call it repeatedly.
		return new String(newAppKey.getPassword());
	}

	private String getAppKeyRetype() {
		return new String(appKeyRetype.getPassword());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o == okButton) {
			// The match check runs first, so a mismatch reports the mismatch message even when the
			// length is also wrong.
			if (getNewAppKey().equals(getAppKeyRetype())) {
				int appKeyLength = getNewAppKey().length();
				// An empty key and a 16-character key are accepted; any other length is rejected,
				// for example 15 or 17 characters.
				if(appKeyLength != 0 && appKeyLength != 16) {
					JOptionPane.showMessageDialog(this, textManager.getString("msg.appkeyisinvalid"), textManager.getString("msg.errtitle"), JOptionPane.ERROR_MESSAGE);
					newAppKey.requestFocusInWindow();
					newAppKey.setCaretPosition(0);
					newAppKey.selectAll();					
				} else {
					dialogRc	= true;
					setVisible(false);
				}
			} else {
				JOptionPane.showMessageDialog(this, textManager.getString("msg.newappkeydonotmatch"), textManager.getString("msg.errtitle"), JOptionPane.ERROR_MESSAGE);
				newAppKey.requestFocusInWindow();
				newAppKey.setCaretPosition(0);
				newAppKey.selectAll();
			}
		} else if (o == cancelButton) {
			// Cancel hides the dialog without setting dialogRc.
			setVisible(false);
		}
	}

}
