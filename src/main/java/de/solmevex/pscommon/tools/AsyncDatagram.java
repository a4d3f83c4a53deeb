/*
 * Abstract contract for sending a UDP packet and then waiting for replies. finalize calls close,
 * so close may run again after an explicit close.
 */
package de.solmevex.pscommon.tools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

public abstract class AsyncDatagram {

	AsyncDatagram() throws SocketException {
	}

	@Override
	protected void finalize() {
		close();
	}

	public abstract void waitReplies() throws InterruptedException;

	public abstract void send(int port, DatagramPacket dp, InetAddress address, final int timeout)	throws IOException;

	public abstract void close();

}
