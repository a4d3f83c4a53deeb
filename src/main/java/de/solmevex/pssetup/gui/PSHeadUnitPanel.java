/*
 * Swing settings panel for one reader (head unit) of a controller. It shows the reader's
 * configuration fields, copies them to and from a PSHeadUnit, and renders an HTML status page
 * built from the reader's info lines. setHeadUnit stores the unit and hides the fields.
 * exchangeData(false, ...) fills the widgets, rebuilds the status page and applies visibility and
 * enabled state; exchangeData(true, ...) writes the widgets back, but only while the unit is in
 * editing mode, which edit() switches on for the unit and its controller. itemStateChanged keeps
 * dependent rows in step as checkboxes and combo boxes change and writes some values straight to
 * the unit, and verifyInput checks cross-field rules. When the controller has two readers, three
 * combo boxes use a renderer whose enabled-index set greys out choices the other reader already
 * holds, and the item handlers revert a greyed choice to the stored value.
 */
package de.solmevex.pssetup.gui;

import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.gui.LimitedTextField;
import de.solmevex.pscommon.gui.NumericTextField;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.PSControllerTools;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.pssetup.IntusPSSetup;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

public class PSHeadUnitPanel extends SetupBasePanel implements ItemListener
{
	private static final long serialVersionUID = -5067650710846618494L;
	/**
	 * Mode choices for controllers without autoread. The four entries are the first four of
	 * RFID_MODE in the same order, so a stored index from 0 to 3 means the same mode in either
	 * list. All these tables are filled from IntusPSSetup's text manager during class
	 * initialisation, so that text manager must be ready before this class is first used.
	 */
	private static final String[] RFID_MODE_NO_AUTOREAD =
	{
			IntusPSSetup.getTextManager().getString("rfidmode.cardno_dec"),
			IntusPSSetup.getTextManager().getString("rfidmode.cardno_hex"),
			IntusPSSetup.getTextManager().getString("rfidmode.serialno_dec"),
			IntusPSSetup.getTextManager().getString("rfidmode.serialno_hex"),
	};
	/**
	 * Full RFID mode list, with the two autoread entries at indices 4 and 5. exchangeData stores
	 * the selected index through setRfidMode, not the displayed text, so the order of entries
	 * fixes the stored values.
	 */
	private static final String[] RFID_MODE =
	{
			IntusPSSetup.getTextManager().getString("rfidmode.cardno_dec"),
			IntusPSSetup.getTextManager().getString("rfidmode.cardno_hex"),
			IntusPSSetup.getTextManager().getString("rfidmode.serialno_dec"),
			IntusPSSetup.getTextManager().getString("rfidmode.serialno_hex"),
			IntusPSSetup.getTextManager().getString("rfidmode.autoread_dec"),
			IntusPSSetup.getTextManager().getString("rfidmode.autoread_hex"),
	};
	/**
	 * Card number formats. exchangeData saves the selected index as a string, so reordering these
	 * entries would change what is stored for existing settings.
	 */
	private static final String[] RFID_CARDNO_FORMAT =
	{
			IntusPSSetup.getTextManager().getString("rfidcardnoformat.default"),
			IntusPSSetup.getTextManager().getString("rfidcardnoformat.ascii"),
			IntusPSSetup.getTextManager().getString("rfidcardnoformat.nibble"),
			IntusPSSetup.getTextManager().getString("rfidcardnoformat.35bitleft"),
			IntusPSSetup.getTextManager().getString("rfidcardnoformat.26bitleft"),
	};
	/**
	 * Entries follow the same order of meanings as the psmode codes 0 to 5 that getLbusStatusInfo
	 * decodes. The selected index goes to setPSParameter together with the guide mode and the
	 * verification timeout.
	 */
	private static final String[] PS_MODE =
	{
			IntusPSSetup.getTextManager().getString("ps_mode.ps_disabled"),
			IntusPSSetup.getTextManager().getString("ps_mode.identification"),
			IntusPSSetup.getTextManager().getString("ps_mode.verification_sys"),
			IntusPSSetup.getTextManager().getString("ps_mode.verification_toc"),
			IntusPSSetup.getTextManager().getString("ps_mode.verification"),
			IntusPSSetup.getTextManager().getString("ps_mode.identification_verification"),
	};
	/**
	 * Index 0 is unguided and index 1 guided, and the index goes to setPSParameter. The status
	 * page decodes its own guidemode codes separately, where 1 means guided and 2 unguided.
	 */
	private static final String[] GUIDE_MODE =
	{
			IntusPSSetup.getTextManager().getString("status.guide_mode_unguided"),
			IntusPSSetup.getTextManager().getString("status.guide_mode_guided"),
	};
	/**
	 * Positions must agree with PSHeadUnit.ACM_IF_NONE, ACM_IF_WIEGAND and ACM_IF_OSDP, because
	 * the panel compares getSelectedIndex against those constants and the acmIf renderer enables
	 * indices 0, 1 and 2 by position.
	 */
	private static final String[] ACM_IF =
	{
			IntusPSSetup.getTextManager().getString("acm_if.none"),
			IntusPSSetup.getTextManager().getString("acm_if.wiegand"),
			IntusPSSetup.getTextManager().getString("acm_if.osdp"),
	};
	/**
	 * The selected index is compared with PSHeadUnit.OSDP_DATA_RAW and OSDP_DATA_FMT and is stored
	 * as the data type, so the order of these two entries matters.
	 */
	private static final String[] OSDP_DATA_TYPE =
	{
			IntusPSSetup.getTextManager().getString("osdp_data_type.raw"),
			IntusPSSetup.getTextManager().getString("osdp_data_type.fmt"),
	};
	/**
	 * Entry 0 means no tamper output and is saved as null; any other entry is saved as its
	 * displayed text and found again on load by exact string match.
	 */
	private static final String[] TAMPER_DO =
	{
			IntusPSSetup.getTextManager().getString("ps_mode.tamper_do_none"),
			IntusPSSetup.getTextManager().getString("ps_mode.tamper_do0"),
			IntusPSSetup.getTextManager().getString("ps_mode.tamper_do1"),
	};
	
	private final JCheckBox isReaderEnabled;
	private final JLabel readerSerialLabel;
	private final JComboBox<String> readerSerial;
	/**
	 * Set while exchangeData rebuilds readerSerial, so the item events fired by removeAllItems,
	 * insertItemAt and setSelectedItem do not reach the serial-swapping code in itemStateChanged.
	 */
	private boolean dontTouchReaderSerial;
	private final JLabel annotationLabel;
	private final LimitedTextField annotation;
	private final JLabel lbusAddrLabel;
	private final JComboBox<String> lbusAddr;
	/**
	 * Holds the set of lbus address indices that may be chosen. setGuiVisible recomputes it, and
	 * itemStateChanged consults it before accepting a choice.
	 */
	private final MyComboBoxRenderer lbusAddrRenderer;
	/**
	 * Nesting depth of the lbusAddr revert in itemStateChanged. Only the outermost call resets the
	 * selection, which stops the item events of that reset from starting another reset.
	 */
	private int lbusRecursion;
	/**
	 * sep1 to sep7 are one-space labels spanning both grid columns. They only add vertical gaps
	 * between groups of rows and are shown or hidden together with their group.
	 */
	private final JLabel sep1;
	private final JCheckBox isHostEncrypted;
	private final JButton passPhraseButton;
	private final JLabel sep1_1;
	private final JCheckBox isOutdoorModeEnabled;
	private final JLabel sep2;
	private final JLabel rfidModeLabel;
	private final JComboBox<String> rfidMode;
	private final JLabel rfidCardNoPrefixLabel;
	private final LimitedTextField rfidCardNoPrefix;
	private final JLabel rfidCardNoFormatLabel;
	private final JComboBox<String> rfidCardNoFormat;
	private final JLabel rfidClientOffLabel;
	private final NumericTextField rfidClientOff;
	private final JLabel rfidClientLenLabel;
	private final NumericTextField rfidClientLen;
	private final JLabel rfidTimeidOffLabel;
	private final NumericTextField rfidTimeidOff;
	private final JLabel rfidTimeidLenLabel;
	private final NumericTextField rfidTimeidLen;
	private final JLabel sep3;
	private final JLabel psModeLabel;
	private final JComboBox<String> psMode;
	private final JLabel guideModeLabel;
	private final JComboBox<String> guideMode;
	private final JLabel verificationTimeoutLabel;
	private final NumericTextField verificationTimeout;
	private final JLabel pinCodeLenLabel;
	private final NumericTextField pinCodeLen;
	private final JLabel acmIfLabel;
	private final JComboBox<String> acmIf;
	/**
	 * Enabled-index set for the interface combo. Index positions are the ACM_IF constants, and
	 * setGuiVisible narrows the set according to the other reader's interface.
	 */
	private final MyComboBoxRenderer acmIfRenderer;
	/**
	 * Revert guard for acmIf, used the same way as lbusRecursion.
	 */
	private int acmIfRecursion;
	private final JLabel osdppdAddrLabel;
	private final JComboBox<String> osdppdAddr;
	private final JLabel osdppdBaudrateLabel;
	private final JComboBox<String> osdppdBaudrate;
	/**
	 * Enabled-index set for OSDP addresses 0 to 126. setGuiVisible leaves out the address held by
	 * the other reader.
	 */
	private final MyComboBoxRenderer osdppdAddrRenderer;
	/**
	 * Revert guard for osdppdAddr, used the same way as lbusRecursion.
	 */
	private int osdppdRecursion;
	private final JButton osdppdScbkButton;
	private final JLabel osdpDataTypeLabel;
	private final JComboBox<String> osdpDataType;
	private final JLabel wiegandFormatterLabel;
	private final JComboBox<String> wiegandFormatter;
	private final JLabel wiegandTimeoutLabel;
	private final NumericTextField wiegandTimeout;
	private final JLabel clockDataLenLabel;
	private final NumericTextField clockDataLen;
	private final JCheckBox wiegandSendFailed;
	private final JLabel osdpFmtLenLabel;
	private final NumericTextField osdpFmtLen;
	private final JLabel sep4;
	private final JButton actionButton;
	private final JLabel sep5;
	private final JCheckBox isLocalEnrollEnabled;
	private final JButton localEnrollMasterCardsButton;
	private final JCheckBox isBaltechreaderEncrypted;
	private final JButton baltechreaderEncryptButton;
	private final JLabel sep6;
	private final JLabel tamperDoLabel;
	private final JComboBox<String> tamperDo;
	private final JLabel powersaveTimeoutLabel;
	private final NumericTextField powersaveTimeout;
	private final JCheckBox isPowersaveColorEnabled;
	private final JLabel powersaveColorLabel;
	private final NumericTextField powersaveColor;
	private final JLabel sep7;
	private final JCheckBox isBookLogEnabled;
	private final JLabel bookLogSizeLabel;
	private final NumericTextField bookLogSize;
	private final JCheckBox isBookLogNoQsEnabled;
	/**
	 * Formatter list fetched through PSControllerTools. It is null unless the controller is
	 * standalone and the unit is being edited, and while it is null updateWiegandFormatter leaves
	 * the formatter combo empty.
	 */
	private Vector<String> supportedWiegandFormatter;
	
