/*
 * Opens the IP setup dialog from the toolbar button, checks that an invalid address keeps it open
 * and that a valid one closes it.
 */
package de.solmevex.pssetup.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.solmevex.Gui;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.Test;

/** IP setup from the toolbar (job "ipsetup"). */
public class IpSetupDialogTest {

	@Test
	public void refusesInvalidAddressAndSetsValidOne() throws Exception {
		MainWindow mw = Gui.start();
		Gui.click((AbstractButton) Gui.field(mw, "ipSetupButton"));
		IpSetupDialog d = Gui.waitFor(IpSetupDialog.class, 10);
		AbstractButton ok = Gui.field(d, "okButton");
		JTextField serial = Gui.field(d, "serial_no"), pw = Gui.field(d, "pw"), addr = Gui.field(d, "ipv4_addr");
		JTextField mask = Gui.field(d, "ipv4_netmask"), gw = Gui.field(d, "ipv4_gateway");
		Gui.run(() -> {
			serial.setText("10000001");
			pw.setText("admin");
			// 300 is beyond the 0 to 255 range of an octet, so OK must leave the dialog open.
			addr.setText("127.0.0.300");
			mask.setText("255.0.0.0");
			gw.setText("127.0.0.1");
		});

		Gui.click(ok);
		Gui.run(() -> {
		});
		assertTrue(d.isShowing());

		Gui.run(() -> addr.setText(" 127.0.0.09 "));
		Gui.click(ok);
		Gui.waitGone(IpSetupDialog.class, 10);
		// the job (IpSetupThread) now starts with the address in canonical form
		assertEquals("127.0.0.9", d.getIpv4Addr());
	}
}
