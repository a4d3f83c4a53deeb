/*
 * Sends a datagram and collects replies in a list the caller supplies, using a background thread.
 * The public send binds the socket to the port on the wildcard address (only if it is still
 * unbound), transmits, stores the receive timeout and starts the receiver thread once. The
 * receiver adds each packet to the list and notifies on it. waitReplies waits on the same monitor.
 * When receive times out or fails, the thread closes the socket and wakes all waiters.
 */
package de.solmevex.pscommon.tools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.List;

public class AsyncDatagramSocket extends AsyncDatagram implements Runnable {

	protected final List<DatagramPacket> replyList;
	private Thread self = null;
	private final MulticastSocket socket;
	private int timeout = 0;
	private boolean running = false;

	public AsyncDatagramSocket(List<DatagramPacket> replyList) throws IOException {
		this.replyList = replyList;
		// The socket is created unbound so reuse-address can be set before bind(port) binds it
		// later.
		socket = new MulticastSocket(null);
		socket.setReuseAddress(false);
	}

	@Override
	public void send(int port, DatagramPacket dp, InetAddress address, final int timeout)	throws IOException {
		if (address == null) {
			return;
		}
		bind(port);
		send(dp, address);
		setTimeout(timeout);
		start();
	}

	protected void send(DatagramPacket dp, InetAddress address) throws IOException {
		try {
			dp.setAddress(address);
			socket.send(dp);
		} catch (IOException e) {
			System.err.println(address.getHostAddress() + " : " + e.getMessage());
			throw e;
		} finally {
			dp.setAddress(null);
		}
	}

	protected void setTimeout(final int timeout) {
		this.timeout = timeout;
	}

	@Override
	public void waitReplies() throws InterruptedException {
		synchronized (replyList) {
			// Returns at once if the receiver is not running. Otherwise it waits for the first
			// reply or for the notifyAll that run issues on exit.
			while (running && replyList.isEmpty()) {
				replyList.wait();
			}
		}
	}

	@Override
	public void close() {
		close(true);
	}

	protected void setBroadcast(boolean broadcast) throws SocketException {
		socket.setBroadcast(broadcast);
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		try {
			for (; running;) {
				byte buf[] = new byte[16384];
				DatagramPacket dprx = new DatagramPacket(buf, buf.length);
				// A timeout of 0 makes receive block until the socket is closed. A nonzero timeout
				// raises SocketTimeoutException, which ends the loop.
				socket.setSoTimeout(timeout);
				socket.receive(dprx);
				synchronized (replyList) {
					replyList.add(dprx);
					replyList.notifyAll();
				}
			}
		} catch (IOException e) {
			/* normal ending (timeout or socket closed) */
		} finally {
			terminate();
			synchronized (replyList) {
				replyList.notifyAll();
			}
		}
	}

	public synchronized void start() {
		if (self != null) {
			return;
		}
		self = new Thread(this);
		running = true;
		self.start();
	}

	protected void bind(int port) throws SocketException {
		if (!socket.isBound()) {
			InetSocketAddress bindAddr = new InetSocketAddress((InetAddress) null, port);
			socket.bind(bindAddr);
		}
	}

	protected void joinGroup(InetSocketAddress mcast, NetworkInterface nif) throws IOException {
		socket.joinGroup(mcast, nif);
	}

	protected void setNetworkInterface(NetworkInterface nif) throws SocketException {
		socket.setNetworkInterface(nif);
	}

	protected void close(boolean terminate) {
		// join is retried after an interruption, so close returns only once the receiver has
		// ended. terminate closes the socket, which unblocks a pending receive.
		while (isAlive()) {
			try {
				if (terminate) {
					terminate();
				}
				join();
			} catch (InterruptedException e) {
			}
		}
		sClose();
	}

	private void terminate() {
		running = false;
		sClose();
	}

	private synchronized void sClose() {
		if (!socket.isClosed()) {
			socket.close();
		}
	}

	private void join() throws InterruptedException {
		if (self == null) {
			return;
		}
		self.join();
	}

	private boolean isAlive() {
		if (self == null) {
			return false;
		}
		return self.isAlive();
	}
}
