package de.solmevex.pscommon.gui;

import de.solmevex.pscommon.tools.TextManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Dialog which asks for password.
 */
public class PasswordDialog extends MyDialog {
	
	private static final long serialVersionUID = -5678864333941616983L;
	
	private final JPasswordField	pw; 
	private final JPanel		centerPanel	= new JPanel(true);
	
	/**
	 * Constructor of the class.
	 * 
	 * @param owner      owner window.
	 */
	public PasswordDialog(Window owner, TextManager textMan, String pwTxt) {
		super(owner, textMan, "password.title", pwTxt, "password.set",
			  "password.cancel");

		add(centerPanel, BorderLayout.CENTER);
		// One column, with as many rows as there are components.
		centerPanel.setLayout(new GridLayout(0, 1));

		pw = new JPasswordField(15);
		pw.setHorizontalAlignment(JTextField.LEFT);
		UiHelper.add(pw, centerPanel, font, false);

		// The size is fixed and packed after the field is added so that it fits.
		this.setResizable(false);
		this.pack();

		// enable key mapping
		getRootPane().registerKeyboardAction(this,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Initializes and returns the dialog.
	 * 
	 * @param parentComp
	 * 
	 * @return true, if OK was pressed
	 */
	public boolean showDialog(Component parentComp) {
		this.setLocationRelativeTo(parentComp);
		setVisible(true);
		// The result is read after setVisible returns and is true only if OK set it.
		return dialogRc;
	}

	/**
	 * @return Dialog's password entry.
	 */
	public char[]	getPW() {
		// JPasswordField returns a new char array on each call, which the caller can clear after
		// use.
		return pw.getPassword();
	}
	
	/**
	 * Reacts on the events triggered by interaction with the buttons.
	 * 
	 * @param event event triggered by interaction with the buttons.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		// Escape is registered on the root pane with this dialog as listener, so its event source
		// is the root pane and it acts like Cancel.
		Object source = event.getSource();
		if (source == okButton) {
			dialogRc = true;
			setVisible(false);
		} else if ((source == cancelButton) || (source == this.getRootPane())) {
			setVisible(false);
		}
	}
}
