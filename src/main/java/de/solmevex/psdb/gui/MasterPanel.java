/*
 * Shows the items of a master map, keyed by templates ID, in an editable Swing table, with toolbar
 * buttons and a context menu to add items, open template or master dialogs and remove items.
 * setData stores the master and profile maps, and PSTableModel.setMasterData rebuilds the rows in
 * the map's iteration order. Every handler therefore finds an item by taking the model row as a
 * position in psMasterData.values(). Cell edits go back into the items through the model's
 * setValueAt. Button labels, visibility and enabled state follow isEditing() and are reset in
 * setGuiVisible, enterEditMode and dbEditDone, then refined by the selection listener.
 */
package de.solmevex.psdb.gui;

import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.psdb.datatype.PSMaster;
import de.solmevex.psdb.datatype.PSMasterItem;
import de.solmevex.psdb.datatype.PSProfileItem;
import de.solmevex.psdb.datatype.PSTemplate;
import de.solmevex.pssetup.IntusPSSetup;
import de.solmevex.pssetup.gui.MainWindow;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

@SuppressWarnings(value = { "serial" })
public class MasterPanel extends DbBasePanel {
	
	private static final long serialVersionUID = 3713376097324505139L;

	/* table header */
	public static final int C_TEMPLATES_ID = 0;
	public static final int C_SURNAME      = 1;
	public static final int C_FIRSTNAME    = 2;
	public static final int C_ANNOTATION   = 3;
	public static final int C_PROFILE      = 4;
	public static final int C_TEMPLATES_NUM = 5;
	public static final int C_MASTER_NUM = 6;

	// Header texts are looked up once, when the class loads, through the setup's text manager.
	public static final String S_TEMPLATES_ID = IntusPSSetup.getTextManager ().getString ("table.templatesid");
	public static final String S_SURNAME      = IntusPSSetup.getTextManager ().getString ("table.surname");
	public static final String S_FIRSTNAME    = IntusPSSetup.getTextManager ().getString ("table.firstname");
	public static final String S_ANNOTATION   = IntusPSSetup.getTextManager ().getString ("table.annotation");
	public static final String S_PROFILE      = IntusPSSetup.getTextManager ().getString ("table.profilenum");
	public static final String S_TEMPLATES_NUM = IntusPSSetup.getTextManager ().getString ("table.templatesnum");
	public static final String S_MASTER_NUM = IntusPSSetup.getTextManager ().getString ("table.masternum");

	protected JToolBar.Separator dbSep1;
	protected JButton newTidButton;
	protected JButton editTemplatesButton;
	protected JButton editMasterButton;
	protected JButton removeTidButton;

	private final JTable psTable;
	private final JScrollPane tablePane;
	private final PSTableModel psModel;
	
	// Both maps stay null until setData; table rows follow the iteration order of psMasterData,
	// which for a TreeMap is ascending templates ID.
	private TreeMap<Long,PSMasterItem> psMasterData = null;
	private TreeMap<Long,PSProfileItem> psProfileData = null;
	
	// Serves as the profile column's cell editor; setMasterData refills it with all profile names
	// before building rows.
	final JComboBox<String> profileBox;
	// View index of the first selected row, or -1 with no selection; the keyboard popup uses it to
	// place the menu.
	private int lastSelectedRow = -1;

	private PSHeadUnit selectedHead = null;
	
