/*
 * Runs the edit jobs against three controllers found once at class start. A test opens a
 * controller or head unit with edit(), which selects the node, enters the password and waits until
 * its controller is editing; it then changes panel fields and dialogs and ends with save() or
 * discard(), so no node is left editing for the next test. save() confirms, waits through the poll
 * of the controller's old address and returns once the tree holds a new controller object, which
 * is why tests fetch controllers again after saving.
 */
package de.solmevex.pssetup.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.solmevex.Gui;
import de.solmevex.pscommon.datatype.MyTreeNode;
import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.gui.PSJTree;
import de.solmevex.pscommon.tools.PSControllerTools;

import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Edit jobs, driven from the main window against three controller stand-ins: edit with the
 * password, save, discard, the controller and head-unit dialogs, head-unit settings files and
 * removing a reader.
 */
public class EditJobsTest {

	/**
	 * Serials of the three controllers; A serves the password and reader-removal tests, B the
	 * controller dialogs, C the head-unit settings.
	 */
	private static final String A = "10000001", B = "10000002", C = "10000003";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static MainWindow mw;
	private static PSJTree tree;

	@BeforeClass
	public static void startAndSearch() throws Exception {
		mw = Gui.startWith("--count", "3");
		tree = mw.getControllerTree();
		Gui.search(3);
	}

	/**
	 * setSelected changes the button's state without firing its action listeners, so the value
	 * only counts where the panel or dialog reads the field.
	 */
	static void tick(Object owner, String field) throws Exception {
		AbstractButton b = Gui.field(owner, field);
		Gui.run(() -> b.setSelected(true));
	}

	private static PSController controller(String serial) throws Exception {
		return Gui.call(() -> tree.getController(serial));
	}

	/**
	 * The node may be a controller or one of its head units; either way editing is checked on the
	 * controller that owns it.
	 */
	private static void edit(MyTreeNode node, String pw) throws Exception {
		Gui.select(node);
		Gui.fire("edit");
		Gui.password(pw);
		Gui.until(() -> node.getController().isEditing(), 20);
	}

	/** Saves the edited controller and waits until it is back. */
	private static void save(String serial) throws Exception {
		// The object is kept from before the save because the save replaces it in the tree; the
		// last wait ends when a different object is stored under the same serial.
		PSController old = controller(serial);
		Gui.fire("savechanges");
		Gui.answer("msg.savechanges");
		Gui.wake("PSControllerTools.poll", old.getAddr(), 60);
		Gui.answer("msg.writepssuccess");
		Gui.until(() -> tree.getController(serial) != old, 10);
	}

	private static void discard() throws Exception {
		Gui.fire("discardchanges");
		Gui.answer("msg.discardchanges");
		// Discarding ends once the tree no longer reports an editing node.
		Gui.until(() -> !tree.isNodeEditing(), 30);
	}

	/** Clicks a panel's button and returns the dialog it opens. */
	private static <T extends Window> T open(Object panel, String button, Class<T> dialog) throws Exception {
		Gui.click((AbstractButton) Gui.field(panel, button));
		return Gui.waitFor(dialog, 10);
	}

	@Test
	public void editAsksAgainAfterWrongPasswordAndDiscardKeepsConfig() throws Exception {
		PSController c = controller(A);
		Gui.select(c);
		Gui.fire("edit");
		Gui.password("wrong");
		// A wrong password makes reading the config fail; after that message the password is asked
		// for again.
		Gui.answer("msg.readpsconfigfailed");
		Gui.password("admin");
		Gui.until(c::isEditing, 20);
		// the config was read: the panel is editable and shows the controller's values
		PSControllerPanel p = Gui.field(mw, "psControllerPanel");
		// The annotation field is enabled only once the config has been read for editing.
		JTextComponent annotation = Gui.field(p, "annotation");
		assertTrue(Gui.call(annotation::isEnabled));
		assertEquals("127.0.0.2", c.getIPv4Addr());
		assertEquals("cf", c.getLogFilter());

		Gui.run(() -> annotation.setText("Discarded"));
		discard();
		PSController reloaded = controller(A);
		assertFalse(reloaded.isEditing());
		edit(reloaded, "admin");
		// An empty annotation after editing again shows that the discarded text was never written.
		assertEquals("", Gui.call(annotation::getText));
		discard();
	}

