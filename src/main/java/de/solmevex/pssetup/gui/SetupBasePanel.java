/*
 * Abstract base for the setup panels that builds the shared frame around each subclass's own
 * content. addHead stacks three toolbars (device actions, IP setup, editing) and then the title,
 * each in the next grid row through gbc_y++. addTail appends an HTML status pane and an update
 * button, so it has to be called after the subclass has added its rows in order to land below
 * them. Buttons are registered with this panel as listener, and actionPerformed forwards each
 * click to the matching MainWindow operation. Subclasses supply the controller, data exchange,
 * validation and visibility.
 */
package de.solmevex.pssetup.gui;

import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.gui.MyPanel;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.pssetup.IntusPSSetup;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JToolBar;
import javax.swing.JToolBar.Separator;
import javax.swing.tree.DefaultMutableTreeNode;

public abstract class SetupBasePanel extends MyPanel implements ActionListener
{
	private static final long serialVersionUID = 6757786359862991295L;

	/**
	 * Tree node the panel is bound to; clearRef only drops this reference by setting it to null.
	 */
	protected DefaultMutableTreeNode refObj;
	protected JToolBar actionToolbar;
	protected JButton editButton;
	/**
	 * Separators kept in protected fields, unlike those made by addSeparator, so subclasses can
	 * reach each one next to its button.
	 */
	protected Separator atSep1;
	protected JButton removeButton;
	protected Separator atSep2;
	protected JButton settimeButton;
	protected Separator atSep3;
	protected JButton rebootButton;
	protected Separator atSep4;
	protected JButton fwUpdateButton;
	protected Separator atSep5;
	protected JButton readLogButton;
	protected Separator atSep6;
	protected JButton readFileButton;
	protected Separator atSep7;
	protected JButton readDbButton;
	protected JToolBar ipsetupToolbar;
	/**
	 * Second remove button on the IP setup toolbar; actionPerformed sends it to the same removePS
	 * call as removeButton.
	 */
	protected JButton removeButton1;
	protected JButton ipsetupButton;
	protected JToolBar editToolbar;
	protected JButton saveButton;
	protected JButton discardButton;
	protected Separator loadSettingsSep;
	protected JButton loadSettingsButton;
	protected Separator saveSettingsSep;
	protected JButton saveSettingsButton;
	protected Separator removePSReaderSep;
	protected JButton removePSReaderButton;
	protected JEditorPane status;
	protected JButton updateButton;

	public SetupBasePanel(TextManager textManager, MainWindow mainwindow, int iconsize)
	{
		super(textManager, mainwindow, iconsize);
	}

	@Override
	public abstract void exchangeData(boolean store, boolean forceReread);

	public abstract PSController getController();

	@Override
	public abstract boolean verifyInput(boolean showError);

	@Override
	public abstract void setGuiVisible();

	public void clearRef()
	{
		refObj = null;
	}

