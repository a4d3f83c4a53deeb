/*
 * Lets the user edit up to six IPv4 and six IPv6 firewall rules. Each rule is an address with a
 * netmask or prefix, plus one checkbox for maintenance and one for data. The constructor lays all
 * rows out in one GridBag grid, fills them from the controller's current rules, and hides a
 * protocol's header and rows when the controller reports that protocol disabled. Pressing OK runs
 * verifyInput and closes the dialog with dialogRc set; a failing fwRulesValid check only adds a
 * warning. The caller then reads the rules through getV4FwRules and getV6FwRules, which rebuild
 * rule objects from whatever the fields hold at that moment.
 */
package de.solmevex.pssetup.gui;

import de.solmevex.pscommon.datatype.FwRule;
import de.solmevex.pscommon.datatype.IPv4FwRule;
import de.solmevex.pscommon.datatype.IPv6FwRule;
import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.IPv4TextField;
import de.solmevex.pscommon.gui.IPv6TextField;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.NumericTextField;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.pssetup.IntusPSSetup;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class FwSetupDialog extends MyDialog {
	private static final long serialVersionUID = -5678864333941616983L;

	private final PSController controller;
	/**
	 * One entry per editable IPv4 row. The length 6 fixes both how many grid rows are built and
	 * the size of the array getV4FwRules returns.
	 */
	private final FwSetupDialog.IPv4FwRuleGui[] v4fwRulesGui = new FwSetupDialog.IPv4FwRuleGui[6];
	/**
	 * Grid holding every header and rule row. Each component's constraints are set on its gbl
	 * layout before UiHelper.add places the component.
	 */
	final GridBagPanel centerPanel;
	/**
	 * One entry per editable IPv6 row, sized like the IPv4 array.
	 */
	private final FwSetupDialog.IPv6FwRuleGui[] v6fwRulesGui = new FwSetupDialog.IPv6FwRuleGui[6];

	public FwSetupDialog(PSController controller, Window parentWindow, TextManager textManager) {
		super(parentWindow, textManager, "fwsetup.title", "fwsetup.setconf", "fwsetup.set", "fwsetup.cancel");
		this.controller = controller;

		// Five spaces on both sides of each address header widen those columns beyond the label
		// text itself.
		String blanks = "     ";
		FontMetrics fontMetrics = this.label.getFontMetrics(font);
		// The width fits the widest dotted-quad text plus 15 px, and the height is the font height
		// plus 4. Every IPv4 field uses this as its minimum, maximum and preferred size, so it
		// keeps that exact size.
		Dimension fieldDim = new Dimension(fontMetrics.stringWidth("000.000.000.000") + 15, fontMetrics.getHeight() + 4);
		// Same sizing for the IPv6 address fields, measured on a full eight-group address.
		Dimension fieldDim6 = new Dimension(
			fontMetrics.stringWidth("0000:0000:0000:0000:0000:0000:0000:0000") + 15, fontMetrics.getHeight() + 4);
		// Grid cursor, where ypos is the row and xpos the column. The finished layout has the IPv4
		// header at row 0, IPv4 rules at rows 1-6, the IPv6 header at row 7 and IPv6 rules at rows
		// 8-13, each row using columns 0-3.
		int ypos = 0;
		int xpos = 0;
		this.centerPanel = new GridBagPanel();
		UiHelper.set(this.centerPanel);
		this.add(this.centerPanel, "Center");
		// Components of a disabled protocol are still created and added to the grid, but hidden,
		// so the row arrays are always fully populated.
		boolean isIpv4Enabled = controller.ipv4Enabled();
		JLabel labelV4IpAddr = new JLabel();
		labelV4IpAddr.setHorizontalAlignment(SwingConstants.LEFT);
		labelV4IpAddr.setText(blanks + textManager.getString("label.ipv4_addr") + blanks);
		GridBagConstraints cLabelV4IpAddr = GridBagPanel.makegbc(xpos++, ypos, 1, 1);
		cLabelV4IpAddr.fill = GridBagConstraints.BOTH;
		this.centerPanel.gbl.setConstraints(labelV4IpAddr, cLabelV4IpAddr);
		UiHelper.add(labelV4IpAddr, this.centerPanel, font, true);
		labelV4IpAddr.setVisible(isIpv4Enabled);
		JLabel labelV4Netmask = new JLabel();
		labelV4Netmask.setHorizontalAlignment(SwingConstants.LEFT);
		labelV4Netmask.setText(blanks + textManager.getString("label.ipv4_netmask") + blanks);
		GridBagConstraints cLabelV4Netmask = GridBagPanel.makegbc(xpos++, ypos, 1, 1);
		cLabelV4Netmask.fill = GridBagConstraints.BOTH;
		this.centerPanel.gbl.setConstraints(labelV4Netmask, cLabelV4Netmask);
		UiHelper.add(labelV4Netmask, this.centerPanel, font, true);
		labelV4Netmask.setVisible(isIpv4Enabled);
		JLabel labelFwMaintV4 = new JLabel();
		labelFwMaintV4.setHorizontalAlignment(SwingConstants.LEFT);
		labelFwMaintV4.setText(textManager.getString("label.fwmaint"));
		GridBagConstraints cLabelFwMaintV4 = GridBagPanel.makegbc(xpos++, ypos, 1, 1);
		cLabelFwMaintV4.fill = GridBagConstraints.BOTH;
		this.centerPanel.gbl.setConstraints(labelFwMaintV4, cLabelFwMaintV4);
		UiHelper.add(labelFwMaintV4, this.centerPanel, font, true);
		labelFwMaintV4.setVisible(isIpv4Enabled);
		JLabel labelFwDataV4 = new JLabel();
		labelFwDataV4.setHorizontalAlignment(SwingConstants.LEFT);
		labelFwDataV4.setText(textManager.getString("label.fwdata"));
		GridBagConstraints cLabelFwDataV4 = GridBagPanel.makegbc(xpos++, ypos, 1, 1);
		cLabelFwDataV4.fill = GridBagConstraints.BOTH;
		this.centerPanel.gbl.setConstraints(labelFwDataV4, cLabelFwDataV4);
		UiHelper.add(labelFwDataV4, this.centerPanel, font, true);
		labelFwDataV4.setVisible(isIpv4Enabled);
		// The array may be null or shorter than six; rows without a matching entry simply start
		// empty.
		IPv4FwRule[] v4Rules = controller.getIPv4FwRules();

		for(int i = 0; i < this.v4fwRulesGui.length; ++i) {
			// Row i shows the controller's i-th rule, or nothing when the array is null or too
			// short.
			IPv4FwRule fwRule = v4Rules != null && i < v4Rules.length ? v4Rules[i] : null;
			// A rule failing isValid is discarded, so its row starts blank instead of showing its
			// contents.
			if(fwRule != null && !fwRule.isValid()) {
				fwRule = null;
			}

			this.v4fwRulesGui[i] = new FwSetupDialog.IPv4FwRuleGui();
			xpos = 0;
			// Each rule takes the next grid row, so the first lands on row 1 under the header.
			++ypos;
			IPv4TextField v4IpAddr = this.v4fwRulesGui[i].ipv4_addr;
			IPv4TextField v4Netmask = this.v4fwRulesGui[i].ipv4_netmask;
			JCheckBox fwMaintV4 = this.v4fwRulesGui[i].enableMaint;
			JCheckBox fwDataV4 = this.v4fwRulesGui[i].enableData;
			// The field's own IPv4 verifier checks its text when focus tries to leave it.
			v4IpAddr.setInputVerifier(v4IpAddr.getIpv4Verifier());
			v4IpAddr.setHorizontalAlignment(SwingConstants.LEFT);
			v4IpAddr.setMinimumSize(fieldDim);
			v4IpAddr.setMaximumSize(fieldDim);
			v4IpAddr.setPreferredSize(fieldDim);
			GridBagConstraints cv4IpAddr = GridBagPanel.makegbc(xpos++, ypos, 1, 1);
			cv4IpAddr.fill = GridBagConstraints.BOTH;
			this.centerPanel.gbl.setConstraints(v4IpAddr, cv4IpAddr);
			UiHelper.add(v4IpAddr, this.centerPanel, font, false);
			if(fwRule != null) {
				v4IpAddr.setText(PSController.ipv4Trim(fwRule.getIpv4Addr()));
			}

			// Placing the caret at 0 keeps the beginning of the text in view when it is longer
			// than the field.
			v4IpAddr.setCaretPosition(0);
			v4IpAddr.setVisible(isIpv4Enabled);
			v4Netmask.setInputVerifier(v4Netmask.getIpv4Verifier());
			v4Netmask.setHorizontalAlignment(SwingConstants.LEFT);
			v4Netmask.setMinimumSize(fieldDim);
			v4Netmask.setMaximumSize(fieldDim);
			v4Netmask.setPreferredSize(fieldDim);
			GridBagConstraints cv4Netmask = GridBagPanel.makegbc(xpos++, ypos, 1, 1);
			cv4Netmask.fill = GridBagConstraints.BOTH;
			this.centerPanel.gbl.setConstraints(v4Netmask, cv4Netmask);
			UiHelper.add(v4Netmask, this.centerPanel, font, false);
			if(fwRule != null) {
				v4Netmask.setText(PSController.ipv4Trim(fwRule.getIpv4Netmask()));
			}

			v4Netmask.setCaretPosition(0);
			v4Netmask.setVisible(isIpv4Enabled);
			// SwingConstants.CENTER centers the checkbox under its header.
			fwMaintV4.setHorizontalAlignment(SwingConstants.CENTER);
			GridBagConstraints cFwMaintV4 = GridBagPanel.makegbc(xpos++, ypos, 1, 1);
			cFwMaintV4.fill = GridBagConstraints.BOTH;
			this.centerPanel.gbl.setConstraints(fwMaintV4, cFwMaintV4);
			UiHelper.add(fwMaintV4, this.centerPanel, font, false);
			if(fwRule != null) {
				fwMaintV4.setSelected(fwRule.isMaintEnabled());
			}

			fwMaintV4.setVisible(isIpv4Enabled);
			fwDataV4.setHorizontalAlignment(SwingConstants.CENTER);
			GridBagConstraints cFwDataV4 = GridBagPanel.makegbc(xpos++, ypos, 1, 1);
			cFwDataV4.fill = GridBagConstraints.BOTH;
			this.centerPanel.gbl.setConstraints(fwDataV4, cFwDataV4);
			UiHelper.add(fwDataV4, this.centerPanel, font, false);
			if(fwRule != null) {
				fwDataV4.setSelected(fwRule.isDataEnabled());
			}

			fwDataV4.setVisible(isIpv4Enabled);
		}

		// The IPv6 block continues from the last IPv4 row, so its header lands on row 7 whether or
		// not IPv4 is shown.
		boolean isIpv6Enabled = controller.ipv6Enabled();
		xpos = 0;
		++ypos;
		JLabel labelV6IpAddr = new JLabel();
		labelV6IpAddr.setHorizontalAlignment(SwingConstants.LEFT);
		labelV6IpAddr.setText(blanks + textManager.getString("label.ipv6_addr") + blanks);
		GridBagConstraints cLabelV6IpAddr = GridBagPanel.makegbc(xpos++, ypos, 1, 1);
		cLabelV6IpAddr.fill = GridBagConstraints.BOTH;
		this.centerPanel.gbl.setConstraints(labelV6IpAddr, cLabelV6IpAddr);
		UiHelper.add(labelV6IpAddr, this.centerPanel, font, true);
		labelV6IpAddr.setVisible(isIpv6Enabled);
		JLabel labelV6Prefix = new JLabel();
		labelV6Prefix.setHorizontalAlignment(SwingConstants.LEFT);
		labelV6Prefix.setText(blanks + textManager.getString("label.ipv6_prefix") + blanks);
		GridBagConstraints cLabelV6Prefix = GridBagPanel.makegbc(xpos++, ypos, 1, 1);
		cLabelV6Prefix.fill = GridBagConstraints.BOTH;
		this.centerPanel.gbl.setConstraints(labelV6Prefix, cLabelV6Prefix);
		UiHelper.add(labelV6Prefix, this.centerPanel, font, true);
		labelV6Prefix.setVisible(isIpv6Enabled);
		JLabel labelFwMaintV6 = new JLabel();
		labelFwMaintV6.setHorizontalAlignment(SwingConstants.LEFT);
		labelFwMaintV6.setText(textManager.getString("label.fwmaint"));
		GridBagConstraints cLabelFwMaintV6 = GridBagPanel.makegbc(xpos++, ypos, 1, 1);
		cLabelFwMaintV6.fill = GridBagConstraints.BOTH;
		this.centerPanel.gbl.setConstraints(labelFwMaintV6, cLabelFwMaintV6);
		UiHelper.add(labelFwMaintV6, this.centerPanel, font, true);
		labelFwMaintV6.setVisible(isIpv6Enabled);
		JLabel labelFwDataV6 = new JLabel();
		labelFwDataV6.setHorizontalAlignment(SwingConstants.LEFT);
		labelFwDataV6.setText(textManager.getString("label.fwdata"));
		GridBagConstraints cLabelFwDataV6 = GridBagPanel.makegbc(xpos++, ypos, 1, 1);
		cLabelFwDataV6.fill = GridBagConstraints.BOTH;
		this.centerPanel.gbl.setConstraints(labelFwDataV6, cLabelFwDataV6);
		UiHelper.add(labelFwDataV6, this.centerPanel, font, true);
		labelFwDataV6.setVisible(isIpv6Enabled);
		IPv6FwRule[] v6Rules = controller.getIPv6FwRules();

		for(int i = 0; i < this.v6fwRulesGui.length; ++i) {
			// Same selection as for IPv4: a missing or invalid rule leaves the row empty.
			IPv6FwRule fwRule = v6Rules != null && i < v6Rules.length ? v6Rules[i] : null;
			if(fwRule != null && !fwRule.isValid()) {
				fwRule = null;
			}

			this.v6fwRulesGui[i] = new FwSetupDialog.IPv6FwRuleGui();
			xpos = 0;
			++ypos;
			IPv6TextField v6IpAddr = this.v6fwRulesGui[i].ipv6_addr;
			NumericTextField v6Prefix = this.v6fwRulesGui[i].ipv6_prefix;
			JCheckBox fwMaintV6 = this.v6fwRulesGui[i].enableMaint;
			JCheckBox fwDataV6 = this.v6fwRulesGui[i].enableData;
			v6IpAddr.setInputVerifier(v6IpAddr.getIpv6Verifier());
			v6IpAddr.setHorizontalAlignment(SwingConstants.LEFT);
			v6IpAddr.setMinimumSize(fieldDim6);
			v6IpAddr.setMaximumSize(fieldDim6);
			v6IpAddr.setPreferredSize(fieldDim6);
			GridBagConstraints cv6IpAddr = GridBagPanel.makegbc(xpos++, ypos, 1, 1);
			cv6IpAddr.fill = GridBagConstraints.BOTH;
			this.centerPanel.gbl.setConstraints(v6IpAddr, cv6IpAddr);
			UiHelper.add(v6IpAddr, this.centerPanel, font, false);
			if(fwRule != null) {
				v6IpAddr.setText(PSController.ipv6Trim(fwRule.getIpv6Addr()));
			}

			v6IpAddr.setCaretPosition(0);
			v6IpAddr.setVisible(isIpv6Enabled);
			// 128 is the bound given to the numeric verifier, matching the bit length of an IPv6
			// address.
			v6Prefix.setInputVerifier(v6Prefix.getNumericVerifier(128));
			v6Prefix.setHorizontalAlignment(SwingConstants.LEFT);
			// The prefix field takes its fixed size from getMaxDimension rather than from the font
			// metrics used for the address fields.
			v6Prefix.setMinimumSize(v6Prefix.getMaxDimension());
			v6Prefix.setMaximumSize(v6Prefix.getMaxDimension());
			v6Prefix.setPreferredSize(v6Prefix.getMaxDimension());
			GridBagConstraints cv6Prefix = GridBagPanel.makegbc(xpos++, ypos, 1, 1);
			cv6Prefix.fill = GridBagConstraints.BOTH;
			this.centerPanel.gbl.setConstraints(v6Prefix, cv6Prefix);
			UiHelper.add(v6Prefix, this.centerPanel, font, false);
			if(fwRule != null) {
				// The stored int prefix is turned into text and passed through the verifier's
				// formatVal, so it is shown in the verifier's format.
				v6Prefix.setText(v6Prefix.getVerifier().formatVal(Integer.toString(fwRule.getIpv6Prefix())));
			}

			v6Prefix.setCaretPosition(0);
			v6Prefix.setVisible(isIpv6Enabled);
			fwMaintV6.setHorizontalAlignment(SwingConstants.CENTER);
			GridBagConstraints cFwMaintV6 = GridBagPanel.makegbc(xpos++, ypos, 1, 1);
			cFwMaintV6.fill = GridBagConstraints.BOTH;
			this.centerPanel.gbl.setConstraints(fwMaintV6, cFwMaintV6);
			UiHelper.add(fwMaintV6, this.centerPanel, font, false);
			if(fwRule != null) {
				fwMaintV6.setSelected(fwRule.isMaintEnabled());
			}

			fwMaintV6.setVisible(isIpv6Enabled);
			fwDataV6.setHorizontalAlignment(SwingConstants.CENTER);
			GridBagConstraints cFwDataV6 = GridBagPanel.makegbc(xpos++, ypos, 1, 1);
			cFwDataV6.fill = GridBagConstraints.BOTH;
			this.centerPanel.gbl.setConstraints(fwDataV6, cFwDataV6);
			UiHelper.add(fwDataV6, this.centerPanel, font, false);
			if(fwRule != null) {
				fwDataV6.setSelected(fwRule.isDataEnabled());
			}

			fwDataV6.setVisible(isIpv6Enabled);
		}

		// pack sizes the dialog once from the finished grid; since it cannot be resized
		// afterwards, that size stays.
		this.setResizable(false);
		this.pack();
	}

	/**
	 * Shows the dialog next to parent and returns dialogRc, which actionPerformed sets true only
	 * after OK with input that passes verifyInput. Reading it right after setVisible(true) relies
	 * on that call returning only once the dialog is hidden.
	 */
	public boolean showDialog(Component parent) {
		this.setLocationRelativeTo(parent);
		this.setVisible(true);
		return this.dialogRc;
	}

	/**
	 * Builds rules from the current field contents, keeping only rows with a non-empty address and
	 * at least one box ticked, packed to the front of a six-slot array with unused slots left
	 * null. Example: row 0 and row 2 filled with a box ticked, row 1 empty, gives [rule0, rule2,
	 * null, null, null, null]. Field contents are not verified here; that happens in verifyInput.
	 */
	public IPv4FwRule[] getV4FwRules() {
		int count = 0;
		IPv4FwRule[] v4FwRules = new IPv4FwRule[this.v4fwRulesGui.length];

		for(int i = 0; i < v4FwRules.length; ++i) {
			FwSetupDialog.IPv4FwRuleGui gui = this.v4fwRulesGui[i];
			IPv4TextField v4IpAddr = gui.ipv4_addr;
			IPv4TextField v4Netmask = gui.ipv4_netmask;
			String ipAddr = v4IpAddr.getText().trim();
			String netmask = v4Netmask.getText().trim();
			boolean maintenanceIsAllowed = gui.enableMaint.isSelected();
			boolean dataIsAllowed = gui.enableData.isSelected();
			// A row with an address but neither box ticked is dropped just like an empty row.
			if(!ipAddr.equals("") && (maintenanceIsAllowed || dataIsAllowed)) {
				v4FwRules[count++] = new IPv4FwRule(PSController.ipv4Trim(ipAddr), PSController.ipv4Trim(netmask),
					maintenanceIsAllowed, dataIsAllowed);
			}
		}

		return v4FwRules;
	}

	/**
	 * Same packing as getV4FwRules, but the prefix goes into the rule as its trimmed text rather
	 * than as a number.
	 */
	public IPv6FwRule[] getV6FwRules() {
		int count = 0;
		IPv6FwRule[] v6FwRules = new IPv6FwRule[this.v6fwRulesGui.length];

		for(int i = 0; i < v6FwRules.length; ++i) {
			FwSetupDialog.IPv6FwRuleGui gui = this.v6fwRulesGui[i];
			IPv6TextField v6IpAddr = gui.ipv6_addr;
			NumericTextField v6Prefix = gui.ipv6_prefix;
			String ipAddr = v6IpAddr.getText().trim();
			String prefix = v6Prefix.getText().trim();
			boolean maintenanceIsAllowed = gui.enableMaint.isSelected();
			boolean dataIsAllowed = gui.enableData.isSelected();
			if(!ipAddr.equals("") && (maintenanceIsAllowed || dataIsAllowed)) {
				v6FwRules[count++] = new IPv6FwRule(PSController.ipv6Trim(ipAddr), prefix, maintenanceIsAllowed, dataIsAllowed);
			}
		}

		return v6FwRules;
	}

	/**
	 * True if the rules of at least one enabled protocol pass FwRule.fwMaintValid; with both
	 * protocols disabled the result is false. The rule arrays are rebuilt from the fields, so the
	 * check reflects edits that have not been returned to the caller yet.
	 */
	public boolean fwRulesValid() {
		boolean valid = false;
		if(this.controller.ipv4Enabled()) {
			valid = valid || FwRule.fwMaintValid(this.getV4FwRules());
		}

		if(this.controller.ipv6Enabled()) {
			valid = valid || FwRule.fwMaintValid(this.getV6FwRules());
		}

		return valid;
	}

	/**
	 * Runs the field verifiers row by row and stops at the first failure. The address is checked
	 * with verifyInput(true), and the netmask or prefix with verifyInput(false) only when the
	 * address is non-empty, so a row with a blank address passes whatever its second field holds.
	 * Rows of a disabled protocol are skipped entirely.
	 */
	private boolean verifyInput() {
		if(this.controller.ipv4Enabled()) {
			for(int i = 0; i < this.v4fwRulesGui.length; ++i) {
				FwSetupDialog.IPv4FwRuleGui gui = this.v4fwRulesGui[i];
				IPv4TextField v4IpAddr = gui.ipv4_addr;
				if(!v4IpAddr.verifyInput(true)) {
					return false;
				}

				if(!v4IpAddr.getText().trim().equals("") && !gui.ipv4_netmask.verifyInput(false)) {
					return false;
				}
			}
		}

		if(this.controller.ipv6Enabled()) {
			for(int i = 0; i < this.v6fwRulesGui.length; ++i) {
				FwSetupDialog.IPv6FwRuleGui gui = this.v6fwRulesGui[i];
				IPv6TextField v6IpAddr = gui.ipv6_addr;
				if(!v6IpAddr.verifyInput(true)) {
					return false;
				}

				if(!v6IpAddr.getText().trim().equals("") && !gui.ipv6_prefix.verifyInput(false)) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// Input that fails verifyInput shows an error and leaves the dialog open. Input that
		// passes closes the dialog even when fwRulesValid fails; in that case only a warning is
		// shown first.
		if(source == this.okButton) {
			if(this.verifyInput()) {
				if(!this.fwRulesValid()) {
					IntusPSSetup.getMainWindow().showWarning("msg.fwneedmaint");
				}

				this.dialogRc = true;
				this.setVisible(false);
			} else {
				IntusPSSetup.getMainWindow().showError("msg.fwruleinvalid");
			}
		} else if(source == this.cancelButton) {
			this.setVisible(false);
		}

	}

	/**
	 * The four components of one IPv6 row; the constructor places them in the grid and the getters
	 * and verifyInput read them back.
	 */
	private class IPv6FwRuleGui {
		protected IPv6TextField ipv6_addr = new IPv6TextField();
		protected NumericTextField ipv6_prefix = new NumericTextField(3, true);
		protected JCheckBox enableMaint = new JCheckBox();
		protected JCheckBox enableData = new JCheckBox();

		IPv6FwRuleGui() {
		}
	}

	/**
	 * The four components of one IPv4 row, with a netmask field where the IPv6 row has its prefix.
	 */
	private class IPv4FwRuleGui {
		protected IPv4TextField ipv4_addr = new IPv4TextField();
		protected IPv4TextField ipv4_netmask = new IPv4TextField();
		protected JCheckBox enableMaint = new JCheckBox();
		protected JCheckBox enableData = new JCheckBox();

		IPv4FwRuleGui() {
		}
	}
}