	/**
	 * Builds every row once. Each row puts a label in column 0 and its field in column 1 on the
	 * same grid row, and only the field advances gbc_y, so the order of these blocks fixes the
	 * layout. Widgets that react to changes register this panel as item listener, and the closing
	 * setGuiVisible(true) call sets the initial visibility.
	 */
	public PSHeadUnitPanel(TextManager textManager, MainWindow mainwindow)
	{
		super(textManager, mainwindow, 2);
		// All guards start cleared, and no formatter list is known until exchangeData fetches one.
		dontTouchReaderSerial = false;
		lbusRecursion = 0;
		acmIfRecursion = 0;
		osdppdRecursion = 0;
		supportedWiegandFormatter = null;
		
		addHead();
		// Every widget below uses the title font resized to 12 points.
		Font defaultFont = title.getFont().deriveFont(12.0F);
		
		isReaderEnabled = new JCheckBox(textManager.getString("checkbox.reader_enabled"));
		isReaderEnabled.setHorizontalAlignment(JCheckBox.LEFT);
		// Checkboxes start disabled; updateGui enables them once a unit is in editing mode.
		isReaderEnabled.setEnabled(false);
		isReaderEnabled.addItemListener(this);
		// The checkbox has a row of its own, so gbc_y advances here.
		GridBagConstraints gbc_isReaderEnabled = makegbc(0, gbc_y++, 1, 1);
		gbc_isReaderEnabled.fill = GridBagConstraints.NONE;
		gbl.setConstraints(isReaderEnabled, gbc_isReaderEnabled);
		UiHelper.add(isReaderEnabled, this, defaultFont, false);
		
		readerSerialLabel = new JLabel();
		readerSerialLabel.setHorizontalAlignment(JLabel.LEFT);
		readerSerialLabel.setText(textManager.getString("label.reader_serial"));
		// The label uses the current gbc_y without advancing it; the combo below takes the same
		// row and then moves gbc_y on.
		GridBagConstraints gbc_readerSerialLabel = makegbc(0, gbc_y, 1, 1);
		gbc_readerSerialLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(readerSerialLabel, gbc_readerSerialLabel);
		UiHelper.add(readerSerialLabel, this, defaultFont, true);
		
		readerSerial = new JComboBox<String>();
		readerSerial.setEditable(false);
		readerSerial.setEnabled(false);
		readerSerial.addItemListener(this);
		GridBagConstraints gbc_readerSerial = makegbc(1, gbc_y++, 1, 1);
		// weightx 100 on the field column gives column 1 the extra width, while the labels keep
		// their preferred size.
		gbc_readerSerial.weightx = 100.0;
		gbc_readerSerial.fill = GridBagConstraints.NONE;
		gbl.setConstraints(readerSerial, gbc_readerSerial);
		UiHelper.add(readerSerial, this, defaultFont, false);
		
		annotationLabel = new JLabel();
		annotationLabel.setHorizontalAlignment(JLabel.LEFT);
		annotationLabel.setText(textManager.getString("label.annotation"));
		GridBagConstraints gbc_annotationLabel = makegbc(0, gbc_y, 1, 1);
		gbc_annotationLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(annotationLabel, gbc_annotationLabel);
		UiHelper.add(annotationLabel, this, defaultFont, true);
		
		annotation = new LimitedTextField(64);
		annotation.setHorizontalAlignment(JTextField.LEFT);
		GridBagConstraints gbc_annotation = makegbc(1, gbc_y++, 1, 1);
		gbc_annotation.weightx = 100.0;
		gbc_annotation.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(annotation, gbc_annotation);
		UiHelper.add(annotation, this, defaultFont, false);

		lbusAddrLabel = new JLabel();
		lbusAddrLabel.setHorizontalAlignment(JLabel.LEFT);
		lbusAddrLabel.setText(textManager.getString("label.lbus_addr"));
		GridBagConstraints gbc_lbusAddrLabel = makegbc(0, gbc_y, 1, 1);
		gbc_lbusAddrLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(lbusAddrLabel, gbc_lbusAddrLabel);
		UiHelper.add(lbusAddrLabel, this, defaultFont, true);
		
		// Not editable, so the list is the only source of addresses; selections are checked
		// against lbusAddrRenderer in itemStateChanged.
		lbusAddr = new JComboBox<String>();
		lbusAddr.setEditable(false);
		lbusAddr.setEnabled(false);
		lbusAddr.addItemListener(this);
		GridBagConstraints gbc_lbusAddr = makegbc(1, gbc_y++, 1, 1);
		gbc_lbusAddr.weightx = 100.0;
		gbc_lbusAddr.fill = GridBagConstraints.NONE;
		gbl.setConstraints(lbusAddr, gbc_lbusAddr);
		
		lbusAddrRenderer = new MyComboBoxRenderer();
		lbusAddr.setRenderer(lbusAddrRenderer);
		UiHelper.add(lbusAddr, this, defaultFont, false);
		// Items are the strings 1 to PSHeadUnit.MAX_LBUS_ADDR, so an address sits at index address
		// minus 1, which the renderer intervals in setGuiVisible rely on. Each addItem fires an
		// item event, which itemStateChanged ignores while no unit is attached.
		for (int i = 1; i <= PSHeadUnit.MAX_LBUS_ADDR; ++i)
		{
			String item = Integer.toString(i);
			lbusAddr.addItem(item);
		}
		
		sep1 = new JLabel();
		sep1.setHorizontalAlignment(JLabel.CENTER);
		sep1.setText(" ");
		// Spans both columns and advances gbc_y, so the next group starts on a fresh row.
		GridBagConstraints gbc_sep1 = makegbc(0, gbc_y++, 2, 1);
		gbc_sep1.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(sep1, gbc_sep1);
		UiHelper.add(sep1, this, defaultFont, true);
		
		isHostEncrypted = new JCheckBox(textManager.getString("checkbox.host_encrypt"));
		isHostEncrypted.setHorizontalAlignment(JCheckBox.LEFT);
		isHostEncrypted.setEnabled(false);
		isHostEncrypted.addItemListener(this);
		// The checkbox in column 0 and its passphrase button in column 1 share one row.
		GridBagConstraints gbc_isHostEncrypted = makegbc(0, gbc_y, 1, 1);
		gbc_isHostEncrypted.fill = GridBagConstraints.NONE;
		gbl.setConstraints(isHostEncrypted, gbc_isHostEncrypted);
		UiHelper.add(isHostEncrypted, this, defaultFont, false);
		
		passPhraseButton = new JButton(textManager.getString("button.enter_passphrase"));
		GridBagConstraints gbc_passPhraseButton = makegbc(1, gbc_y++, 1, 1);
		gbc_passPhraseButton.weightx = 100.0;
		gbc_passPhraseButton.fill = GridBagConstraints.NONE;
		gbl.setConstraints(passPhraseButton, gbc_passPhraseButton);
		// actionPerformed tells this button apart from the others by comparing the event source.
		UiHelper.addButton(passPhraseButton, this, this, defaultFont);

		sep1_1 = new JLabel();
		sep1_1.setHorizontalAlignment(JLabel.CENTER);
		sep1_1.setText(" ");
		GridBagConstraints gbc_sep1_1 = makegbc(0, gbc_y++, 2, 1);
		gbc_sep1_1.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(sep1_1, gbc_sep1_1);
		UiHelper.add(sep1_1, this, defaultFont, true);
		
		isOutdoorModeEnabled = new JCheckBox(textManager.getString("checkbox.outdoor_mode_enabled"));
		isOutdoorModeEnabled.setHorizontalAlignment(JCheckBox.LEFT);
		isOutdoorModeEnabled.setEnabled(false);
		isOutdoorModeEnabled.addItemListener(this);
		GridBagConstraints gbc_isOutdoorModeEnabled = makegbc(0, gbc_y++, 1, 1);
		gbc_isOutdoorModeEnabled.fill = GridBagConstraints.NONE;
		gbl.setConstraints(isOutdoorModeEnabled, gbc_isOutdoorModeEnabled);
		UiHelper.add(isOutdoorModeEnabled, this, defaultFont, false);
		
		sep2 = new JLabel();
		sep2.setHorizontalAlignment(JLabel.CENTER);
		sep2.setText(" ");
		GridBagConstraints gbc_sep2 = makegbc(0, gbc_y++, 2, 1);
		gbc_sep2.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(sep2, gbc_sep2);
		UiHelper.add(sep2, this, defaultFont, true);
		
		rfidModeLabel = new JLabel();
		rfidModeLabel.setHorizontalAlignment(JLabel.LEFT);
		rfidModeLabel.setText(textManager.getString("label.rfid_mode"));
		GridBagConstraints gbc_rfidModeLabel = makegbc(0, gbc_y, 1, 1);
		gbc_rfidModeLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(rfidModeLabel, gbc_rfidModeLabel);
		UiHelper.add(rfidModeLabel, this, defaultFont, true);
		
		// Created with the full list; exchangeData replaces the items with the shorter list when
		// the controller lacks autoread.
		rfidMode = new JComboBox<String>(RFID_MODE);
		rfidMode.addItemListener(this);
		GridBagConstraints gbc_rfidMode = makegbc(1, gbc_y++, 1, 1);
		gbc_rfidMode.weightx = 100.0;
		gbc_rfidMode.fill = GridBagConstraints.NONE;
		gbl.setConstraints(rfidMode, gbc_rfidMode);
		UiHelper.add(rfidMode, this, defaultFont, false);
		
		rfidCardNoPrefixLabel = new JLabel();
		rfidCardNoPrefixLabel.setHorizontalAlignment(JLabel.LEFT);
		rfidCardNoPrefixLabel.setText(textManager.getString("label.rfid_cardno_prefix"));
		GridBagConstraints gbc_rfidCardNoPrefixLabel = makegbc(0, gbc_y, 1, 1);
		gbc_rfidCardNoPrefixLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(rfidCardNoPrefixLabel, gbc_rfidCardNoPrefixLabel);
		UiHelper.add(rfidCardNoPrefixLabel, this, defaultFont, true);
		
		rfidCardNoPrefix = new LimitedTextField(64);
		rfidCardNoPrefix.setHorizontalAlignment(JTextField.LEFT);
		GridBagConstraints gbc_rfidCardNoPrefix = makegbc(1, gbc_y++, 1, 1);
		gbc_rfidCardNoPrefix.weightx = 100.0;
		gbc_rfidCardNoPrefix.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(rfidCardNoPrefix, gbc_rfidCardNoPrefix);
		UiHelper.add(rfidCardNoPrefix, this, defaultFont, false);
		
		rfidCardNoFormatLabel = new JLabel();
		rfidCardNoFormatLabel.setHorizontalAlignment(JLabel.LEFT);
		rfidCardNoFormatLabel.setText(textManager.getString("label.rfid_cardno_format"));
		GridBagConstraints gbc_rfidCardNoFormatLabel = makegbc(0, gbc_y, 1, 1);
		gbc_rfidCardNoFormatLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(rfidCardNoFormatLabel, gbc_rfidCardNoFormatLabel);
		UiHelper.add(rfidCardNoFormatLabel, this, defaultFont, true);
		
		// No item listener is attached; the value is only read when exchangeData saves.
		rfidCardNoFormat = new JComboBox<String>(RFID_CARDNO_FORMAT);
		GridBagConstraints gbc_rfidCardNoFormat = makegbc(1, gbc_y++, 1, 1);
		gbc_rfidCardNoFormat.weightx = 100.0;
		gbc_rfidCardNoFormat.fill = GridBagConstraints.NONE;
		gbl.setConstraints(rfidCardNoFormat, gbc_rfidCardNoFormat);
		UiHelper.add(rfidCardNoFormat, this, defaultFont, false);
		
		rfidClientOffLabel = new JLabel();
		rfidClientOffLabel.setHorizontalAlignment(JLabel.LEFT);
		rfidClientOffLabel.setText(textManager.getString("label.rfid_client_off"));
		GridBagConstraints gbc_rfidClientOffLabel = makegbc(0, gbc_y, 1, 1);
		gbc_rfidClientOffLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(rfidClientOffLabel, gbc_rfidClientOffLabel);
		UiHelper.add(rfidClientOffLabel, this, defaultFont, true);
		
		rfidClientOff = new NumericTextField(3);
		// Offsets accept 1 to PSHeadUnit.MAX_RFID_INPUT_LEN. The field is pre-filled with 1, so a
		// field nobody touched still passes the check in verifyInput.
		rfidClientOff.setInputVerifier(rfidClientOff.getNumericVerifier(1, PSHeadUnit.MAX_RFID_INPUT_LEN));
		rfidClientOff.setHorizontalAlignment(JTextField.LEFT);
		rfidClientOff.setMinimumSize(rfidClientOff.getMaxDimension());
		rfidClientOff.setPreferredSize(rfidClientOff.getMaxDimension());
		rfidClientOff.setText(rfidClientOff.getVerifier().formatVal(Integer.toString(1)));
		GridBagConstraints gbc_rfidClientOff = makegbc(1, gbc_y++, 1, 1);
		gbc_rfidClientOff.weightx = 100.0;
		gbc_rfidClientOff.fill = GridBagConstraints.NONE;
		gbl.setConstraints(rfidClientOff, gbc_rfidClientOff);
		UiHelper.add(rfidClientOff, this, defaultFont, false);
		
		rfidClientLenLabel = new JLabel();
		rfidClientLenLabel.setHorizontalAlignment(JLabel.LEFT);
		rfidClientLenLabel.setText(textManager.getString("label.rfid_client_len"));
		GridBagConstraints gbc_rfidClientLenLabel = makegbc(0, gbc_y, 1, 1);
		gbc_rfidClientLenLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(rfidClientLenLabel, gbc_rfidClientLenLabel);
		UiHelper.add(rfidClientLenLabel, this, defaultFont, true);
		
		rfidClientLen = new NumericTextField(3);
		// Lengths use the single-bound verifier, with MAX_RFID_INPUT_LEN as upper limit, and start
		// empty.
		rfidClientLen.setInputVerifier(rfidClientLen.getNumericVerifier(PSHeadUnit.MAX_RFID_INPUT_LEN));
		rfidClientLen.setHorizontalAlignment(JTextField.LEFT);
		rfidClientLen.setMinimumSize(rfidClientLen.getMaxDimension());
		rfidClientLen.setPreferredSize(rfidClientLen.getMaxDimension());
		GridBagConstraints gbc_rfidClientLen = makegbc(1, gbc_y++, 1, 1);
		gbc_rfidClientLen.weightx = 100.0;
		gbc_rfidClientLen.fill = GridBagConstraints.NONE;
		gbl.setConstraints(rfidClientLen, gbc_rfidClientLen);
		UiHelper.add(rfidClientLen, this, defaultFont, false);
		
		rfidTimeidOffLabel = new JLabel();
		rfidTimeidOffLabel.setHorizontalAlignment(JLabel.LEFT);
		rfidTimeidOffLabel.setText(textManager.getString("label.rfid_timeid_off"));
		GridBagConstraints gbc_rfidTimeidOffLabel = makegbc(0, gbc_y, 1, 1);
		gbc_rfidTimeidOffLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(rfidTimeidOffLabel, gbc_rfidTimeidOffLabel);
		UiHelper.add(rfidTimeidOffLabel, this, defaultFont, true);
		
		rfidTimeidOff = new NumericTextField(3);
		rfidTimeidOff.setInputVerifier(rfidTimeidOff.getNumericVerifier(1, PSHeadUnit.MAX_RFID_INPUT_LEN));
		rfidTimeidOff.setHorizontalAlignment(JTextField.LEFT);
		rfidTimeidOff.setMinimumSize(rfidTimeidOff.getMaxDimension());
		rfidTimeidOff.setPreferredSize(rfidTimeidOff.getMaxDimension());
		rfidTimeidOff.setText(rfidTimeidOff.getVerifier().formatVal(Integer.toString(1)));
		GridBagConstraints gbc_rfidTimeidOff = makegbc(1, gbc_y++, 1, 1);
		gbc_rfidTimeidOff.weightx = 100.0;
		gbc_rfidTimeidOff.fill = GridBagConstraints.NONE;
		gbl.setConstraints(rfidTimeidOff, gbc_rfidTimeidOff);
		UiHelper.add(rfidTimeidOff, this, defaultFont, false);
		
		rfidTimeidLenLabel = new JLabel();
		rfidTimeidLenLabel.setHorizontalAlignment(JLabel.LEFT);
		rfidTimeidLenLabel.setText(textManager.getString("label.rfid_timeid_len"));
		GridBagConstraints gbc_rfidTimeidLenLabel = makegbc(0, gbc_y, 1, 1);
		gbc_rfidTimeidLenLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(rfidTimeidLenLabel, gbc_rfidTimeidLenLabel);
		UiHelper.add(rfidTimeidLenLabel, this, defaultFont, true);
		
		rfidTimeidLen = new NumericTextField(3);
		rfidTimeidLen.setInputVerifier(rfidTimeidLen.getNumericVerifier(PSHeadUnit.MAX_RFID_INPUT_LEN));
		rfidTimeidLen.setHorizontalAlignment(JTextField.LEFT);
		rfidTimeidLen.setMinimumSize(rfidTimeidLen.getMaxDimension());
		rfidTimeidLen.setPreferredSize(rfidTimeidLen.getMaxDimension());
		GridBagConstraints gbc_rfidTimeidLen = makegbc(1, gbc_y++, 1, 1);
		gbc_rfidTimeidLen.weightx = 100.0;
		gbc_rfidTimeidLen.fill = GridBagConstraints.NONE;
		gbl.setConstraints(rfidTimeidLen, gbc_rfidTimeidLen);
		UiHelper.add(rfidTimeidLen, this, defaultFont, false);
		
		sep3 = new JLabel();
		sep3.setHorizontalAlignment(JLabel.CENTER);
		sep3.setText(" ");
		GridBagConstraints gbc_sep3 = makegbc(0, gbc_y++, 2, 1);
		gbc_sep3.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(sep3, gbc_sep3);
		UiHelper.add(sep3, this, defaultFont, true);
		
		psModeLabel = new JLabel();
		psModeLabel.setHorizontalAlignment(JLabel.LEFT);
		psModeLabel.setText(textManager.getString("label.ps_mode"));
		GridBagConstraints gbc_psModeLabel = makegbc(0, gbc_y, 1, 1);
		gbc_psModeLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(psModeLabel, gbc_psModeLabel);
		UiHelper.add(psModeLabel, this, defaultFont, true);
		
		// Read only when saving, together with guideMode and verificationTimeout, in one
		// setPSParameter call.
		psMode = new JComboBox<String>(PS_MODE);
		GridBagConstraints gbc_psMode = makegbc(1, gbc_y++, 1, 1);
		gbc_psMode.weightx = 100.0;
		gbc_psMode.fill = GridBagConstraints.NONE;
		gbl.setConstraints(psMode, gbc_psMode);
		UiHelper.add(psMode, this, defaultFont, false);
		
		guideModeLabel = new JLabel();
		guideModeLabel.setHorizontalAlignment(JLabel.LEFT);
		guideModeLabel.setText(textManager.getString("label.guide_mode"));
		GridBagConstraints gbc_guideModeLabel = makegbc(0, gbc_y, 1, 1);
		gbc_guideModeLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(guideModeLabel, gbc_guideModeLabel);
		UiHelper.add(guideModeLabel, this, defaultFont, true);
		
		guideMode = new JComboBox<String>(GUIDE_MODE);
		GridBagConstraints gbc_guideMode = makegbc(1, gbc_y++, 1, 1);
		gbc_guideMode.weightx = 100.0;
		gbc_guideMode.fill = GridBagConstraints.NONE;
		gbl.setConstraints(guideMode, gbc_guideMode);
		UiHelper.add(guideMode, this, defaultFont, false);
		
		verificationTimeoutLabel = new JLabel();
		verificationTimeoutLabel.setHorizontalAlignment(JLabel.LEFT);
		verificationTimeoutLabel.setText(textManager.getString("label.verification_timeout"));
		GridBagConstraints gbc_verificationTimeoutLabel = makegbc(0, gbc_y, 1, 1);
		gbc_verificationTimeoutLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(verificationTimeoutLabel, gbc_verificationTimeoutLabel);
		UiHelper.add(verificationTimeoutLabel, this, defaultFont, true);
		
		verificationTimeout = new NumericTextField(4);
		// Four-character field with an upper bound of 9999.
		verificationTimeout.setInputVerifier(verificationTimeout.getNumericVerifier(9999));
		verificationTimeout.setHorizontalAlignment(JTextField.LEFT);
		verificationTimeout.setMinimumSize(verificationTimeout.getMaxDimension());
		verificationTimeout.setPreferredSize(verificationTimeout.getMaxDimension());
		GridBagConstraints gbc_verificationTimeout = makegbc(1, gbc_y++, 1, 1);
		gbc_verificationTimeout.weightx = 100.0;
		gbc_verificationTimeout.fill = GridBagConstraints.NONE;
		gbl.setConstraints(verificationTimeout, gbc_verificationTimeout);
		UiHelper.add(verificationTimeout, this, defaultFont, false);
		
		pinCodeLenLabel = new JLabel();
		pinCodeLenLabel.setHorizontalAlignment(JLabel.LEFT);
		pinCodeLenLabel.setText(textManager.getString("label.pin_code_len"));
		GridBagConstraints gbc_pinCodeLenLabel = makegbc(0, gbc_y, 1, 1);
		gbc_pinCodeLenLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(pinCodeLenLabel, gbc_pinCodeLenLabel);
		UiHelper.add(pinCodeLenLabel, this, defaultFont, true);
		
		// One-character field bounded by PSHeadUnit.MAX_PIN_CODE_LEN.
		pinCodeLen = new NumericTextField(1);
		pinCodeLen.setInputVerifier(pinCodeLen.getNumericVerifier(PSHeadUnit.MAX_PIN_CODE_LEN));
		pinCodeLen.setHorizontalAlignment(JTextField.LEFT);
		pinCodeLen.setMinimumSize(pinCodeLen.getMaxDimension());
		pinCodeLen.setPreferredSize(pinCodeLen.getMaxDimension());
		GridBagConstraints gbc_pinCodeLen = makegbc(1, gbc_y++, 1, 1);
		gbc_pinCodeLen.weightx = 100.0;
		gbc_pinCodeLen.fill = GridBagConstraints.NONE;
		gbl.setConstraints(pinCodeLen, gbc_pinCodeLen);
		UiHelper.add(pinCodeLen, this, defaultFont, false);
		
		acmIfLabel = new JLabel();
		acmIfLabel.setHorizontalAlignment(JLabel.LEFT);
		acmIfLabel.setText(textManager.getString("label.acm_if"));
		GridBagConstraints gbc_acmIfLabel = makegbc(0, gbc_y, 1, 1);
		gbc_acmIfLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(acmIfLabel, gbc_acmIfLabel);
		UiHelper.add(acmIfLabel, this, defaultFont, true);
		
		// The selected index doubles as the interface code. A change runs the acmIf branch of
		// itemStateChanged, which shows or hides the OSDP and Wiegand rows.
		acmIf = new JComboBox<String>(ACM_IF);
		acmIf.addItemListener(this);
		GridBagConstraints gbc_acmIf = makegbc(1, gbc_y++, 1, 1);
		gbc_acmIf.weightx = 100.0;
		gbc_acmIf.fill = GridBagConstraints.NONE;
		gbl.setConstraints(acmIf, gbc_acmIf);
		
		acmIfRenderer = new MyComboBoxRenderer();
		acmIf.setRenderer(acmIfRenderer);

		UiHelper.add(acmIf, this, defaultFont, false);
		
		osdppdAddrLabel = new JLabel();
		osdppdAddrLabel.setHorizontalAlignment(JLabel.LEFT);
		osdppdAddrLabel.setText(textManager.getString("label.osdppd_addr"));
		GridBagConstraints gbc_osdppdAddrLabel = makegbc(0, gbc_y, 1, 1);
		gbc_osdppdAddrLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(osdppdAddrLabel, gbc_osdppdAddrLabel);
		UiHelper.add(osdppdAddrLabel, this, defaultFont, true);
		
		osdppdAddr = new JComboBox<String>();
		osdppdAddr.setEditable(false);
		osdppdAddr.setEnabled(false);
		osdppdAddr.addItemListener(this);
		GridBagConstraints gbc_osdppdAddr = makegbc(1, gbc_y++, 1, 1);
		gbc_osdppdAddr.weightx = 100.0;
		gbc_osdppdAddr.fill = GridBagConstraints.NONE;
		gbl.setConstraints(osdppdAddr, gbc_osdppdAddr);
		
		osdppdAddrRenderer = new MyComboBoxRenderer();
		osdppdAddr.setRenderer(osdppdAddrRenderer);
		UiHelper.add(osdppdAddr, this, defaultFont, false);
		// Items are 0 to MAX_OSDPPD_ADDR minus 1, so here the index equals the address, as the
		// renderer intervals in setGuiVisible assume.
		for (int i = 0; i < PSHeadUnit.MAX_OSDPPD_ADDR; ++i)
		{
			String currentItem = Integer.toString(i);
			osdppdAddr.addItem(currentItem);
		}

		osdppdBaudrateLabel = new JLabel();
		osdppdBaudrateLabel.setHorizontalAlignment(JLabel.LEFT);
		osdppdBaudrateLabel.setText(textManager.getString("label.osdppd_baudrate"));
		GridBagConstraints gbc_osdppdBaudrateLabel = makegbc(0, gbc_y, 1, 1);
		gbc_osdppdBaudrateLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(osdppdBaudrateLabel, gbc_osdppdBaudrateLabel);
		UiHelper.add(osdppdBaudrateLabel, this, defaultFont, true);
		
		// itemStateChanged copies a change to every reader of the controller.
		osdppdBaudrate = new JComboBox<String>(PSHeadUnit.OSDPPD_BAUDRATEs);
		osdppdBaudrate.addItemListener(this);
		GridBagConstraints gbc_osdppdBaudrate = makegbc(1, gbc_y++, 1, 1);
		gbc_osdppdBaudrate.weightx = 100.0;
		gbc_osdppdBaudrate.fill = GridBagConstraints.NONE;
		gbl.setConstraints(osdppdBaudrate, gbc_osdppdBaudrate);
		UiHelper.add(osdppdBaudrate, this, defaultFont, false);
		
		osdppdScbkButton = new JButton(textManager.getString("button.enter_osdppd_scbk"));
		// The key button sits alone in column 0 on a row of its own.
		GridBagConstraints gbc_osdppdScbkButton = makegbc(0, gbc_y++, 1, 1);
		gbc_osdppdScbkButton.fill = GridBagConstraints.NONE;
		gbl.setConstraints(osdppdScbkButton, gbc_osdppdScbkButton);
		UiHelper.addButton(osdppdScbkButton, this, this, defaultFont);

		osdpDataTypeLabel = new JLabel();
		osdpDataTypeLabel.setHorizontalAlignment(JLabel.LEFT);
		osdpDataTypeLabel.setText(textManager.getString("label.osdp_data_type"));
		GridBagConstraints gbc_osdpDataTypeLabel = makegbc(0, gbc_y, 1, 1);
		gbc_osdpDataTypeLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(osdpDataTypeLabel, gbc_osdpDataTypeLabel);
		UiHelper.add(osdpDataTypeLabel, this, defaultFont, true);
		
		osdpDataType = new JComboBox<String>(OSDP_DATA_TYPE);
		osdpDataType.addItemListener(this);
		GridBagConstraints gbc_osdpDataType = makegbc(1, gbc_y++, 1, 1);
		gbc_osdpDataType.weightx = 100.0;
		gbc_osdpDataType.fill = GridBagConstraints.NONE;
		gbl.setConstraints(osdpDataType, gbc_osdpDataType);
		UiHelper.add(osdpDataType, this, defaultFont, false);
		
		wiegandFormatterLabel = new JLabel();
		wiegandFormatterLabel.setHorizontalAlignment(JLabel.LEFT);
		wiegandFormatterLabel.setText(textManager.getString("label.wiegand_formatter"));
		GridBagConstraints gbc_wiegandFormatterLabel = makegbc(0, gbc_y, 1, 1);
		gbc_wiegandFormatterLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(wiegandFormatterLabel, gbc_wiegandFormatterLabel);
		UiHelper.add(wiegandFormatterLabel, this, defaultFont, true);
		
		// Starts empty and disabled; updateWiegandFormatter fills it from
		// supportedWiegandFormatter.
		wiegandFormatter = new JComboBox<String>();
		wiegandFormatter.setEditable(false);
		wiegandFormatter.setEnabled(false);
		wiegandFormatter.addItemListener(this);
		GridBagConstraints gbc_wiegandFormatter = makegbc(1, gbc_y++, 1, 1);
		gbc_wiegandFormatter.weightx = 100.0;
		gbc_wiegandFormatter.fill = GridBagConstraints.NONE;
		gbl.setConstraints(wiegandFormatter, gbc_wiegandFormatter);
		UiHelper.add(wiegandFormatter, this, defaultFont, false);
		
		wiegandTimeoutLabel = new JLabel();
		wiegandTimeoutLabel.setHorizontalAlignment(JLabel.LEFT);
		wiegandTimeoutLabel.setText(textManager.getString("label.wiegand_timeout"));
		GridBagConstraints gbc_wiegandTimeoutLabel = makegbc(0, gbc_y, 1, 1);
		gbc_wiegandTimeoutLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(wiegandTimeoutLabel, gbc_wiegandTimeoutLabel);
		UiHelper.add(wiegandTimeoutLabel, this, defaultFont, true);
		
		wiegandTimeout = new NumericTextField(2);
		// The Wiegand timeout accepts 1 to 99.
		wiegandTimeout.setInputVerifier(wiegandTimeout.getNumericVerifier(1, 99));
		wiegandTimeout.setHorizontalAlignment(JTextField.LEFT);
		wiegandTimeout.setMinimumSize(wiegandTimeout.getMaxDimension());
		wiegandTimeout.setPreferredSize(wiegandTimeout.getMaxDimension());
		GridBagConstraints gbc_wiegandTimeout = makegbc(1, gbc_y++, 1, 1);
		gbc_wiegandTimeout.weightx = 100.0;
		gbc_wiegandTimeout.fill = GridBagConstraints.NONE;
		gbl.setConstraints(wiegandTimeout, gbc_wiegandTimeout);
		UiHelper.add(wiegandTimeout, this, defaultFont, false);
		
		clockDataLenLabel = new JLabel();
		clockDataLenLabel.setHorizontalAlignment(JLabel.LEFT);
		clockDataLenLabel.setText(textManager.getString("label.clock_data_len"));
		GridBagConstraints gbc_clockDataLenLabel = makegbc(0, gbc_y, 1, 1);
		gbc_clockDataLenLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(clockDataLenLabel, gbc_clockDataLenLabel);
		UiHelper.add(clockDataLenLabel, this, defaultFont, true);
		
		clockDataLen = new NumericTextField(3);
		clockDataLen.setInputVerifier(clockDataLen.getNumericVerifier(PSHeadUnit.MAX_CLOCK_DATA_LEN));
		clockDataLen.setHorizontalAlignment(JTextField.LEFT);
		clockDataLen.setMinimumSize(clockDataLen.getMaxDimension());
		clockDataLen.setPreferredSize(clockDataLen.getMaxDimension());
		GridBagConstraints gbc_clockDataLen = makegbc(1, gbc_y++, 1, 1);
		gbc_clockDataLen.weightx = 100.0;
		gbc_clockDataLen.fill = GridBagConstraints.NONE;
		gbl.setConstraints(clockDataLen, gbc_clockDataLen);
		UiHelper.add(clockDataLen, this, defaultFont, false);
		
		wiegandSendFailed = new JCheckBox(textManager.getString("checkbox.wiegand_send_failed"));
		wiegandSendFailed.setHorizontalAlignment(JCheckBox.LEFT);
		wiegandSendFailed.setEnabled(false);
		wiegandSendFailed.addItemListener(this);
		// Placed in column 1 of the current row without advancing gbc_y, so it shares a cell with
		// the OSDP format length field below. The send-failed box goes with Wiegand and the length
		// with OSDP formatted data, and with a controller attached the visibility rules show at
		// most one of them.
		GridBagConstraints gbc_wiegandSendFailed = makegbc(1, gbc_y, 1, 1);
		gbc_wiegandSendFailed.fill = GridBagConstraints.NONE;
		gbl.setConstraints(wiegandSendFailed, gbc_wiegandSendFailed);
		UiHelper.add(wiegandSendFailed, this, defaultFont, false);
		
		osdpFmtLenLabel = new JLabel();
		osdpFmtLenLabel.setHorizontalAlignment(JLabel.LEFT);
		osdpFmtLenLabel.setText(textManager.getString("label.osdp_fmt_len"));
		GridBagConstraints gbc_osdpFmtLenLabel = makegbc(0, gbc_y, 1, 1);
		gbc_osdpFmtLenLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(osdpFmtLenLabel, gbc_osdpFmtLenLabel);
		UiHelper.add(osdpFmtLenLabel, this, defaultFont, true);
		
		osdpFmtLen = new NumericTextField(3);
		osdpFmtLen.setInputVerifier(osdpFmtLen.getNumericVerifier(PSHeadUnit.MAX_OSDP_FMT_LEN));
		osdpFmtLen.setHorizontalAlignment(JTextField.LEFT);
		osdpFmtLen.setMinimumSize(osdpFmtLen.getMaxDimension());
		osdpFmtLen.setPreferredSize(osdpFmtLen.getMaxDimension());
		GridBagConstraints gbc_osdpFmtLen = makegbc(1, gbc_y++, 1, 1);
		gbc_osdpFmtLen.weightx = 100.0;
		gbc_osdpFmtLen.fill = GridBagConstraints.NONE;
		gbl.setConstraints(osdpFmtLen, gbc_osdpFmtLen);
		UiHelper.add(osdpFmtLen, this, defaultFont, false);
		
		sep4 = new JLabel();
		sep4.setHorizontalAlignment(JLabel.CENTER);
		sep4.setText(" ");
		GridBagConstraints gbc_sep4 = makegbc(0, gbc_y++, 2, 1);
		gbc_sep4.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(sep4, gbc_sep4);
		UiHelper.add(sep4, this, defaultFont, true);

		actionButton = new JButton(textManager.getString("button.actions"));
		// Opens the action dialog; actionPerformed stores its four results on the unit.
		GridBagConstraints gbc_actionButton= makegbc(0, gbc_y++, 1, 1);
		gbc_actionButton.fill = GridBagConstraints.NONE;
		gbl.setConstraints(actionButton, gbc_actionButton);
		UiHelper.addButton(actionButton, this, this, defaultFont);
		
		sep5 = new JLabel();
		sep5.setHorizontalAlignment(JLabel.CENTER);
		sep5.setText(" ");
		GridBagConstraints gbc_sep5 = makegbc(0, gbc_y++, 2, 1);
		gbc_sep5.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(sep5, gbc_sep5);
		UiHelper.add(sep5, this, defaultFont, true);
		
		isLocalEnrollEnabled = new JCheckBox(textManager.getString("checkbox.local_enroll_enabled"));
		isLocalEnrollEnabled.setHorizontalAlignment(JCheckBox.LEFT);
		isLocalEnrollEnabled.setEnabled(false);
		isLocalEnrollEnabled.addItemListener(this);
		GridBagConstraints gbc_isLocalEnrollEnabled = makegbc(0, gbc_y, 1, 1);
		gbc_isLocalEnrollEnabled.fill = GridBagConstraints.NONE;
		gbl.setConstraints(isLocalEnrollEnabled, gbc_isLocalEnrollEnabled);
		UiHelper.add(isLocalEnrollEnabled, this, defaultFont, false);
		
		// Disabled until the local-enroll checkbox is ticked; updateGui and itemStateChanged keep
		// the button and the checkbox in step.
		localEnrollMasterCardsButton = new JButton(textManager.getString("button.local_enroll_mastercards"));
		localEnrollMasterCardsButton.setEnabled(false);
		GridBagConstraints gbc_localEnrollMasterCardsButton = makegbc(1, gbc_y++, 1, 1);
		gbc_localEnrollMasterCardsButton.fill = GridBagConstraints.NONE;
		gbl.setConstraints(localEnrollMasterCardsButton, gbc_localEnrollMasterCardsButton);
		UiHelper.addButton(localEnrollMasterCardsButton, this, this, defaultFont);

		isBaltechreaderEncrypted = new JCheckBox(textManager.getString("checkbox.baltechreader_encrypt"));
		isBaltechreaderEncrypted.setHorizontalAlignment(JCheckBox.LEFT);
		isBaltechreaderEncrypted.setEnabled(false);
		isBaltechreaderEncrypted.addItemListener(this);
		GridBagConstraints gbc_isBaltechreaderEncrypted = makegbc(0, gbc_y, 1, 1);
		gbc_isBaltechreaderEncrypted.fill = GridBagConstraints.NONE;
		gbl.setConstraints(isBaltechreaderEncrypted, gbc_isBaltechreaderEncrypted);
		UiHelper.add(isBaltechreaderEncrypted, this, defaultFont, false);
		
		baltechreaderEncryptButton = new JButton(textManager.getString("button.baltechreader_encrypt"));
		// Left enabled here although its checkbox starts disabled. updateGui later enables it only
		// when the unit is in editing mode and the reader-encryption checkbox is ticked.
		baltechreaderEncryptButton.setEnabled(true);
		GridBagConstraints gbc_baltechreaderEncryptButton = makegbc(1, gbc_y++, 1, 1);
		gbc_baltechreaderEncryptButton.fill = GridBagConstraints.NONE;
		gbl.setConstraints(baltechreaderEncryptButton, gbc_baltechreaderEncryptButton);
		UiHelper.addButton(baltechreaderEncryptButton, this, this, defaultFont);

		sep6 = new JLabel();
		sep6.setHorizontalAlignment(JLabel.CENTER);
		sep6.setText(" ");
		GridBagConstraints gbc_sep6 = makegbc(0, gbc_y++, 2, 1);
		gbc_sep6.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(sep6, gbc_sep6);
		UiHelper.add(sep6, this, defaultFont, true);
		
		tamperDoLabel = new JLabel();
		tamperDoLabel.setHorizontalAlignment(JLabel.LEFT);
		tamperDoLabel.setText(textManager.getString("label.tamper_do"));
		GridBagConstraints gbc_tamperDoLabel = makegbc(0, gbc_y, 1, 1);
		gbc_tamperDoLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(tamperDoLabel, gbc_tamperDoLabel);
		UiHelper.add(tamperDoLabel, this, defaultFont, true);
		
		tamperDo = new JComboBox<String>(TAMPER_DO);
		GridBagConstraints gbc_tamperDo = makegbc(1, gbc_y++, 1, 1);
		gbc_tamperDo.weightx = 100.0;
		gbc_tamperDo.fill = GridBagConstraints.NONE;
		gbl.setConstraints(tamperDo, gbc_tamperDo);
		UiHelper.add(tamperDo, this, defaultFont, false);
		
		powersaveTimeoutLabel = new JLabel();
		powersaveTimeoutLabel.setHorizontalAlignment(JLabel.LEFT);
		powersaveTimeoutLabel.setText(textManager.getString("label.powersave_timeout"));
		GridBagConstraints gbc_powersaveTimeoutLabel = makegbc(0, gbc_y, 1, 1);
		gbc_powersaveTimeoutLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(powersaveTimeoutLabel, gbc_powersaveTimeoutLabel);
		UiHelper.add(powersaveTimeoutLabel, this, defaultFont, true);
		
		powersaveTimeout = new NumericTextField(3);
		// Three-character field with an upper bound of 999.
		powersaveTimeout.setInputVerifier(powersaveTimeout.getNumericVerifier(999));
		powersaveTimeout.setHorizontalAlignment(JTextField.LEFT);
		powersaveTimeout.setMinimumSize(powersaveTimeout.getMaxDimension());
		powersaveTimeout.setPreferredSize(powersaveTimeout.getMaxDimension());
		GridBagConstraints gbc_powersaveTimeout = makegbc(1, gbc_y++, 1, 1);
		gbc_powersaveTimeout.weightx = 100.0;
		gbc_powersaveTimeout.fill = GridBagConstraints.NONE;
		gbl.setConstraints(powersaveTimeout, gbc_powersaveTimeout);
		UiHelper.add(powersaveTimeout, this, defaultFont, false);
		
		isPowersaveColorEnabled = new JCheckBox(textManager.getString("checkbox.powersave_color"));
		isPowersaveColorEnabled.setHorizontalAlignment(JCheckBox.LEFT);
		isPowersaveColorEnabled.setEnabled(false);
		isPowersaveColorEnabled.addItemListener(this);
		GridBagConstraints gbc_isPowersaveColorEnabled = makegbc(0, gbc_y++, 1, 1);
		gbc_isPowersaveColorEnabled.fill = GridBagConstraints.NONE;
		gbl.setConstraints(isPowersaveColorEnabled, gbc_isPowersaveColorEnabled);
		UiHelper.add(isPowersaveColorEnabled, this, defaultFont, false);
		
		powersaveColorLabel = new JLabel();
		powersaveColorLabel.setHorizontalAlignment(JLabel.LEFT);
		powersaveColorLabel.setText(textManager.getString("label.powersave_color"));
		GridBagConstraints gbc_powersaveColorLabel = makegbc(0, gbc_y, 1, 1);
		gbc_powersaveColorLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(powersaveColorLabel, gbc_powersaveColorLabel);
		UiHelper.add(powersaveColorLabel, this, defaultFont, true);
		
		powersaveColor = new NumericTextField(3);
		// Bounded by PSHeadUnit.ME_POWERSAVE_COLOR_MAX; verifyInput checks it only while its
		// checkbox is ticked.
		powersaveColor.setInputVerifier(powersaveColor.getNumericVerifier(PSHeadUnit.ME_POWERSAVE_COLOR_MAX));
		powersaveColor.setHorizontalAlignment(JTextField.LEFT);
		powersaveColor.setMinimumSize(powersaveColor.getMaxDimension());
		powersaveColor.setPreferredSize(powersaveColor.getMaxDimension());
		GridBagConstraints gbc_powersaveColor = makegbc(1, gbc_y++, 1, 1);
		gbc_powersaveColor.weightx = 100.0;
		gbc_powersaveColor.fill = GridBagConstraints.NONE;
		gbl.setConstraints(powersaveColor, gbc_powersaveColor);
		UiHelper.add(powersaveColor, this, defaultFont, false);
		
		sep7 = new JLabel();
		sep7.setHorizontalAlignment(JLabel.CENTER);
		sep7.setText(" ");
		GridBagConstraints gbc_sep7 = makegbc(0, gbc_y++, 2, 1);
		gbc_sep7.fill = GridBagConstraints.HORIZONTAL;
		gbl.setConstraints(sep7, gbc_sep7);
		UiHelper.add(sep7, this, defaultFont, true);
		
		isBookLogEnabled = new JCheckBox(textManager.getString("checkbox.booklog_enabled"));
		isBookLogEnabled.setHorizontalAlignment(JCheckBox.LEFT);
		isBookLogEnabled.setEnabled(false);
		isBookLogEnabled.addItemListener(this);
		GridBagConstraints gbc_isBookLogEnabled = makegbc(0, gbc_y++, 1, 1);
		gbc_isBookLogEnabled.fill = GridBagConstraints.NONE;
		gbl.setConstraints(isBookLogEnabled, gbc_isBookLogEnabled);
		UiHelper.add(isBookLogEnabled, this, defaultFont, false);
		
		bookLogSizeLabel = new JLabel();
		bookLogSizeLabel.setHorizontalAlignment(JLabel.LEFT);
		bookLogSizeLabel.setText(textManager.getString("label.booklog_size"));
		GridBagConstraints gbc_bookLogSizeLabel = makegbc(0, gbc_y, 1, 1);
		gbc_bookLogSizeLabel.fill = GridBagConstraints.NONE;
		gbl.setConstraints(bookLogSizeLabel, gbc_bookLogSizeLabel);
		UiHelper.add(bookLogSizeLabel, this, defaultFont, true);
		
		bookLogSize = new NumericTextField(5);
		// Five-character field with an upper bound of 99999.
		bookLogSize.setInputVerifier(bookLogSize.getNumericVerifier(99999));
		bookLogSize.setHorizontalAlignment(JTextField.LEFT);
		bookLogSize.setMinimumSize(bookLogSize.getMaxDimension());
		bookLogSize.setPreferredSize(bookLogSize.getMaxDimension());
		GridBagConstraints gbc_bookLogSize = makegbc(1, gbc_y++, 1, 1);
		gbc_bookLogSize.weightx = 100.0;
		gbc_bookLogSize.fill = GridBagConstraints.NONE;
		gbl.setConstraints(bookLogSize, gbc_bookLogSize);
		UiHelper.add(bookLogSize, this, defaultFont, false);
		
		isBookLogNoQsEnabled = new JCheckBox(textManager.getString("checkbox.booklog_no_qs_enabled"));
		isBookLogNoQsEnabled.setHorizontalAlignment(JCheckBox.LEFT);
		isBookLogNoQsEnabled.setEnabled(false);
		isBookLogNoQsEnabled.addItemListener(this);
		GridBagConstraints gbc_isBookLogNoQsEnabled = makegbc(0, gbc_y++, 1, 1);
		gbc_isBookLogNoQsEnabled.fill = GridBagConstraints.NONE;
		gbl.setConstraints(isBookLogNoQsEnabled, gbc_isBookLogNoQsEnabled);
		UiHelper.add(isBookLogNoQsEnabled, this, defaultFont, false);
		
		// addTail finishes the layout after the last row, and setGuiVisible(true) then sets the
		// initial visibility.
		addTail();
		setGuiVisible(true);
	}
	
