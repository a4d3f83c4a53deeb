/*
 * Drives the controller jobs of setup mode through the main window and checks their messages and
 * the controller tree they leave behind. The program starts once per class, so the tree is emptied
 * before each test, and each test that needs controllers first calls search(), which looks for the
 * two answering controllers. listed() turns the tree into sorted "serial:readers" strings so whole
 * results can be compared at once.
 */
package de.solmevex.pssetup.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.solmevex.Gui;
import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.tools.PSControllerTools;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Controller jobs of setup mode (search, add, list save/load, remove, status, set time, reboot),
 * driven through the main window with the controller stand-in (two controllers) answering.
 */
public class ControllerJobsTest {

	/**
	 * JUnit gives each test a fresh directory for the saved controller list and deletes it
	 * afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set once in startProgram and shared by every test, so tree state would carry over between
	 * tests without emptyTree.
	 */
	private static MainWindow mw;

	@BeforeClass
	public static void startProgram() throws Exception {
		mw = Gui.startWith();
	}

	@Before
	public void emptyTree() throws Exception {
		// Removing every child of the root means no controller found by an earlier test is left;
		// each test starts from an empty tree.
		Gui.run(() -> mw.ptRemoveAllChildren(Gui.tree().getRoot()));
	}

	/** "serial:readers" of each controller in the tree, sorted. */
	static List<String> listed() throws Exception {
		// Each controller yields its serial, a colon and its readers' numbers with no separator,
		// so readers 1 and 2 of 10000001 give "10000001:12".
		return Gui.call(() -> {
			List<String> l = new ArrayList<>();
			for (PSController c : Gui.tree().getAllController()) {
				StringBuilder sb = new StringBuilder(c.getSerial()).append(':');
				for (PSHeadUnit h : c.getHeadUnits())
					sb.append(h.getReaderNo());
				l.add(sb.toString());
			}
			// Sorting with null uses natural order, so the result does not depend on the order in
			// which the controllers answered.
			l.sort(null);
			return l;
		});
	}

	/**
	 * Searches for two controllers and returns 10000001, which the tests then select or inspect.
	 */
	private static PSController search() throws Exception {
		Gui.search(2);
		return Gui.call(() -> Gui.tree().getController("10000001"));
	}

	@Test
	public void searchFindsBothControllersWithHeadUnits() throws Exception {
		search();
		assertEquals(List.of("10000001:12", "10000002:12"), listed());
		assertEquals("127.0.0.3", Gui.tree().getController("10000002").getAddr());
	}

	@Test
	public void addByAddressAndUnknownName() throws Exception {
		// Two cases: a loopback address where the second controller answers, and a name under the
		// reserved .invalid domain, which never resolves, so that add fails.
		for (String addr : new String[] { "127.0.0.3", "no-such-controller.invalid" }) {
			Gui.fire("addcontroller");
			AddControllerDialog d = Gui.waitFor(AddControllerDialog.class, 10);
			Gui.setText(d, "filename", addr);
			Gui.click((JButton) Gui.field(d, "okButton"));
			String msg = Gui.message(60);
			Gui.idle(10);
			if (addr.startsWith("127")) {
				assertEquals(Gui.text("msg.searchpssuccess"), msg);
				// Only the added controller is listed because the tree was emptied before the
				// test.
				assertEquals(List.of("10000002:12"), listed());
			} else {
				assertEquals(Gui.text("msg.searchpsfailed"), msg);
			}
		}
	}

	@Test
	public void saveThenLoadControllerList() throws Exception {
		search();
		File f = new File(tmp.getRoot(), "controllers");
		Gui.fire("savepersistent");
		Gui.choose(f);
		Gui.idle(10);
		// The file was chosen without an extension, and the list is read back from
		// controllers.xml.
		File xml = new File(tmp.getRoot(), "controllers.xml");
		String s = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		assertTrue(s, s.contains("10000002") && s.contains("127.0.0.3"));

		// Clearing the tree again makes the final listing come only from the loaded file.
		emptyTree();
		Gui.fire("loadpersistent");
		Gui.choose(xml);
		assertEquals(Gui.text("msg.searchpssuccess"), Gui.message(120));
		Gui.idle(10);
		assertEquals(List.of("10000001:12", "10000002:12"), listed());
	}

	@Test
	public void removeOneThenAll() throws Exception {
		Gui.select(search());
		Gui.fire("remove");
		assertEquals(Gui.text("msg.removepscontroller"), Gui.message(10));
		assertEquals(List.of("10000002:12"), listed());
		Gui.fire("removeallcontroller");
		assertEquals(Gui.text("msg.removeallcontroller"), Gui.message(10));
		assertEquals(0, (int) Gui.call(() -> Gui.tree().getChildCount()));
	}

	@Test
	public void statusViewsAndUpdate() throws Exception {
		PSController c = search();
		Gui.select(c);
		PSControllerPanel cp = Gui.field(mw, "psControllerPanel");
		JEditorPane status = Gui.field(cp, "status");
		String first = Gui.call(status::getText);
		assertTrue(first, first.contains("10000001") && first.contains("127.0.0.2/255.0.0.0")
			&& first.contains(PSControllerTools.getParam(c.getInfo(), "mac")));
		// Waiting over a second lets the date in the refreshed status differ from the first text;
		// within the same second both texts could match.
		Thread.sleep(1100);
		Gui.run(((JButton) Gui.field(cp, "updateButton"))::doClick);
		assertFalse("date refreshed", first.equals(Gui.call(status::getText)));

		// Head units are looked up by reader number, and the status names them as serial-reader,
		// here 10000001-2.
		Gui.select(c.getHeadUnit("2"));
		PSHeadUnitPanel hp = Gui.field(mw, "psHeadUnitPanel");
		JEditorPane hs = Gui.field(hp, "status");
		String h = Gui.call(hs::getText);
		assertTrue(h, h.contains("10000001-2"));
		Thread.sleep(1100);
		Gui.run(((JButton) Gui.field(hp, "updateButton"))::doClick);
		assertFalse("date refreshed", h.equals(Gui.call(hs::getText)));
	}

	@Test
	public void setTimeAsksAgainAfterWrongPassword() throws Exception {
		Gui.select(search());
		Gui.fire("settime");
		// The wrong password gives the failure message and a second password prompt, which the
		// correct password then answers.
		Gui.password("wrong");
		assertEquals(Gui.text("msg.settimefailed"), Gui.message(60));
		Gui.password("admin");
		assertEquals(Gui.text("msg.settimesuccess"), Gui.message(60));
		Gui.idle(10);
	}

	@Test
	public void rebootGoesAwayAndComesBack() throws Exception {
		PSController c = search();
		Gui.select(c);
		Gui.fire("reboot");
		Gui.password("admin");
		// Up to 200 checks 50 ms apart, about ten seconds, until the worker thread field is set,
		// so the online check falls inside the running reboot.
		for (int i = 0; i < 200 && Gui.field(mw, "psWorkerThread") == null; i++)
			Thread.sleep(50);
		assertFalse("gone while rebooting", new PSControllerTools().isControllerOnline(c));
		assertEquals(Gui.text("msg.rebootpssuccess"), Gui.message(240));
		Gui.idle(10);
		// The controller is fetched from the tree again after the reboot has finished.
		PSController back = Gui.tree().getController("10000001");
		assertNotNull(back);
		assertTrue(new PSControllerTools().isControllerOnline(back));
	}
}
