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
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.PSJTree;
import de.solmevex.pscommon.gui.PasswordDialog;
import de.solmevex.pscommon.tools.PSControllerTools;
import de.solmevex.pssetup.IntusPSSetup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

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

	private static final String A = "10000001", B = "10000002", C = "10000003";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static MainWindow mw;
	private static PSJTree tree;

	@BeforeClass
	public static void startAndSearch() throws Exception {
		Gui.standin("--count", "3");
		mw = Gui.start();
		tree = mw.getControllerTree();
		fire("searchcontroller");
		until(() -> tree.getChildCount() == 3 && Gui.field(mw, "psWorkerThread") == null, 60);
	}

	/** Fires an action command of the main window without waiting. */
	static void fire(String command) throws Exception {
		MainWindow w = IntusPSSetup.getMainWindow();
		ActionListener l = ((JButton) Gui.field(w, "searchButton")).getActionListeners()[0];
		Gui.later(() -> l.actionPerformed(new ActionEvent(w, ActionEvent.ACTION_PERFORMED, command)));
	}

	static void until(Callable<Boolean> done, int seconds) throws Exception {
		for (int i = 0; i < seconds * 20; i++) {
			if (Gui.call(done))
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Answers the next message or question, which must show the text of key, with OK or Yes. */
	static void answer(String key) throws Exception {
		assertEquals(IntusPSSetup.getTextManager().getString(key), Gui.message(120));
	}

	/** Chooses f in the next file chooser and returns the file it offered. */
	static File choose(File f) throws Exception {
		for (int i = 0; i < 60 * 20; i++) {
			for (Window w : Window.getWindows()) {
				JFileChooser fc = w instanceof JDialog && w.isShowing() ? find((Container) w, JFileChooser.class) : null;
				if (fc != null) {
					File offered = fc.getSelectedFile();
					Gui.run(() -> {
						fc.setSelectedFile(f);
						fc.approveSelection();
					});
					return offered;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no file chooser");
	}

	static <T> T find(Container c, Class<T> type) {
		for (Component comp : c.getComponents()) {
			if (type.isInstance(comp))
				return type.cast(comp);
			if (comp instanceof Container) {
				T t = find((Container) comp, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	static void password(String pw) throws Exception {
		PasswordDialog d = Gui.waitFor(PasswordDialog.class, 20);
		type(d, "pw", pw);
		ok(d);
	}

	static void type(Object owner, String field, String text) throws Exception {
		JTextComponent t = Gui.field(owner, field);
		Gui.run(() -> t.setText(text));
	}

	static void tick(Object owner, String field) throws Exception {
		AbstractButton b = Gui.field(owner, field);
		Gui.run(() -> b.setSelected(true));
	}

	static void ok(MyDialog d) throws Exception {
		Gui.click((AbstractButton) Gui.field(d, "okButton"));
		until(() -> !d.isShowing(), 10);
	}

	static void select(MyTreeNode node) throws Exception {
		Gui.run(() -> IntusPSSetup.getMainWindow().getControllerTree().setSelectionPath(new TreePath(node.getPath())));
	}

	private static PSController controller(String serial) throws Exception {
		return Gui.call(() -> tree.getController(serial));
	}

	private static void edit(MyTreeNode node, String pw) throws Exception {
		select(node);
		fire("edit");
		password(pw);
		until(() -> node.getController().isEditing(), 20);
	}

	/** Saves the edited controller and waits until it is back. */
	private static void save(String serial) throws Exception {
		PSController old = controller(serial);
		fire("savechanges");
		answer("msg.savechanges");
		Gui.wake("PSControllerTools.poll", old.getAddr(), 60);
		answer("msg.writepssuccess");
		until(() -> tree.getController(serial) != old, 10);
	}

	private static void discard() throws Exception {
		fire("discardchanges");
		answer("msg.discardchanges");
		until(() -> !tree.isNodeEditing(), 30);
	}

	/** Clicks a panel's button and returns the dialog it opens. */
	private static <T extends Window> T open(Object panel, String button, Class<T> dialog) throws Exception {
		Gui.click((AbstractButton) Gui.field(panel, button));
		return Gui.waitFor(dialog, 10);
	}

	@Test
	public void editAsksAgainAfterWrongPasswordAndDiscardKeepsConfig() throws Exception {
		PSController c = controller(A);
		select(c);
		fire("edit");
		password("wrong");
		answer("msg.readpsconfigfailed");
		password("admin");
		until(c::isEditing, 20);
		// the config was read: the panel is editable and shows the controller's values
		PSControllerPanel p = Gui.field(mw, "psControllerPanel");
		JTextComponent annotation = Gui.field(p, "annotation");
		assertTrue(Gui.call(annotation::isEnabled));
		assertEquals("127.0.0.2", c.getIPv4Addr());
		assertEquals("cf", c.getLogFilter());

		Gui.run(() -> annotation.setText("Discarded"));
		discard();
		PSController reloaded = controller(A);
		assertFalse(reloaded.isEditing());
		edit(reloaded, "admin");
		assertEquals("", Gui.call(annotation::getText));
		discard();
	}

	@Test
	public void controllerDialogsAndFieldsAreKeptBySave() throws Exception {
		edit(controller(B), "admin");
		PSControllerPanel p = Gui.field(mw, "psControllerPanel");
		type(p, "annotation", "Lobby");
		type(p, "ipv4_netmask", "255.255.0.0");
		type(p, "logfileSize", "07");
		JComboBox<?> ipMode = Gui.field(p, "ipMode");
		Gui.run(() -> ipMode.setSelectedIndex(PSController.IP_MODE_IPV4));

		PasswordChangeDialog pw = open(p, "passwordButton", PasswordChangeDialog.class);
		type(pw, "curPw", "admin");
		type(pw, "newPw", "secret");
		type(pw, "pwRetype", "secret");
		ok(pw);
		PasswordChangeDialog dbPw = open(p, "dbPasswordButton", PasswordChangeDialog.class);
		type(dbPw, "newPw", "dbsecret");
		type(dbPw, "pwRetype", "dbsecret");
		ok(dbPw);
		ApplicationKeyDialog key = open(p, "appKeyButton", ApplicationKeyDialog.class);
		type(key, "newAppKey", "0123456789abcdef");
		type(key, "appKeyRetype", "0123456789abcdef");
		ok(key);
		tick(p, "enableFw");
		FwSetupDialog fw = open(p, "fwRulesButton", FwSetupDialog.class);
		Object rule = ((Object[]) Gui.field(fw, "v4fwRulesGui"))[0];
		type(rule, "ipv4_addr", "127.0.0.1");
		type(rule, "ipv4_netmask", "255.0.0.0");
		tick(rule, "enableMaint");
		ok(fw);
		LogFilterDialog log = open(p, "logfilterButton", LogFilterDialog.class);
		tick(log, "filterDiEvents");
		ok(log);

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
		assertArrayEquals(PSControllerTools.getHash("dbsecret".toCharArray()), c.getDbPw());
		assertEquals("0123456789abcdef", c.getAppKey());
		assertTrue(c.isFwEnabled());
		assertEquals("127.0.0.1", c.getIPv4FwRules()[0].getIpv4Addr());
		assertTrue(c.getIPv4FwRules()[0].isMaintEnabled());
		assertEquals(PSController.PSLOG_LOGFILTER_DEFAULT | PSController.PSLOG_DI_EVENTS, c.getLogFilterInt());
		discard();
	}

	@Test
	public void headUnitDialogsAndFieldsAreKeptBySave() throws Exception {
		PSHeadUnit hu = controller(C).getHeadUnit(1);
		edit(hu, "admin");
		PSHeadUnitPanel p = Gui.field(mw, "psHeadUnitPanel");
		type(p, "annotation", "Door 1");
		type(p, "pinCodeLen", "5");
		tick(p, "isHostEncrypted");
		PassPhraseDialog phrase = open(p, "passPhraseButton", PassPhraseDialog.class);
		type(phrase, "newPassPhrase", "phrase");
		ok(phrase);

		JComboBox<?> acmIf = Gui.field(p, "acmIf");
		Gui.run(() -> acmIf.setSelectedIndex(PSHeadUnit.ACM_IF_OSDP));
		OsdppdScbkDialog scbk = open(p, "osdppdScbkButton", OsdppdScbkDialog.class);
		type(scbk, "newOsdppdKey", "0123456789abcdef");
		type(scbk, "osdppdKeyRetype", "0123456789abcdef");
		ok(scbk);
		assertEquals("30313233343536373839616263646566", hu.getOsdppdScbk());
		scbk = open(p, "osdppdScbkButton", OsdppdScbkDialog.class);
		tick(scbk, "scbkFromMkButton");
		type(scbk, "newOsdppdKey", "master-key-0001!");
		type(scbk, "osdppdKeyRetype", "master-key-0001!");
		ok(scbk);
		assertEquals(32, hu.getOsdppdScbk().length());
		assertNotEquals("30313233343536373839616263646566", hu.getOsdppdScbk());

		ActionDialog actions = open(p, "actionButton", ActionDialog.class);
		JTextComponent[] action = Gui.field(actions, "actions");
		Gui.run(() -> action[0].setText("ENA;5:GRN;5;ON"));
		ok(actions);
		assertEquals("ENA;5:GRN;5;ON", hu.getIdentificationSuccess());
		tick(p, "isLocalEnrollEnabled");
		MasterCardDialog cards = open(p, "localEnrollMasterCardsButton", MasterCardDialog.class);
		JTextComponent[] card = Gui.field(cards, "masterCards");
		Gui.run(() -> {
			card[0].setText("4711");
			card[2].setText("0815");
		});
		ok(cards);
		assertEquals("0;4711:0815", hu.getLocalEnroll()); // the tick is a plain field, taken on save
		tick(p, "isBaltechreaderEncrypted");
		BaltechReaderKeyDialog reader = open(p, "baltechreaderEncryptButton", BaltechReaderKeyDialog.class);
		type(reader, "newBaltechReaderKey", "00112233445566778899AABBCCDDEEFF");
		type(reader, "baltechReaderKeyRetype", "00112233445566778899AABBCCDDEEFF");
		ok(reader);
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
		assertEquals("1;4711:0815", back.getLocalEnroll());
		assertEquals("1;00112233445566778899AABBCCDDEEFF", back.getBaltechReaderEncryption());
		discard();
	}

	@Test
	public void headUnitSettingsGoToAFileAndIntoTheOtherHeadUnit() throws Exception {
		PSController c = controller(C);
		PSHeadUnit one = c.getHeadUnit(1), two = c.getHeadUnit(2);
		edit(one, "admin");
		PSHeadUnitPanel p = Gui.field(mw, "psHeadUnitPanel");
		type(p, "pinCodeLen", "6");
		type(p, "verificationTimeout", "0300");
		tick(p, "isHostEncrypted");
		fire("savesettings");
		ok(Gui.waitFor(PSSettingsDialog.class, 10));
		choose(new File(tmp.getRoot(), "hu"));
		File saved = new File(tmp.getRoot(), "hu.xml");
		until(saved::isFile, 10);

		select(two);
		fire("loadsettings");
		choose(saved);
		ok(Gui.waitFor(PSSettingsDialog.class, 10));
		until(() -> "6".equals(two.getPinCodeLen()), 10);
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
		edit(c.getHeadUnit(1), "admin");
		fire("removepsreader");
		answer("msg.removepsreader");
		until(() -> c.getChildCount() == 1, 10);
		assertEquals("1", two.getReaderNo()); // the one left becomes reader 1

		save(A);
		PSController back = controller(A);
		assertEquals("1", PSControllerTools.getParam(back.getInfo(), PSControllerTools.READERDEV_S));
		assertEquals(1, back.getHeadUnitNum());
		assertEquals(1, back.getChildCount());
	}
}