	protected void addHead()
	{
		// The 12 pt font is derived from the title's font, so title must already exist here even
		// though addTitle is called only at the end of this method.
		Font appFont = title.getFont().deriveFont(12F);

		actionToolbar = new JToolBar();
		actionToolbar.setFloatable(false);
		actionToolbar.setAlignmentX(Component.CENTER_ALIGNMENT);
		actionToolbar.setAlignmentY(Component.CENTER_ALIGNMENT);
		// Each toolbar takes the next row (gbc_y++), spans gbc_max_width columns and fills its
		// cell in both directions.
		GridBagConstraints gbc_actionToolbar = makegbc(0, gbc_y++, gbc_max_width, 1);
		gbc_actionToolbar.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(actionToolbar, gbc_actionToolbar);
		add(actionToolbar);

		editButton = new JButton(textManager.getString("menu.edit"), new ImageIcon(getClass().getResource("/img/edit16x16.png")));
		UiHelper.addButton(editButton, actionToolbar, this, appFont);
		atSep1 = new Separator();
		actionToolbar.add(atSep1);
		removeButton = new JButton(textManager.getString("menu.remove"), new ImageIcon(getClass().getResource("/img/remove16x16.png")));
		UiHelper.addButton(removeButton, actionToolbar, this, appFont);
		atSep2 = new Separator();
		actionToolbar.add(atSep2);
		settimeButton = new JButton(textManager.getString("menu.settime"), new ImageIcon(getClass().getResource("/img/settime16x16.png")));
		UiHelper.addButton(settimeButton, actionToolbar, this, appFont);
		atSep3 = new Separator();
		actionToolbar.add(atSep3);
		rebootButton = new JButton(textManager.getString("menu.rebootps"), new ImageIcon(getClass().getResource("/img/reset16x16.png")));
		UiHelper.addButton(rebootButton, actionToolbar, this, appFont);
		atSep4 = new Separator();
		actionToolbar.add(atSep4);
		fwUpdateButton = new JButton(textManager.getString("menu.fwupdateps"), new ImageIcon(getClass().getResource("/img/fwupdate16x16.png")));
		UiHelper.addButton(fwUpdateButton, actionToolbar, this, appFont);
		atSep5 = new Separator();
		actionToolbar.add(atSep5);
		readLogButton = new JButton(textManager.getString("menu.readlog"), new ImageIcon(getClass().getResource("/img/save16x16.png")));
		UiHelper.addButton(readLogButton, actionToolbar, this, appFont);
		atSep6 = new Separator();
		actionToolbar.add(atSep6);
		readFileButton = new JButton(textManager.getString("menu.readfile"), new ImageIcon(getClass().getResource("/img/save16x16.png")));
		UiHelper.addButton(readFileButton, actionToolbar, this, appFont);

		ipsetupToolbar = new JToolBar();
		ipsetupToolbar.setFloatable(false);
		ipsetupToolbar.setAlignmentX(Component.CENTER_ALIGNMENT);
		ipsetupToolbar.setAlignmentY(Component.CENTER_ALIGNMENT);
		GridBagConstraints gbc_ipsetupToolbar = makegbc(0, gbc_y++, gbc_max_width, 1);
		gbc_ipsetupToolbar.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(ipsetupToolbar, gbc_ipsetupToolbar);
		add(ipsetupToolbar);

		// The read-database button exists only in small-enterprise mode. It is still appended to
		// actionToolbar, after readFileButton, even though ipsetupToolbar was created first.
		// Otherwise both fields are set to null, which actionPerformed checks for.
		if (IntusPSSetup.isSmallEnterprise())
		{
			atSep7 = new Separator();
			actionToolbar.add(atSep7);
			readDbButton = new JButton(textManager.getString("menu.readdb"), new ImageIcon(getClass().getResource("/img/save16x16.png")));
			UiHelper.addButton(readDbButton, actionToolbar, this, appFont);
		}
		else
		{
			atSep7 = null;
			readDbButton = null;
		}
		removeButton1 = new JButton(textManager.getString("menu.remove"), new ImageIcon
			(getClass().getResource("/img/remove16x16.png")));
		UiHelper.addButton(removeButton1, ipsetupToolbar, this, appFont);
		ipsetupToolbar.addSeparator();
		ipsetupButton = new JButton(textManager.getString("menu.ipsetup"), new ImageIcon
			(getClass().getResource("/img/ipsetup16x16.png")));
		UiHelper.addButton(ipsetupButton, ipsetupToolbar, this, appFont);

		editToolbar = new JToolBar();
		editToolbar.setFloatable(false);
		editToolbar.setAlignmentX(Component.CENTER_ALIGNMENT);
		editToolbar.setAlignmentY(Component.CENTER_ALIGNMENT);
		GridBagConstraints gbc_editToolbar = makegbc(0, gbc_y++, gbc_max_width, 1);
		gbc_editToolbar.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(editToolbar, gbc_editToolbar);
		add(editToolbar);

		saveButton = new JButton(textManager.getString("menu.savechanges"), new ImageIcon
			(getClass().getResource("/img/download16x16.png")));
		UiHelper.addButton(saveButton, editToolbar, this, appFont);
		editToolbar.addSeparator();
		discardButton = new JButton(textManager.getString("menu.discardchanges"), new ImageIcon
			(getClass().getResource("/img/discardchanges16x16.png")));
		UiHelper.addButton(discardButton, editToolbar, this, appFont);
		loadSettingsSep = new Separator();
		editToolbar.add(loadSettingsSep);
		loadSettingsButton = new JButton(textManager.getString("toolbar.load_settings"), new ImageIcon
			(getClass().getResource("/img/load16x16.png")));
		UiHelper.addButton(loadSettingsButton, editToolbar, this, appFont);
		saveSettingsSep = new Separator();
		editToolbar.add(saveSettingsSep);
		saveSettingsButton = new JButton(textManager.getString("toolbar.save_settings"), new ImageIcon
			(getClass().getResource("/img/save16x16.png")));
		UiHelper.addButton(saveSettingsButton, editToolbar, this, appFont);
		removePSReaderSep = new Separator();
		editToolbar.add(removePSReaderSep);
		removePSReaderButton = new JButton(textManager.getString("menu.removepsreader"), new ImageIcon
			(getClass().getResource("/img/remove16x16.png")));
		UiHelper.addButton(removePSReaderButton, editToolbar, this, appFont);

		// The title row comes after the three toolbar rows, and its text is set once addTitle has
		// run.
		addTitle();
		title.setText("PS Controller ");
	}

