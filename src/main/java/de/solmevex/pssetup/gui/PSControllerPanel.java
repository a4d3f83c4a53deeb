/*
 * Shows one controller's settings in a two-column form and lets the user edit them. The form sits
 * above an HTML status page built from the device's info lines. The constructor lays out every row
 * once. setController binds a PSController and hides the form. exchangeData(false, …) copies
 * controller values into the fields, refreshes the status and then calls updateGui to set
 * visibility and editability; exchangeData(true, …) writes the fields back, but only while the
 * controller is editing. Combo and checkbox changes go through itemStateChanged, which pushes some
 * values into the controller at once, and buttons open dialogs whose confirmed results are stored
 * on the controller.
 */
package de.solmevex.pssetup.gui;

import de.solmevex.pscommon.datatype.FwRule;
import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.gui.IPv4TextField;
import de.solmevex.pscommon.gui.IPv6TextField;
import de.solmevex.pscommon.gui.LimitedTextField;
import de.solmevex.pscommon.gui.NumericTextField;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.PSControllerTools;
import de.solmevex.pscommon.tools.PSTool;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.pssetup.IntusPSSetup;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Registers itself as ItemListener on its combos and checkboxes. actionPerformed sorts button
 * clicks by comparing the event source and passes anything unknown to the base panel.
 */
public class PSControllerPanel extends SetupBasePanel implements ItemListener {

	private static final long	serialVersionUID	= -8042066684653096960L;

	/**
	 * Order matters: the selected index is what setIPMode receives and what getIPMode is parsed
	 * back into. These static arrays call IntusPSSetup.getTextManager() when the class loads, so
	 * the text manager must exist before this class is first used.
	 */
	private static final String[] IP_MODE = {
		IntusPSSetup.getTextManager().getString("ip_mode.v46"),
		IntusPSSetup.getTextManager().getString("ip_mode.v4"),
		IntusPSSetup.getTextManager().getString("ip_mode.v6")};

	/**
	 * Index 2, the entry keyed ipv6_mode.fixed, is the only mode that makes the IPv6 address,
	 * prefix and gateway fields editable and is stored back in exchangeData.
	 */
	private static final String[] IPV6_MODE = {
		IntusPSSetup.getTextManager().getString("ipv6_mode.radv"),
		IntusPSSetup.getTextManager().getString("ipv6_mode.dhcp"),
		IntusPSSetup.getTextManager().getString("ipv6_mode.fixed")};

	/**
	 * Initial model for eth_link; the real list is put in each time exchangeData loads a
	 * controller.
	 */
	private static final String[] ETH_LINKS_EMPTY = {};

	/**
	 * Seven link choices, used when isControllerIII() is true. The controller keeps the link as
	 * index plus one, so autonegotiation is stored as "1".
	 */
	private static final String[] ETH_LINKS_V3 = {
		IntusPSSetup.getTextManager().getString("eth_link.autoneg"),
		IntusPSSetup.getTextManager().getString("eth_link.10half"),
		IntusPSSetup.getTextManager().getString("eth_link.10full"),
		IntusPSSetup.getTextManager().getString("eth_link.100half"),
		IntusPSSetup.getTextManager().getString("eth_link.100full"),
		IntusPSSetup.getTextManager().getString("eth_link.1000half"),
		IntusPSSetup.getTextManager().getString("eth_link.1000full")};

	/**
	 * Same order as ETH_LINKS_V3 minus the two gigabit entries, so stored values 1 to 5 mean the
	 * same thing in both lists.
	 */
	private static final String[] ETH_LINKS_V4 = {
		IntusPSSetup.getTextManager().getString("eth_link.autoneg"),
		IntusPSSetup.getTextManager().getString("eth_link.10half"),
		IntusPSSetup.getTextManager().getString("eth_link.10full"),
		IntusPSSetup.getTextManager().getString("eth_link.100half"),
		IntusPSSetup.getTextManager().getString("eth_link.100full")};

	/**
	 * Index 1 (the db_interface.file entry) is the choice that shows the database password button.
	 */
	private static final String[] DB_INTERFACE = {
		IntusPSSetup.getTextManager().getString("db_interface.socket"),
		IntusPSSetup.getTextManager().getString("db_interface.file")};

	private final JLabel annotationLabel;
	private final LimitedTextField annotation;

	private final JLabel dbInterfaceLabel;
	private final JComboBox<String> dbInterface;
	private final JButton dbPasswordButton;

	private final JLabel ipModeLabel;
	private final JComboBox<String> ipMode;

	// IPv4 fields
	private final JCheckBox isDhcpV4Enabled;
	private final JLabel ipv4_addrLabel;
	private final IPv4TextField ipv4_addr;
	private final JLabel ipv4_netmaskLabel;
	private final IPv4TextField ipv4_netmask;
	private final JLabel ipv4_gatewayLabel;
	private final IPv4TextField ipv4_gateway;
	/**
	 * Blank label spanning the full grid width as a spacer; it is shown only when both IPv4 and
	 * IPv6 are active.
	 */
	private final JLabel sep1;

	// IPv6 fields
	private final JLabel ipv6_modeLabel;
	private final JComboBox<String> ipv6_mode;
	private final JLabel ipv6_addrLabel;
	private final IPv6TextField ipv6_addr;
	private final JLabel ipv6_prefixLabel;
	private final NumericTextField ipv6_prefix;
	private final JLabel ipv6_gatewayLabel;
	private final IPv6TextField ipv6_gateway;
	/**
	 * Spacer between the IPv6 block and the firewall row; it follows the overall visibility flag
	 * rather than the IPv6 mode.
	 */
	private final JLabel sep2;

	// Firewall fields
	private final JCheckBox enableFw;
	/**
	 * Opens FwSetupDialog. It is shown and enabled only while enableFw is checked.
	 */
	private final JButton fwRulesButton;
	private final JLabel sep3;

	private final JLabel eth_linkLabel;
	private final JComboBox<String> eth_link;
	private final JLabel sep4;

	private final JButton appKeyButton;
	private final JLabel sep5;

	private final JButton passwordButton;
	private final JLabel sep6;

	private final JLabel logfileSizeLabel;
	private final NumericTextField logfileSize;
	private final JButton logfilterButton;
	private final JLabel sep7;

	private final JLabel timezoneLabel;
	private final LimitedTextField timezone;

