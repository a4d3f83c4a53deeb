// Stand-in for the access controller device (not part of the program); see the class comment.
package standin;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Controller stand-in (not the device): one emulated access controller with its head units. It
 * answers the program's UDP commands on its loopback address, port 57007, checks their CID,
 * serves its files to the TFTP server, and runs an enrolment server per reader.
 */
final class Controller implements ControllerFiles {

	static final int PORT = 57007;
	static final String CONF = "/intus/ps-conf.xml", LOG = "ps://./pslog", DB = "ps.db";
	private static final String HEADER = "INTUS x86_64PS V Standalone 12.25 SN '";
	private static final byte[] KEY = "standin-key-0001".getBytes(StandardCharsets.US_ASCII);
	private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private static final String NO_DATE = "00000000000000";
	private static final int REBOOT_MS = 5000;
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final java.util.logging.Logger SQLITE_LOG = java.util.logging.Logger.getLogger("com.almworks.sqlite4java");

	private final String serial;
	private final File dir;
	private final String mac;
	private InetAddress addr;
	private boolean configured;
	private DatagramSocket sock;
	private TftpServer tftp;
	private final List<EnrolServer> enrol = new ArrayList<>();

	private byte[] adminHash, dbHash;
	private byte[] conf;
	private String netmask = "255.0.0.0", gateway = "127.0.0.1", annotation, timezone, dbInterface = "1";
	private int logfileSize = 5;
	private List<Map<String, String>> slaves = new ArrayList<>();
	private final ArrayDeque<byte[]> otids = new ArrayDeque<>();
	private long clockOffset;
	private String startDate;
	private boolean silent;
	private String dbName = "", dbDate = NO_DATE;
	private int dbTemplates, dbMasters;
	private final StringBuilder log = new StringBuilder();

