package de.solmevex.psdb.gui;

import de.solmevex.pscommon.gui.MyPanel;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.pssetup.gui.MainWindow;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Abstract class for the database construction panels.
 */
public abstract class DbBasePanel extends MyPanel implements ActionListener {

	private static final long serialVersionUID = 3437766771423469655L;

	/** toolbar of the panel */
	protected JToolBar dbToolbar;

	protected JButton editDbButton, saveDbButton, discardDbButton;

	/** Panel which holds this panel */
	protected final DbPane dbPane;

	/**
	 * Constructor
	 * 
	 * @param tm
	 *            TextManager instance
	 * @param mw
	 *            main window
	 * @param dp
	 *            database pane
	 * @param t
	 *            type
	 */
	public DbBasePanel(TextManager tm, MainWindow mw, DbPane dp, int t) {
		super(tm, mw, t);
		dbPane = dp;
	}

	/**
	 * Builds the head: a non-floating toolbar spanning the full grid width, then the title. Each
	 * button reports to this panel, so actionPerformed handles all three.
	 */
	protected void addHead() {
		// The toolbar buttons use the title font at 12 points.
		final Font f = title.getFont().deriveFont(12f);
		dbToolbar = new JToolBar();
		dbToolbar.setFloatable(false);
		dbToolbar.setAlignmentX(0.5f);
		dbToolbar.setAlignmentY(0.5f);
		// gbc_y is post-incremented, so the toolbar takes the current row and the title added by
		// addTitle goes into the rows below it.
		GridBagConstraints gbc = makegbc(0, gbc_y++, gbc_max_width, 1);
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(dbToolbar, gbc);
		add(dbToolbar);
		editDbButton = new JButton(textManager.getString("menu.editdb"),
				new ImageIcon(this.getClass().getResource("/img/edit16x16.png")));
		UiHelper.addButton(editDbButton, dbToolbar, this, f);
		saveDbButton = new JButton(textManager.getString("menu.savedbchanges"),
				new ImageIcon(this.getClass().getResource("/img/savedb16x16.png")));
		UiHelper.addButton(saveDbButton, dbToolbar, this, f);
		discardDbButton = new JButton(textManager.getString("menu.discarddbchanges"),
				new ImageIcon(this.getClass().getResource("/img/discardchanges16x16.png")));
		UiHelper.addButton(discardDbButton, dbToolbar, this, f);
		addTitle();
	}

	protected void addTail() {
		addSpaceSep();
	}

	/**
	 * {@inheritDoc} <br>
	 * {@link #editDbButton} or {@link #saveDbButton} or {@link #discardDbButton}
	 * <ul>
	 * <li> {@link #editDbButton}: call {@link DbPane#enterDbEdit()} to allow editing
	 * of the data</li>
	 * <li> {@link #saveDbButton}: call {@link DbPane#saveDb()} to save the data</li>
	 * <li> {@link #discardDbButton}: call {@link DbPane#discardChanges()} to discard
	 * the changes</li>
	 * </ul>
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {
		// Only the three toolbar buttons are handled; events from any other source are ignored.
		final Object eo = ae.getSource();
		if (eo == editDbButton) {
			dbPane.enterDbEdit();
		} else if (eo == saveDbButton) {
			dbPane.saveDb();
		} else if (eo == discardDbButton) {
			dbPane.discardChanges();
		}
	}

	/**
	 * Is the user in edit mode of the data?
	 * 
	 * @return <code>true</code>: the user is in edit mode
	 */
	protected final boolean isEditing() {
		// The edit state is held by the DbPane, so every panel in the same pane reports the same
		// value.
		return !dbPane.isReadOnly();
	}

}
