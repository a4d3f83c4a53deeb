/*
 * Finds controllers on the network with UDP echo datagrams, runs commands on them and moves files
 * to and from them, converting configuration and settings through XMLConf. Commands are fields
 * joined by a NUL character. Most commands carry a "cid" value that getCID computes in native code
 * from a one-time ID, freshly requested from the controller, plus the password and serial. Every
 * request/reply exchange follows the same order: start creates asyncDatagram around replyList,
 * sendCmd sends, getResult pops replies, and finish closes it; lockObj serialises these exchanges
 * across instances. Fingerprint enrolment and card adding instead use a TCP session to a
 * per-reader port, opened by a start method, read with enroll or addCard, and closed with
 * endEnroll.
 */
package de.solmevex.pscommon.tools;

import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.datatype.PSControllerInfo;
import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.xml.XMLConf;
import de.solmevex.psdb.tools.PSDb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PSControllerTools {

	public static final String PS_PLAIN = "US-ASCII";

	public static final String PS_UTF = "UTF-8";

	public static final String PS_LOGFILE = "ps://./pslog";

	public static final String PS_DB = "ps.db";

	/**
	 * Field separator in outgoing commands and incoming replies; argParse splits reply datagrams
	 * on it and isPSReply splits commands on it.
	 */
	private static final char SEP = '\0';

	private static final String ECHO_CMD = "echo";

	/**
	 * Echo command with a "*" field in place of a serial; search sends it when a PSControllerInfo
	 * has no serial.
	 */
	private static final String ECHO_ALL_CMD = ECHO_CMD + SEP + "*";

	private static final String ONETIMEID_CMD = "otid";

	private static final String IP_CMD = "ip";

	private static final String SETTIME_CMD = "settime";

	private static final String RESET_CMD = "reset";

	private static final String REBOOT_CMD = "reboot";

	private static final String READERINFO_CMD = "lbusinfo";

	private static final String WIEGANDFORMATTER_CMD = "wiegandformatter";

	private static final String RELOADDB_CMD = "reloaddb";

	private static final String SEC_CMD = "sec";

	public static final String READERDEV_S = "lbusdev";

	private static final String OTID_S = "otid";

	private static final String CID_S = "cid";

	private static final String TIME_S = "time";

	private static final String RC_S = "rc";

	private static final String OK_S = "OK";

	private static final String BCAST_S = "bcast";

	private static final String TRUE_S = "TRUE";

	private static final String PERMISSION_DENIED_S = "permission denied";

	/**
	 * Byte length that getOnetimeID requires of the decoded one-time ID; any other length fails
	 * the command.
	 */
	public static final int OTID_LEN = 16;

	/**
	 * Reply entries have the form key="value"; getParam splits on this character first and then on
	 * the quotes.
	 */
	public static final char PARAM_SEP = '=';

	public static final String PARAM_SEP_S = "" + PARAM_SEP;

	public static final char ROUTE_SEP = ';';

	public static final String ROUTE_SEP_S = "" + ROUTE_SEP;

	public static final char READER_ADDRS_SEP = ',';

	public static final String READER_ADDRS_SEP_S = "" + READER_ADDRS_SEP;

	public static final String STATUS_IPV4_ADDR = "addr";

	public static final String STATUS_IPV4_NETMASK = "netmask";

	public static final String STATUS_IPV4_GATEWAY = "gateway";

	public static final String STATUS_IPV6_ADDR = "v6_addr";

	public static final String STATUS_IPV6_ROUTE = "v6_route";

	public static final String STATUS_MAC = "mac";

	public static final String STATUS_DATE = "date";

	public static final String STATUS_TZ = "tz";

	public static final String STATUS_TZ_UTC = "UTC";

	public static final String STATUS_BOARD = "board";

	public static final String STATUS_NT = "nt";

	public static final String STATUS_NT_TYPE = "nt_type";

	public static final String STATUS_MOD = "mod";

	public static final String STATUS_MOD_TYPE = "mod_type";

	public static final String STATUS_ALTERA_MOD_TYPE = "altera_mod_type";

	public static final String STATUS_LOGGING = "logging";

    public static final String DB_INTERFACE = "db_interface";

    public static final String BAT_STATE = "bat_state";

	public static final String READER_TEST = "reader_test";

	public static final String STATUS_ANNOTATION = "annotation";

	public static final String FRONTEND_STANDALONE = "Standalone";

	public static final String FRONTEND_LBUS = "LBus";

	public static final String FRONTEND_SOCKET = "Socket";

	public static final String ACM_IF = "wiegand_enabled";

	public static final int EXIT_CODE_STOPPED = 0;

	public static final int EXIT_CODE_RESTART = 12;

	public static final int EXIT_CODE_MAGICEYE_FAILED = 13;

	public static final int EXIT_CODE_SENSOR_FAILED = 14;

	public static final int EXIT_CODE_RFID_READER_FAILED = 15;

	public static final int EXIT_CODE_NO_READER = 20;

    public static final int EXIT_CODE_NO_SENSOR = 21;

    public static final int EXIT_CODE_DISABLED = 22;

	public static final String LBUSINFO_RUNNING = "running";

	public static final String LBUSINFO_SIGNALED = "SIGNAL";

	public static final String LBUSINFO_EXITCODE = "EXITCODE";

	public static final String LBUSINFO_LBUS_ADDR = "lbusaddr";

	public static final String LBUSINFO_OSDPPDADDR_S = "osdppdaddr";

	public static final String LBUSINFO_CTRL_ENCRYPTED_S = "ctrlenc";

	public static final String LBUSINFO_ONLINE = "online";

	public static final String LBUSINFO_CTRLPORT = "ctrlport";

	public static final String LBUSINFO_DATAPORT = "dataport";

	public static final String LBUSINFO_PS_MODE = "psmode";

	public static final String LBUSINFO_TEMPLATE_VERSION = "templateversion";

	public static final String LBUSINFO_GUIDE_MODE = "guidemode";

	public static final String LBUSINFO_DB_NAME = "dbname";

    public static final String LBUSINFO_DB_UPDATE = "dbupdate";

	public static final String LBUSINFO_MEVERSION = "meversion";

	public static final String LBUSINFO_MESERIAL = "meserial";

	public static final String LBUSINFO_PS_SENSOR = "pssensor";

	public static final String LBUSINFO_RFID = "rfid";
	
	public static final String LBUSINFO_RFID_CONFIG = "rfidconfig";

    public static final String LBUSINFO_RFID_ENCRYPTION = "rfidencryption";

    public static final String LBUSINFO_BOOK_LOG_ENABLED = "booklog";

    public static final String LBUSINFO_BOOK_LOG_SIZE = "booklogsize";

    public static final String LBUSINFO_BOOK_LOG_STATUS = "booklogstat";

    public static final String LBUSINFO_START_DATE = "startdate";

    public static final String LBUSINFO_TAMPER_STATE = "tamper_state";

	public static final int SENSORTYPE_V1_V2 = 1; // PS sensor type 1/2

	public static final int SENSORTYPE_F_PRO = 8;

	public static final String STATUS_NOT_AVAILABLE = "N/A";
	
	public static final String NO_DB_UPDATE_DATE = "00000000000000";

	private static final String ADDCARD_START = "J****!01TVRDE";

	private static final String ADDCARD_REPLY_START = "J****!01SVRDE";

	/**
	 * Local port passed to asyncDatagram.send for every command; CONF_PORT_DST below is the port
	 * set in each outgoing packet.
	 */
	private static final int CONF_PORT_SRC = 48875;

	private static final int CONF_PORT_DST = 57007;

	/**
	 * Send rounds per exchange in _doCidCmd, and in _doInfoCmd when it is called with hold set.
	 */
	private static final int MAX_TRY = 3;

	/**
	 * Timeout handed to asyncDatagram.send for ordinary exchanges; search uses BROADCAST_TIMEOUT
	 * instead only for a plain scan with neither serial nor addresses.
	 */
	private static final int CONF_TIMEOUT = 30000;

	private static final int BROADCAST_TIMEOUT = 5000;

	public static final int FWUPDATE_DELAY = 60000;

	/**
	 * Milliseconds poll sleeps before its first round, giving 75 seconds.
	 */
	private static final int FIRSTWAIT_POLL = 75000;

	/**
	 * Number of search rounds poll runs at most.
	 */
	private static final int POLL_MAX = 4;

	/**
	 * With POLL_MAX at 4, rounds 1 and 3 add the hostname's resolved addresses and rounds 0 and 2
	 * use only the given ones.
	 */
	private static final int POLL_BY_HOSTNAME_INTERVAL = 2; // 1/2 === every second round

	/**
	 * Chunk size used when reading local files and zip entries into memory before a transfer.
	 */
	private static final int BUF_SIZE = 32 * 1024;

	/**
	 * A reader's TCP port is this base plus its reader number, so reader "2" is reached on port
	 * 3202.
	 */
	private static final int ENROLL_PORT_BASE = 3200;

	/**
	 * Used as the socket read timeout in milliseconds and, divided by 1000, as the 120 seconds
	 * written into the start commands.
	 */
	private static final int ENROLL_TIMEOUT = 120000;

	/**
	 * Carriage return ends each enrol or add-card message; the byte form tests a read chunk's last
	 * byte and the string form splits the buffered text.
	 */
	private static final char C_ENROLL_SEP = 0x0d;

	private static final byte B_ENROLL_SEP = 0x0d;

	private static final String S_ENROLL_SEP = "" + C_ENROLL_SEP;

	private static final String ENROLL_PARAM_SEP = ";";

	private static final String ENROLL_HEADER = "J****!01";

	private static final String ENROLL_START = ENROLL_HEADER + "TVPSE";

	private static final String ENROLL_REPLY_START = ENROLL_HEADER + "SVPSE";

	private static final String ENROLL_SAMPLE_REPLY_START = ENROLL_HEADER + "SVPSS";

	private static final String ENROLL_REPLY_END = "**";

	/**
	 * Splitting on a literal '*' keeps the text before the first asterisk, which strips the "**"
	 * end marker from the last field.
	 */
	private static final String ENROLL_REPLY_END_REGEX = "\\*";

	private static final String ENROLL_REPLY_OK = "OK";

	private static final String ENROLL_REPLY_TIMEDOUT = "TO";

	private static final String ENROLL_REPLY_CANCELLED = "RE";

	/**
	 * Size of each socket read and the cap on the first allocation of bmpBuf.
	 */
	private static final int ENROLL_BUF_SIZE = 16 * 1024;

	/**
	 * Hex text of a finished sample image from the sample replies; enroll decodes it into the next
	 * OK result and then clears it.
	 */
	private byte[] sample = null;

	/**
	 * Sample image chunks collect here; bmpSize is the total the header announced, bmpOff the
	 * bytes written so far and bmpCurIdx the index of the last chunk taken.
	 */
	private byte[] bmpBuf = null;

	private int bmpOff = 0;

	private int bmpSize = 0;

	private int bmpCurIdx = 0;

	private static final String PS_CONF = "/intus/ps-conf.xml";

	/**
	 * Static, so exchanges from every instance are serialised, even though asyncDatagram and
	 * replyList belong to each instance.
	 */
	private static final Object lockObj = new Object();

	/**
	 * Current UDP helper made by start and closed by finish; while null, sendCmd sends nothing and
	 * getResult does not wait.
	 */
	private AsyncDatagram asyncDatagram = null;

	/**
	 * Handed to the helper at creation, which adds reply packets to it; getResult pops them under
	 * the list's monitor.
	 */
	private final LinkedList<DatagramPacket> replyList = new LinkedList<DatagramPacket>();

	static {
		// Loads the 64-bit or 32-bit native library before init, and every native method in the
		// class depends on it.
		PSTool.loadLibrary(PSTool.isX64() ? "PSControllerToolsJNI64" : "PSControllerToolsJNI");
		init();
	}

	private static final native void init();

	private static final native byte[] _getCID(byte[] onetimeid, byte[] pw, String serial) throws PSControllerConfigException;

	public static final native byte[] getHash(char[] buf);

	private static final native byte[] tftpRecv(String addr, String file) throws PSControllerConfigReadException;
	
	private static final native void tftpSend(String addr, String file, byte[] content) throws PSControllerConfigWriteException;
	
	private static final native byte[] stftpRecv(boolean doIpv6, boolean doLarge, boolean doEnc, String addr, String file) throws PSControllerConfigReadException;

	private static final native void stftpSend(boolean doIpv6, boolean doLarge, boolean doEnc, String addr, String file, byte[] content) throws PSControllerConfigWriteException;

	public static final native boolean keyIsValid(byte[] secret);

	public static final native boolean cryptActiv(byte[] secret);
	
	public static final native byte[] keyCreate(boolean create, String deviceId);

	public static final native byte[] keyModify(boolean create, byte[] newSecret);

	public static final native byte[] Hex2Bytes(byte[] arg) throws NumberFormatException;

	public static final native byte[] Bytes2Hex(byte[] arg);

	private static final native byte[] _Encrypt(byte[] arg0, byte[] arg1);

	private static final native byte[] _Encrypt(byte[] arg0);

	private static final native byte[] _Decrypt(byte[] arg0, byte[] arg1);

	private static final native byte[] _Decrypt(byte[] arg0);

	private static final native byte[] _AesEncrypt(byte[] arg0, byte[] arg1);

	private static final native byte[] _AesDecrypt(byte[] arg0, byte[] arg1);

	public static final native String ipv4Trim(String arg0) throws UnknownHostException;

	public static final native String ipv6Trim(String arg0) throws UnknownHostException;

	/**
	 * Closes a datagram helper still held when the instance is collected.
	 */
	protected void finalize() {
		finish();
	}

	/**
	 * Encrypts natively, then hex-encodes into an ASCII string; a null argument or a null from
	 * either native step gives null.
	 */
	public final static String Encrypt(byte[] arg0, byte[] arg1) {
		if (arg0 == null || arg1 == null) return null;
		try {
			final byte[] cipher = Bytes2Hex(_Encrypt(arg0, arg1));
			if (cipher == null) return null;
			return new String(cipher, PS_PLAIN);
		} catch (UnsupportedEncodingException ex) {
			return null;	
		}
	}

	public final static String Encrypt(byte[] arg) {
		if (arg == null) return null;
		try {
			final byte[] cipher = Bytes2Hex(_Encrypt(arg));
			if (cipher == null) return null;
			return new String(cipher, PS_PLAIN);
		} catch (UnsupportedEncodingException ex) {
			return null;	
		}
	}

	/**
	 * Converts the text to US-ASCII bytes and reuses the single-argument byte form.
	 */
	public final static String Encrypt(String arg) {
		if (arg == null) return null;
		try {
			return Encrypt(arg.getBytes(PS_PLAIN));
		} catch (UnsupportedEncodingException ex) {
			return null;
		}
	}

	public final static String AesEncrypt(byte[] arg0, byte[] arg1) {
		if (arg0 == null || arg1 == null) return null;
		try {
			final byte[] cipher = Bytes2Hex(_AesEncrypt(arg0, arg1));
			if (cipher == null) return null;
			return new String(cipher, PS_PLAIN);
		} catch (UnsupportedEncodingException ex) {
			return null;	
		}
	}

	/**
	 * Reverses Encrypt: ASCII hex to bytes, then native decryption; hex that Hex2Bytes rejects
	 * with NumberFormatException gives null instead of an exception.
	 */
	public final static String Decrypt(String arg) {
		if (arg == null) return null;
		try {
			final byte[] plain = _Decrypt(Hex2Bytes(arg.getBytes(PS_PLAIN)));
			if (plain == null) return null;
			return new String(plain, PS_PLAIN);
		} catch (UnsupportedEncodingException ex) {
			return null;	
		} catch (NumberFormatException ex) {
			return null;	
		}
	}

	/**
	 * Returns the decrypted bytes hex-encoded as text, not the plaintext itself, because Bytes2Hex
	 * is applied to the native result.
	 */
	public final static String AesDecrypt(byte[] arg0, byte[] arg1) {
		if (arg0 == null || arg1 == null) return null;
		try {
			final byte[] plain = Bytes2Hex(_AesDecrypt(arg0, arg1));
			if (plain == null) return null;
			return new String(plain, PS_PLAIN);
		} catch (UnsupportedEncodingException ex) {
			return null;	
		}
	}

	/**
	 * Same decoding as Decrypt, but hands back the raw plaintext bytes instead of a String.
	 */
	public final static byte[] DecryptPW(String arg) {
		if (arg == null) return null;
		try {
			return _Decrypt(Hex2Bytes(arg.getBytes(PS_PLAIN)));
		} catch (UnsupportedEncodingException ex) {
			return null;	
		} catch (NumberFormatException ex) {
			return null;	
		}
	}

	/**
	 * A single entry with neither serial nor addresses makes search broadcast the echo-all command
	 * with the short timeout and return every distinct controller that answered.
	 */
	public Vector<PSController> search() {
		PSControllerInfo ci = new PSControllerInfo(null, null);
		Vector<PSControllerInfo> v = new Vector<PSControllerInfo>(1);
		v.add(ci);
		return search(v);
	}

	/**
	 * With only addresses set, search sends unicast echoes to them and no broadcast, then stops at
	 * the first unicast reply; the result is whatever search stored in the entry, or null.
	 */
	public PSController searchByAddr(Vector<String> addrs) {
		PSControllerInfo ci = new PSControllerInfo(null, addrs);
		Vector<PSControllerInfo> v = new Vector<PSControllerInfo>(1);
		v.add(ci);
		search(v);
		return ci.getController();
	}

	/**
	 * With only a serial, search broadcasts an echo for that serial and keeps replies from that
	 * serial only.
	 */
	public PSController searchBySerial(String serial) {
		PSControllerInfo ci = new PSControllerInfo(serial, null);
		Vector<PSControllerInfo> v = new Vector<PSControllerInfo>(1);
		v.add(ci);
		search(v);
		return ci.getController();
	}

	/**
	 * Serialises the controller with XMLConf and uploads it as PS_CONF; an interruption or
	 * transfer failure returns false, and only transfer failures are logged.
	 */
	public boolean save(PSController ctrl) {
		boolean ret = false;

		XMLConf xml = new XMLConf();
		ByteArrayOutputStream bo = xml.saveController(ctrl);
		if (bo == null) return false;

		try {
			cSend(ctrl, PS_CONF, bo.toByteArray());
			ret = true;
		} catch (InterruptedException ex) {
		} catch (PSControllerConfigWriteException ex) {
			System.err.println("error sending config file to " + ctrl.getHostname() + " : " + ex.getMessage() + " (" + ex.getClass().getName() + ")");
		} catch (PSControllerConfigException ex) {
			System.err.println("error sending config file to " + ctrl.getHostname() + " : " + ex.getMessage() + " (" + ex.getClass().getName() + ")");
		}

		return ret;
	}

	/**
	 * Looks the controller up again by serial and, when known, its current address, so both a
	 * broadcast and a unicast echo go out; returns the fresh object or null.
	 */
	public PSController reload(PSController ctrl) {
		Vector<String> addrs = new Vector<String>();

		String addr = ctrl.getAddr();
		if (addr != null) addrs.add(addr);

		PSControllerInfo ci = new PSControllerInfo(ctrl.getSerial(), addrs);
		Vector<PSControllerInfo> v = new Vector<PSControllerInfo>(1);
		v.add(ci);
		search(v);
		return ci.getController();
	}

	/**
	 * Downloads PS_CONF and lets XMLConf fill the given controller from it; a null download
	 * returns false without a log line.
	 */
	public boolean readControllerConfig(PSController ctrl) {
		boolean ret = false;

		try {
			byte[] buffer = null;
			buffer = cRecv(ctrl, PS_CONF);

			if (buffer == null) return false;

			XMLConf xml = new XMLConf();
			xml.readController(ctrl, new ByteArrayInputStream(buffer));
			ret = true;
		} catch (InterruptedException ex) {
		} catch (PSControllerConfigReadException ex) {
			System.err.println("error receiving config file from " + ctrl.getHostname() + " : " + ex.getMessage() + " (" + ex.getClass().getName() + ")");
		} catch (PSControllerConfigException ex) {
			System.err.println("error receiving config file from " + ctrl.getHostname() + " : " + ex.getMessage() + " (" + ex.getClass().getName() + ")");
		}

		return ret;
	}

	/**
	 * Returns the remote file's bytes, or null after an interruption or a logged transfer failure.
	 */
	public byte[] readControllerFile(PSController ctrl, String file) {
		byte[] buffer = null;

		try {
			buffer = cRecv(ctrl, file);
		} catch (InterruptedException ex) {
		} catch (PSControllerConfigReadException ex) {
			System.err.println("error receiving file from " + ctrl.getHostname() + " : " + ex.getMessage() + " (" + ex.getClass().getName() + ")");
		} catch (PSControllerConfigException ex) {
			System.err.println("error receiving file from " + ctrl.getHostname() + " : " + ex.getMessage() + " (" + ex.getClass().getName() + ")");
		}

		return buffer;
	}

	/**
	 * Reads the whole local file into memory first, then sends it as one transfer under
	 * remoteFile.
	 */
	public boolean saveControllerFile(PSController ctrl, File file, String remoteFile) {
		boolean ret = false;
		FileInputStream fis = null;

		try {

			fis = new FileInputStream(file);
			ByteArrayOutputStream bo = new ByteArrayOutputStream(BUF_SIZE);

			byte[] buffer = new byte[BUF_SIZE];
			int len = 0;
			while ((len = fis.read(buffer)) > 0) {
				bo.write(buffer, 0, len);
			}

			cSend(ctrl, remoteFile, bo.toByteArray());
			ret = true;
		} catch (InterruptedException ex) {
		} catch (IOException ex) {
			System.err.println("error reading file " + remoteFile + " : " + ex.getMessage() + " (" + ex.getClass().getName() + ")");
		} catch (PSControllerConfigWriteException ex) {
			System.err.println("error writing " + remoteFile + " on " + ctrl.getHostname() + " : " + ex.getMessage() + " (" + ex.getClass().getName() + ")");
		} catch (PSControllerConfigException ex) {
			System.err.println("error writing " + remoteFile + " on " + ctrl.getHostname() + " : " + ex.getMessage() + " (" + ex.getClass().getName() + ")");
		} finally {
			try {
				if (fis != null) fis.close();
			} catch (IOException ex) {
			}
		}

		return ret;
	}

	/**
	 * Compares the comma-separated reader device list in replyParams against the controller's head
	 * units, checking each number in PSController.HEADUNITS. It reports a change when a listed
	 * device has no head unit or an unlisted one has one; for a list "1,3" with head units on 1
	 * and 2, device 2 is unlisted but present, so it returns true.
	 */
	public boolean controllerChanged(PSController ctrl, Vector<String> replyParams) {
		boolean ret = false;

		String lbusdev = getParam(replyParams, READERDEV_S);		

		// Controllers known only from a broadcast reply never report a change.
		if (!ctrl.fromBcast()) {
			String[] devs = new String[] {};
			if (lbusdev != null) devs = lbusdev.split(READER_ADDRS_SEP_S);

			for (int i : PSController.HEADUNITS) {
				String dev = Integer.toString(i);
				boolean listed = false;
				boolean headUnitMissing = false;
				// Looks for the device in the list and records whether it is listed and, if so,
				// whether its head unit is absent.
				for (String s : devs) {
					if (dev.equals(s)) {
						listed = true;
						if (!(ctrl.getHeadUnit(dev) == null)) {
							headUnitMissing= false;
							break;
						}
						headUnitMissing = true;
						break;
					}
				}
				if (headUnitMissing) {
					ret = true;
					break;
				}
				if (!listed && ctrl.getHeadUnit(dev) != null) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * A single echo attempt without retries; any failure or non-OK reply counts as offline.
	 */
	public boolean isControllerOnline(PSController ctrl) {
		if (info(ctrl, false) != null)
			return true;
		return false;
	}

	/**
	 * Sends the local clock as 14 digits from year to second, authenticated with a cid.
	 */
	public boolean setTime(PSController ctrl) {
		Date date = new Date();
		SimpleDateFormat spf = new SimpleDateFormat("yyyyMMddHHmmss");
		String ts = spf.format(date);

		String cmd = SETTIME_CMD + SEP + ctrl.getSerial() + SEP + TIME_S + PARAM_SEP + ts;

		return bDoCidCmd(ctrl, cmd);
	}

	/**
	 * Reset, reboot and reloaddb all send their command word and the serial through bDoCidCmd,
	 * which adds the cid and reports true only for an OK reply.
	 */
	public boolean reset(PSController ctrl) {
		String cmd = RESET_CMD + SEP + ctrl.getSerial();

		return bDoCidCmd(ctrl, cmd);
	}

	public boolean reboot(PSController ctrl) {
		String cmd = REBOOT_CMD + SEP + ctrl.getSerial();

		return bDoCidCmd(ctrl, cmd);
	}

	public boolean reloaddb(PSController ctrl) {
		String cmd = RELOADDB_CMD + SEP + ctrl.getSerial();

		return bDoCidCmd(ctrl, cmd);
	}

	/**
	 * OK and PERMISSION_DENIED come from the reply's rc parameter; FAILED covers every other
	 * reply, a timeout and a malformed answer.
	 */
	public static enum CID_RC { OK, PERMISSION_DENIED, FAILED }

	/**
	 * Result of a cid command; info holds the reply parameters only on OK.
	 */
	private class CidRc {
		protected final CID_RC cidrc;
		protected final Vector<String> info;
		CidRc(CID_RC cidrc) { this.cidrc = cidrc; this.info = null; }
		CidRc(CID_RC cidrc, Vector<String> info) { this.cidrc = cidrc; this.info = info; }
	}
	/**
	 * Sends the sec command with a cid and reads the numeric "sec" reply parameter. Without
	 * settime, any numeric value keeps OK; with settime, only 0 does, so sec="5" gives
	 * PERMISSION_DENIED. A missing or non-numeric value gives FAILED.
	 */
	public CID_RC isAllowed(PSController ctrl, boolean settime) {
		String cmd = SEC_CMD + SEP + ctrl.getSerial();

		CidRc cidrc = doCidCmd(ctrl, cmd);
		if (cidrc == null) return CID_RC.FAILED;
		if (cidrc.cidrc != CID_RC.OK) return cidrc.cidrc;
		if (cidrc.info == null) return CID_RC.FAILED;

		String days = getParam(cidrc.info, SEC_CMD);
		if (days == null) return CID_RC.FAILED;

		try {
			int sec = Integer.parseInt(days);
			if (settime) {
				return sec == 0 ? cidrc.cidrc : CID_RC.PERMISSION_DENIED;
			}
			return cidrc.cidrc;
		} catch (NumberFormatException ex) {
		}

		return CID_RC.FAILED;
	}

	/**
	 * Echo for this serial; returns the reply parameters when rc is OK and null otherwise, trying
	 * MAX_TRY times when retry is set.
	 */
	public Vector<String> info(PSController ctrl, boolean retry) {
		String cmd = ECHO_CMD + SEP + ctrl.getSerial();

		return doInfoCmd(ctrl, cmd, retry);
	}

	/**
	 * Asks the controller about the reader device given in reader; search calls it once for each
	 * listed device.
	 */
	public Vector<String> readerinfo(PSController ctrl, String reader, boolean retry) {
		String cmd = READERINFO_CMD + SEP + ctrl.getSerial() + SEP + reader;

		return doInfoCmd(ctrl, cmd, retry);
	}

	public Vector<String> wiegandformatter(PSController ctrl, boolean retry) {
		String cmd = WIEGANDFORMATTER_CMD + SEP + ctrl.getSerial();
	
		return doInfoCmd(ctrl, cmd, retry);
	}

	/**
	 * Polls using the controller's poll addresses and hostname, so a controller whose address
	 * changed can be found again.
	 */
	public PSController poll(PSController ctrl) {
		// advanced polling
		Vector<String> poll_addrs = ctrl.getPollAddrs();
		String hostname = ctrl.getHostname();

		return poll(ctrl.getSerial(), poll_addrs, hostname);
	}

	/**
	 * Runs up to POLL_MAX searches by serial, the first after a 75 second sleep. A controller
	 * found only by broadcast is kept but polling goes on; the first unicast reply ends it. With
	 * no reply in any round, null is returned.
	 */
	public PSController poll(String serial, Vector<String> addrs, String hostname) {
		// advanced polling
		Vector<String> poll_addrs = addrs;
		PSController ctrl = null;

		for (int i = 0; i < POLL_MAX; i++) {
			Vector<String> pollAddrs = new Vector<String>();
			pollAddrs.addAll(poll_addrs);

			// Only odd rounds enlarge the address list; even rounds use a fresh copy of the given
			// addresses.
			switch (i % POLL_BY_HOSTNAME_INTERVAL) {
				case 1:
					// every second round also poll the addresses the hostname resolves to
					if (hostname != null) {
						try {
							for (InetAddress ia : InetAddress.getAllByName(hostname)) {
								if (ia instanceof Inet4Address || ia instanceof Inet6Address) {
									// InetAddress.toString gives "hostname/address", so the part
									// after the slash is the numeric address; duplicates are not
									// added twice.
									String[] pa = ia.toString().split("/");
									if (pa != null && pa.length >= 2) {
										String addr = pa[1];
										if (!pollAddrs.contains(addr)) {
											pollAddrs.add(addr);
										}
									}
								}
							}
						} catch (UnknownHostException ex) {
						}
					}
					break;
				default:
					break;
			}

			// wait before the first round
			if (i == 0) {
				// An interrupted sleep is swallowed and the first round runs at once.
				try {
					Thread.sleep(FIRSTWAIT_POLL);
				} catch (InterruptedException ex) {
				}
			}

			PSControllerInfo ci = new PSControllerInfo(serial, pollAddrs);
			Vector<PSControllerInfo> v = new Vector<PSControllerInfo>(1);
			v.add(ci);
			search(v);
			PSController ret = ci.getController();
			if (ret != null) {
				ctrl = ret;
				if (!ret.fromBcast())
					break;
			}
		}

		return ctrl;
	}

	/**
	 * Sets a controller's IPv4 address, netmask and gateway. A controller that answers by unicast
	 * gets a normal cid command with the given password. Otherwise the command is broadcast with a
	 * cid computed from a hash of the new parameters, since no one-time ID can be requested. Only
	 * a reply with rc OK, or no reply at all, returns true.
	 */
	public boolean ipSetup(String serial, byte[] pw, String addr, String netmask, String gateway) {
		// Runs before the lock is taken; search takes lockObj itself.
		PSController ctrl = searchBySerial(serial);

		synchronized (lockObj) {

			String cid = null;
			byte[] hash = null;
			try {
				// Normalises the three addresses; PSController.ipv4Trim may throw
				// UnknownHostException for text it cannot accept.
				String ip = PSController.ipv4Trim(addr);
				String mask = PSController.ipv4Trim(netmask);
				String gw = PSController.ipv4Trim(gateway);
				String cmd = new String(IP_CMD + SEP + serial + SEP +
					STATUS_IPV4_ADDR + PARAM_SEP + ip + SEP +
					STATUS_IPV4_NETMASK + PARAM_SEP + mask + SEP +
					STATUS_IPV4_GATEWAY + PARAM_SEP + gw);

				// A controller that answered only by broadcast or not at all goes to the broadcast
				// path below.
				if (ctrl != null && !ctrl.fromBcast()) {
					CidRc cidrc = doCidCmd(ctrl, pw, cmd);
					return cidrc != null && cidrc.cidrc == CID_RC.OK;
				}

				// no unicast reply: broadcast with a CID derived from the new ip parameters
				hash = getHash(new String(ip + mask + gw + 'I' + 'P' + 'S' + 'C').toCharArray());
				cid = getCID(hash, pw, serial);

				// A null address makes start create the broadcast helper, so the command goes out
				// as a broadcast.
				sendSingleCmd(null, cmd + SEP + CID_S + PARAM_SEP + cid);

				DatagramPacket dp;
				// Replies from other controllers or for other commands are skipped; the first
				// matching one decides the result.
				while ((dp = getResult()) != null) {
					Vector<String> replyParams = argParse(dp);
					if (isPSReply(replyParams, serial, cmd)) {
						return isPSReplyOK(replyParams);
					}
				}
				// no reply counts as success
				return true;
			} catch (InterruptedException ex) {
			} catch (PSControllerConfigException ex) {
				System.err.println("error while sending ip parameter to " + serial + " : " + ex.getMessage() + " (" + ex.getClass().getName() + ")");
			} finally {
				// Clears the hash bytes and closes the datagram helper on every exit, including
				// the early returns.
				PSTool.arrayclear(hash);
				finish();
			}

		}

		return false;
	}

	/**
	 * Reads the whole file and asks XMLConf for the settings mask it contains; a read error gives
	 * 0.
	 */
	public int getControllerSettingsMask(File file) {
		int mask = 0;
		XMLConf xmlConf = null;

		try (FileInputStream fin = new FileInputStream(file)) {
			xmlConf = new XMLConf();
			byte[] buf = new byte[BUF_SIZE];
			ByteArrayOutputStream bo = new ByteArrayOutputStream(BUF_SIZE);
			int len;
			while ((len = fin.read(buf)) > 0) bo.write(buf, 0, len);
			mask = xmlConf.getControllerSettingsMask(new ByteArrayInputStream(bo.toByteArray()));
		} catch (IOException ex) {
			mask = 0;
		}

		return mask;
	}

	/**
	 * Applies the settings selected by settingsMask from the file to the head unit; false on a
	 * read error or when XMLConf reports failure.
	 */
	public boolean loadControllerSettings (PSHeadUnit headunit, File file, int settingsMask) {
		boolean ret = false;
		XMLConf xmlConf = null;

		try (FileInputStream fin = new FileInputStream(file)) {
			xmlConf = new XMLConf();
			byte[] buf = new byte[BUF_SIZE];
			ByteArrayOutputStream bo = new ByteArrayOutputStream(BUF_SIZE);
			int len;
			while ((len = fin.read(buf)) > 0) bo.write(buf, 0, len);
			ret = xmlConf.loadControllerSettings(headunit, new ByteArrayInputStream(bo.toByteArray()), settingsMask);
		} catch (IOException ex) {
		}

		return ret;
	}

	/**
	 * Writes the head unit's settings selected by settingsMask to the file, replacing its
	 * contents; false on an I/O error.
	 */
	public boolean saveControllerSettings (PSHeadUnit headunit, File file, int settingsMask) {
		boolean ret = false;
		XMLConf xmlConf = null;

		try {
			xmlConf = new XMLConf();
			ByteArrayOutputStream bo = xmlConf.saveControllerSettings(headunit, settingsMask);
			try (FileOutputStream fout = new FileOutputStream(file)) {
				fout.write(bo.toByteArray());
			}
			ret = true;
		} catch (IOException ex) {
		}

		return ret;
	}

	/**
	 * Parses the stored controller list from the file; null on a read error.
	 */
	public Vector<PSControllerInfo> loadPersistentControllerList(File file) {
		Vector<PSControllerInfo> ret = null;
		XMLConf xmlConf = null;

		try (FileInputStream fin = new FileInputStream(file)) {
			xmlConf = new XMLConf();
			byte[] buf = new byte[BUF_SIZE];
			ByteArrayOutputStream bo = new ByteArrayOutputStream(BUF_SIZE);
			int len;
			while ((len = fin.read(buf)) > 0) bo.write(buf, 0, len);
			ret = xmlConf.loadPersistentControllerList(new ByteArrayInputStream(bo.toByteArray()));
		} catch (IOException ex) {
			ret = null;
		}

		return ret;
	}

	/**
	 * Writes the controller list in XMLConf form to the file; false on an I/O error.
	 */
	public boolean savePersistentControllerList(Vector<PSController> ctrlslist, File file) {
		boolean ret = false;
		XMLConf xmlConf = null;

		try {
			xmlConf = new XMLConf();
			ByteArrayOutputStream bo = xmlConf.savePersistentControllerList(ctrlslist);
			try (FileOutputStream fout = new FileOutputStream(file)) {
				fout.write(bo.toByteArray());
			}
			ret = true;
		} catch (IOException ex) {
		}

		return ret;
	}

	/**
	 * Uploads each zip entry in turn under the entry's name, reading each fully into memory first.
	 * The first failing entry ends the loop and returns false, and entries already sent stay on
	 * the controller. name is kept outside the loop so the error message can name the failing
	 * entry.
	 */
	public boolean fwUpdate(PSController ctrl, File file) {
		boolean ret = false;

		String name = null;
		try (ZipFile zip = new ZipFile(file)) {
			Enumeration<?> entries = zip.entries();
			byte[] buf = new byte[BUF_SIZE];
			while(entries.hasMoreElements()) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream(BUF_SIZE);
				ZipEntry entry = (ZipEntry)entries.nextElement();
				name = entry.getName();
				BufferedInputStream bis = new BufferedInputStream(zip.getInputStream(entry));
				int read;
				while ((read = bis.read(buf)) > 0) {
					bo.write(buf, 0, read);
				}
				cSend(ctrl, name, bo.toByteArray());
			}
			ret = true;
		} catch (InterruptedException ex) {
		} catch (IOException ex) {
			System.err.println("error reading zip file " + file.getName() + " : " + ex.getMessage() + " (" + ex.getClass().getName() + ")");
		} catch (PSControllerConfigWriteException ex) {
			System.err.println("error writing " + name + " on " + ctrl.getHostname() + " : " + ex.getMessage() + " (" + ex.getClass().getName() + ")");
		} catch (PSControllerConfigException ex) {
			System.err.println("error writing " + name + " on " + ctrl.getHostname() + " : " + ex.getMessage() + " (" + ex.getClass().getName() + ")");
		}

		return ret;
	}

	public static enum ENROLL_STATE { ENROLL_GUIDE_MSG, ENROLL_OK, ENROLL_TIMEDOUT, ENROLL_CANCELLED, ENROLL_CONNECT_FAILED }

	/**
	 * The three constructors match the three reply kinds: a status alone, a finished template, or
	 * a guide message. A guide_msg of -1 and a char of 0xffff mark fields that do not apply.
	 */
	public class EnrollResult {
		public final ENROLL_STATE state;
		public final int guide_msg;
		public final char template_version;
		public final char guide_mode;
		public final Long quality;
		public final byte[] template;
		public final byte[] sample;
		public final String timestamp;
		public EnrollResult(ENROLL_STATE state) {
			this.state = state;
			guide_msg = -1;
			this.template_version = 0xffff;
			this.guide_mode = 0xffff;
			quality = null;
			template = null;
			sample = null;
			timestamp = null;
		}
		/**
		 * For a finished template the timestamp comes from an in-memory PSDb's getNow; if that
		 * throws, the stack trace is printed and the timestamp stays null.
		 */
		EnrollResult(ENROLL_STATE state, char template_version, char guide_mode, Long quality, byte[] template, byte[] sample) {
			this.state = state;
			guide_msg = -1;
			this.template_version = template_version;
			this.guide_mode = guide_mode;
			this.quality = (quality == null ? null : new Long(quality.longValue()));;
			this.template = template;
			this.sample = sample;
			String now = null;
			try {
				PSDb db = new PSDb();
				db.openInMemory();
				now = db.getNow();
				db.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			this.timestamp = now;
		}
		EnrollResult(ENROLL_STATE state, int guide_msg) {
			this.state = state;
			this.guide_msg = guide_msg;
			this.template_version = 0xffff;
			this.guide_mode = 0xffff;
			quality = null;
			template = null;
			sample = null;
			timestamp = null;
		}
	}

	/**
	 * One TCP session to a reader. sb keeps an unfinished trailing message from one enroll or
	 * addCard call to the next; skt is not final so endEnroll can clear it.
	 */
	public class EnrollConn {
		protected Socket skt;
		protected final BufferedInputStream in;
		protected final BufferedOutputStream out;
		protected final StringBuffer sb = new StringBuffer();
		EnrollConn(Socket skt, BufferedInputStream in, BufferedOutputStream out) {
			this.skt = skt;
			this.in = in;
			this.out = out;
		}
	}

	/**
	 * Opens the reader's TCP port and sends a start command with the snapshot flag, the guide
	 * flag, a constant 1 and the timeout in seconds, closed by "**" and a carriage return. For
	 * reader "1" the port is 3201. A socket or I/O failure closes the socket and returns null; a
	 * reader number that is not numeric throws NumberFormatException to the caller.
	 */
	public EnrollConn startEnroll(PSHeadUnit reader, boolean snapshot, boolean guide) {
		String cmd = ENROLL_START + ENROLL_PARAM_SEP + (snapshot ? "1" : "0") +
					ENROLL_PARAM_SEP + (guide ? "1" : "0") +
					ENROLL_PARAM_SEP + "1" +
					ENROLL_PARAM_SEP + ENROLL_TIMEOUT / 1000 + ENROLL_REPLY_END + S_ENROLL_SEP;

		byte[] msgBytes = null;

		Socket skt = null;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		EnrollConn enrconn = null;

		try {
			msgBytes = cmd.getBytes(PS_PLAIN);

			skt = new Socket(reader.getController().getAddr(), ENROLL_PORT_BASE + Integer.parseInt(reader.getReaderNo()));
			skt.setTcpNoDelay(true);

			in = new BufferedInputStream(skt.getInputStream());
			out = new BufferedOutputStream(skt.getOutputStream());

			// Reads on this socket time out after 120 seconds, which enroll turns into a null
			// result.
			skt.setSoTimeout(ENROLL_TIMEOUT);

			out.write(msgBytes);
			out.flush();

			enrconn = new EnrollConn(skt, in, out);
		} catch (SocketException ex) {
			try {
				if (skt != null) skt.close();
			} catch (IOException ex2) {
			}
		} catch (IOException ex) {
			try {
				if (skt != null) skt.close();
			} catch (IOException ex2) {
			}
		}

		return enrconn;
	}

	/**
	 * Reads one chunk at a time, parses every complete message in the buffered text, and returns
	 * once at least one result has been collected, so one call may return several. Sample replies
	 * only fill the image buffer and produce no result, so reading continues after them. End of
	 * stream returns the results so far, or null if there are none; any malformed reply, timeout
	 * or parse error also returns null.
	 */
	public List<EnrollResult> enroll(EnrollConn enrconn) {
		List<EnrollResult> l = new LinkedList<EnrollResult>();
		String[] s = null;

		try {
			int size = 0;
			byte[] arr = new byte[ENROLL_BUF_SIZE];
			boolean more = false;
			while (true) {
				size = enrconn.in.read(arr);
				if (size == -1) {
					if (l.isEmpty())
						l = null;
					return l;
				}
				// A zero-length read adds nothing, so the loop reads again.
				if (size == 0) continue;
				// When the chunk does not end with a carriage return, the last piece after
				// splitting is an unfinished message and must wait for more data.
				more = (arr[size - 1] != B_ENROLL_SEP);
				enrconn.sb.append(new String(arr, 0, size, PS_PLAIN));
				// String.split drops trailing empty pieces, so text ending in a carriage return
				// yields only complete messages.
				s = enrconn.sb.toString().split(S_ENROLL_SEP);
				int t = more ? s.length - 1 : s.length;
				for (int i = 0; i < t; i++) {
					String[] a = s[i].split(ENROLL_PARAM_SEP);
					int alen = a.length;
					// Every message needs a known reply prefix, at least two ';' fields and a last
					// field ending in "**".
					if (a.length < 2 ||
						!(a[0].startsWith(ENROLL_REPLY_START) || a[0].startsWith(ENROLL_SAMPLE_REPLY_START)) ||
						!a[alen-1].endsWith(ENROLL_REPLY_END))
						throw new SocketException("invalid reply from controller");
					if (a[0].startsWith(ENROLL_REPLY_START)) {
						a[alen-1] = a[alen-1].split(ENROLL_REPLY_END_REGEX)[0];
						if (a[1].equals(ENROLL_REPLY_OK)) {
							// An OK reply carries prefix, "OK", template version, mode, quality,
							// template length and hex template, seven fields in all.
							if (a.length < 7) throw new SocketException("invalid reply from controller");
							char tver = a[2].charAt(0);
							char mode = a[3].charAt(0);
							Long quality = Long.valueOf(a[4]);
							int tsize = Integer.parseInt(a[5]);
							// The declared length counts hex characters, so a template of 512
							// bytes arrives as 1024 characters with a length field of 1024.
							if (tsize != a[6].length()) throw new SocketException("invalid reply from controller");
							byte[] tmplt = Hex2Bytes(a[6].getBytes(PS_PLAIN));
							// Attaches the sample assembled from the preceding sample replies,
							// decoded from hex, then clears it so the next result does not reuse
							// it.
							l.add(new EnrollResult(ENROLL_STATE.ENROLL_OK, tver, mode, quality, tmplt, Hex2Bytes(sample)));
							sample = null;
						} else if (a[1].equals(ENROLL_REPLY_TIMEDOUT)) {
							l.add(new EnrollResult(ENROLL_STATE.ENROLL_TIMEDOUT));
						} else if (a[1].equals(ENROLL_REPLY_CANCELLED)) {
							l.add(new EnrollResult(ENROLL_STATE.ENROLL_CANCELLED));
						} else {
							// Any other status is a guide message number in hex, so "1A" gives 26;
							// text that is not hex throws and ends the call with null.
							l.add(new EnrollResult(ENROLL_STATE.ENROLL_GUIDE_MSG, Integer.parseInt(a[1], 16)));
						}
					} else if (a[0].startsWith(ENROLL_SAMPLE_REPLY_START)) {
						a[alen-1] = a[alen-1].split(ENROLL_REPLY_END_REGEX)[0];
						// Sample replies have a chunk counter and a size; counter 0 is the header
						// with the total size, width and height, and later counters are data
						// chunks.
						Long cnt  = Long.valueOf(a[1]);
						if (a.length < 3) throw new SocketException("invalid reply from controller");
						Integer size_cnt = Integer.valueOf(a[2]);
						// The header starts a new image; width and height must parse as numbers
						// but are not used further.
						if (cnt == 0L) {
							if (a.length < 5) throw new SocketException("invalid reply from controller");
							Integer width = Integer.valueOf(a[3]);
							Integer height = Integer.valueOf(a[4]);
							if (size_cnt < 0) {
								bmpBuf = null;
								throw new SocketException("invalid reply from controller");
							}
							bmpSize = size_cnt;
							// The first allocation is capped at ENROLL_BUF_SIZE and grows as
							// chunks arrive, so a huge declared size alone does not allocate it
							// all.
							bmpBuf = new byte[Math.min(size_cnt, ENROLL_BUF_SIZE)];
							bmpOff = 0;
							bmpCurIdx = 0;
						} else if (cnt == ++bmpCurIdx) {
							if (a.length < 4) throw new SocketException("invalid reply from controller");
							if (size_cnt != a[3].length()) throw new SocketException("invalid reply from controller");
							// A chunk that would pass the declared total, or one with no header
							// before it, drops the buffer and fails the reply.
							if (bmpBuf == null || (bmpOff + size_cnt) > bmpSize) {
								bmpBuf = null;
								throw new SocketException("invalid reply from controller");
							} else {
								int needed = bmpOff + size_cnt;
								if (needed > bmpBuf.length) {
									// Doubles the buffer, capped at the declared total. With a
									// total of 40000, a first chunk of 20000 grows 16384 to 32768,
									// and a second of 20000 grows it to 40000, where it is full.
									int grown = (int) Math.min((long) bmpSize, (long) bmpBuf.length * 2);
									bmpBuf = Arrays.copyOf(bmpBuf, Math.max(needed, grown));
								}
								System.arraycopy(a[3].getBytes(), 0, bmpBuf, bmpOff, size_cnt);
								bmpOff += size_cnt;
							}
						} else {
							bmpBuf = null;
							throw new SocketException("invalid reply from controller");
						}
						// Once the declared total has arrived, the image becomes the pending
						// sample, trimmed only if the buffer ended up larger.
						if (bmpBuf != null && bmpOff == bmpSize) {
							sample = (bmpOff == bmpBuf.length) ? bmpBuf : Arrays.copyOf(bmpBuf, bmpOff);
							bmpBuf = null;
						}
					}
				}
				// Keeps only the unfinished trailing message for the next read or call.
				enrconn.sb.setLength(0);
				if (more) {
					enrconn.sb.append(s[t]);
				}
				if (l.size() != 0)
					return l;
			}
		} catch (SocketTimeoutException ex) {
			l = null;
		} catch (SocketException ex) {
			// A socket already closed, for example by endEnroll, ends the session with null and no
			// stack trace.
			l = null;
			if (enrconn.skt != null && !enrconn.skt.isClosed())
				ex.printStackTrace();
		} catch (Exception ex) {
			l = null;
			ex.printStackTrace();
		}

		return l;
	}

	/**
	 * Closing the socket ends a blocking read in enroll or addCard with a SocketException, and
	 * clearing skt keeps the print in their handlers quiet.
	 */
	public void endEnroll(EnrollConn enrconn) {

		try {
			if (enrconn != null && enrconn.skt != null) {
				enrconn.skt.close();
				enrconn.skt = null;
			}
		} catch (IOException ex) {
		}

	}

	public static enum ADDCARD_STATE { ADDCARD_GUIDE_MSG, ADDCARD_OK, ADDCARD_TIMEDOUT, ADDCARD_CANCELLED, ADDCARD_CONNECT_FAILED }

	/**
	 * Result of one add-card reply: a status alone, a card number with client and time ID, or a
	 * guide message number.
	 */
	public class AddCardResult {
		public final ADDCARD_STATE state;
		public final int guide_msg;
		public final String cardno;
		public final String client;
		public final String timeid;
		public AddCardResult(ADDCARD_STATE state) {
			this.state = state;
			guide_msg = -1;
			this.cardno = null;
			this.client = null;
			this.timeid = null;
		}
		AddCardResult(ADDCARD_STATE state, String cardno, String client, String timeid) {
			this.state = state;
			guide_msg = -1;
			this.cardno = cardno;
			this.client = client;
			this.timeid = timeid;
		}
		AddCardResult(ADDCARD_STATE state, int guide_msg) {
			this.state = state;
			this.guide_msg = guide_msg;
			this.cardno = null;
			this.client = null;
			this.timeid = null;
		}
	}

	/**
	 * Same connection setup as startEnroll, but the start command carries only a constant 1 and
	 * the timeout in seconds.
	 */
	public EnrollConn startAddCard(PSHeadUnit reader) {
		String cmd = ADDCARD_START + ENROLL_PARAM_SEP + "1" +
					ENROLL_PARAM_SEP + ENROLL_TIMEOUT / 1000 + ENROLL_REPLY_END + S_ENROLL_SEP;

		byte[] msgBytes = null;

		Socket skt = null;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		EnrollConn enrconn = null;

		try {
			msgBytes = cmd.getBytes(PS_PLAIN);

			skt = new Socket(reader.getController().getAddr(), ENROLL_PORT_BASE + Integer.parseInt(reader.getReaderNo()));
			skt.setTcpNoDelay(true);

			in = new BufferedInputStream(skt.getInputStream());
			out = new BufferedOutputStream(skt.getOutputStream());

			skt.setSoTimeout(ENROLL_TIMEOUT);

			out.write(msgBytes);
			out.flush();

			enrconn = new EnrollConn(skt, in, out);
		} catch (SocketException ex) {
			try {
				if (skt != null) skt.close();
			} catch (IOException ex2) {
			}
		} catch (IOException ex) {
			try {
				if (skt != null) skt.close();
			} catch (IOException ex2) {
			}
		}

		return enrconn;
	}

	/**
	 * Uses the same framing and buffering as enroll, but accepts only the add-card reply prefix.
	 * An OK reply needs five fields: prefix, "OK", card number, client and time ID. Unlike enroll,
	 * end of stream with nothing collected returns an empty list, not null.
	 */
	public List<AddCardResult> addCard(EnrollConn enrconn) {
		List<AddCardResult> l = new LinkedList<AddCardResult>();
		String[] s = null;

		try {
			int size = 0;
			byte[] arr = new byte[ENROLL_BUF_SIZE];
			boolean more = false;
			while (true) {
				size = enrconn.in.read(arr);
				if (size == -1) {
					break;
				}
				if (size == 0) continue;
				more = (arr[size - 1] != B_ENROLL_SEP);
				enrconn.sb.append(new String(arr, 0, size, PS_PLAIN));
				s = enrconn.sb.toString().split(S_ENROLL_SEP);
				int t = more ? s.length - 1 : s.length;
				for (int i = 0; i < t; i++) {
					String[] a = s[i].split(ENROLL_PARAM_SEP);
					int alen = a.length;
					if (a.length < 2 ||
						!a[0].startsWith(ADDCARD_REPLY_START) ||
						!a[alen-1].endsWith(ENROLL_REPLY_END))
						throw new SocketException("invalid reply from controller");
					a[alen-1] = a[alen-1].split(ENROLL_REPLY_END_REGEX)[0];
					if (a[1].equals(ENROLL_REPLY_OK)) {
						if (a.length < 5) throw new SocketException("invalid reply from controller");
						String cardno = a[2];
						String client = a[3];
						String timeid = a[4];
						l.add(new AddCardResult(ADDCARD_STATE.ADDCARD_OK, cardno, client, timeid));
					} else if (a[1].equals(ENROLL_REPLY_TIMEDOUT)) {
						l.add(new AddCardResult(ADDCARD_STATE.ADDCARD_TIMEDOUT));
					} else if (a[1].equals(ENROLL_REPLY_CANCELLED)) {
						l.add(new AddCardResult(ADDCARD_STATE.ADDCARD_CANCELLED));
					} else {
						// Other statuses are parsed as hex guide message numbers; text that is not
						// hex gives a null result.
						l.add(new AddCardResult(ADDCARD_STATE.ADDCARD_GUIDE_MSG, Integer.parseInt(a[1], 16)));
					}
				}
				enrconn.sb.setLength(0);
				if (more) {
					enrconn.sb.append(s[t]);
				}
				if (l.size() != 0)
					break;
			}
		} catch (SocketTimeoutException ex) {
			l = null;
		} catch (SocketException ex) {
			l = null;
			if (enrconn.skt != null && !enrconn.skt.isClosed())
				ex.printStackTrace();
		} catch (Exception ex) {
			l = null;
			ex.printStackTrace();
		}

		return l;
	}

	/**
	 * Every transfer first runs a one-time ID exchange to build a new cid, which prefixes the
	 * remote name. The secure variant is used when the controller supports it, with its IPv6,
	 * large-transfer and encryption flags passed on.
	 */
	private byte[] cRecv(PSController ctrl, String file) throws PSControllerConfigReadException, PSControllerConfigException, InterruptedException {
		byte[] buffer = null;

		String cid = getCID(ctrl);
		String addr = ctrl.getAddr();
		String tftpFile = getTftpFile(cid, file);

		if (ctrl.supportsStftp())
			buffer = stftpRecv(ctrl.doIpv6(), ctrl.supportsLargeStftp(), ctrl.supportsEncryptStftp(), addr, tftpFile);
		else
			buffer = tftpRecv(addr, tftpFile);

		return buffer;
	}

	/**
	 * Mirror of cRecv for uploads, with the same cid prefix and the same choice between the secure
	 * and the plain transfer.
	 */
	private void cSend(PSController ctrl, String file, byte[] buffer) throws PSControllerConfigWriteException, PSControllerConfigException, InterruptedException {
		String cid = getCID(ctrl);
		String addr = ctrl.getAddr();
		String tftpFile = getTftpFile(cid, file);

		if (ctrl.supportsStftp())
			stftpSend(ctrl.doIpv6(), ctrl.supportsLargeStftp(), ctrl.supportsEncryptStftp(), addr, tftpFile, buffer);
		else
			tftpSend(addr, tftpFile, buffer);
	}

	/**
	 * Returns null after an interruption or a logged communication failure, timeouts included.
	 */
	private Vector<String> doInfoCmd(PSController ctrl, String cmd, boolean hold) {
		Vector<String> ret = null;

		try {
			ret = _doInfoCmd(ctrl, cmd, hold);
		} catch (InterruptedException ex) {
		} catch (PSControllerConfigException ex) {
			System.err.println("communication error with " + ctrl.getHostname() + " : " + ex.getMessage() + " (" + ex.getClass().getName() + ")");
		}

		return ret;
	}

	/**
	 * Holds lockObj for the whole exchange. Each round makes a new unicast helper, sends the
	 * command and drains replies; the first reply matching serial and command decides the result,
	 * giving the parameters if rc is OK and null otherwise. After all rounds fail, a timeout
	 * exception is thrown.
	 */
	private Vector<String> _doInfoCmd(PSController ctrl, String cmd, boolean hold) throws PSControllerConfigException, InterruptedException {
		Vector<String> ret = null;

		synchronized (lockObj) {

			int count = hold ? MAX_TRY : 1;
			try {
				for (int i = 0; i < count; i++) {
					String addr = ctrl.getAddr();
					String serial = ctrl.getSerial();
					// start runs again in each round, so replies to an earlier round's send are
					// not seen in a later one.
					sendSingleCmd(addr, cmd);

					DatagramPacket dp;
					while ((dp = getResult()) != null) {
						Vector<String> replyParams = argParse(dp);
						if (isPSReply(replyParams, serial, cmd)) {
							ret = isPSReplyOK(replyParams) ? replyParams : null;
							return ret;
						}
					}
				}
				if (count > 0)
					throw new PSControllerConfigException("command timed out");
			} finally {
				finish();
			}

		}

		return ret;
	}

	/**
	 * True only when the cid command's reply has rc OK.
	 */
	private boolean bDoCidCmd(PSController ctrl, String cmd) {
		boolean ret = false;

		CidRc cidrc = doCidCmd(ctrl, cmd);

		if (cidrc != null && cidrc.cidrc == CID_RC.OK)
			return true;

		return ret;
	}

	/**
	 * Uses the password stored in the controller; ipSetup calls the three-argument form with its
	 * own password.
	 */
	private CidRc doCidCmd(PSController ctrl, String cmd) {
		CidRc cidrc = null;

		byte[] pw = ctrl.getPw();
		cidrc = doCidCmd(ctrl, pw, cmd);

		return cidrc;
	}

	/**
	 * getCID runs its own one-time ID exchange under the lock before the command's exchange, so
	 * each cid command takes two request/reply round trips.
	 */
	private CidRc doCidCmd(PSController ctrl, byte[] pw, String cmd) {
		CidRc cidrc = null;

		try {
			String cid = getCID(ctrl, pw);
			cidrc = _doCidCmd(ctrl, cid, cmd);
		} catch (InterruptedException ex) {
		} catch (PSControllerConfigException ex) {
			System.err.println("communication error with " + ctrl.getHostname() + " : " + ex.getMessage() + " (" + ex.getClass().getName() + ")");
		}

		return cidrc;
	}

	/**
	 * Sends the command with a cid parameter appended up to MAX_TRY times. The reply is matched
	 * against the command without the cid, since only the first field is compared. rc OK keeps the
	 * reply parameters, "permission denied" and any other rc end at once, and a timeout after
	 * every round throws.
	 */
	private CidRc _doCidCmd(PSController ctrl, String cid, String cmd) throws PSControllerConfigException, InterruptedException {
		CidRc cidrc = null;

		synchronized (lockObj) {

			int count = MAX_TRY;
			try {
				for (int i = 0; i < count; i++) {
					String addr = ctrl.getAddr();
					String serial = ctrl.getSerial();
					sendSingleCmd(addr, cmd + SEP + CID_S + PARAM_SEP + cid);

					DatagramPacket dp;
					while ((dp = getResult()) != null) {
						Vector<String> replyParams = argParse(dp);
						if (isPSReply(replyParams, serial, cmd)) {
							if (isPSReplyOK(replyParams)) {
								return new CidRc(CID_RC.OK, replyParams);
							} else if (isPSReplyPermissionDenied(replyParams)) {
								return new CidRc(CID_RC.PERMISSION_DENIED);
							}
							return new CidRc(CID_RC.FAILED);
						}
					}
				}
				if (count > 0)
					throw new PSControllerConfigException("command timed out");
			} finally {
				finish();
			}

		}

		return cidrc;
	}

	private String getCID(PSController ctrl) throws PSControllerConfigException, InterruptedException {
		byte[] pw = ctrl.getPw();

		return getCID(ctrl, pw);
	}

	private String getCID(PSController ctrl, byte[] pw) throws PSControllerConfigException, InterruptedException {
		byte[] onetimeid = getOnetimeID(ctrl);
		String serial = ctrl.getSerial();

		return getCID(onetimeid, pw, serial);
	}

	/**
	 * The native code combines one-time ID, password and serial; its bytes are hex-encoded into
	 * the cid text, and a null encoding throws.
	 */
	private String getCID(byte[] onetimeid, byte[] pw, String serial) throws PSControllerConfigException {

		byte[] bytes = null;

		try {
			bytes = _getCID(onetimeid, pw, serial);
			byte[] abytes = Bytes2Hex(bytes);
			if (abytes == null) throw new PSControllerConfigException("getCID failed");
			return new String(abytes, PS_PLAIN);
		} catch (UnsupportedEncodingException ex) {
			throw new PSControllerConfigException("getCID failed");
		}

	}

	/**
	 * Empties replyList and creates the broadcast or unicast helper that fills it; an I/O failure
	 * becomes a PSControllerConfigException.
	 */
	private synchronized void start(boolean bcast) throws PSControllerConfigException {
		replyList.clear();
		try {
			if (bcast)
				asyncDatagram = new UdpBroadcast(replyList);
			else
				asyncDatagram = new AsyncDatagramSocket(replyList);
		} catch (IOException ex) {
			throw new PSControllerConfigException(ex.getMessage());
		}
	}

	/**
	 * A null address means the command will be broadcast.
	 */
	private void start(String addr) throws PSControllerConfigException {
		start(addr == null);
	}

	private void sendSingleCmd(String addr, String cmd) throws PSControllerConfigException {
		start(addr);
		sendCmd(addr, cmd, CONF_TIMEOUT);
	}

	private void sendCmd(String addr, String cmd, int timeout) throws PSControllerConfigException {

		try {
			InetAddress ia = null;
			// The packet itself has no address; the target goes separately to the helper, and null
			// there means broadcast.
			if (addr != null) ia = InetAddress.getByName(addr);
			byte[] cmdBytes = cmd.getBytes(PS_PLAIN);
			DatagramPacket dp = new DatagramPacket(cmdBytes, cmdBytes.length, null, CONF_PORT_DST);

			if (asyncDatagram != null)
				asyncDatagram.send(CONF_PORT_SRC, dp, ia, timeout);
		} catch (UnsupportedEncodingException ex) {
			throw new PSControllerConfigException("sendCmd failed");
		} catch (IOException ex) {
			throw new PSControllerConfigException("sendCmd failed");
		}

	}

	private DatagramPacket getResult() throws PSControllerConfigException, InterruptedException {
		return getResult(false);
	}

	/**
	 * Waits for replies only when none are queued and skip_wait is false, then pops the oldest;
	 * null means no reply arrived in time.
	 */
	private DatagramPacket getResult(boolean skip_wait) throws PSControllerConfigException, InterruptedException {

		DatagramPacket dp = null;

		if (!skip_wait && asyncDatagram != null && replyList.isEmpty())
			asyncDatagram.waitReplies();

		// Message from thread, synchronize list
		synchronized(replyList) {
			// The helper adds to the list from another thread, so popping happens under the list's
			// monitor.
			if (!replyList.isEmpty())
				dp = replyList.pop();
		}

		return dp;
	}

	/**
	 * Closes and drops the current helper and discards replies not yet read.
	 */
	private final void finish() {
		if (asyncDatagram != null) {
			asyncDatagram.close();
			asyncDatagram = null;
		}
		replyList.clear();
	}

	/**
	 * Splits the packet's data array into NUL-terminated fields decoded as UTF-8. Empty fields are
	 * skipped, and text after the last NUL is dropped, so "a\0\0b\0c" gives ["a", "b"]. A null
	 * packet gives an empty vector.
	 */
	static Vector<String> argParse(DatagramPacket dp) {
		Vector<String> params = new Vector<String>();
		if (dp == null) return params;

		int offset = 0;
		byte[] buffer = dp.getData();
		for (int i = 0; i < buffer.length; i++) {
			if (buffer[i] == SEP) {
				if (i > offset) {
					try {
						params.add(new String(buffer, offset, i - offset, PS_UTF));
					} catch (UnsupportedEncodingException ex) {
					}
				}
				offset = i + 1;
			}
		}

		return params;
	}

	/**
	 * Prefixes the remote name with the cid in brackets, so cid "X" and "/intus/ps-conf.xml" give
	 * "[X]/intus/ps-conf.xml"; with no cid the name is used unchanged.
	 */
	private static String getTftpFile(String cid, String file) {
		if (cid == null) return file;
		return "[" + cid + "]" + file;
	}

	/**
	 * One entry with a serial broadcasts an echo and also unicasts it to any addresses. One entry
	 * with only addresses is unicast only and stops at the first unicast reply. One empty entry
	 * broadcasts echo-all with the short timeout. Several entries are each broadcast, and entries
	 * with a serial also go to their addresses. A null or empty input returns null rather than an
	 * empty vector.
	 */
	public Vector<PSController> search(Vector<PSControllerInfo> controllerInfo) {
		Vector<PSController> ret = new Vector<PSController>();

		if (controllerInfo == null || controllerInfo.isEmpty())
			return null;

		// convenience for single controller search
		boolean is_bulk = controllerInfo.size() != 1;
		PSControllerInfo single_ctrlinfo = !is_bulk ? controllerInfo.get(0) : null;
		// serial number
		String serial = !is_bulk ? single_ctrlinfo.serial : null;
		// address
		Vector<String> addrs = !is_bulk ? single_ctrlinfo.addrs : null;
		// identify broadcast
		boolean do_bcast = is_bulk || serial != null || addrs == null;
		// search by address only: stop at the first unicast reply
		boolean fill_broadcast = !is_bulk && serial == null && addrs != null;
		// plain scan for any controller
		boolean one_reply = !is_bulk && serial == null && addrs == null;
		// set default timeout
		int timeout = one_reply ? BROADCAST_TIMEOUT : CONF_TIMEOUT;

		synchronized (lockObj) {
			try {
				// A single broadcast-capable helper carries every command of this search and
				// collects all their replies.
				start(true);
				for (int i = 0; i < controllerInfo.size(); i++) {
					// Replies are read without waiting while commands remain to be sent, and with
					// waiting after the last one.
					boolean is_last = i == controllerInfo.size() - 1;
					try {
						PSControllerInfo ctrlinfo = controllerInfo.get(i);

						String cmd = null;
						// The echo names the entry's serial when known; otherwise any controller
						// is asked.
						if (ctrlinfo.serial != null) {
							cmd = ECHO_CMD + SEP + ctrlinfo.serial;
						} else {
							cmd = ECHO_ALL_CMD;
						}

						if (do_bcast) {
							sendCmd(null, cmd, timeout);
						}

						if (ctrlinfo.addrs != null &&
							(!is_bulk || ctrlinfo.serial != null)) {
							for (String addr : ctrlinfo.addrs) {
								sendCmd(addr, cmd, timeout);
							}
						}

						PSController e;
						// wait for replies only after the last command has been sent
						while ((e = getSearchResult(ECHO_CMD, serial, !is_last)) != null) {

							// For a single search, replies whose serial differs from the wanted
							// one are filtered out inside getSearchResult.
							boolean got_controller = true;
							PSController replaced = null;

							// a unicast reply replaces an earlier broadcast reply of the same controller
							for (PSController _ctrl : ret) {
								// Each serial is kept once: a later broadcast reply is ignored,
								// and an earlier broadcast-only entry is replaced when a unicast
								// reply comes in.
								if (e.getSerial().equals(_ctrl.getSerial())) {
									if (!_ctrl.fromBcast() || e.fromBcast()) {
										got_controller = false;
									} else {
										replaced = _ctrl;
									}
									break;
								}
							}

							if (!got_controller)
								continue;
							if (replaced != null)
								ret.remove(replaced);
							ret.add(e);

							// Search by address only: the entry takes the controller, and the loop
							// ends once the controller has answered by unicast.
							if (fill_broadcast) {
								ctrlinfo.setController(e, true);
								// controller has sent unicast reply, done
								if (!ctrlinfo.fromBroadcast())
									break;
							} else {

								// Every entry is offered the controller, and reading stops only
								// when all entries hold one from a unicast reply.
								boolean ok = true;
								for (PSControllerInfo ci : controllerInfo)
									ci.setController(e, false);
								for (PSControllerInfo ci : controllerInfo)
									if (!(ok &= ci.hasController() && !ci.fromBroadcast()))
										break;

								if (ok) {
									// all controller have unicast reply, return
									break;
								}

							}
						}
					} catch (PSControllerConfigException ex) {
						System.err.println("communication error : " + ex.getMessage() + " (" + ex.getClass().getName() + ")");
					}
				}
			} catch (InterruptedException ex) {
				// An interruption discards everything found so far, so an empty vector is
				// returned.
				ret.clear();
			} catch (PSControllerConfigException ex) {
				System.err.println("communication error : " + ex.getMessage() + " (" + ex.getClass().getName() + ")");
			} finally {
				finish();
			}
		}

		for (PSController ctrl : ret) {
			// no head-units for any other broadcasts than from PS
			String lbusdev = getParam(ctrl.getInfo(), READERDEV_S);
			if (ctrl.fromBcast() || lbusdev == null) continue;

			// Runs after the lock is released: each listed reader gets its own readerinfo exchange
			// with retries, and the reply, null on failure, becomes a new head unit.
			String[] devs = lbusdev.split(READER_ADDRS_SEP_S);
			for (String dev : devs) {
				Vector<String> readerInfo = readerinfo(ctrl, dev, true);
				PSHeadUnit unit = new PSHeadUnit(ctrl, dev, readerInfo);
				ctrl.addHeadUnit(unit);
			}
		}

		return ret;
	}

	/**
	 * Skips replies that do not match the command or serial or whose rc is not OK, and builds a
	 * controller from the first one that does; null once no reply is left.
	 */
	private PSController getSearchResult(String check_cmd, String serial, boolean skip_wait) throws PSControllerConfigException, InterruptedException {
		DatagramPacket dp;

		while ((dp = getResult(skip_wait)) != null) {
			Vector<String> replyParams = argParse(dp);
			if (!isPSReply(replyParams, serial, check_cmd)) continue;
			if (!isPSReplyOK(replyParams)) continue;

			String platform = replyParams.get(0);
			// Two of the three accepted header prefixes mark the 64-bit architecture; the
			// remaining one gives the x86 value.
			boolean is_x86_64 = platform.startsWith("INTUS x86_64PS") || platform.startsWith("INTUS x64PS");

			InetAddress ia = dp.getAddress();
			String addr = ia.getHostAddress();

			// header: six words, the quoted serial, then three words ending with the command
			String[] x = replyParams.get(0).split("'");
			// The header must split on apostrophes into exactly three parts. The third starts with
			// a space, so " host echo" splits into "", "host" and "echo", which places the
			// hostname at index 1 and the command at index 2.
			if (x == null || x.length != 3) continue;
			String[] a1 = x[0].split(" ");
			String[] a2 = x[1].split(" ");
			String[] a3 = x[2].split(" ");
			if (a1 == null || a1.length != 6 ||
					a2 == null || a2.length != 1 ||
					a3 == null || a3.length != 3)
				continue;
			// Tokens 2 to 4 of the first part are hardware version, frontend and version. The
			// second-to-last token of the third part is taken as hostname.
			String hwVersion = a1[2];
			String frontend = a1[3];
			String version = a1[4];
			String replySerial = a2[0];
			String hostname = a3[1];

			// A reply that sets bcast to TRUE is flagged as coming from a broadcast; search
			// prefers unicast replies over these.
			boolean fromBcast = isPSBcastReply(replyParams);

			boolean doIpv6 = ia instanceof Inet6Address;
			PSController ctrl = new PSController(addr, replySerial, hwVersion, frontend, version, hostname, is_x86_64 ? PSController.PS_ARCHITECTURE.PS_ARCHITECTURE_X64 : PSController.PS_ARCHITECTURE.PS_ARCHITECTURE_X86, fromBcast, doIpv6, replyParams);
			if (ctrl != null && (serial == null || serial.equals(ctrl.getSerial())))
				return ctrl;
		}

		return null;
	}

	/**
	 * Always retries up to MAX_TRY times, then requires an "otid" parameter that decodes from hex
	 * to exactly OTID_LEN bytes, otherwise it throws.
	 */
	private byte[] getOnetimeID(PSController ctrl) throws PSControllerConfigException, InterruptedException {
		byte[] otid = null;
		Vector<String> replyParams = _doInfoCmd(ctrl, ONETIMEID_CMD + SEP + ctrl.getSerial(), true);
		if (replyParams == null) throw new PSControllerConfigException("onetimeid command failed");

		String otid_s = getParam(replyParams, OTID_S);
		if (otid_s == null) throw new PSControllerConfigException("onetimeid command failed");
		byte[] ab_otid = null;

		try {
			ab_otid = Hex2Bytes(otid_s.getBytes(PS_PLAIN));
			if (ab_otid.length != OTID_LEN) throw new PSControllerConfigException("onetimeid command failed");
			otid = ab_otid;
		} catch (UnsupportedEncodingException ex) {
			throw new PSControllerConfigException("onetimeid command failed");
		} catch (NumberFormatException ex) {
			throw new PSControllerConfigException("onetimeid command failed");
		}

		return otid;
	}

	/**
	 * Returns the text between the first two quotes after the '=' of the first entry with this
	 * key: rc="OK" gives OK, while an unquoted rc=OK gives null. Later entries with the same key
	 * are never checked, and a null list gives null.
	 */
	public static String getParam(Vector<String> info, String param) {
		if (info == null) return null;
		for (String s : info) {
			String[] a = s.split(PARAM_SEP_S);
			if (a.length >= 2 && a[0].equals(param)) {
				String[] b = a[1].split("\"");
				if (b.length >= 2)
					return b[1];
				else
					return null;
			}
		}
		return null;
	}

	/**
	 * A reply matches when its header begins with one of the accepted prefixes, splits into the
	 * 6/1/3 word shape, carries the wanted serial (any serial when serial is null), and ends with
	 * the command's first field. For "settime", the serial and a time field, only "settime" is
	 * compared.
	 */
	private boolean isPSReply(Vector<String> replyParams, String serial, String cmd) {
		if (replyParams == null || cmd == null) return false;

		String[] cmds = cmd.split("" + SEP);
		if (cmds.length < 1) return false;
		if (replyParams.size() < 1) return false;
		String ctrl_str = replyParams.get(0);
		if (!ctrl_str.startsWith("INTUS PS") && !ctrl_str.startsWith("INTUS x86_64PS") && !ctrl_str.startsWith("INTUS x64PS")) return false;

		String[] x = ctrl_str.split("'");
		if (x == null || x.length != 3) return false;
		String[] a1 = x[0].split(" ");
		String[] a2 = x[1].split(" ");
		String[] a3 = x[2].split(" ");
		if (a1 == null || a1.length != 6 ||
				a2 == null || a2.length != 1 ||
				a3 == null || a3.length != 3)
			return false;

		String _serial = a2[0];
		if (serial != null) {
			if (!serial.equals(_serial)) return false;
		}

		if (!a3[2].equals(cmds[0])) return false;
		return true;
	}

	private boolean isPSReplyOK(Vector<String> replyParams) {
		return isRc(replyParams, OK_S);
	}

	private boolean isPSReplyPermissionDenied(Vector<String> replyParams) {
		return isRc(replyParams, PERMISSION_DENIED_S);
	}

	/**
	 * True only when the reply's rc value equals rc exactly, case included.
	 */
	private boolean isRc(Vector<String> replyParams, String rc) {
		if (replyParams == null) return false;
		String rc_s = getParam(replyParams, RC_S);
		if (rc_s == null) return false;
		if (rc_s.equals(rc)) return true;
		return false;
	}

	/**
	 * True only when the reply contains bcast="TRUE".
	 */
	private boolean isPSBcastReply(Vector<String> replyParams) {
		if (replyParams == null) return false;
		String bcast_s = getParam(replyParams, BCAST_S);
		if (bcast_s == null) return false;
		if (bcast_s.equals(TRUE_S)) return true;
		return false;
	}
}
