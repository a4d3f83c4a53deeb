/*
 * Models one networked access controller as a tree node: it holds identity data fixed at
 * construction, editable network, logging, database and password settings, and the list of its
 * head units. A refresh through readInfo fetches the controller's info vector, stores it, and then
 * reads or clears every head unit except the one that started the refresh. Editing runs as edit(),
 * then the setters, then save(), and each of these calls is passed on to the head units. Feature
 * checks compare a version number built by getBinVersion with the minimum-version constants, and
 * the address helpers parse quoted name=value lines from the info vector.
 */
package de.solmevex.pscommon.datatype;

import de.solmevex.pscommon.tools.PSControllerTools;
import de.solmevex.pscommon.tools.PSTool;
import de.solmevex.pssetup.IntusPSSetup;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class PSController extends MyTreeNode {
	private static final long serialVersionUID = 8249091346267582130L;
	public final static String INTUS_PS_MAGIC = "INTUS PS";
	public final static String INTUS_PS_X86_64_MAGIC = "INTUS x86_64PS";
	public final static String INTUS_PS_X64_MAGIC_OLD = "INTUS x64PS";
	public final static String INTUS_HOST_PRE = "intus-";
	public final static String INTUS_PS_ARCH_X86 = "x86";
	public final static String INTUS_PS_ARCH_X64 = "x64";
	
	public final static int HEADUNIT_1 = 1;
	public final static int HEADUNIT_2 = 2;
	/**
	 * Lists the two valid head unit numbers, whose count matches MAX_HEADUNITS.
	 */
	public final static int[] HEADUNITS = { HEADUNIT_1, HEADUNIT_2 };
	public final static int MAX_HEADUNITS = 2;
	/**
	 * The IP mode selects IPv4 and IPv6 together (0), IPv4 only (1) or IPv6 only (2); the
	 * ipv4Enabled and ipv6Enabled checks below read it only when the controller version supports
	 * IPv6.
	 */
	public final static int IP_MODE_IPV46 = 0;
	public final static int IP_MODE_IPV4 = 1;
	public final static int IP_MODE_IPV6 = 2;
	public final static int IP_MODE_MAX = IP_MODE_IPV6;

	public final static int IPV6_MODE_RADV = 0;
	public final static int IPV6_MODE_DHCP = 1;
	public final static int IPV6_MODE_FIXED = 2;
	public final static int IPV6_MODE_MAX = IPV6_MODE_FIXED;

	/**
	 * Only these two values are ever accepted for dbInterface; setDbInterface and _getDbInterface
	 * replace anything else with DB_INTERFACE_SOCKET.
	 */
	public final static int DB_INTERFACE_SOCKET = 0;
	public final static int DB_INTERFACE_SE = 1;
	
	public final static int LOGFILESIZE_DEFAULT = 5;

	/**
	 * Log filter flags are single bits, so any mix is stored in one int and written in hexadecimal
	 * by getLogFilter.
	 */
	public final static int PSLOG_STATE_EVENTS = 1;
	public final static int PSLOG_BOOKING_SUCCEDED = 2;
	public final static int PSLOG_BOOKING_FAILED = 4;
	public final static int PSLOG_DO_EVENTS = 8;
	public final static int PSLOG_DI_EVENTS = 16;
	public final static int PSLOG_TAMPER_EVENTS = 32;
	public final static int PSLOG_KEY_EVENTS = 64;
	public final static int PSLOG_HOST_EVENTS = 128;
	/**
	 * The default ORs bits 1, 2, 4, 8, 64 and 128 to get 207, written "cf" in hex, and leaves out
	 * the DI and tamper events.
	 */
	public final static int PSLOG_LOGFILTER_DEFAULT =
		PSLOG_STATE_EVENTS |
		PSLOG_BOOKING_SUCCEDED |
		PSLOG_BOOKING_FAILED |
		PSLOG_DO_EVENTS |
		PSLOG_KEY_EVENTS |
		PSLOG_HOST_EVENTS;
	
	/**
	 * Minimum versions use the getBinVersion encoding of major times 100 plus minor, so a version
	 * string "4.20" gives 420.
	 */
	public final static int STFTP_MIN_CONTROLLER_VERSION = 420;
	public final static int READERNO_MIN_CONTROLLER_VERSION = 440;
	public final static int TWOHEAD_MIN_CONTROLLER_VERSION = 500;
	public final static int LOGFILTER_MIN_CONTROLLER_VERSION = 502;
	public final static int IPV6_MIN_CONTROLLER_VERSION = 600;
	public final static int LARGE_STFTP_MIN_CONTROLLER_VERSION = 600;
	public final static int RFID_CARDNO_PREFIX_MIN_CONTROLLER_VERSION = 611;
	public final static int DB_INTERFACE_MIN_CONTROLLER_VERSION = 705;
	public final static int LOCAL_ENROLL_MIN_CONTROLLER_VERSION = 705;
	public final static int SEC_MIN_CONTROLLER_VERSION = 705;
	public final static int POWERSAVE_COLOR_MIN_CONTROLLER_VERSION = 1090;
	public final static int TIMEZONE_MIN_CONTROLLER_VERSION = 1091;
	public final static int ENCRYPT_STFTP_MIN_CONTROLLER_VERSION = 1111;
	public final static int READER_ENCRYPTION_MIN_CONTROLLER_VERSION = 1122;
	public final static int READER_AUTOREAD_MIN_CONTROLLER_VERSION = 1135;
	public final static int OSDP_MIN_CONTROLLER_VERSION = 1201;
	public final static int BOOKLOG_MIN_CONTROLLER_VERSION = 1211;
	public final static int OUTDOOR_MODE_MIN_CONTROLLER_VERSION = 1220;
	public final static int OSDP_DATA_TYPE_MIN_CONTROLLER_VERSION = 1225;
	
	public static final String PS_CONTROLLER_III = "III";
	public static final String PS_CONTROLLER_IV = "IV";
	public static final String PS_CONTROLLER_V = "V";
	
	public static final String DHCP = "DHCP:";

	public final static String IPV4_MAX = "000.000.000.000";
	public final static String IPV4_EMPTY = "";
	public final static String IPV4_NULL = "0.0.0.0";
	/**
	 * The all-zero IPv4 address doubles as the marker for DHCP: setters store it while DHCP is on,
	 * and setDhcpAndIPv4Addr turns DHCP on when it receives it.
	 */
	public final static String IPV4_DHCP_ENABLED = IPV4_NULL;
	public final static String ETH_LINK_AUTONEG = "1";
	
	public final static String IPV6_EMPTY = "";
	public final static String IPV6_PREFIX_EMPTY = "0";
	public final static String IPV6_MAX = "0000:0000:0000:0000:0000:0000:0000:0000";
	public final static int IPV6_PREFIX_MAX = 128;

	public final static int APP_KEY_LENGTH = 16;
	
	/**
	 * Identity fields are final and come from the constructor; equality compares serial alone.
	 */
	private final String addr;
	private final String serial;
	private final String hwVersion;
	private final String frontend;
	private final String version;
	private final String hostname; 
	private final PS_ARCHITECTURE psArchitecture;
	private final boolean fromBcast;
	private final boolean doIpv6;
	/**
	 * Worked out once from the info vector at construction and never changed, so it still shows
	 * the DHCP state the controller reported after isDhcpV4Enabled has been edited.
	 */
	private final boolean isDhcpV4InitialEnabled;
	
	private int ipMode = IP_MODE_IPV46;
	/**
	 * Editable DHCP state; while true, the IPv4 getters return the null address or the empty
	 * string, and the IPv4 setters store the DHCP marker.
	 */
	private boolean isDhcpV4Enabled = false;
	private String ipv4Addr = null;
	private String ipv4Netmask = null;
	private String ipv4Gateway = null;
	private IPv4FwRule ipv4fwRules[] = null;
	private int ipv6Mode = IPV6_MODE_RADV;
	private String ipv6Addr = null;
	private int ipv6Prefix = 0;
	private String ipv6Gateway = null;
	private IPv6FwRule ipv6fwRules[] = null;
	private boolean isFwEnabled = false;
	private String ethLink = null;
	private String appKey = null;
	private int logfileSize = LOGFILESIZE_DEFAULT;
	private int logFilter = PSLOG_LOGFILTER_DEFAULT;
	private int dbInterface = DB_INTERFACE_SOCKET;
	/**
	 * dbPw, pw and newPw hold hashes made by PSControllerTools.getHash, never the typed
	 * characters.
	 */
	private byte[] dbPw = null;
	private String timezone = null;
	private String annotation = null;
	private byte[] pw = null;
	private byte[] newPw = null;

	/**
	 * Reader numbers in this list are kept unique by addHeadUnit.
	 */
	private List<PSHeadUnit> headUnitList = new LinkedList<PSHeadUnit>();
	
	public static enum PS_ARCHITECTURE {
		PS_ARCHITECTURE_X86, PS_ARCHITECTURE_X64
	}
	
	public PSController(String addr, String serial, String hwVersion, String frontend, String version,
			String hostname, PS_ARCHITECTURE psArchitecture, boolean fromBcast, boolean doIpv6, Vector<String> info) {
		// The info vector goes to the parent node first, and the DHCP flag and database interface
		// are then parsed from that same vector.
		super(info);
		
		this.addr = addr;
		this.serial = serial;
		this.hwVersion = hwVersion;
		this.frontend = frontend;
		this.version = version;
		this.hostname = hostname;
		this.psArchitecture = psArchitecture;
		this.fromBcast = fromBcast;
		this.doIpv6 = doIpv6;
		// Must be assigned before the next line, which copies it as the starting value of the
		// editable flag.
		this.isDhcpV4InitialEnabled = isDHCPInitialEnabled(info);
		this.isDhcpV4Enabled = isDhcpV4InitialEnabled;
		this.dbInterface = _getDbInterface(info);

		// Runs after every field has been assigned.
		setTreeName();
	}
	
	/**
	 * Rebuilds the controller from the constructor values and the current info, then clones each
	 * head unit with the new controller as its parent; fields changed through setters are not
	 * carried over and start again from their defaults.
	 */
	public PSController myclone() {
		PSController psController = new PSController(addr, serial, hwVersion, frontend, version, hostname, psArchitecture, 
				fromBcast, doIpv6, getInfo());
		
		for (PSHeadUnit headUnit: headUnitList) {
			psController.headUnitList.add(headUnit.myclone(psController));
		}
		
		return psController;
	}
	
	public Vector<String> readInfo(PSControllerTools psCtrlTools, boolean cascade) {
		return readInfo(psCtrlTools, null, cascade);
	}
	
	/**
	 * caller is the head unit that started the refresh, or null when the refresh starts at the
	 * controller.
	 */
	protected Vector<String> readInfo(PSControllerTools psCtrlTools, MyTreeNode caller, boolean cascade) {
		Vector<String> infoVec = psCtrlTools.info(getController(), cascade);
		updateInfo(psCtrlTools, infoVec, caller);
		return infoVec;
	}
	
	protected void clearInfo(MyTreeNode caller) {
		updateInfo(null, null, caller);
	}

	/**
	 * setInfo runs first so that isOnline reflects the new info before the head units are read or
	 * cleared; nodeChanged fires last, and only when setInfo reported a change.
	 */
	private void updateInfo(PSControllerTools psCtrlTools, Vector<String> infoVec, MyTreeNode caller) {
		boolean nodeChanged = setInfo(infoVec);
		if (isOnline()) {
			huReadInfo(psCtrlTools, caller);
		} else {
			huSetOffline(psCtrlTools, caller);
		}
		if (nodeChanged) {
			nodeChanged();
		}
	}
	
	@Override
	public PSController getController() {
		return this;
	}
	
	/**
	 * Puts the head units into editing first and then the controller.
	 */
	public void edit() {
		for (PSHeadUnit headUnit: headUnitList) {
			headUnit.edit();
		}
		setEditing(true);
	}
	
	/**
	 * With DHCP on, the stored IPv4 address is forced back to the DHCP marker, so an address typed
	 * before DHCP was turned on is not saved.
	 */
	public void save() {
		if (isDhcpV4Enabled) {
			ipv4Addr = IPV4_DHCP_ENABLED;
		}
		for (PSHeadUnit headUnit: headUnitList) {
			headUnit.save();
		}
		setEditing(false);
	}
	
	public String getAddr() {
		return addr;
	}
	
	public String getSerial() {
		return serial;
	}
	
	public String getHwVersion() {
		return hwVersion;
	}
	
	public boolean isControllerIII() {
		return hwVersion.equals(PS_CONTROLLER_III);
	}
	
	public boolean isControllerIV() {
		return hwVersion.equals(PS_CONTROLLER_IV);
	}
	
	public boolean isControllerV() {
		return hwVersion.equals(PS_CONTROLLER_V);
	}
	
	/**
	 * Returns a localized label looked up through the text manager, not the raw architecture
	 * string.
	 */
	public String getHwArch() {
		return IntusPSSetup.getTextManager().getString(
				isX64() ? "status.x64" : "status.x86");		
	}
	
	public String getFrontend() {
		return frontend;
	}

	public String getVersion() {
		return version;
	}
	
	/**
	 * Splits on dots and needs exactly two parts: "5.2" gives 502 and "5.20" gives 520, while
	 * "1.2.3", "5" or "a.b" give -1, so every supports check returns false for them.
	 */
	public static int getBinVersion(String version) {
		int binVersion = -1;
		try {
			String[] versionSplit = version.split("\\.");
			if (versionSplit.length != 2) {
				return binVersion;
			}
			binVersion = Integer.parseInt(versionSplit[0]) * 100 + Integer.parseInt(versionSplit[1]);
		} catch (NumberFormatException ex) {
			/* Nothing to do... */
		}
		return binVersion;
	}

	public final int getBinVersion() {
		return getBinVersion(version);
	}
	
	public String getHostname() {
		return hostname;
	}

	/**
	 * Maps the architecture enum to the short strings "x86" or "x64".
	 */
	public String getArchitectureString() {
		switch (psArchitecture) {
			case PS_ARCHITECTURE_X86: return INTUS_PS_ARCH_X86;
			case PS_ARCHITECTURE_X64: return INTUS_PS_ARCH_X64;
			default: throw new RuntimeException("invalid architecture");
		}
	}

	public boolean isX64() {
		if (psArchitecture == PS_ARCHITECTURE.PS_ARCHITECTURE_X64) {
			return true;
		} else {
			return false;
		}
	}

	public String getIPMode() {
		return Integer.toString(ipMode);
	}
	
	public boolean isDhcpV4InitialEnabled() {
		return isDhcpV4InitialEnabled;
	}

	public boolean isDhcpV4Enabled() {
		return isDhcpV4Enabled;
	}
	
	/**
	 * Returns the null address while DHCP is on or nothing is stored; otherwise the stored value
	 * is normalized again by ipv4Trim.
	 */
	public String getIPv4Addr() {
		if ((ipv4Addr == null) || isDhcpV4Enabled) {
			return IPV4_NULL;
		} else {
			return ipv4Trim(ipv4Addr);
		}
	}
	
	/**
	 * Netmask and gateway differ from the address: with DHCP on, nothing stored, or an empty
	 * value, they return the empty string instead of the null address.
	 */
	public String getIPv4Netmask() {
		if ((ipv4Netmask == null) || isDhcpV4Enabled || ipv4Netmask.equals(IPV4_EMPTY)) {
			return IPV4_EMPTY;
		} else {
			return ipv4Trim(ipv4Netmask);
		}
	}
	
	public String getIPv4Gateway() {
		if ((ipv4Gateway == null) || isDhcpV4Enabled || ipv4Gateway.equals(IPV4_EMPTY)) {
			return IPV4_EMPTY;
		} else {
			return ipv4Trim(ipv4Gateway);
		}
	}
	
	public String getIPv4AddrShort() {
		return v4AddrTrim(getIPv4Addr());
	}
	
	public String getIPv4NetmaskShort() {
		return v4AddrTrim(getIPv4Netmask());
	}
	
	public String getIPv4GatewayShort() {
		return v4AddrTrim(getIPv4Gateway());
	}
	
	public String getIPv6Mode() {
		return Integer.toString(ipv6Mode);
	}
	
	public int _getIPv6Mode() {
		return ipv6Mode;
	}
	
	/**
	 * The IPv6 address and gateway are reported only in fixed mode; in router advertisement or
	 * DHCP mode they read as empty even when a value is stored.
	 */
	public String getIPv6Addr() {
		if ((ipv6Addr == null) || (ipv6Mode != IPV6_MODE_FIXED) ||
			ipv6Addr.equals(IPV6_EMPTY)) {
			return IPV6_EMPTY;
		} else {
			return ipv6Trim(ipv6Addr);
		}
	}
	
	/**
	 * Outside fixed mode the prefix reads as "0" whatever value is stored.
	 */
	public String getIPv6Prefix() {
		if (ipv6Mode != IPV6_MODE_FIXED) {
			return IPV6_PREFIX_EMPTY;
		} else {
			return Integer.toString(ipv6Prefix);
		}
	}
	
	public String getIPv6Gateway() {
		if ((ipv6Gateway == null) || (ipv6Mode != IPV6_MODE_FIXED) ||
			ipv6Gateway.equals(IPV6_EMPTY)) {
			return IPV6_EMPTY;
		} else {
			return ipv6Trim(ipv6Gateway);
		}
	}

	public boolean isFwEnabled() {
		return isFwEnabled;
	}

	public IPv4FwRule[] getIPv4FwRules() {
		return ipv4fwRules;
	}

	public IPv6FwRule[] getIPv6FwRules() {
		return ipv6fwRules;
	}

	/**
	 * An unset link setting reads as "1", the autonegotiation value.
	 */
	public String getEthLink() {
		if (ethLink == null) {
			return ETH_LINK_AUTONEG;
		} else {
			return ethLink;
		}
	}

	public String getAppKey() {
		return appKey;
	}

	public String getLogfileSize() {
		return Integer.toString(logfileSize);
	}

	/**
	 * Written in hexadecimal, matching the parse in setLogFilter(String); the default 207 reads as
	 * "cf".
	 */
	public String getLogFilter() {
		return Integer.toString(logFilter, 16);
	}
	
	public int getLogFilterInt() {
		return logFilter;
	}
	
	public String getDbInterface() {
		return Integer.toString(dbInterface);
	}
	
	public int getDbInterface_i() {
		return dbInterface;
	}
	
	/**
	 * Both checks depend only on dbInterface, which the setters keep at 0 or 1, so exactly one of
	 * them is true.
	 */
	public boolean isIntuscomOrEandD() {
		if (dbInterface == DB_INTERFACE_SOCKET) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isSmallEnterprise() {
		if (dbInterface == DB_INTERFACE_SE) {
			return true;
		} else {
			return false;
		}
	}
	
	public byte[] getDbPw() {
		return dbPw;
	}
	
	public String getTimezone() {
		return timezone;
	}
	
	/**
	 * An empty annotation is reported as null, the same way setAnnotation stores it.
	 */
	public String getAnnotation() {
		if ((annotation == null) || annotation.isEmpty()) {
			return null;
		}
		return annotation;
	}
	
	public byte[] getPw() {
		return pw;
	}

	public byte[] getNewPw() {
		return newPw;
	}

	public boolean fromBcast() {
		return fromBcast;
	}
	
	/**
	 * Returns true if any head unit reports a failure, and also when every head unit is fine but
	 * the controller itself is offline.
	 */
	public boolean hasFailedHeadUnit() {
		for (PSHeadUnit headUnit: headUnitList) {
			if (headUnit.headUnitFailed()) {
				return true;
			} 
		}
		
		return !isOnline();
	}
	
	/**
	 * Skips the caller so the head unit that started this refresh is not read again, and passes
	 * cascade false.
	 */
	private void huReadInfo(PSControllerTools psCtrlTools , MyTreeNode caller) {
		for (PSHeadUnit huToRead: headUnitList) {
			if (huToRead == caller) {
				continue;
			}
			huToRead.readInfo(psCtrlTools, this, this, false);
		}
	}
	
	/**
	 * Clears every head unit except the caller; the tools argument is not used here.
	 */
	private void huSetOffline(PSControllerTools psCtrlTools , MyTreeNode caller) {
		for (PSHeadUnit huToOffline: headUnitList) {
			if (huToOffline == caller) {
				continue;
			}
			huToOffline.clearInfo(this);
		}
	}
	
	public boolean doIpv6() {
		return doIpv6;
	}
	
	public void setIPMode(int ipMode) {
		this.ipMode = ipMode;
	}
	
	/**
	 * The DHCP flag has to be set before setIPv4Addr runs, because that setter branches on it:
	 * null or the null address turns DHCP on and stores the marker, and any other value turns it
	 * off and stores the trimmed address.
	 */
	public void setDhcpAndIPv4Addr(String ipv4Addr) {
		this.isDhcpV4Enabled = ((ipv4Addr == null) || ipv4Addr.equals(IPV4_DHCP_ENABLED));
		setIPv4Addr(ipv4Addr);
	}

	public void setDhcpV4Enabled(boolean enabled) {
		isDhcpV4Enabled = enabled;
	}
	
	/**
	 * A malformed address is stored as the empty string and null is stored as null, following the
	 * rules of ipv4Trim.
	 */
	public void setIPv4Addr(String ipv4Addr) {
		if (isDhcpV4Enabled) {
			this.ipv4Addr = IPV4_DHCP_ENABLED;
		} else {
			this.ipv4Addr = ipv4Trim(ipv4Addr);
		}
	}
	
	public void setIPv4Netmask(String ipv4Netmask) {
		if (isDhcpV4Enabled) {
			this.ipv4Netmask = IPV4_DHCP_ENABLED;
		} else {
			this.ipv4Netmask = ipv4Trim(ipv4Netmask);
		}
	}
	
	public void setIPv4Gateway(String ipv4Gateway) {
		if (isDhcpV4Enabled) {
			this.ipv4Gateway = IPV4_DHCP_ENABLED;
		} else {
			this.ipv4Gateway = ipv4Trim(ipv4Gateway);
		}
	}
	
	public void setIPv6Mode(int ipv6Mode) {
		this.ipv6Mode = ipv6Mode;
	}
	
	/**
	 * Both IPv6 setters keep the normalized form from ipv6Trim: null stays null and invalid text
	 * becomes the empty string.
	 */
	public void setIPv6Addr(String ipv6Addr) {
		this.ipv6Addr = ipv6Trim(ipv6Addr);
	}
	
	/**
	 * Null keeps the current prefix, a negative number is raised to 0, and unparsable text leaves
	 * the previous value in place; no upper bound is applied here.
	 */
	public void setIPv6Prefix(String ipv6Prefix) {
		try {
			if (ipv6Prefix != null) {
				this.ipv6Prefix = Integer.valueOf(ipv6Prefix);
			}
			if (this.ipv6Prefix < 0) {
				this.ipv6Prefix = 0;
			}
		} catch (NumberFormatException ex) {
			/* Nothing to do ... */
		}
	}
	
	public void setIPv6Gateway(String ipv6Gateway) {
		this.ipv6Gateway = ipv6Trim(ipv6Gateway);
	}

	public void setFwEnabled(boolean isFwEnabled) {
		this.isFwEnabled = isFwEnabled;
	}

	public void setIPv4FwRules(IPv4FwRule[] ipv4fwRules) {
		this.ipv4fwRules = ipv4fwRules;
	}
	
	public void setIPv6FwRules(IPv6FwRule[] ipv6fwRules) {
		this.ipv6fwRules = ipv6fwRules;
	}
	
	public void setEthLink(String ethLink) {
		this.ethLink = ethLink;
	}

	/**
	 * The app key, timezone and annotation setters all store an empty string as null.
	 */
	public void setAppKey(String appKey) {
		if ((appKey == null) || appKey.isEmpty()) {
			this.appKey = null;
		} else {
			this.appKey = appKey;
		}
	}
	
	/**
	 * Null keeps the current size, while unparsable text and negative numbers both set it to 0.
	 */
	public void setLogfileSize(String logfileSize) {
		try {
			if (logfileSize != null) {
				this.logfileSize = Integer.valueOf(logfileSize);
			}
			if (this.logfileSize < 0) {
				this.logfileSize = 0;
			}
		} catch (NumberFormatException e) {
			this.logfileSize = 0;
		}
	}
	
	/**
	 * Parses hexadecimal, so "cf" sets 207; null or invalid hex leaves the current filter as it
	 * is.
	 */
	public void setLogFilter(String logFilter) {
		try {
			if (logFilter != null) {
				setLogFilter(Integer.valueOf(logFilter, 16).intValue());
			}
		} catch (NumberFormatException e) {
			/* Do nothing... */
		}
	}
	
	public void setLogFilter(int logFilter) {
		this.logFilter = logFilter;
	}
	
	/**
	 * Null keeps the current value but still checks it; any number other than 0 or 1, and any
	 * unparsable text, falls back to the socket interface.
	 */
	public void setDbInterface(String dbInterface) {
		try {
			if (dbInterface != null) {
				this.dbInterface = Integer.valueOf(dbInterface);
			}
			if ((this.dbInterface != DB_INTERFACE_SOCKET) &&
				(this.dbInterface != DB_INTERFACE_SE)) {
				this.dbInterface = DB_INTERFACE_SOCKET;
			}
		} catch (NumberFormatException e) {
			this.dbInterface = DB_INTERFACE_SOCKET;
		}
	}
	
	public void clearDbPw() {
		setDbPw((byte[]) null);
	}
	
	/**
	 * The hash is handed to the byte[] overload, which stores it through PSTool.arrayclone, and
	 * the finally block then clears the temporary array, even when getHash or the store throws.
	 */
	public void setDbPw(char[] pw) {
		byte[] hash = null;
		try {
			hash = PSControllerTools.getHash(pw);
			setDbPw(hash);
		} finally {
			PSTool.arrayclear(hash);
		}
	}
	
	/**
	 * The old array is cleared before it is replaced; a null argument clears the stored hash,
	 * which is how clearDbPw works.
	 */
	public void setDbPw(byte[] dbPw) {
		PSTool.arrayclear(this.dbPw);
		this.dbPw = PSTool.arrayclone(dbPw);
	}
	
	public void setTimezone(String timezone) {
		if ((timezone == null) || timezone.isEmpty()) {
			this.timezone = null;
		} else {
			this.timezone = timezone;
		}
	}

	public void setAnnotation(String annotation) {
		if ((annotation == null) || annotation.isEmpty()) {
			this.annotation = null;
		} else {
			this.annotation = annotation;
		}
	}

	public void clearPw() {
		setPw((byte[]) null);
	}
	
	public void setPw(char[] pw) {
		byte[] hash = null;
		try {
			hash = PSControllerTools.getHash(pw);
			setPw(hash);
		} finally {
			PSTool.arrayclear(hash);
		}
	}
	
	/**
	 * Setting the current password also resets the pending new password to the same hash, so
	 * clearPw clears both.
	 */
	public void setPw(byte[] pw) {
		setNewPw(pw);
		PSTool.arrayclear(this.pw);
		this.pw = PSTool.arrayclone(pw);
	}

	public void setNewPw(char[] newPw) {
		byte[] hash = null;
		try {
			hash = PSControllerTools.getHash(newPw);
			setNewPw(hash);
		} finally {
			PSTool.arrayclear(hash);
		}
	}
	
	/**
	 * Clears the previous new-password array before it stores the new one.
	 */
	public void setNewPw(byte[] newPw) {
		PSTool.arrayclear(this.newPw);
		this.newPw = PSTool.arrayclone(newPw);
	}
	
	public int getHeadUnitNum() {
		return headUnitList.size();
	}

	public List<PSHeadUnit> getHeadUnits() {
		return headUnitList;
	}
	
	/**
	 * A head unit whose reader number is already in the list is ignored, so the first one added
	 * for a number stays.
	 */
	public void addHeadUnit(PSHeadUnit headUnit) {
		if (getHeadUnit(headUnit) == null) {
			headUnitList.add(headUnit);
		}
	}

	public void removeHeadUnit(PSHeadUnit headUnit) {
		headUnitList.remove(headUnit);
	}
	
	public PSHeadUnit getHeadUnit(PSHeadUnit headUnit) {
		return getHeadUnit(headUnit.getReaderNo());
	}
	
	/**
	 * Compares reader numbers as strings; the int overload converts with Integer.toString, so 1
	 * matches "1" but not "01".
	 */
	public PSHeadUnit getHeadUnit(String readerNo) {
		for (PSHeadUnit headUnit: headUnitList) {
			String headUnitReaderNo = headUnit.getReaderNo();
			if (readerNo.equals(headUnitReaderNo)) {
				return headUnit;
			}
		}
		return null;
	}
	
	public PSHeadUnit getHeadUnit(int readerNo) {
		return getHeadUnit(Integer.toString(readerNo));
	}
	
	@Override
	public String toString() {
		return IntusPSSetup.getTextManager().getString("text.pscontroller") + " " + getSerial();
	}
	
	@Override
	protected String getGuiName() {
		return _getGuiName(getInfoAnnotation());
	}
	
	/**
	 * Shows the annotation when there is one and the localized name with the serial otherwise; the
	 * hardware suffix is added only while the controller is online.
	 */
	private String _getGuiName(String annotation) {
		String str = ((annotation != null) && !annotation.isEmpty()) ? annotation : toString();
		String suffix = isOnline() ? " " + "(" + getHwVersion() + " " + getHwArch() + ")" : "";		
		return str + suffix;
	}
	
	public String getInfoAnnotation() {
		return PSControllerTools.getParam(getInfo(), "annotation");
	}
	
	public boolean isLoggingEnabled() {
		String value = PSControllerTools.getParam(getInfo(), "logging");
		try {
			return (value != null) && (Integer.parseInt(value) != 0);
		} catch (NumberFormatException ex) {
			//Nothing to do ...
		}
		return false;
	}
	
	/**
	 * Treats DHCP as on only when the "addr" parameter has exactly three space-separated tokens
	 * and the middle one is "DHCP:", as in "A DHCP: B"; two or four tokens give false.
	 */
	private static boolean isDHCPInitialEnabled(Vector<String> infoVec) {
		String addr = PSControllerTools.getParam(infoVec, "addr");
		if (addr != null) {
			String tokens[] = addr.split(" ");
			if ((tokens.length == 3) && tokens[1].equals(DHCP)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A tooltip appears only when an annotation replaces the node name, so the serial number can
	 * still be seen.
	 */
	@Override
	public String getToolTipText() {
		String annotation = getInfoAnnotation();
		if ((annotation != null) && !annotation.isEmpty()) {
			return toString();
		}
		return null;
	}
	/**
	 * Equality rests only on the serial number, so two objects for the same controller are equal
	 * even when their settings differ.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean equals = false;
		if ((obj != null) && (obj instanceof PSController)) {
			PSController psController = (PSController) obj;
			equals = serial.equals(psController.serial);
		}
		return equals;
	}
	
	public boolean isStandalone() {
		if (frontend == null) {
			return false;
		}
		return frontend.equals("Standalone");
	}
	
	public boolean isLBus() {
		if (frontend == null) {
			return false;
		}
		return frontend.equals("LBus");
	}
	
	public static String ipv4Trim(String ipv4) {
		if (ipv4 == null) {
			return null;
		}
		String ipv4Trim = ipv4AddrTrim(ipv4);
		return (ipv4Trim != null) ? ipv4Trim : IPV4_EMPTY;
	}
	
	public static boolean isIpv4AddrValid(String ipv4) {
		return ipv4AddrTrim(ipv4) != null;
	}
	
	private static String ipv4AddrTrim(String ipv4) {
		String ipv4Trim = null;
		try {
			String str[] = ipv4.split("\\.");
			if (str.length == 4) {
				StringBuilder sb = new StringBuilder();
				for (String s: str) {
					int i = Integer.parseInt(s);
					if ((i < 0) || (i > 255)) {
						return null;
					}
					if (sb.length() != 0) {
						sb.append(".");
					}
					sb.append(i);
				}
				ipv4Trim = PSControllerTools.ipv4Trim(sb.toString());
			}
		} catch (UnknownHostException | NumberFormatException e) {
			ipv4Trim = null; 
		}
		return ipv4Trim;
	}
	
	public static String ipv6Trim(String ipv6) {
		if (ipv6 == null) {
			return null;
		}
		String ipv6Trim = ipv6AddrTrim(ipv6);
		return (ipv6Trim != null) ? ipv6Trim : IPV6_EMPTY;
	}
	
	public static boolean isIpv6AddrValid(String ipv6) {
		return ipv6AddrTrim(ipv6) != null;
	}
	
	/**
	 * Leaves all IPv6 parsing to PSControllerTools.ipv6Trim and turns its UnknownHostException
	 * into null.
	 */
	private static String ipv6AddrTrim(String ipv6) {
		String ipv6Trim = null;
		try {
			ipv6Trim = PSControllerTools.ipv6Trim(ipv6);
		} catch (UnknownHostException e) {
			ipv6Trim = null;
		}
		return ipv6Trim;
	}
	
	/**
	 * Accepts only integers from 0 to 128 and returns them without leading zeros, so "064" gives
	 * "64"; "129", "-1" and non-numbers give null.
	 */
	public static String ipv6PrefixTrim(String ipv6Prefix) {
		String ipv6PrefixTrim = null;
		try {
			int i = Integer.parseInt(ipv6Prefix);
			if ((i >= 0) && (i <= IPV6_PREFIX_MAX)) {
				ipv6PrefixTrim = Integer.toString(i);
			}
		} catch (NumberFormatException e) {
			ipv6PrefixTrim = null;
		}
		return ipv6PrefixTrim;
	}
	
	public static boolean isIpv6PrefixValid(String ipv6Prefix) {
		return ipv6PrefixTrim(ipv6Prefix) != null;
	}

	public final boolean supportsStftp() {
		return (getBinVersion() >= STFTP_MIN_CONTROLLER_VERSION) ? true : false;
	}
	
	public final boolean supportsReaderNo() {
		return (getBinVersion() >= READERNO_MIN_CONTROLLER_VERSION) ? true : false;
	}
	
	/**
	 * Hardware "III" never gets two head units, even at or above the version threshold; the
	 * remove, serial and enabled checks below use the same version without the hardware check.
	 */
	public final boolean supportsTwoHeads() {
		return ((getBinVersion() >= TWOHEAD_MIN_CONTROLLER_VERSION) &&
			    !isControllerIII()) ? true : false;
	}
	
	public final boolean supportsReaderRemove() {
		return (getBinVersion() >= TWOHEAD_MIN_CONTROLLER_VERSION) ? true : false;
	}

	public final boolean supportsReaderSerial() {
		return (getBinVersion() >= TWOHEAD_MIN_CONTROLLER_VERSION) ? true : false;
	}

	public final boolean supportsReaderEnabled() {
		return (getBinVersion() >= TWOHEAD_MIN_CONTROLLER_VERSION) ? true : false;
	}
	
	public final boolean supportsLogfilter() {
		return (getBinVersion() >= LOGFILTER_MIN_CONTROLLER_VERSION) ? true : false;
	}

	public final boolean supportsIpV6() {
		return (getBinVersion() >= IPV6_MIN_CONTROLLER_VERSION) ? true : false;
	}
	
	public final boolean supportsLargeStftp() {
		return (getBinVersion() >= LARGE_STFTP_MIN_CONTROLLER_VERSION) ? true : false;
	}
	
	public final boolean supportsRfidCardNoPrefix() {
		return (getBinVersion() >= RFID_CARDNO_PREFIX_MIN_CONTROLLER_VERSION) ? true : false;
	}
	
	public final boolean supportsDbInterface() {
		return (getBinVersion() >= DB_INTERFACE_MIN_CONTROLLER_VERSION) ? true : false;
	}
	
	public final boolean supportsLocalEnroll() {
		return (getBinVersion() >= LOCAL_ENROLL_MIN_CONTROLLER_VERSION) ? true : false;
	}
	
	public final boolean supportsPowersaveColor() {
		return (getBinVersion() >= POWERSAVE_COLOR_MIN_CONTROLLER_VERSION) ? true : false;
	}
	
	public final boolean supportsTimezone() {
		return (getBinVersion() >= TIMEZONE_MIN_CONTROLLER_VERSION) ? true : false;
	}

	/**
	 * Database download needs the database interface version and also the SE interface chosen in
	 * dbInterface.
	 */
	public final boolean supportsDbDownload() {
		return (supportsDbInterface() && isSmallEnterprise()) ? true : false;
	}

	public final boolean supportsSec() {
		return (getBinVersion() >= SEC_MIN_CONTROLLER_VERSION) ? true : false;
	}
	
	public final boolean supportsEncryptStftp() {
		return (getBinVersion() >= ENCRYPT_STFTP_MIN_CONTROLLER_VERSION) ? true : false;
	}
	
	/**
	 * OSDP is off for hardware "III" at any version, and the OSDP data type check builds on this
	 * result.
	 */
	public final boolean supportsOsdp() {
		return (!isControllerIII() && (getBinVersion() >= OSDP_MIN_CONTROLLER_VERSION)) ? true : false;
	}
	
	public final boolean supportsOsdpDataType() {
		return (supportsOsdp() && (getBinVersion() >= OSDP_DATA_TYPE_MIN_CONTROLLER_VERSION)) ? true : false;
	}
	
	public final boolean supportsReaderEncryption() {
		return (getBinVersion() >= READER_ENCRYPTION_MIN_CONTROLLER_VERSION) ? true : false;
	}
	
	public final boolean supportsAutoread() {
		return (getBinVersion() >= READER_AUTOREAD_MIN_CONTROLLER_VERSION) ? true : false;
	}
	
	public final boolean supportsBookLog() {
		return (getBinVersion() >= BOOKLOG_MIN_CONTROLLER_VERSION) ? true : false;
	}

	/**
	 * Outdoor mode needs x64 architecture as well as the minimum version.
	 */
	public final boolean supportsOutdoorMode() {
		return (isX64() && (getBinVersion() >= OUTDOOR_MODE_MIN_CONTROLLER_VERSION)) ? true : false;
	}

	/**
	 * Below the IPv6 version the mode is ignored: both and IPv6 report false, and IPv4 reports
	 * true.
	 */
	public boolean ipBothEnabled(int ipMode) {
		return ((supportsIpV6()) && (ipMode == IP_MODE_IPV46)) ? true : false;
	}
	
	public boolean ipv4Enabled(int ipMode) {
		return !((supportsIpV6() && (ipMode == IP_MODE_IPV6)));
	}

	public boolean ipv6Enabled(int ipMode) {
		return ((supportsIpV6()) && (ipMode != IP_MODE_IPV4)) ? true : false;
	}

	public boolean ipBothEnabled() {
		return ipBothEnabled(ipMode);
	}
	
	public boolean ipv4Enabled() {
		return ipv4Enabled(ipMode);
	}

	public boolean ipv6Enabled() {
		return ipv6Enabled(ipMode);
	}
	
	/**
	 * Maps the null address to the empty string, so under DHCP the short getters return empty
	 * instead of the all-zero address.
	 */
	private static String v4AddrTrim(String addrStr) {
		return  addrStr.equals(IPV4_NULL) ? IPV4_EMPTY : ipv4Trim(addrStr);
	}
	
	/**
	 * Addresses are taken from the stored info only when IPv4 is enabled for the current mode;
	 * allButLL true drops link-local ones.
	 */
	public Vector<String> getV4Addrs(boolean allButLL) {
		Vector<String> addrs = new Vector<String>();
		if (ipv4Enabled()) {
			Vector<String> info = getInfo();
			addrs.addAll(getV4Addrs(info, allButLL));
		}
		return addrs;
	}
	
	public Vector<String> getV4Addrs() {
		return getV4Addrs(true);
	}
	
	public Vector<String> getV6Addrs(boolean allButLL) {
		Vector<String> addrs = new Vector<String>();
		if (ipv6Enabled()) {
			Vector<String> info = getInfo();
			addrs.addAll(getV6Addrs(info, allButLL));
		}
		return addrs;
	}
	
	public Vector<String> getV6Addrs() {
		return getV6Addrs(true);
	}
	
	/**
	 * IPv6 addresses come first in the result, ahead of the IPv4 ones.
	 */
	public Vector<String> getAllAddrs(boolean allButLL) {
		Vector<String> addrs = new Vector<String>();
		addrs.addAll(getV6Addrs(allButLL));
		addrs.addAll(getV4Addrs(allButLL));
		
		return addrs;
	}
	
	public Vector<String> getAllButLinkLocalAddrs() {
		return getAllAddrs(true);
	}
	
	/**
	 * Starts at index 1, so the first info entry is never parsed; for each name=value entry named
	 * v6_addr it takes the text between the first pair of quotes and cuts off "/prefix", so
	 * v6_addr="X/64" yields X.
	 */
	private static Vector<String> getV6Addrs(Vector<String> info, boolean allButLL) {
		Vector<String> addrs = new Vector<String>();
		for (int i = 1; i < info.size(); i++) {
			String param[] = info.get(i).split("=");
			if (param.length >= 2) {
				String name = param[0];
				String value[] = param[1].split("\"");
				if (name.equals("v6_addr") && value.length >= 2) {
					String addrInfo[] = value[1].split("/");
					if ((addrInfo.length >= 1) &&
						(!allButLL || !isLinkLocal(addrInfo[0]))) {
						addrs.add(addrInfo[0]);
					}
				}
			}
		}
		return addrs;
	}
	
	/**
	 * For an "addr" entry the quoted text is split on spaces: one token, or a second token that is
	 * not "DHCP:", yields the first token, and exactly three tokens with "DHCP:" in the middle
	 * yield the third; two tokens ending in "DHCP:" yield nothing.
	 */
	private static Vector<String> getV4Addrs(Vector<String> info, boolean allButLL) {
		Vector<String> addrs = new Vector<String>();
		for (int i = 1; i < info.size(); i++) {
			String param[] = info.get(i).split("=");
			if (param.length >= 2) {
				String name = param[0];
				String value[] = param[1].split("\"");
				if (name.equals("addr")) {
					StringBuilder sb = new StringBuilder();
					if (value.length >= 2) {
						String token[] = value[1].split(" ");
						if ((token.length == 1) || ((token.length >= 2) &&
							!token[1].equals(DHCP))) {
							sb.append(token[0]);
						} else if (token.length == 3) {
							sb.append(token[2]);
						}
					}
					if (sb.length() != 0) {
						String addrStr = sb.toString();
						if (!allButLL || !isLinkLocal(addrStr)) {
							addrs.add(addrStr);
						}					
					}
				}
			}
		}
		return addrs;
	}
	
	/**
	 * The address given at construction is always first, followed by the fixed IPv6 address, the
	 * static IPv4 address, and then every non-link-local address from the info; contains checks
	 * skip repeated entries, so the first position wins.
	 */
	public Vector<String> getPollAddrs() {
		Vector<String> pollAddrs = new Vector<String>();
		pollAddrs.add(getAddr());
		if (ipv6Enabled() && (_getIPv6Mode() == IPV6_MODE_FIXED)) {
			String addrStr = getIPv6Addr();
			if (!pollAddrs.contains(addrStr)) {
				pollAddrs.add(addrStr);
			}		
		}
		if (ipv4Enabled() && !isDhcpV4Enabled()) {
			String addrStr = getIPv4Addr();
			if (!pollAddrs.contains(addrStr)) {
				pollAddrs.add(addrStr);
			}		
		}
		for (String addrStr: getAllButLinkLocalAddrs()) {
			if (!pollAddrs.contains(addrStr)) {
				pollAddrs.add(addrStr);
			}		
		}
		
		return pollAddrs;
	}
	
	/**
	 * InetAddress.getByName can do a name lookup for host names; anything it cannot resolve counts
	 * as link-local, so filtered lists drop it.
	 */
	private static boolean isLinkLocal(String hostnameOrAddr) {
		boolean isLinkLocal = true;
		try {
			InetAddress inetAddress = InetAddress.getByName(hostnameOrAddr);
			isLinkLocal = inetAddress.isLinkLocalAddress();
		} catch (UnknownHostException e) {
			isLinkLocal = true;
		}
		return isLinkLocal;
	}

	/**
	 * The "db_interface" parameter must be one token equal to 0 or 1; a missing value, several
	 * tokens, another number or non-numeric text all leave the socket default.
	 */
	private static int _getDbInterface(Vector<String> infoVec) {
		int dbInterface = DB_INTERFACE_SOCKET;
		String dbInterfaceTokens = PSControllerTools.getParam(infoVec, "db_interface");
		if (dbInterfaceTokens != null) {
			String dbInterfaceTokensSplit[] = dbInterfaceTokens.split(" ");
			try {
				if (dbInterfaceTokensSplit.length == 1) {
					int val = Integer.parseInt(dbInterfaceTokensSplit[0]);
					if ((val == DB_INTERFACE_SOCKET) || (val == DB_INTERFACE_SE)) {
						dbInterface = val;
					}
				}
			} catch (NumberFormatException ex) {
				/* Do nothing ... */
			}
		}
		return dbInterface;
	}
}
