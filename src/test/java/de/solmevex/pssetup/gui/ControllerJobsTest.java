package de.solmevex.pssetup.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.solmevex.Gui;
import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.gui.PSJTree;
import de.solmevex.pscommon.gui.PasswordDialog;
import de.solmevex.pscommon.tools.PSControllerTools;
import de.solmevex.pssetup.IntusPSSetup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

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

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static MainWindow mw;

	@BeforeClass
	public static void startProgram() throws Exception {
		Gui.standin();
		mw = Gui.start();
	}

	@Before
	public void emptyTree() throws Exception {
		Gui.run(() -> mw.ptRemoveAllChildren(tree().getRoot()));
	}

	static PSJTree tree() {
		return IntusPSSetup.getMainWindow().getControllerTree();
	}

	static String text(String key) {
		return IntusPSSetup.getTextManager().getString(key);
	}

	/** Fires an action command of the main window's listener without waiting. */
	static void fire(String cmd) throws Exception {
		JButton b = Gui.field(IntusPSSetup.getMainWindow(), "searchButton");
		Gui.later(() -> b.getActionListeners()[0].actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, cmd)));
	}

	/** Waits until no background job runs and the toolbar is enabled again. */
	static void idle(int seconds) throws Exception {
		MainWindow w = IntusPSSetup.getMainWindow();
		JButton b = Gui.field(w, "searchButton");
		for (int i = 0; i < seconds * 10; i++) {
			if (Gui.call(() -> Gui.field(w, "psWorkerThread") == null && b.isEnabled()))
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("job still running");
	}

	/** Waits for a message or question box, presses the button and returns the message. */
	static String answer(String button, int seconds) throws Exception {
		for (int i = 0; i < seconds * 20; i++) {
			for (Window w : Window.getWindows()) {
				JOptionPane p = w.getClass() == JDialog.class && ((JDialog) w).isModal() && w.isShowing()
					? find((Container) w, JOptionPane.class) : null;
				if (p != null) {
					Gui.click(p, button);
					for (int j = 0; j < 100 && w.isShowing(); j++)
						Thread.sleep(50);
					return String.valueOf(p.getMessage());
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no message shown");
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

	static void select(DefaultMutableTreeNode node) throws Exception {
		Gui.run(() -> tree().setSelectionPath(new TreePath(node.getPath())));
	}

	static void password(String pw) throws Exception {
		PasswordDialog d = Gui.waitFor(PasswordDialog.class, 10);
		Gui.run(() -> {
			try {
				((JPasswordField) Gui.field(d, "pw")).setText(pw);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Gui.click((JButton) Gui.field(d, "okButton"));
		Gui.waitGone(PasswordDialog.class, 5);
	}

	static void choose(File f) throws Exception {
		JDialog d = Gui.waitFor(JDialog.class, 10);
		JFileChooser fc = find(d, JFileChooser.class);
		Gui.later(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	/** "serial:readers" of each controller in the tree, sorted. */
	static List<String> listed() throws Exception {
		return Gui.call(() -> {
			List<String> l = new ArrayList<>();
			for (PSController c : tree().getAllController()) {
				StringBuilder sb = new StringBuilder(c.getSerial()).append(':');
				for (PSHeadUnit h : c.getHeadUnits())
					sb.append(h.getReaderNo());
				l.add(sb.toString());
			}
			l.sort(null);
			return l;
		});
	}

	static PSController search() throws Exception {
		fire("searchcontroller");
		idle(60);
		return Gui.call(() -> tree().getController("10000001"));
	}

	@Test
	public void searchFindsBothControllersWithHeadUnits() throws Exception {
		search();
		assertEquals(List.of("10000001:12", "10000002:12"), listed());
		assertEquals("127.0.0.3", tree().getController("10000002").getAddr());
	}

	@Test
	public void addByAddressAndUnknownName() throws Exception {
		for (String addr : new String[] { "127.0.0.3", "no-such-controller.invalid" }) {
			fire("addcontroller");
			AddControllerDialog d = Gui.waitFor(AddControllerDialog.class, 10);
			Gui.run(() -> {
				try {
					((JTextField) Gui.field(d, "filename")).setText(addr);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			Gui.click((JButton) Gui.field(d, "okButton"));
			String msg = answer("OK", 60);
			idle(10);
			if (addr.startsWith("127")) {
				assertEquals(text("msg.searchpssuccess"), msg);
				assertEquals(List.of("10000002:12"), listed());
			} else {
				assertEquals(text("msg.searchpsfailed"), msg);
			}
		}
	}

	@Test
	public void saveThenLoadControllerList() throws Exception {
		search();
		File f = new File(tmp.getRoot(), "controllers");
		fire("savepersistent");
		choose(f);
		idle(10);
		File xml = new File(tmp.getRoot(), "controllers.xml");
		String s = new String(Files.readAllBytes(xml.toPath()), "UTF-8");
		assertTrue(s, s.contains("10000002") && s.contains("127.0.0.3"));

		emptyTree();
		fire("loadpersistent");
		choose(xml);
		assertEquals(text("msg.searchpssuccess"), answer("OK", 120));
		idle(10);
		assertEquals(List.of("10000001:12", "10000002:12"), listed());
	}

	@Test
	public void removeOneThenAll() throws Exception {
		select(search());
		fire("remove");
		assertEquals(text("msg.removepscontroller"), answer("Yes", 10));
		assertEquals(List.of("10000002:12"), listed());
		fire("removeallcontroller");
		assertEquals(text("msg.removeallcontroller"), answer("Yes", 10));
		assertEquals(0, tree().getChildCount());
	}

	@Test
	public void statusViewsAndUpdate() throws Exception {
		PSController c = search();
		select(c);
		PSControllerPanel cp = Gui.field(mw, "psControllerPanel");
		JEditorPane status = Gui.field(cp, "status");
		String first = Gui.call(status::getText);
		assertTrue(first, first.contains("10000001") && first.contains("127.0.0.2/255.0.0.0")
			&& first.contains(PSControllerTools.getParam(c.getInfo(), "mac")));
		Thread.sleep(1100);
		Gui.run(((JButton) Gui.field(cp, "updateButton"))::doClick);
		assertFalse("date refreshed", first.equals(Gui.call(status::getText)));

		select(c.getHeadUnit("2"));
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
		select(search());
		fire("settime");
		password("wrong");
		assertEquals(text("msg.settimefailed"), answer("OK", 60));
		password("admin");
		assertEquals(text("msg.settimesuccess"), answer("OK", 60));
		idle(10);
	}

	@Test
	public void rebootGoesAwayAndComesBack() throws Exception {
		PSController c = search();
		select(c);
		fire("reboot");
		password("admin");
		for (int i = 0; i < 200 && Gui.field(mw, "psWorkerThread") == null; i++)
			Thread.sleep(50);
		assertFalse("gone while rebooting", new PSControllerTools().isControllerOnline(c));
		assertEquals(text("msg.rebootpssuccess"), answer("OK", 240));
		idle(10);
		PSController back = tree().getController("10000001");
		assertNotNull(back);
		assertTrue(new PSControllerTools().isControllerOnline(back));
	}
}
