package de.solmevex.pscommon.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.solmevex.Gui;
import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.tools.PSControllerTools;

import java.io.ByteArrayInputStream;

import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/** The controller config as the program writes it on save and reads it on edit. */
public class XMLConfTest {

	@Test
	public void savedConfigReadsBackWithEncryptedValues() throws Exception {
		PSController c = (PSController) Gui.edit(Gui.startWith(), "10000001", null);
		PSHeadUnit hu = c.getHeadUnit("1");
		// as the password, DB password, application key and pass phrase dialogs' callers set them
		Gui.run(() -> {
			c.setNewPw("new admin pw".toCharArray());
			c.setDbPw("new db pw".toCharArray());
			c.setAppKey("0123456789abcdef");
			hu.setHostEncrypted(true);
			hu.createHostKey("pass phrase");
		});

		byte[] xml = new XMLConf().saveController(c).toByteArray();
		assertFalse(new String(xml, "UTF-8").contains("0123456789abcdef"));
		String hostKey = hu.getHostKey();
		Gui.run(() -> {
			c.setAppKey(null);
			c.clearDbPw();
			hu.setHostEncrypted((String) null);
			new XMLConf().readController(c, new ByteArrayInputStream(xml));
		});
		assertEquals("0123456789abcdef", c.getAppKey());
		assertArrayEquals(PSControllerTools.getHash("new db pw".toCharArray()), c.getDbPw());
		assertEquals(hostKey, hu.getHostKey());
		assertTrue(hu.isHostEncrypted());
		// the admin password is read by the controller only
		String pw = XPathFactory.newInstance().newXPath().evaluate("/config/global/pw", new InputSource(new ByteArrayInputStream(xml)));
		assertArrayEquals(PSControllerTools.getHash("new admin pw".toCharArray()), PSControllerTools.DecryptPW(pw));
	}
}
