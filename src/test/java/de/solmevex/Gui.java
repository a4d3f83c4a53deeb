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
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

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
			for (int i = 0; i < 600 && call(() -> tree.getController(serial) == null || !tree.isEnabled()); i++)
				Thread.sleep(50);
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
			PasswordDialog d = waitFor(PasswordDialog.class, 10);
			JPasswordField pw = field(d, "pw");
			run(() -> pw.setText("admin"));
			click((AbstractButton) field(d, "okButton"));
			for (int i = 0; i < 600 && !call(node.getController()::isEditing); i++)
				Thread.sleep(50);
		}
		run(() -> {
		});
		return node;
	}

	/** Waits for a message box, closes it with OK and returns its message. */
	public static String message(int seconds) throws Exception {
		for (int i = 0; i < seconds * 20; i++) {
			for (Window w : Window.getWindows()) {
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
