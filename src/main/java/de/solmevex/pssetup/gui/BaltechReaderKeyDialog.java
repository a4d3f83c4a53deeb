/*
 * Modal dialog for entering a reader key twice, with both fields pre-filled from the head unit's
 * current key. Clicking the set button requires the two entries to match and to pass
 * PSHeadUnitPanel.isReaderKeyValid before it sets dialogRc and hides the dialog. Otherwise it
 * shows an error and refocuses the first field. Callers use showDialog and then
 * getBaltechReaderKey to read the entry. A static overload turns a key string into a byte array by
 * passing its ASCII bytes to PSControllerTools.Hex2Bytes.
 */
package de.solmevex.pssetup.gui;

import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.PSControllerTools;
import de.solmevex.pscommon.tools.TextManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.UnsupportedEncodingException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

public class BaltechReaderKeyDialog extends MyDialog {

	private static final long serialVersionUID = 1642894559149031856L;
	
	final GridBagPanel centerPanel;

	private final JPasswordField newBaltechReaderKey;
	private final JPasswordField baltechReaderKeyRetype;

	public BaltechReaderKeyDialog(PSHeadUnit psHeadUnit, Window parent, TextManager text) {
		super(parent, text, "baltechreaderkey.title", null, "baltechreaderkey.set", "baltechreaderkey.cancel");

		int y = 0;

		// Read once and used for both fields, so accepting the unchanged value passes the match
		// check.
		String baltechReaderKey = psHeadUnit.getBaltechReaderKey();
		
		centerPanel = new GridBagPanel();
		UiHelper.set(centerPanel);
		add(centerPanel, BorderLayout.CENTER);

		JLabel label = new JLabel();
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setText(text.getString("baltechreaderkey.newbaltechreaderkey"));
		GridBagConstraints gbc = GridBagPanel.makegbc(0, y, 1, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		centerPanel.gbl.setConstraints(label, gbc);
		UiHelper.add(label, centerPanel, font, true);

		newBaltechReaderKey = new JPasswordField(16);
		newBaltechReaderKey.setHorizontalAlignment(SwingConstants.LEFT);
		newBaltechReaderKey.setText(baltechReaderKey);
		newBaltechReaderKey.setCaretPosition(0);
		newBaltechReaderKey.addFocusListener(new BRKFocusListener());
		// Starts with the whole key selected, so typing replaces it.
		newBaltechReaderKey.selectAll();

		gbc = GridBagPanel.makegbc(1, y++, 1, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		centerPanel.gbl.setConstraints(newBaltechReaderKey, gbc);
		UiHelper.add(newBaltechReaderKey, centerPanel, font, false);

		label = new JLabel();
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setText(text.getString("baltechreaderkey.retypebaltechreaderkey"));
		gbc = GridBagPanel.makegbc(0, y, 1, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		centerPanel.gbl.setConstraints(label, gbc);
		UiHelper.add(label, centerPanel, font, true);

		baltechReaderKeyRetype = new JPasswordField(16);
		baltechReaderKeyRetype.setHorizontalAlignment(SwingConstants.LEFT);
		baltechReaderKeyRetype.setText(baltechReaderKey);
		baltechReaderKeyRetype.setCaretPosition(0);
		baltechReaderKeyRetype.addFocusListener(new BRKFocusListener());

		gbc = GridBagPanel.makegbc(1, y++, 1, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		centerPanel.gbl.setConstraints(baltechReaderKeyRetype, gbc);
		UiHelper.add(baltechReaderKeyRetype, centerPanel, font, false);

		setResizable(false);
		pack();
	}

	/**
	 * Selects all text when a field gains focus, and collapses the selection to an empty one at
	 * position 0 when focus leaves.
	 */
	private class BRKFocusListener implements FocusListener {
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
	 * Requests focus on the first field before the blocking show. dialogRc is set true here only
	 * on the accepted set path.
	 */
	public boolean showDialog(Component parent) {
		newBaltechReaderKey.requestFocusInWindow();
		setLocationRelativeTo(parent);
		setVisible(true);	// this call will block
		return dialogRc;
	}

    /**
     * Public accessor that returns the first field's text, which is the entry the set-button
     * checks were applied to.
     */
    public String getBaltechReaderKey() {
    	return getNewBaltechReaderKey();
    }

    /**
     * Returns null for null input and also when either caught exception occurs, so callers must
     * handle null. Otherwise the result is whatever Hex2Bytes produces from the string's US-ASCII
     * bytes.
     */
    public static byte[] getBaltechReaderKey(String baltechReaderKeyAsString) {
    	byte[] baltechReaderKeyAsBytearray = null;
    	if(baltechReaderKeyAsString == null) return null;
    	try {
    		baltechReaderKeyAsBytearray = PSControllerTools.Hex2Bytes(baltechReaderKeyAsString.getBytes("US-ASCII"));
    	} catch(UnsupportedEncodingException ex) {
    	} catch(NumberFormatException ex) {
    	}
    	return baltechReaderKeyAsBytearray;
    }
    
	private String getNewBaltechReaderKey() {
		// Builds a new String from the field's char array on each call.
		return new String(newBaltechReaderKey.getPassword());
	}

	private String getBaltechReaderKeyRetype() {
		return new String(baltechReaderKeyRetype.getPassword());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if (o == okButton) {
			// The match check comes first, so a mismatch shows the mismatch message even if the
			// key would also fail validation.
			if (getNewBaltechReaderKey().equals(getBaltechReaderKeyRetype())) {
				// Validity rules live in PSHeadUnitPanel.isReaderKeyValid. On failure the dialog
				// stays open with the first field selected for re-entry.
				if(PSHeadUnitPanel.isReaderKeyValid(getNewBaltechReaderKey())){
					dialogRc	= true;
					setVisible(false);
				} else {
					JOptionPane.showMessageDialog(this, textManager.getString("msg.baltechreaderkeyisinvalid"), textManager.getString("msg.errtitle"), JOptionPane.ERROR_MESSAGE);
					newBaltechReaderKey.requestFocusInWindow();
					newBaltechReaderKey.setCaretPosition(0);
					newBaltechReaderKey.selectAll();
				}
			} else {
				JOptionPane.showMessageDialog(this, textManager.getString("msg.newbaltechreaderkeydonotmatch"), textManager.getString("msg.errtitle"), JOptionPane.ERROR_MESSAGE);
				newBaltechReaderKey.requestFocusInWindow();
				newBaltechReaderKey.setCaretPosition(0);
				newBaltechReaderKey.selectAll();
			}
		} else if (o == cancelButton) {
			// Cancel hides the dialog without setting dialogRc.
			setVisible(false);
		}
	}

}
