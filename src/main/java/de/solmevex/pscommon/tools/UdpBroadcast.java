/*
 * Sends one packet either to a given address or, with no address, as IPv6 ff02::1 multicast per
 * interface and as IPv4 broadcast, then collects replies. Socket handling, the timeout and the
 * receiver thread come from a broadcast-enabled AsyncDatagramSocket. Errors for a single target
 * are swallowed so the remaining targets are still tried. waitReplies gives the first reply at
 * most two seconds.
 */
package de.solmevex.pscommon.tools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class UdpBroadcast extends AsyncDatagram {

	private static final String INET6_MULTICAST = "ff02::1";
	private static final String INET4_BROADCAST = "255.255.255.255";

	private final List<InetAddress> broadcastList = new LinkedList<InetAddress>();
	private final Vector<NetworkInterface> mcastNics = new Vector<NetworkInterface>();

	private final AsyncDatagramSocket bas;

	UdpBroadcast(List<DatagramPacket> replyList) throws IOException {
		bas = new AsyncDatagramSocket(replyList);
		bas.setBroadcast(true);
	}

	@Override
	protected void finalize() {
		close();
	}

	@Override
	public synchronized void send(int port, DatagramPacket dp, InetAddress address,	final int timeout) throws IOException {

		// Binding must come before the sends, since a send on an unbound socket would bind it to
		// an arbitrary port. bind does nothing once the socket is bound.
		bas.bind(port);
		bas.setTimeout(timeout);

		if (address == null) {
			// no target given: send via IPv6 multicast and IPv4 broadcast
			joinMulticast(port);
			sendMcastNics(dp);
			sendBroadcast(dp);
		} else {
			try {
				bas.send(dp, address);
			} catch (IOException e) {
			}
		}
		// The receiver starts only after sending. start ignores repeat calls, so a later send
		// reuses the running receiver.
		bas.start();
	}

	private void sendBroadcast(DatagramPacket dp) {

		try {
			// Filled anew for each send, so a second send reaches each address once.
			broadcastList.clear();
			Enumeration<NetworkInterface> nienum = NetworkInterface.getNetworkInterfaces();
			while (nienum.hasMoreElements()) {
				addToBroadcastList(nienum.nextElement());
			}
			for (InetAddress broadcast : broadcastList) {
				try {
					bas.send(dp, broadcast);
				} catch (IOException e) {
				}
			}
			try {
				InetAddress broadcast = InetAddress.getByName(INET4_BROADCAST);
				bas.send(dp, broadcast);
			} catch (IOException e) {
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Join the multicast address "ff02::1" on every NetworkInterface which is
	 * neither point-to-point nor virtual and supports multicast.
	 * 
	 * @param port
	 *            Port of the multicast group.
	 */
	private void joinMulticast(int port) {

		try {
			Enumeration<NetworkInterface> nienum = NetworkInterface.getNetworkInterfaces();
			while (nienum.hasMoreElements()) {
				NetworkInterface nif = nienum.nextElement();
				try {
					if (!(nif.isPointToPoint() || nif.isVirtual()) && nif.supportsMulticast()) {
						InetSocketAddress mcast = new InetSocketAddress(InetAddress.getByName(INET6_MULTICAST), port);
						bas.joinGroup(mcast, nif);
						mcastNics.add(nif);
					}
				} catch (IOException e) {
				}
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Send packet to multicast address "ff02::1" on every NetworkInterface which
	 * has joined the group.
	 * 
	 * @param dp
	 *            Packet to send.
	 */
	private void sendMcastNics(DatagramPacket dp) {
		try {
			if (!mcastNics.isEmpty()) {
				InetAddress mcast = InetAddress.getByName(INET6_MULTICAST);
				for (NetworkInterface nif : mcastNics) {
					try {
						// The outgoing interface is selected before each send, so the link-local
						// ff02::1 packet leaves once per joined interface.
						bas.setNetworkInterface(nif);
						bas.send(dp, mcast);
					} catch (SocketException e) {
					} catch (IOException e) {
					}
				}
			}
		} catch (UnknownHostException e) {
		}
	}

	private void addToBroadcastList(NetworkInterface nif) throws SocketException {

		for (InterfaceAddress inaddr : nif.getInterfaceAddresses()) {
			InetAddress broadcast;
			if (nif.isLoopback()) {
				broadcast = inaddr.getAddress();
			} else {
				broadcast = inaddr.getBroadcast();
			}
			if ((broadcast != null) && (broadcast instanceof Inet4Address)
					&& (nif.isLoopback() || broadcast.isSiteLocalAddress())) {
				broadcastList.add(broadcast);
			}
		}
	}

	@Override
	public void waitReplies() throws InterruptedException {
		boolean fast = true;
		synchronized (bas.replyList) {
			if (bas.replyList.isEmpty()) {
				// The wait ends early when the receiver's notifyAll fires on a packet or on exit.
				bas.replyList.wait(2000);
			}
			if (bas.replyList.isEmpty()) {
				fast = false;
			}
		}

		if (!fast) {
			// With no reply, close(false) does not stop the receiver. It joins it until its own
			// receive timeout ends it, then closes the socket. With a reply, the receiver is left
			// running.
			close(false);
			return;
		}
	}

	@Override
	public void close() {
		close(true);
	}

	private void close(boolean terminateFirst) {
		bas.close(terminateFirst);
	}

}