	Controller(String serial, InetAddress addr, byte[] adminHash, byte[] dbHash, boolean configured, File dir) throws IOException {
		this.serial = serial;
		this.addr = addr;
		this.adminHash = adminHash;
		this.dbHash = dbHash;
		this.configured = configured;
		this.dir = dir;
		Files.createDirectories(dir.toPath());
		SQLITE_LOG.setLevel(java.util.logging.Level.WARNING);
		byte[] m = sha256(serial.getBytes(StandardCharsets.UTF_8));
		mac = String.format("02:00:%02X:%02X:%02X:%02X", m[0], m[1], m[2], m[3]);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<config version=\"1\">\n  <global>\n");
		sb.append("    <ipv4>\n      <addr>").append(addr.getHostAddress()).append("</addr>\n      <netmask>").append(netmask)
			.append("</netmask>\n      <gateway>").append(gateway).append("</gateway>\n    </ipv4>\n");
		sb.append("    <logfilesize>").append(logfileSize).append("</logfilesize>\n    <logfilter>cf</logfilter>\n");
		sb.append("    <db_interface>").append(dbInterface).append("</db_interface>\n");
		if (dbHash != null)
			sb.append("    <db_pw>").append(HEX.formatHex(aes(Cipher.ENCRYPT_MODE, dbHash))).append("</db_pw>\n");
		sb.append("  </global>\n  <ps>\n");
		for (int r = 1; r <= 2; r++)
			sb.append("    <slave>\n      <reader>").append(r).append("</reader>\n      <reader_enabled>1</reader_enabled>\n")
				.append("      <reader_serial>").append(serial).append('0').append(r).append("</reader_serial>\n")
				.append("      <lbus_addr>1</lbus_addr>\n      <standalone_parameter>1;3;3;1;1;200</standalone_parameter>\n")
				.append("      <wiegand_enabled>0</wiegand_enabled>\n    </slave>\n");
		conf = sb.append("  </ps>\n</config>\n").toString().getBytes(StandardCharsets.UTF_8);
		applyConfig();
		loadDb();
		startDate = now();
	}

	synchronized void start() throws IOException {
		bind(addr);
		openEnrol();
	}

	/** Binds the UDP socket and the TFTP server on a; on failure nothing of the old binding changes. */
	private void bind(InetAddress a) throws IOException {
		DatagramSocket s = new DatagramSocket(new InetSocketAddress(a, PORT));
		TftpServer t = new TftpServer(a, this);
		try {
			t.start();
		} catch (IOException ex) {
			s.close();
			throw ex;
		}
		if (sock != null)
			sock.close();
		if (tftp != null)
			tftp.close();
		sock = s;
		tftp = t;
		addr = a;
		Thread th = new Thread(() -> receive(s), "controller-" + serial);
		th.setDaemon(true);
		th.start();
	}

	private void receive(DatagramSocket s) {
		byte[] buf = new byte[4096];
		while (!s.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				s.receive(p);
			} catch (IOException ex) {
				continue;
			}
			handle(Arrays.copyOf(p.getData(), p.getLength()), p.getSocketAddress(), false);
		}
	}

	private void openEnrol() {
		for (String r : readers()) {
			try {
				EnrolServer e = new EnrolServer(addr, Integer.parseInt(r));
				e.start();
				enrol.add(e);
			} catch (IOException | NumberFormatException ex) {
				System.err.println(serial + ": no enrolment server for reader " + r + ": " + ex.getMessage());
			}
		}
	}

	private void closeEnrol() {
		for (EnrolServer e : enrol)
			e.close();
		enrol.clear();
	}

	/** Moves the controller with all its servers to the loopback address a. */
	private void moveTo(InetAddress a) throws IOException {
		if (a.equals(addr))
			return;
		bind(a);
		if (!silent) {
			closeEnrol();
			openEnrol();
		}
	}

	/**
	 * Handles one request. viaBcast is true for requests that reached the broadcast socket; the
	 * reply always leaves from this controller's own socket to the request's source.
	 */
	synchronized void handle(byte[] req, SocketAddress from, boolean viaBcast) {
		if (silent || (!configured && !viaBcast))
			return;
		String[] f = new String(req, StandardCharsets.US_ASCII).split("\0");
		if (f.length < 2)
			return;
		String cmd = f[0];
		if (!f[1].equals(serial) && !(cmd.equals("echo") && f[1].equals("*")))
			return;
		Map<String, String> p = new LinkedHashMap<>();
		for (int i = 2; i < f.length; i++) {
			int eq = f[i].indexOf('=');
			if (eq > 0)
				p.put(f[i].substring(0, eq), f[i].substring(eq + 1));
		}
		boolean bcast = !configured;
		List<String> out = new ArrayList<>();
		String rc = "OK";
		boolean reboot = false;
		try {
			switch (cmd) {
				case "echo":
					echo(out);
					break;
				case "otid":
					byte[] otid = new byte[16];
					RANDOM.nextBytes(otid);
					otids.addFirst(otid);
					while (otids.size() > 4)
						otids.removeLast();
					field(out, "otid", HEX.formatHex(otid));
					break;
				case "lbusinfo":
					rc = lbusinfo(out, f.length > 2 ? f[2] : "");
					break;
				case "wiegandformatter":
					String[] wf = { "Wiegand26", "Wiegand34", "Wiegand37", "ClockData", "ClockDataHoneywell" };
					for (int i = 0; i < wf.length; i++)
						field(out, Integer.toString(i), wf[i]);
					break;
				case "sec":
					int who = allowed(p.get("cid"), true);
					if (who < 0)
						rc = "permission denied";
					else
						field(out, "sec", Integer.toString(who));
					break;
				case "settime":
					if (allowed(p.get("cid"), false) != 0) {
						rc = "permission denied";
					} else if (p.get("time") == null || !p.get("time").matches("\\d{14}")) {
						rc = "invalid time";
					} else {
						long set = LocalDateTime.parse(p.get("time"), TS).atZone(zone()).toInstant().toEpochMilli();
						clockOffset = set - System.currentTimeMillis();
					}
					break;
				case "reset":
				case "reboot":
					if (allowed(p.get("cid"), false) != 0)
						rc = "permission denied";
					else
						reboot = true;
					break;
				case "reloaddb":
					if (allowed(p.get("cid"), true) < 0)
						rc = "permission denied";
					else if (!loadDb())
						rc = "no database";
					break;
				case "ip":
					rc = ip(p, bcast);
					break;
				default:
					rc = "unknown command";
			}
		} catch (Exception ex) {
			rc = "error " + ex.getClass().getSimpleName();
		}
		out.add(0, "rc=\"" + rc + "\"");
		if (bcast)
			field(out, "bcast", "TRUE");
		log(cmd + " from " + from + ": " + rc);
		StringBuilder sb = new StringBuilder(HEADER).append(serial).append("' ").append(addr.getHostAddress()).append(' ').append(cmd).append('\0');
		for (String s : out)
			sb.append(s).append('\0');
		byte[] b = sb.toString().getBytes(StandardCharsets.UTF_8);
		try {
			sock.send(new DatagramPacket(b, b.length, from));
		} catch (IOException ex) {
			System.err.println(serial + ": reply to " + from + " failed: " + ex.getMessage());
		}
		if (reboot)
			reboot();
	}

	private void echo(List<String> out) {
		field(out, "lbusdev", String.join(",", readers()));
		field(out, "logging", logfileSize > 0 ? "1" : "0");
		field(out, "db_interface", dbInterface);
		field(out, "addr", addr.getHostAddress());
		field(out, "netmask", netmask);
		field(out, "gateway", gateway);
		field(out, "mac", mac);
		field(out, "date", now());
		field(out, "tz", zone().getId());
		field(out, "bat_state", "1");
		field(out, "reader_test", "0");
		field(out, "v6_addr", ("fe80::" + mac.substring(6, 8) + mac.substring(9, 11) + ":" + mac.substring(12, 14) + mac.substring(15) + "/64").toLowerCase());
		if (annotation != null)
			field(out, "annotation", annotation);
	}

	private String lbusinfo(List<String> out, String reader) {
		Map<String, String> s = null;
		for (Map<String, String> m : slaves)
			if (reader.equals(readerNo(m)))
				s = m;
		if (s == null)
			return "no such reader";
		String[] ps = s.getOrDefault("standalone_parameter", "1;3;3;1;1;200").split(";");
		field(out, "running", "0".equals(s.get("reader_enabled")) ? "0:EXITCODE_22" : "1");
		field(out, "lbusaddr", s.getOrDefault("lbus_addr", "1"));
		field(out, "online", "1:1");
		field(out, "psmode", ps[0]);
		field(out, "templateversion", "1");
		field(out, "guidemode", ps.length > 4 ? ps[4] : "1");
		field(out, "tamper_state", "0");
		field(out, "dbname", dbName);
		field(out, "dbupdate", String.format("%06d%s%06d", dbTemplates, dbDate, dbMasters));
		field(out, "meversion", "35");
		field(out, "meserial", serial + "-" + reader);
		field(out, "pssensor", "8:1:0:" + ("1".equals(s.get("outdoor_mode_enabled")) ? "1" : "0"));
		field(out, "rfid", "MIFARE");
		field(out, "rfidconfig", s.getOrDefault("rfid_mode", "0"));
		field(out, "rfidencryption", s.containsKey("reader_encryption") ? "1" : "0");
		field(out, "booklog", s.getOrDefault("book_log_enabled", "0"));
		field(out, "wiegand_enabled", s.getOrDefault("wiegand_enabled", "0"));
		field(out, "date", now());
		field(out, "startdate", startDate);
		field(out, "tz", zone().getId());
		if (s.get("annotation") != null)
			field(out, "annotation", s.get("annotation"));
		return "OK";
	}

	private String ip(Map<String, String> p, boolean bcast) throws Exception {
		String a = p.get("addr"), m = p.get("netmask"), g = p.get("gateway"), cid = p.get("cid");
		boolean ok;
		if (bcast) {
			byte[] h = sha256((a + m + g + "IPSC").getBytes(StandardCharsets.UTF_8));
			ok = cid != null && adminHash != null && cid.equalsIgnoreCase(cid(h, adminHash));
		} else {
			ok = allowed(cid, false) == 0;
		}
		if (!ok)
			return "permission denied";
		if (a == null || m == null || g == null || !a.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") || !InetAddress.getByName(a).isLoopbackAddress())
			return "invalid address";
		moveTo(InetAddress.getByName(a));
		configured = true;
		netmask = m;
		gateway = g;
		setConfIpv4(a, m, g);
		return "OK";
	}

	private void reboot() {
		silent = true;
		closeEnrol();
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(REBOOT_MS);
			} catch (InterruptedException ex) {
			}
			synchronized (this) {
				applyConfig();
				startDate = now();
				openEnrol();
				silent = false;
				log("rebooted");
			}
		}, "reboot-" + serial);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Makes the stored config active: passwords, readers, annotation, logging, db interface,
	 * IPv4 settings. A config that cannot be read changes nothing.
	 */
	private void applyConfig() {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(conf)).getDocumentElement();
			if (!root.getTagName().equals("config") || !root.getAttribute("version").equals("1"))
				throw new IOException("not a version 1 config");
			Element gl = child(root, "global");
			Map<String, String> g = texts(gl), v4 = texts(child(gl, "ipv4"));
			List<Map<String, String>> sl = new ArrayList<>();
			Element ps = child(root, "ps");
			for (Node n = ps == null ? null : ps.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && ((Element) n).getTagName().equals("slave"))
					sl.add(texts((Element) n));
			String pw = g.get("pw"), dbPw = g.get("db_pw"), a = v4.get("addr");
			byte[] admin = pw == null || pw.isEmpty() ? adminHash : aes(Cipher.DECRYPT_MODE, HexFormat.of().parseHex(pw));
			byte[] db = dbPw == null || dbPw.isEmpty() ? null : aes(Cipher.DECRYPT_MODE, HexFormat.of().parseHex(dbPw));
			int size = Integer.parseInt(g.getOrDefault("logfilesize", "5"));
			if (sock != null && a != null && a.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && InetAddress.getByName(a).isLoopbackAddress())
				moveTo(InetAddress.getByName(a));
			netmask = v4.getOrDefault("netmask", netmask);
			gateway = v4.getOrDefault("gateway", gateway);
			adminHash = admin;
			dbHash = db;
			annotation = g.get("annotation");
			timezone = g.get("timezone");
			logfileSize = size;
			dbInterface = g.getOrDefault("db_interface", "0");
			slaves = sl;
		} catch (Exception ex) {
			log("config not applied: " + ex);
		}
	}

	private void setConfIpv4(String a, String m, String g) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(conf));
			Element gl = child(doc.getDocumentElement(), "global");
			Element v4 = child(gl, "ipv4");
			if (v4 == null)
				return;
			String[][] kv = { { "addr", a }, { "netmask", m }, { "gateway", g } };
			for (String[] e : kv) {
				Element c = child(v4, e[0]);
				if (c == null)
					c = (Element) v4.appendChild(doc.createElement(e[0]));
				c.setTextContent(e[1]);
			}
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(bo));
			conf = bo.toByteArray();
		} catch (Exception ex) {
			log("config address not updated: " + ex);
		}
	}

	private static Element child(Element e, String name) {
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(name))
				return (Element) n;
		return null;
	}

	/** Text of each child element of e by name, the first one winning. */
	private static Map<String, String> texts(Element e) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				m.putIfAbsent(((Element) n).getTagName(), n.getTextContent().trim());
		return m;
	}

	private static String readerNo(Map<String, String> slave) {
		return slave.getOrDefault("reader", slave.get("lbus_addr"));
	}

	private List<String> readers() {
		List<String> r = new ArrayList<>();
		for (Map<String, String> s : slaves)
			if (readerNo(s) != null && !r.contains(readerNo(s)))
				r.add(readerNo(s));
		return r;
	}

	/**
	 * 0 when cid matches a recent one-time ID with the admin hash, 1 when it matches with the DB
	 * password hash and db is true, else -1.
	 */
	private int allowed(String cid, boolean db) {
		if (cid == null)
			return -1;
		for (byte[] otid : otids) {
			if (adminHash != null && cid.equalsIgnoreCase(cid(otid, adminHash)))
				return 0;
			if (db && dbHash != null && cid.equalsIgnoreCase(cid(otid, dbHash)))
				return 1;
		}
		return -1;
	}

	private String cid(byte[] otid, byte[] hash) {
		return HEX.formatHex(sha256(otid, hash, serial.getBytes(StandardCharsets.UTF_8)));
	}

	/** Checks the "[cid]" prefix of a TFTP file name and returns the plain name. */
	private String checkName(String name) throws IOException {
		int end = name.indexOf(']');
		if (!name.startsWith("[") || end < 0)
			throw new IOException("permission denied");
		String file = name.substring(end + 1), cid = name.substring(1, end);
		if (allowed(cid, file.equals(DB)) < 0)
			throw new IOException("permission denied");
		if (silent)
			throw new IOException("controller is rebooting");
		return file;
	}

	private Path path(String file) throws IOException {
		Path base = dir.toPath().toAbsolutePath().normalize();
		Path p = base.resolve(file.replaceFirst("^/+", "")).normalize();
		if (!p.startsWith(base) || p.equals(base))
			throw new IOException("invalid file name " + file);
		return p;
	}

	@Override
	public synchronized byte[] readFile(String name) throws IOException {
		String file = checkName(name);
		log("read " + file);
		if (file.equals(CONF))
			return conf.clone();
		if (file.equals(LOG))
			return log.toString().getBytes(StandardCharsets.UTF_8);
		Path p = path(file);
		if (!Files.isRegularFile(p))
			throw new FileNotFoundException(file);
		return Files.readAllBytes(p);
	}

	@Override
	public synchronized void writeFile(String name, byte[] data) throws IOException {
		String file = checkName(name);
		log("write " + file + " (" + data.length + " bytes)");
		if (file.equals(CONF)) {
			conf = data.clone();
		} else if (file.equals(LOG)) {
			throw new IOException("read-only file");
		} else {
			Path p = path(file);
			Files.createDirectories(p.getParent());
			Files.write(p, data);
		}
	}

	/**
	 * Loads ps.db from the data folder: its name, its template and master counts, and the load
	 * time.
	 */
	private boolean loadDb() {
		File db = new File(dir, DB);
		if (!db.isFile())
			return false;
		dbName = DB;
		dbTemplates = dbMasters = 0;
		SQLiteConnection conn = new SQLiteConnection(db);
		try {
			conn.openReadonly();
			dbTemplates = Integer.parseInt(query(conn, "select count(*) from PS_TEMPLATES"));
			dbMasters = Integer.parseInt(query(conn, "select count(*) from PS_MASTER"));
			String n = query(conn, "select NAME from PS_DBNAME");
			if (n != null && !n.isEmpty())
				dbName = n.replaceAll("[=\"]", "_");
		} catch (SQLiteException ex) {
			/* counts stay 0 for another schema */
		} finally {
			conn.dispose();
		}
		dbDate = now();
		return true;
	}

	private static String query(SQLiteConnection conn, String sql) throws SQLiteException {
		SQLiteStatement st = conn.prepare(sql);
		try {
			return st.step() ? st.columnString(0) : null;
		} finally {
			st.dispose();
		}
	}

	private ZoneId zone() {
		try {
			if (timezone != null && !timezone.isEmpty())
				return ZoneId.of(timezone);
		} catch (Exception ex) {
		}
		return ZoneId.systemDefault();
	}

	/** The controller's own clock, as set by settime. */
	private String now() {
		return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(System.currentTimeMillis() + clockOffset), zone()).format(TS);
	}

	private void log(String line) {
		log.append(now()).append(' ').append(line).append('\n');
		if (log.length() > 65536)
			log.delete(0, log.indexOf("\n", log.length() - 32768) + 1);
	}

	private static void field(List<String> out, String name, String value) {
		out.add(name + "=\"" + value.replaceAll("[=\"\\x00]", "_") + "\"");
	}

	private static byte[] sha256(byte[]... parts) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (byte[] b : parts)
				md.update(b);
			return md.digest();
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** AES-128/CBC/PKCS5Padding with a zero IV and the native stand-in's key. */
	static byte[] aes(int mode, byte[] in) {
		try {
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[16]));
			return c.doFinal(in);
		} catch (Exception ex) {
			throw new IllegalArgumentException("AES failed: " + ex.getMessage());
		}
	}

	static byte[] hash(String password) {
		return sha256(password.getBytes(StandardCharsets.UTF_8));
	}
}