	@Test
	public void controllerDialogsAndFieldsAreKeptBySave() throws Exception {
		edit(controller(B), "admin");
		PSControllerPanel p = Gui.field(mw, "psControllerPanel");
		Gui.setText(p, "annotation", "Lobby");
		Gui.setText(p, "ipv4_netmask", "255.255.0.0");
		// "07" is typed with a leading zero; after saving, the config holds "7".
		Gui.setText(p, "logfileSize", "07");
		JComboBox<?> ipMode = Gui.field(p, "ipMode");
		// The combo box index IP_MODE_IPV4 comes back from the config as the string "1".
		Gui.run(() -> ipMode.setSelectedIndex(PSController.IP_MODE_IPV4));

		PasswordChangeDialog pw = open(p, "passwordButton", PasswordChangeDialog.class);
		Gui.setText(pw, "curPw", "admin");
		Gui.setText(pw, "newPw", "secret");
		Gui.setText(pw, "pwRetype", "secret");
		Gui.ok(pw);
		PasswordChangeDialog dbPw = open(p, "dbPasswordButton", PasswordChangeDialog.class);
		// Only the new database password is entered here; no current one is typed in this dialog.
		Gui.setText(dbPw, "newPw", "dbsecret");
		Gui.setText(dbPw, "pwRetype", "dbsecret");
		Gui.ok(dbPw);
		ApplicationKeyDialog key = open(p, "appKeyButton", ApplicationKeyDialog.class);
		Gui.setText(key, "newAppKey", "0123456789abcdef");
		Gui.setText(key, "appKeyRetype", "0123456789abcdef");
		Gui.ok(key);
		// The firewall is enabled before its rules dialog is opened.
		tick(p, "enableFw");
		FwSetupDialog fw = open(p, "fwRulesButton", FwSetupDialog.class);
		// The first IPv4 rule row of the dialog, filled like a panel through its own fields.
		Object rule = ((Object[]) Gui.field(fw, "v4fwRulesGui"))[0];
		Gui.setText(rule, "ipv4_addr", "127.0.0.1");
		Gui.setText(rule, "ipv4_netmask", "255.0.0.0");
		tick(rule, "enableMaint");
		Gui.ok(fw);
		LogFilterDialog log = open(p, "logfilterButton", LogFilterDialog.class);
		tick(log, "filterDiEvents");
		Gui.ok(log);

		save(B);
		PSController c = controller(B);
		// the controller answers with the saved annotation and netmask
		assertEquals("Lobby", c.getInfoAnnotation());
		assertEquals("255.255.0.0", PSControllerTools.getParam(c.getInfo(), "netmask"));
		// the new password opens it, and the config holds every change
		edit(c, "secret");
		assertEquals("Lobby", c.getAnnotation());
		assertEquals("1", c.getIPMode());
		assertEquals("255.255.0.0", c.getIPv4Netmask());
		assertEquals("7", c.getLogfileSize());
		// The database password is kept as a hash, so it is compared with the hash of the typed
		// text.
		assertArrayEquals(PSControllerTools.getHash("dbsecret".toCharArray()), c.getDbPw());
		assertEquals("0123456789abcdef", c.getAppKey());
		assertTrue(c.isFwEnabled());
		assertEquals("127.0.0.1", c.getIPv4FwRules()[0].getIpv4Addr());
		assertTrue(c.getIPv4FwRules()[0].isMaintEnabled());
		// The log filter is the default bits plus the DI events bit ticked in the dialog.
		assertEquals(PSController.PSLOG_LOGFILTER_DEFAULT | PSController.PSLOG_DI_EVENTS, c.getLogFilterInt());
		discard();
	}

