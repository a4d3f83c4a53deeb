/*
 * Collects a new OSDP secure channel base key for the head unit, either typed directly or derived
 * from a typed master key and the head unit's CUID. The constructor fills both password fields
 * with the current value and selects direct mode, and the radio buttons' item listener relabels
 * and clears the fields whenever the mode changes. actionPerformed accepts OK only when both
 * fields match and pass PSHeadUnitPanel.isOsdppdKeyValid. After that, getOsdppdScbk returns the
 * key for the selected mode, built from the first field's text through the static getOsdppdKey
 * parser.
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.UnsupportedEncodingException;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

public class OsdppdScbkDialog extends MyDialog implements ItemListener {
	final GridBagPanel centerPanel;
	private final static long serialVersionUID = 6856334143903337012L;
	private final JLabel newOsdppdKeyLabel;
	private final JPasswordField newOsdppdKey;
	private final JLabel osdppdKeyRetypeLabel;
	private final JPasswordField osdppdKeyRetype;
	private final JRadioButton scbkDirectButton;
	private final JRadioButton scbkFromMkButton;
	private final ButtonGroup scbkBgroup;
	/**
	 * CUID read at construction; getOsdppdKeyFromMk copies its first 8 bytes, so it needs at least
	 * that many.
	 */
	private final byte cuid[];

	public OsdppdScbkDialog(PSHeadUnit headUnit, Window parent,
			TextManager tm) {
		super(parent, tm, "osdppdscbk.title", null, "osdppdscbk.set",
				"osdppdscbk.cancel");

		/*
		 * Buffer the incoming scbk; it is shown as the initial value of both
		 * key fields.
		 */
		int gridy = 0;
		String osdppdScbk;
		osdppdScbk = headUnit.getOsdppdScbk();
		cuid = headUnit.getCUID();

		// Center panel
		centerPanel = new GridBagPanel();
		UiHelper.set(centerPanel);
		add(centerPanel, BorderLayout.CENTER);

		// New OSDP key
		newOsdppdKeyLabel = new JLabel();
		newOsdppdKeyLabel.setHorizontalAlignment(SwingConstants.LEFT);
		newOsdppdKeyLabel.setText(tm.getString("osdppdscbk.newosdppdscbk"));
		GridBagConstraints gbc = GridBagPanel.makegbc(0, gridy, 1, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		centerPanel.gbl.setConstraints(newOsdppdKeyLabel, gbc);
		UiHelper.add(newOsdppdKeyLabel, centerPanel, font, true);

		newOsdppdKey = new JPasswordField(16);
		newOsdppdKey.setHorizontalAlignment(SwingConstants.LEFT);
		newOsdppdKey.setText(osdppdScbk); // Use the buffer
		newOsdppdKey.setCaretPosition(0);
		// Each field gets its own listener, which selects all text on entry and clears the
		// selection on exit.
		newOsdppdKey.addFocusListener(new OSFocusListener());
		newOsdppdKey.selectAll();
		gbc = GridBagPanel.makegbc(1, gridy++, 1, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		centerPanel.gbl.setConstraints(newOsdppdKey, gbc);
		UiHelper.add(newOsdppdKey, centerPanel, font, false);

		// OSDP key retype
		osdppdKeyRetypeLabel = new JLabel();
		osdppdKeyRetypeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		osdppdKeyRetypeLabel.setText(tm
				.getString("osdppdscbk.retypeosdppdscbk"));
		gbc = GridBagPanel.makegbc(0, gridy, 1, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		centerPanel.gbl.setConstraints(osdppdKeyRetypeLabel, gbc);
		UiHelper.add(osdppdKeyRetypeLabel, centerPanel, font, true);

		osdppdKeyRetype = new JPasswordField(16);
		osdppdKeyRetype.setHorizontalAlignment(SwingConstants.LEFT);
		osdppdKeyRetype.setText(osdppdScbk); // Use the buffer
		osdppdKeyRetype.setCaretPosition(0);
		osdppdKeyRetype.addFocusListener(new OSFocusListener());
		gbc = GridBagPanel.makegbc(1, gridy++, 1, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		centerPanel.gbl.setConstraints(osdppdKeyRetype, gbc);
		UiHelper.add(osdppdKeyRetype, centerPanel, font, false);

		// RadioButtons to select derivation of SCBK
		scbkDirectButton = new JRadioButton();
		scbkDirectButton.setText(tm.getString("osdppdscbk.scbkdirect"));
		scbkDirectButton.addItemListener(this);
		gbc = GridBagPanel.makegbc(0, gridy, 1, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		centerPanel.gbl.setConstraints(scbkDirectButton, gbc);
		UiHelper.add(scbkDirectButton, centerPanel, font, true);

		scbkFromMkButton = new JRadioButton();
		scbkFromMkButton.setText(tm.getString("osdppdscbk.scbkfrommk"));
		scbkFromMkButton.addItemListener(this);
		gbc = GridBagPanel.makegbc(1, gridy++, 1, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		centerPanel.gbl.setConstraints(scbkFromMkButton, gbc);
		UiHelper.add(scbkFromMkButton, centerPanel, font, true);

		scbkBgroup = new ButtonGroup();
		scbkBgroup.add(scbkDirectButton);
		scbkBgroup.add(scbkFromMkButton);
		// Selecting the direct button fires itemStateChanged, which clears both fields.
		scbkBgroup.clearSelection();
		scbkDirectButton.setSelected(true);

		// These lines refill the fields emptied by the item event above; without them the dialog
		// would open with both fields empty.
		newOsdppdKey.setText(osdppdScbk);
		osdppdKeyRetype.setText(osdppdScbk);

		setResizable(false);
		pack();
	}

	public boolean showDialog(Component parent) {
		newOsdppdKey.requestFocusInWindow();
		setLocationRelativeTo(parent);
		setVisible(true);
		return dialogRc;
	}

	/**
	 * Reports which radio button is selected, so after the dialog closes a caller can tell which
	 * mode produced getOsdppdScbk's value.
	 */
	public boolean isScbkFromMk() {
		return scbkFromMkButton.isSelected();
	}

	/**
	 * Both branches read only the first field; the retype field is used just for the match check
	 * in actionPerformed.
	 */
	public String getOsdppdScbk() {
		if (scbkFromMkButton.isSelected()) {
			return getOsdppdKeyFromMk();
		} else {
			return getOsdppdKey();
		}
	}

	/**
	 * Turns text into key bytes according to its length. Text of up to OSDPPD_KEY_LENGTH
	 * characters is taken as ASCII and copied into a zero-filled array of exactly that length;
	 * longer text is parsed as hex digits by Hex2Bytes. Example: "abc" gives 0x61 0x62 0x63
	 * followed by zero bytes. Null input, and any caught encoding or number format exception, give
	 * null.
	 */
	public static byte[] getOsdppdKey(String scbk) {
		byte key[] = null;
		byte ascii[];
		if (scbk == null) {
			return null;
		}
		try {
			if (scbk.length() <= PSHeadUnit.OSDPPD_KEY_LENGTH) {
				// Expecting an ascii string
				try {
					ascii = scbk.getBytes("US-ASCII");
					// The encoded byte count is checked again so that the arraycopy cannot run
					// past the end of key.
					if (ascii.length <= PSHeadUnit.OSDPPD_KEY_LENGTH) {
						key = new byte[PSHeadUnit.OSDPPD_KEY_LENGTH];
						System.arraycopy(ascii, 0, key, 0, ascii.length);
					}
				} catch (UnsupportedEncodingException use) {
				}
			} else {
				// Expecting hex digits
				key = PSControllerTools.Hex2Bytes(scbk.getBytes("US-ASCII"));
			}
		} catch (UnsupportedEncodingException | NumberFormatException e) {
		}
		return key;
	}

	private String getOsdppdKey() {
		/*
		 * If dialog returned successfull, both fields can only contain valid
		 * ascii characters.
		 */
		try {
			// Renders the parsed key bytes as hex text, so a short ASCII key comes back as its
			// zero-padded bytes in hex.
			byte hex[] = PSControllerTools.Bytes2Hex(getOsdppdKey(getNewOsdppdKey()));
			if (hex == null) {
				return null;
			} else {
				return new String(hex, "US-ASCII");
			}
		} catch (UnsupportedEncodingException use) {
			return null;
		}
	}

	private String getOsdppdKeyFromMk() {
		/*
		 * If dialog returned successfull, both fields can only contain valid
		 * ascii characters.
		 */
		byte mk[], key[] = new byte[16];

		mk = getOsdppdKey(getNewOsdppdKey());
		// Diversification block: first 8 bytes of the CUID followed by their complement
		System.arraycopy(cuid, 0, key, 0, 8);
		for (int i = 0; i < 8; i++) {
			// Example: a CUID byte 0x12 at key[0] gives 0xED at key[8].
			key[i + 8] = (byte) ~key[i];
		}
		// The master key parsed from the first field and the block are passed to AesEncrypt, and
		// its string result is returned as the SCBK.
		return PSControllerTools.AesEncrypt(mk, key);
	}

	private String getNewOsdppdKey() {
		return new String(newOsdppdKey.getPassword());
	}

	private String getOsdppdKeyRetype() {
		return new String(osdppdKeyRetype.getPassword());
	}

	public void actionPerformed(ActionEvent ae) {
		Object ao = ae.getSource();
		if (ao == okButton) {
			// Check if both fields match
			if (getNewOsdppdKey().equals(getOsdppdKeyRetype())) {
				// Check for illegal characters
				if (!PSHeadUnitPanel.isOsdppdKeyValid(getNewOsdppdKey())) {
					JOptionPane.showMessageDialog(this,
							textManager.getString("msg.osdppdscbkisinvalid"),
							textManager.getString("msg.errtitle"),
							JOptionPane.ERROR_MESSAGE);
					// After either error message, focus returns to the first field with its text
					// selected, ready to be retyped.
					newOsdppdKey.requestFocusInWindow();
					newOsdppdKey.setCaretPosition(0);
					newOsdppdKey.selectAll();
				} else {
					dialogRc = true;
					setVisible(false);
				}
			} else {
				JOptionPane.showMessageDialog(this,
						textManager.getString("msg.newosdppdscbkdonotmatch"),
						textManager.getString("msg.errtitle"),
						JOptionPane.ERROR_MESSAGE);
				newOsdppdKey.requestFocusInWindow();
				newOsdppdKey.setCaretPosition(0);
				newOsdppdKey.selectAll();
			}
		} else if (ao == cancelButton) {
			// Cancel hides the dialog without setting dialogRc.
			setVisible(false);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent ie) {
		Object ao = ie.getSource();
		// Only SELECTED events are handled. The DESELECTED event that the other button in the
		// group also fires is ignored, so each switch relabels and clears the fields once.
		if (ao == scbkDirectButton && ie.getStateChange() == ItemEvent.SELECTED) {
			newOsdppdKeyLabel.setText(textManager.getString("osdppdscbk.newosdppdscbk"));
			osdppdKeyRetypeLabel.setText(textManager.getString("osdppdscbk.retypeosdppdscbk"));
			// Clearing both fields keeps text typed in one mode from being used in the other,
			// where the same text would be read as a different kind of key.
			newOsdppdKey.setText(null);
			osdppdKeyRetype.setText(null);
		} else if (ao == scbkFromMkButton
				&& ie.getStateChange() == ItemEvent.SELECTED) {
			newOsdppdKeyLabel.setText(textManager.getString("osdppdscbk.newosdppdmk"));
			osdppdKeyRetypeLabel.setText(textManager.getString("osdppdscbk.retypeosdppdmk"));
			newOsdppdKey.setText(null);
			osdppdKeyRetype.setText(null);
		}
	}

	private class OSFocusListener implements FocusListener {

		@Override
		public void focusGained(FocusEvent fe) {
			((JPasswordField) fe.getSource()).selectAll();
		}

		@Override
		public void focusLost(FocusEvent fe) {
			((JPasswordField) fe.getSource()).select(-1, 0);
		}
	}
}
