/*
 * Styles dialogs and Swing components with the application's default background and foreground
 * colours and an optional font, and adds components or buttons to a container after styling them.
 * The one-argument overloads apply the colours and leave the font unchanged.
 */
package de.solmevex.pscommon.gui;

import de.solmevex.pssetup.IntusPSSetup;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * Helper class for ui Actions
 */
public class UiHelper {

	public static void set(JDialog dialog) {
		set(dialog, null, true);
	}

	public static void set(JDialog dialog, Font font, boolean setColor) {
		if (setColor) {
			dialog.setBackground(IntusPSSetup.DEFAULT_BACKGROUND_COLOR);
			dialog.setForeground(IntusPSSetup.DEFAULT_FOREGROUND_COLOR);
		}
		if (font != null) {
			dialog.setFont(font);
		}
	}

	public static void set(JComponent jComponent) {
		set(jComponent, null, true);
	}

	/**
	 * With setColor false the component keeps its current colours, and a null font keeps its
	 * current font.
	 */
	public static void set(JComponent jComponent, Font font, boolean setColor) {
		if (setColor) {
			jComponent.setBackground(IntusPSSetup.DEFAULT_BACKGROUND_COLOR);
			jComponent.setForeground(IntusPSSetup.DEFAULT_FOREGROUND_COLOR);
		}
		if (font != null) {
			jComponent.setFont(font);
		}
	}

	public static void add(JComponent jComponent, JComponent container, Font font, boolean setColor) {
		set(jComponent, font, setColor);
		container.add(jComponent);
	}

	/**
	 * Buttons never get the default colours here; only the font is applied before the listener is
	 * attached and the button is centred on both axes.
	 */
	public static void addButton(JButton button, JComponent container, ActionListener listener, Font font) {
		set(button, font, false);

		button.addActionListener(listener);
		button.setAlignmentX(Component.CENTER_ALIGNMENT);
		button.setAlignmentY(Component.CENTER_ALIGNMENT);
		container.add(button);
	}
}
