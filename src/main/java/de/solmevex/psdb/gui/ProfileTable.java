/*
 * Shows profile items as a two-column table of id and name, and offers toolbar buttons, a popup
 * menu and keyboard shortcuts to add or delete profiles, plus in-cell editing of both columns.
 * setData hands over the master and profile TreeMaps, which are kept by reference, so every edit
 * changes the caller's maps directly. The table model rebuilds its rows in the profile map's value
 * order, and each row index is mapped back to its item by position in that same order. Profile id
 * changes and deletions are carried into the master items before dbPane.updateMaster is called.
 * Nothing can be edited unless dbPane is writable and profile data has been set.
 */
package de.solmevex.psdb.gui;

import de.solmevex.pscommon.gui.MyPanel;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.psdb.datatype.PSMasterItem;
import de.solmevex.psdb.datatype.PSProfileItem;
import de.solmevex.pssetup.IntusPSSetup;
import de.solmevex.pssetup.gui.MainWindow;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class ProfileTable extends MyPanel implements ActionListener {

	private static final long serialVersionUID = -7226482564155800762L;

	// column numbers
	public static final int C_PROFILE_ID	= 0;
	public static final int C_PROFILE_NAME	= 1;

	/**
	 * Both headers are read once, when the class is initialized, through the application's shared
	 * text manager.
	 */
	public static final String S_PROFILE_ID		= IntusPSSetup.getTextManager().getString("table.profileid");
	public static final String S_PROFILE_NAME	= IntusPSSetup.getTextManager().getString("table.profilename");

	protected JToolBar profileToolbar;

	protected JButton newProfileButton;
	protected JButton removeProfileButton;

	private final JTable profileTable;
	private final JScrollPane profilePane;

	private final PSProfileModel profileModel;

	protected final DbPane dbPane;
	protected final ProfilePanel parent;

	/**
	 * Both maps stay null until setData is called, and isEditing reports false while the profile
	 * map is null.
	 */
	private TreeMap<Long, PSMasterItem> psMasterData = null;
	private TreeMap<Long, PSProfileItem> psProfileData = null;

	/**
	 * Holds the view index of the lowest selected row, or -1 when nothing is selected. The
	 * keyboard popup uses it to place the menu.
	 */
	private int lastSelectedRow = -1;

	/**
	 * Creates a new ProfileTable.
	 */
	public ProfileTable(TextManager textManager, MainWindow mainwindow, DbPane dbpane, ProfilePanel parent) {
		super(textManager, mainwindow, 1);
		
		this.dbPane = dbpane;
		this.parent = parent;
		

		// addHead must run before setGuiVisible because it creates the toolbar and both buttons.
		// Each gbc_y++ takes the next grid row, so the toolbar sits above the title and the title
		// above the table.
		addHead();
		Font font = title.getFont().deriveFont(12.0f);

		profileModel = new PSProfileModel();
		profileTable = new JTable(profileModel);
		UiHelper.set(profileTable, null, false);

		profilePane = new JScrollPane(profileTable);
		UiHelper.set(profilePane, font, false);
		profilePane.getViewport().setBackground(IntusPSSetup.DEFAULT_BACKGROUND_COLOR);

		GridBagConstraints gbc_prof = makegbc(0, gbc_y++, gbc_max_width, 1);
		gbc_prof.weightx = 100.0;
		gbc_prof.weighty = 100.0;
		gbc_prof.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(profilePane, gbc_prof);
		UiHelper.add(profilePane, this, font, false);

		// Tells JTable to end a pending cell edit when the table loses focus, instead of leaving
		// the editor open.
		profileTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		profileTable.addMouseListener(new MyMouseListener());
		profileTable.addKeyListener(new MyKeyListener());
		profileTable.getSelectionModel().addListSelectionListener(new MyListSelectionListener());

		addTail();

		// The profile map is still null at this point, so isEditing is false and the buttons start
		// hidden.
		setGuiVisible();
	}

	@Override
	public void setGuiVisible() {
		boolean edit = isEditing();
		setToolbarsVisible(edit);
		newProfileButton.setVisible(edit);
		newProfileButton.setEnabled(edit);
		removeProfileButton.setVisible(edit);
		// The remove button always starts disabled. Only the selection listener enables it, once a
		// row is selected while editing.
		removeProfileButton.setEnabled(false);

		setTitle();

		space_sep.setVisible(false);
		profileTable.clearSelection();
	}

	/**
	 * Shows or hides the toolbar depending on the state and the specified parameter.
	 */
	@Override
	public void setToolbarsVisible(boolean dbchanged) {
		// The requested state is ANDed with isEditing, so the toolbar never appears for read-only
		// or empty data. When it is hidden, the buttons keep whatever state they already had.
		boolean edit = isEditing() && dbchanged;

		profileToolbar.setVisible(edit);

		if(edit) {
			newProfileButton.setVisible(edit);
			newProfileButton.setEnabled(edit);
			removeProfileButton.setVisible(edit);
			removeProfileButton.setEnabled(false);

			profileTable.clearSelection();
		}
	}

	@Override
	public void update(boolean tableonly) {}

	protected void addHead() {
		Font font = title.getFont().deriveFont(12.0f);

		profileToolbar = new JToolBar();
		profileToolbar.setFloatable(false);
		profileToolbar.setAlignmentX(0.5f);
		profileToolbar.setAlignmentY(0.5f);
		GridBagConstraints gbc_toolbar = makegbc(0, gbc_y++, gbc_max_width, 1);
		gbc_toolbar.fill = GridBagConstraints.BOTH;
		gbl.setConstraints(profileToolbar, gbc_toolbar);
		this.add(profileToolbar);

		newProfileButton = new JButton(textManager.getString("menu.newprofile"), new ImageIcon(getClass().getResource("/img/add16x16.png")));
		UiHelper.addButton(newProfileButton, profileToolbar, this, font);

		removeProfileButton = new JButton(textManager.getString("menu.removeprofile"), new ImageIcon(getClass().getResource("/img/remove16x16.png")));
		UiHelper.addButton(removeProfileButton, profileToolbar, this, font);

		addTitle();
	}

	protected void addTail() {
		addSpaceSep();
	}

	/**
	 * ActionListener
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// The two toolbar buttons are told apart by object identity.
		if(source == newProfileButton) {
			newProfile();

		} else if(source == removeProfileButton) {
			deleteSelectedRows();
		}
	}

	@Override
	public void exchangeData(boolean writeBack, boolean updateUIonly) {}

	@Override
	public boolean verifyInput(boolean viaGUI) { return false; }

	/**
	 * Sets profile data.
	 * If psProfileData is null, no data will be displayed.
	 */
	protected synchronized void setData(TreeMap<Long, PSMasterItem> psMasterData, TreeMap<Long, PSProfileItem> psProfileData)
	{
		// The maps are stored by reference, not copied. A null profile map results in an empty
		// table.
		this.psMasterData = psMasterData;
		this.psProfileData = psProfileData;

		// Passing null rebuilds all rows without selecting any.
		profileModel.setProfileData(null);
		setToolbarsVisible(isEditing());
	}

	private synchronized void updateProfileData(Long selectId)
	{
		// Rebuilds every row and selects the row whose id equals selectId, if there is one.
		profileModel.setProfileData(selectId);
	}

	public void clearSelection() {
		profileTable.clearSelection();
	}

	protected void setTitle()
	{
		title.setText(textManager.getString("table.profile"));
		title.setVisible(true);

		title_sep.setVisible(false);
	}

	private void showPopup(int x, int y) {
		// Opens the menu only while editing. A new listener and a new menu are built each time it
		// opens.
		if(isEditing()) {
			JPopupMenu popup = getPopupMenu(new MyActionListener());
			popup.show(profileTable, x, y);
		}
	}

	private JPopupMenu getPopupMenu(MyActionListener mal) {

		boolean rowsSelected = profileTable.getSelectedRowCount() != 0;

		JPopupMenu popup = new JPopupMenu();

		JMenuItem m_new_profile = new JMenuItem(textManager.getString("menu.newprofile"), new ImageIcon(getClass().getResource("/img/add16x16.png")));
		// These action command strings must match the ones MyActionListener compares against.
		m_new_profile.setActionCommand("newprofile");
		m_new_profile.addActionListener(mal);
		popup.add(m_new_profile);

		JMenuItem m_delete = new JMenuItem(textManager.getString("menu.remove"), new ImageIcon(getClass().getResource("/img/remove16x16.png")));
		m_delete.setActionCommand("delete");
		m_delete.addActionListener(mal);
		// Delete is enabled only when at least one row is selected.
		m_delete.setEnabled(rowsSelected);
		popup.add(m_delete);

		return popup;
	}

	private void newProfile() {
		if(!isEditing())
			return;

		profileTable.clearSelection();

		NewProfileItemDialog dialog = new NewProfileItemDialog(mainwindow, textManager, psProfileData);
		if(dialog.showDialog(dbPane)) {
			PSProfileItem item = new PSProfileItem(dialog.getProfileId(), dialog.getProfileName());
			Long item_id = item.getProfileID();
			// TreeMap.put stores the item under its id, so it replaces any item already stored
			// with that id. The rebuild then selects the new row in its sorted position.
			psProfileData.put(item_id, item);
			updateProfileData(item_id);

			dbPane.updateMaster();
		}
	}

	private void deleteSelectedRows() {
		if(!isEditing())
			return;

		int[] sr = profileTable.getSelectedRows();
		if(sr.length == 0)
			return;

		int n = JOptionPane.showConfirmDialog(dbPane, textManager.getString("msg.removedbentry"),
				textManager.getString("msg.removetitle"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, new ImageIcon(getClass().getResource("/img/question32x32.png")));

		if(n != JOptionPane.YES_OPTION)
			return;

		// Rows are removed from the highest index down, so removing one does not shift the lower
		// rows still waiting. For selected rows {1,3}, row 3 goes first and row 1 is still at
		// position 1 in both the model and the map order.
		Arrays.sort(sr);
		for(int i = sr.length-1; i >= 0; --i) {
			int viewRow = sr[i];
			int row = profileTable.convertRowIndexToModel(viewRow);

			// This depends on the model rows being built in map value order, so model row n is the
			// nth value of the map.
			PSProfileItem item = (PSProfileItem) psProfileData.values().toArray()[row];

			profileModel.removeRow(row);
			psProfileData.remove(item.getProfileID());

			// Any master item that referenced the deleted id has that reference cleared.
			// dbPane.updateMaster is called once for every deleted row.
			masterDeleteProfileId(item.getProfileID());
		}
		profileTable.clearSelection();
	}

	private final boolean isEditing() {
		if(!dbPane.isReadOnly() && (psProfileData != null)) {
			return true;

		} else {
			return false;
		}
	}

	// replace the modified profile id in all master items using it
	private void masterChangeProfileId(Long newProfile, Long oldProfile) {
		if(psMasterData == null)
			return;

		// Ids are compared with equals because they are boxed Longs. Master items with no profile
		// are skipped.
		for(PSMasterItem item : psMasterData.values()) {
			Long profile = item.getProfile();

			if(profile != null && profile.equals(oldProfile)) {
				item.setProfile(newProfile);
			}
		}

		dbPane.updateMaster();
	}

	// remove the deleted profile id from all master items using it
	private void masterDeleteProfileId(Long delProfile) {
		if(psMasterData == null)
			return;

		for(PSMasterItem item : psMasterData.values()) {
			Long profile = item.getProfile();

			if(profile != null && profile.equals(delProfile)) {
				item.setProfile(null);
			}
		}

		dbPane.updateMaster();
	}

	/**
	 * Handles the popup menu commands.
	 */
	private class MyActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			String command = e.getActionCommand();
			if(command.equals("newprofile")) {
				newProfile();
			} else if(command.equals("delete")) {
				deleteSelectedRows();
			}
		}
	}

	/**
	 * The table model for the profile data.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private class PSProfileModel extends DefaultTableModel {
		private static final long serialVersionUID = -5820793014249507791L;

		private static final int COLUMN_COUNT = 2;

		PSProfileModel() {
			// Starts with no rows and two columns.
			super(0, COLUMN_COUNT);
		}

		public int getColumnCount() { return COLUMN_COUNT; }

		public String getColumnName(int column) {
			switch(column) {
				case C_PROFILE_ID:	return S_PROFILE_ID;
				case C_PROFILE_NAME:	return S_PROFILE_NAME;
			}

			// Any other column index gets an empty header.
			return "";
		}

		public Class<?> getColumnClass(int columnIndex) { return String.class; }

		@Override
		public boolean isCellEditable(int rowIndex, int vColIndex) { return isEditing(); }

		void clear() {
			setRowCount(0);
			profileTable.clearSelection();
		}

		void setProfileData(Long selectId) {
			int row = -1;
			int lineNumber = 0;
			// Clears the old rows and the selection before rebuilding, so a null map leaves an
			// empty table.
			clear();

			if(psProfileData == null)
				return;

			for(PSProfileItem item : psProfileData.values())
			{
				Vector v = new Vector(COLUMN_COUNT);

				String ps_profileID = Long.toString(item.getProfileID());
				v.addElement(ps_profileID);

				String profileName = item.getProfileName();
				if(profileName != null)
					v.addElement(profileName);
				else
					v.addElement("");

				addRow(v);

				// check for an item to be selected
				if(selectId != null && row == -1) {
					if(item.getProfileID().equals(selectId)) {
						row = lineNumber;
					}

					lineNumber++;
				}
			}

			// Select the updated entry
			if(row != -1) {
				profileTable.setRowSelectionInterval(row, row);
				// Scrolls the table so the selected row is visible.
				profileTable.scrollRectToVisible(new Rectangle(profileTable.getCellRect(row, 0, true)));
			}
		}

		public Object getValueAt(int aRow, int aColumn) {
			return super.getValueAt(aRow, aColumn);
		}

		public void setValueAt(Object aValue, int aRow, int aColumn) {
			try {
				// This counter on dbPane stays raised while the call runs. The finally block
				// lowers it on every exit, the early returns included.
				dbPane.in_setvalue++;

				// Values that are not Strings, out-of-range columns and edits outside editing mode
				// are ignored without any message.
				if(aColumn >= COLUMN_COUNT || aValue == null || !(aValue instanceof String) || !isEditing())
					return;

				// clean up input
				String value = ((String)aValue).trim();
				// The row index is turned into an item by its position in the map's value order. A
				// row beyond the end is ignored.
				Object[] vlist = psProfileData.values().toArray();
				int no = aRow;

				if(no >= vlist.length)
					return;

				PSProfileItem item = (PSProfileItem) vlist[no];

				// check profile id
				if(aColumn == C_PROFILE_ID) {
					Long pid = null;
					long s = -1;

					// check syntax
					try {
						// Text that is not numeric, or that overflows a long, throws
						// NumberFormatException and leads to an error message.
						pid = Long.valueOf(value);
						s = pid.longValue();
					} catch(NumberFormatException nfe) {
						IntusPSSetup.getMainWindow().showError("msg.tidinvalid");
						return;
					}

					// check value range
					if(s < PSProfileItem.MIN_PROFILE_ID || s > PSProfileItem.MAX_PROFILE_ID) {
						IntusPSSetup.getMainWindow().showError("msg.profileidinvalid");
						return;
					}

					// permit same value
					if(item.getProfileID().equals(pid))
						return;

					// check if same profile id exists
					PSProfileItem chanItem = PSProfileItem.get(psProfileData, pid);
					if(chanItem != null) {
						IntusPSSetup.getMainWindow().showError("msg.profileidalready");
						return;
					}

					Long oldProfile = item.getProfileID();

					// The map is keyed by id, so the item is taken out under its old key before
					// the id changes. It is then put back under the new key, which moves it to a
					// new sorted position.
					psProfileData.remove(oldProfile);
					item.setProfileID(pid);
					psProfileData.put(item.getProfileID(), item);

					// update GUI
					setProfileData(item.getProfileID());

					masterChangeProfileId(pid, oldProfile);

					return;
				}

				// Only the name column reaches this point. The cell and the item both receive the
				// trimmed text.
				super.setValueAt(value, aRow, aColumn);
				switch(aColumn) {
					case C_PROFILE_NAME:			item.setProfileName(value); break;
					default:			return;
				}

				dbPane.updateMaster();

			} finally {
				dbPane.in_setvalue--;
			}
		}
	}

	/**
	 * Listens to mouse events.
	 */
	private class MyMouseListener implements MouseListener {

		public void mouseClicked(MouseEvent e) {}
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
		/**
		 * The popup trigger is checked on both press and release because platforms report it on
		 * different events.
		 */
		public void mousePressed(MouseEvent e) { maybePopupTrigger(e); }
		public void mouseReleased(MouseEvent e) { maybePopupTrigger(e); }

		private void maybePopupTrigger(MouseEvent e) {
			Component src = e.getComponent();
			int x = e.getX();
			int y = e.getY();

			if(e.isPopupTrigger()) {
				if(src.equals(profileTable)) {
					Point point = e.getPoint();
					int r = profileTable.rowAtPoint(point);
					// Right-clicking an unselected row selects only that row. Right-clicking a row
					// that is already selected keeps a multi-row selection, so Delete acts on all
					// of those rows.
					if(r != -1 && !profileTable.isRowSelected(r)) {
						profileTable.setRowSelectionInterval(r,r);
					}
				}

				showPopup(x, y);
			}
		}
	}

	/**
	 * Listens to several keystokes.
	 */
	private class MyKeyListener implements KeyListener {

		public void keyPressed(KeyEvent e) {}

		public void keyReleased(KeyEvent e) {
			int code = e.getKeyCode();
			int mods = e.getModifiersEx();
			// The mask keeps only the Shift, Ctrl, Meta and Alt bits, so mouse-button bits do not
			// break the exact comparisons below.
			mods &= KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK
					| KeyEvent.META_DOWN_MASK | KeyEvent.ALT_DOWN_MASK;

			if(!isEditing())
				return;

			switch(code) {
				case KeyEvent.VK_F10:			//fall through
				case KeyEvent.VK_CONTEXT_MENU:
					if(profileTable.isFocusOwner()) {
						// The context-menu key works only with no modifiers, and F10 only with
						// Shift alone.
						if(code == KeyEvent.VK_CONTEXT_MENU && mods != 0)
							return;
						if(code == KeyEvent.VK_F10 && mods != KeyEvent.SHIFT_DOWN_MASK)
							return;
						if(profileTable.getSelectedRowCount() != 0 && lastSelectedRow != -1) {

							e.consume();

							if(profileTable.isEditing()) {
								// An open cell editor is stopped first, so the typed value is
								// committed before the menu acts on the row.
								profileTable.getCellEditor().stopCellEditing();
							}

							Rectangle tableRect = profileTable.getCellRect(lastSelectedRow, 0, false);
							profileTable.scrollRectToVisible(tableRect);
							// The menu opens at the top edge of the row's first cell, halfway
							// across its width.
							showPopup(tableRect.x + tableRect.width/2, tableRect.y);
						}
					}
				break;
			}
		}

		public void keyTyped(KeyEvent e) {
			char c = e.getKeyChar();
			int mods = e.getModifiersEx();
			mods &= KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK
					| KeyEvent.META_DOWN_MASK | KeyEvent.ALT_DOWN_MASK;

			// ignore enter, escape and digits without modifiers
			if(mods == 0 && (c == KeyEvent.VK_ENTER || c == KeyEvent.VK_ESCAPE || Character.isDigit(c)))
				return;

			if(!isEditing())
				return;

			switch(c) {
				case KeyEvent.VK_DELETE:
					if(isEditing() && profileTable.isFocusOwner() && mods == 0) {
						e.consume();

						if(profileTable.isEditing()) {
							profileTable.getCellEditor().stopCellEditing();
						}

						deleteSelectedRows();
					}
				break;
			}
		}
	}

	/**
	 * Listens to changes of the selection of the profile table.
	 */
	private class MyListSelectionListener implements ListSelectionListener {

		public void valueChanged(ListSelectionEvent e) {
			// Events fired during an ongoing drag selection are ignored, and only the final state
			// is handled.
			if(e.getValueIsAdjusting())
				return;

			int c = profileTable.getSelectedRowCount();
			boolean selected = (c != 0);
			boolean singleSelected = (c == 1);
			// getSelectedRow returns the lowest selected index, so lastSelectedRow is the topmost
			// selected row, not the most recently clicked one.
			int row = profileTable.getSelectedRow();

			if(selected)
				lastSelectedRow = row;
			else
				lastSelectedRow = -1;

			boolean rm = isEditing() && selected;
			// The button's visibility follows isEditing. It is enabled only when rows are also
			// selected.
			removeProfileButton.setVisible(isEditing());
			removeProfileButton.setEnabled(rm);

			// The time scheme is passed on only when exactly one row is selected. Any other
			// selection clears it in the parent.
			if(singleSelected && row != -1) {
				PSProfileItem item = (PSProfileItem) psProfileData.values().toArray()[row];
				parent.setProfileTimeScheme(item.getProfileTimeScheme());

			} else {
				parent.setProfileTimeScheme(null);
			}
		}
	}
}
