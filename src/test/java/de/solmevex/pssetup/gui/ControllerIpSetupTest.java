package de.solmevex.pssetup.gui;

import static de.solmevex.pssetup.gui.ControllerJobsTest.answer;
import static de.solmevex.pssetup.gui.ControllerJobsTest.fire;
import static de.solmevex.pssetup.gui.ControllerJobsTest.idle;
import static de.solmevex.pssetup.gui.ControllerJobsTest.search;
import static de.solmevex.pssetup.gui.ControllerJobsTest.select;
import static de.solmevex.pssetup.gui.ControllerJobsTest.text;
import static de.solmevex.pssetup.gui.ControllerJobsTest.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.solmevex.Gui;
import de.solmevex.pscommon.datatype.PSController;

import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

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
		Gui.standin("--unconfigured", "2");
		Gui.start();
	}

	/** Fills the IP setup dialog opened by cmd, confirms it and waits for the poll's result. */
	private static void ipSetup(String cmd, String serial, String addr) throws Exception {
		fire(cmd);
		IpSetupDialog d = Gui.waitFor(IpSetupDialog.class, 10);
		Gui.run(() -> {
			try {
				((JTextField) Gui.field(d, "serial_no")).setText(serial);
				((JPasswordField) Gui.field(d, "pw")).setText("admin");
				((JTextField) Gui.field(d, "ipv4_addr")).setText(addr);
				((JTextField) Gui.field(d, "ipv4_netmask")).setText("255.0.0.0");
				((JTextField) Gui.field(d, "ipv4_gateway")).setText("127.0.0.1");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Gui.click((JButton) Gui.field(d, "okButton"));
		assertEquals(text("msg.confpssuccess"), answer("OK", 240));
		idle(10);
		PSController c = tree().getController(serial);
		assertEquals(addr, c.getAddr());
		assertFalse(c.fromBcast());
	}

	@Test
	public void ipSetupOfFoundAndOfUnconfiguredController() throws Exception {
		search();
		PSController unconfigured = tree().getController("10000002");
		assertTrue(unconfigured.fromBcast());

		// toolbar: the serial is typed
		ipSetup("ipsetup", "10000001", "127.0.0.20");
		// popup of the controller known only from broadcast: the serial is filled in
		select(unconfigured);
		ipSetup("ipsetupcontroller", "10000002", "127.0.0.30");
	}
}
