package de.solmevex.psdb.gui;

import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.psdb.datatype.PSMasterItem;
import de.solmevex.psdb.datatype.PSProfileItem;
import de.solmevex.pssetup.gui.MainWindow;

import java.awt.event.KeyEvent;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

/**
 * Container for the panels to create the database.
 *
 * 
 * @see MasterPanel
 * @see ProfilePanel
 */
public class DbPane extends JTabbedPane {
	
	private static final long serialVersionUID = -5914929994996250031L;

	/** TextManager instance */
	private final TextManager tm;
	
	/** Main window */
	private final MainWindow mw;
	
	/** Collection of {@link PSProfileItem}s of the database */
	private TreeMap<Long,PSProfileItem> psProfileData = null;
	
	/** Collection of {@link PSMasterItem}s of the database */
	private TreeMap<Long,PSMasterItem> psMasterData = null;
		
	/** <code>true</code>: not in edit data mode */
	private boolean readOnly = true;

	/** bitmask of the modifier keys (shift, ctrl, meta, alt) */
	protected final static int keyModMask = KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK | KeyEvent.META_DOWN_MASK | KeyEvent.ALT_DOWN_MASK;
	
	/** Date and Time of the last change of the database */
	protected String lastUpdate = null;
	
	/** flag for no changes to be accepted */
	protected int in_setvalue = 0;
	
	/** panel to edit {@link PSMasterItem}s of the database */
	private MasterPanel masterPanel = null;

	/** panel to edit {@link PSProfileItem}s of the database */
	private ProfilePanel profilePanel = null;

	/**
	 * Constructor
	 * @param tm TextManager instance
	 * @param mw Main window
	 */
	public DbPane(TextManager tm, MainWindow mw) {
		this.tm = tm;
		this.mw = mw;
	}
	
	/**
	 * Initialisation of the 'Master' panel.
	 * 
	 * @param mp
	 *            created panel instance, is not <code>null</code>
	 */
	public void addMasterPanel(MasterPanel mp) {
		masterPanel = mp;		
		addTab(tm.getString("panel.master"), null, mp, null);
		}

	/**
	 * Initialisation of the 'Profil' panel.
	 * 
	 * @param pp
	 *            created panel instance, is not <code>null</code>
	 */
	public void addProfilePanel(ProfilePanel pp) {
		profilePanel = pp;		
		addTab(tm.getString("panel.profile"), null, pp, null);
		}

	/**
	 * Calls {@link #setGuiVisible()} on the db panels.
	 */
	public void setGuiVisible() {
		// Both panels must have been added before this call, as must be the case for
		// setLastUpdate, setData, enterDbEdit and dbEditDone; otherwise these calls fail on a null
		// panel.
		masterPanel.setGuiVisible();
		profilePanel.setGuiVisible();
		}

	/**
	 * Are the data read-only?
	 * 
	 * @return <code>true</code>: the user is not in edit mode
	 */
	public boolean isReadOnly() {
		return readOnly; 
		}
	
	/**
	 * Sets the date and time of the last change of the database.
	 * 
	 * @param lus
	 *            the date and time of the last database change as a string
	 */
	public void setLastUpdate(String lus) {
		// The field is assigned before the titles are rebuilt, so it already holds the new value
		// when the panels refresh.
		lastUpdate = lus;
		masterPanel.setTitle();
		profilePanel.setTitle();
		}

	/**
	 * Load the data into the data panels.
	 * 
	 * @param pmd
	 *            database data, contains all {@link PSMasterItem}s with their
	 *            dependencies, is not <code>null</code>
	 * @param ppd
	 *            database data, contains all {@link PSProfileItem}s with their
	 *            dependencies, is not <code>null</code>
	 */
	public synchronized void setData(TreeMap<Long, PSMasterItem> pmd, TreeMap<Long, PSProfileItem> ppd) {
		// Loading data always leaves edit mode. The maps are kept as passed, so saveDb later hands
		// these same instances to the main window.
		readOnly = true;
		psMasterData = pmd;
		psProfileData = ppd;
		masterPanel.setData(pmd, ppd);		
		profilePanel.setData(pmd, ppd);		
		}

	/**
	 * Calls {@link MasterPanel#updateMasterData(TreeMap)} on
	 * {@link DbPane#masterPanel} with parameter <code>null</code>. Thus the updating
	 * of the table with the master data is forced.
	 */
	protected void updateMaster() {
		// cache aufraeumen und alle eintraege neu laden
		masterPanel.updateMasterData(null);		
		}

	/**
	 * Make the data available for change. The data are the master and profile data.
	 */
	protected void enterDbEdit() {
		// The flag is cleared before the panels switch, so isEditing() already returns true while
		// they enter edit mode.
		readOnly = false;
		masterPanel.enterEditMode();
		profilePanel.enterEditMode();
		}
	
	/**
	 * End data edit mode. The data are the master and profile data.
	 */
	protected void dbEditDone() {
		// The flag is set before the panels are notified, so isEditing() already returns false
		// while they leave edit mode.
		readOnly = true;
		masterPanel.dbEditDone();
		profilePanel.dbEditDone();
		}
	
	/**
	 * Saves the database. Calls the method {@link MainWindow#saveDb(TreeMap,
	 * TreeMap)} on {@link DbPane#mw} with, as parameters, the collection of master
	 * data and the collection of profile data, the database data.
	 * <p>
	 * If the database changes were saved by the method {@link MainWindow#saveDb(TreeMap,
	 * TreeMap)}, the method {@link DbPane#dbEditDone()} is executed.
	 */
	protected void saveDb() {
		// A non-zero in_setvalue blocks saving, and mw.saveDb is then not called at all. If saving
		// returns false, edit mode stays active.
		if (in_setvalue == 0 && mw.saveDb(psMasterData, psProfileData)) {
			// alle Aenderungen wurden gespeichert
			dbEditDone();
			}
		}

	/**
	 * Discard the carried out changes. This is shows a confirmation dialog.
	 * <p>
	 * If the user confirms the dialog, the data will be reloaded in the main window.
	 * The method {@link DbPane#dbEditDone()} is executed.
	 */
	protected void discardChanges() {
		// Only YES ends editing. NO or closing the dialog leaves the data and the edit mode
		// unchanged.
		if (JOptionPane.showConfirmDialog(this, tm.getString("msg.discarddbchanges"), tm.getString("msg.discardchangestitle"),
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
				new ImageIcon(this.getClass().getResource("/img/question32x32.png")))==JOptionPane.YES_OPTION) {
			mw.loadDb(null);
			dbEditDone();
			}
		}

	}
