package de.solmevex.pssetup;

import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.pssetup.gui.MainWindow;

import java.awt.Color;
import java.util.Locale;

import javax.swing.SwingUtilities;

/**
 * Entry point. Without argument the program starts in setup mode, with "-psse" in small
 * enterprise mode, which adds the database functions.
 */
public class IntusPSSetup {

	public static final Color DEFAULT_BACKGROUND_COLOR = Color.WHITE;
	public static final Color DEFAULT_FOREGROUND_COLOR = Color.BLACK;
	public static final Color DEFAULT_DISABLED_COLOR = Color.GRAY;

	private static final String ARG_SMALL_ENTERPRISE = "-psse";

	private static TextManager textManager;
	private static volatile MainWindow mainWindow;
	private static boolean smallEnterprise = false;

	public static TextManager getTextManager() {
		return textManager;
	}

	public static MainWindow getMainWindow() {
		return mainWindow;
	}

	public static boolean isSmallEnterprise() {
		return smallEnterprise;
	}

	public static void main(String[] args) {
		// The text manager must exist before any GUI class loads, the mode before the window is
		// built.
		textManager = new TextManager(Locale.getDefault());
		for (String arg : args) {
			if (ARG_SMALL_ENTERPRISE.equals(arg)) {
				smallEnterprise = true;
			}
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mainWindow = new MainWindow(textManager);
			}
		});
	}
}