	public MasterPanel (TextManager tm, MainWindow mainwindow, DbPane dbPane) {
		
		super (tm, mainwindow, dbPane, 1);
		addHead ();
		// A 12 point variant of the title font, used for the toolbar buttons and the table pane.
		final Font ufont = title.getFont ().deriveFont (12.0f);
		
		/* toolbar buttons */
		dbSep1 = new JToolBar.Separator ();
		dbToolbar.add (dbSep1);
		
		newTidButton = new JButton(tm.getString ("menu.newtid"),
				new ImageIcon (this.getClass ().getResource ("/img/add16x16.png")));
		UiHelper.addButton(newTidButton, dbToolbar, MasterPanel.this, ufont);
		
		editTemplatesButton = new JButton (tm.getString ("menu.showtemplates"),
				new ImageIcon (this.getClass ().getResource ("/img/edit16x16.png")));
		UiHelper.addButton(editTemplatesButton, dbToolbar, MasterPanel.this, ufont);
		
		editMasterButton = new JButton(tm.getString ("menu.showmaster"),
				new ImageIcon (this.getClass ().getResource ("/img/edit16x16.png")));
		UiHelper.addButton(editMasterButton, dbToolbar, MasterPanel.this, ufont);
		
		removeTidButton = new JButton (tm.getString ("menu.removetid"),
				new ImageIcon (this.getClass ().getResource ("/img/remove16x16.png")));
		UiHelper.addButton(removeTidButton, dbToolbar, MasterPanel.this, ufont);
		
		psModel = new PSTableModel ();
		psTable = new JTable (psModel);
		UiHelper.set(psTable, null, false);
		tablePane = new JScrollPane (psTable);
		
		// The table pane takes the next grid row across the full width, and its weights make it
		// absorb any extra space.
		GridBagConstraints gbc = makegbc (0, gbc_y++, gbc_max_width, 1);
		gbc.weightx = 100;
		gbc.weighty = 100;
		gbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(tablePane, gbc);
		UiHelper.add(tablePane, this, ufont, false);
		tablePane.getViewport ().setBackground (IntusPSSetup.DEFAULT_BACKGROUND_COLOR);
		
		profileBox = new JComboBox<> ();
		psTable.getColumnModel ().getColumn (C_PROFILE).setCellEditor (new DefaultCellEditor(profileBox));
		// Makes JTable stop an active cell edit when focus leaves the table, so a value typed
		// before clicking a toolbar button still reaches setValueAt.
		psTable.putClientProperty ("terminateEditOnFocusLost", Boolean.TRUE);
		psTable.addMouseListener (new MyMouseListener ());
		psTable.addKeyListener (new MyKeyListener ());
		psTable.getSelectionModel ().addListSelectionListener (new MyListSelectionListener ());
		
		addTail();
		setGuiVisible ();
	}
	
	/**
	 * enable/disable buttons according to flags
	 */
	@Override
	public void setGuiVisible() {

		setToolbarsVisible(true);
		editDbButton.setVisible(!isEditing());
		editDbButton.setEnabled(!isEditing());
		saveDbButton.setVisible(isEditing());
		saveDbButton.setEnabled(isEditing());
		discardDbButton.setVisible(isEditing());
		discardDbButton.setEnabled(isEditing());
		newTidButton.setVisible(isEditing());
		newTidButton.setEnabled(isEditing());
		// Only the label changes with the mode; the templates and master buttons stay disabled
		// until the selection listener sees exactly one selected row.
		editTemplatesButton.setText(textManager.getString(isEditing() ? "menu.edittemplates" : "menu.showtemplates"));
		editTemplatesButton.setVisible(true);
		editTemplatesButton.setEnabled(false);
		editMasterButton.setText(textManager.getString(isEditing() ? "menu.editmaster" : "menu.showmaster"));
		editMasterButton.setVisible(true);
		editMasterButton.setEnabled(false);
		removeTidButton.setVisible(isEditing());
		removeTidButton.setEnabled(false);

		setTitle();		
		space_sep.setVisible (false);
		// When rows were selected, clearing them fires the selection listener, which recomputes
		// button states for an empty selection.
		psTable.clearSelection();
	}
	