	/**
	 * Each form row puts a label at column 0 without advancing gbc_y and its field at column 1
	 * with gbc_y++, so the pair shares a grid row. Rows with a single widget advance gbc_y on
	 * their own. addHead must run first and addTail last so the base panel's header and trailer
	 * frame these rows.
	 */
	public PSControllerPanel(TextManager t, MainWindow m) {
		super(t, m, 2);
		addHead();

		// This 12-point font is used both to measure the address fields and to style every
		// component added below.
		Font f = title.getFont().deriveFont(12.0f);
		FontMetrics fm = title.getFontMetrics(f);
		// The IPv4 field width is the width of the widest dotted-quad text plus 15 pixels. Its
		// height is the font height plus 4, so a full address fits without scrolling.
		Dimension txtDim = new Dimension(
				fm.stringWidth("000.000.000.000") + 15, fm.getHeight() + 4); // IPv4 default size
		// Sized for the uncompressed form of eight four-digit hex groups, the longest IPv6 text
		// the field should have to show.
		Dimension txtDim6 = new Dimension(
				fm.stringWidth("0000:0000:0000:0000:0000:0000:0000:0000") + 15,
				fm.getHeight() + 4); // IPv6 default size

		annotationLabel = new JLabel();
		annotationLabel.setHorizontalAlignment(SwingConstants.LEFT);
		annotationLabel.setText(t.getString("label.annotation"));
		GridBagConstraints gbc = makegbc(0, gbc_y, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(annotationLabel, gbc);
		UiHelper.add(annotationLabel, this, f, true);
		annotation = new LimitedTextField(64);
		annotation.setHorizontalAlignment(SwingConstants.LEFT);
		gbc = makegbc(1, gbc_y++, 1, 1);
		gbc.weightx = 100;
		gbc.fill = GridBagConstraints.HORIZONTAL;
	        gbl.setConstraints(annotation, gbc);
		UiHelper.add(annotation, this, f, false);

		dbInterfaceLabel = new JLabel();
		dbInterfaceLabel.setHorizontalAlignment(SwingConstants.LEFT);
		dbInterfaceLabel.setText(t.getString("label.db_interface"));
		gbc = makegbc(0, gbc_y, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(dbInterfaceLabel, gbc);
		UiHelper.add(dbInterfaceLabel, this, f, true);
		dbInterface = new JComboBox<>(DB_INTERFACE);
		dbInterface.addItemListener(this);
		gbc = makegbc(1, gbc_y++, 1, 1);
		gbc.weightx = 100;
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(dbInterface, gbc);
		UiHelper.add(dbInterface, this, f, false);
		// The button gets its own row under the combo in column 1. Its visibility is recomputed
		// from the combo index in exchangeData, setGuiVisible and itemStateChanged.
		dbPasswordButton = new JButton(t.getString("button.enter_dbpassword"));
		gbc = makegbc(1, gbc_y++, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(dbPasswordButton, gbc);
		UiHelper.addButton(dbPasswordButton, this, this, f);

		ipModeLabel = new JLabel();
		ipModeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		ipModeLabel.setText(t.getString("label.ip_mode"));
		gbc = makegbc(0, gbc_y, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(ipModeLabel, gbc);
		UiHelper.add(ipModeLabel, this, f, true);
		ipMode = new JComboBox<>(IP_MODE);
		ipMode.addItemListener(this);
		gbc = makegbc(1, gbc_y++, 1, 1);
		gbc.weightx = 100;
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(ipMode, gbc);
		UiHelper.add(ipMode, this, f, false);

		// Created disabled; updateGui enables it only in edit mode. While checked, the three IPv4
		// fields below become read-only.
		isDhcpV4Enabled = new JCheckBox(t.getString("checkbox.dhcp_enabled"));
		isDhcpV4Enabled.setHorizontalAlignment(SwingConstants.LEFT);
		isDhcpV4Enabled.setEnabled(false);
		isDhcpV4Enabled.addItemListener(this);
		gbc = makegbc(0, gbc_y++, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(isDhcpV4Enabled, gbc);
		UiHelper.add(isDhcpV4Enabled, this, f, false);
		ipv4_addrLabel = new JLabel();
		ipv4_addrLabel.setHorizontalAlignment(SwingConstants.LEFT);
		ipv4_addrLabel.setText(t.getString("label.ipv4_addr"));
		gbc = makegbc(0, gbc_y, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(ipv4_addrLabel, gbc);
		UiHelper.add(ipv4_addrLabel, this, f, true);
		ipv4_addr = new IPv4TextField();
		// Each IPv4 field verifies itself through the verifier it supplies, and verifyInput later
		// calls the field's verifyInput directly.
		ipv4_addr.setInputVerifier(ipv4_addr.getIpv4Verifier());
		ipv4_addr.setHorizontalAlignment(SwingConstants.LEFT);
		ipv4_addr.setMinimumSize(txtDim);
		ipv4_addr.setPreferredSize(txtDim);
		gbc = makegbc(1, gbc_y++, 1, 1);
		gbc.weightx = 100;
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(ipv4_addr, gbc);
		UiHelper.add(ipv4_addr, this, f, false);
		ipv4_netmaskLabel = new JLabel();
		ipv4_netmaskLabel.setHorizontalAlignment(SwingConstants.LEFT);
		ipv4_netmaskLabel.setText(t.getString("label.ipv4_netmask"));
		gbc = makegbc(0, gbc_y, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(ipv4_netmaskLabel, gbc);
		UiHelper.add(ipv4_netmaskLabel, this, f, true);
		ipv4_netmask = new IPv4TextField();
		ipv4_netmask.setInputVerifier(ipv4_netmask.getIpv4Verifier());
		ipv4_netmask.setHorizontalAlignment(SwingConstants.LEFT);
		ipv4_netmask.setMinimumSize(txtDim);
		ipv4_netmask.setPreferredSize(txtDim);
		gbc = makegbc(1, gbc_y++, 1, 1);
		gbc.weightx = 100;
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(ipv4_netmask, gbc);
		UiHelper.add(ipv4_netmask, this, f, false);
		ipv4_gatewayLabel = new JLabel();
		ipv4_gatewayLabel.setHorizontalAlignment(SwingConstants.LEFT);
		ipv4_gatewayLabel.setText(t.getString("label.ipv4_gateway"));
		gbc = makegbc(0, gbc_y, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(ipv4_gatewayLabel, gbc);
		UiHelper.add(ipv4_gatewayLabel, this, f, true);
		ipv4_gateway = new IPv4TextField();
		ipv4_gateway.setInputVerifier(ipv4_gateway.getIpv4Verifier());
		ipv4_gateway.setHorizontalAlignment(SwingConstants.LEFT);
		ipv4_gateway.setMinimumSize(txtDim);
		ipv4_gateway.setPreferredSize(txtDim);
		gbc = makegbc(1, gbc_y++, 1, 1);
		gbc.weightx = 100;
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(ipv4_gateway, gbc);
		UiHelper.add(ipv4_gateway, this, f, false);

		sep1 = new JLabel();
		sep1.setHorizontalAlignment(SwingConstants.CENTER);
		sep1.setText(" ");
		// Spacer rows span gbc_max_width columns and fill horizontally, so they act as blank lines
		// across the whole form.
		gbc = makegbc(0, gbc_y++, gbc_max_width, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
	        gbl.setConstraints(sep1, gbc);
		UiHelper.add(sep1, this, f, true);

		ipv6_modeLabel = new JLabel();
		ipv6_modeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		ipv6_modeLabel.setText(t.getString("label.ipv6_mode"));
		gbc = makegbc(0, gbc_y, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(ipv6_modeLabel, gbc);
		UiHelper.add(ipv6_modeLabel, this, f, true);
		ipv6_mode = new JComboBox<>(IPV6_MODE);
		ipv6_mode.addItemListener(this);
		gbc = makegbc(1, gbc_y++, 1, 1);
		gbc.weightx = 100;
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(ipv6_mode, gbc);
		UiHelper.add(ipv6_mode, this, f, false);
		ipv6_addrLabel = new JLabel();
		ipv6_addrLabel.setHorizontalAlignment(SwingConstants.LEFT);
		ipv6_addrLabel.setText(t.getString("label.ipv6_addr"));
		gbc = makegbc(0, gbc_y, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(ipv6_addrLabel, gbc);
		UiHelper.add(ipv6_addrLabel, this, f, true);
		ipv6_addr = new IPv6TextField();
		ipv6_addr.setInputVerifier(ipv6_addr.getIpv6Verifier());
		ipv6_addr.setHorizontalAlignment(SwingConstants.LEFT);
		ipv6_addr.setMinimumSize(txtDim6);
		ipv6_addr.setPreferredSize(txtDim6);
		gbc = makegbc(1, gbc_y++, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(ipv6_addr, gbc);
		UiHelper.add(ipv6_addr, this, f, false);
		ipv6_prefixLabel = new JLabel();
		ipv6_prefixLabel.setHorizontalAlignment(SwingConstants.LEFT);
		ipv6_prefixLabel.setText(t.getString("label.ipv6_prefix"));
		gbc = makegbc(0, gbc_y, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(ipv6_prefixLabel, gbc);
		UiHelper.add(ipv6_prefixLabel, this, f, true);
		// The prefix length is limited to three digits and a verifier maximum of 128, the bit
		// length of an IPv6 address.
		ipv6_prefix = new NumericTextField(3);
		ipv6_prefix.setInputVerifier(ipv6_prefix.getNumericVerifier(128));
		ipv6_prefix.setHorizontalAlignment(SwingConstants.LEFT);
		// Minimum and preferred size both come from the field's own maximum dimension, so the
		// narrow field keeps its size when the grid grows.
		ipv6_prefix.setMinimumSize(ipv6_prefix.getMaxDimension());
		ipv6_prefix.setPreferredSize(ipv6_prefix.getMaxDimension());
		gbc = makegbc(1, gbc_y++, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(ipv6_prefix, gbc);
		UiHelper.add(ipv6_prefix, this, f, false);
		ipv6_gatewayLabel = new JLabel();
		ipv6_gatewayLabel.setHorizontalAlignment(SwingConstants.LEFT);
		ipv6_gatewayLabel.setText(t.getString("label.ipv6_gateway"));
		gbc = makegbc(0, gbc_y, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(ipv6_gatewayLabel, gbc);
		UiHelper.add(ipv6_gatewayLabel, this, f, true);
		ipv6_gateway = new IPv6TextField();
		ipv6_gateway.setInputVerifier(ipv6_gateway.getIpv6Verifier());
		ipv6_gateway.setHorizontalAlignment(SwingConstants.LEFT);
		ipv6_gateway.setMinimumSize(txtDim6);
		ipv6_gateway.setPreferredSize(txtDim6);
		gbc = makegbc(1, gbc_y++, 1, 1);
		gbc.weightx = 100;
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(ipv6_gateway, gbc);
		UiHelper.add(ipv6_gateway, this, f, false);

		sep2 = new JLabel();
		sep2.setHorizontalAlignment(SwingConstants.CENTER);
		sep2.setText(" ");
		gbc = makegbc(0, gbc_y++, gbc_max_width, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
	        gbl.setConstraints(sep2, gbc);
		UiHelper.add(sep2, this, f, true);

		// The firewall checkbox and its rules button share one row. The checkbox starts disabled
		// until updateGui sees edit mode.
		enableFw = new JCheckBox(t.getString("checkbox.enablefw"));
		enableFw.setHorizontalAlignment(SwingConstants.LEFT);
		enableFw.setEnabled(false);
		enableFw.addItemListener(this);
		gbc = makegbc(0, gbc_y, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(enableFw, gbc);
		UiHelper.add(enableFw, this, f, false);
		fwRulesButton = new JButton(t.getString("button.setfwrules"));
		gbc = makegbc(1, gbc_y++, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(fwRulesButton, gbc);
		UiHelper.addButton(fwRulesButton, this, this, f);

		sep3 = new JLabel();
		sep3.setHorizontalAlignment(SwingConstants.CENTER);
		sep3.setText(" ");
		gbc = makegbc(0, gbc_y++, gbc_max_width, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
	        gbl.setConstraints(sep3, gbc);
		UiHelper.add(sep3, this, f, true);

		eth_linkLabel = new JLabel();
		eth_linkLabel.setHorizontalAlignment(SwingConstants.LEFT);
		eth_linkLabel.setText(t.getString("label.eth_link"));
		gbc = makegbc(0, gbc_y, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(eth_linkLabel, gbc);
		UiHelper.add(eth_linkLabel, this, f, true);
		// Filled later from ETH_LINKS_V3 or ETH_LINKS_V4 depending on the controller; no item
		// listener is attached, so refilling it triggers no handler here.
		eth_link = new JComboBox<>(ETH_LINKS_EMPTY);
		gbc = makegbc(1, gbc_y++, 1, 1);
		gbc.weightx = 100;
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(eth_link, gbc);
		UiHelper.add(eth_link, this, f, false);

		sep4 = new JLabel();
		sep4.setHorizontalAlignment(SwingConstants.CENTER);
		sep4.setText(" ");
		gbc = makegbc(0, gbc_y++, gbc_max_width, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
	        gbl.setConstraints(sep4, gbc);
		UiHelper.add(sep4, this, f, true);

		appKeyButton = new JButton(t.getString("button.enter_appkey"));
		gbc = makegbc(0, gbc_y++, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(appKeyButton, gbc);
		UiHelper.addButton(appKeyButton, this, this, f);

		sep5 = new JLabel();
		sep5.setHorizontalAlignment(SwingConstants.CENTER);
		sep5.setText(" ");
		gbc = makegbc(0, gbc_y++, gbc_max_width, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
	        gbl.setConstraints(sep5, gbc);
		UiHelper.add(sep5, this, f, true);

		passwordButton = new JButton(t.getString("button.enter_password"));
		gbc = makegbc(0, gbc_y++, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(passwordButton, gbc);
		UiHelper.addButton(passwordButton, this, this, f);

		sep6 = new JLabel();
		sep6.setHorizontalAlignment(SwingConstants.CENTER);
		sep6.setText(" ");
		gbc = makegbc(0, gbc_y++, gbc_max_width, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
	        gbl.setConstraints(sep6, gbc);
		UiHelper.add(sep6, this, f, true);

		logfileSizeLabel = new JLabel();
		logfileSizeLabel.setHorizontalAlignment(SwingConstants.LEFT);
		logfileSizeLabel.setText(t.getString("label.logfilesize"));
		gbc = makegbc(0, gbc_y, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(logfileSizeLabel, gbc);
		UiHelper.add(logfileSizeLabel, this, f, true);
		// Two digits with a verifier maximum of 99 bound the log file size value.
		logfileSize = new NumericTextField(2);
		logfileSize.setInputVerifier(logfileSize.getNumericVerifier(99));
		logfileSize.setHorizontalAlignment(SwingConstants.LEFT);
		logfileSize.setMinimumSize(logfileSize.getMaxDimension());
		logfileSize.setPreferredSize(logfileSize.getMaxDimension());
		gbc = makegbc(1, gbc_y++, 1, 1);
		gbc.weightx = 100;
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(logfileSize, gbc);
		UiHelper.add(logfileSize, this, f, false);

		logfilterButton = new JButton(t.getString("button.logfilter"));
		gbc = makegbc(0, gbc_y++, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
		gbl.setConstraints(logfilterButton, gbc);
		UiHelper.addButton(logfilterButton, this, this, f);

		sep7 = new JLabel();
		sep7.setHorizontalAlignment(SwingConstants.CENTER);
		sep7.setText(" ");
		gbc = makegbc(0, gbc_y++, gbc_max_width, 1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
	        gbl.setConstraints(sep7, gbc);
		UiHelper.add(sep7, this, f, true);

		timezoneLabel = new JLabel();
		timezoneLabel.setHorizontalAlignment(SwingConstants.LEFT);
		timezoneLabel.setText(t.getString("label.timezone"));
		gbc = makegbc(0, gbc_y, 1, 1);
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(timezoneLabel, gbc);
		UiHelper.add(timezoneLabel, this, f, true);
		timezone = new LimitedTextField(64);
		timezone.setHorizontalAlignment(SwingConstants.LEFT);
		gbc = makegbc(1, gbc_y++, 1, 1);
		gbc.weightx = 100;
		gbc.fill = GridBagConstraints.NONE;
	        gbl.setConstraints(timezone, gbc);
		UiHelper.add(timezone, this, f, false);

		addTail();
		// With no controller bound yet, setGuiVisible(true) makes every flag true, so the whole
		// form starts visible.
		setGuiVisible(true);
	}

	/**
	 * Binding a new controller hides the form and shows the status area unless the controller is
	 * already editing. Field contents still belong to the old controller until exchangeData(false,
	 * …) runs.
	 */
	public void setController(PSController c) {
		refObj = c;
		setGuiVisible(false);
	}

	@Override
	public PSController getController() {
		// Returns null when nothing is bound; a refObj of another type would fail this cast with
		// ClassCastException.
		return ((PSController)refObj);
	}

	/**
	 * The controller must enter edit mode before the reload, because updateGui (reached through
	 * exchangeData) reads isEditing() to enable the fields.
	 */
	public void edit() {
		getController().edit();
		exchangeData(false, true);
	}

	@Override
	public void exchangeData(boolean store, boolean forceReread) {
		int selectedIndex;
		String[] ethLinks;
		PSController c = getController();
		if (c == null)
			return;
		if (!store) {
			title.setText(c.getTreeName());
			annotation.setText(c.getAnnotation());
			selectedIndex = c.getDbInterface_i();
			dbInterface.setSelectedIndex(selectedIndex);
			// Index 1 is the file interface, the only one whose database password can be set.
			dbPasswordButton.setVisible(selectedIndex==1);
			// The controller reports the IP mode as a string holding the combo index; a
			// non-numeric value makes Integer.parseInt throw NumberFormatException.
			ipMode.setSelectedIndex(Integer.parseInt(c.getIPMode()));
			ipv4_addr.setText(c.getIPv4AddrShort());
			// Moves the caret back to the start so long text shows its beginning rather than its
			// end.
			ipv4_addr.setCaretPosition(0);
			ipv4_netmask.setText(c.getIPv4NetmaskShort());
			ipv4_netmask.setCaretPosition(0);
			ipv4_gateway.setText(c.getIPv4GatewayShort());
			ipv4_gateway.setCaretPosition(0);
			isDhcpV4Enabled.setSelected(c.isDhcpV4Enabled());
			ipv6_mode.setSelectedIndex(Integer.parseInt(c.getIPv6Mode()));
			ipv6_addr.setText(c.getIPv6Addr());
			ipv6_addr.setCaretPosition(0);
			// The prefix is passed through the field's own verifier formatting so it appears as
			// the verifier expects to read it back.
			ipv6_prefix.setText(ipv6_prefix.getVerifier().formatVal(c.getIPv6Prefix()));
			ipv6_prefix.setCaretPosition(0);
			ipv6_gateway.setText(c.getIPv6Gateway());
			ipv6_gateway.setCaretPosition(0);
			enableFw.setSelected(c.isFwEnabled());
			if (c.isControllerIII())
				ethLinks = ETH_LINKS_V3;
			else
				ethLinks = ETH_LINKS_V4;
			// The list is rebuilt on every load because the choices depend on the controller's
			// hardware generation.
			eth_link.removeAllItems();
			for (String i : ethLinks) {
				eth_link.addItem(i);
			}
			// The stored link value is one-based: "1" selects index 0 (autonegotiation) and "5"
			// selects index 4.
			eth_link.setSelectedIndex(new Integer(c.getEthLink()).intValue() - 1);
			logfileSize.setText(logfileSize.getVerifier().formatVal(c.getLogfileSize()));
			logfileSize.setCaretPosition(0);
			timezone.setText(c.getTimezone());
			// The status refresh runs before updateGui. updateGui calls setGuiVisible, which also
			// sets status and toolbar visibility.
			update(forceReread);
			updateGui();
		} else if (c.isEditing()) {
			c.setAnnotation(annotation.getText());
			// The database interface is stored as the string of the combo index: "0" for socket
			// and "1" for file.
			c.setDbInterface(Integer.toString(dbInterface.getSelectedIndex()));
			c.setIPMode(ipMode.getSelectedIndex());
			c.setDhcpV4Enabled(isDhcpV4Enabled.isSelected());
			c.setIPv4Addr(ipv4_addr.getText());
			c.setIPv4Netmask(ipv4_netmask.getText());
			c.setIPv4Gateway(ipv4_gateway.getText());
			selectedIndex = ipv6_mode.getSelectedIndex();
			c.setIPv6Mode(selectedIndex);
			// Address, prefix and gateway are written only in mode 2. In the other modes the
			// controller keeps whatever values it already holds, and the field text is ignored.
			if(selectedIndex == 2) {
				c.setIPv6Addr(ipv6_addr.getText());
				c.setIPv6Prefix(ipv6_prefix.getText());
				c.setIPv6Gateway(ipv6_gateway.getText());
			}
			c.setFwEnabled(enableFw.isSelected());
			// Inverse of the load step: combo index 0 is stored as "1".
			c.setEthLink(Integer.toString(eth_link.getSelectedIndex() + 1));
			c.setLogfileSize(logfileSize.getText());
			c.setTimezone(timezone.getText());
		}
	}

	@Override
	public void setToolbarsVisible(boolean on) {
		boolean requested = on;
		PSController c = getController();
		on = on && (c == null || !c.fromBcast()); // no action toolbar for controllers only known from broadcast
		actionToolbar.setVisible(on);
		ipsetupToolbar.setVisible(requested ? !on : false);
		updateButton.setVisible(on);
		// The individual action buttons are only changed when a controller is bound and on is
		// still true. Otherwise they keep their earlier state, and only the toolbar around them is
		// hidden.
		on = on && c != null;
		if (on) {
			atSep1.setVisible(on);
			removeButton.setVisible(on);
			atSep2.setVisible(on);
			settimeButton.setVisible(on);
			atSep3.setVisible(on);
			rebootButton.setVisible(on);
			atSep4.setVisible(on);
			fwUpdateButton.setVisible(on);
			atSep5.setVisible(on);
			readLogButton.setVisible(on);
			// c is always non-null inside this block because on now requires it, so the check
			// reduces to the controller's logging flag.
			readLogButton.setEnabled(c != null ? c.isLoggingEnabled() : true);
			atSep6.setVisible(on);
			readFileButton.setVisible(on);
			// The database read button appears only when both the application and the bound
			// controller are in small-enterprise mode.
			if (IntusPSSetup.isSmallEnterprise()) {
				on = on && c != null && c.isSmallEnterprise();
				atSep7.setVisible(on);
				readDbButton.setVisible(on);
			}
		}
	}

	/**
	 * Each flag is v combined with a controller capability. With no controller, every flag simply
	 * equals v. visibleStatus works differently: it is true only when v is false and the
	 * controller is not editing. So the status page and the form with its edit toolbar appear in
	 * opposite states.
	 */
	private void setGuiVisible(boolean v) {
		PSController pc = getController();
		boolean visible6 = pc == null ? v : v && pc.supportsIpV6();
		boolean visible4 = pc == null ? v : v && pc.ipv4Enabled();
		boolean visible46 = pc == null ? v : v && pc.ipBothEnabled();
		boolean visible6Cfg = pc == null ? v : v && pc.ipv6Enabled();
		boolean visibleEdit = pc == null ? v : v && pc.isEditing();
		boolean visibleStatus = pc == null ? v : !v && !pc.isEditing(); 
		boolean visibleLogfilter = pc == null ? v : v && pc.supportsLogfilter();
		boolean visibleDbInterface = pc == null ? v : v && pc.supportsDbInterface();
		boolean visibleTimezone = pc == null ? v : v && pc.supportsTimezone();
		annotationLabel.setVisible(v);
		annotation.setVisible(v);
		// The IP mode selector is tied to IPv6 support; a controller without IPv6 support gets no
		// choice of protocol.
		ipModeLabel.setVisible(visible6);
		ipMode.setVisible(visible6);
		isDhcpV4Enabled.setVisible(visible4);
		ipv4_addrLabel.setVisible(visible4);
		ipv4_addr.setVisible(visible4);
		ipv4_netmaskLabel.setVisible(visible4);
		ipv4_netmask.setVisible(visible4);
		ipv4_gatewayLabel.setVisible(visible4);
		ipv4_gateway.setVisible(visible4);

		sep1.setVisible(visible46);

		ipv6_modeLabel.setVisible(visible6Cfg);
		ipv6_mode.setVisible(visible6Cfg);
		ipv6_addrLabel.setVisible(visible6Cfg);
		ipv6_addr.setVisible(visible6Cfg);
		ipv6_prefixLabel.setVisible(visible6Cfg);
		ipv6_prefix.setVisible(visible6Cfg);
		ipv6_gatewayLabel.setVisible(visible6Cfg);
		ipv6_gateway.setVisible(visible6Cfg);

		sep2.setVisible(v);

		enableFw.setVisible(v);
		// Without a controller the rules button is always shown. With one, it follows v and the
		// current checkbox state.
		fwRulesButton.setVisible(pc == null ? true : v && enableFw.isSelected());
		sep3.setVisible(v);

		eth_linkLabel.setVisible(v);
		eth_link.setVisible(v);
		sep4.setVisible(v);
		appKeyButton.setVisible(v);
		sep5.setVisible(v);
		passwordButton.setVisible(v);
		sep6.setVisible(v);
		logfileSizeLabel.setVisible(v);
		logfileSize.setVisible(v);
		logfilterButton.setVisible(visibleLogfilter);
		sep7.setVisible(v);
		timezoneLabel.setVisible(visibleTimezone);
		timezone.setVisible(visibleTimezone);
		dbInterfaceLabel.setVisible(visibleDbInterface);
		dbInterface.setVisible(visibleDbInterface);
		// The password button needs the interface row to be visible and the file interface (index
		// 1) to be selected.
		dbPasswordButton.setVisible(visibleDbInterface && dbInterface.getSelectedIndex() == 1);

		status.setVisible(visibleStatus);
		// The action toolbars follow the same flag as the status page, so they appear only while
		// the form is hidden.
		setToolbarsVisible(visibleStatus);
		title_sep.setVisible(visibleEdit);
		editToolbar.setVisible(visibleEdit);
		// These settings-file and reader-removal controls from the base panel are always hidden
		// for a controller.
		loadSettingsSep.setVisible(false);
		loadSettingsButton.setVisible(false);
		saveSettingsSep.setVisible(false);
		saveSettingsButton.setVisible(false);
		removePSReaderSep.setVisible(false);
		removePSReaderButton.setVisible(false);
		space_sep.setVisible(visibleEdit);
	}

	/**
	 * Called after fields are loaded. Visibility and enabled state both follow isEditing(), so
	 * outside edit mode the form is hidden and its inputs disabled.
	 */
	private void updateGui() {
		boolean edit = getController().isEditing();
		setGuiVisible(edit);
		annotation.setEnabled(edit);
		ipMode.setEnabled(edit);
		isDhcpV4Enabled.setEnabled(edit);
		// IPv4 fields stay read-only while DHCP is checked. Making them unfocusable as well lets
		// Tab skip them.
		boolean editable = edit && !isDhcpV4Enabled.isSelected();
		ipv4_addr.setEditable(editable);
		ipv4_netmask.setEditable(editable);
		ipv4_gateway.setEditable(editable);
		ipv4_addr.setFocusable(editable);
		ipv4_netmask.setFocusable(editable);
		ipv4_gateway.setFocusable(editable);
		ipv6_mode.setEnabled(edit);
		// Only mode index 2 lets the user type IPv6 address, prefix and gateway; the other modes
		// show the controller's values read-only.
		editable = edit && ipv6_mode.getSelectedIndex() == 2;
		ipv6_addr.setEditable(editable);
		ipv6_prefix.setEditable(editable);
		ipv6_gateway.setEditable(editable);
		ipv6_addr.setFocusable(editable);
		ipv6_prefix.setFocusable(editable);
		ipv6_gateway.setFocusable(editable);
		enableFw.setEnabled(edit);
		editable = edit && enableFw.isSelected();
		fwRulesButton.setEnabled(editable);
		// The combo is never editable, so no free-text link value can be entered; being enabled
		// only allows picking from the list.
		eth_link.setEditable(false);
		eth_link.setEnabled(edit);
		logfileSize.setEnabled(edit);
		timezone.setEnabled(edit);
		dbInterface.setEnabled(edit);
		dbPasswordButton.setEnabled(edit && dbInterface.getSelectedIndex() == 1);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PSController c = getController();
		Object s = e.getSource();
		if (s == dbPasswordButton) {
			PasswordChangeDialog pwdlg = new PasswordChangeDialog(c, mainwindow, textManager, false);
			if (pwdlg.showDialog(this)) {
				// The new password array is cleared in the finally block, so it is wiped even if
				// storing it throws.
				char[] newPwd = null;
				try {
					newPwd = pwdlg.getNewPw();
					c.setDbPw(newPwd);
				} finally {
					PSTool.arrayclear(newPwd);
				}
			}
		} else if (s == fwRulesButton) {
			FwSetupDialog fwdlg = new FwSetupDialog(c, mainwindow, textManager);
			if (fwdlg.showDialog(this)) {
				c.setIPv4FwRules(fwdlg.getV4FwRules());
				// IPv6 rules are taken from the dialog only for controllers with IPv6 support;
				// otherwise only the IPv4 rules are replaced.
				if (c.supportsIpV6())
					c.setIPv6FwRules(fwdlg.getV6FwRules());
			}
		} else if (s == passwordButton) {
			PasswordChangeDialog pwdlg = new PasswordChangeDialog(c, mainwindow, textManager, true);
			if (pwdlg.showDialog(this)) {
				char[] newPwd = null;
				try {
					newPwd = pwdlg.getNewPw();
					c.setNewPw(newPwd);
				} finally {
					PSTool.arrayclear(newPwd);
				}
			}
		} else if (s == appKeyButton) {
			ApplicationKeyDialog appkeydlg = new ApplicationKeyDialog(c, mainwindow, textManager);
			if (appkeydlg.showDialog(this)) {
				c.setAppKey(appkeydlg.getNewAppKey());
			}
		} else if (s == logfilterButton) {
			LogFilterDialog logfiltdlg = new LogFilterDialog(c, mainwindow, textManager);
			if (logfiltdlg.showDialog(this)) {
				c.setLogFilter(logfiltdlg.getFilter());
			}
		} else {
			// Clicks on the base panel's own toolbar buttons are handled by the superclass.
			super.actionPerformed(e);
		}
	}

	@Override
	public void update(boolean forceReread) {
		String st = getControllerStatus(forceReread);
		if (st != null) {
			status.setText(st);
			status.setCaretPosition(0);
		}
	}

	@Override
	public boolean verifyInput(boolean showMessage) {
		boolean b = true;
		int iMode = 0;
		PSController c = getController();
		iMode = ipMode.getSelectedIndex();
		if (c == null)
			return true;
		// With the firewall on, at least one active protocol must have a rule set that passes
		// FwRule.fwMaintValid. For example, in an IPv4-only mode with failing IPv4 rules, the
		// result is false even if the IPv6 rules are valid, because they are not consulted.
		if (enableFw.isSelected()) {
			boolean fwMaintOk = false;
			if(c.ipv4Enabled(iMode))
				fwMaintOk = fwMaintOk || FwRule.fwMaintValid(c.getIPv4FwRules());
			if(c.ipv6Enabled(iMode))
				fwMaintOk = fwMaintOk || FwRule.fwMaintValid(c.getIPv6FwRules());
			if(!fwMaintOk) {
				if(showMessage)
					mainwindow.showError("msg.fwneedmaint");
				return false;
			}
		}
		if(c.ipv4Enabled(iMode)) {
			// Static IPv4 fields are only checked when DHCP is off, since DHCP leaves them
			// read-only.
			if(!isDhcpV4Enabled.isSelected()) {
				b = ipv4_addr.verifyInput(false);
				if (!b) {
					if(showMessage)
						mainwindow.showError("msg.ipaddrinvalid");
					return b;
				}
				b = ipv4_netmask.verifyInput(false);
				if (!b) {
					if(showMessage)
						mainwindow.showError("msg.netmaskinvalid");
					return b;
				}
				b = ipv4_gateway.verifyInput(true);
				if (!b) {
					if(showMessage)
						mainwindow.showError("msg.gatewayinvalid");
					return b;
				}
			}
		}
		if(c.ipv6Enabled(iMode)) {
			// IPv6 fields are checked only in mode 2, the only mode in which exchangeData stores
			// them.
			if(ipv6_mode.getSelectedIndex() == 2) {
				b = ipv6_addr.verifyInput(false);
				if (!b) {
					if(showMessage)
						mainwindow.showError("msg.ipv6addrinvalid");
					return b;
				}
				b = ipv6_prefix.verifyInput(false);
				if (!b) {
					if(showMessage)
						mainwindow.showError("msg.ipv6prefixinvalid");
					return b;
				}
				b = ipv6_gateway.verifyInput(true);
				if (!b) {
					if(showMessage)
						mainwindow.showError("msg.ipv6gatewayinvalid");
					return b;
				}
			}
		}
		// Reaching this line means every check that applied has passed.
		return b;
	}

	@Override
	public void itemStateChanged(ItemEvent itemEvent) {
		int index = 0;
		// DESELECTED events reach this method too.
		boolean stateSelected = (itemEvent.getStateChange() == ItemEvent.SELECTED);
		Object source = itemEvent.getSource();
		if(source == dbInterface) {
			index = dbInterface.getSelectedIndex();
			// Selecting the file interface (index 1) shows and enables the database password
			// button; socket hides and disables it.
			boolean en = index == 1;
			dbPasswordButton.setVisible(en);
			dbPasswordButton.setEnabled(en);
		} else if(source == ipMode) {
			PSController c = getController();
			int mode = ipMode.getSelectedIndex();
			c.setIPMode(mode);
			boolean ipv4_en = c.ipv4Enabled(mode);
			isDhcpV4Enabled.setVisible(ipv4_en);
			ipv4_addrLabel.setVisible(ipv4_en);
			ipv4_addr.setVisible(ipv4_en);
			ipv4_netmaskLabel.setVisible(ipv4_en);
			ipv4_netmask.setVisible(ipv4_en);
			ipv4_gatewayLabel.setVisible(ipv4_en);
			ipv4_gateway.setVisible(ipv4_en);

			sep1.setVisible(c.ipBothEnabled(mode));

			boolean ipv6_en = c.ipv6Enabled(mode);
			ipv6_modeLabel.setVisible(ipv6_en);
			ipv6_mode.setVisible(ipv6_en);
			ipv6_addrLabel.setVisible(ipv6_en);
			ipv6_addr.setVisible(ipv6_en);
			ipv6_prefixLabel.setVisible(ipv6_en);
			ipv6_prefix.setVisible(ipv6_en);
			ipv6_gatewayLabel.setVisible(ipv6_en);
			ipv6_gateway.setVisible(ipv6_en);
		} else if(source == isDhcpV4Enabled) {
			PSController c = getController();
			boolean editable = !stateSelected;
			if (!editable) {
				c.setIPv4Addr(ipv4_addr.getText());
				c.setIPv4Netmask(ipv4_netmask.getText());
				c.setIPv4Gateway(ipv4_gateway.getText());
			}
			c.setDhcpV4Enabled(stateSelected);
			ipv4_addr.setText(c.getIPv4AddrShort());
			ipv4_netmask.setText(c.getIPv4NetmaskShort());
			ipv4_gateway.setText(c.getIPv4GatewayShort());
			ipv4_addr.setEditable(editable);
			ipv4_netmask.setEditable(editable);
			ipv4_gateway.setEditable(editable);
			ipv4_addr.setFocusable(editable);
			ipv4_netmask.setFocusable(editable);
			ipv4_gateway.setFocusable(editable);
			ipv4_addr.setCaretPosition(0);
			ipv4_netmask.setCaretPosition(0);
			ipv4_gateway.setCaretPosition(0);
		} else if(source == ipv6_mode) {
			PSController c = getController();
			// The previous mode must be read before setIPv6Mode overwrites it, to tell whether the
			// user is leaving mode 2.
			int lastMode = c._getIPv6Mode();
			int mode = ipv6_mode.getSelectedIndex();
			boolean editable = mode == 2;
			c.setIPv6Mode(mode);
			// The typed values are saved only when leaving mode 2. For example, going from 2 to 0
			// stores the three fields, while going from 0 to 1 stores nothing.
			if(lastMode == 2 && !editable) {
				c.setIPv6Addr(ipv6_addr.getText());
				c.setIPv6Prefix(ipv6_prefix.getText());
				c.setIPv6Gateway(ipv6_gateway.getText());
			}
			// After the mode switch, the fields always show the controller's values for the new
			// mode.
			ipv6_addr.setText(c.getIPv6Addr());
			ipv6_prefix.setText(ipv6_prefix.getVerifier().formatVal(c.getIPv6Prefix()));
			ipv6_gateway.setText(c.getIPv6Gateway());
			ipv6_addr.setEditable(editable);
			ipv6_prefix.setEditable(editable);
			ipv6_gateway.setEditable(editable);
			ipv6_addr.setFocusable(editable);
			ipv6_prefix.setFocusable(editable);
			ipv6_gateway.setFocusable(editable);
			ipv6_addr.setCaretPosition(0);
			ipv6_prefix.setCaretPosition(0);
			ipv6_gateway.setCaretPosition(0);
		} else if(source == enableFw) {
			// The rules button follows the checkbox directly here; updateGui applies the same rule
			// combined with edit mode.
			fwRulesButton.setVisible(stateSelected);
			fwRulesButton.setEnabled(stateSelected);
		}
	}

	@Override
	public void setGuiVisible() {
		
	}

	/**
	 * Builds the status page as HTML. Info comes from the broadcast data, or is read through
	 * PSControllerTools with forceReread. If the controller is not editing and the tool reports a
	 * change, the controller goes to the main window for an update and null is returned so
	 * update() keeps the old text. Each info entry looks like key="value". The value is the text
	 * between the first two double quotes, and values from the device are escaped before being
	 * inserted.
	 */
	private String getControllerStatus(boolean forceReread) {
		PSController c = getController();
		Vector<String> ipv6_addr = new Vector<String>();
		Vector<String> ipv6_route = new Vector<String>();
		StringBuilder status = new StringBuilder();
		PSControllerTools tool = new PSControllerTools();
		boolean dhcpEnabled = false;
		StringBuilder addr = new StringBuilder();
		StringBuilder netmask = new StringBuilder();
		StringBuilder gateway = new StringBuilder();

		status.append("<html><HEAD><style type=\"text/css\"> body { background-color:#4d4d4d; color:#ffffff; font-family:Arial,Helvetica,sans-serif;} a:link { color:#FFFFFF; } a:visited { color:#FFFFFF; } a:active { color:#FFFFFF; }</style></HEAD>");
		status.append("<body><table border=\"0\" cellspacing=\"0\" cellpadding=\"2\">");
		// Hardware version and architecture go into the page heading.
		status.append("<tr><td><h1>INTUS PS Controller "+escapeHtml(c.getHwVersion())+" "+escapeHtml(c.getHwArch())+"</h1></td></tr>");
		status.append("<tr><td>"+textManager.getString("status.serial")+":</td><td>"+escapeHtml(c.getSerial())+"</td></tr>");
		status.append("<tr><td>"+textManager.getString("status.version")+":</td><td>"+escapeHtml(c.getVersion())+"</td></tr>");
		status.append("<tr><td>"+textManager.getString("status.hostname")+":</td><td>"+escapeHtml(c.getHostname())+"</td></tr>");
		Vector<String> info;
		if (c.fromBcast())
			info = c.getInfo();
		else
			info = c.readInfo(tool, forceReread);

		if(info != null) {
			String date = null, tz = null, board = null, nt = null, nt_type = null,
				mod = null, mod_type = null, al_mod_type = null, mac = null,
				annotation = null;
			// -1 means the battery state was not reported, and its row is then left out.
			int bat_state = -1;
			int reader_test = 0;
			// Starts at 0, so an interface row reading socket appears even when the device sends
			// no db_interface entry.
			int dbih = 0;

			if (!c.isEditing() && tool.controllerChanged(c, info)) {
				mainwindow.ptUpdateController(c, tool);
				return null;
			}

			// first entry of the info list is skipped
			for(int i=1;i<info.size();i++){
				StringBuilder sb = null;
				// Splitting on '=' gives the key in parts[0]. Splitting parts[1] on '"' then puts
				// the quoted text in val[1]. For board="X1", val becomes ["", "X1"].
				String[] parts=info.get(i).split("=");
				if(parts.length >= 2) {
					String opt = parts[0];
					String[] val = parts[1].split("\"");
					// addr, netmask and gateway only choose a target builder here; their value is
					// parsed after the if-chain.
					if(opt.equals("addr")) {
						sb = addr;
					} else if(opt.equals("netmask")) {
						sb = netmask;
					} else if(opt.equals("gateway")) {
						sb = gateway;
					} else if(opt.equals("v6_addr")) {
						if(val.length >= 2)
							ipv6_addr.add(val[1]);
					} else if(opt.equals("v6_route")) {
						if(val.length >= 2)
							ipv6_route.add(val[1]);
					} else if(opt.equals("board")) {
						if(val.length >= 2)
							board = val[1];
					} else if(opt.equals("nt")) {
						if(val.length >= 2)
							nt = val[1];
					} else if(opt.equals("nt_type")) {
						if(val.length >= 2)
							nt_type = val[1];
					} else if(opt.equals("mod")) {
						if(val.length >= 2)
							mod = val[1];
					} else if(opt.equals("mod_type")) {
						if(val.length >= 2)
							mod_type = val[1];
					} else if(opt.equals("altera_mod_type")) {
						if(val.length >= 2)
							al_mod_type = val[1];
					} else if(opt.equals("mac")) {
						if(val.length >= 2)
							mac = val[1];
					} else if(!c.fromBcast() && opt.equals("date")) {
						if(val.length < 2)
							continue;
						String time = val[1];
						// Expects at least fourteen digits laid out year(4) month(2) day(2)
						// hour(2) minute(2) second(2). The month is reduced by one because
						// GregorianCalendar months count from 0. Shorter or non-numeric values are
						// skipped.
						if(time.length() < 14)
							continue;
						try {
							GregorianCalendar cal = new GregorianCalendar(
									Integer.parseInt(time.substring(0, 4)),
									Integer.parseInt(time.substring(4, 6))-1,
									Integer.parseInt(time.substring(6, 8)),
									Integer.parseInt(time.substring(8, 10)),
									Integer.parseInt(time.substring(10, 12)),
									Integer.parseInt(time.substring(12, 14)));
							// Formatted in the local default style: short date with medium time.
							date = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM).format(cal.getTime());
						} catch (NumberFormatException e) {
							continue;
						}
					} else if(!c.fromBcast() && opt.equals("tz")) {
						if(val.length >= 2) {
							String d_tz = val[1];
							// A UTC zone is not shown next to the date; any other zone name is
							// appended.
							if(!d_tz.equals("UTC"))
								tz = d_tz;
						}
					} else if(opt.equals("annotation")) {
						if(val.length >= 2)
							annotation = val[1];
					} else if(opt.equals("db_interface")) {
						if(val.length >= 2)
							dbih = parseIntOrDefault(val[1], dbih);
					} else if(opt.equals("bat_state")) {
						if(val.length >= 2)
							bat_state = parseIntOrDefault(val[1], bat_state);
					} else if(opt.equals("reader_test")) {
						if(val.length >= 2)
							reader_test = (parseIntOrDefault(val[1], 0) != 0) ? 1 : 0;
					}
					// Address-type values are split on spaces. A single word, or a second word
					// other than "DHCP:", gives the first word. Exactly three words with "DHCP:"
					// second give the third word, and for addr this also marks DHCP. For example,
					// "A DHCP: B" yields B.
					if(sb != null && val.length >= 2) {
						parts = val[1].split(" ");
						if(parts.length == 1 || (parts.length >= 2 && !parts[1].equals("DHCP:"))) {
							sb.append(parts[0]);
						} else if(parts.length == 3) {
							if(sb == addr)
								dhcpEnabled = true;
							sb.append(parts[2]);
						}
						// An all-zero IPv4 address is also shown as DHCP-assigned.
						if(sb == addr && sb.toString().equals("0.0.0.0"))
							dhcpEnabled = true;
					}
				}
			}
			if(mac != null)
				status.append("<tr><td>"+textManager.getString("status.mac")+":</td><td>"+escapeHtml(mac)+"</td></tr>");
			if(board != null)
				status.append("<tr><td>"+textManager.getString("status.board")+":</td><td>"+escapeHtml(board)+"</td></tr>");
			if(nt_type != null) {
				status.append("<tr><td>"+textManager.getString("status.nt")+":</td><td>"+escapeHtml(nt_type));
				if(nt != null)
					status.append(": " + escapeHtml(nt));
				status.append("</td></tr>");
			}
			// If only one of the two module types was reported, it is copied to the other so they
			// compare equal. Only a real mismatch gives the red cell that shows both values.
			if(mod_type != null || al_mod_type != null) {
				if(mod_type == null)
					mod_type = al_mod_type;
				else if(al_mod_type == null)
					al_mod_type = mod_type;
				if(!al_mod_type.equals(mod_type)) {
					status.append("<tr><td>"+textManager.getString("status.mod")+":</td>");
					status.append("<td");
					status.append(" style=\"color:white;background-color:red;\"");
					status.append(">");
					status.append(escapeHtml(mod_type) + " (Altera: " + escapeHtml(al_mod_type) + ")");
				} else {
					status.append("<tr><td>"+textManager.getString("status.mod")+":</td><td>"+escapeHtml(mod_type));
				}
				if(mod != null)
					status.append(": " + escapeHtml(mod));
				status.append("</td></tr>");
			}
			status.append("<tr><td>"+textManager.getString("status.frontend")+":</td><td>"+escapeHtml(c.getFrontend())+"</td></tr>");
			// 0 is shown as socket and any other reported value as file. Only -1 hides the row.
			if(dbih != -1) {
				status.append("<tr><td>"+textManager.getString("status.db_interface")+":</td>");
				status.append("<td");
				status.append(">");
				status.append(textManager.getString((dbih == 0) ? "status.db_interface_socket" : "status.db_interface_file"));
				status.append("</td></tr>");
			}
			if(annotation != null)
				status.append("<tr><td>"+textManager.getString("status.annotation")+":</td><td>"+escapeHtml(annotation)+"</td></tr>");
			if(date != null)
				status.append("<tr><td>"+textManager.getString("status.date")+":</td><td>"+escapeHtml(date)+
						((tz != null) ? " "+escapeHtml(tz) : "")+"</td></tr>");
			// The IPv4 row is written only when an address was found. The netmask follows after a
			// slash even if it is empty, and the gateway row appears only when one was reported.
			if(addr.toString().length() != 0) {
				status.append("<tr><td>"+textManager.getString("status.ipv4addr")+":</td><td>");
				if(dhcpEnabled || addr.toString().equals("0.0.0.0"))
					status.append("DHCP: ");
				status.append(escapeHtml(addr.toString()) + "/" + escapeHtml(netmask.toString()) + "</td></tr>");
				if(gateway.length() != 0) {
					status.append("<tr><td>"+textManager.getString("status.ipv4gateway")+":</td><td>");
					status.append(escapeHtml(gateway.toString())+"</td></tr>");
				}
			}
			// Only the first IPv6 address row carries the label; later addresses get an empty
			// label cell so they line up below it.
			for(int i=0;i<ipv6_addr.size();i++) {
				if(i == 0)
					status.append("<tr><td>"+textManager.getString("status.ipv6_addr")+":</td><td>");
				else
					status.append("<tr><td></td><td>");
				status.append(escapeHtml(ipv6_addr.elementAt(i)) + "</td></tr>");
			}
			for(int i=0;i<ipv6_route.size();i++) {
				// A route is expected as destination;next-hop. A ::/0 destination is shown as the
				// default-route text and a :: next hop as the LAN text. Entries without exactly
				// one ';' are printed whole.
				String[] tmpRoute = ipv6_route.elementAt(i).split(";");
				if(tmpRoute.length == 2) {
					if(tmpRoute[0].startsWith("::/0"))
						tmpRoute[0] = textManager.getString("status.ipv6_default_route");
					else
						tmpRoute[0] = escapeHtml(tmpRoute[0]);
					if(tmpRoute[1].equals("::"))
						tmpRoute[1] = textManager.getString("status.ipv6_route_lan");
					else
						tmpRoute[1] = escapeHtml(tmpRoute[1]);
					if(i == 0)
						status.append("<tr><td>"+textManager.getString("status.ipv6_route")+":</td><td>");
					else
						status.append("<tr><td></td><td>");
					status.append(tmpRoute[0] + " -> " + tmpRoute[1] + "</td></tr>");
				} else {
					if(i == 0)
						status.append("<tr><td>"+textManager.getString("status.ipv6_route")+":</td><td>");
					else
						status.append("<tr><td></td><td>");
					status.append(escapeHtml(ipv6_route.elementAt(i)) + "</td></tr>");
				}
			}

			if (bat_state != -1){
				status.append("<tr><td>"+textManager.getString("status.bat_state")+":</td>");
				status.append("<td");
				// 1 shows the OK text. 0 shows the not-OK text on red. Any other reported value
				// shows not-OK without highlighting.
				if(bat_state == 0)
					status.append(" style=\"color:white;background-color:red;\"");
				status.append(">");
				status.append(textManager.getString((bat_state == 1) ? "status.bat_state_ok" : "status.bat_state_nok"));
				status.append("</td></tr>");
			}

			if (reader_test != 0)
				status.append("<tr><td>"+textManager.getString("status.readertest")+":</td>" + "<td style=\"color:white;background-color:red;\">" + textManager.getString("status.readertestactive")+"</td></tr>");
		} else {
			// No info could be obtained, so an N/A cell on red stands in for all device details.
			status.append("<tr></tr>");
			status.append("<tr><td style=\"color:white;background-color:red;\">");
			status.append("N/A");
			status.append("</td></tr>");
		}

		status.append("</table></body></html>");
		return status.toString();
	}

	/**
	 * Returns def for any text Integer.parseInt rejects, null included. For example, "abc" with
	 * def -1 gives -1.
	 */
	private static int parseIntOrDefault(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * String.valueOf turns null into "null". The five HTML special characters are escaped so
	 * device values cannot add markup: a<b becomes a&lt;b.
	 */
	private static String escapeHtml(Object o) {
		String s = String.valueOf(o);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
