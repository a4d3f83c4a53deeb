// Stand-in for the access controller device (not part of the program); see the class comment.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;

/**
 * Controller stand-in (not the device): the controller's TFTP server (RFC 1350, octet mode,
 * 512-byte blocks) that the native library's tftpRecv/tftpSend and stftpRecv/stftpSend talk to.
 * Each transfer runs in its own daemon thread from a fresh socket on the same address.
 */
final class TftpServer {

	private static final int PORT = 69, BLOCK = 512, TIMEOUT_MS = 2000, RESENDS = 5;
	private static final int RRQ = 1, WRQ = 2, DATA = 3, ACK = 4, ERROR = 5;

	private final InetAddress addr;
	private final ControllerFiles files;
	private DatagramSocket listen;

	TftpServer(InetAddress addr, ControllerFiles files) {
		this.addr = addr;
		this.files = files;
	}

	void start() throws IOException {
		listen = new DatagramSocket(new InetSocketAddress(addr, PORT));
		daemon(() -> {
			byte[] buf = new byte[2048];
			while (!listen.isClosed()) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					listen.receive(p);
				} catch (IOException ex) {
					continue;
				}
				byte[] req = Arrays.copyOf(p.getData(), p.getLength());
				InetSocketAddress peer = (InetSocketAddress) p.getSocketAddress();
				daemon(() -> transfer(req, peer), "tftp-" + peer);
			}
		}, "tftp-" + addr.getHostAddress());
	}

	void close() {
		if (listen != null)
			listen.close();
	}

	private static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void transfer(byte[] req, InetSocketAddress peer) {
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(addr, 0))) {
			s.connect(peer);
			s.setSoTimeout(TIMEOUT_MS);
			int op = req.length >= 2 ? u16(req, 0) : -1;
			String[] f = new String(req, 0, req.length, StandardCharsets.UTF_8).substring(Math.min(2, req.length)).split("\0");
			if ((op != RRQ && op != WRQ) || f.length < 2 || f[0].isEmpty()) {
				send(s, error(4, "illegal TFTP operation"));
			} else if (!f[1].equalsIgnoreCase("octet")) {
				send(s, error(0, "only octet mode is supported"));
			} else if (op == RRQ) {
				byte[] data;
				try {
					data = files.readFile(f[0]);
					if (data == null)
						throw new FileNotFoundException(f[0]);
				} catch (Exception ex) {
					boolean missing = ex instanceof FileNotFoundException || ex instanceof NoSuchFileException;
					send(s, error(missing ? 1 : 0, ex.getMessage()));
					return;
				}
				sendFile(s, data);
			} else {
				receiveFile(s, f[0]);
			}
		} catch (IOException ex) {
			// client gone or timed out: the transfer is abandoned
		}
	}

	private static void sendFile(DatagramSocket s, byte[] data) throws IOException {
		for (int n = 1, off = 0; ; n++, off += BLOCK) {
			int len = Math.min(BLOCK, data.length - off);
			byte[] pkt = new byte[4 + len];
			put16(pkt, 0, DATA);
			put16(pkt, 2, n);
			System.arraycopy(data, off, pkt, 4, len);
			if (exchange(s, pkt, ACK, n & 0xffff) == null)
				return;
			if (len < BLOCK)
				return;
		}
	}

	private void receiveFile(DatagramSocket s, String name) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] ack = new byte[4];
		put16(ack, 0, ACK);
		for (int n = 1; ; n++) {
			byte[] pkt = exchange(s, ack, DATA, n & 0xffff);
			if (pkt == null)
				return;
			data.write(pkt, 4, pkt.length - 4);
			ack = new byte[4];
			put16(ack, 0, ACK);
			put16(ack, 2, n);
			if (pkt.length - 4 < BLOCK)
				break;
		}
		try {
			files.writeFile(name, data.toByteArray());
		} catch (Exception ex) {
			send(s, error(0, ex.getMessage()));
			return;
		}
		send(s, ack);
		// stay a while in case the last ACK got lost and the client resends its last block
		byte[] buf = new byte[4 + BLOCK];
		try {
			for (int i = 0; i < RESENDS; i++) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				s.receive(p);
				if (p.getLength() >= 4 && u16(buf, 0) == DATA && u16(buf, 2) == u16(ack, 2))
					send(s, ack);
			}
		} catch (SocketTimeoutException ex) {
		}
	}

	/**
	 * Sends pkt and waits for a packet of the given opcode and block number, resending pkt on
	 * timeout. A resent DATA block gets our last ACK again; other duplicates are ignored.
	 * Returns null when the peer sent an ERROR or did not answer.
	 */
	private static byte[] exchange(DatagramSocket s, byte[] pkt, int op, int block) throws IOException {
		byte[] buf = new byte[4 + BLOCK + 1];
		for (int tries = 0; tries <= RESENDS; tries++) {
			send(s, pkt);
			try {
				while (true) {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					s.receive(p);
					if (p.getLength() < 4)
						continue;
					int got = u16(buf, 0);
					if (got == ERROR)
						return null;
					if (got == op && u16(buf, 2) == block && p.getLength() <= 4 + BLOCK)
						return Arrays.copyOf(buf, p.getLength());
					if (got == DATA && op == DATA && u16(buf, 2) == ((block - 1) & 0xffff))
						send(s, pkt);
				}
			} catch (SocketTimeoutException ex) {
			}
		}
		return null;
	}

	private static void send(DatagramSocket s, byte[] pkt) throws IOException {
		s.send(new DatagramPacket(pkt, pkt.length));
	}

	private static byte[] error(int code, String msg) {
		byte[] m = (msg == null ? "error" : msg).getBytes(StandardCharsets.UTF_8);
		byte[] pkt = new byte[5 + m.length];
		put16(pkt, 0, ERROR);
		put16(pkt, 2, code);
		System.arraycopy(m, 0, pkt, 4, m.length);
		return pkt;
	}

	private static int u16(byte[] b, int off) {
		return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
	}

	private static void put16(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}
}