	@Override
	public void setToolbarsVisible(boolean visible) {
		
		// set visibility of toolbars
		dbToolbar.setVisible(visible);

		if (visible) {
			// Inside this branch visible is true, so db_visible is just isEditing().
			boolean db_visible = isEditing() && visible;

			// set buttons on Db toolbar visible (or not) as necessary
			saveDbButton.setVisible(db_visible);
			discardDbButton.setVisible(db_visible);
			// When visible is false only the toolbar itself is hidden and the buttons keep their
			// state.
			dbSep1.setVisible(visible);
			newTidButton.setVisible(db_visible);
			editTemplatesButton.setVisible(visible);
			editMasterButton.setVisible(visible);
			removeTidButton.setVisible(db_visible);
			removeTidButton.setEnabled(false);
			psTable.clearSelection();
		}
	}

	@Override
	public void update (boolean indicate) {
		
	}

	protected PSHeadUnit getSelectedHeadUnit () {
		return selectedHead;
	}
	
	protected void setSelectedHeadUnit (PSHeadUnit psheadunit) {
		selectedHead = psheadunit;
	}
	
	// Routes the four buttons created here; every other source, such as the inherited edit, save
	// and discard buttons, goes to the base class.
	@Override
	public void actionPerformed(ActionEvent ae) {
		
		Object source = ae.getSource();
		
		if (source == newTidButton)
			newTid();
		else if (source == editTemplatesButton)
			editTemplates();
		else if (source == editMasterButton)
			editMaster();
		else if (source == removeTidButton)
			deleteSelectedRows();
		else
			super.actionPerformed(ae);
	}
	
	// Editing is offered only when a master map exists; rebuilding with a null ID fills the table
	// without selecting any row, and a null master map leaves it empty.
	protected synchronized void setData (TreeMap<Long,PSMasterItem> mtm, TreeMap<Long,PSProfileItem> ptm) {
		
		psMasterData = mtm;
		psProfileData = ptm;
		final boolean dataAvailable = (mtm != null);
		editDbButton.setEnabled (dataAvailable);
		psModel.setMasterData (null);
	}
	
	// Rebuilds all rows and selects the row whose templates ID equals selectTid, if present.
	protected  synchronized void  updateMasterData(Long selectTid)
	{
	    psModel.setMasterData (selectTid);
	}

	// Builds the database name plus, when dbPane.lastUpdate is set, a suffix of the "last change"
	// text and that value in parentheses; with no database name the title is hidden.
	protected void setTitle () {
		final String db_name = mainwindow.getDbName ();
		
		if (db_name != null) {
			String t = db_name + (dbPane.lastUpdate != null ?
					(" (" + textManager.getString ("status.lastchange") + " " + dbPane.lastUpdate + ")") : "");
			title.setText (t);
			title.setVisible (true);
		} else {
			title.setVisible (false);
		}
		title_sep.setVisible (false);
	}

	/**
	 * enable/disable buttons when edit mode is entered
	 */
	protected void enterEditMode () {
		// Visibility and labels below are read from isEditing(), so the edit flag must already be
		// set when this runs; enableGui(false) locks the rest of the main window until dbEditDone.
		editDbButton.setEnabled (false);
		editDbButton.setVisible (false);
		saveDbButton.setEnabled (true);
		discardDbButton.setEnabled (true);
		newTidButton.setVisible (isEditing ());
		newTidButton.setEnabled (isEditing ());
		editTemplatesButton.setText (textManager.getString(isEditing () ? "menu.edittemplates" : "menu.showtemplates"));
		editTemplatesButton.setVisible (true);
		editTemplatesButton.setEnabled (false);
		editMasterButton.setText (textManager.getString(isEditing () ? "menu.editmaster" : "menu.showmaster"));
		editMasterButton.setVisible (true);
		editMasterButton.setEnabled (false);
		removeTidButton.setVisible (isEditing ());
		removeTidButton.setEnabled (false);
		psTable.clearSelection();
		mainwindow.enableGui (false);
		setToolbarsVisible(true);
	}

