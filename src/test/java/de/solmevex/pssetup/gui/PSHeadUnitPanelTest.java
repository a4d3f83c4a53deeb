/*
 * Drives the head-unit panel of one MainWindow to check two keys that it writes into the
 * PSHeadUnit returned by Gui.edit. The first test sets a pass phrase with the host-encryption
 * checkbox switched on, then switches the checkbox again, and checks the host key with
 * PSControllerTools after each step. The second test has the OSDP SCBK dialog reject a malformed
 * master key and then compares the stored SCBK with AES computed in the test.
 */
package de.solmevex.pssetup.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.solmevex.Gui;
import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.tools.PSControllerTools;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Keys of a head unit, set from the head-unit panel while its controller is edited. */
public class PSHeadUnitPanelTest {

	static MainWindow mw;

	/**
	 * Runs once for the class, so both tests share the same window and the same head unit.
	 */
	@BeforeClass
	public static void startProgram() throws Exception {
		mw = Gui.startWith();
	}

	@Test
	public void passPhraseGivesHostKeyAndCheckboxSwitchesIt() throws Exception {
		PSHeadUnit hu = (PSHeadUnit) Gui.edit(mw, "10000001", "1");
		PSHeadUnitPanel panel = Gui.field(mw, "psHeadUnitPanel");
		AbstractButton encrypted = Gui.field(panel, "isHostEncrypted");
		Gui.click(encrypted);
		Gui.click((AbstractButton) Gui.field(panel, "passPhraseButton"));
		PassPhraseDialog d = Gui.waitFor(PassPhraseDialog.class, 10);
		// Taken while the dialog is still open, so the inequality below shows that OK replaced the
		// key.
		String randomKey = hu.getHostKey();
		Gui.setText(d, "newPassPhrase", "my pass phrase");
		Gui.click((AbstractButton) Gui.field(d, "okButton"));
		Gui.waitGone(PassPhraseDialog.class, 10);

		byte[] key = hu.getHostKey().getBytes(StandardCharsets.US_ASCII);
		assertNotEquals(randomKey, hu.getHostKey());
		assertTrue(PSControllerTools.keyIsValid(key));
		assertTrue(PSControllerTools.cryptActiv(key));
		Gui.click(encrypted);
		Gui.run(() -> {
		});
		key = hu.getHostKey().getBytes(StandardCharsets.US_ASCII);
		assertTrue(PSControllerTools.keyIsValid(key));
		assertFalse(PSControllerTools.cryptActiv(key));
	}

	@Test
	public void osdpScbkIsDerivedFromMasterKey() throws Exception {
		PSHeadUnit hu = (PSHeadUnit) Gui.edit(mw, "10000001", "1");
		PSHeadUnitPanel panel = Gui.field(mw, "psHeadUnitPanel");
		JComboBox<?> acmIf = Gui.field(panel, "acmIf");
		// The interface is switched to OSDP before the SCBK button is clicked.
		Gui.run(() -> acmIf.setSelectedIndex(PSHeadUnit.ACM_IF_OSDP));
		Gui.click((AbstractButton) Gui.field(panel, "osdppdScbkButton"));
		OsdppdScbkDialog d = Gui.waitFor(OsdppdScbkDialog.class, 10);
		AbstractButton ok = Gui.field(d, "okButton");
		JTextField mk = Gui.field(d, "newOsdppdKey"), retype = Gui.field(d, "osdppdKeyRetype");
		Gui.click((AbstractButton) Gui.field(d, "scbkFromMkButton"));
		Gui.run(() -> {
			// Thirty-two characters, but the final G is not a hex digit, so OK must show the
			// invalid-key message and leave the dialog open for the second try.
			mk.setText("00112233445566778899AABBCCDDEEFG");
			retype.setText("00112233445566778899AABBCCDDEEFG");
		});
		Gui.click(ok);
		assertEquals(Gui.text("msg.osdppdscbkisinvalid"), Gui.message(10));

		Gui.run(() -> {
			// Thirty-two hex digits give 16 bytes, the size of an AES-128 key.
			mk.setText("00112233445566778899AABBCCDDEEFF");
			retype.setText("00112233445566778899AABBCCDDEEFF");
		});
		Gui.click(ok);
		Gui.waitGone(OsdppdScbkDialog.class, 10);
		// AES-128 of the head unit's CUID and its complement under the master key
		byte[] cuid = hu.getCUID(), block = new byte[16];
		// Needs at least 8 CUID bytes. If cuid[0] is 0x12, block[0] is 0x12 and block[8] is 0xED.
		for (int i = 0; i < 8; i++) {
			block[i] = cuid[i];
			block[i + 8] = (byte) ~cuid[i];
		}
		// The input is exactly one 16-byte block, so ECB without padding gives 16 bytes, which
		// format as 32 hex characters.
		Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex("00112233445566778899AABBCCDDEEFF"), "AES"));
		// Both sides are upper-case, so the letter case of the stored SCBK does not matter.
		assertEquals(HexFormat.of().withUpperCase().formatHex(aes.doFinal(block)), hu.getOsdppdScbk().toUpperCase());
	}
}