	protected void addTail()
	{
		// Same 12 pt derivation as in addHead, so the tail controls match the toolbar font.
		Font appFont = title.getFont().deriveFont(12F);

		status = new JEditorPane();
		status.setText("");
		status.setBorder(BorderFactory.createEtchedBorder());
		status.setEditable(false);
		status.setContentType("text/html");
		// Weights of 100 on both axes let the status pane take up the spare space when the panel
		// is resized, while fill BOTH stretches it to that size.
		GridBagConstraints gbc_editorPane = makegbc(0, gbc_y++, gbc_max_width, 1);
		gbc_editorPane.weightx = 100; // Groesse dieser Componente braucht Erwaehnung.
		gbc_editorPane.weighty = 100; // Groesse dieser Componente braucht Erwaehnung.
		gbc_editorPane.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(status, gbc_editorPane);
		UiHelper.add(status, this, appFont, true);

		addSpaceSep();

		updateButton = new JButton(textManager.getString("button.update"), new ImageIcon(getClass().getResource("/img/refresh16x16.png")));
		updateButton.setEnabled(true);
		// One column wide with fill NONE, so the update button keeps its natural size in the first
		// column rather than spanning the row.
		GridBagConstraints gbc_updateButton = makegbc(0, gbc_y++, 1, 1);
		gbc_updateButton.fill = GridBagConstraints.NONE;
		gbl.setConstraints(updateButton, gbc_updateButton);
		UiHelper.addButton(updateButton, this, this, appFont);
	}

	// ActionListener
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Buttons are matched by identity against the fields, and the first branch that matches
		// wins. Clicks from load settings, save settings and remove reader fall through every
		// branch and do nothing here.
		Object source = e.getSource();
		if (source == editButton)
		{
			mainwindow.editPS();
		}
		else if (source == removeButton || source == removeButton1)
		{
			mainwindow.removePS();
		}
		else if (source == settimeButton)
		{
			mainwindow.setTimePS();
		}
		else if (source == rebootButton)
		{
			mainwindow.rebootPS();
		}
		else if (source == fwUpdateButton)
		{
			mainwindow.fwUpdatePS();
		}
		else if (source == readLogButton)
		{
			mainwindow.readLogfilePS();
		}
		else if (readDbButton != null && source == readDbButton)
			mainwindow.readDbFile();
		else if (source == readFileButton)
			mainwindow.readFilePS();
		else if (source == ipsetupButton)
		{
			mainwindow.ipSetupPS();
		}
		else if (source == saveButton)
		{
			mainwindow.savePS();
		}
		else if (source == discardButton)
		{
			mainwindow.discardChanges();
		}
		else if (source == updateButton)
		{
			// The update button refreshes the panel itself through the inherited update, unlike
			// every other button, which delegates to the main window.
			update(false);
		}
	}
}