	@Test
	public void headUnitDialogsAndFieldsAreKeptBySave() throws Exception {
		// Head unit 1 of controller C; the edit covers the whole controller.
		PSHeadUnit hu = controller(C).getHeadUnit(1);
		edit(hu, "admin");
		PSHeadUnitPanel p = Gui.field(mw, "psHeadUnitPanel");
		Gui.setText(p, "annotation", "Door 1");
		Gui.setText(p, "pinCodeLen", "5");
		tick(p, "isHostEncrypted");
		PassPhraseDialog phrase = open(p, "passPhraseButton", PassPhraseDialog.class);
		Gui.setText(phrase, "newPassPhrase", "phrase");
		Gui.ok(phrase);

		JComboBox<?> acmIf = Gui.field(p, "acmIf");
		Gui.run(() -> acmIf.setSelectedIndex(PSHeadUnit.ACM_IF_OSDP));
		OsdppdScbkDialog scbk = open(p, "osdppdScbkButton", OsdppdScbkDialog.class);
		Gui.setText(scbk, "newOsdppdKey", "0123456789abcdef");
		Gui.setText(scbk, "osdppdKeyRetype", "0123456789abcdef");
		Gui.ok(scbk);
		// After OK the key is held as a 32-character string.
		assertEquals("30313233343536373839616263646566", hu.getOsdppdScbk());
		scbk = open(p, "osdppdScbkButton", OsdppdScbkDialog.class);
		// With the master-key option ticked the stored value is derived from the typed text, so
		// only its length and its difference from the plain key's value are checked.
		tick(scbk, "scbkFromMkButton");
		Gui.setText(scbk, "newOsdppdKey", "master-key-0001!");
		Gui.setText(scbk, "osdppdKeyRetype", "master-key-0001!");
		Gui.ok(scbk);
		assertEquals(32, hu.getOsdppdScbk().length());
		assertNotEquals("30313233343536373839616263646566", hu.getOsdppdScbk());

		ActionDialog actions = open(p, "actionButton", ActionDialog.class);
		JTextComponent[] action = Gui.field(actions, "actions");
		// The first action field holds the identification-success action.
		Gui.run(() -> action[0].setText("ENA;5:GRN;5;ON"));
		Gui.ok(actions);
		assertEquals("ENA;5:GRN;5;ON", hu.getIdentificationSuccess());
		tick(p, "isLocalEnrollEnabled");
		MasterCardDialog cards = open(p, "localEnrollMasterCardsButton", MasterCardDialog.class);
		JTextComponent[] card = Gui.field(cards, "masterCards");
		Gui.run(() -> {
			card[0].setText("4711");
			card[2].setText("0815");
		});
		Gui.ok(cards);
		assertEquals("0;4711:0815", hu.getLocalEnroll()); // the tick is a plain field, taken on save
		tick(p, "isBaltechreaderEncrypted");
		BaltechReaderKeyDialog reader = open(p, "baltechreaderEncryptButton", BaltechReaderKeyDialog.class);
		Gui.setText(reader, "newBaltechReaderKey", "00112233445566778899AABBCCDDEEFF");
		Gui.setText(reader, "baltechReaderKeyRetype", "00112233445566778899AABBCCDDEEFF");
		Gui.ok(reader);
		// Host key and SCBK are generated or derived and not known in advance, so they are taken
		// before the save and compared afterwards.
		String hostKey = hu.getHostKey(), osdp = hu.getOsdppdScbk();

		save(C);
		PSHeadUnit back = controller(C).getHeadUnit(1);
		assertEquals("Door 1", back.getInfoAnnotation());
		edit(back, "admin");
		assertEquals("Door 1", back.getAnnotation());
		assertEquals("5", back.getPinCodeLen());
		assertEquals(hostKey, back.getHostKey());
		assertTrue(back.isHostEncrypted());
		assertEquals(PSHeadUnit.ACM_IF_OSDP, back.getAcmIfInt());
		assertEquals(osdp, back.getOsdppdScbk());
		assertEquals("ENA;5:GRN;5;ON", back.getIdentificationSuccess());
		// The leading "1;" shows the local-enroll tick was taken on save, unlike the "0;" read
		// before it.
		assertEquals("1;4711:0815", back.getLocalEnroll());
		assertEquals("1;00112233445566778899AABBCCDDEEFF", back.getBaltechReaderEncryption());
		discard();
	}

	@Test
	public void headUnitSettingsGoToAFileAndIntoTheOtherHeadUnit() throws Exception {
		// Head unit one's settings are saved to a file and loaded into head unit two of the same
		// controller.
		PSController c = controller(C);
		PSHeadUnit one = c.getHeadUnit(1), two = c.getHeadUnit(2);
		edit(one, "admin");
		PSHeadUnitPanel p = Gui.field(mw, "psHeadUnitPanel");
		Gui.setText(p, "pinCodeLen", "6");
		Gui.setText(p, "verificationTimeout", "0300");
		tick(p, "isHostEncrypted");
		Gui.fire("savesettings");
		// On saving, the settings dialog is confirmed before the file is chosen; on loading, the
		// file comes first.
		Gui.ok(Gui.waitFor(PSSettingsDialog.class, 10));
		Gui.choose(new File(tmp.getRoot(), "hu"));
		// The name was chosen as "hu", and the settings appear in hu.xml.
		File saved = new File(tmp.getRoot(), "hu.xml");
		Gui.until(saved::isFile, 10);

		Gui.select(two);
		Gui.fire("loadsettings");
		Gui.choose(saved);
		Gui.ok(Gui.waitFor(PSSettingsDialog.class, 10));
		// Waiting for the PIN length shows the load has reached head unit two before the other
		// values are checked.
		Gui.until(() -> "6".equals(two.getPinCodeLen()), 10);
		// "0300" was typed; the model holds 300 while the panel field still shows "0300".
		assertEquals(300, two.getVerificationTimeout());
		assertEquals(one.getHostKey(), two.getHostKey());
		assertTrue(two.isHostEncrypted());
		JTextComponent timeout = Gui.field(p, "verificationTimeout");
		assertEquals("0300", Gui.call(timeout::getText));
		discard();
	}

	@Test
	public void removedReaderIsGoneAfterSave() throws Exception {
		PSController c = controller(A);
		PSHeadUnit two = c.getHeadUnit(2);
		// Editing head unit 1 of A and removing that reader leaves head unit two.
		edit(c.getHeadUnit(1), "admin");
		Gui.fire("removepsreader");
		Gui.answer("msg.removepsreader");
		Gui.until(() -> c.getChildCount() == 1, 10);
		assertEquals("1", two.getReaderNo()); // the one left becomes reader 1

		save(A);
		PSController back = controller(A);
		// After saving, the controller's info reports a single reader device.
		assertEquals("1", PSControllerTools.getParam(back.getInfo(), PSControllerTools.READERDEV_S));
		assertEquals(1, back.getHeadUnitNum());
		assertEquals(1, back.getChildCount());
	}
}