	/**
	 * Attaches the unit to display and hides the fields; they stay hidden until
	 * exchangeData(false, ...) runs updateGui.
	 */
	public void setHeadUnit(PSHeadUnit headUnit)
	{
		this.refObj = headUnit;
		setGuiVisible(false);
	}
	
	/**
	 * Casts the refObj of the base panel, so refObj must hold a PSHeadUnit.
	 */
	public PSHeadUnit getHeadUnit()
	{
		return (PSHeadUnit) this.refObj;
	}
	
	/**
	 * Returns null instead of failing when no unit is attached.
	 */
	@Override
	public PSController getController()
	{
		PSHeadUnit headUnit = getHeadUnit();
		return (headUnit != null ? headUnit.getController() : null);
	}
	
	/**
	 * Marks both the unit and its controller as being edited, then reloads the widgets with
	 * refresh true. The editing flag makes updateGui show and enable the fields, and refresh is
	 * passed on to readInfo for the status page. An attached unit is required, because it is used
	 * without a null check.
	 */
	public void edit()
	{
		PSHeadUnit headUnit = getHeadUnit();
		headUnit.setEditing();
		headUnit.getController().setEditing();
		exchangeData(false, true);
	}

	/**
	 * With fromGui false, the unit's values are loaded into the widgets, the status page is
	 * rebuilt and visibility is applied again. With fromGui true, the widget values are written
	 * back to the unit, but only while the unit is in editing mode. The method returns at once
	 * when no unit is attached.
	 */
	@Override
	public void exchangeData(boolean fromGui, boolean refresh)
	{
		PSHeadUnit headUnit = getHeadUnit();
		if (headUnit == null) return;
		if (fromGui == false)
		{
			// The controller is used below without a null check, so a unit being loaded needs one.
			PSController controller = headUnit.getController();
			this.setTitle();

			// Setting a checkbox fires its item handler, which writes the same value back to the
			// unit or toggles dependent rows.
			this.isReaderEnabled.setSelected(headUnit.isReaderEnabled());
			try
			{
				// The flag is cleared in finally, so an exception while refilling cannot leave
				// serial selections ignored afterwards.
				dontTouchReaderSerial = true;
				readerSerial.removeAllItems();
				// The serial list is built only for controllers with two readers; otherwise it
				// stays empty, and setGuiVisible hides it.
				if (controller.getHeadUnitNum() == 2)
				{
					for (PSHeadUnit hu : controller.getHeadUnits())
					{
						String serial = hu.getReaderSerial();
						if (serial != null)
						{
							int cnt = readerSerial.getItemCount();
							int idx;
							// Insertion sort in case-insensitive order: idx stops at the first
							// entry that sorts after the new serial. Example: with A1 and C3
							// listed, b2 stops at C3 and lands between them, while an equal serial
							// compares as 0 and goes after its twin.
							for (idx = 0; idx < cnt; ++idx)
							{
								if (readerSerial.getItemAt(idx).compareToIgnoreCase(serial) > 0) break;
							}
							readerSerial.insertItemAt(serial, idx);
						}
					}
					// Selects this unit's own serial; for a non-editable combo, a value not in the
					// list leaves the selection unchanged.
					readerSerial.setSelectedItem(headUnit.getReaderSerial());
				}
			} finally
			{
				dontTouchReaderSerial = false;
			}
			
			this.annotation.setText(headUnit.getAnnotation());
			// lbus and OSDP addresses are selected by their string value, which matches the items
			// built with Integer.toString in the constructor.
			this.lbusAddr.setSelectedItem(headUnit.getLbusAddr());
			this.isHostEncrypted.setSelected(headUnit.isHostEncrypted());
			String[] items;
			// Autoread support decides which mode list is offered. Removing and re-adding the
			// items fires rfidMode item events, which update the card-number rows.
			if (controller.supportsAutoread())
			{
				items = RFID_MODE;
			} else
			{
				items = RFID_MODE_NO_AUTOREAD;
			}
			rfidMode.removeAllItems();
			for (String item : items)
			{
				rfidMode.addItem(item);
			}
			// The stored mode is an index into whichever list was just loaded.
			this.rfidMode.setSelectedIndex(new Integer(headUnit.getRfidMode()));
			this.rfidCardNoPrefix.setText(headUnit.getRfidCardNoPrefix());
			this.rfidCardNoFormat.setSelectedIndex(new Integer(headUnit.getRfidCardNoFormat()));
			// Offsets use the ForGui getters, lengths the plain ones. Each value passes through
			// the field verifier's formatVal, and caret 0 shows the start of the text.
			rfidClientOff.setText(rfidClientOff.getVerifier().formatVal(headUnit.getRfidClientOffForGui()));
			rfidClientOff.setCaretPosition(0);
			rfidClientLen.setText(rfidClientLen.getVerifier().formatVal(headUnit.getRfidClientLen()));
			rfidClientLen.setCaretPosition(0);
			rfidTimeidOff.setText(rfidTimeidOff.getVerifier().formatVal(headUnit.getRfidTimeidOffForGui()));
			rfidTimeidOff.setCaretPosition(0);
			rfidTimeidLen.setText(rfidTimeidLen.getVerifier().formatVal(headUnit.getRfidTimeidLen()));
			rfidTimeidLen.setCaretPosition(0);

			this.psMode.setSelectedIndex(headUnit.getPSMode());
			this.guideMode.setSelectedIndex(headUnit.getGuideMode());
			// The timeout is an int here and is converted to text before formatting.
			this.verificationTimeout.setText(verificationTimeout.getVerifier().formatVal(Integer.toString(headUnit.getVerificationTimeout())));
			// Resets to no tamper output first. The loop then selects the entry whose text equals
			// the stored value, so a null or unmatched value leaves index 0.
			this.tamperDo.setSelectedIndex(0);
			String tamperDoStr = headUnit.getTamperDo();
			if (tamperDoStr != null)
			{
				for (int i = 0; i < tamperDo.getItemCount(); ++i)
				{
					if (tamperDoStr.equals(tamperDo.getItemAt(i)))
					{
						this.tamperDo.setSelectedIndex(i);
						break;
					}
				}
			}
			pinCodeLen.setText(pinCodeLen.getVerifier().formatVal(headUnit.getPinCodeLen()));
			pinCodeLen.setCaretPosition(0);
			// getAcmIfInt gives the index directly. Selecting it fires the acmIf item handler,
			// which shows or hides the interface rows.
			this.acmIf.setSelectedIndex(headUnit.getAcmIfInt());
			this.osdppdAddr.setSelectedItem(headUnit.getOsdppdAddr());
			// Selecting the baud rate fires the osdppdBaudrate handler, which writes this value to
			// every reader of the controller.
			this.osdppdBaudrate.setSelectedItem(headUnit.getOsdppdBaudrate());
			this.osdpDataType.setSelectedIndex(new Integer(headUnit.getOsdpDataType()));
			// The formatter list is only queried when the controller is standalone and the unit is
			// being edited; otherwise it stays null and updateWiegandFormatter empties the combo.
			this.supportedWiegandFormatter = null;
			if ((controller != null) && controller.isStandalone() && headUnit.isEditing()) supportedWiegandFormatter = new PSControllerTools().wiegandformatter(headUnit.getController(), true);
			updateWiegandFormatter();
			String wiegandFormatterStr = headUnit.getWiegandFormatter();
			// Restores the stored formatter only when the combo has items; a formatter missing
			// from the list leaves the current selection.
			if ((wiegandFormatterStr != null) && (this.wiegandFormatter.getItemCount() != 0)) this.wiegandFormatter.setSelectedItem(wiegandFormatterStr);
			wiegandTimeout.setText(wiegandTimeout.getVerifier().formatVal(headUnit.getWiegandTimeout()));
			clockDataLen.setText(clockDataLen.getVerifier().formatVal(headUnit.getClockDataLen()));
			clockDataLen.setCaretPosition(0);
			this.wiegandSendFailed.setSelected(headUnit.getWiegandSendFailed());
			osdpFmtLen.setText(osdpFmtLen.getVerifier().formatVal(headUnit.getOsdpFmtLen()));
			osdpFmtLen.setCaretPosition(0);
			this.isLocalEnrollEnabled.setSelected(headUnit.isLocalEnrollEnabled());
			this.isBaltechreaderEncrypted.setSelected(headUnit.isBaltechReaderEncrypted());
			powersaveTimeout.setText(powersaveTimeout.getVerifier().formatVal(headUnit.getMagiceyePowersaveTimeout()));
			powersaveTimeout.setCaretPosition(0);
			this.isPowersaveColorEnabled.setSelected(headUnit.isPowersaveColorEnabled());
			// With power-save colour off, the field shows 0 instead of the stored colour.
			powersaveColor.setText(powersaveColor.getVerifier().formatVal(headUnit.isPowersaveColorEnabled() ? headUnit.getMagiceyePowersaveColor() : Integer.toString(0)));
			powersaveColor.setCaretPosition(0);
			this.isBookLogEnabled.setSelected(headUnit.isBookLogEnabled());
			bookLogSize.setText(bookLogSize.getVerifier().formatVal(headUnit.getBookLogSize()));
			bookLogSize.setCaretPosition(0);
			this.isBookLogNoQsEnabled.setSelected(headUnit.isBookLogNoQsEnabled());
			this.isOutdoorModeEnabled.setSelected(headUnit.isOutdoorModeEnabled());
			
			// update builds the status HTML, passing refresh on to readInfo; updateGui then
			// applies visibility and enabled state according to editing mode.
			update(refresh);
			updateGui();
		} else
		{
			// Outside editing mode nothing is written back, so a unit that was only viewed keeps
			// its values.
			if (!headUnit.isEditing()) return;
			this.setTitle();

			headUnit.setReaderEnabled(this.isReaderEnabled.isSelected());
			// A null selection, as with an empty serial list, keeps the stored serial; the lbus
			// address, OSDP address and baud rate below follow the same rule.
			String controllerProp = (String) this.readerSerial.getSelectedItem();
			if (controllerProp != null) headUnit.setReaderSerial(controllerProp);
			controllerProp = (String) this.lbusAddr.getSelectedItem();
			if (controllerProp != null) headUnit.setLbusAddr(controllerProp);
			headUnit.setAnnotation(this.annotation.getText());
			headUnit.setHostEncrypted(this.isHostEncrypted.isSelected());
			// Combo indices are stored as decimal strings; index 2, for example, becomes "2".
			headUnit.setRfidMode(Integer.toString(this.rfidMode.getSelectedIndex()));
			headUnit.setRfidCardNoPrefix(this.rfidCardNoPrefix.getText());
			headUnit.setRfidCardNoFormat(Integer.toString(rfidCardNoFormat.getSelectedIndex()));
			// Offsets are written through the FromGui setters, the counterparts of the ForGui
			// getters used when loading; lengths use the plain setters.
			headUnit.setRfidClientOffFromGui(this.rfidClientOff.getText());
			headUnit.setRfidClientLen(this.rfidClientLen.getText());
			headUnit.setRfidTimeidOffFromGui(this.rfidTimeidOff.getText());
			headUnit.setRfidTimeidLen(this.rfidTimeidLen.getText());
			
			// Integer.valueOf needs the timeout field to hold a number; an empty or non-numeric
			// field throws NumberFormatException here.
			headUnit.setPSParameter(psMode.getSelectedIndex(), guideMode.getSelectedIndex(), Integer.valueOf(this.verificationTimeout.getText()));
			// Index 0 is stored as null and other entries as their displayed text, which
			// exchangeData matches again when loading.
			if (tamperDo.getSelectedIndex() == 0)
			{
				headUnit.setTamperDo(null);
			} else
			{
				headUnit.setTamperDo((String) tamperDo.getSelectedItem());
			}
			headUnit.setPinCodeLen(pinCodeLen.getText());
			// Interface and data type are stored as index strings, like the other combo values.
			headUnit.setAcmIf(Integer.toString(acmIf.getSelectedIndex()));
			headUnit.setOsdpDataType(Integer.toString(osdpDataType.getSelectedIndex()));
			controllerProp = (String) this.osdppdAddr.getSelectedItem();
			if (controllerProp != null) headUnit.setOsdppdAddr(controllerProp);
			controllerProp = (String) this.osdppdBaudrate.getSelectedItem();
			if (controllerProp != null) headUnit.setOsdppdBaudrate(controllerProp);
			// Unlike the addresses, the formatter is written even when nothing is selected, so an
			// empty combo stores null.
			headUnit.setWiegandFormatter((String) this.wiegandFormatter.getSelectedItem());
			headUnit.setWiegandTimeout(wiegandTimeout.getText());
			headUnit.setClockDataLen(clockDataLen.getText());
			headUnit.setWiegandSendFailed(this.wiegandSendFailed.isSelected());
			headUnit.setOsdpFmtLen(osdpFmtLen.getText());
			headUnit.setLocalEnrollEnabled(this.isLocalEnrollEnabled.isSelected());
			headUnit.setBaltechreaderEncrypted(this.isBaltechreaderEncrypted.isSelected());
			headUnit.setMagiceyePowersaveTimeout(powersaveTimeout.getText());
			// With the colour checkbox cleared, the default colour constant is saved instead of
			// the field text.
			headUnit.setMagiceyePowersaveColor(this.isPowersaveColorEnabled.isSelected() ? powersaveColor.getText() : Integer.toString(PSHeadUnit.ME_POWERSAVE_COLOR_DEFAULT));
			headUnit.setBookLogEnabled(this.isBookLogEnabled.isSelected());
			headUnit.setBookLogSize(bookLogSize.getText());
			headUnit.setBookLogNoQsEnabled(this.isBookLogNoQsEnabled.isSelected());
			headUnit.setOutdoorModeEnabled(this.isOutdoorModeEnabled.isSelected());
		}
	}
	