	/**
	 * enable/disable buttons and fields when edit mode has ended
	 */
	protected void dbEditDone () {
		// Mirrors enterEditMode and expects isEditing() to already report false, so the new and
		// remove buttons are hidden and the labels switch to viewing wording.
		editDbButton.setEnabled (true);
		editDbButton.setVisible (true);
		saveDbButton.setEnabled (false);
		discardDbButton.setEnabled (false);
		newTidButton.setVisible (isEditing ());
		newTidButton.setEnabled (isEditing ());
		editTemplatesButton.setText (textManager.getString(isEditing () ? "menu.edittemplates" : "menu.showtemplates"));
		editTemplatesButton.setVisible (true);
		editTemplatesButton.setEnabled (false);
		editMasterButton.setText (textManager.getString(isEditing () ? "menu.editmaster" : "menu.showmaster"));
		editMasterButton.setVisible (true);
		editMasterButton.setEnabled (false);
		removeTidButton.setVisible (isEditing ());
		removeTidButton.setEnabled (false);
		psTable.clearSelection();
		mainwindow.enableGui (true);
	}
	
	private void showPopup (int x, int y) {
		// A fresh menu is built on every call so item states reflect the current selection and
		// mode.
		JPopupMenu popupMenu = getPopupMenu (new MyActionListener ());
		popupMenu.show (psTable, x, y);
	}
	
	private JPopupMenu getPopupMenu (MyActionListener al) {
		
		// A single selected row enables the templates and master items; any selection enables
		// removal.
		final int rcount = psTable.getSelectedRowCount ();
		final boolean rowSelected = (rcount != 0);
		final boolean rowSingle = (rcount == 1);
		
		JMenuItem menuItem;
		JPopupMenu ppm = new JPopupMenu ();
		
		// The new and remove items exist only in edit mode; the templates and master items are
		// always present, labelled as viewing actions outside edit mode.
		if (isEditing ()) {
		    menuItem = new JMenuItem (textManager.getString ("menu.newtid"),
				    new ImageIcon (this.getClass ().getResource ("/img/add16x16.png")));
		    menuItem.setActionCommand ("newtid");
		    menuItem.addActionListener (al);
		    ppm.add (menuItem);
		}
		menuItem = new JMenuItem (textManager.getString (isEditing () ? "menu.edittemplates" : "menu.showtemplates"),
				new ImageIcon (this.getClass ().getResource ("/img/edit16x16.png")));
		menuItem.setActionCommand ("edittemplates");
		menuItem.addActionListener (al);
		menuItem.setEnabled (rowSingle);
		ppm.add (menuItem);
		
		menuItem = new JMenuItem (textManager.getString (isEditing () ? "menu.editmaster" : "menu.showmaster"),
				new ImageIcon (this.getClass ().getResource ("/img/edit16x16.png")));
		menuItem.setActionCommand ("editmaster");
		menuItem.addActionListener (al);
		menuItem.setEnabled (rowSingle);
		ppm.add (menuItem);
		
		if (isEditing ()) {
		menuItem = new JMenuItem (textManager.getString ("menu.remove"),
				new ImageIcon (this.getClass ().getResource ("/img/remove16x16.png")));
		menuItem.setActionCommand ("delete");
		menuItem.addActionListener (al);
		menuItem.setVisible (true);
		menuItem.setEnabled (rowSelected);
		ppm.add (menuItem);
		}
		
		return ppm;
	}
	
	private void newTid () {
		
		// Clears the selection first; on confirmation the profile name is turned into its number,
		// the item is stored under its templates ID and the table is rebuilt with the new row
		// selected.
		if (!isEditing ()) return;
		psTable.clearSelection ();
		
		NewMasterItemDialog newDialog = new NewMasterItemDialog (mainwindow, textManager, psMasterData, psProfileData);

		if (newDialog.showDialog (dbPane)) {
			PSMasterItem newItem = new PSMasterItem (
					/* tid */ newDialog.getTid (),
					/* surname */ newDialog.getSurname (),
					/* firstname */ newDialog.getFirstname (),
					/* annotation */ newDialog.getAnnotation (),
					PSProfileItem.getProfileNum (newDialog.getProfile ()));
			Long newId = newItem.getTemplatesID ();
			psMasterData.put (newId, newItem);
			updateMasterData (newId);
		}
	}
	
