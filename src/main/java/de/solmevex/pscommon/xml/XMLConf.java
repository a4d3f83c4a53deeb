/*
 * Converts controller and reader settings to and from three XML document kinds: a full device
 * configuration rooted at config, a partial settings transfer rooted at settings, and a persistent
 * controller list of serial numbers and addresses. Each writer builds a DOM tree through
 * createElement and appendNode, then serializes it with an identity Transformer into a
 * ByteArrayOutputStream. Each reader parses the bytes, rejects any document whose root lacks
 * version="1" through checkConfigVersion, and then looks up single values through getPsNode and
 * getNode. The writers number firewall rules fw_rule_1 upward from the array index, and the
 * readers map them back to the same positions, so a rule keeps its slot across a save and a load.
 * The only shared state is the DocumentBuilderFactory, configured once in the constructor; all
 * public methods create their own builder and XPath objects.
 */
package de.solmevex.pscommon.xml;

import de.solmevex.pscommon.datatype.FwRule;
import de.solmevex.pscommon.datatype.IPv4FwRule;
import de.solmevex.pscommon.datatype.IPv6FwRule;
import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.datatype.PSControllerInfo;
import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.tools.PSControllerTools;
import de.solmevex.pssetup.gui.PSSettingsDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds no per-document state, so one instance can serve successive save and load calls; every
 * method's result depends only on its arguments and the factory set up in the constructor.
 */
public class XMLConf
{
	// XML-Path-Separator
	public static final String XML_PATH_SEP				= "/";

	// Knotennamen und Standard-Knoten-Attribute
	public static final String PS_CONFIG				= "config";
	public static final String PS_SETTINGS				= "settings";
	public static final String PS_CONFIG_VERSION		= "version";
	/**
	 * Written as the version attribute on every root element produced here, and the only value
	 * checkConfigVersion accepts; a document carrying any other version makes the readers stop
	 * before touching the target objects.
	 */
	public static final String PS_CONFIG_CUR_VERSION	= "1";
	public static final String PS_CONTROLLER_LIST		= "INTUS_PS_Controller";
	public static final String PS_GLOBAL				= "global";
	public static final String PS_IP_MODE				= "ip_mode";
	public static final String PS_IPV4					= "ipv4";
	public static final String PS_ADDR					= "addr";
	public static final String PS_NETMASK				= "netmask";
	public static final String PS_GATEWAY				= "gateway";
	public static final String PS_IPV6					= "ipv6";
	public static final String PS_IPV6_MODE				= "ipv6_mode";
	public static final String PS_PREFIX				= "prefix";
	public static final String PS_FW_ENABLED			= "fw_enabled";
	/**
	 * Prefix to which a 1-based rule number is appended: array index 0 becomes element fw_rule_1,
	 * index 4 becomes fw_rule_5, both when writing and when getIpv4FwRule or getIpv6FwRule build
	 * the lookup path.
	 */
	public static final String PS_FW_RULE				= "fw_rule_";
	public static final String PS_FW_MAINTENANCE		= "maintenance";
	public static final String PS_FW_DATA				= "data";
	public static final String PS_ETH_LINK				= "eth_link";
	public static final String PS_PW					= "pw";
	public static final String PS_APP_KEY				= "app_key";
	public static final String PS_LOGFILESIZE			= "logfilesize";
	public static final String PS_LOGFILTER				= "logfilter";
	public static final int    PS_LOGFILTERRADIX		= 16;
	public static final String PS_DB_INTERFACE			= "db_interface";
	public static final String PS_DB_INTERFACE_PW		= "db_pw";
	public static final String PS_TIMEZONE				= "timezone";
	public static final String PS_ANNOTATION			= "annotation";

	public static final String PS_PS					= "ps";
	public static final String PS_SLAVE					= "slave";
	/**
	 * When the controller does not support reader numbers, readHeadUnit takes the reader number
	 * from lbus_addr, so older documents without this element still match their head units.
	 */
	public static final String PS_READER_NO				= "reader";	// ersetzt in setup.config.version=1 PS_LBUS_ADDR
	public static final String PS_READER_ENABLED		= "reader_enabled";
	public static final String PS_READER_SERIAL			= "reader_serial";
	public static final String PS_LBUS_ADDR				= "lbus_addr";
	public static final String PS_HOST_KEY				= "host_key";
	public static final String PS_RFID_MODE				= "rfid_mode";
	public static final String PS_PARAMETER				= "standalone_parameter";
	public static final String PS_VERIFICATION_SUCCESS	= "verification_success";
	public static final String PS_VERIFICATION_FAILED	= "verification_failed";
	public static final String PS_IDENTIFICATION_SUCCESS = "identification_success";
	public static final String PS_IDENTIFICATION_FAILED = "identification_failed";
	public static final String PS_RFID_CARDNO_PREFIX	= "rfid_cardno_prefix";
	public static final String PS_RFID_CARDNO_FORMAT	= "rfid_cardno_format";
	public static final String PS_RFID_CLIENT_OFF		= "rfid_client_off";
	public static final String PS_RFID_CLIENT_LEN		= "rfid_client_len";
	public static final String PS_RFID_TIMEID_OFF		= "rfid_timeid_off";
	public static final String PS_RFID_TIMEID_LEN		= "rfid_timeid_len";
	public static final String PS_TAMPER_DO				= "tamper_do";
	public static final String PS_PIN_CODE_LEN			= "pin_code_len";
	public static final String PS_ACM_IF				= "wiegand_enabled";
	public static final String PS_OSDP_DATA_TYPE    	= "osdp_data_type";
	public static final String PS_OSDPPD_ADDR       	= "osdppd_addr";
	public static final String PS_OSDPPD_BAUDRATE   	= "osdppd_baudrate";
	public static final String PS_OSDPPD_SCBK       	= "osdppd_scbk";
	public static final String PS_WIEGAND_FORMATTER 	= "wiegand_formatter";
	public static final String PS_WIEGAND_TIMEOUT   	= "wiegand_timeout";
	public static final String PS_WIEGAND_SEND_FAILED = "wiegand_send_failed";
	public static final String PS_CLOCK_DATA_LEN	    	= "clock_data_len";
	public static final String PS_OSDP_FMT_LEN          = "osdp_fmt_len";
	public static final String PS_READER_ENCRYPTION		= "reader_encryption";
	public static final String PS_LOCAL_ENROLL			= "local_enroll";
	public static final String PS_ME_POWERSAVE			= "me_powersave";
	public static final String PS_ME_POWERSAVE_COLOR	= "me_powersave_color";
	public static final String PS_BOOK_LOG_ENABLED		= "book_log_enabled";
	public static final String PS_BOOK_LOG_SIZE			= "book_log_size";
	public static final String PS_BOOK_LOG_NO_QS		= "book_log_no_qs";
	public static final String PS_OUTDOOR_MODE_ENABLED	= "outdoor_mode_enabled";

	/**
	 * Used only in the controller list, where each ps entry without this child is dropped on load.
	 */
	public static final String PS_SERIAL				= "serial";

	/**
	 * Absolute XPath roots built by joining names with the separator, e.g.
	 * XPATH_PS_CONFIG_PS_SLAVE becomes /config/ps/slave and XPATH_PS_CONFIG_GLOBAL becomes
	 * /config/global.
	 */
	public static final String XPATH_PS_CONFIG					= XML_PATH_SEP + PS_CONFIG;
    public static final String XPATH_PS_CONFIG_GLOBAL			= XPATH_PS_CONFIG + XML_PATH_SEP + PS_GLOBAL;
    public static final String XPATH_PS_CONFIG_PS				= XPATH_PS_CONFIG + XML_PATH_SEP + PS_PS;
    public static final String XPATH_PS_CONFIG_PS_SLAVE			= XPATH_PS_CONFIG_PS + XML_PATH_SEP + PS_SLAVE;

    /**
     * Root for partial settings documents; getPsNode switches to this root when its settingsCfg
     * flag is true.
     */
    public static final String XPATH_PS_SETTINGS				= XML_PATH_SEP + PS_SETTINGS;

    public static final String XPATH_PS_CONTROLLERLIST			= XML_PATH_SEP + PS_CONTROLLER_LIST;
    /**
     * Selects every ps entry under the controller list root; loadPersistentControllerList
     * evaluates it as a node set.
     */
    public static final String XPATH_PS_CONTROLLERLIST_PS		= XPATH_PS_CONTROLLERLIST + XML_PATH_SEP + PS_PS;

    /**
     * Boolean settings are stored as these two strings; isEnabled treats only the exact text "1"
     * as true, so a missing element or any other text reads as false.
     */
    public static final String PS_DISABLED						= "0";
    public static final String PS_ENABLED						= "1";

    /**
     * Shared by all methods to create a fresh DocumentBuilder per call; its parser settings are
     * fixed in the constructor and never changed afterwards.
     */
    private DocumentBuilderFactory dbf;

    public XMLConf()
    {
    	dbf = DocumentBuilderFactory.newInstance();

    	// externe Entitäten und DTDs nicht auflösen
    	try
    	{
    		// The three features sit in one try block, so if the parser rejects one of them the
    		// later setFeature calls in the block are skipped and the exception is dropped, while
    		// the two settings after the block are still applied.
    		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	}
    	catch (ParserConfigurationException e) { }

    	// Applied outside the try block, so XInclude processing is off and entity references stay
    	// unexpanded regardless of which features above were accepted.
    	dbf.setXIncludeAware(false);
    	dbf.setExpandEntityReferences(false);
    }