	// overridden methods from SetupBasePanel
	
	@Override
	public void setToolbarsVisible(boolean visible)
	{
		// The action toolbar shows when asked and the controller is absent or was not found by
		// broadcast. Of its items only updateButton stays visible: the listed buttons and
		// separators are hidden, readDbButton and its separator only when
		// IntusPSSetup.isSmallEnterprise() is true. The IP setup toolbar is hidden whenever this
		// method runs.
		PSController controller = getController();
		boolean isVisible = visible && ((controller == null) || (controller.fromBcast() == false));
		actionToolbar.setVisible(isVisible);
		ipsetupToolbar.setVisible(false);
		
		updateButton.setVisible(isVisible);
		if (isVisible)
		{
			atSep1.setVisible(false);
			removeButton.setVisible(false);
			atSep2.setVisible(false);
			settimeButton.setVisible(false);
			atSep3.setVisible(false);
			rebootButton.setVisible(false);
			atSep4.setVisible(false);
			fwUpdateButton.setVisible(false);
			atSep5.setVisible(false);
			readLogButton.setVisible(false);
			atSep6.setVisible(false);
			readFileButton.setVisible(false);
			if (IntusPSSetup.isSmallEnterprise())
			{
				atSep7.setVisible(false);
				readDbButton.setVisible(false);
			}
		}
	}

