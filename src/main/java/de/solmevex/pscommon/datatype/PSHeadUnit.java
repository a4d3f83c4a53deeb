/*
 * Holds the configuration and live status of one reader head unit, which sits as a node in a tree
 * under its PSController. Getters return a built-in default while a field is unset (null or -1).
 * Setters that take strings parse them through getIntParam and keep the old value when parsing
 * fails. Status queries such as running, exit code, exit signal and sensor type parse entries of
 * the info vector from getInfo, and readInfo refreshes that vector through PSControllerTools and
 * updateInfo. Several settings are packed strings that use ";" between parameters and ":" between
 * list items, and each has a matching getter and setter pair.
 */
package de.solmevex.pscommon.datatype;

import de.solmevex.pscommon.tools.PSControllerTools;
import de.solmevex.pssetup.IntusPSSetup;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class PSHeadUnit extends MyTreeNode {

	private static final long serialVersionUID = 5775323432239802803L;

	public static final String DEFAULT_LBUS_ADDR = "1";
	/**
	 * The data port is this base plus the reader number, so reader 3 gets port 3103 and a null
	 * reader number gets 3101.
	 */
	private static final int DATA_PORT_BASE = 3100;
	public static final int MAX_LBUS_ADDR = 8;

	public static final String DEFAULT_RFID_MODE = "0";
	public static final String DEFAULT_RFID_CARDNO_FORMAT = "0";
	public static final String DEFAULT_RFID_CARDNO_PREFIX = "";
	/**
	 * Fields are separated by ";". getPSMode reads field 0, getGuideMode reads field 4 and
	 * getVerificationTimeout reads field 5, so this default means mode 1, guided, and a timeout of
	 * 200.
	 */
	public static final String DEFAULT_PS_PARAMETER = "1;3;3;1;1;200";

	public static final int DEFAULT_RFID_CLIENT_OFF = 2;
	public static final int DEFAULT_RFID_CLIENT_LEN = 6;
	public static final int DEFAULT_RFID_TIMEID_OFF = 8;
	public static final int DEFAULT_RFID_TIMEID_LEN = 6;

	/**
	 * Modes 2 and 3 are the serial-number modes tested by isRfidModeSerialno.
	 */
	public static final int RFID_MODE_CARDNO_DEC = 0;
	public static final int RFID_MODE_CARDNO_HEX = 1;
	public static final int RFID_MODE_SERIALNO_DEC = 2;
	public static final int RFID_MODE_SERIALNO_HEX = 3;

	public static final int DEFAULT_PIN_CODE_LEN = 4;

	public static final int MAX_OSDPPD_ADDR = 127;

	/**
	 * Values kept in acmIf; getAcmIfInt returns the raw number.
	 */
	public static final int ACM_IF_NONE = 0;
	public static final int ACM_IF_WIEGAND = 1;
	public static final int ACM_IF_OSDP = 2;

	public static final int OSDP_DATA_RAW = 0;
	public static final int OSDP_DATA_FMT = 1;

	public static final String WIEGAND_FORMATTER_CLOCK_DATA = "ClockData";
	public static final String WIEGAND_FORMATTER_CLOCK_DATA_HONEYWELL = "ClockDataHoneywell";

	public static final int DEFAULT_CLOCK_DATA_LEN = 16;
	public static final int DEFAULT_OSDP_FMT_LEN = 16;

	public static final int WIEGAND_TIMEOUT_DEFAULT = 10;

	public static final int GUIDE_MODE_GUIDED = 1;
	public static final int GUIDE_MODE_UNGUIDED = 2;

	public static final int MAX_RFID_INPUT_LEN = 127;
	public static final int MAX_PIN_CODE_LEN = 6;
	public static final int MAX_CLOCK_DATA_LEN = 127;
	public static final int MAX_OSDP_FMT_LEN = 127;

	public static final String ACTION_SEPARATOR = ":";
	public static final String MASTERCARDS_SEPARATOR = ":";
	public static final String PARAM_SEPARATOR = ";";

	public static final int DEFAULT_OSDPPD_ADDR = 1;
	public static final int DEFAULT_OSDPPD_BAUDRATE = 9600;
	/**
	 * Baud rate choices kept as strings; DEFAULT_OSDPPD_BAUDRATE (9600) is one of them.
	 */
	public static final String [] OSDPPD_BAUDRATEs =
		{"50", "75", "110", "134", "150", "200", "300", "600", "1200", "1800", "2400", "4800", "9600", "19200", "38400", "57600", "115200"};
	public static final int OSDPPD_CUID_LENGTH = 8;
	public static final int OSDPPD_KEY_LENGTH = 16;

	public static final int PASSPHRASE_MAX_LENGTH = 16;
	public static final int MASTER_CARDS_MAX = 6;

	public static final int BALTECHREADER_KEY_LENGTH = 16;

	public static final int ME_POWERSAVE_DEFAULT = 15;
	public static final int ME_POWERSAVE_COLOR_MAX = 215;
	/**
	 * The default colour is one above the highest allowed colour, and isPowersaveColorEnabled is
	 * true only below 216, so the default means no power-save colour.
	 */
	public static final int ME_POWERSAVE_COLOR_DEFAULT = 216;

	public static final int BOOK_LOG_SIZE_DEFAULT = 10000;

	/**
	 * Byte offsets are stored zero-based but shown one-based: a stored 2 is shown as 3, and a GUI
	 * entry of 3 is stored as 2.
	 */
	public static final int GUI_OFFSET = 1;

	/**
	 * Each action string is a ":"-separated list of actions, each with ";"-separated parameters.
	 * The verification and identification getters return these while no value is set.
	 */
	private static final String DEFAULT_SUCCESS = "ENA;12:GRN;12;ON:BUZ;12;ON:DO0;12;ON";
	private static final String DEFAULT_FAILED = "ENA;12:RED;12;FLASH:BUZ;12;FLASH";

	/**
	 * When the controller lacks reader-number support, the constructor and setLbusAddr keep this
	 * equal to lbusAddr.
	 */
	private int readerNo;
	private boolean isReaderEnabled = true;
	private String readerSerial;
	/**
	 * -1 marks an unset address, for which getLbusAddr reports DEFAULT_LBUS_ADDR.
	 */
	private int lbusAddr = -1;
	private boolean isHostEncrypted = false;
	private String hostKey = null;
	private String rfidMode = null;
	private String rfidCardNoPrefix = null;
	private String rfidCardNoFormat = null;
	private String psParameter = null;
	private String verificationSuccess = null;
	private String verificationFailed = null;
	private String identificationSuccess = null;
	private String identificationFailed = null;
	private int rfidClientOff = DEFAULT_RFID_CLIENT_OFF;
	private int rfidClientLen = DEFAULT_RFID_CLIENT_LEN;
	private int rfidTimeidOff = DEFAULT_RFID_TIMEID_OFF;
	private int rfidTimeidLen = DEFAULT_RFID_TIMEID_LEN;
	private String tamperDo = null;
	private int pinCodeLen = DEFAULT_PIN_CODE_LEN;
	private int acmIf = ACM_IF_NONE;
	private int osdpDataType = OSDP_DATA_RAW;
	private int osdppdAddr = DEFAULT_OSDPPD_ADDR;
	private int osdppdBaudrate = DEFAULT_OSDPPD_BAUDRATE;
	private String osdppdScbk = null;
	private String wiegandFormatter = null;
	private int wiegandTimeout = WIEGAND_TIMEOUT_DEFAULT;
	private boolean wiegandSendFailed = false;
	private int clockDataLen = DEFAULT_CLOCK_DATA_LEN;
	private int osdpFmtLen = DEFAULT_OSDP_FMT_LEN;
	private boolean isLocalEnrollEnabled = false;
	/**
	 * Fixed MASTER_CARDS_MAX slots. setLocalEnrollMasterCards packs distinct, non-empty cards at
	 * the front and leaves every later slot null.
	 */
	private String [] localEnrollMasterCards = new String[MASTER_CARDS_MAX];
	private boolean isBaltechReaderEncrypted = false;
	private String baltechReaderKey = null;
	private int mePowersave = ME_POWERSAVE_DEFAULT;
	private int mePowersaveColor = ME_POWERSAVE_COLOR_DEFAULT;
	private boolean isBookLogEnabled = false;
	private int bookLogSize = BOOK_LOG_SIZE_DEFAULT;
	private boolean isBookLogNoQsEnabled = false;
	private boolean isOutdoorModeEnabled = false;
	private String annotation = null;

	/**
	 * readerNo must be numeric, or Integer.parseInt throws NumberFormatException. The controller
	 * argument is used only for the support check here, since getController later returns the tree
	 * parent.
	 */
	public PSHeadUnit (PSController controller, String readerNo, Vector<String> info) {
		super(info);
		this.readerNo = Integer.parseInt(readerNo);
		if (!controller.supportsReaderNo())
			lbusAddr = this.readerNo;
		setTreeName();
	}

	/**
	 * The copy is built from the reader number and info only, so settings such as keys, RFID and
	 * OSDP values start again at their defaults.
	 */
	public PSHeadUnit myclone(PSController controller) {
		return new PSHeadUnit(controller, Integer.toString(readerNo), getInfo());
	}

	/**
	 * Passes no customReceiver, so if the failure state flips, the parent controller is always
	 * refreshed or cleared.
	 */
	public Vector<String> readInfo(PSControllerTools psTools, PSController daddy, boolean reload) {
		return readInfo(psTools, daddy, null, reload);
	}

	/**
	 * Fetches this reader's info through psTools, with reload passed through, stores it via
	 * updateInfo and returns the same vector. customReceiver names a controller that must not be
	 * called back.
	 */
	protected Vector<String> readInfo(PSControllerTools psTools, PSController daddy, MyTreeNode customReceiver, boolean reload) {
		Vector<String> info = psTools.readerinfo(daddy, getReaderNo(), reload);
		updateInfo(psTools, info, customReceiver);
		return info;
	}

	/**
	 * Runs the same update path with null info and null tools.
	 */
	protected void clearInfo(MyTreeNode customReceiver) {
		updateInfo(null, null, customReceiver);
	}

	private void updateInfo(PSControllerTools psTools, Vector<String> info, MyTreeNode customReceiver) {
		boolean change = false;
		// The failure state is taken before setInfo so that a flip caused by the new info can be
		// detected.
		boolean headUnitFailed = headUnitFailed();
		if (setInfo(info))
			change = true;
		// A move into or out of the failed state refreshes the parent controller when online, or
		// clears it when offline, unless that controller is customReceiver. The flip counts as a
		// change even if setInfo reported none.
		if (headUnitFailed != headUnitFailed()) {
			PSController controller = getController();
			if ((controller != null) && (controller != customReceiver)) {
				if (isOnline())
					controller.readInfo(psTools, this, false);
				else
					controller.clearInfo(this);
			}
			change = true;
		}
		if (change)
			nodeChanged();
	}

	public void edit() {
		setEditing(true);
	}

	public void save() {
		setEditing(false);
	}

	public int getReaderNoInt() {
		return readerNo;
	}

	public String getReaderNo() {
		return Integer.toString(getReaderNoInt());
	}

	public boolean isReaderEnabled() {
		return isReaderEnabled;
	}

	public String getReaderSerial() {
		return readerSerial;
	}

	public String getLbusAddr() {
		if (lbusAddr == -1)
			return DEFAULT_LBUS_ADDR;
		return Integer.toString(lbusAddr);
	}

	/**
	 * Non-numeric input throws NumberFormatException from parseInt.
	 */
	public static String getDataPort(String readerNo) {
		if (readerNo == null)
			return Integer.toString(DATA_PORT_BASE + 1);
		return Integer.toString(DATA_PORT_BASE + Integer.parseInt(readerNo));
	}

	public String getDataPort() {
		return getDataPort(getReaderNo());
	}

	public boolean isHostEncrypted() {
		return isHostEncrypted;
	}

	public String getHostKey() {
		return hostKey;
	}

	public String getRfidMode() {
		if (rfidMode == null)
			return DEFAULT_RFID_MODE;
		return rfidMode;
	}

	public String getRfidCardNoPrefix() {
		if (rfidCardNoPrefix == null)
			return DEFAULT_RFID_CARDNO_PREFIX;
		return rfidCardNoPrefix;
	}

	public String getRfidCardNoFormat() {
		if (rfidCardNoFormat == null)
			return DEFAULT_RFID_CARDNO_FORMAT;
		return rfidCardNoFormat;
	}

	public String getPSParameter() {
		if (psParameter == null)
			return DEFAULT_PS_PARAMETER;
		return psParameter;
	}

	/**
	 * Reads field 0 of the PS parameter; Integer.valueOf throws on a non-numeric field.
	 */
	public int getPSMode() {
		String [] param = _getPSParameter();
		if (param.length >= 1)
			return Integer.valueOf(param[0]);
		return 1;
	}

	/**
	 * Any field 4 value other than 2 gives GUIDE_MODE_GUIDED, and 2 gives 0 rather than
	 * GUIDE_MODE_UNGUIDED. setPSParameter maps that 0 back to 2. With fewer than five fields the
	 * result is guided.
	 */
	public int getGuideMode() {
		String [] param = _getPSParameter();
		if (param.length >= 5)
			return (Integer.valueOf(param[4]).intValue() != GUIDE_MODE_UNGUIDED ? GUIDE_MODE_GUIDED : 0);
		return GUIDE_MODE_GUIDED;
	}

	/**
	 * Field 5 when present, otherwise 200; "1;3;3;1;1;200" gives 200.
	 */
	public int getVerificationTimeout() {
		String [] param = _getPSParameter();
		if (param.length >= 6)
			return Integer.valueOf(param[5]);
		return 200;
	}

	public String getVerificationSuccess() {
		if (verificationSuccess == null)
			return DEFAULT_SUCCESS;
		return verificationSuccess;
	}

	public String getVerificationFailed() {
		if (verificationFailed == null)
			return DEFAULT_FAILED;
		return verificationFailed;
	}

	public String getIdentificationSuccess() {
		if (identificationSuccess == null)
			return DEFAULT_SUCCESS;
		return identificationSuccess;
	}

	public String getIdentificationFailed() {
		if (identificationFailed == null)
			return DEFAULT_FAILED;
		return identificationFailed;
	}

	public String getRfidClientOff() {
		return Integer.toString(rfidClientOff);
	}

	/**
	 * Adds GUI_OFFSET, so the default offset 2 is shown as "3".
	 */
	public String getRfidClientOffForGui() {
		return Integer.toString(rfidClientOff + GUI_OFFSET);
	}

	public String getRfidClientLen() {
		return Integer.toString(rfidClientLen);
	}

	public String getRfidTimeidOff() {
		return Integer.toString(rfidTimeidOff);
	}

	public String getRfidTimeidOffForGui() {
		return Integer.toString(rfidTimeidOff + GUI_OFFSET);
	}

	public String getRfidTimeidLen() {
		return Integer.toString(rfidTimeidLen);
	}

	public String getTamperDo() {
		return tamperDo;
	}

	public String getPinCodeLen() {
		return Integer.toString(pinCodeLen);
	}

	public int getAcmIfInt() {
		return acmIf;
	}

	public String getAcmIf() {
		return Integer.toString(acmIf);
	}

	public String getOsdpDataType() {
		return Integer.toString(osdpDataType);
	}

	public String getOsdppdAddr() {
		return Integer.toString(osdppdAddr);
	}

	public String getOsdppdBaudrate() {
		return Integer.toString(osdppdBaudrate);
	}

	public String getOsdppdScbk() {
		return osdppdScbk;
	}

	public String getWiegandFormatter() {
		return (wiegandFormatter == null ? "" : wiegandFormatter);
	}

	public String getWiegandTimeout() {
		return Integer.toString(wiegandTimeout);
	}

	public boolean getWiegandSendFailed() {
		return wiegandSendFailed;
	}

	public String getClockDataLen() {
		return Integer.toString(clockDataLen);
	}

	public String getOsdpFmtLen() {
		return Integer.toString(osdpFmtLen);
	}

	public boolean isLocalEnrollEnabled() {
		return isLocalEnrollEnabled;
	}

	/**
	 * Returns a new array, so callers cannot change the slots; unused slots come back as null.
	 */
	public String [] getLocalEnrollMasterCards() {
		String [] clone = new String[localEnrollMasterCards.length];
		for (int i = 0; i < localEnrollMasterCards.length; i++)
			clone[i] = localEnrollMasterCards[i];
		return clone;
	}

	/**
	 * Builds "flag;card:card…" and skips null slots, in the format that setLocalEnroll reads.
	 * Enabled with cards A and B gives "1;A:B", and disabled with no cards gives just "0".
	 */
	public String getLocalEnroll() {
		boolean first = true;
		StringBuffer val = new StringBuffer();
		val.append(isLocalEnrollEnabled() ? "1" : "0");
		for (int i = 0; i < localEnrollMasterCards.length; i++) {
			if (localEnrollMasterCards[i] == null)
				continue;
			if (!first) {
				val.append(MASTERCARDS_SEPARATOR);
			} else {
				first = false;
				val.append(PARAM_SEPARATOR);
			}
			val.append(localEnrollMasterCards[i]);
		}
		return val.toString();
	}

	/**
	 * Produces "flag" or "flag;key", the format setBaltechReaderEncryption parses; enabled with
	 * key K gives "1;K".
	 */
	public String getBaltechReaderEncryption() {
		StringBuffer val = new StringBuffer();
		val.append(isBaltechReaderEncrypted() ? "1" : "0");
		if (baltechReaderKey != null)
			val.append(PARAM_SEPARATOR + baltechReaderKey);
		return val.toString();
	}

	public boolean isBaltechReaderEncrypted() {
		return isBaltechReaderEncrypted;
	}

	public String getBaltechReaderKey() {
		return baltechReaderKey;
	}

	public String getMagiceyePowersaveTimeout() {
		return Integer.toString(mePowersave);
	}

	public String getMagiceyePowersaveColor() {
		return Integer.toString(mePowersaveColor);
	}

	/**
	 * Only colours 0 to 215 count as set; the default 216 reads as disabled.
	 */
	public boolean isPowersaveColorEnabled() {
		return mePowersaveColor < ME_POWERSAVE_COLOR_DEFAULT;
	}

	public boolean isBookLogEnabled() {
		return isBookLogEnabled;
	}

	public String getBookLogSize() {
		return Integer.toString(bookLogSize);
	}

	public boolean isBookLogNoQsEnabled() {
		return isBookLogNoQsEnabled;
	}

	public boolean isOutdoorModeEnabled() {
		return isOutdoorModeEnabled;
	}

	/**
	 * Builds an 8-byte id: four fixed leading bytes, a controller generation byte (5 for V, 4 for
	 * IV, otherwise 3), then the low three bytes of the serial, least significant first. Serial
	 * 66051 (0x010203) gives bytes 5 to 7 as 0x03, 0x02, 0x01, and higher serial bytes are
	 * dropped. parseLong throws if the serial is null or non-numeric.
	 */
	public byte [] getCUID() {
		long unsignedSerial = Long.parseLong(getReaderSerial());
		byte [] cuid = new byte[OSDPPD_CUID_LENGTH];
		cuid[0] = 0x08;
		cuid[1] = 0x00;
		cuid[2] = 0x27;
		cuid[3] = 0x58;
		cuid[4] = (byte) (getController().isControllerV() ? 0x05 :
						  getController().isControllerIV() ? 0x04 :
															 0x03);					// CONTROLLER
		cuid[5] = (byte) (unsignedSerial & 0xFF);
		cuid[6] = (byte) ((unsignedSerial >> 8) & 0xFF);
		cuid[7] = (byte) ((unsignedSerial >> 16) & 0xFF);
		return cuid;
	}

	/**
	 * An empty annotation is reported as null, the same as setAnnotation stores it.
	 */
	public String getAnnotation() {
		if (annotation == null || annotation.isEmpty())
			return null;
		return annotation;
	}

	/**
	 * Ignored when null or when the controller has no reader numbers; non-numeric input throws
	 * from parseInt.
	 */
	public void setReaderNo(String readerNo) {
		if ((readerNo == null) || !getController().supportsReaderNo())
			return;
		setReaderNo(Integer.parseInt(readerNo));
	}

	/**
	 * Only changes the number when the parent controller supports reader numbers, and then marks
	 * the node changed.
	 */
	public void setReaderNo(int readerNo) {
		if (getController().supportsReaderNo()) {
			this.readerNo = readerNo;
			nodeChanged();
		}
	}

	public void setReaderEnabled(boolean enabled) {
		isReaderEnabled = enabled;
	}

	/**
	 * Silently ignored when the controller does not support reader serials.
	 */
	public void setReaderSerial(String readerSerial) {
		if (getController().supportsReaderSerial())
			this.readerSerial = readerSerial;
	}

	/**
	 * null is ignored. Without reader-number support, the reader number follows the LBUS address,
	 * so the node is marked changed because its shown number moves.
	 */
	public void setLbusAddr(String lbusAddr) {
		if (lbusAddr == null)
			return;
		this.lbusAddr = Integer.parseInt(lbusAddr);
		if (!getController().supportsReaderNo()) {
			readerNo = this.lbusAddr;
			nodeChanged();
		}
	}

	/**
	 * An existing key is rewritten by keyModify with the new flag. With no key, turning encryption
	 * on creates one without a passphrase, and turning it off leaves the key null. Java guarantees
	 * US-ASCII support, so the catch is not reached in practice.
	 */
	public void setHostEncrypted(boolean hostEncrypted) {
		isHostEncrypted = hostEncrypted;
		try {
			if (hostKey != null)
				hostKey = new String(PSControllerTools.keyModify(isHostEncrypted, hostKey.getBytes("US-ASCII")));
			else if (isHostEncrypted)
				hostKey = new String(PSControllerTools.keyCreate(isHostEncrypted, null), "US-ASCII");
		} catch (UnsupportedEncodingException uee) {}
	}

	/**
	 * The key is kept only if keyIsValid accepts it, and the encryption flag is then derived from
	 * the key by cryptActiv. A null or rejected key therefore leaves encryption off.
	 */
	public void setHostEncrypted(String hostVal) {
		try {
			if (hostVal == null)
				hostKey = null;
			else
				hostKey = PSControllerTools.keyIsValid(hostVal.getBytes("US-ASCII")) ? hostVal : null;
			isHostEncrypted = (hostKey != null && PSControllerTools.cryptActiv(hostKey.getBytes("US-ASCII")));
		} catch (UnsupportedEncodingException uee) {}
	}

	/**
	 * Replaces the key with one made from the passphrase, using the current encryption flag;
	 * isHostEncrypted itself is not changed.
	 */
	public void createHostKey(String passphrase) {
		try {
			hostKey = new String(PSControllerTools.keyCreate(isHostEncrypted, passphrase), "US-ASCII");
		} catch (UnsupportedEncodingException uee) {}
	}

	public void setRfidMode(String rfidMode) {
		this.rfidMode = rfidMode;
	}

	public void setRfidCardNoPrefix(String rfidCardNoPrefix) {
		this.rfidCardNoPrefix = rfidCardNoPrefix;
	}

	public void setRfidCardNoFormat(String rfidCardNoFormat) {
		this.rfidCardNoFormat = rfidCardNoFormat;
	}

	public void setPSParameter(String psParameter) {
		this.psParameter = psParameter;
	}

	/**
	 * Rewrites only fields 0, 4 and 5 of the current parameter string and keeps the others,
	 * writing each only if it exists. Guide modes other than 1 are stored as 2. From the default,
	 * (2, 0, 300) gives "2;3;3;1;2;300".
	 */
	public void setPSParameter(int mode, int guideMode, int verificationTimeout) {
		String [] param = _getPSParameter();
		if (param.length >= 1)
			param[0] = Integer.toString(mode);
		if (param.length >= 5)
			param[4] = Integer.toString((guideMode == GUIDE_MODE_GUIDED ? GUIDE_MODE_GUIDED : GUIDE_MODE_UNGUIDED));
		if (param.length >= 6)
			param[5] = Integer.toString(verificationTimeout);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < param.length; i++) {
			if (i != 0)
				sb.append(PARAM_SEPARATOR);
			sb.append(param[i]);
		}
		this.psParameter = sb.toString();
	}

	public void setVerificationSuccess(String verificationSuccess) {
		this.verificationSuccess = verificationSuccess;
	}

	public void setVerificationFailed(String verificationFailed) {
		this.verificationFailed = verificationFailed;
	}

	public void setIdentificationSuccess(String identificationSuccess) {
		this.identificationSuccess = identificationSuccess;
	}

	public void setIdentificationFailed(String identificationFailed) {
		this.identificationFailed = identificationFailed;
	}

	/**
	 * null or non-numeric input leaves the old value, because getIntParam throws and the exception
	 * is swallowed; negatives become 0.
	 */
	public void setRfidClientOff(String rfidClientOff) {
		try {
			this.rfidClientOff = getIntParam(rfidClientOff);
		} catch (NumberFormatException nfe) {}
	}

	/**
	 * The GUI value must be at least 1. "1" stores 0, while "0" or a negative number leaves the
	 * old value.
	 */
	public void setRfidClientOffFromGui(String rfidClientOff) {
		try {
			this.rfidClientOff = getOffsetFromGui(rfidClientOff);
		} catch (NumberFormatException nfe) {}
	}

	public void setRfidClientLen(String rfidClientLen) {
		try {
			this.rfidClientLen = getIntParam(rfidClientLen);
		} catch (NumberFormatException nfe) {}
	}

	public void setRfidTimeidOff(String rfidTimeidOff) {
		try {
			this.rfidTimeidOff = getIntParam(rfidTimeidOff);
		} catch (NumberFormatException nfe) {}
	}

	public void setRfidTimeidOffFromGui(String rfidTimeidOff) {
		try {
			this.rfidTimeidOff = getOffsetFromGui(rfidTimeidOff);
		} catch (NumberFormatException nfe) {}
	}

	public void setRfidTimeidLen(String rfidTimeidLen) {
		try {
			this.rfidTimeidLen = getIntParam(rfidTimeidLen);
		} catch (NumberFormatException nfe) {}
	}

	public void setTamperDo(String tamperDo) {
		this.tamperDo = tamperDo;
	}

	public void setPinCodeLen(String pinCodeLen) {
		try {
			this.pinCodeLen = getIntParam(pinCodeLen);
		} catch (NumberFormatException nfe) {}
	}

	public void setAcmIf(String acmIf) {
		try {
			this.acmIf = getIntParam(acmIf);
		} catch (NumberFormatException nfe) {}
	}

	public void setOsdpDataType(String osdpDataType) {
		try {
			this.osdpDataType = getIntParam(osdpDataType);
		} catch (NumberFormatException nfe) {}
	}

	public void setOsdppdAddr(String osdppdAddr) {
		try {
			this.osdppdAddr = getIntParam(osdppdAddr);
		} catch (NumberFormatException nfe) {}
	}

	public void setOsdppdBaudrate(String osdppdBaudrate) {
		try {
			this.osdppdBaudrate = getIntParam(osdppdBaudrate);
		} catch (NumberFormatException nfe) {}
	}

	/**
	 * An empty key is stored as null, so getOsdppdScbk never returns an empty string.
	 */
	public void setOsdppdScbk(String osdppdScbk) {
		if (osdppdScbk == null || osdppdScbk.isEmpty())
			this.osdppdScbk = null;
		else
			this.osdppdScbk = osdppdScbk;
	}

	public void setWiegandFormatter(String wiegandFormatter) {
		this.wiegandFormatter = wiegandFormatter;
	}

	public void setWiegandTimeout(String wiegandTimeout) {
		try {
			this.wiegandTimeout = getIntParam(wiegandTimeout);
		} catch (NumberFormatException nfe) {}
	}

	public void setWiegandSendFailed(boolean wiegandSendFailed) {
		this.wiegandSendFailed = wiegandSendFailed;
	}

	public void setClockDataLen(String clockDataLen) {
		try {
			this.clockDataLen = getIntParam(clockDataLen);
		} catch (NumberFormatException nfe) {}
	}

	public void setOsdpFmtLen(String osdpFmtLen) {
		try {
			this.osdpFmtLen = getIntParam(osdpFmtLen);
		} catch (NumberFormatException nfe) {}
	}

	public void setLocalEnrollEnabled(boolean localEnrollEnabled) {
		isLocalEnrollEnabled = localEnrollEnabled;
	}

	/**
	 * Resets to disabled with no cards before parsing, so null input ends in that state. Only a
	 * first field of exactly "1" enables it, and "1;A:B:A" gives enabled with cards A and B.
	 */
	public void setLocalEnroll(String localEnroll) {
		isLocalEnrollEnabled = false;
		setLocalEnrollMasterCards(null);
		if (localEnroll == null)
			return;
		String [] param = localEnroll.split(PARAM_SEPARATOR);
		if (param.length >= 1)
			isLocalEnrollEnabled = param[0].equals("1");
		if (param.length >= 2)
			setLocalEnrollMasterCards(param[1].split(MASTERCARDS_SEPARATOR));
	}

	/**
	 * Clears every slot, then scans at most the first MASTER_CARDS_MAX input entries, skipping
	 * null, empty and already stored cards. For example ["A", "", "A", "B"] stores A and B.
	 * Entries past index 5 are never looked at, even when earlier ones were skipped.
	 */
	public void setLocalEnrollMasterCards(String [] localEnrollMasterCards) {
		for (int i = 0; i < this.localEnrollMasterCards.length; i++)
			this.localEnrollMasterCards[i] = null;
		if (localEnrollMasterCards == null)
			return;
		int used = 0;
		for (int i = 0; i < this.localEnrollMasterCards.length && i < localEnrollMasterCards.length; i++) {
			String card = localEnrollMasterCards[i];
			if (card == null || card.isEmpty())
				continue;
			int j;
			for (j = 0; j < used; j++)
				if (card.equals(this.localEnrollMasterCards[j]))
					break;
			if (j == used)
				this.localEnrollMasterCards[used++] = card;
		}
	}

	/**
	 * Resets flag and key first, then reads "flag;key". Only "1" enables it, and fields after the
	 * key are ignored.
	 */
	public void setBaltechReaderEncryption(String baltechReaderEncryption) {
		isBaltechReaderEncrypted = false;
		baltechReaderKey = null;
		if (baltechReaderEncryption == null)
			return;
		String [] param = baltechReaderEncryption.split(PARAM_SEPARATOR);
		if (param.length >= 1)
			isBaltechReaderEncrypted = param[0].equals("1");
		if (param.length >= 2)
			baltechReaderKey = param[1];
	}

	public void setBaltechreaderEncrypted(boolean baltechReaderEncrypted) {
		isBaltechReaderEncrypted = baltechReaderEncrypted;
	}

	/**
	 * An empty key is stored as null, so getBaltechReaderEncryption then writes the flag alone.
	 */
	public void setBaltechReaderKey(String baltechReaderKey) {
		if (baltechReaderKey == null || baltechReaderKey.isEmpty())
			this.baltechReaderKey = null;
		else
			this.baltechReaderKey = baltechReaderKey;
	}

	public void setMagiceyePowersaveTimeout(String mePowersave) {
		try {
			this.mePowersave = getIntParam(mePowersave);
		} catch (NumberFormatException e) {}
	}

	public void setMagiceyePowersaveColor(String mePowersaveColor) {
		try {
			this.mePowersaveColor = getIntParam(mePowersaveColor);
		} catch (NumberFormatException e) {}
	}

	public void setBookLogEnabled(boolean bookLogEnabled) {
		this.isBookLogEnabled = bookLogEnabled;
	}

	public void setBookLogSize(String bookLogSize) {
		try {
			this.bookLogSize = getIntParam(bookLogSize);
		} catch (NumberFormatException e) {}
	}

	public void setBookLogNoQsEnabled(boolean bookLogNoQsEnabled) {
		this.isBookLogNoQsEnabled = bookLogNoQsEnabled;
	}

	public void setOutdoorModeEnabled(boolean isOutdoorModeEnabled) {
		this.isOutdoorModeEnabled = isOutdoorModeEnabled;
	}

	public void setAnnotation(String annotation) {
		if (annotation == null || annotation.isEmpty())
			this.annotation = null;
		else
			this.annotation = annotation;
	}

	/**
	 * Comes from the info vector's "annotation" entry and not from the annotation field;
	 * getGuiName uses this value.
	 */
	public String getInfoAnnotation() {
		return PSControllerTools.getParam(getInfo(), "annotation");
	}

	/**
	 * Splits the "running" entry on ":". Only when the first field is 0 and the second starts with
	 * "EXITCODE" does it parse what follows that word after skipping one more character, so
	 * "0:EXITCODE=5" gives 5. A missing entry or a single field gives -1, and non-numeric fields
	 * throw.
	 */
	public static int getExitCode(Vector<String> info) {
		String ret = PSControllerTools.getParam(info, "running");
		if (ret == null)
			return -1;
		String [] param = ret.split(ACTION_SEPARATOR);
		if (param.length <= 1)
			return -1;
		if (Integer.parseInt(param[0]) == 0 && param[1].startsWith("EXITCODE"))
			return Integer.parseInt(param[1].substring("EXITCODE".length() + 1));
		return -1;
	}

	public int getExitCode() {
		return getExitCode(getInfo());
	}

	/**
	 * A unit counts as disabled when its exit code equals PSControllerTools.EXIT_CODE_DISABLED.
	 */
	public boolean isDisabled() {
		if (getExitCode(getInfo()) == PSControllerTools.EXIT_CODE_DISABLED)
			return true;
		return false;
	}

	/**
	 * Same parsing as getExitCode with the word "SIGNAL", so "0:SIGNAL=9" gives 9.
	 */
	public static int getExitSignal(Vector<String> info) {
		String ret = PSControllerTools.getParam(info, "running");
		if (ret == null)
			return -1;
		String [] param = ret.split(ACTION_SEPARATOR);
		if (param.length <= 1)
			return -1;
		if (Integer.parseInt(param[0]) == 0 && param[1].startsWith("SIGNAL"))
			return Integer.parseInt(param[1].substring("SIGNAL".length() + 1));
		return -1;
	}

	public int getExitSignal() {
		return getExitSignal(getInfo());
	}

	/**
	 * The unit is running only when the first ":" field of the "running" entry parses to 1.
	 */
	public static boolean isRunning(Vector<String> info) {
		String ret = PSControllerTools.getParam(info, "running");
		if (ret == null)
			return false;
		String [] param = ret.split(ACTION_SEPARATOR);
		if (param.length <= 0)
			return false;
		if (Integer.parseInt(param[0]) == 1)
			return true;
		return false;
	}

	public boolean isRunning() {
		return isRunning(getInfo());
	}

	/**
	 * A disabled unit never counts as failed; otherwise the unit has failed when it is offline or
	 * not running. updateInfo watches this value for flips.
	 */
	public boolean headUnitFailed() {
		if (isDisabled())
			return false;
		return !isOnline() || !isRunning();
	}

	/**
	 * True when the first ":" field of the "pssensor" entry equals SENSORTYPE_F_PRO; a missing
	 * entry gives false.
	 */
	public static boolean is1600PS_II(Vector<String> info) {
		String val = PSControllerTools.getParam(info, "pssensor");
		if (val == null)
			return false;
		String [] param = val.split(ACTION_SEPARATOR);
		if (param.length <= 0)
			return false;
		if (Integer.parseInt(param[0]) == PSControllerTools.SENSORTYPE_F_PRO)
			return true;
		return false;
	}

	public boolean is1600PS_II() {
		return is1600PS_II(getInfo());
	}

	public static String getReaderType(Vector<String> info) {
		return IntusPSSetup.getTextManager().getString(is1600PS_II(info) ? "status.ps_type_1600_ii" : "status.ps_type_1600");
	}

	public String getReaderType() {
		return getReaderType(getInfo());
	}

	public static String getSensorType(Vector<String> info) {
		return IntusPSSetup.getTextManager().getString(is1600PS_II(info) ? "status.sensortype_fpro" : "status.sensortype_v1_v2");
	}

	public String getSensorType() {
		return getSensorType(getInfo());
	}

	/**
	 * Leaves out the annotation, whereas getGuiName adds the one found in the info vector.
	 */
	@Override
	public String toString() {
		return _getGuiName(null);
	}

	@Override
	protected String getGuiName() {
		return _getGuiName(getInfoAnnotation());
	}

	/**
	 * Builds the label text, " #" and the reader number, then ": annotation" if non-empty, then
	 * the reader type in brackets only while online and running.
	 */
	private String _getGuiName(String annotation) {
		return IntusPSSetup.getTextManager().getString("text.psreader")
			+ " #" + getReaderNo()
			+ ((annotation != null && !annotation.isEmpty()) ? (": " + annotation) : "")
			+ (isOnline() && isRunning() ? (" (" + getReaderType() + ")") : "");
	}

	/**
	 * The tree parent must be a PSController or the cast throws ClassCastException.
	 */
	@Override
	public PSController getController(){
		return (PSController) getParent();
	}

	/**
	 * Two units are equal when they have equal controllers and the same reader number; the other
	 * settings are not compared.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == null)
			return false;
		if (!(other instanceof PSHeadUnit))
			return false;
		if (!getController().equals(((PSHeadUnit) other).getController()))
			return false;
		if (readerNo != ((PSHeadUnit) other).readerNo)
			return false;
		return true;
	}

	/**
	 * false when the mode is unset or non-numeric; otherwise true only for modes 2 and 3.
	 */
	public boolean isRfidModeSerialno() {
		if (rfidMode == null)
			return false;
		try {
			return isRfidModeSerialno(Integer.valueOf(rfidMode).intValue());
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	public boolean isWiegandFormatterClockData() {
		return isWiegandFormatterClockData(wiegandFormatter);
	}

	public static boolean isRfidModeSerialno(int rfidMode) {
		if (rfidMode != RFID_MODE_SERIALNO_DEC &&
			rfidMode != RFID_MODE_SERIALNO_HEX)
			return false;
		return true;
	}

	/**
	 * Matches every name starting with "ClockData", including the Honeywell variant, which
	 * isWiegandFormatterClockData excludes.
	 */
	public static boolean isWiegandFormatterAllClockData(String wiegandFormatter) {
		if (wiegandFormatter == null)
			return false;
		return wiegandFormatter.startsWith(WIEGAND_FORMATTER_CLOCK_DATA);
	}

	public static boolean isWiegandFormatterClockData(String wiegandFormatter) {
		if (wiegandFormatter == null)
			return false;
		if (isWiegandFormatterAllClockData(wiegandFormatter) &&
		   !wiegandFormatter.equals(WIEGAND_FORMATTER_CLOCK_DATA_HONEYWELL))
			return true;
		return false;
	}

	/**
	 * A null value throws the same exception as bad text, so each setter's single catch covers
	 * both cases. Negative numbers clamp to 0, so "-5" gives 0.
	 */
	private static int getIntParam(String param) throws NumberFormatException {
		if (param == null)
			throw new NumberFormatException();
		int val = Integer.parseInt(param);
		if (val < 0)
			val = 0;
		return val;
	}

	/**
	 * Converts a one-based GUI value to zero-based: "3" gives 2, and anything below 1 throws.
	 */
	public static int getOffsetFromGui(String param) throws NumberFormatException {
		int offset = getIntParam(param);
		if (offset < GUI_OFFSET)
			throw new NumberFormatException();
		return offset - GUI_OFFSET;
	}

	/**
	 * Splits the stored or default parameter string on ";"; later reads and setPSParameter work on
	 * this array.
	 */
	private String [] _getPSParameter() {
		return getPSParameter().split(PARAM_SEPARATOR);
	}
}
