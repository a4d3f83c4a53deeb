package de.solmevex.pssetup.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.solmevex.Gui;
import de.solmevex.pscommon.datatype.PSController;

import javax.swing.JButton;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * IP setup against the stand-in with its second controller started unconfigured: a controller
 * that answers by unicast and one known only from broadcast each get a new loopback address and
 * are then polled there.
 */
public class ControllerIpSetupTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		Gui.startWith("--unconfigured", "2");
	}

	/** Fills the IP setup dialog opened by cmd with the password pw and confirms it. */
	private static void ipSetup(String cmd, String serial, String pw, String addr) throws Exception {
		Gui.fire(cmd);
		IpSetupDialog d = Gui.waitFor(IpSetupDialog.class, 10);
		Gui.setText(d, "serial_no", serial);
		Gui.setText(d, "pw", pw);
		Gui.setText(d, "ipv4_addr", addr);
		Gui.setText(d, "ipv4_netmask", "255.0.0.0");
		Gui.setText(d, "ipv4_gateway", "127.0.0.1");
		Gui.click((JButton) Gui.field(d, "okButton"));
	}

	/** Sets up the IP with the admin password and waits for the poll's result. */
	private static void ipSetup(String cmd, String serial, String addr) throws Exception {
		ipSetup(cmd, serial, "admin", addr);
		assertEquals(Gui.text("msg.confpssuccess"), Gui.message(240));
		Gui.idle(10);
		PSController c = Gui.tree().getController(serial);
		assertEquals(addr, c.getAddr());
		assertFalse(c.fromBcast());
	}

	@Test
	public void ipSetupOfFoundAndOfUnconfiguredController() throws Exception {
		Gui.search(2);
		PSController unconfigured = Gui.tree().getController("10000002");
		assertTrue(unconfigured.fromBcast());

		// a wrong password is refused at once, with no poll, and the controller keeps its address
		ipSetup("ipsetup", "10000001", "wrong", "127.0.0.20");
		assertEquals(Gui.text("msg.confpsfailed"), Gui.message(20));
		Gui.idle(10);
		Gui.search(2);
		assertEquals("127.0.0.2", Gui.tree().getController("10000001").getAddr());
		// toolbar: the serial is typed
		ipSetup("ipsetup", "10000001", "127.0.0.20");
		// popup of the controller known only from broadcast: the serial is filled in
		Gui.select(unconfigured);
		ipSetup("ipsetupcontroller", "10000002", "127.0.0.30");
	}
}