	// overridden methods from SetupBasePanel (end)

	private void setGuiVisible(boolean visible)
	{
		// Computes the visibility of each row from the flag, the controller's capabilities and the
		// current widget selections, and recomputes the enabled-index sets of the three restricted
		// combos. Capability tests fall back to the flag or to true when no controller is known,
		// so with no unit attached the rows follow the flag alone.
		PSHeadUnit headUnit = getHeadUnit();
		PSController controller = (headUnit != null) ? headUnit.getController() : null;
		int headUnitNum = controller == null ? 0 : controller.getHeadUnitNum();
		// Edit-toolbar flag: true only when asked to show and, if a controller is known, it is in
		// editing mode.
		boolean isVisible = visible && ((controller == null) ? visible : controller.isEditing());
		// Status flag: with a controller, the status area shows only when the fields are hidden
		// and the controller is not editing, so updateGui swaps between the fields and the status
		// page.
		boolean isStatusVisible = (controller == null) ? visible : (visible == false) && (controller.isEditing() == false);
		boolean tmp = visible && (controller == null ? visible : controller.supportsReaderEnabled());
		isReaderEnabled.setVisible(tmp);
		// The serial chooser is offered only for controllers with two readers, since its list is
		// built from both readers' serials.
		tmp = visible && (controller == null ? visible : headUnitNum == 2);
		readerSerialLabel.setVisible(tmp);
		readerSerial.setVisible(tmp);
		annotationLabel.setVisible(visible);
		annotation.setVisible(visible);
		// The lbus address row is shown only for lbus controllers.
		tmp = visible && ((controller == null) || controller.isLBus());
		lbusAddrLabel.setVisible(tmp);
		lbusAddr.setVisible(tmp);
		// only addresses not used by the other reader are selectable
		lbusAddrRenderer.setSelectionInterval(0, 7);
		if (tmp && (controller != null) && (headUnitNum == 2)) for (PSHeadUnit hu : controller.getHeadUnits())
		{
			if (hu == headUnit) continue;
			// Throws NumberFormatException if the other reader's address is not a number. The
			// address held by the other reader is otherAddr, and it sits at index otherAddr - 1.
			int otherAddr = Integer.parseInt(hu.getLbusAddr());
			if (otherAddr == 1)
			{
				// The other reader at address 1 leaves indices 1 to 7 enabled, that is addresses 2
				// to 8.
				lbusAddrRenderer.setSelectionInterval(1, 7);
			} else
			{
				// Enables every index except otherAddr - 1. Example: the other reader at address 3
				// leaves indices 0..1 and 3..7 enabled, that is addresses 1, 2 and 4..8. At
				// address 8 only 0..6 remain, so nothing is added after it.
				lbusAddrRenderer.setSelectionInterval(0, otherAddr - 2);
				if (otherAddr != 8) lbusAddrRenderer.addSelectionInterval(otherAddr, 7);
			}
			// Stops after the first other reader, so only one address is excluded.
			break;
		}
		sep1.setVisible(visible);
		isHostEncrypted.setVisible(visible);
		// The passphrase button follows the encryption checkbox; with no unit it is shown with its
		// group.
		tmp = visible && ((headUnit == null) ? true : isHostEncrypted.isSelected());
		passPhraseButton.setVisible(tmp);
		
		// The outdoor mode row depends only on controller support.
		boolean tmpVisible = visible && ((controller == null) ? visible : controller.supportsOutdoorMode());
		sep1_1.setVisible(tmpVisible);
		isOutdoorModeEnabled.setVisible(tmpVisible);
		
		sep2.setVisible(visible);
		rfidModeLabel.setVisible(visible);
		rfidMode.setVisible(visible);
		// The card-number prefix row depends on controller support.
		tmp = visible && ((controller == null) ? visible : controller.supportsRfidCardNoPrefix());
		rfidCardNoPrefixLabel.setVisible(tmp);
		rfidCardNoPrefix.setVisible(tmp);
		// Serial-number modes have no card-number format, so that row hides for them; the client
		// and time-id rows below also need a standalone controller.
		tmp = visible && ((headUnit == null) ? true : PSHeadUnit.isRfidModeSerialno(rfidMode.getSelectedIndex()) == false);
		rfidCardNoFormatLabel.setVisible(tmp);
		rfidCardNoFormat.setVisible(tmp);
		tmp = tmp && ((controller == null) ? true : controller.isStandalone());
		rfidClientOffLabel.setVisible(tmp);
		rfidClientOff.setVisible(tmp);
		rfidClientLenLabel.setVisible(tmp);
		rfidClientLen.setVisible(tmp);
		rfidTimeidOffLabel.setVisible(tmp);
		rfidTimeidOff.setVisible(tmp);
		rfidTimeidLenLabel.setVisible(tmp);
		rfidTimeidLen.setVisible(tmp);
		sep3.setVisible(visible);
		psModeLabel.setVisible(visible);
		psMode.setVisible(visible);
		guideModeLabel.setVisible(visible);
		guideMode.setVisible(visible);
		verificationTimeoutLabel.setVisible(visible);
		verificationTimeout.setVisible(visible);
		// From here isStandalone means visible and, when a controller is known, standalone. The
		// interface, action and tamper rows depend on it.
		tmp = visible && ((controller == null) ? true : controller.isStandalone());
		pinCodeLenLabel.setVisible(tmp);
		pinCodeLen.setVisible(tmp);
		acmIfLabel.setVisible(tmp);
		acmIf.setVisible(tmp);
		boolean isStandalone = tmp;
		// True with no controller; otherwise the controller must be standalone and support OSDP
		// for index 2 to be selectable.
		boolean isOsdp = (controller == null) ? true : controller.isStandalone() && controller.supportsOsdp();
		// the other reader's interface restricts the selectable interfaces
		acmIfRenderer.setSelectionInterval(0, 1);
		if (isOsdp) acmIfRenderer.addSelectionInterval(2, 2);
		if (headUnitNum == 2)
		{
			// The unit is not null here, because a controller with two readers was reached through
			// it. Reader 1 loses OSDP when reader 2 uses Wiegand, and reader 2 loses Wiegand when
			// reader 1 uses OSDP, so the pair of reader 1 on OSDP and reader 2 on Wiegand cannot
			// be picked from either panel; verifyInput refuses the same pair.
			if (headUnit.getReaderNoInt() == 1)
			{
				PSHeadUnit hu = controller.getHeadUnit(2);
				if (hu != null)
				{
					int otherAcmIf = hu.getAcmIfInt();
					if (otherAcmIf == PSHeadUnit.ACM_IF_WIEGAND) acmIfRenderer.setSelectionInterval(0, 1);
				}
			} else if (headUnit.getReaderNoInt() == 2)
			{
				PSHeadUnit hu = controller.getHeadUnit(1);
				if (hu != null)
				{
					int otherAcmIf = hu.getAcmIfInt();
					if (otherAcmIf == PSHeadUnit.ACM_IF_OSDP)
					{
						acmIfRenderer.setSelectionInterval(0, 0);
						if (isOsdp) acmIfRenderer.addSelectionInterval(2, 2);
					}
				}
			}
		}
		// The OSDP address, baud and key rows need standalone, OSDP support and, when a controller
		// is known, OSDP selected in acmIf.
		tmp = isStandalone && (controller == null || controller.supportsOsdp());
		tmp = tmp && (controller == null || (acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_OSDP));
		osdppdAddrLabel.setVisible(tmp);
		osdppdAddr.setVisible(tmp);
		// Starts from all 127 addresses, 0 to 126, before the other reader's address is excluded.
		osdppdAddrRenderer.setSelectionInterval(0, 126);
		osdppdBaudrateLabel.setVisible(tmp);
		osdppdBaudrate.setVisible(tmp);
		osdppdScbkButton.setVisible(tmp);
		if ((controller != null) && (headUnitNum == 2)) for (PSHeadUnit hu : controller.getHeadUnits())
		{
			if (hu == headUnit) continue;
			// A non-numeric address on the other reader throws NumberFormatException here.
			// Example: the other reader at 5 enables 0 to 4 and 6 to 126; at 0 only 1 to 126
			// remain; at 126 only 0 to 125.
			int otherAddr = Integer.parseInt(hu.getOsdppdAddr());
			if (otherAddr == 0)
			{
				osdppdAddrRenderer.setSelectionInterval(1, 126);
			} else
			{
				osdppdAddrRenderer.setSelectionInterval(0, otherAddr - 1);
				if (otherAddr != 126) osdppdAddrRenderer.addSelectionInterval(otherAddr + 1, 126);
			}
			break;
		}
		tmp = tmp && (controller == null || controller.supportsOsdpDataType());
		osdpDataTypeLabel.setVisible(tmp);
		osdpDataType.setVisible(tmp);
		boolean isDataTypeVisible = tmp;
		// The formatter row is needed for Wiegand output and for OSDP carrying raw data; with no
		// unit it follows isStandalone.
		tmp = isStandalone && (headUnit == null ? true : (acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_WIEGAND || (acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_OSDP && osdpDataType.getSelectedIndex() == PSHeadUnit.OSDP_DATA_RAW)));
		wiegandFormatterLabel.setVisible(tmp);
		wiegandFormatter.setVisible(tmp);
		// The timeout row is for Wiegand only.
		tmp = isStandalone && (headUnit == null ? true : acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_WIEGAND);
		wiegandTimeoutLabel.setVisible(tmp);
		wiegandTimeout.setVisible(tmp);
		// The clock-data length needs the formatter row already shown and a selected formatter
		// accepted by isWiegandFormatterClockData. Reading isVisible here relies on the formatter
		// label having been set just above.
		tmpVisible = wiegandFormatterLabel.isVisible() && (headUnit == null ? true : PSHeadUnit.isWiegandFormatterClockData((String) wiegandFormatter.getSelectedItem()));
		clockDataLenLabel.setVisible(tmpVisible);
		clockDataLen.setVisible(tmpVisible);
		tmp = isStandalone && (headUnit == null ? true : acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_WIEGAND);
		wiegandSendFailed.setVisible(tmp);
		// The format length shows only when the data-type row is visible and formatted data is
		// chosen.
		tmp = isDataTypeVisible && (headUnit == null ? true : osdpDataType.getSelectedIndex() == PSHeadUnit.OSDP_DATA_FMT);
		osdpFmtLenLabel.setVisible(tmp);
		osdpFmtLen.setVisible(tmp);
		// The action button and the separators around it appear only for standalone controllers.
		sep4.setVisible(isStandalone);
		actionButton.setVisible(isStandalone);
		sep5.setVisible(isStandalone);
		isLocalEnrollEnabled.setVisible(visible);
		// The master-card button follows the local-enroll checkbox.
		localEnrollMasterCardsButton.setVisible(visible && ((headUnit == null) ? true : isLocalEnrollEnabled.isSelected()));
		sep6.setVisible(visible);
		tamperDoLabel.setVisible(isStandalone);
		tamperDo.setVisible(isStandalone);
		tmp = visible && ((controller == null) ? true : controller.supportsReaderEncryption());
		isBaltechreaderEncrypted.setVisible(tmp);
		// The key button follows the reader-encryption checkbox, within the capability test.
		baltechreaderEncryptButton.setVisible(tmp && ((headUnit == null) ? true : isBaltechreaderEncrypted.isSelected()));
		powersaveTimeoutLabel.setVisible(visible);
		powersaveTimeout.setVisible(visible);
		tmp = visible && ((controller == null) ? true : controller.supportsPowersaveColor());
		isPowersaveColorEnabled.setVisible(tmp);
		// The colour label and field follow their checkbox.
		powersaveColorLabel.setVisible(tmp && isPowersaveColorEnabled.isSelected());
		powersaveColor.setVisible(tmp && isPowersaveColorEnabled.isSelected());
		
		// The book-log rows need standalone and controller support; the size and no-QS rows also
		// need the checkbox ticked when a controller is known.
		tmp = isStandalone && ((controller == null) ? true : controller.supportsBookLog());
		
		sep7.setVisible(tmp);
		isBookLogEnabled.setVisible(tmp);
		tmp &= ((controller == null) || isBookLogEnabled.isSelected());
		bookLogSizeLabel.setVisible(tmp);
		bookLogSize.setVisible(tmp);
		isBookLogNoQsEnabled.setVisible(tmp);
		// The status area and action toolbars use the opposite flag to the fields, while the edit
		// toolbar with its load, save and remove items uses isVisible.
		status.setVisible(isStatusVisible);
		setToolbarsVisible(isStatusVisible);
		title_sep.setVisible(isVisible);
		editToolbar.setVisible(isVisible);
		loadSettingsSep.setVisible(isVisible);
		loadSettingsButton.setVisible(isVisible);
		saveSettingsSep.setVisible(isVisible);
		saveSettingsButton.setVisible(isVisible);
		// The remove-reader entry also needs controller support.
		tmp = isVisible && ((controller == null) ? true : controller.supportsReaderRemove());
		removePSReaderSep.setVisible(tmp);
		removePSReaderButton.setVisible(tmp);
		space_sep.setVisible(isVisible);
	}
	
	private void updateGui()
	{
		// Applies editing mode: setGuiVisible(editing) shows or hides the fields, then each input
		// is enabled for editing. Interface-dependent inputs are enabled only for a standalone
		// controller and the matching acmIf index. Needs an attached unit with a controller, as
		// both are used without checks.
		PSHeadUnit headUnit = getHeadUnit();
		boolean editing = headUnit.isEditing();
		setGuiVisible(editing);
		
		isReaderEnabled.setEnabled(editing);
		readerSerial.setEnabled(editing);
		annotation.setEnabled(editing);
		isHostEncrypted.setEnabled(editing);
		passPhraseButton.setEnabled(editing && isHostEncrypted.isSelected());
		passPhraseButton.setFocusable(editing && isHostEncrypted.isSelected());
		// The combos are made non-editable on each call, so only listed values can be picked.
		rfidMode.setEditable(false);
		rfidMode.setEnabled(editing);
		rfidCardNoPrefix.setEnabled(editing);
		rfidCardNoFormat.setEditable(false);
		rfidCardNoFormat.setEnabled(editing);
		psMode.setEnabled(editing);
		guideMode.setEnabled(editing);
		
		PSController controller = headUnit.getController();
		lbusAddr.setEnabled(editing);
		lbusAddr.setEditable(false);
		// tmp carries editing and standalone; the next line also requires an interface other than
		// none.
		boolean tmp = editing && controller.isStandalone();
		pinCodeLenLabel.setEnabled(tmp);
		pinCodeLen.setEnabled(tmp);
		acmIf.setEnabled(tmp);
		tmp = tmp && (acmIf.getSelectedIndex() != PSHeadUnit.ACM_IF_NONE);
		osdppdAddr.setEnabled(tmp && (acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_OSDP));
		osdppdAddr.setEditable(false);
		osdppdAddr.setFocusable(tmp && (acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_OSDP));
		osdppdBaudrate.setEnabled(tmp && (acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_OSDP));
		osdppdBaudrate.setEditable(false);
		osdppdBaudrate.setFocusable(tmp && (acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_OSDP));
		osdppdScbkButton.setEnabled(tmp && (acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_OSDP));
		osdpDataType.setEnabled(tmp && (acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_OSDP));
		// The formatter is enabled for Wiegand or for the raw data type.
		wiegandFormatter.setEnabled(tmp && ((acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_WIEGAND) || (osdpDataType.getSelectedIndex() == PSHeadUnit.OSDP_DATA_RAW)));
		wiegandFormatter.setFocusable(tmp && ((acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_WIEGAND) || (osdpDataType.getSelectedIndex() == PSHeadUnit.OSDP_DATA_RAW)));
		wiegandSendFailed.setEnabled(tmp && (acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_WIEGAND));
		wiegandTimeout.setEnabled(tmp && (acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_WIEGAND));
		isLocalEnrollEnabled.setEnabled(editing);
		localEnrollMasterCardsButton.setEnabled(editing && isLocalEnrollEnabled.isSelected());
		isBaltechreaderEncrypted.setEnabled(editing);
		baltechreaderEncryptButton.setEnabled(editing && isBaltechreaderEncrypted.isSelected());
		// Book-log inputs need a standalone controller.
		isBookLogEnabled.setEnabled(editing && controller.isStandalone());
		bookLogSize.setEnabled(editing && controller.isStandalone());
		isBookLogNoQsEnabled.setEnabled(editing && controller.isStandalone());
		isOutdoorModeEnabled.setEnabled(editing);
		powersaveTimeout.setEnabled(editing);
		isPowersaveColorEnabled.setEnabled(editing);
		powersaveColor.setEnabled(editing);
	}
	
