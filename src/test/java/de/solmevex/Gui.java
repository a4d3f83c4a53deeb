package de.solmevex;

import de.solmevex.pscommon.datatype.MyTreeNode;
import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.gui.PSJTree;
import de.solmevex.pscommon.gui.PasswordDialog;
import de.solmevex.pssetup.IntusPSSetup;
import de.solmevex.pssetup.gui.MainWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Assert;

/**
 * Test helper: starts the program as its main does and drives its windows, the modal ones too,
 * from the test thread.
 */
public final class Gui {

	private Gui() {
	}

	/** Starts the program with the given arguments and returns its main window. */
	public static MainWindow start(String... args) throws Exception {
		if (IntusPSSetup.getMainWindow() == null)
			IntusPSSetup.main(args);
		for (int i = 0; i < 200 && IntusPSSetup.getMainWindow() == null; i++)
			Thread.sleep(50);
		return IntusPSSetup.getMainWindow();
	}

	/** Starts the controller stand-in with the given options, then the program in setup mode. */
	public static MainWindow startWith(String... standinOptions) throws Exception {
		standin(standinOptions);
		return start();
	}

	/**
	 * Starts the controller stand-in in this JVM (which runs in its own loopback-only network
	 * namespace), with a fresh data folder and the given extra options.
	 */
	public static void standin(String... options) throws Exception {
		String[] args = Arrays.copyOf(options, options.length + 2);
		args[options.length] = "--data";
		args[options.length + 1] = Files.createTempDirectory("standin").toString();
		Thread t = new Thread(() -> {
			try {
				standin.ControllerStandin.main(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		Thread.sleep(1000);
	}

	/** Runs on the event thread without waiting, so a modal dialog it opens can be driven. */
	public static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/** Runs on the event thread and returns the result. */
	public static <T> T call(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<T>(c);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	public static void run(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Waits up to the given seconds for a showing window of the given type. */
	public static <T extends Window> T waitFor(Class<T> type, int seconds) throws Exception {
		for (int i = 0; i < seconds * 20; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return type.cast(w);
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** Waits until no window of the given type shows. */
	public static void waitGone(Class<? extends Window> type, int seconds) throws Exception {
		for (int i = 0; i < seconds * 20; i++) {
			boolean showing = false;
			for (Window w : Window.getWindows())
				showing |= type.isInstance(w) && w.isShowing();
			if (!showing)
				return;
			Thread.sleep(50);
		}
		throw new AssertionError(type.getSimpleName() + " still shown");
	}

	/** The value of a field, declared in the object's class or a superclass. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Searches (toolbar) unless the controller is listed, selects it, or its head unit readerNo
	 * when not null, and edits it (job "edit"), giving the stand-in's admin password when asked.
	 */
	public static MyTreeNode edit(MainWindow mw, String serial, String readerNo) throws Exception {
		PSJTree tree = mw.getControllerTree();
		if (call(() -> tree.getController(serial)) == null) {
			click((AbstractButton) field(mw, "searchButton"));
			until(() -> tree.getController(serial) != null && tree.isEnabled(), 30);
		}
		MyTreeNode node = call(() -> {
			PSController c = tree.getController(serial);
			PSHeadUnit h = readerNo != null ? c.getHeadUnit(readerNo) : null;
			MyTreeNode n = h != null ? h : c;
			tree.setSelectionPath(new TreePath(n.getPath()));
			return n;
		});
		boolean editing = call(node.getController()::isEditing);
		later(mw::editPS);
		if (!editing) {
			password("admin");
			until(node.getController()::isEditing, 30);
		}
		run(() -> {
		});
		return node;
	}

	/** Answers the next message or question with OK or Yes; it must show the text of key. */
	public static void answer(String key) throws Exception {
		Assert.assertEquals(text(key), message(120));
	}

	/**
	 * Waits for a message or question box, closes it with OK or Yes and returns its message. Of
	 * boxes opened one over another, the newest is taken.
	 */
	public static String message(int seconds) throws Exception {
		for (int i = 0; i < seconds * 20; i++) {
			Window[] windows = Window.getWindows();
			for (int k = windows.length - 1; k >= 0; k--) {
				Window w = windows[k];
				Container c = w instanceof JDialog && ((JDialog) w).isModal() && w.isShowing() ? ((JDialog) w).getContentPane() : null;
				if (c != null && c.getComponentCount() > 0 && c.getComponent(0) instanceof JOptionPane) {
					JOptionPane p = (JOptionPane) c.getComponent(0);
					later(() -> p.setValue(JOptionPane.OK_OPTION));
					for (int j = 0; j < 100 && w.isShowing(); j++)
						Thread.sleep(50);
					return String.valueOf(p.getMessage());
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no message shown");
	}

	/**
	 * Ends early the fixed wait of a thread sleeping in the named method ("Class.method", e.g.
	 * "PSControllerTools.poll"); with an address, only once the controller there answers again.
	 */
	public static void wake(String method, String addr, int seconds) throws Exception {
		for (int i = 0; i < seconds * 20; i++) {
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				StackTraceElement[] st = e.getValue();
				int k = 0;
				while (k < st.length && st[k].getClassName().equals("java.lang.Thread"))
					k++;
				String c = k < st.length ? st[k].getClassName() : "";
				if (k == 0 || k == st.length || !st[k - 1].getMethodName().startsWith("sleep")
						|| !method.equals(c.substring(c.lastIndexOf('.') + 1) + "." + st[k].getMethodName()))
					continue;
				if (addr != null)
					awaitAnswer(addr, seconds);
				e.getKey().interrupt();
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("nothing sleeps in " + method);
	}

	/** Waits until the controller at addr answers an echo. */
	private static void awaitAnswer(String addr, int seconds) throws Exception {
		byte[] req = "echo\0*".getBytes("US-ASCII");
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(250);
			for (int i = 0; i < seconds * 4; i++) {
				s.send(new DatagramPacket(req, req.length, InetAddress.getByName(addr), 57007));
				try {
					s.receive(new DatagramPacket(new byte[16384], 16384));
					return;
				} catch (SocketTimeoutException e) {
				}
			}
		}
		throw new AssertionError("no answer from " + addr);
	}

	/** The shown text of a key. */
	public static String text(String key) {
		return IntusPSSetup.getTextManager().getString(key);
	}

	/** The main window's controller tree. */
	public static PSJTree tree() {
		return IntusPSSetup.getMainWindow().getControllerTree();
	}

	/** Fires an action command of the main window's listener without waiting. */
	public static void fire(String command) throws Exception {
		JButton b = field(IntusPSSetup.getMainWindow(), "searchButton");
		later(() -> {
			for (ActionListener l : b.getActionListeners())
				l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, command));
		});
	}

	/** Waits until done, asked on the event thread, holds. */
	public static void until(Callable<Boolean> done, int seconds) throws Exception {
		for (int i = 0; i < seconds * 20; i++) {
			if (call(done))
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** Waits until no background job runs and the toolbar is enabled again. */
	public static void idle(int seconds) throws Exception {
		until(Gui::quiet, seconds);
	}

	private static boolean quiet() throws Exception {
		MainWindow w = IntusPSSetup.getMainWindow();
		return field(w, "psWorkerThread") == null && ((JButton) field(w, "searchButton")).isEnabled();
	}

	/** Searches (job "searchcontroller") and waits until the tree holds count controllers and no job runs. */
	public static void search(int count) throws Exception {
		fire("searchcontroller");
		until(() -> tree().getChildCount() == count && quiet(), 60);
	}

	/** Selects the node in the main window's controller tree. */
	public static void select(DefaultMutableTreeNode node) throws Exception {
		run(() -> tree().setSelectionPath(new TreePath(node.getPath())));
	}

	/** Types pw into the next password dialog and closes it with its OK button. */
	public static void password(String pw) throws Exception {
		password(pw, "okButton");
	}

	/** Types pw into the next password dialog and closes it with the button of that field. */
	public static void password(String pw, String button) throws Exception {
		PasswordDialog d = waitFor(PasswordDialog.class, 20);
		setText(d, "pw", pw);
		close(d, button);
	}

	/** Clicks the dialog's OK button and waits until the dialog is hidden. */
	public static void ok(Window d) throws Exception {
		close(d, "okButton");
	}

	private static void close(Window d, String button) throws Exception {
		click((AbstractButton) field(d, button));
		until(() -> !d.isShowing(), 10);
	}

	/** Sets the text of the owner's text field of that name, on the event thread. */
	public static void setText(Object owner, String field, String text) throws Exception {
		JTextComponent t = field(owner, field);
		run(() -> t.setText(text));
	}

	/** Chooses f in the next file chooser and returns the file it offered. */
	public static File choose(File f) throws Exception {
		for (int i = 0; i < 60 * 20; i++) {
			for (Window w : Window.getWindows()) {
				JFileChooser fc = w instanceof JDialog && w.isShowing() ? find((Container) w, JFileChooser.class) : null;
				if (fc != null) {
					File offered = fc.getSelectedFile();
					run(() -> {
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

	/** The first component of the type inside the container, depth first. */
	public static <T> T find(Container c, Class<T> type) {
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

	/** Clicks a button on the event thread without waiting. */
	public static void click(AbstractButton b) {
		later(b::doClick);
	}

	/** Clicks the button with the given text inside a container. */
	public static void click(Container c, String text) {
		AbstractButton b = button(c, text);
		if (b == null)
			throw new AssertionError("no button " + text);
		click(b);
	}

	private static AbstractButton button(Container c, String text) {
		for (Component comp : c.getComponents()) {
			if (comp instanceof AbstractButton && text.equals(((AbstractButton) comp).getText()))
				return (AbstractButton) comp;
			if (comp instanceof Container) {
				AbstractButton b = button((Container) comp, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
