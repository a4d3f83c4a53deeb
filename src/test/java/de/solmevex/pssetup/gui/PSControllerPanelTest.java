/*
 * Opens controller 10000001 for editing in the main window, started once, and drives the
 * firewall-rules and password-change dialogs from the controller panel, checking their error
 * messages and the values stored on the controller once they close.
 */
package de.solmevex.pssetup.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.solmevex.Gui;
import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.tools.PSControllerTools;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Dialogs of the controller panel, opened from its buttons while a controller is edited. */
public class PSControllerPanelTest {

	static MainWindow mw;

	@BeforeClass
	public static void startProgram() throws Exception {
		mw = Gui.startWith();
	}

	@Test
	public void firewallRulesRefuseInvalidAddressesAndKeepValidOnes() throws Exception {
		// Each test opens the same controller; Gui.edit returns the edited node.
		PSController c = (PSController) Gui.edit(mw, "10000001", null);
		PSControllerPanel panel = Gui.field(mw, "psControllerPanel");
		// Clicking, unlike setSelected, fires the checkbox's listeners before the rules dialog is
		// opened.
		Gui.click((AbstractButton) Gui.field(panel, "enableFw"));
		Gui.click((AbstractButton) Gui.field(panel, "fwRulesButton"));
		FwSetupDialog d = Gui.waitFor(FwSetupDialog.class, 10);
		AbstractButton ok = Gui.field(d, "okButton");
		Object v4 = ((Object[]) Gui.field(d, "v4fwRulesGui"))[0];
		Object v6 = ((Object[]) Gui.field(d, "v6fwRulesGui"))[0];
		JTextField v4addr = Gui.field(v4, "ipv4_addr"), v4mask = Gui.field(v4, "ipv4_netmask");
		JTextField v6addr = Gui.field(v6, "ipv6_addr"), v6prefix = Gui.field(v6, "ipv6_prefix");
		JCheckBox v4maint = Gui.field(v4, "enableMaint"), v6maint = Gui.field(v6, "enableMaint");
		Gui.run(() -> {
			// An IPv4 octet of 256 and an IPv6 address with two "::" are both invalid.
			v4addr.setText("127.0.0.256");
			v4mask.setText("255.0.0.0");
			v4maint.setSelected(true);
			v6addr.setText("fd00::1::2");
			v6prefix.setText("64");
			v6maint.setSelected(true);
		});

		Gui.click(ok);
		// An invalid address gives two messages in turn: the address error, then the rule error.
		assertEquals(Gui.text("msg.ipaddrinvalid"), Gui.message(10));
		assertEquals(Gui.text("msg.fwruleinvalid"), Gui.message(10));
		Gui.run(() -> v4addr.setText("127.000.0.1"));
		Gui.click(ok);
		assertEquals(Gui.text("msg.ipv6addrinvalid"), Gui.message(10));
		assertEquals(Gui.text("msg.fwruleinvalid"), Gui.message(10));
		assertTrue(d.isShowing());

		// Upper case and a zero group are accepted and kept in the compressed lower-case form
		// "fd00::1".
		Gui.run(() -> v6addr.setText("FD00:0::1"));
		Gui.click(ok);
		Gui.waitGone(FwSetupDialog.class, 10);
		assertEquals("127.0.0.1", c.getIPv4FwRules()[0].getIpv4Addr());
		assertEquals("fd00::1", c.getIPv6FwRules()[0].getIpv6Addr());
		assertEquals(64, c.getIPv6FwRules()[0].getIpv6Prefix());
	}

	@Test
	public void passwordChangeRefusesWrongCurrentPassword() throws Exception {
		PSController c = (PSController) Gui.edit(mw, "10000001", null);
		PSControllerPanel panel = Gui.field(mw, "psControllerPanel");
		Gui.click((AbstractButton) Gui.field(panel, "passwordButton"));
		PasswordChangeDialog d = Gui.waitFor(PasswordChangeDialog.class, 10);
		AbstractButton ok = Gui.field(d, "okButton");
		JTextField cur = Gui.field(d, "curPw"), pw = Gui.field(d, "newPw"), retype = Gui.field(d, "pwRetype");
		Gui.run(() -> {
			cur.setText("wrong");
			pw.setText("new-secret");
			retype.setText("new-secret");
		});

		Gui.click(ok);
		assertEquals(Gui.text("msg.curpwdosnotmatch"), Gui.message(10));
		Gui.run(() -> {
			cur.setText("admin");
			// The retyped password differs only in case, so the comparison is case-sensitive.
			retype.setText("new-secreT");
		});
		Gui.click(ok);
		assertEquals(Gui.text("msg.newpwdonotmatch"), Gui.message(10));

		Gui.run(() -> retype.setText("new-secret"));
		Gui.click(ok);
		Gui.waitGone(PasswordChangeDialog.class, 10);
		// The new password is kept on the controller as a hash.
		assertArrayEquals(PSControllerTools.getHash("new-secret".toCharArray()), c.getNewPw());
	}
}
