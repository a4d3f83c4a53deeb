package de.solmevex;

import de.solmevex.pssetup.IntusPSSetup;
import de.solmevex.pssetup.gui.MainWindow;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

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