	/**
	 * delete all selected rows from database
	 */
	private void deleteSelectedRows () {
		
		// Does nothing outside edit mode, with no selection, or if the user does not answer yes.
		if (!isEditing ()) return;
		int[] selectedRows = psTable.getSelectedRows ();
		if (selectedRows.length == 0) return;
		
		int rc = JOptionPane.showConfirmDialog (dbPane,
				textManager.getString ("msg.removedbentry"),
				textManager.getString ("msg.removetitle"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				new ImageIcon (this.getClass ().getResource ("/img/question32x32.png")));
		if (rc != JOptionPane.YES_OPTION) return;
		
		// Rows are removed from the highest index down so earlier removals don't shift the rows
		// still pending; selecting view rows 1 and 3 removes 3 first, then 1.
		Arrays.sort (selectedRows);
		for (int i = selectedRows.length - 1; i >= 0; i--) {
			int selRow = selectedRows [i];
			int row = psTable.convertRowIndexToModel (selRow);
			// The item is found by position before the row and map entry are removed, keeping
			// table rows and map positions aligned for the next iteration.
			PSMasterItem item = (PSMasterItem) psMasterData.values ().toArray () [row];
			psModel.removeRow (row);
			psMasterData.remove (item.getTemplatesID ());
		}

		psTable.clearSelection ();
	}
	
	private void editTemplates() {
		
		int rcount = psTable.getSelectedRowCount ();
		int[] rows = psTable.getSelectedRows ();
		boolean rowSingle = (rcount == 1);
		
		// Acts only on exactly one selected row; the dialog opens read-only outside edit mode
		// through its last argument.
		if (rowSingle) {
			Arrays.sort (rows);
			int selRow = rows [0];
			int row = psTable.convertRowIndexToModel (selRow);
			PSMasterItem item = (PSMasterItem) psMasterData.values ().toArray () [row];
			final TemplatesDialog templatesDialog = new TemplatesDialog (mainwindow, this,
					textManager, item, !isEditing ());
			boolean ok = templatesDialog.showDialog (dbPane);
			if (isEditing () && ok) {
				Vector<PSTemplate> newTemplates = templatesDialog.getTemplates ();
				item.setTemplates (newTemplates);
				String n = Integer.toString (newTemplates.size ());
				// Writes the new count into C_TEMPLATES_NUM; setValueAt stores it in the cell
				// only, since that column has no item setter branch.
				psModel.setValueAt (n, row, PSTableModel.COLUMN_COUNT - 2);
			}
		}
	}
	
	private void editMaster() {
		
		int rcount = psTable.getSelectedRowCount ();
		int[] rows = psTable.getSelectedRows ();
		boolean rowSingle = (rcount == 1);
		
		// Same flow as editTemplates, but the dialog also receives the whole master map.
		if (rowSingle) {
			Arrays.sort (rows);
			int selRow = rows [0];
			int row = psTable.convertRowIndexToModel (selRow);
			PSMasterItem item = (PSMasterItem) psMasterData.values ().toArray () [row];
			MasterDialog masterDialog = new MasterDialog (mainwindow, this,
					textManager, psMasterData, item, !isEditing ());
			boolean ok = masterDialog.showDialog (dbPane);
			if (isEditing () && ok) {
				Vector<PSMaster> newMaster = masterDialog.getMaster ();
				item.setMaster (newMaster);
				String n = Integer.toString (newMaster.size ());
				// Writes the new count into C_MASTER_NUM through the same cell-only path.
				psModel.setValueAt (n, row, PSTableModel.COLUMN_COUNT - 1);
			}
		}
	}

	@Override
	  public  boolean verifyInput (boolean CheckOnly) {  return false;}

	@Override
	public void exchangeData (boolean edit, boolean save) {
		
	}

	private class MyActionListener implements ActionListener {

		@Override
		public void actionPerformed (ActionEvent ae) {
			
			// These command strings must match those set in getPopupMenu.
			String cmd = ae.getActionCommand ();
			
			if (cmd.equals ("newtid")) {
				
				newTid ();
			} else if (cmd.equals ("delete")) {
				
				deleteSelectedRows ();
			} else if (cmd.equals ("edittemplates")) {
				
				editTemplates ();
			} else if (cmd.equals ("editmaster")) {
				
				editMaster ();
			}
		}
	}
	
	private class MyMouseListener implements MouseListener {
		
		@Override
		public void mouseClicked (MouseEvent me) {
			
		}
		@Override
		public void mouseEntered (MouseEvent me) {
			
		}
		@Override
		public void mouseExited (MouseEvent me) {
			
		}
		@Override
		public void mousePressed (MouseEvent me) {
			
			// Checked on both press and release, since the popup trigger flag is set on press on
			// some platforms and on release on others.
			maybePopupTrigger (me);
		}
		@Override
		public void mouseReleased (MouseEvent me) {
			
			maybePopupTrigger (me);
		}
		
		private void maybePopupTrigger (MouseEvent me) {
			
			Component  c = me.getComponent ();
			int x = me.getX ();
			int y = me.getY ();
			
			if (me.isPopupTrigger ()) {
				if (c.equals (psTable)) {
					int row = psTable.rowAtPoint (me.getPoint ());
					// Right-clicking an unselected row selects only that row so the menu acts on
					// it; clicking inside a selection keeps it, and clicking below the last row
					// changes nothing.
					if (row != -1 && !psTable.isRowSelected (row)) {
						psTable.setRowSelectionInterval (row, row);
					}
				}
				showPopup (x, y);
			}
		}
	}
	private class MyKeyListener implements KeyListener {

		@Override
		public void keyPressed (KeyEvent ke) {
			
		}
		
		@Override
		public void keyReleased (KeyEvent ke) {
			
			final int kc = ke.getKeyCode ();
			final int relevantModifiers = ke.getModifiersEx () &
					(InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK);
        	
			switch (kc) {
				case (KeyEvent.VK_F10) :
				case (KeyEvent.VK_CONTEXT_MENU) : {
		            if (!psTable.isFocusOwner ()) break;
		            // context menu key without modifiers, F10 only with Shift
		            if (kc == KeyEvent.VK_CONTEXT_MENU && relevantModifiers != 0 ||
		            		kc == KeyEvent.VK_F10 && relevantModifiers != InputEvent.SHIFT_DOWN_MASK) {
		            	return;
		            }
		        	// Outside edit mode nothing is shown without a selection; in edit mode the
		        	// menu still opens so a new item can be added.
		        	int rcount = psTable.getSelectedRowCount ();
	        		if (!isEditing () && (rcount == 0 || lastSelectedRow == -1)) {
	        			break;
	        		}
	        		ke.consume ();
	        		if (psTable.isEditing ()) {
	        			// Commits an active cell edit before the menu appears.
	        			psTable.getCellEditor ().stopCellEditing ();
	        		}
	        		Rectangle rect = psTable.getCellRect (lastSelectedRow, 0, false);
	        		psTable.scrollRectToVisible (rect);
	        		// Places the menu at the horizontal middle and top of the first cell of
	        		// lastSelectedRow, after scrolling it into view.
	        		showPopup (rect.x + (rect.width / 2), rect.y);
	        		break;
				}
				default :
					break;
			}
		}
		@Override
		public void keyTyped (KeyEvent ke) {
			
			final int ch = ke.getKeyChar ();
			final int modifiers = ke.getModifiersEx ();
			final int relevantModifiers = modifiers &
					(InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK);

			// Enter, Escape and digits without modifiers return early and keep the table's own
			// handling; the key codes compared here have the same values as the matching typed
			// characters.
			if (relevantModifiers == 0 &&
					(ch == '\n' || ch == KeyEvent.VK_ESCAPE || Character.isDigit (ch))) {
				return;
			}

			switch (ch) {
				case KeyEvent.VK_DELETE : {
					// Delete removes rows only in edit mode, with the table focused and no
					// modifier; an active cell edit is stopped first.
					if (isEditing () && psTable.isFocusOwner () && relevantModifiers == 0) {
						ke.consume ();
						if (psTable.isEditing ()) {
							psTable.getCellEditor ().stopCellEditing ();
						}
						deleteSelectedRows ();
					}
					break;
				}
				default :
					break;
			}
		}
	}
	private class MyListSelectionListener implements ListSelectionListener {

		@Override
		public void valueChanged (ListSelectionEvent lse) {
			
			// Ignores intermediate events while a selection is still being dragged.
			if (lse.getValueIsAdjusting ())
				return;
			
			int rcount = psTable.getSelectedRowCount ();
			boolean rowSelected = (rcount != 0);
			boolean rowSingle = (rcount == 1);
			
			// getSelectedRow returns the lowest selected view index.
			if (rowSelected)
			    lastSelectedRow = psTable.getSelectedRow ();
			else
				lastSelectedRow = -1;
			    
			editTemplatesButton.setEnabled (rowSingle);
			editMasterButton.setEnabled (rowSingle);
			
			boolean db_visible = isEditing() ;
			removeTidButton.setVisible (db_visible);
			// Removal is enabled for any non-empty selection, but only in edit mode.
			removeTidButton.setEnabled (db_visible && rowSelected);
			
		}
	}
	
	private class PSTableModel extends DefaultTableModel {
		
		private static final long serialVersionUID = -5148521085791901748L;
		private static final int COLUMN_COUNT = 7;
		PSTableModel () {
			super (0, COLUMN_COUNT);
		}
		@Override
		public int getColumnCount () { return COLUMN_COUNT; }
		@Override
		public String getColumnName (int col) {
			switch (col) {
				case C_TEMPLATES_ID : return S_TEMPLATES_ID;
				case C_SURNAME      : return S_SURNAME;
				case C_FIRSTNAME    : return S_FIRSTNAME;
				case C_ANNOTATION   : return S_ANNOTATION;
				case C_PROFILE      : return S_PROFILE;
				case C_TEMPLATES_NUM : return S_TEMPLATES_NUM;
				case C_MASTER_NUM : return S_MASTER_NUM;
				default : return "";
			}
		}
		@Override
		public Class<?> getColumnClass (int i) {
			if (i == C_PROFILE)
				return profileBox.getClass ();
			else
				return String.class;
		}
		@Override
		public boolean isCellEditable (int row, int col) {
			// In edit mode all columns except the two counts are editable; those change only
			// through the dialogs.
			if (isEditing () && col != C_TEMPLATES_NUM && col != C_MASTER_NUM)
				return true;
			else
				return false;
		}
		void clear () {
			setRowCount (0);
			psTable.clearSelection ();
		}
		void setMasterData (Long selectTid) {
			clear ();
			// With no master map the table stays empty and the profile list keeps its old items.
			if (psMasterData == null) return;
			
			profileBox.removeAllItems ();
			String[] pl = PSProfileItem.getAllProfileNames (psProfileData);
			for (int i = 0; i < pl.length; i++)
			    profileBox.addItem (pl [i]);
			
			int j = 0;
			int sel_i = -1;
			for (PSMasterItem item : psMasterData.values ()) {
				Vector<String> row = new Vector<> (COLUMN_COUNT);
				// Cells are all strings: ID, names with null shown as empty, profile name, then
				// the template and master counts.
				row.addElement (Long.toString (item.getTemplatesID ().longValue ()));
				String n = item.getSurname ();
				if (n != null)
					row.addElement (n);
				else
					row.addElement ("");
				n = item.getFirstname ();
				if (n != null)
					row.addElement (n);
				else
					row.addElement ("");
				n = item.getAnnotation ();
				if (n != null)
					row.addElement (n);
				else
					row.addElement ("");
				n = PSProfileItem.getProfileName (psProfileData, item.getProfile ());
				row.addElement (n);
				
				n = Integer.toString (item.getTemplates ().size ());
				row.addElement (n);
				
                n = Integer.toString (item.getMaster ().size ());
	            row.addElement (n);
	            
				addRow (row);

				// j counts rows only while the ID is still sought, so sel_i ends as the row
				// position of the match; if selectTid is the third key, sel_i is 2.
				if (selectTid != null && sel_i == -1) {
					if (item.getTemplatesID().equals(selectTid)) {
						sel_i = j;
					}
					j++;
				}
			}

			if (sel_i != -1) {
				psTable.setRowSelectionInterval (sel_i, sel_i);
				psTable.scrollRectToVisible (
					new Rectangle (psTable.getCellRect (sel_i, 0, true)));
			}
		}
		@Override
		public Object getValueAt (int row, int col) {
			return super.getValueAt (row, col);
		}
		@Override
		public void setValueAt (Object obj, int row, int col) {
			
			// The counter is raised for the whole call and lowered in finally, so every early
			// return also restores it.
			dbPane.in_setvalue++;
			try {
				// Only String values, columns below COLUMN_COUNT and edit mode are accepted; the
				// profile combo editor supplies a String too.
				if (col >= COLUMN_COUNT || obj == null || !(obj instanceof String) || !isEditing ()) return;
				String v = ((String) obj).trim ();
				
				PSMasterItem item;
				// row is a model index and is matched to the item at the same position in the
				// map's values.
				Object [] items = psMasterData.values().toArray ();
				if (row >= items.length)
					return;
				else
					item = (PSMasterItem) items [row];
			
				// A new ID must parse and lie within MIN_TID..MAX_TID, or an error is shown and
				// the cell keeps its old text, since this branch never stores the cell value.
				if (col == C_TEMPLATES_ID) {
					Long newId;
					try {
						newId = Long.valueOf (v);
						long newIdLong = newId.longValue ();
						if (newIdLong < PSMasterItem.MIN_TID || newIdLong > PSMasterItem.MAX_TID) {
							IntusPSSetup.getMainWindow ().showError ("msg.tidinvalid");
							return;
						}
					} catch (NumberFormatException nfe) {
						IntusPSSetup.getMainWindow ().showError ("msg.tidinvalid");
						return;
					}
					if (!item.getTemplatesID ().equals (newId)) {
						// Re-keys the item and rebuilds the table, because its position in the
						// sorted map may change; with IDs 10, 20, 30, changing 10 to 25 moves that
						// row from 0 to 1.
						if (PSMasterItem.get (psMasterData, newId) == null) {
							psMasterData.remove (item.getTemplatesID ());
							item.setTemplatesID (newId);
							psMasterData.put (item.getTemplatesID (), item);
							setMasterData(item.getTemplatesID());
						} else {
							IntusPSSetup.getMainWindow ().showError ("msg.tidalready");
						}
					}
				} else {
					// The trimmed text is stored in the cell and then copied into the matching
					// item field; a profile name is turned into its number.
					super.setValueAt (v, row, col);
					if (col == C_SURNAME) {
						item.setSurname (v);
					} else if (col == C_FIRSTNAME) {
						item.setFirstname (v);
					} else if (col == C_ANNOTATION) {
						item.setAnnotation (v);
					} else if (col == C_PROFILE) {
						item.setProfile (PSProfileItem.getProfileNum (v));
					}
				}
			} finally {
				dbPane.in_setvalue--;
			}
		}
	}
}
