// Stand-in for the access controller device (not part of the program); see the class comment.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Controller stand-in (not the device): starts several emulated access controllers on loopback
 * addresses and a socket on 127.0.0.1:57007 standing for the LAN segment; every request that
 * reaches it is handed to every controller. Run it inside a private network namespace holding
 * only loopback, beside the program.
 */
public final class ControllerStandin {

	private static final String USAGE = "options: [--count N (2)] [--first-addr A (127.0.0.2)]"
		+ " [--serials S1,S2,... (10000001, 10000002, ...)] [--admin-pw PW (admin)] [--db-pw PW (dbadmin)]"
		+ " [--unconfigured K (none; 1-based)] [--data DIR (<tmpdir>/controller-standin)]";

	public static void main(String[] args) throws IOException {
		int count = 2, unconfigured = 0;
		String first = "127.0.0.2", adminPw = "admin", dbPw = "dbadmin";
		String[] serials = new String[0];
		File data = new File(System.getProperty("java.io.tmpdir"), "controller-standin");
		try {
			for (int i = 0; i < args.length; i += 2) {
				String v = args[i + 1];
				switch (args[i]) {
					case "--count": count = Integer.parseInt(v); break;
					case "--first-addr": first = v; break;
					case "--serials": serials = v.split(","); break;
					case "--admin-pw": adminPw = v; break;
					case "--db-pw": dbPw = v; break;
					case "--unconfigured": unconfigured = Integer.parseInt(v); break;
					case "--data": data = new File(v); break;
					default: throw new IllegalArgumentException(args[i]);
				}
			}
			InetAddress a = InetAddress.getByName(first);
			if (count < 1 || !(a instanceof Inet4Address) || !a.isLoopbackAddress())
				throw new IllegalArgumentException("count or address");
		} catch (RuntimeException ex) {
			System.err.println("bad arguments (" + ex.getMessage() + "); " + USAGE);
			System.exit(2);
		}

		int base = ByteBuffer.wrap(InetAddress.getByName(first).getAddress()).getInt();
		List<Controller> ctrls = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			String serial = i < serials.length ? serials[i] : Integer.toString(10000001 + i);
			InetAddress addr = InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(base + i).array());
			Controller c = new Controller(serial, addr, Controller.hash(adminPw), Controller.hash(dbPw),
				unconfigured != i + 1, new File(data, serial));
			c.start();
			ctrls.add(c);
			System.out.println("controller " + serial + " on " + addr.getHostAddress()
				+ (unconfigured == i + 1 ? " (unconfigured)" : "") + ", data in " + new File(data, serial));
		}
		System.out.println("admin password '" + adminPw + "', DB password '" + dbPw + "'");

		try (DatagramSocket bcast = new DatagramSocket(new InetSocketAddress("127.0.0.1", Controller.PORT))) {
			System.out.println("broadcast socket 127.0.0.1:" + Controller.PORT);
			byte[] buf = new byte[4096];
			for (;;) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				bcast.receive(p);
				byte[] req = Arrays.copyOf(p.getData(), p.getLength());
				for (Controller c : ctrls)
					c.handle(req, p.getSocketAddress(), true);
			}
		}
	}
}
