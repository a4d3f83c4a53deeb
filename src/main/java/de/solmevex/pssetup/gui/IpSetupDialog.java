/*
 * Collects a serial number, a password, and an IPv4 address, netmask and gateway, as labels and
 * fields in a two-column grid. The caller passes a serial number to prefill, calls showDialog, and
 * on a true result reads the values through the getters. OK closes the dialog only after
 * verifyInput passes; Cancel or the ESCAPE key close it without setting dialogRc.
 */
package de.solmevex.pssetup.gui;

import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.gui.IPv4TextField;
import de.solmevex.pscommon.gui.LimitedTextField;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.pssetup.IntusPSSetup;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class IpSetupDialog extends MyDialog {
	private static final long serialVersionUID = -5678864333941616983L;

	final JPanel centerPanel = new JPanel(true);
	private final JPasswordField pw;
	private final LimitedTextField serial_no;
	private final IPv4TextField ipv4_addr;
	private final IPv4TextField ipv4_netmask;
	private final IPv4TextField ipv4_gateway;

	public IpSetupDialog(Window parentWindow, TextManager textManager, String serialNo) {
		super(parentWindow, textManager, "ipsetup.title", "ipsetup.setconf", "ipsetup.set", "ipsetup.cancel");
		UiHelper.set(this.centerPanel);
		// Zero rows with two columns, so each label/field pair added in turn forms one row and the
		// order of the add calls fixes the layout.
		this.centerPanel.setLayout(new GridLayout(0, 2));
		this.add(this.centerPanel, "Center");
		JLabel labelSerialNo = new JLabel();
		labelSerialNo.setHorizontalAlignment(SwingConstants.LEFT);
		labelSerialNo.setText(textManager.getString("label.serialno"));
		UiHelper.add(labelSerialNo, this.centerPanel, font, true);
		this.serial_no = new LimitedTextField(20);
		this.serial_no.setHorizontalAlignment(SwingConstants.LEFT);
		UiHelper.add(this.serial_no, this.centerPanel, font, false);
		// Without a serial number the field starts empty and showDialog leaves the initial focus
		// alone.
		if(serialNo != null) {
			this.serial_no.setText(serialNo);
		}

		JLabel labelPW = new JLabel();
		labelPW.setHorizontalAlignment(SwingConstants.LEFT);
		labelPW.setText(textManager.getString("label.password"));
		UiHelper.add(labelPW, this.centerPanel, font, true);
		this.pw = new JPasswordField(10);
		this.pw.setHorizontalAlignment(SwingConstants.LEFT);
		UiHelper.add(this.pw, this.centerPanel, font, false);
		JLabel labelV4IpAddr = new JLabel();
		labelV4IpAddr.setHorizontalAlignment(SwingConstants.LEFT);
		labelV4IpAddr.setText(textManager.getString("label.ipv4_addr"));
		UiHelper.add(labelV4IpAddr, this.centerPanel, font, true);
		this.ipv4_addr = new IPv4TextField();
		this.ipv4_addr.setInputVerifier(this.ipv4_addr.getIpv4Verifier());
		this.ipv4_addr.setHorizontalAlignment(SwingConstants.LEFT);
		UiHelper.add(this.ipv4_addr, this.centerPanel, font, false);
		JLabel labelV4Netmask = new JLabel();
		labelV4Netmask.setHorizontalAlignment(SwingConstants.LEFT);
		labelV4Netmask.setText(textManager.getString("label.ipv4_netmask"));
		UiHelper.add(labelV4Netmask, this.centerPanel, font, true);
		this.ipv4_netmask = new IPv4TextField();
		this.ipv4_netmask.setInputVerifier(this.ipv4_netmask.getIpv4Verifier());
		this.ipv4_netmask.setHorizontalAlignment(SwingConstants.LEFT);
		UiHelper.add(this.ipv4_netmask, this.centerPanel, font, false);
		JLabel labelV4Gateway = new JLabel();
		labelV4Gateway.setHorizontalAlignment(SwingConstants.LEFT);
		labelV4Gateway.setText(textManager.getString("label.ipv4_gateway"));
		UiHelper.add(labelV4Gateway, this.centerPanel, font, true);
		this.ipv4_gateway = new IPv4TextField();
		this.ipv4_gateway.setInputVerifier(this.ipv4_gateway.getIpv4Verifier());
		this.ipv4_gateway.setHorizontalAlignment(SwingConstants.LEFT);
		UiHelper.add(this.ipv4_gateway, this.centerPanel, font, false);
		this.setResizable(false);
		this.pack();
		// ESCAPE anywhere in the dialog closes it like the cancel button
		this.getRootPane().registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * When the serial number field already holds text, focus starts on the password field. Returns
	 * dialogRc, which is true only after OK with input that passes verifyInput.
	 */
	public boolean showDialog(Component parent) {
		this.setLocationRelativeTo(parent);
		if(!this.serial_no.getText().isEmpty()) {
			this.pw.requestFocus();
		}

		this.setVisible(true);
		return this.dialogRc;
	}

	public String getSerialNo() {
		return this.serial_no.getText();
	}

	public char[] getPW() {
		return this.pw.getPassword();
	}

	/**
	 * The address, netmask and gateway getters all pass the field text through
	 * PSController.ipv4Trim before returning it.
	 */
	public String getIpv4Addr() {
		return PSController.ipv4Trim(this.ipv4_addr.getText());
	}

	public String getIpv4Netmask() {
		return PSController.ipv4Trim(this.ipv4_netmask.getText());
	}

	public String getIpv4Gateway() {
		return PSController.ipv4Trim(this.ipv4_gateway.getText());
	}

	private boolean verifyInput() {
		if(this.verifySerialNoInput() && this.ipv4_addr.verifyInput(false)) {
			if(!this.getIpv4Addr().equals("0.0.0.0")
				&& (!this.ipv4_netmask.verifyInput(false) || !this.ipv4_gateway.verifyInput(true))) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	private boolean verifySerialNoInput() {
		// Only emptiness is checked, so any non-empty text passes.
		boolean success = this.serial_no.getText().length() != 0;
		if(!success) {
			IntusPSSetup.getMainWindow().showError("msg.serialnoinvalid");
		}

		return success;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if(source == this.okButton) {
			if(this.verifyInput()) {
				this.dialogRc = true;
				this.setVisible(false);
			}
		} else if(source == this.cancelButton || source == this.getRootPane()) {
			this.setVisible(false);
		}

	}
}