    /*****************************************************************************************************************
     ** Gerätekonfiguration ******************************************************************************************
     *****************************************************************************************************************/

	/**
	 * Ein PSController in einen DOM-Baum umwandeln
	 * @param psc
	 * @return Bytes des DOM-Baums
	 */
	public ByteArrayOutputStream saveController(PSController psc)
	{
		// Stays null until the stream is created just before serialization, so a failure while
		// creating the builder or the transformer returns null to the caller.
		ByteArrayOutputStream baos = null;

		try
		{
			DocumentBuilder db = dbf.newDocumentBuilder();

			// New DOM root XML document
		    Document doc = db.newDocument();
		    // Marks the document as standalone for the XML declaration the transformer writes.
		    doc.setXmlStandalone(true);
		    // With a null parent the element is created detached, which lets the next line install
		    // it as the document root.
		    Element eCfg = this.createElement(doc, null, PS_CONFIG);
		    doc.appendChild(eCfg);

		    // Attribute der PS_CONFIG-XML-Node setzen und einhängen
		    eCfg.setAttribute(PS_CONFIG_VERSION, PS_CONFIG_CUR_VERSION);

		    // Collects the controller-wide values; readController reads them back from
		    // /config/global.
		    Element eGbl = this.createElement(doc, eCfg, PS_GLOBAL);

		    // ip_mode is written only for IPv6-capable controllers; when it is absent, getIPMode
		    // on the reading side yields 0.
		    if (psc.supportsIpV6())
		    {
		    	//	IP_Mode setzen
		    	this.appendNode(doc, eGbl, PS_IP_MODE, psc.getIPMode());
		    }

		    // Content der PS_IPV4-XML-Node
		    Element eIpv4 = this.createElement(doc, eGbl, PS_IPV4);
		    // The getter results are written unchanged as text content; no format check happens
		    // here.
		    this.appendNode(doc, eIpv4, PS_ADDR, 		psc.getIPv4Addr());
		    this.appendNode(doc, eIpv4, PS_NETMASK, 	psc.getIPv4Netmask());
		    this.appendNode(doc, eIpv4, PS_GATEWAY, 	psc.getIPv4Gateway());

		    // Where fw_enabled goes depends on IPv6 support: under ipv4 for IPv4-only controllers,
		    // under global for the others; getFwEnabled on the reading side tries global first and
		    // falls back to ipv4, so both layouts load.
		    if (!psc.supportsIpV6())
				// keine IPv6-fähigen Controller schreiben FW-Enable in den IPV4-Knoten
		    	this.appendNode(doc, eIpv4, PS_FW_ENABLED, psc.isFwEnabled() ? PS_ENABLED : PS_DISABLED);

		    // Content der PS_FW_RULE_n-XML-Nodes
		    IPv4FwRule[] ipv4Rules = psc.getIPv4FwRules();

			// A null rule array writes no rule elements at all.
			if (ipv4Rules != null)
			{
				for (int i = 0; i < ipv4Rules.length; i++)
				{
					IPv4FwRule r = ipv4Rules[i];

					// Null slots are skipped without shifting later rules, because the element
					// name below comes from the index.
					if (r == null)
						continue;

					String addr = r.getIpv4Addr();
					String msk = r.getIpv4Netmask();

					// leere Regeln werden nicht gespeichert!
					if (addr == null || addr.equals("") || msk == null)
						continue;

					// The rule number follows the array position, not the count of rules written:
					// if slot 1 is empty, the output holds fw_rule_1 and fw_rule_3, and
					// getIPv4FwRules restores each to its original slot.
					String eFwName = PS_FW_RULE + Integer.toString(i + 1);
					Element eFw = this.createElement(doc, eIpv4, eFwName);

					this.appendNode(doc, eFw, PS_ADDR, 			addr);
					this.appendNode(doc, eFw, PS_NETMASK, 		msk);
					// Each flag becomes "1" or "0", matching what isEnabled expects on load.
					this.appendNode(doc, eFw, PS_FW_MAINTENANCE, r.isMaintEnabled() ? PS_ENABLED : PS_DISABLED);
					this.appendNode(doc, eFw, PS_FW_DATA, 		r.isDataEnabled() ? PS_ENABLED : PS_DISABLED);
				}
			}

			// The whole ipv6 subtree, including its rules, exists only for IPv6-capable
			// controllers; readController still asks for these values and gets null for each when
			// they are absent.
			if (psc.supportsIpV6())
		    {
				// Content der PS_IPV6-XML-Node (nur bei IPv6-fähigen Controllern)
			    Element eIpv6 = this.createElement(doc, eGbl, PS_IPV6);
			    this.appendNode(doc, eIpv6, PS_IPV6_MODE, 	psc.getIPv6Mode());
			    this.appendNode(doc, eIpv6, PS_ADDR, 		psc.getIPv6Addr());
			    this.appendNode(doc, eIpv6, PS_PREFIX, 		psc.getIPv6Prefix());
			    this.appendNode(doc, eIpv6, PS_GATEWAY, 	psc.getIPv6Gateway());

			    // Content der PS_FW_RULE_n-XML-Nodes (nur bei IPv6-fähigen Controllern)
			    IPv6FwRule[] ipv6Rules = psc.getIPv6FwRules();

				if (ipv6Rules != null)
				{
					for (int i = 0; i < ipv6Rules.length; i++)
					{
						IPv6FwRule r = ipv6Rules[i];

						if (r == null)
							continue;

						String addr = r.getIpv6Addr();
						// A prefix of -1 marks an unset rule, in addition to a null or empty
						// address.
						int pfx = r.getIpv6Prefix();

						// leere Regeln werden nicht gespeichert!
						if (addr == null || addr.equals("") || pfx == -1)
							continue;

						// Same index-based numbering as the IPv4 rules, so the two rule lists can
						// contain gaps at different positions.
						String eFwName = PS_FW_RULE + Integer.toString(i + 1);
						Element eFw = this.createElement(doc, eIpv6, eFwName);

						this.appendNode(doc, eFw, PS_ADDR, 			addr);
						this.appendNode(doc, eFw, PS_PREFIX, 		Integer.toString(pfx));
						this.appendNode(doc, eFw, PS_FW_MAINTENANCE, r.isMaintEnabled() ? PS_ENABLED : PS_DISABLED);
						this.appendNode(doc, eFw, PS_FW_DATA, 		r.isDataEnabled() ? PS_ENABLED : PS_DISABLED);
					}
				}

			    // FW-Enable in PS_GLOBAL-Context schreiben (nur bei IPv6-fähigen Controllern)
				this.appendNode(doc, eGbl, PS_FW_ENABLED, psc.isFwEnabled() ? "1" : "0");
		    }

		    // Link-Status in PS_GLOBAL-Context schreiben
			this.appendNode(doc, eGbl, PS_ETH_LINK, psc.getEthLink());

		    // Content der PS_PW-XML-Node
			this.appendNode(doc, eGbl, PS_PW, PSControllerTools.Encrypt(psc.getNewPw()));

		    // Logfile-Größe und Logfilter
		    this.appendNode(doc, eGbl, PS_LOGFILESIZE, psc.getLogfileSize());
		    if (psc.supportsLogfilter())
		    	this.appendNode(doc, eGbl, PS_LOGFILTER, psc.getLogFilter());

		    if (psc.supportsDbInterface())
		    {
		    	this.appendNode(doc, eGbl, PS_DB_INTERFACE, psc.getDbInterface());

		    	// The database password is only considered when the database interface is
		    	// supported, and skipped when null; getDbPw reads it back through DecryptPW.
		    	byte[] dbpw = psc.getDbPw();

		    	// DB PW nur wenn auch DB Interface existiert
		    	if (dbpw != null)
		    		this.appendNode(doc, eGbl, PS_DB_INTERFACE_PW, PSControllerTools.Encrypt(dbpw));
		    }

		    if (psc.supportsTimezone())
		    {
		    	String tz = psc.getTimezone();

		    	if (tz != null)
		    		this.appendNode(doc, eGbl, PS_TIMEZONE, tz);
		    }

		    // App-Key und Anmerkung
		    String str = psc.getAppKey();

		    if (str != null)
		    	this.appendNode(doc, eGbl, PS_APP_KEY, PSControllerTools.Encrypt(str));

		    str = psc.getAnnotation();

		    if (str != null)
		    	this.appendNode(doc, eGbl, PS_ANNOTATION, str);

		    // Content der PS_PS-XML-Node
	        Element ePS = this.createElement(doc, eCfg, PS_PS);

		    // One slave element is written per head unit in list order; readHeadUnit does not rely
		    // on this order but matches slaves to head units by reader number.
		    List<PSHeadUnit> hu = psc.getHeadUnits();
			// Content der PS_SLAVE-XML-Node
			for (PSHeadUnit h : hu)
			{
			    Element eSlave = this.createElement(doc, ePS, PS_SLAVE);
			    // reader is written only if supported; otherwise the lbus_addr written below
			    // doubles as the reader number when loading.
			    if (psc.supportsReaderNo())
			    	this.appendNode(doc, eSlave, PS_READER_NO, 	h.getReaderNo());
			    if (psc.supportsReaderEnabled())
			    	this.appendNode(doc, eSlave, PS_READER_ENABLED, h.isReaderEnabled() ? PS_ENABLED : PS_DISABLED);
			    if (psc.supportsReaderSerial())
			    {
		    		str = h.getReaderSerial();

		    		if (str != null)
		    			this.appendNode(doc, eSlave, PS_READER_SERIAL, str);
			    }

			    // LBUS_ADDR immer schreiben
		    	this.appendNode(doc, eSlave, PS_LBUS_ADDR, h.getLbusAddr());

		    	// Optional string values follow one pattern: a null from the getter writes
		    	// nothing, so on load readHeadUnit sets that property back to null.
		    	str = h.getHostKey();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_HOST_KEY, str);

		    	str = h.getRfidMode();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_RFID_MODE, str);

		    	if (psc.supportsRfidCardNoPrefix())
		    	{
			    	str = h.getRfidCardNoPrefix();

			    	if (str != null)
			    		this.appendNode(doc, eSlave, PS_RFID_CARDNO_PREFIX, str);
		    	}

		    	str = h.getRfidCardNoFormat();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_RFID_CARDNO_FORMAT, str);