	private void setTitle()
	{
		// The title is the unit's tree name; an attached unit is required.
		this.title.setText(getHeadUnit().getTreeName());
	}
	
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		// Runs for each item event of the listened widgets. A combo change delivers both a
		// DESELECTED and a SELECTED event, so the combo branches run twice and read the current
		// selection rather than the event item, while the checkboxes use isOn.
		boolean isOn = e.getStateChange() == ItemEvent.SELECTED;
		PSHeadUnit headUnit = getHeadUnit();
		PSController controller = (headUnit == null ? null : headUnit.getController());
		int headUnitNum = (controller == null ? 0 : controller.getHeadUnitNum());
		// Nothing happens without a unit and a controller, which covers the events fired while the
		// constructor fills lbusAddr and osdppdAddr.
		if ((headUnit == null) || (controller == null)) return;
		if ((e.getSource() == readerSerial) && (dontTouchReaderSerial == false))
		{
			int index = readerSerial.getSelectedIndex();
			String controllerProp = (String) readerSerial.getSelectedItem();
			// Reselecting the serial already stored does nothing.
			if ((controllerProp != null) && (controllerProp.equals(headUnit.getReaderSerial()) == false))
			{
				headUnit.setReaderSerial(controllerProp);
				// the other reader gets the remaining serial and the keys are swapped along
				if ((headUnitNum == 2) && (readerSerial.getItemCount() == 2)) for (PSHeadUnit hu : controller.getHeadUnits())
				{
					if (hu == headUnit) continue;
					// With exactly two serials the other reader takes the entry not chosen:
					// choosing index 0 gives it item 1, otherwise it gets item 0.
					controllerProp = readerSerial.getItemAt(index == 0 ? 1 : 0);
					if ((controllerProp != null) && (controllerProp.equals(hu.getReaderSerial()) == false))
					{
						hu.setReaderSerial(controllerProp);
						String scbk = headUnit.getOsdppdScbk();
						headUnit.setOsdppdScbk(hu.getOsdppdScbk());
						hu.setOsdppdScbk(scbk);
					}
					break;
				}
			}
		} else if (e.getSource() == lbusAddr)
		{
			// A greyed index is refused: the stored address is selected again instead of being
			// written.
			if (lbusAddrRenderer.isEnabled(lbusAddr.getSelectedIndex()))
			{
				headUnit.setLbusAddr((String) lbusAddr.getSelectedItem());
				// Without reader numbers the title is refreshed after an address change.
				if (controller.supportsReaderNo() == false)
				{
					this.setTitle();
				}
			} else
			{
				// Example: with the other reader at 3, choosing 3 hits index 2, which is disabled.
				// The counter goes to 1 and the stored address is reselected, and a nested event
				// arriving meanwhile sees 2 and does nothing.
				++lbusRecursion;
				if (lbusRecursion == 1)
				{
					lbusAddr.setSelectedItem(headUnit.getLbusAddr());
				}
				--lbusRecursion;
			}
		} else if (e.getSource() == isReaderEnabled)
		{
			// The reader-enabled flag is written to the unit as soon as it changes, not only on
			// save.
			headUnit.setReaderEnabled(isOn);
		} else if (e.getSource() == isHostEncrypted)
		{
			headUnit.setHostEncrypted(isOn);
			// The passphrase button is shown and usable only while host encryption is ticked; the
			// flag is written to the unit at once.
			passPhraseButton.setVisible(isOn);
			passPhraseButton.setEnabled(isOn);
			passPhraseButton.setFocusable(isOn);
		} else if (e.getSource() == rfidMode)
		{
			// Same card-number rules as in setGuiVisible, applied at once.
			boolean tmp = (PSHeadUnit.isRfidModeSerialno(rfidMode.getSelectedIndex()) == false);
			rfidCardNoFormatLabel.setVisible(tmp);
			rfidCardNoFormat.setVisible(tmp);
			tmp = tmp && controller.isStandalone();
			rfidClientOffLabel.setVisible(tmp);
			rfidClientOff.setVisible(tmp);
			rfidClientLenLabel.setVisible(tmp);
			rfidClientLen.setVisible(tmp);
			rfidTimeidOffLabel.setVisible(tmp);
			rfidTimeidOff.setVisible(tmp);
			rfidTimeidLenLabel.setVisible(tmp);
			rfidTimeidLen.setVisible(tmp);
		} else if (e.getSource() == acmIf)
		{
			// A permitted interface is written to the unit at once; a greyed one falls back to the
			// stored index under the acmIfRecursion guard.
			if (acmIfRenderer.isEnabled(acmIf.getSelectedIndex()))
			{
				headUnit.setAcmIf(Integer.toString(acmIf.getSelectedIndex()));
			} else
			{
				++acmIfRecursion;
				if (acmIfRecursion == 1)
				{
					try
					{
						acmIf.setSelectedIndex(headUnit.getAcmIfInt());
					} catch (IllegalArgumentException ex)
					{
						// index out of range, the current selection is kept
					}
				}
				--acmIfRecursion;
			}
			boolean osdpDataTypeVisible;
			// tmp becomes true when OSDP is selected; it drives the address, baud and key rows
			// below.
			boolean tmp = (acmIf.getSelectedIndex() != PSHeadUnit.ACM_IF_NONE);
			tmp = tmp && (acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_OSDP);
			osdpDataTypeVisible = tmp && controller.supportsOsdpDataType();
			// The formatter shows for Wiegand, or for OSDP with the raw data type.
			boolean wiegandFormatterVisible = (acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_WIEGAND) || (tmp && osdpDataType.getSelectedIndex() == PSHeadUnit.OSDP_DATA_RAW);
			boolean clockDataLenVisible;
			if (wiegandFormatter == null)
			{
				clockDataLenVisible = true;
			} else
			{
				clockDataLenVisible = wiegandFormatterVisible && (acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_WIEGAND) && PSHeadUnit.isWiegandFormatterClockData((String) wiegandFormatter.getSelectedItem());
			}
			boolean wiegandSendFailedVisible = wiegandFormatterVisible && acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_WIEGAND;
			boolean osdpFmtLenVisible = osdpDataTypeVisible && osdpDataType.getSelectedIndex() == PSHeadUnit.OSDP_DATA_FMT;
			osdppdAddrLabel.setVisible(tmp);
			osdppdAddr.setVisible(tmp);
			osdppdAddr.setEnabled(tmp);
			osdppdAddr.setFocusable(tmp);
			osdppdBaudrateLabel.setVisible(tmp);
			osdppdBaudrate.setVisible(tmp);
			osdppdBaudrate.setEnabled(tmp);
			osdppdBaudrate.setFocusable(tmp);
			osdppdScbkButton.setVisible(tmp);
			osdppdScbkButton.setEnabled(tmp);
			osdpDataTypeLabel.setVisible(osdpDataTypeVisible);
			osdpDataType.setVisible(osdpDataTypeVisible);
			osdpDataType.setEnabled(osdpDataTypeVisible);
			osdpDataType.setFocusable(osdpDataTypeVisible);
			// The list is refilled before it is shown, because under OSDP it leaves out
			// all-clock-data formatters.
			if (wiegandFormatterVisible)
			{
				updateWiegandFormatter();
			}
			wiegandFormatterLabel.setVisible(wiegandFormatterVisible);
			wiegandFormatter.setVisible(wiegandFormatterVisible);
			wiegandFormatter.setEnabled(wiegandFormatterVisible);
			wiegandFormatter.setFocusable(wiegandFormatterVisible);
			// The Wiegand timeout shows with the formatter but not under OSDP.
			wiegandTimeoutLabel.setVisible(wiegandFormatterVisible && (tmp == false));
			wiegandTimeout.setVisible(wiegandFormatterVisible && (tmp == false));
			wiegandTimeout.setEnabled(wiegandFormatterVisible && (tmp == false));
			clockDataLenLabel.setVisible(clockDataLenVisible);
			clockDataLen.setVisible(clockDataLenVisible);
			wiegandSendFailed.setVisible(wiegandSendFailedVisible);
			wiegandSendFailed.setEnabled(wiegandSendFailedVisible);
			wiegandSendFailed.setFocusable(wiegandSendFailedVisible);
			osdpFmtLenLabel.setVisible(osdpFmtLenVisible);
			osdpFmtLen.setVisible(osdpFmtLenVisible);
		} else if (e.getSource() == osdppdAddr)
		{
			// Same refuse-and-revert pattern as lbusAddr, guarded by osdppdRecursion.
			if (osdppdAddrRenderer.isEnabled(osdppdAddr.getSelectedIndex()))
			{
				headUnit.setOsdppdAddr((String) osdppdAddr.getSelectedItem());
			} else
			{
				++osdppdRecursion;
				if (osdppdRecursion == 1)
				{
					osdppdAddr.setSelectedItem(headUnit.getOsdppdAddr());
				}
				--osdppdRecursion;
			}
		} else if (e.getSource() == osdppdBaudrate)
		{
			// The baud rate is set on every reader of the controller, so the readers share one
			// value; a selection made while loading also runs this.
			for (PSHeadUnit hu : controller.getHeadUnits())
			{
				hu.setOsdppdBaudrate((String) osdppdBaudrate.getSelectedItem());
			}
		} else if (e.getSource() == osdpDataType)
		{
			boolean tmp = (acmIf.getSelectedIndex() != PSHeadUnit.ACM_IF_NONE);
			// Raw data shows the formatter list, and formatted data shows the format length.
			boolean wiegandFormatterVisible = osdpDataType.getSelectedIndex() == PSHeadUnit.OSDP_DATA_RAW;
			boolean osdp = tmp && (acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_OSDP);
			boolean clockDataLenVisible;
			if (wiegandFormatter == null)
			{
				clockDataLenVisible = true;
			} else
			{
				clockDataLenVisible = wiegandFormatterVisible && (acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_WIEGAND) && PSHeadUnit.isWiegandFormatterClockData((String) wiegandFormatter.getSelectedItem());
			}
			boolean wiegandSendFailedVisible = wiegandFormatterVisible && acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_WIEGAND;
			boolean osdpFmtLenVisible = osdpDataType.getSelectedIndex() == PSHeadUnit.OSDP_DATA_FMT;
			if (wiegandFormatterVisible)
			{
				updateWiegandFormatter();
			}
			wiegandFormatterLabel.setVisible(wiegandFormatterVisible);
			wiegandFormatter.setVisible(wiegandFormatterVisible);
			wiegandFormatter.setEnabled(wiegandFormatterVisible);
			wiegandFormatter.setFocusable(wiegandFormatterVisible);
			// The timeout row shows only when raw data is chosen and the interface is not OSDP.
			wiegandTimeoutLabel.setVisible(wiegandFormatterVisible && (osdp == false));
			wiegandTimeout.setVisible(wiegandFormatterVisible && (osdp == false));
			wiegandTimeout.setEnabled(wiegandFormatterVisible && (osdp == false));
			clockDataLenLabel.setVisible(clockDataLenVisible);
			clockDataLen.setVisible(clockDataLenVisible);
			wiegandSendFailed.setVisible(wiegandSendFailedVisible);
			wiegandSendFailed.setEnabled(wiegandSendFailedVisible);
			wiegandSendFailed.setFocusable(wiegandSendFailedVisible);
			osdpFmtLenLabel.setVisible(osdpFmtLenVisible);
			osdpFmtLen.setVisible(osdpFmtLenVisible);
		} else if (e.getSource() == wiegandFormatter)
		{
			// The clock-data length follows the newly selected formatter; removeAllItems and
			// addItem in updateWiegandFormatter also reach this branch.
			boolean clockDataLenVisible = true;
			if (wiegandFormatter != null)
			{
				clockDataLenVisible = PSHeadUnit.isWiegandFormatterClockData((String) wiegandFormatter.getSelectedItem());
			}
			clockDataLenLabel.setVisible(clockDataLenVisible);
			clockDataLen.setVisible(clockDataLenVisible);
		} else if (e.getSource() == isLocalEnrollEnabled)
		{
			// The master-card button follows the checkbox at once.
			localEnrollMasterCardsButton.setVisible(isOn);
			localEnrollMasterCardsButton.setEnabled(isOn);
			localEnrollMasterCardsButton.setFocusable(isOn);
		} else if (e.getSource() == isBaltechreaderEncrypted)
		{
			// The reader key button follows its checkbox at once.
			baltechreaderEncryptButton.setVisible(isOn);
			baltechreaderEncryptButton.setEnabled(isOn);
			baltechreaderEncryptButton.setFocusable(isOn);
		} else if (e.getSource() == isPowersaveColorEnabled)
		{
			// The colour row follows its checkbox; the value is only used while it is ticked.
			powersaveColorLabel.setVisible(isOn);
			powersaveColor.setVisible(isOn);
		} else if (e.getSource() == isBookLogEnabled)
		{
			// The book-log size and no-QS rows follow their checkbox.
			bookLogSizeLabel.setVisible(isOn);
			bookLogSize.setVisible(isOn);
			isBookLogNoQsEnabled.setVisible(isOn);
		}
		return;
	}

	@Override
	public void actionPerformed(ActionEvent ev)
	{
		// Each dialog gets the unit and writes its result back only when showDialog returns true.
		// Load, save and remove go to the main window, and any other source falls through to the
		// base panel.
		PSHeadUnit headUnit = getHeadUnit();
		Object source = ev.getSource();
		if (source == passPhraseButton)
		{
			PassPhraseDialog dialog = new PassPhraseDialog(headUnit, mainwindow, textManager);
			if (dialog.showDialog(this) == true)
			{
				headUnit.createHostKey(dialog.getPassPhrase());
			}
		} else if (source == osdppdScbkButton)
		{
			OsdppdScbkDialog dialog = new OsdppdScbkDialog(headUnit, mainwindow, textManager);
			if (dialog.showDialog(this) == true)
			{
				headUnit.setOsdppdScbk(dialog.getOsdppdScbk());
			}
		} else if (ev.getSource() == actionButton)
		{
			// The action dialog returns four entries used in this order: identification success,
			// verification success, identification failure and verification failure.
			ActionDialog dialog = new ActionDialog(headUnit, mainwindow, textManager);
			if (dialog.showDialog(this) == true)
			{
				String[] actions = dialog.getActions();
				headUnit.setIdentificationSuccess(actions[0]);
				headUnit.setVerificationSuccess(actions[1]);
				headUnit.setIdentificationFailed(actions[2]);
				headUnit.setVerificationFailed(actions[3]);
			}
		} else if (ev.getSource() == localEnrollMasterCardsButton)
		{
			MasterCardDialog dialog = new MasterCardDialog(headUnit, mainwindow, textManager);
			if (dialog.showDialog(this) == true)
			{
				headUnit.setLocalEnrollMasterCards(dialog.getMasterCards());
			}
		} else if (source == baltechreaderEncryptButton)
		{
			BaltechReaderKeyDialog dialog = new BaltechReaderKeyDialog(headUnit, mainwindow, textManager);
			if (dialog.showDialog(this) == true)
			{
				headUnit.setBaltechReaderKey(dialog.getBaltechReaderKey());
			}
		} else if (ev.getSource() == loadSettingsButton)
		{
			IntusPSSetup.getMainWindow().loadSettings();
		} else if (ev.getSource() == saveSettingsButton)
		{
			IntusPSSetup.getMainWindow().saveSettings();
		} else if (ev.getSource() == removePSReaderButton)
		{
			IntusPSSetup.getMainWindow().removePSReader();
		} else
		{
			super.actionPerformed(ev);
		}
	}

	@Override
	public void update(boolean refresh)
	{
		// The HTML is rebuilt on each call; caret 0 shows its top.
		status.setText(getLbusStatusInfo(refresh));
		status.setCaretPosition(0);
	}

	@Override
	public boolean verifyInput(boolean showError)
	{
		// Checks in a fixed order and stops at the first failure, showing its message only when
		// showError is true. With no unit or controller it accepts, and the interface checks run
		// only for standalone controllers.
		PSHeadUnit headUnit = this.getHeadUnit();
		if (headUnit == null) return true;
		PSController controller = headUnit.getController();
		if (controller == null) return true;
		
		// Of the numeric fields only the two offsets are verified here.
		boolean valid = rfidClientOff.getInputVerifier().verify(rfidClientOff);
		if (valid == false)
		{
			if (showError) mainwindow.showError("msg.rfidclientoffinvalid");
			return valid;
		}
		valid = rfidTimeidOff.getInputVerifier().verify(rfidTimeidOff);
		if (valid == false)
		{
			if (showError) mainwindow.showError("msg.rfidtimeidoffinvalid");
			return valid;
		}
		
		// The colour is only checked while power-save colour is ticked.
		if (isPowersaveColorEnabled.isSelected())
		{
			valid = powersaveColor.getInputVerifier().verify(powersaveColor);
			if (valid == false)
			{
				if (showError) mainwindow.showError("msg.powersavecolorinvalid");
				return valid;
			}
		}
		
		if (isBaltechreaderEncrypted.isSelected())
		{
			// Checks the key stored on the unit rather than a field of this panel;
			// isReaderKeyValid needs it to parse to exactly the required key length.
			valid = isReaderKeyValid(headUnit.getBaltechReaderKey());
			if (valid == false)
			{
				if (showError) mainwindow.showError("msg.baltechreaderkeyisinvalid");
				return valid;
			}
		}
		if (controller.isStandalone())
		{
			// Wiegand, or OSDP with raw data, needs a formatter. Under OSDP an all-clock-data
			// formatter is refused, which matches the list filter in updateWiegandFormatter.
			if ((acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_WIEGAND) || ((acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_OSDP) && (osdpDataType.getSelectedIndex() == PSHeadUnit.OSDP_DATA_RAW)))
			{
				Object formatter = wiegandFormatter.getSelectedItem();
				if (formatter == null)
				{
					valid = false;
					if (showError) mainwindow.showError("msg.wiegandformatterisinvalid");
					return valid;
				} else if ((acmIf.getSelectedIndex() == PSHeadUnit.ACM_IF_OSDP) && PSHeadUnit.isWiegandFormatterAllClockData((String) formatter))
				{
					valid = false;
					if (showError) mainwindow.showError("msg.wiegandformatterisinvalid");
					return valid;
				}
			}
			
			// Uses the interface stored on the unit, which itemStateChanged updates as soon as a
			// permitted index is chosen.
			if (controller.supportsOsdp() == false)
			{
				if (headUnit.getAcmIfInt() == PSHeadUnit.ACM_IF_OSDP)
				{
					valid = false;
					if (showError) mainwindow.showError("msg.acmifisinvalid");
					return valid;
				}
			}
			// Mirrors the acmIf renderer rule: reader 1 on OSDP with reader 2 on Wiegand is
			// refused from whichever reader is checked.
			if (controller.getHeadUnitNum() == 2)
			{
				// This local int shadows the acmIf combo for the rest of the block.
				int acmIf = headUnit.getAcmIfInt();
				if (headUnit.getReaderNoInt() == 1)
				{
					PSHeadUnit hu = controller.getHeadUnit(2);
					if (hu != null)
					{
						int otherAcmIf = hu.getAcmIfInt();
						if ((acmIf == PSHeadUnit.ACM_IF_OSDP) && (otherAcmIf == PSHeadUnit.ACM_IF_WIEGAND))
						{
							valid = false;
							if (showError) mainwindow.showError("msg.acmifisinvalid");
							return valid;
						}
					}
				} else if (headUnit.getReaderNoInt() == 2)
				{
					PSHeadUnit hu = controller.getHeadUnit(1);
					if (hu != null)
					{
						int otherAcmIf = hu.getAcmIfInt();
						if ((acmIf == PSHeadUnit.ACM_IF_WIEGAND) && (otherAcmIf == PSHeadUnit.ACM_IF_OSDP))
						{
							valid = false;
							if (showError) mainwindow.showError("msg.acmifisinvalid");
							return valid;
						}
					}
				}
			}
		}
		return valid;
	}
	
	private void updateWiegandFormatter()
	{
		// Rebuilds the formatter list and tries to keep the old selection. When the old entry is
		// gone, the first added entry stays selected, because the default model selects its first
		// item when it is added.
		String wiegandFormatterSaved = (String) wiegandFormatter.getSelectedItem();
		wiegandFormatter.removeAllItems();
		if (supportedWiegandFormatter != null)
		{
			String param;
			int counter = 0;
			// Entries are read by the keys 0, 1, 2 and onwards until getParam returns null, so a
			// gap in the numbering ends the list.
			while (true)
			{
				String elt = Integer.toString(counter);
				param = PSControllerTools.getParam(supportedWiegandFormatter, elt);
				if (param == null) break;
				// Under OSDP, formatters that are all clock data are left out; for other
				// interfaces each entry is added.
				if (acmIf.getSelectedIndex() != PSHeadUnit.ACM_IF_OSDP || PSHeadUnit.isWiegandFormatterAllClockData(param) == false) wiegandFormatter.addItem(param);
				++counter;
			}
		}
		// setSelectedItem on this non-editable combo ignores a value that is not in the list.
		if (wiegandFormatterSaved != null) wiegandFormatter.setSelectedItem(wiegandFormatterSaved);
	}
	
	private String getLbusStatusInfo(boolean refresh)
	{
		// Builds the HTML status page: a header with hardware version, serial, software version
		// and reader number, then rows parsed from the unit's info lines, or a red N/A row when
		// readInfo returns null. Needs an attached unit and controller.
		PSHeadUnit headUnit = this.getHeadUnit();
		PSController controller = headUnit.getController();
		StringBuilder result = new StringBuilder();
		PSControllerTools tools = new PSControllerTools();
		
		// Fixed page head with an inline style; the rows below are two-column table rows of label
		// and value.
		result.append("<html><HEAD><style type=\"text/css\"> body { background-color:#4d4d4d; color:#ffffff; font-family:Arial,Helvetica,sans-serif;} a:link { color:#FFFFFF; } a:visited { color:#FFFFFF; } a:active { color:#FFFFFF; }</style></HEAD>");
		result.append("<body><table border=\"0\" cellspacing=\"0\" cellpadding=\"2\">");
		// The heading shows the controller's hardware version and an x64 or x86 text.
		result.append("<tr><td><h1>").append("INTUS PS Controller ").append(controller.getHwVersion()).append(" ").append(controller.isX64() ? textManager.getString("status.x64") : textManager.getString("status.x86")).append("</h1></td></tr>");
		result.append("<tr><td>").append(textManager.getString("status.serial")).append(":</td><td>").append(controller.getSerial()).append("</td></tr>");
		result.append("<tr><td>").append(textManager.getString("status.version")).append(":</td><td>").append(controller.getVersion()).append("</td></tr>");
		// The reader number row appears only when the controller supports numbered readers.
		if (controller.supportsReaderNo())
		{
			result.append("<tr><td>").append(textManager.getString("status.readerno")).append(":</td><td>").append(headUnit.getReaderNo()).append("</td></tr>");
		}
		
		// readInfo gets the tools, the controller and the refresh flag; a null result means no
		// status is available.
		Vector<String> status = headUnit.readInfo(tools, controller, refresh);
		if (status != null)
		{
			StringBuilder date = new StringBuilder();
			StringBuilder startDate = new StringBuilder();
			String tmp = null;
			String[] statusLine;
			String key;
			boolean running = false;
			String runningReason = "N/A";
			// These values keep their defaults when a key is missing: -1 marks an absent number
			// and N/A an absent text.
			int wiegandModeEnabled = -1;
			String annotation = null;
			boolean readertestActive = false;
			int lbusAddr = -1;
			int osdppdAddr = -1;
			boolean osdpEncrypted = false;
			boolean ctrlonline = false;
			String ctrlonlineString = "N/A";
			String ctrlPortString = null;
			String ctrlDeviceString = null;
			InetAddress ctrlDeviceAddress = null;
			String ctrlDevicePort = null;
			boolean dataonline = false;
			String dataOnlineString = "N/A";
			String dataPortString = null;
			String dataDeviceString = null;
			InetAddress dataDeviceAddress = null;
			String dataDevicePort = null;
			int psmode = -1;
			int templateVersion = -1;
			int guideMode = -1;
			int tamperState = -1;
			String dbname = null;
			// Without a dbupdate line the update shows as N/A and the counts as 0.
			String dbupdate = "00000000000000000000";
			String meVersionString = "N/A";
			String meSerialString = "N/A";
			String pssensor = null;
			String rfid = "N/A";
			String rfidConfig = "N/A";
			int rfidEncryptionInt = -1;
			boolean bookLog = false;
			int bookLogSize = 0;
			int bookLogStat = 0;
			// Element 0 of the info vector is skipped; parsing starts at the second line.
			for (int i = 1; i < status.size(); ++i)
			{
				String s = status.get(i);
				// Each line is key=value, split at the first = only. Example: lbusaddr="3" gives
				// the key lbusaddr and the value "3".
				statusLine = s.split("=", 2);
				if (statusLine.length < 2) continue;
				
				key = statusLine[0];
				s = statusLine[1];
				
				// The value must contain a quote: splitting on quotes leaves the quoted text in
				// element 1. In the example, splitting "3" gives an empty element and 3. Values
				// without a quote are skipped.
				statusLine = s.split("\"");
				if (statusLine.length < 2) continue;
				
				if (key.equals("running"))
				{
					// The running text has the form state:reason. State 1 means running, and the
					// reason is used only when stopped.
					statusLine = s.split("\"")[1].split(":");
					running = (Integer.parseInt(statusLine[0]) == 1);
					runningReason = (running ? textManager.getString("status.running") : (textManager.getString("status.stopped") + ": " + statusLine[1]));
					if (running == false)
					{
						if (statusLine[1].startsWith("EXITCODE"))
						{
							
							// The number follows the EXITCODE prefix after one separator
							// character, so EXITCODE_7 gives 7. Known codes map to their texts,
							// and other codes show the number after the stopped text.
							int exitcode = Integer.parseInt(statusLine[1].substring("EXITCODE".length() + 1));
							switch (exitcode)
							{
								case PSControllerTools.EXIT_CODE_STOPPED:
									runningReason = textManager.getString("status.stopped");
									break;
									
								case PSControllerTools.EXIT_CODE_RESTART:
									runningReason = textManager.getString("status.stopped") + ": " + textManager.getString("status.psrestart");
									break;
									
								case PSControllerTools.EXIT_CODE_MAGICEYE_FAILED:
									runningReason = textManager.getString("status.stopped") + ": " + textManager.getString("status.magiceyefailed");
									break;
									
								case PSControllerTools.EXIT_CODE_SENSOR_FAILED:
									runningReason = textManager.getString("status.stopped") + ": " + textManager.getString("status.sensorfailed");
									break;
									
								case PSControllerTools.EXIT_CODE_RFID_READER_FAILED:
									runningReason = textManager.getString("status.stopped") + ": " + textManager.getString("status.rfidreaderfailed");
									break;
									
								case PSControllerTools.EXIT_CODE_NO_READER:
									runningReason = textManager.getString("status.stopped") + ": " + textManager.getString("status.no_reader");
									break;
									
								case PSControllerTools.EXIT_CODE_NO_SENSOR:
									runningReason = textManager.getString("status.stopped") + ": " + textManager.getString("status.no_sensor");
									break;
									
								case PSControllerTools.EXIT_CODE_DISABLED:
									runningReason = textManager.getString("status.stopped") + ": " + textManager.getString("status.reader_disabled");
									break;
									
								default:
									runningReason = (running ? textManager.getString("status.running") : (textManager.getString("status.stopped") + ": " + exitcode));
							}
						} else if (statusLine[1].startsWith("SIGNAL"))
						{
							// A signal maps to the text key status.signaled: followed by its
							// number.
							int signal = Integer.parseInt(statusLine[1].substring("SIGNAL".length() + 1));
							runningReason = textManager.getString("status.stopped") + ": " + textManager.getString("status." + "signaled:" + signal);
						}
					}
					continue;
				}
				// Numeric keys parse element 1 with Integer.parseInt, which throws
				// NumberFormatException on non-numeric text.
				if (key.equals("lbusaddr"))
				{
					lbusAddr = Integer.parseInt(statusLine[1]);
					continue;
				}
				if (key.equals("osdppdaddr"))
				{
					osdppdAddr = Integer.parseInt(statusLine[1]);
					continue;
				}
				if (key.equals("ctrlenc"))
				{
					osdpEncrypted = (Integer.parseInt(statusLine[1]) == 1);
					continue;
				}
				if (key.equals("online"))
				{
					// online holds control and data flags separated by a colon, each 1 when
					// online; the data part may be missing.
					statusLine = s.split("\"")[1].split(":");
					if (statusLine.length > 0)
					{
						ctrlonline = (Integer.parseInt(statusLine[0]) == 1);
						ctrlonlineString = (ctrlonline ? "online" : "offline");
					}
					if (statusLine.length > 1)
					{
						dataonline = (Integer.parseInt(statusLine[1]) == 1);
						dataOnlineString = (dataonline ? "online" : "offline");
					}
					continue;
				}
				if (key.equals("ctrlport"))
				{
					// ctrlport holds port:device:deviceport. Since the colon separates the fields,
					// the device part carries underscores in place of colons, which are put back
					// before the address is parsed.
					statusLine = s.split("\"")[1].split(":");
					if (statusLine.length > 0)
					{
						ctrlPortString = statusLine[0];
					}
					if (statusLine.length > 1)
					{
						StringBuilder string_local = new StringBuilder();
						string_local.append(statusLine[1]);
						for (int j = 0; j < string_local.length(); ++j)
						{
							if (string_local.charAt(j) == '_') string_local.setCharAt(j, ':');
						}
						ctrlDeviceString = string_local.toString();
						try
						{
							// For an address literal getByName performs no lookup. The trimmed
							// text from PSControllerTools replaces the raw text, and if the name
							// cannot be resolved the colon-restored text is kept.
							ctrlDeviceAddress = InetAddress.getByName(ctrlDeviceString);
							if (ctrlDeviceAddress instanceof Inet6Address)
							{
								ctrlDeviceString = PSControllerTools.ipv6Trim(ctrlDeviceAddress.getHostAddress());
							} else
							{
								ctrlDeviceString = PSControllerTools.ipv4Trim(ctrlDeviceAddress.getHostAddress());
							}
						} catch (UnknownHostException e1)
						{
						}
					}
					if (statusLine.length > 2)
					{
						ctrlDevicePort = statusLine[2];
					}
					continue;
				}
				// Same layout and handling as ctrlport, for the data connection.
				if (key.equals("dataport"))
				{
					statusLine = s.split("\"")[1].split(":");
					if (statusLine.length > 0)
					{
						dataPortString = statusLine[0];
					}
					if (statusLine.length > 1)
					{
						StringBuilder string_local = new StringBuilder();
						string_local.append(statusLine[1]);
						for (int j = 0; j < string_local.length(); ++j)
						{
							if (string_local.charAt(j) == '_') string_local.setCharAt(j, ':');
						}
						dataDeviceString = string_local.toString();
						try
						{
							dataDeviceAddress = InetAddress.getByName(dataDeviceString);
							if (dataDeviceAddress instanceof Inet6Address)
							{
								dataDeviceString = PSControllerTools.ipv6Trim(dataDeviceAddress.getHostAddress());
							} else
							{
								dataDeviceString = PSControllerTools.ipv4Trim(dataDeviceAddress.getHostAddress());
							}
						} catch (UnknownHostException e1)
						{
						}
					}
					if (statusLine.length > 2)
					{
						dataDevicePort = statusLine[2];
					}
					continue;
				}
				if (key.equals("psmode"))
				{
					psmode = Integer.parseInt(statusLine[1]);
					continue;
				}
				if (key.equals("templateversion"))
				{
					templateVersion = Integer.parseInt(statusLine[1]);
					continue;
				}
				if (key.equals("guidemode"))
				{
					guideMode = Integer.parseInt(statusLine[1]);
					continue;
				}
				if (key.equals("tamper_state"))
				{
					tamperState = Integer.parseInt(statusLine[1]);
					continue;
				}
				if (key.equals("dbname"))
				{
					dbname = statusLine[1];
					continue;
				}
				if (key.equals("dbupdate"))
				{
					dbupdate = statusLine[1];
					continue;
				}
				if (key.equals("meversion"))
				{
					// meversion packs major and minor into one number with 16 per major step: 35
					// gives 35 / 16 = 2 and 35 % 16 = 3, shown as 2.3.
					int version = Integer.parseInt(statusLine[1]);
					int major = version / 16;
					int minor = version % 16;
					meVersionString = new StringBuilder(Integer.toString(major)).append(".").append(Integer.toString(minor)).toString();
					continue;
				}
				if (key.equals("meserial"))
				{
					meSerialString = statusLine[1];
					continue;
				}
				if (key.equals("pssensor"))
				{
					pssensor = statusLine[1];
					continue;
				}
				if (key.equals("rfid"))
				{
					rfid = statusLine[1];
					continue;
				}
				if (key.equals("rfidconfig"))
				{
					rfidConfig = statusLine[1];
					continue;
				}
				if (key.equals("rfidencryption"))
				{
					try
					{
						rfidEncryptionInt = Integer.parseInt(statusLine[1]);
					} catch (IndexOutOfBoundsException e)
					{
						// this is ok
					}
					continue;
				}
				if (key.equals("booklog"))
				{
					bookLog = (Integer.parseInt(statusLine[1]) == 1);
					continue;
				}
				if (key.equals("booklogsize"))
				{
					bookLogSize = Integer.parseInt(statusLine[1]);
					continue;
				}
				if (key.equals("booklogstat"))
				{
					bookLogStat = Integer.parseInt(statusLine[1]);
					continue;
				}
				// Dates are digits in the order year (4), month, day, hour, minute and second (2
				// each) from position 0. The month is reduced by one because GregorianCalendar
				// counts months from 0, and the result is formatted with a short date and medium
				// time in the default locale and zone.
				if (key.equals("date") || key.equals("startdate"))
				{
					if (statusLine.length < 2) continue;
					s = statusLine[1];
					StringBuilder string_local = (key.equals("startdate") ? startDate : date);
					int year = Integer.parseInt(s.substring(0, 4));
					int month = Integer.parseInt(s.substring(4, 6)) - 1;
					int day = Integer.parseInt(s.substring(6, 8));
					int hour = Integer.parseInt(s.substring(8, 10));
					int minute = Integer.parseInt(s.substring(10, 12));
					int second = Integer.parseInt(s.substring(12, 14));
					GregorianCalendar cal = new GregorianCalendar(year, month, day, hour, minute, second);
					DateFormat sdf = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM);
					string_local.append(sdf.format(cal.getTime()));
					continue;
				}
				// The time zone name is kept only for controllers not reached by broadcast, and
				// UTC is not kept; tmp is appended after the date.
				if ((controller.fromBcast() == false) && key.equals("tz"))
				{
					if (statusLine.length < 2) continue;
					s = statusLine[1];
					if (s.equals("UTC") == false)
					{
						tmp = s;
					}
					continue;
				}
				if (key.equals("wiegand_enabled"))
				{
					wiegandModeEnabled = Integer.parseInt(statusLine[1]);
					continue;
				}
				if (key.equals("reader_test"))
				{
					readertestActive = (Integer.parseInt(statusLine[1]) != 0);
					continue;
				}
				if (key.equals("annotation"))
				{
					annotation = statusLine[1];
					continue;
				}
			}
			// wiegand_enabled 2 adds OSDP and 1 adds Wiegand to the front-end row; other values
			// add nothing.
			result.append("<tr><td>").append(textManager.getString("status.frontend")).append(":</td><td>").append(controller.getFrontend()).append(wiegandModeEnabled == 2 ? " / OSDP" : (wiegandModeEnabled == 1 ? " / Wiegand" : "")).append("</td></tr>");
			if (annotation != null)
			{
				result.append("<tr><td>").append(textManager.getString("status.annotation")).append(":</td><td>").append(annotation).append("</td></tr>");
			}
			if (date.length() != 0)
			{
				// The date row appears only when a date line was parsed.
				result.append("<tr><td>").append(textManager.getString("status.date")).append(":</td><td>").append(date.toString()).append((tmp != null) ? (" " + tmp) : "").append("</td></tr>");
			}
			result.append("<tr><td>").append(textManager.getString("status.state")).append(":</td>");
			result.append("<td");
			// A stopped reader is shown in red.
			if (running == false)
			{
				result.append(" style=\"color:white;background-color:red;\"");
			}
			result.append(">");
			result.append(runningReason);
			if (startDate.length() != 0)
			{
				result.append(" ").append(startDate.toString());
			}
			result.append("</td></tr>");
			// Address rows appear only when the key was present; the OSDP address also needs a
			// standalone controller in OSDP mode.
			if (controller.isLBus() && (lbusAddr != -1))
			{
				result.append("<tr><td>").append(textManager.getString("status.lbus_addr"));
				result.append(":</td><td>").append(lbusAddr).append("</td></tr>");
			}
			if (controller.isStandalone() && (wiegandModeEnabled == 2) && (osdppdAddr != -1))
			{
				result.append("<tr><td>").append(textManager.getString("status.osdppd_addr"));
				result.append(":</td><td>").append(osdppdAddr).append("</td></tr>");
			}
			// The rows after this point are shown only while the reader runs.
			if (running)
			{
				// The default type text is used unless the first pssensor field equals
				// PSControllerTools.SENSORTYPE_F_PRO.
				String pstype = textManager.getString("status.ps_type_1600");
				if (pssensor != null)
				{
					statusLine = pssensor.split(":");
					if ((statusLine.length >= 1) && (Integer.parseInt(statusLine[0]) == PSControllerTools.SENSORTYPE_F_PRO))
					{
						pstype = textManager.getString("status.ps_type_1600_ii");
					}
				}
				result.append("<tr><td>").append(textManager.getString("status.ps_type")).append(":</td><td>").append(pstype).append("</td></tr>");
				
				// The connection row shows for non-standalone controllers and for standalone ones
				// in OSDP mode. Its label is picked in this order: lbus, OSDP, control state with
				// the port name, or plain control state.
				if ((controller.isStandalone() == false) || (controller.isStandalone() && wiegandModeEnabled == 2))
				{
					if (controller.isLBus())
					{
						result.append("<tr><td>").append(textManager.getString("status.lbusstate")).append(":</td>");
					} else if (controller.isStandalone() && (wiegandModeEnabled == 2))
					{
						result.append("<tr><td>").append(textManager.getString("status.osdpstate")).append(":</td>");
					} else if (ctrlPortString != null)
					{
						result.append("<tr><td>").append(textManager.getString("status.ctrlonline")).append("(").append(ctrlPortString).append(")").append("</td>");
					} else
					{
						result.append("<tr><td>").append(textManager.getString("status.ctrlonline")).append("</td>");
					}
					result.append("<td");
					if (ctrlonline == false)
					{
						result.append(" style=\"color:white;background-color:red;\"");
					}
					result.append(">");
					result.append(ctrlonlineString);
					if (ctrlonline)
					{
						// Device and port are appended only when both were parsed; IPv6 addresses
						// go in square brackets before the port.
						if ((ctrlDeviceString != null) && (ctrlDevicePort != null))
						{
							if ((ctrlDeviceAddress != null) && (ctrlDeviceAddress instanceof Inet6Address))
							{
								result.append(" ").append("[").append(ctrlDeviceString).append("]").append(":").append(ctrlDevicePort);
							} else
							{
								result.append(" ").append(ctrlDeviceString).append(":").append(ctrlDevicePort);
							}
						}
						// In OSDP mode the row also tells whether the link is encrypted, from the
						// ctrlenc line.
						if (controller.isStandalone() && (wiegandModeEnabled == 2))
						{
							result.append(" / ").append(osdpEncrypted ? textManager.getString("status.osdppd_encrypted") : textManager.getString("status.osdppd_unencrypted"));
						}
					}
					result.append("</td></tr>");
				}
				
				// Tamper state 1 shows closed; 0 shows open in red, and any other value also shows
				// open, without colour.
				if (tamperState != -1)
				{
					result.append("<tr><td>").append(textManager.getString("status.tamper_state")).append(":</td>");
					result.append("<td");
					if (tamperState == 0)
					{
						result.append(" style=\"color:white;background-color:red;\"");
					}
					result.append(">");
					result.append(tamperState == 1 ? textManager.getString("status.tamper_closed") : textManager.getString("status.tamper_open"));
					result.append("</td></tr>");
				}
				
				// The data connection row appears only when isIntuscomOrEandD returns true.
				if (controller.isIntuscomOrEandD())
				{
					if (dataPortString != null)
					{
						result.append("<tr><td>").append(textManager.getString("status.dataonline")).append(" (").append(dataPortString).append(")").append(":</td>");
					} else
					{
						result.append("<tr><td>").append(textManager.getString("status.dataonline")).append(":</td>");
					}
					
					result.append("<td");
					if (dataonline == false)
					{
						result.append(" style=\"color:white;background-color:red;\"");
					}
					result.append(">");
					result.append(dataOnlineString);
					if (dataonline && (dataDeviceString != null) && (dataDevicePort != null))
					{
						if ((dataDeviceAddress != null) && (dataDeviceAddress instanceof Inet6Address))
						{
							result.append(" ").append("[").append(dataDeviceString).append("]").append(":").append(dataDevicePort);
						} else
						{
							result.append(" ").append(dataDeviceString).append(":").append(dataDevicePort);
						}
					}
					result.append("</td></tr>");
				}
				
				// psmode 0 to 5 map to texts in the same order as PS_MODE; other or missing values
				// show unknown.
				String psmodeString;
				if (psmode == 0)
				{
					psmodeString = textManager.getString("status.psmode_biometrieoff");
				} else if (psmode == 1)
				{
					psmodeString = textManager.getString("status.psmode_identification");
				} else if (psmode == 2)
				{
					psmodeString = textManager.getString("status.psmode_verification_tos");
				} else if (psmode == 3)
				{
					psmodeString = textManager.getString("status.psmode_verification_toc");
				} else if (psmode == 4)
				{
					psmodeString = textManager.getString("status.psmode_verification");
				} else if (psmode == 5)
				{
					psmodeString = textManager.getString("status.psmode_identification_verification");
				} else
				{
					psmodeString = textManager.getString("status.psmode_unknown");
				}
				result.append("<tr><td>").append(textManager.getString("status.psmode")).append(":</td><td>").append(psmodeString).append("</td></tr>");
				String templateVersionString;
				// Only template version 1 has a named text.
				if (templateVersion == 1)
				{
					templateVersionString = textManager.getString("status.template_version_f27");
				} else
				{
					templateVersionString = textManager.getString("status.template_version_unknown");
				}
				result.append("<tr><td>").append(textManager.getString("status.template_version")).append(":</td><td>").append(templateVersionString).append("</td></tr>");
				String guideModeString;
				// These status codes differ from the combo indices: 1 is guided and 2 unguided
				// here.
				if (guideMode == 1)
				{
					guideModeString = textManager.getString("status.guide_mode_guided");
				} else if (guideMode == 2)
				{
					guideModeString = textManager.getString("status.guide_mode_unguided");
				} else
				{
					guideModeString = textManager.getString("status.guide_mode_unknown");
				}
				result.append("<tr><td>").append(textManager.getString("status.guide_mode")).append(":</td><td>").append(guideModeString).append("</td></tr>");
				if (dbname != null)
				{
					result.append("<tr><td>").append(textManager.getString("status.dbname")).append(":</td><td>").append(dbname).append("</td></tr>");
				}
				// dbupdate layout: characters 0 to 5 hold the template count, 6 to 19 a timestamp
				// in the same digit order as the dates above, and, for standalone controllers, 20
				// to 25 the master record count. A timestamp of zeros shows N/A.
				if (dbupdate.startsWith("00000000000000", 6))
				{
					result.append("<tr><td>").append(textManager.getString("status.dbupdate")).append(":</td><td>").append("N/A").append("</td></tr>");
				} else
				{
					int year, month, day, hour, minute, second;
					// Same digit positions as the date parsing above, shifted by the six-digit
					// count.
					year = Integer.parseInt(dbupdate.substring(6, 10));
					month = Integer.parseInt(dbupdate.substring(10, 12)) - 1;
					day = Integer.parseInt(dbupdate.substring(12, 14));
					hour = Integer.parseInt(dbupdate.substring(14, 16));
					minute = Integer.parseInt(dbupdate.substring(16, 18));
					second = Integer.parseInt(dbupdate.substring(18, 20));
					GregorianCalendar cal = new GregorianCalendar(year, month, day, hour, minute, second);
					// For small-enterprise controllers the zone is switched to UTC before getTime,
					// so the stored fields are read as UTC and then shown in local time by the
					// formatter.
					if (controller.isSmallEnterprise()) cal.setTimeZone(TimeZone.getTimeZone("UTC"));
					DateFormat sdf = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM);
					tmp = sdf.format(cal.getTime());
					result.append("<tr><td>").append(textManager.getString("status.dbupdate")).append(":</td><td>").append(tmp).append("</td></tr>");
				}
				// The count is the first six digits; 000042 gives 42.
				int dbnumtemplates = Integer.parseInt(dbupdate.substring(0, 6));
				int dbnummasterrecords = 0;
				// A string shorter than 26 characters leaves the master record count at 0.
				try
				{
					if (controller.isStandalone())
					{
						dbnummasterrecords = Integer.parseInt(dbupdate.substring(20, 26));
					}
				} catch (IndexOutOfBoundsException e)
				{
					// if it happens, it is ok
				}
				result.append("<tr><td>").append(textManager.getString("status.dbnumtemplates")).append(":</td><td>").append(dbnumtemplates).append("</td></tr>");
				if (controller.isStandalone()) result.append("<tr><td>").append(textManager.getString("status.dbnummasterrecords")).append(":</td><td>").append(dbnummasterrecords).append("</td></tr>");
				result.append("<tr><td>").append(textManager.getString("status.meversion")).append(":</td><td>").append(meVersionString.toString()).append("</td></tr>");
				result.append("<tr><td>").append(textManager.getString("status.meserial")).append(":</td><td>").append(meSerialString.toString()).append("</td></tr>");
				// pssensor is type:field:field:outdoor. With fewer than four fields no sensor or
				// outdoor row is shown; an outdoor value of 0 is off and any other value on.
				if (pssensor != null)
				{
					statusLine = pssensor.split(":");
					if (statusLine.length >= 4)
					{
						int sensortype = Integer.parseInt(statusLine[0]);
						int outdoorMode = Integer.parseInt(statusLine[3]);
						String sensortypeString;
						String outdoorModeString;
						
						outdoorModeString = textManager.getString(outdoorMode == 0 ? "status.outdoormode_off" : "status.outdoormode_on");
						switch (sensortype)
						{
							case PSControllerTools.SENSORTYPE_V1_V2:
								sensortypeString = textManager.getString("status.sensortype_v1_v2");
								break;
							case PSControllerTools.SENSORTYPE_F_PRO:
								sensortypeString = textManager.getString("status.sensortype_fpro");
								break;
							default:
								sensortypeString = textManager.getString("status.sensortype_unknown");
								break;
						}
						
						// The sensor row shows the type text followed by fields 1 and 2 as
						// received.
						result.append("<tr><td>").append(textManager.getString("status.sensorinfo")).append(":</td><td>").append(sensortypeString.toString()).append(" ").append(statusLine[1].toString()).append(" ").append(statusLine[2].toString()).append(" ").append("</td></tr>");
						result.append("<tr><td>").append(textManager.getString("status.outdoor_mode")).append(":</td><td>").append(outdoorModeString.toString()).append("</td></tr>");
					}
				}
				result.append("<tr><td>").append(textManager.getString("status.rfid")).append(":</td><td>").append(rfid.toString()).append("</td></tr>");
				result.append("<tr><td>").append(textManager.getString("status.rfidconfig")).append(":</td><td>").append(rfidConfig.toString()).append("</td></tr>");
				// The encryption row appears only when reported: 1 shows encrypted, 2 shows
				// unencrypted in red, and other values show unencrypted without colour.
				if (rfidEncryptionInt != -1)
				{
					result.append("<tr><td>").append(textManager.getString("status.rfidencryption")).append(":</td>");
					result.append("<td");
					if (rfidEncryptionInt == 2)
					{
						result.append(" style=\"color:white;background-color:red;\"");
					}
					result.append(">");
					result.append(rfidEncryptionInt == 1 ? textManager.getString("status.rfid_encrypted") : textManager.getString("status.rfid_unencrypted"));
					result.append("</td></tr>");
				}
				if (bookLog)
				{
					result.append("<tr><td>").append(textManager.getString("status.booklog_status")).append(":</td>");
					result.append("<td");
					// A full book log, where the used count equals the size, is shown in red; 500
					// / 500, for example.
					if (bookLogStat == bookLogSize)
					{
						result.append(" style=\"color:white;background-color:red;\"");
					}
					result.append(">");
					result.append(bookLogStat).append(" / ").append(bookLogSize);
					result.append("</td></tr>");
				}
				
				if (readertestActive)
				{
					result.append("<tr><td>").append(textManager.getString("status.readertest")).append(":</td><td style=\"color:white;background-color:red;\">").append(textManager.getString("status.readertestactive")).append("</td></tr>");
				}
			}
		} else
		{
			// Without status data the table gets an empty row and a red N/A cell.
			result.append("<tr></tr>");
			result.append("<tr>").append("<td style=\"color:white;background-color:red;\">").append("N/A").append("</td></tr>");
		}
		result.append("</table></body></html>");
		return result.toString();
	}

	@Override
	public void setGuiVisible()
	{
		// ineffective method
	}
	
	/**
	 * True when the dialog's parser returns a key of exactly PSHeadUnit.OSDPPD_KEY_LENGTH bytes; a
	 * null result counts as invalid.
	 */
	public static boolean isOsdppdKeyValid(String str)
	{
		byte[] key = OsdppdScbkDialog.getOsdppdKey(str);
		if ((key == null) || (key.length != PSHeadUnit.OSDPPD_KEY_LENGTH)) return false;
		return true;
	}

	/**
	 * Same check for the reader key against its required length.
	 */
	public static boolean isReaderKeyValid(String str)
	{
		byte[] key = BaltechReaderKeyDialog.getBaltechReaderKey(str);
		if ((key == null) || (key.length != PSHeadUnit.BALTECHREADER_KEY_LENGTH)) return false;
		return true;
	}
	
	/**
	 * Combo renderer that greys out entries outside an enabled-index set, held in a
	 * ListSelectionModel used purely as a set of indices. It only changes colours: a greyed entry
	 * can still be picked, and the item handlers refuse it and revert.
	 */
	private class MyComboBoxRenderer extends BasicComboBoxRenderer
	{
		private static final long serialVersionUID = -1996696252688925719L;
		private final ListSelectionModel model;
		
		public MyComboBoxRenderer()
		{
			super();
			model = new DefaultListSelectionModel();
		}
		
		@Override
		public Component getListCellRendererComponent(JList list, Object object, int index, boolean isSelected, boolean cellHasFocus)
		{
			// Index -1 is the closed combo's own display cell and is drawn normally.
			Component ret = super.getListCellRendererComponent(list, object, index, isSelected, cellHasFocus);
			if ((index == -1) || isEnabled(index))
			{
				ret.setBackground(super.getBackground());
				ret.setForeground(super.getForeground());
			} else
			{
				// A greyed entry under the cursor keeps the plain combo background, so it does not
				// look selectable.
				if (isSelected)
				{
					ret.setBackground(UIManager.getColor("ComboBox.background"));
				} else
				{
					ret.setBackground(super.getBackground());
				}
				ret.setForeground(IntusPSSetup.DEFAULT_DISABLED_COLOR);
			}
			return ret;
		}

		/**
		 * An index is enabled when it lies in a selected interval of the model.
		 */
		boolean isEnabled(int index)
		{
			return model.isSelectedIndex(index);
		}
		
		/**
		 * Replaces the set with index0 to index1 inclusive.
		 */
		void setSelectionInterval(int index0, int index1)
		{
			model.setSelectionInterval(index0, index1);
		}

		/**
		 * Adds index0 to index1 inclusive to the set.
		 */
		void addSelectionInterval(int index0, int index1)
		{
			model.addSelectionInterval(index0, index1);
		}
	}
}
