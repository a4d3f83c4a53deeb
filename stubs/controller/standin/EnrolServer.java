// Stand-in for the access controller device (not part of the program); see the class comment.
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Random;
import javax.imageio.ImageIO;

/**
 * Controller stand-in (not the device): the TCP enrolment service of one head unit on port
 * 3200 + reader number, as PSControllerTools.startEnroll/enroll (palm, "TVPSE") and
 * startAddCard/addCard (card, "TVRDE") use it. A simulated palm or card is presented a moment
 * after the request; every message ends with "**" and CR.
 */
final class EnrolServer {

	private static final String HEAD = "J****!01";
	private static final int STEP_MS = 500, CHUNK = 2048;
	private static final int[] GUIDE = { 0x201, 0x203, 0x204, 0x209, 0x20a };
	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	private final InetAddress addr;
	private final int reader;
	private final SecureRandom rnd = new SecureRandom();
	private ServerSocket server;
	private volatile Socket current;
	private long nextCard;
	private long enrolments;

	EnrolServer(InetAddress addr, int reader) {
		this.addr = addr;
		this.reader = reader;
		nextCard = 1_000_000_000L + rnd.nextInt(1_000_000_000);
	}

	void start() throws IOException {
		server = new ServerSocket();
		server.bind(new InetSocketAddress(addr, 3200 + reader));
		Thread t = new Thread(() -> {
			// one request at a time, as a head unit has one sensor
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					current = s;
					serve(s);
				} catch (IOException ex) {
					// closed by the client or by close()
				}
				current = null;
			}
		}, "enrol-" + addr.getHostAddress() + "-" + reader);
		t.setDaemon(true);
		t.start();
	}

	void close() {
		try {
			if (server != null)
				server.close();
			Socket s = current;
			if (s != null)
				s.close();
		} catch (IOException ex) {
		}
	}

	private void serve(Socket s) throws IOException {
		s.setTcpNoDelay(true);
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		s.setSoTimeout(10000);
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != '\r'; ) {
			if (c < 0 || sb.length() > 256)
				return;
			sb.append((char) c);
		}
		String req = sb.toString();
		if (!req.startsWith(HEAD + "T") || !req.endsWith("**"))
			return;
		String[] a = req.substring(0, req.length() - 2).split(";");
		String reply = HEAD + "S" + a[0].substring(HEAD.length() + 1);
		boolean palm = a[0].equals(HEAD + "TVPSE");
		if ((!palm && !a[0].equals(HEAD + "TVRDE")) || a.length < (palm ? 5 : 3)) {
			send(out, reply, "RE");
			return;
		}
		long budget;
		try {
			budget = Long.parseLong(a[a.length - 1]) * 1000;
		} catch (NumberFormatException ex) {
			send(out, reply, "RE");
			return;
		}
		if (palm)
			enrol(s, in, out, reply, a[1].equals("1") ? '1' : '0', a[2].equals("1") ? '1' : '2', budget);
		else
			card(s, in, out, reply, budget);
	}

	private void enrol(Socket s, InputStream in, OutputStream out, String reply, char tver, char gmode, long budget) throws IOException {
		byte[] seed = sha256((reader + ":" + tver + gmode + ":" + (++enrolments) + ":" + System.nanoTime() + ":" + rnd.nextLong()).getBytes(StandardCharsets.US_ASCII));
		send(out, reply, "220");
		// the simulated hand is placed; guided mode gives guide codes on the way
		int steps = gmode == '1' ? 3 : 1;
		if (!inTime(s, in, out, reply, steps * STEP_MS, budget))
			return;
		for (int i = 0; i < steps; i++) {
			if (i > 0)
				send(out, reply, Integer.toHexString(GUIDE[(seed[i] & 0xff) % GUIDE.length]).toUpperCase());
			if (!pause(s, in, out, reply, STEP_MS))
				return;
		}
		// template: 1024 bytes uncompressed, 512 compressed, expanded from the seed
		byte[] tmpl = new byte[tver == '0' ? 1024 : 512];
		byte[] h = seed;
		for (int off = 0; off < tmpl.length; off += h.length) {
			h = sha256(h);
			System.arraycopy(h, 0, tmpl, off, Math.min(h.length, tmpl.length - off));
		}
		BufferedImage img = sample(seed);
		ByteArrayOutputStream bmp = new ByteArrayOutputStream();
		ImageIO.write(img, "bmp", bmp);
		String hex = HEX.formatHex(bmp.toByteArray());
		send(out, HEAD + "SVPSS", "0;" + hex.length() + ";" + img.getWidth() + ";" + img.getHeight());
		for (int i = 0, n = 1; i < hex.length(); i += CHUNK, n++) {
			String chunk = hex.substring(i, Math.min(hex.length(), i + CHUNK));
			send(out, HEAD + "SVPSS", n + ";" + chunk.length() + ";" + chunk);
		}
		String t = HEX.formatHex(tmpl);
		int quality = 1 + (seed[0] & 0xff) / 200;
		send(out, reply, "OK;" + tver + ";" + gmode + ";" + quality + ";" + t.length() + ";" + t);
	}

	private void card(Socket s, InputStream in, OutputStream out, String reply, long budget) throws IOException {
		send(out, reply, "1");
		if (!inTime(s, in, out, reply, 2 * STEP_MS, budget) || !pause(s, in, out, reply, 2 * STEP_MS))
			return;
		long card = nextCard;
		nextCard += 1 + rnd.nextInt(1000);
		// the card's own number serves as the person's time id, client 1 as on a fresh controller
		send(out, reply, "OK;" + String.format("%012d", card) + ";1;" + card);
	}

	/** True when the capture, needing need ms, fits the request's timeout; else waits that out and answers "TO". */
	private static boolean inTime(Socket s, InputStream in, OutputStream out, String reply, long need, long budget) throws IOException {
		if (need <= budget)
			return true;
		if (pause(s, in, out, reply, budget))
			send(out, reply, "TO");
		return false;
	}

	/**
	 * Waits ms milliseconds for the client. False when the client closed the connection or sent
	 * anything (a cancel, answered with "RE").
	 */
	private static boolean pause(Socket s, InputStream in, OutputStream out, String reply, long ms) throws IOException {
		if (ms <= 0)
			return true;
		s.setSoTimeout((int) ms);
		try {
			if (in.read() < 0)
				return false;
		} catch (SocketTimeoutException ex) {
			return true;
		}
		send(out, reply, "RE");
		return false;
	}

	private static void send(OutputStream out, String head, String fields) throws IOException {
		out.write((head + ";" + fields + "**\r").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	/** A grey palm with dark veins, drawn from the enrolment's seed. */
	private static BufferedImage sample(byte[] seed) {
		int w = 80, hgt = 96;
		BufferedImage img = new BufferedImage(w, hgt, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < hgt; y++)
			for (int x = 0; x < w; x++) {
				double dx = (x - w / 2.0) / (w * 0.42), dy = (y - hgt * 0.55) / (hgt * 0.42);
				int v = dx * dx + dy * dy <= 1 ? 200 - (int) (60 * (dx * dx + dy * dy)) : 20;
				img.getRaster().setSample(x, y, 0, v);
			}
		Random r = new Random(ByteBuffer.wrap(seed).getLong());
		for (int vein = 0; vein < 6; vein++) {
			double x = w * (0.3 + 0.4 * r.nextDouble()), y = hgt * 0.85, dir = -Math.PI / 2 + (r.nextDouble() - 0.5);
			for (int i = 0; i < 90 && x >= 1 && y >= 1 && x < w - 1 && y < hgt - 1; i++) {
				img.getRaster().setSample((int) x, (int) y, 0, 70);
				img.getRaster().setSample((int) x + 1, (int) y, 0, 90);
				dir += (r.nextDouble() - 0.5) * 0.5;
				x += Math.cos(dir);
				y += Math.sin(dir);
			}
		}
		return img;
	}

	private static byte[] sha256(byte[] in) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(in);
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