		    	str = h.getPSParameter();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_PARAMETER, str);

		    	str = h.getVerificationSuccess();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_VERIFICATION_SUCCESS, str);

		    	str = h.getVerificationFailed();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_VERIFICATION_FAILED, str);

		    	str = h.getIdentificationSuccess();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_IDENTIFICATION_SUCCESS, str);

		    	str = h.getIdentificationFailed();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_IDENTIFICATION_FAILED, str);

		    	str = h.getRfidClientOff();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_RFID_CLIENT_OFF, str);

		    	str = h.getRfidClientLen();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_RFID_CLIENT_LEN, str);

		    	str = h.getRfidTimeidOff();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_RFID_TIMEID_OFF, str);

		    	str = h.getRfidTimeidLen();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_RFID_TIMEID_LEN, str);

		    	str = h.getTamperDo();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_TAMPER_DO, str);

		    	str = h.getPinCodeLen();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_PIN_CODE_LEN, str);

		        // ACM_IF immer setzen
		    	this.appendNode(doc, eSlave, PS_ACM_IF, h.getAcmIf());

		        // OSDPPD immer setzen
		    	this.appendNode(doc, eSlave, PS_OSDPPD_ADDR, 	   h.getOsdppdAddr());
		    	this.appendNode(doc, eSlave, PS_OSDPPD_BAUDRATE, h.getOsdppdBaudrate());

		    	// The SCBK value is encrypted before writing; readHeadUnit decrypts it on load.
		    	str = h.getOsdppdScbk();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_OSDPPD_SCBK, PSControllerTools.Encrypt(str));

		        // WIEGAND_FORMATTER immer setzen
		    	this.appendNode(doc, eSlave, PS_WIEGAND_FORMATTER, h.getWiegandFormatter());

		    	str = h.getWiegandTimeout();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_WIEGAND_TIMEOUT, str);
		    	// Written as "1"/"0"; readHeadUnit converts it with isEnabled, so a missing
		    	// element loads as false.
		    	this.appendNode(doc, eSlave, PS_WIEGAND_SEND_FAILED, h.getWiegandSendFailed() ? "1" : "0");

		    	str = h.getClockDataLen();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_CLOCK_DATA_LEN, str);

		    	// OSDP data type and format length depend on controller support, but readHeadUnit
		    	// reads them from any slave without checking that support.
		    	if (psc.supportsOsdpDataType())
		    	{
		        	// OSDP_DATA_TYPE immer setzen
		    		this.appendNode(doc, eSlave, PS_OSDP_DATA_TYPE, h.getOsdpDataType());

		    		str = h.getOsdpFmtLen();

		    		if (str != null)
		    			this.appendNode(doc, eSlave, PS_OSDP_FMT_LEN, str);
		    	}

		    	// Local enroll and reader encryption values are encrypted here and decrypted by
		    	// readHeadUnit.
		    	str = h.getLocalEnroll();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_LOCAL_ENROLL, PSControllerTools.Encrypt(str));

		    	if (psc.supportsReaderEncryption())
		    	{
		    		str = h.getBaltechReaderEncryption();

		    		if (str != null)
		    			this.appendNode(doc, eSlave, PS_READER_ENCRYPTION, PSControllerTools.Encrypt(str));
		    	}

		    	// Powersave timeout and color are written independently; either may be missing.
		    	str = h.getMagiceyePowersaveTimeout();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_ME_POWERSAVE, str);

		    	str = h.getMagiceyePowersaveColor();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_ME_POWERSAVE_COLOR, str);

		    	// The book log values are written only with controller support, and readHeadUnit
		    	// likewise ignores them without it, leaving the enabled flags false.
		    	if (psc.supportsBookLog())
		    	{
			    	this.appendNode(doc, eSlave, PS_BOOK_LOG_ENABLED, h.isBookLogEnabled() ? "1" : "0");

			    	str = h.getBookLogSize();

			    	if (str != null)
			    		this.appendNode(doc, eSlave, PS_BOOK_LOG_SIZE, str);

			    	this.appendNode(doc, eSlave, PS_BOOK_LOG_NO_QS, h.isBookLogNoQsEnabled() ? "1" : "0");
		    	}

		    	// Outdoor mode follows the same support check on both write and read.
		    	if (psc.supportsOutdoorMode())
			    	this.appendNode(doc, eSlave, PS_OUTDOOR_MODE_ENABLED, h.isOutdoorModeEnabled() ? "1" : "0");

		    	str = h.getAnnotation();

		    	if (str != null)
		    		this.appendNode(doc, eSlave, PS_ANNOTATION, str);
			}

		    // Inhalt in den Stream schreiben
		    Transformer transformer = TransformerFactory.newInstance().newTransformer();
		    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		    // Indent amount set through the Apache XSLT output extension key, giving two spaces
		    // per nesting level on top of the standard indent property.
		    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		    DOMSource source = new DOMSource(doc);
		    baos = new ByteArrayOutputStream();
		    StreamResult result =  new StreamResult(baos);
		    // If this throws, baos already holds a stream that may contain partial output, which
		    // is why the TransformerException handler resets it to null.
		    transformer.transform(source, result);
		}
		catch (ParserConfigurationException e) { }
		catch (TransformerConfigurationException e) { }
		catch (TransformerException e)
		{
			baos = null;
		}

		return baos;
	}

	/**
	 * Fills psc from a full configuration document. Parser failure or a version mismatch returns
	 * before any setter runs, so psc stays unchanged. After that every global setter is called
	 * even for missing elements, passing null, false or 0, so absent values replace what psc held
	 * before. Head units are only updated, never created: each one already in psc is matched
	 * against the slaves in the document.
	 */
	public void readController(PSController psc, ByteArrayInputStream bis)
	{
		try
		{
			DocumentBuilder db = dbf.newDocumentBuilder();

			// Parsing goes through the factory configured in the constructor, so its entity and
			// DTD settings apply to this input.
			Document doc = db.parse(bis);

			XPathFactory xPathFactory = XPathFactory.newInstance();
			// One XPath object serves every lookup in this document.
			XPath							xpath = xPathFactory.newXPath();

			// Config Version auslesen und Abbruch bei Bedarf
			if (!this.checkConfigVersion(doc, xpath, XPATH_PS_CONFIG))
				return;

			/* Global settings */

			// IPMode
			psc.setIPMode(this.getIPMode(doc, xpath));
			// IPv4Addr
			psc.setDhcpAndIPv4Addr(this.getIpv4Addr(doc, xpath));
			// IPv4Netmask
			psc.setIPv4Netmask(this.getIpv4Netmask(doc, xpath));
			// IPv4Gateway
			psc.setIPv4Gateway(this.getIpv4Gateway(doc, xpath));
			// IPv4FwRules
			psc.setIPv4FwRules(this.getIPv4FwRules(doc, xpath, false));

			// IPv6Mode
			psc.setIPv6Mode(this.getIpv6Mode(doc, xpath));
			// IPv6Addr
			psc.setIPv6Addr(this.getIpv6Addr(doc, xpath));
			// IPv6Prefix
			psc.setIPv6Prefix(this.getIpv6Prefix(doc, xpath));
			// IPv6Gateway
			psc.setIPv6Gateway(this.getIpv6Gateway(doc, xpath));
			// IPv6FwRules
			psc.setIPv6FwRules(this.getIPv6FwRules(doc, xpath, false));

			// FwEnabled
			psc.setFwEnabled(isEnabled(this.getFwEnabled(doc, xpath, false)));

			// Link
			psc.setEthLink(this.getEthLink(doc, xpath));

			// AppKey
			psc.setAppKey(PSControllerTools.Decrypt(this.getAppKey(doc, xpath, false)));
			// LogfileSize
			psc.setLogfileSize(this.getLogfileSize(doc, xpath, false));
			// Logfilter
			psc.setLogFilter(this.getLogFilter(doc, xpath, false));
			// Datenbank Interface
			psc.setDbInterface(this.getDbInterface(doc, xpath, false));
			// Datenbank PW (immer einlesen)
			psc.setDbPw(this.getDbPw(doc, xpath));

			// Timezone immer einlesen
			psc.setTimezone(this.getTimezone(doc, xpath));

			// Annotation
			psc.setAnnotation(this.getAnnotation(doc, xpath));

			/* Headunit settings */

			List<PSHeadUnit> hu = psc.getHeadUnits();

			// Each existing head unit is matched independently against all slaves, so a slave with
			// no matching head unit is ignored.
			for (PSHeadUnit h : hu)
				this.readHeadUnit(h, doc, xpath);
		}
		catch (ParserConfigurationException e) { }
		catch (SAXException e) { }
		catch (IOException e) { }
	}

    /*****************************************************************************************************************
     ** Einstellungskonfiguration für die partielle Einstellungsübertragung ******************************************
     *****************************************************************************************************************/

	public ByteArrayOutputStream saveControllerSettings(PSHeadUnit hu, int settingsMask)
	{
		// Null until serialization starts, so the caller receives null on builder, transformer or
		// serialization failure, as in saveController.
		ByteArrayOutputStream baos = null;
		PSController psc = hu.getController();
		// Read once; when false, the standalone-only RFID fields and the actions, interface and
		// PIN sections are omitted even if their bits are set in settingsMask.
		boolean standalone	= hu.getController().isStandalone();

		try
		{
			DocumentBuilder db = dbf.newDocumentBuilder();

			// New DOM root XML document
		    Document doc = db.newDocument();
		    doc.setXmlStandalone(true);
		    // The settings root holds its values directly, without the global level of a full
		    // configuration, which matches getPsNode with settingsCfg set to true.
		    Element eSet = this.createElement(doc, null, PS_SETTINGS);
		    doc.appendChild(eSet);
		    String str;

		    // Attribute der PS_SETTINGS-XML-Node setzen und einhängen
		    eSet.setAttribute(PS_CONFIG_VERSION, PS_CONFIG_CUR_VERSION);

		    // Each section is written only if its bit is set; getControllerSettingsMask later
		    // rebuilds the mask from which marker elements exist, so a section whose marker is not
		    // written is not reported back.
		    if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.DB_INTERFACE_BIT))
		    {
		    	// DB Interface
		    	str = psc.getDbInterface();

		    	// A null database interface writes no element, so DB_INTERFACE_BIT will not be
		    	// found in this document on load.
		    	if (str != null)
		    		this.appendNode(doc, eSet, PS_DB_INTERFACE, str);
		    }

		    // fw_enabled sits directly under settings and is the marker for this section; the
		    // rules go under settings/ipv4 and settings/ipv6 whatever the controller's IPv6
		    // support.
		    if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.FIREWALL_BIT))
		    {
		    	// Fw Enable
			    this.appendNode(doc, eSet, PS_FW_ENABLED, psc.isFwEnabled() ? PS_ENABLED : PS_DISABLED);

			    // Content der PS_IPV4-XML-Node
			    Element eIpv4 = this.createElement(doc, eSet, PS_IPV4);
			    // IPv4FwRules
			    IPv4FwRule[] ipv4Rules = psc.getIPv4FwRules();
	
			    if (ipv4Rules != null)
			    {
			    	for (int i = 0; i < ipv4Rules.length; i++)
			    	{
			    		IPv4FwRule r = ipv4Rules[i];
	
			    		if (r == null)
			    			continue;
	
			    		String addr = r.getIpv4Addr();
			    		String msk = r.getIpv4Netmask();
	
			    		// leere Regeln werden nicht gespeichert!
			    		if (addr == null || addr.equals("") || msk == null)
			    			continue;
	
			    		// Index-based numbering as in saveController, so empty slots leave gaps in
			    		// the rule numbers.
			    		String eFwName = PS_FW_RULE + Integer.toString(i + 1);
			    		Element eFw = this.createElement(doc, eIpv4, eFwName);
	
			    		this.appendNode(doc, eFw, PS_ADDR, 				addr);
			    		this.appendNode(doc, eFw, PS_NETMASK, 			msk);
			    		this.appendNode(doc, eFw, PS_FW_MAINTENANCE, 	r.isMaintEnabled() ? PS_ENABLED : PS_DISABLED);
			    		this.appendNode(doc, eFw, PS_FW_DATA, 			r.isDataEnabled() ? PS_ENABLED : PS_DISABLED);
			    	}
			    }
	
			    // Content der PS_IPV6-XML-Node (auch in den Einstellungen wird ipv6Rule benötigt)
			    Element eIpv6 = this.createElement(doc, eSet, PS_IPV6);
			    // IPv6FwRules
			    IPv6FwRule[] ipv6Rules = psc.getIPv6FwRules();
	
			    if (ipv6Rules != null)
			    {
			    	for (int i = 0; i < ipv6Rules.length; i++)
			    	{
			    		IPv6FwRule r = ipv6Rules[i];
	
			    		if (r == null)
			    			continue;
	
			    		String addr = r.getIpv6Addr();
			    		int pfx = r.getIpv6Prefix();
	
			    		// leere Regeln werden nicht gespeichert!
			    		if (addr == null || addr.equals("") || pfx == -1)
			    			continue;
	
			    		String eFwName = PS_FW_RULE + Integer.toString(i + 1);
			    		Element eFw = this.createElement(doc, eIpv6, eFwName);
	
			    		this.appendNode(doc, eFw, PS_ADDR, 				addr);
			    		this.appendNode(doc, eFw, PS_PREFIX, 			Integer.toString(pfx));
			    		this.appendNode(doc, eFw, PS_FW_MAINTENANCE, 	r.isMaintEnabled() ? PS_ENABLED : PS_DISABLED);
			    		this.appendNode(doc, eFw, PS_FW_DATA, 			r.isDataEnabled() ? PS_ENABLED : PS_DISABLED);
			    	}
			    }
		    }

		    // A null key is written as an empty element so the section marker still exists;
		    // loadControllerSettings turns an empty value back into null instead of decrypting it.
		    if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.APP_KEY_BIT))
		    {
		    	// APP_KEY
		    	str = psc.getAppKey();
		    	if (str == null)
		    		str = "";
		    	else
		    		str = PSControllerTools.Encrypt(str);

		    	this.appendNode(doc, eSet, PS_APP_KEY, str);
		    }

		    if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.LOGFILE_BIT))
		    {
		    	// Logfilesize
		    	str = psc.getLogfileSize();
		    	// The log file size is the marker for LOGFILE_BIT on load.
		    	this.appendNode(doc, eSet, PS_LOGFILESIZE, str);

		    	if (psc.supportsLogfilter())
		    	    this.appendNode(doc, eSet, PS_LOGFILTER, psc.getLogFilter());
		    }

		    // Like the app key, a null host key becomes an empty element so HOSTKEY_BIT can be
		    // detected; it is written unencrypted from getHostKey.
		    if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.HOSTKEY_BIT))
		    {
		    	str = hu.getHostKey();

		    	// HOST_KEY
		    	if (str == null)
		    		str = "";

		    	this.appendNode(doc, eSet, PS_HOST_KEY, str);
		    }

		    // getControllerSettingsMask detects this section only by rfid_mode, so when
		    // getRfidMode returns null the section is not reported even if prefix or format were
		    // written.
		    if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.RFID_BIT))
		    {
		    	// RFID_MODE
		    	str = hu.getRfidMode();
		    	if (str != null)
		    		this.appendNode(doc, eSet, PS_RFID_MODE, str);

		    	// RFID_CARDNO_PREFIX
		    	str = hu.getRfidCardNoPrefix();
		    	if (str != null)
		    		this.appendNode(doc, eSet, PS_RFID_CARDNO_PREFIX, str);

		    	// RFID_CARDNO_FORMAT
		    	str = hu.getRfidCardNoFormat();
		    	if (str != null)
		    		this.appendNode(doc, eSet, PS_RFID_CARDNO_FORMAT, str);

		    	// The client and time-id offsets and lengths belong to the RFID section but are
		    	// written only for standalone controllers.
		    	if (standalone)
		    	{
			    	// RFID_CLIENT_OFF
			    	str = hu.getRfidClientOff();
			    	if (str != null)
			    		this.appendNode(doc, eSet, PS_RFID_CLIENT_OFF, str);

			    	// RFID_CLIENT_LEN
			    	str = hu.getRfidClientLen();
			    	if (str != null)
			    		this.appendNode(doc, eSet, PS_RFID_CLIENT_LEN, str);

			    	// RFID_TIMEID_OFF
			    	str = hu.getRfidTimeidOff();
			    	if (str != null)
			    		this.appendNode(doc, eSet, PS_RFID_TIMEID_OFF, str);

			    	// RFID_TIMEID_LEN
			    	str = hu.getRfidTimeidLen();
			    	if (str != null)
			    		this.appendNode(doc, eSet, PS_RFID_TIMEID_LEN, str);
		    	}
		    }

		    if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.PARAMETER_BIT))
		    {
		    	// PS_PARAMETER
		    	str = hu.getPSParameter();

		    	if (str != null)
		    		this.appendNode(doc, eSet, PS_PARAMETER, str);
		    }

		    // The actions, interface and PIN sections exist only for standalone controllers;
		    // loadControllerSettings applies the same check on its side.
		    if (standalone)
		    {
			    // verification_success is the marker for ACTIONS_BIT, so when it is null the other
			    // three action values are written but the section is not detected.
			    if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.ACTIONS_BIT))
			    {
			    	// Verification success
			    	str = hu.getVerificationSuccess();
	
			    	if (str != null)
			    		this.appendNode(doc, eSet, PS_VERIFICATION_SUCCESS, str);
	
			    	// Verification failure
			    	str = hu.getVerificationFailed();
	
			    	if (str != null)
			    		this.appendNode(doc, eSet, PS_VERIFICATION_FAILED, str);

			    	// Identification success
			    	str = hu.getIdentificationSuccess();

			    	if (str != null)
			    		this.appendNode(doc, eSet, PS_IDENTIFICATION_SUCCESS, str);

			    	// Identification failure
			    	str = hu.getIdentificationFailed();

			    	if (str != null)
			    		this.appendNode(doc, eSet, PS_IDENTIFICATION_FAILED, str);
			    }
		
			    // acm_if is always written when this bit is set, which makes it a dependable
			    // marker for ACM_IF_BIT.
			    if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.ACM_IF_BIT))
			    {
			        // ACM_IF immer setzen
			    	this.appendNode(doc, eSet, PS_ACM_IF, hu.getAcmIf());

			        // OSDP_DATA_TYPE immer setzen
		    		this.appendNode(doc, eSet, PS_OSDP_DATA_TYPE, hu.getOsdpDataType());

			        // WIEGAND_FORMATTER immer setzen
		    		this.appendNode(doc, eSet, PS_WIEGAND_FORMATTER, hu.getWiegandFormatter());

			    	str = hu.getWiegandTimeout();

			    	if (str != null)
			    		this.appendNode(doc, eSet, PS_WIEGAND_TIMEOUT, str);

			    	// Written as "1"/"0" and read back with isEnabled.
			    	this.appendNode(doc, eSet, PS_WIEGAND_SEND_FAILED, hu.getWiegandSendFailed() ? "1" : "0");

			    	str = hu.getClockDataLen();

			    	if (str != null)
			    		this.appendNode(doc, eSet, PS_CLOCK_DATA_LEN, str);

			    	str = hu.getOsdpFmtLen();

			    	if (str != null)
			    		this.appendNode(doc, eSet, PS_OSDP_FMT_LEN, str);
			    }
		
			    if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.PINCODE_BIT))
			    {
			        // PIN_CODE_LEN
			    	str = hu.getPinCodeLen();

			    	if (str != null)
			    		this.appendNode(doc, eSet, PS_PIN_CODE_LEN, str);
			    }
		    }

		    // Only the powersave timeout serves as marker for POWERSAVE_BIT; a color without a
		    // timeout is written but not detected.
		    if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.POWERSAVE_BIT))
		    {
		    	// MAGICEYE_POWERSAVE
		    	str = hu.getMagiceyePowersaveTimeout();

		    	if (str != null)
		    		this.appendNode(doc, eSet, PS_ME_POWERSAVE, str);

		    	str = hu.getMagiceyePowersaveColor();

		    	if (str != null)
		    		this.appendNode(doc, eSet, PS_ME_POWERSAVE_COLOR, str);
		    }

		    if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.TIMEZONE_BIT))
		    {
		    	// Timezone immer schreiben, leer wenn nicht gesetzt
		    	str = psc.getTimezone();

		    	// The empty string keeps the marker for TIMEZONE_BIT; loadControllerSettings
		    	// passes that empty text to setTimezone unchanged, unlike the app key.
		    	if (str == null)
		    		str = "";

	    		this.appendNode(doc, eSet, PS_TIMEZONE, str);
		    }

		    // Inhalt in den Stream schreiben
		    Transformer transformer = TransformerFactory.newInstance().newTransformer();
		    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		    DOMSource source = new DOMSource(doc);
		    baos = new ByteArrayOutputStream();
		    StreamResult result =  new StreamResult(baos);
		    // Same serialization as saveController; a TransformerException discards the partly
		    // filled stream.
		    transformer.transform(source, result);
		}
		catch (ParserConfigurationException e) { }
		catch (TransformerConfigurationException e) { }
		catch (TransformerException e)
		{
			baos = null;
		}

		return baos;
	}

	/**
	 * Rebuilds the section mask from a settings document by checking one marker element per
	 * section under /settings. Parser failure or a version mismatch returns 0. Example: a document
	 * holding only /settings/fw_enabled and /settings/timezone yields FIREWALL_BIT combined with
	 * TIMEZONE_BIT.
	 */
	public int getControllerSettingsMask(ByteArrayInputStream bis)
	{
		int mask = 0;

		try
		{
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(bis);

			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xpath = xPathFactory.newXPath();

			// Config Version auslesen und Abbruch bei Bedarf
			if (!this.checkConfigVersion(doc, xpath, XPATH_PS_SETTINGS))
				return 0;

			// DB Interface
			if (this.getDbInterface(doc, xpath, true) != null)
				mask |= PSSettingsDialog.DB_INTERFACE_BIT;
			// Firewall
			if (this.getFwEnabled(doc, xpath, true) != null)
				mask |= PSSettingsDialog.FIREWALL_BIT;
			// App Key
			if (this.getAppKey(doc, xpath, true) != null)
				mask |= PSSettingsDialog.APP_KEY_BIT;
			// Logfile
			if (this.getLogfileSize(doc, xpath, true) != null)
				mask |= PSSettingsDialog.LOGFILE_BIT;
			// Host Key
			if (getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_HOST_KEY) != null)
				mask |= PSSettingsDialog.HOSTKEY_BIT;
			// RFID Mode
			if (getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_RFID_MODE) != null)
				mask |= PSSettingsDialog.RFID_BIT;
			// Parameter
			if (getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_PARAMETER) != null)
				mask |= PSSettingsDialog.PARAMETER_BIT;
			// Erfolgreich
			if (getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_VERIFICATION_SUCCESS) != null)
				mask |= PSSettingsDialog.ACTIONS_BIT;
			// ACM Interface
			if (getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_ACM_IF) != null)
				mask |= PSSettingsDialog.ACM_IF_BIT;
			// PIN Code Länge
			if (getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_PIN_CODE_LEN) != null)
				mask |= PSSettingsDialog.PINCODE_BIT;
			// MAGIC EYE
			if (getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_ME_POWERSAVE) != null)
				mask |= PSSettingsDialog.POWERSAVE_BIT;
			// TIMEZONE
			if (getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_TIMEZONE) != null)
				mask |= PSSettingsDialog.TIMEZONE_BIT;
		}
		catch (ParserConfigurationException e) { }
		catch (SAXException e) { }
		catch (IOException e) { }

		return mask;
	}

	/**
	 * Applies a settings document to a head unit and its controller. Only sections whose bit is
	 * set in settingsMask are considered, and within them only elements that are present overwrite
	 * existing values. Returns false on parser failure or version mismatch and true otherwise,
	 * even when nothing was applied.
	 */
	public boolean loadControllerSettings(PSHeadUnit hu, ByteArrayInputStream bis, int settingsMask)
	{
		PSController psc = hu.getController();
		// Gates the standalone-only parts the same way saveControllerSettings does.
		boolean standalone	= psc.isStandalone();

		try
		{
			DocumentBuilder db = dbf.newDocumentBuilder();

			Document doc = db.parse(bis);

			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xpath = xPathFactory.newXPath();

			// Config Version auslesen und Abbruch bei Bedarf
			if (!this.checkConfigVersion(doc, xpath, XPATH_PS_SETTINGS))
				return false;
			String str;

	    	if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.DB_INTERFACE_BIT))
	    	{
				// DB Interface
				str = this.getDbInterface(doc, xpath, true);
				// A missing element leaves the current value untouched, unlike readController,
				// which writes null.
				if (str != null)
					psc.setDbInterface(str);
	    	}

	    	if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.FIREWALL_BIT))
	    	{
				// Firewall enabled
				str = this.getFwEnabled(doc, xpath, true);
	
				// The rule arrays are replaced only when fw_enabled is present, and then
				// completely: every one of the FwRule.FW_MAX_RULES slots is rebuilt, so a rule
				// absent from the document replaces the previous rule in its slot with one built
				// from null values.
				if (str != null)
				{
					psc.setFwEnabled(isEnabled(str));
	
					// Firewall Rules
					psc.setIPv4FwRules(this.getIPv4FwRules(doc, xpath, true));
					psc.setIPv6FwRules(this.getIPv6FwRules(doc, xpath, true));
				}
	    	}

	    	if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.APP_KEY_BIT))
	    	{
				// App Key
				str = this.getAppKey(doc, xpath, true);
				if (str != null)
					psc.setAppKey(str.isEmpty() ? null : PSControllerTools.Decrypt(str));
	    	}

	    	if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.LOGFILE_BIT))
	    	{
				// Logfile
				str = this.getLogfileSize(doc, xpath, true);
				if (str != null)
					psc.setLogfileSize(str);

				// Logfilter
				str = this.getLogFilter(doc, xpath, true);
				if (str != null)
					psc.setLogFilter(str);
	    	}

	    	if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.HOSTKEY_BIT))
	    	{
				// Host Key
				str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_HOST_KEY);
				// The host key is stored as read through setHostEncrypted, with no decryption in
				// this class.
				if (str != null)
					hu.setHostEncrypted(str);
	    	}

	    	if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.RFID_BIT))
	    	{
				// RFID Mode
				str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_RFID_MODE);
				if (str != null)
					hu.setRfidMode(str);

				// RFID Cardno Prefix
				str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_RFID_CARDNO_PREFIX);
				if (str != null)
					hu.setRfidCardNoPrefix(str);

				// RFID Cardno Format
				str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_RFID_CARDNO_FORMAT);
				if (str != null)
					hu.setRfidCardNoFormat(str);

				// For non-standalone controllers the client and time-id values are ignored even
				// when the document contains them.
				if (standalone)
				{
					// RFID Client Off
					str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_RFID_CLIENT_OFF);
					if (str != null)
						hu.setRfidClientOff(str);

					// RFID Client Len
					str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_RFID_CLIENT_LEN);
					if (str != null)
						hu.setRfidClientLen(str);

					// RFID Timeid Off
					str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_RFID_TIMEID_OFF);
					if (str != null)
						hu.setRfidTimeidOff(str);

					// RFID Timeid Len
					str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_RFID_TIMEID_LEN);
					if (str != null)
						hu.setRfidTimeidLen(str);
				}
	    	}

	    	if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.PARAMETER_BIT))
	    	{
				// PS-Parameter
				str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_PARAMETER);
				if (str != null)
					hu.setPSParameter(str);
	    	}

	    	// Actions, interface and PIN length apply only to standalone controllers.
	    	if (standalone)
	    	{
		    	if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.ACTIONS_BIT))
		    	{
					// Erfolg messen Template
					str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_VERIFICATION_SUCCESS);
					if (str != null)
						hu.setVerificationSuccess(str);

					// Misserfolg messen Template
					str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_VERIFICATION_FAILED);
					if (str != null)
						hu.setVerificationFailed(str);

					// Identification Template
					str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_IDENTIFICATION_SUCCESS);
					if (str != null)
						hu.setIdentificationSuccess(str);

					// Identification Template
					str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_IDENTIFICATION_FAILED);
					if (str != null)
						hu.setIdentificationFailed(str);
		    	}

		    	if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.ACM_IF_BIT))
		    	{
					// Wiegand Mode
					str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_ACM_IF);
					if (str != null)
						hu.setAcmIf(str);

					// OSDP Mode
					str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_OSDP_DATA_TYPE);
					if (str != null)
						hu.setOsdpDataType(str);

					// Wiegand Formatter
					str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_WIEGAND_FORMATTER);
					if (str != null)
						hu.setWiegandFormatter(str);

					// Wiegand Timeout
					str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_WIEGAND_TIMEOUT);
					if (str != null)
						hu.setWiegandTimeout(str);

					str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_WIEGAND_SEND_FAILED);
					// isEnabled maps only "1" to true.
					if (str != null)
						hu.setWiegandSendFailed(isEnabled(str));

					// Clock-Datenlänge
					str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_CLOCK_DATA_LEN);
					if (str != null)
						hu.setClockDataLen(str);

					// OSDP_FMT_LEN
					str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_OSDP_FMT_LEN);
					if (str != null)
						hu.setOsdpFmtLen(str);
		    	}

		    	if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.PINCODE_BIT))
		    	{
					// PIN-Code-Länge
					str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_PIN_CODE_LEN);
					if (str != null)
						hu.setPinCodeLen(str);
	    		}
	    	}

	    	if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.POWERSAVE_BIT))
	    	{
				// MAGIC EYE powersave
				str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_ME_POWERSAVE);
				if (str != null)
					hu.setMagiceyePowersaveTimeout(str);

				// MAGIC EYE powersave color
				str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_ME_POWERSAVE_COLOR);
				if (str != null)
					hu.setMagiceyePowersaveColor(str);
	    	}

	    	if (PSSettingsDialog.testBit(settingsMask, PSSettingsDialog.TIMEZONE_BIT))
	    	{
				// Timezone
				str = this.getNode(doc, xpath, XPATH_PS_SETTINGS, null, PS_TIMEZONE);
				// An empty timezone element passes the empty string to setTimezone.
				if (str != null)
					psc.setTimezone(str);
	    	}
		}
		catch (ParserConfigurationException e)
		{
			return false;
		}
		catch (SAXException e)
		{
			return false;
		}
		catch (IOException e)
		{
			return false;
		}

		return true;
	}

    /*****************************************************************************************************************
     ** Geräteliste **************************************************************************************************
     *****************************************************************************************************************/

	/**
	 * List der PsControllerInfo's auslesen
	 * @param bis
	 * @return Vector of PsControllerInfo
	 */
	public Vector<PSControllerInfo> loadPersistentControllerList(ByteArrayInputStream bis)
	{
		// Starts empty, so parse failures return an empty list; a version mismatch returns null
		// instead, so callers must handle both results.
		Vector<PSControllerInfo> list = new Vector<PSControllerInfo>();
		DocumentBuilder db;

		try
		{
			db = dbf.newDocumentBuilder();

			// XML auslesen
			Document doc = db.parse(bis);

			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath							xpath = xPathFactory.newXPath();

			// Config Version auslesen und Abbruch bei Bedarf
			if (!this.checkConfigVersion(doc, xpath, XPATH_PS_CONTROLLERLIST))
				return null;

			/* Geräteliste settings */

			// PS-Knoten
			NodeList nlPS = null;

			try
			{
				// Selects every ps entry under the list root in document order.
				nlPS = (NodeList)xpath.evaluate(XPATH_PS_CONTROLLERLIST_PS, doc, XPathConstants.NODESET);
			}
			catch (XPathExpressionException e) { }

			// PS-Liste durchsuchen
			if (nlPS != null)
			{
				for (int i = 0; i < nlPS.getLength(); i++)
				{
					Node psNode = nlPS.item(i);
					NodeList nlIPs = psNode.getChildNodes();

					if (nlIPs == null)
						continue;

					// Daten sammeln
					String ser = null;
					Vector<String> v = new Vector<String>();

					for (int j = 0; j < nlIPs.getLength(); j++)
					{
						Node n = nlIPs.item(j);

						// Skips the whitespace text nodes that the indented output places between
						// elements.
						if (n.getNodeType() != Node.ELEMENT_NODE)
							continue;

						String nodeName = n.getNodeName();
						String content = n.getTextContent();

						// A repeated serial keeps the last one, while every addr child is
						// collected in document order; other children are ignored. Example: ps
						// with serial S and two addr children A1 and A2 gives PSControllerInfo(S,
						// [A1, A2]).
						if (nodeName.equals(PS_SERIAL))
							ser = content;
						else if (nodeName.equals(PS_ADDR))
							v.add(content);
					}

					// nur Einträge mit S/N übernehmen
					if (ser != null)
						list.add(new PSControllerInfo(ser, v));
				}
			}
		}
		catch (ParserConfigurationException e) { }
		catch (SAXException e) { }
		catch (IOException e) { }

		return list;
	}

	/**
	 * Vector von PsControllern wieder im XML speichern
	 *
	 * @param v
	 * @return ByteArrayOutputStream
	 */
	public ByteArrayOutputStream savePersistentControllerList(Vector<PSController> v)
	{
		// Null on builder or transformer failure, as in the other save methods.
		ByteArrayOutputStream baos = null;

		try
		{
			DocumentBuilder db = dbf.newDocumentBuilder();

			// New DOM root XML document
		    Document doc = db.newDocument();
		    doc.setXmlStandalone(true);
		    Element eCfg = this.createElement(doc, null, PS_CONTROLLER_LIST);
		    doc.appendChild(eCfg);

		    // Attribute der PS_CONFIG-XML-Node setzen und einhängen
		    eCfg.setAttribute(PS_CONFIG_VERSION, PS_CONFIG_CUR_VERSION);

		    // PS-Geräte-XML-Nodes mit ihren Daten schreiben
		    for (PSController psc : v)
		    {
			    // One ps entry per controller in vector order, matching what
			    // loadPersistentControllerList reads back.
			    Element ePS = this.createElement(doc, eCfg, PS_PS);

			    // S/N-XML-Node schreiben
		    	this.appendNode(doc, ePS, PS_SERIAL, psc.getSerial());

		    	// Adressen in die XML-Struktur übernehmen
			    for (String ip : psc.getAllButLinkLocalAddrs())
			    	this.appendNode(doc, ePS, PS_ADDR, ip);
		    }

		    // Inhalt in den Stream schreiben
		    Transformer transformer = TransformerFactory.newInstance().newTransformer();
		    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
		    DOMSource source = new DOMSource(doc);
		    baos = new ByteArrayOutputStream();
		    StreamResult result =  new StreamResult(baos);
		    transformer.transform(source, result);
		}
		catch (ParserConfigurationException e) { }
		catch (TransformerConfigurationException e) { }
		catch (TransformerException e)
		{
			baos = null;
		}

		return baos;
	}

	/**
	 * Scans every /config/ps/slave, collects its values, and copies them into h only from the
	 * first slave whose reader number equals h.getReaderNo(). Values absent from that slave are
	 * set to null or false, replacing what h held. If no slave matches, or the XPath lookup fails,
	 * h is not changed.
	 */
	private void readHeadUnit(PSHeadUnit h, Document doc, XPath xpath)
	{
		PSController psc = h.getController();
		NodeList nlSlaves = null;

		try
		{
			nlSlaves = (NodeList)xpath.evaluate(XPATH_PS_CONFIG_PS_SLAVE, doc, XPathConstants.NODESET);
		}
		catch (XPathExpressionException e) { }

		if (nlSlaves == null)
			return;

		// Alle SLAVE-Nodes durchmustern
		for (int i = 0; i < nlSlaves.getLength(); i++)
		{
			Node slave = nlSlaves.item(i);
			NodeList nlCntx = slave.getChildNodes();

			if (nlCntx == null)
				continue;

			// Daten sammeln
			String readerNo = null;
			// readerEnabled defaults to true, so a slave without reader_enabled, or a controller
			// without that support, loads an enabled reader; the other flags default to false.
			boolean readerEnabled = true;
			String readerSerial = null;
			String lbusAddr = null;
			String hk = null;
			String rfidMode = null;
			String rfidCardnoPrefix = null;
			String rfidCardnoFormat = null;
			String param = null;
			String success = null;
			String failed = null;
			String identificationSuccess = null;
			String identificationFailed = null;
			String rfidClientOff = null;
			String rfidClientLen = null;
			String rfidTimeidOff = null;
			String rfidTimeidLen = null;
			String tamperDo = null;
			String pinCodeLen = null;
			String acmIf = null;
			String osdpDataType = null;
			String osdppdAddr = null;
			String osdppdBaudrate = null;
			String osdppdScbk = null;
			String wiegandFormatter = null;
			String wiegandTimeout = null;
			String wiegandSendFailed = null;
			String clockDataLen = null;
			String osdpFmtLen = null;
			String localEnroll = null;
			String readerEncryption = null;
			String ps = null;
			String psColor = null;
			boolean bookLogging = false;
			String bookLogSize = null;
			boolean bookLoggingNoQs = false;
			boolean outdoorMode = false;
			String annotation = null;

			for (int j = 0; j < nlCntx.getLength(); j++)
			{
				Node n = nlCntx.item(j);

				// Whitespace text between child elements is skipped.
				if (n.getNodeType() != Node.ELEMENT_NODE)
					continue;

				String nodeName = n.getNodeName();
				String content = n.getTextContent();

				if (nodeName.equals(PS_READER_NO))
				{
					// A reader element is ignored when the controller does not support reader
					// numbers, so the number can then come only from lbus_addr.
					if (psc.supportsReaderNo())
						readerNo = content;
				}
				else if (nodeName.equals(PS_READER_ENABLED))
				{
					if (psc.supportsReaderEnabled())
						readerEnabled = isEnabled(content);
				}
				else if (nodeName.equals(PS_READER_SERIAL))
				{
					if (psc.supportsReaderSerial())
						readerSerial = content;
				}
				else if (nodeName.equals(PS_LBUS_ADDR))
				{
					lbusAddr = content;
					// Example: a controller without reader-number support and a slave holding
					// lbus_addr 3 gives readerNo "3", which matches a head unit whose getReaderNo
					// returns "3".
					if (!psc.supportsReaderNo())
						readerNo = lbusAddr;
				}
				else if (nodeName.equals(PS_HOST_KEY))
				{
					hk = content;
				}
				else if (nodeName.equals(PS_RFID_MODE))
				{
					rfidMode = content;
				}
				else if (nodeName.equals(PS_RFID_CARDNO_PREFIX))
				{
					rfidCardnoPrefix = content;
				}
				else if (nodeName.equals(PS_RFID_CARDNO_FORMAT))
				{
					rfidCardnoFormat = content;
				}
				else if (nodeName.equals(PS_PARAMETER))
				{
					param = content;
				}
				else if (nodeName.equals(PS_LOCAL_ENROLL))
				{
					// Encrypted values are decrypted as they are collected, so the setters below
					// receive the decrypted text.
					localEnroll = PSControllerTools.Decrypt(content);
				}
				else if (nodeName.equals(PS_READER_ENCRYPTION))
				{
					readerEncryption = PSControllerTools.Decrypt(content);
				}
				else if (nodeName.equals(PS_ME_POWERSAVE))
				{
					ps = content;
				}
				else if (nodeName.equals(PS_ME_POWERSAVE_COLOR))
				{
					psColor = content;
				}
				else if (nodeName.equals(PS_BOOK_LOG_ENABLED))
				{
					// Without book log support these elements are ignored, leaving bookLogging and
					// bookLoggingNoQs false and bookLogSize null.
					if (psc.supportsBookLog())
						bookLogging = isEnabled(content);
				}
				else if (nodeName.equals(PS_BOOK_LOG_SIZE))
				{
					if (psc.supportsBookLog())
						bookLogSize = content;
				}
				else if (nodeName.equals(PS_BOOK_LOG_NO_QS))
				{
					if (psc.supportsBookLog())
						bookLoggingNoQs = isEnabled(content);
				}
				else if (nodeName.equals(PS_OUTDOOR_MODE_ENABLED))
				{
					if (psc.supportsOutdoorMode())
						outdoorMode = isEnabled(content);
				}
				else if (nodeName.equals(PS_ANNOTATION))
				{
					annotation = content;
				}
				else if (nodeName.equals(PS_VERIFICATION_SUCCESS))
					success = content;
				else if (nodeName.equals(PS_VERIFICATION_FAILED))
					failed = content;
				else if (nodeName.equals(PS_IDENTIFICATION_SUCCESS))
					identificationSuccess = content;
				else if (nodeName.equals(PS_IDENTIFICATION_FAILED))
					identificationFailed = content;
				else if (nodeName.equals(PS_RFID_CLIENT_OFF))
					rfidClientOff = content;
				else if (nodeName.equals(PS_RFID_CLIENT_LEN))
					rfidClientLen = content;
				else if (nodeName.equals(PS_RFID_TIMEID_OFF))
					rfidTimeidOff = content;
				else if (nodeName.equals(PS_RFID_TIMEID_LEN))
					rfidTimeidLen = content;
				else if (nodeName.equals(PS_TAMPER_DO))
					tamperDo = content;
				else if (nodeName.equals(PS_PIN_CODE_LEN))
					pinCodeLen = content;
				else if (nodeName.equals(PS_ACM_IF))
					acmIf = content;
				else if (nodeName.equals(PS_OSDP_DATA_TYPE))
					osdpDataType = content;
				else if (nodeName.equals(PS_OSDPPD_ADDR))
					osdppdAddr = content;
				else if (nodeName.equals(PS_OSDPPD_BAUDRATE))
					osdppdBaudrate = content;
				else if (nodeName.equals(PS_OSDPPD_SCBK))
					osdppdScbk = PSControllerTools.Decrypt(content);
				else if (nodeName.equals(PS_WIEGAND_FORMATTER))
					wiegandFormatter = content;
				else if (nodeName.equals(PS_WIEGAND_TIMEOUT))
					wiegandTimeout = content;
				else if (nodeName.equals(PS_WIEGAND_SEND_FAILED))
					wiegandSendFailed = content;
				else if (nodeName.equals(PS_CLOCK_DATA_LEN))
					clockDataLen = content;
				else if (nodeName.equals(PS_OSDP_FMT_LEN))
					osdpFmtLen = content;
			}

			// A slave with no usable reader number can never match, and the comparison is exact
			// string equality.
			if (readerNo != null && readerNo.equals(h.getReaderNo()))
			{
				h.setReaderSerial(readerSerial);
				h.setReaderEnabled(readerEnabled);
				h.setLbusAddr(lbusAddr);
				h.setHostEncrypted(hk);
				h.setRfidMode(rfidMode);
				h.setRfidCardNoPrefix(rfidCardnoPrefix);
				h.setRfidCardNoFormat(rfidCardnoFormat);
				h.setLocalEnroll(localEnroll);
				h.setMagiceyePowersaveTimeout(ps);
				h.setMagiceyePowersaveColor(psColor);
				h.setAnnotation(annotation);
				h.setPSParameter(param);
				h.setVerificationSuccess(success);
				h.setVerificationFailed(failed);
				h.setIdentificationSuccess(identificationSuccess);
				h.setIdentificationFailed(identificationFailed);
				h.setRfidClientOff(rfidClientOff);
				h.setRfidClientLen(rfidClientLen);
				h.setRfidTimeidOff(rfidTimeidOff);
				h.setRfidTimeidLen(rfidTimeidLen);
				h.setTamperDo(tamperDo);
				h.setPinCodeLen(pinCodeLen);
				h.setAcmIf(acmIf);
				h.setOsdpDataType(osdpDataType);
				h.setOsdppdAddr(osdppdAddr);
				h.setOsdppdBaudrate(osdppdBaudrate);
				h.setOsdppdScbk(osdppdScbk);
				h.setWiegandFormatter(wiegandFormatter);
				h.setWiegandTimeout(wiegandTimeout);
				// The raw text is kept until here, so a missing element yields isEnabled(null),
				// which is false.
				h.setWiegandSendFailed(isEnabled(wiegandSendFailed));
				h.setClockDataLen(clockDataLen);
				h.setOsdpFmtLen(osdpFmtLen);
				h.setBaltechReaderEncryption(readerEncryption);
				h.setBookLogEnabled(bookLogging);
				h.setBookLogSize(bookLogSize);
				h.setBookLogNoQsEnabled(bookLoggingNoQs);
				h.setOutdoorModeEnabled(outdoorMode);

				// Stops at the first matching slave, so later slaves with the same reader number
				// are ignored.
				break;	// passende Headunit gefunden
			}
		}
	}

	private Element createElement(Document doc, Element parent, String elemName)
	{
	    Element elem = doc.createElement(elemName);

	    // A null parent leaves the element detached, which is how root elements are created before
	    // appendChild on the document.
	    if (parent != null)
	    	parent.appendChild(elem);

	    return elem;
	}

	/**
	 * Creates an element holding a single text child with nodeValue and attaches it to parent;
	 * parent must not be null.
	 */
	private Element appendNode(Document doc, Element parent, String nodeName, String nodeValue)
	{
	    Element node = doc.createElement(nodeName);
	    node.appendChild(doc.createTextNode(nodeValue));
    	parent.appendChild(node);

    	return node;
	}

	private String getAnnotation(Document doc, XPath xpath)
	{
		return this.getPsNode(doc, xpath, null, PS_ANNOTATION, false);
	}

	private int getIPMode(Document doc, XPath xpath)
	{
		// A missing, non-numeric or out-of-range ip_mode all become 0 through getIpMode.
		return getIpMode(this.getPsNode(doc, xpath, null, PS_IP_MODE, false));
	}

	private String getIpv4Addr(Document doc, XPath xpath)
	{
    	return this.getPsNode(doc, xpath, PS_IPV4, PS_ADDR, false);
	}

	private String getIpv4Netmask(Document doc, XPath xpath)
	{
    	return this.getPsNode(doc, xpath, PS_IPV4, PS_NETMASK, false);
	}

	private String getIpv4Gateway(Document doc, XPath xpath)
	{
    	return this.getPsNode(doc, xpath, PS_IPV4, PS_GATEWAY, false);
	}

	/**
	 * Always returns FwRule.FW_MAX_RULES entries without null slots; a slot with no matching rule
	 * element gets IPv4FwRule(null, null, false, false).
	 */
	private IPv4FwRule[] getIPv4FwRules(Document doc, XPath xpath, boolean settingsCfg)
	{
		IPv4FwRule[] fwRules = new IPv4FwRule[FwRule.FW_MAX_RULES];

		for (int i = 0; i < fwRules.length; i++)
			fwRules[i] = this.getIpv4FwRule(doc, xpath, i, settingsCfg);

		return fwRules;
	}

	private IPv4FwRule getIpv4FwRule(Document doc, XPath xpath, int idx, boolean settingsCfg)
	{
    	// Example: idx 0 gives ipv4/fw_rule_1, so with settingsCfg false the address path is
    	// /config/global/ipv4/fw_rule_1/addr and with true it is /settings/ipv4/fw_rule_1/addr.
    	String eParent = PS_IPV4 + XML_PATH_SEP + PS_FW_RULE + Integer.toString(idx + 1);
    	String addr = this.getPsNode(doc, xpath, eParent, PS_ADDR, settingsCfg);
    	String msk 	= this.getPsNode(doc, xpath, eParent, PS_NETMASK, settingsCfg);
    	String maint	= this.getPsNode(doc, xpath, eParent, PS_FW_MAINTENANCE, settingsCfg);
    	String data = this.getPsNode(doc, xpath, eParent, PS_FW_DATA, settingsCfg);

		return new IPv4FwRule(addr, msk, isEnabled(maint), isEnabled(data));
	}

	private int getIpv6Mode(Document doc, XPath xpath)
	{
		// The parsed mode falls back to 0 on missing or invalid text, as for the IP mode.
		return getIpv6Mode(this.getPsNode(doc, xpath, PS_IPV6, PS_IPV6_MODE, false));
	}

	private String getIpv6Addr(Document doc, XPath xpath)
	{
    	return this.getPsNode(doc, xpath, PS_IPV6, PS_ADDR, false);
	}

	private String getIpv6Prefix(Document doc, XPath xpath)
	{
		return this.getPsNode(doc, xpath, PS_IPV6, PS_PREFIX, false);
	}

	private String getIpv6Gateway(Document doc, XPath xpath)
	{
    	return this.getPsNode(doc, xpath, PS_IPV6, PS_GATEWAY, false);
	}

	private IPv6FwRule[] getIPv6FwRules(Document doc, XPath xpath, boolean settingsCfg)
	{
		// Same fixed size and null-free result as getIPv4FwRules.
		IPv6FwRule[] fwRules = new IPv6FwRule[FwRule.FW_MAX_RULES];

		for (int i = 0; i < fwRules.length; i++)
			fwRules[i] = this.getIpv6FwRule(doc, xpath, i, settingsCfg);

		return fwRules;
	}

	private IPv6FwRule getIpv6FwRule(Document doc, XPath xpath, int idx, boolean settingsCfg)
	{
    	String eParent = PS_IPV6 + XML_PATH_SEP + PS_FW_RULE + Integer.toString(idx + 1);
    	String addr = this.getPsNode(doc, xpath, eParent, PS_ADDR, settingsCfg);
    	// The prefix is handed to the IPv6FwRule constructor as text, possibly null; conversion to
    	// an int is left to that class.
    	String pfx 	= this.getPsNode(doc, xpath, eParent, PS_PREFIX, settingsCfg);
    	String maint	= this.getPsNode(doc, xpath, eParent, PS_FW_MAINTENANCE, settingsCfg);
    	String data = this.getPsNode(doc, xpath, eParent, PS_FW_DATA, settingsCfg);

		return new IPv6FwRule(addr, pfx, isEnabled(maint), isEnabled(data));
	}

	private String getFwEnabled(Document doc, XPath xpath, boolean settingsCfg)
	{
		// The global location wins when both exist; the ipv4 location covers documents where
		// fw_enabled was written under ipv4.
		String str = this.getPsNode(doc, xpath, null, PS_FW_ENABLED, settingsCfg);
		if (str == null)
			// Kompatibilität für ältere XML-Dateien IPv4-Firewall-Enable
	    	str = this.getPsNode(doc, xpath, PS_IPV4, PS_FW_ENABLED, settingsCfg);

		return str;
	}

	private String getEthLink(Document doc, XPath xpath)
	{
    	return this.getPsNode(doc, xpath, null, PS_ETH_LINK, false);
	}

	private String getAppKey(Document doc, XPath xpath, boolean settingsCfg)
	{
    	return this.getPsNode(doc, xpath, null, PS_APP_KEY, settingsCfg);
	}

	private String getLogfileSize(Document doc, XPath xpath, boolean settingsCfg)
	{
    	return this.getPsNode(doc, xpath, null, PS_LOGFILESIZE, settingsCfg);
	}

	private String getLogFilter(Document doc, XPath xpath, boolean settingsCfg)
	{
    	return this.getPsNode(doc, xpath, null, PS_LOGFILTER, settingsCfg);
	}

	private String getDbInterface(Document doc, XPath xpath, boolean settingsCfg)
	{
    	return this.getPsNode(doc, xpath, null, PS_DB_INTERFACE, settingsCfg);
	}

	private byte[] getDbPw(Document doc, XPath xpath)
	{
		String pw = this.getPsNode(doc, xpath, null, PS_DB_INTERFACE_PW, false);

		if (pw == null)
			return null;

		// A missing element returns null without calling DecryptPW; otherwise the stored text is
		// turned into the byte array the controller keeps.
		return PSControllerTools.DecryptPW(pw);
	}

	private String getTimezone(Document doc, XPath xpath)
	{
    	return this.getPsNode(doc, xpath, null, PS_TIMEZONE, false);
	}

	private String getPsNode(Document doc, XPath xpath, String konPrnt, String eName, boolean settingsCfg)
	{
    	// Selects /settings for partial settings documents and /config/global for full
    	// configurations; the rest of the path is built by getNode.
    	String eRoot = settingsCfg ? XPATH_PS_SETTINGS : XPATH_PS_CONFIG_GLOBAL;

    	return this.getNode(doc, xpath, eRoot, konPrnt, eName);
	}

	/**
	 * Builds an absolute path and returns the text of the first matching element, or null when
	 * nothing matches, the match is not an element, or evaluation fails. An empty element returns
	 * "", which callers use to tell an empty value from a missing one. Example: root
	 * /config/global, parent ipv4, name addr gives /config/global/ipv4/addr; a null or empty
	 * parent drops that level.
	 */
	private String getNode(Document doc, XPath xpath, String eRoot, String konPrnt, String eName)
	{
    	String eParent = (konPrnt == null || konPrnt.length() == 0) ? "" : konPrnt + XML_PATH_SEP;
    	String str = eRoot + XML_PATH_SEP + eParent + eName;

    	String retval = null;

    	try
    	{
    		// XPathConstants.NODE yields only the first match in document order, so duplicate
    		// elements after it are ignored.
    		Node theNode = (Node)xpath.evaluate(str, doc, XPathConstants.NODE);

			if (theNode != null && theNode.getNodeType() == Node.ELEMENT_NODE)
			{
				if (theNode.getNodeName().equals(eName))
					retval = theNode.getTextContent();
			}
		}
    	catch (XPathExpressionException xPathExpressionException) {}

		return retval;
	}

	/**
	 * Succeeds only when the node at xPath is an element with a version attribute equal to
	 * PS_CONFIG_CUR_VERSION. A missing root, missing attribute or XPath failure leaves ver null,
	 * and equals on the constant then gives false without a null check.
	 */
	private boolean checkConfigVersion(Document doc, XPath xpath, String xPath)
	{
    	String ver = null;

    	try
    	{
    		Node theNode = (Node)xpath.evaluate(xPath, doc, XPathConstants.NODE);

			if (theNode == null || theNode.getNodeType() != Node.ELEMENT_NODE)
				return false;

			NamedNodeMap nnm = theNode.getAttributes();

			if (nnm == null)
				return false;

			theNode = nnm.getNamedItem(PS_CONFIG_VERSION);

			if (theNode == null)
				return false;

			ver = theNode.getTextContent();
		}
    	catch (XPathExpressionException xPathExpressionException) {}

		return PS_CONFIG_CUR_VERSION.equals(ver);
	}

	/**
	 * Only the exact text "1" is true; null, "0", "yes" or " 1" with a space are all false.
	 */
	private static boolean isEnabled(String str) { return PS_ENABLED.equals(str); }

	/**
	 * Returns 0 for null, non-numeric text or a value outside 0 to PSController.IP_MODE_MAX,
	 * otherwise the parsed number; "-1" and "abc" both give 0.
	 */
	private static int getIpMode(String val)
	{
		int v = 0;

		try
		{
			if (val == null)
				return 0;

			v = Integer.parseInt(val);

			// gültiger Bereich 0..2
			if (v < 0 || v > PSController.IP_MODE_MAX)
				return 0;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}

		return v;
	}

	/**
	 * Same rules as getIpMode, bounded by PSController.IPV6_MODE_MAX instead.
	 */
	private static int getIpv6Mode(String val)
	{
		int v = 0;

		try
		{
			if (val == null)
				return 0;

			v = Integer.parseInt(val);

			// gültiger Bereich 0..2
			if (v < 0 || v > PSController.IPV6_MODE_MAX)
				return 0;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}

		return v;
	}
}
