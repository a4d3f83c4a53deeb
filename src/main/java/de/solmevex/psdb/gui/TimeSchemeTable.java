package de.solmevex.psdb.gui;

import de.solmevex.pscommon.gui.MyPanel;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.psdb.datatype.PSTimeScheme;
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

/**
 * Diese Klasse kapselt alle Eigenschaften der Time-Scheme Tabelle.
 * Hier werden alle Uhrzeiteintragungen geregelt, wann das Profil gelten soll
 * bzw. welche Wochentage ausgelesen werden sollen.
 * 
 * @see de.solmevex.pscommon.gui.MyPanel
 *
 */
public class TimeSchemeTable extends MyPanel implements ActionListener {

	private static final long serialVersionUID = -5139936925342759030L;

	/**
	 * it is used to store the column id for the start time
	 */
	public static final int C_PROFILE_TIME_START	= 0;
	/**
	 * it is used to store the column id for the end time
	 */
	public static final int C_PROFILE_TIME_END	= 1;
	/**
	 * it is used to store the column id for the monday
	 */
	public static final int C_PROFILE_MO	= 2;
	/**
	 * it is used to store the column id for the tuesday
	 */
	public static final int C_PROFILE_TU	= 3;
	/**
	 * it is used to store the column id for the wednesday
	 */
	public static final int C_PROFILE_WE	= 4;
	/**
	 * it is used to store the column id for the thursday
	 */
	public static final int C_PROFILE_TH	= 5;
	/**
	 * it is used to store the column id for the friday
	 */
	public static final int C_PROFILE_FR	= 6;
	/**
	 * it is used to store the column id for the saturday
	 */
	public static final int C_PROFILE_SA	= 7;
	/**
	 * it is used to store the column id for the sunday
	 */
	public static final int C_PROFILE_SU	= 8;
	/**
	 * it is used to store the header for the start time
	 */
	public static final String S_PROFILE_TIME_START 	= IntusPSSetup.getTextManager().getString("table.profiletimestart");
	/**
	 * it is used to store the header for the end time
	 */
	public static final String S_PROFILE_TIME_END 	= IntusPSSetup.getTextManager().getString("table.profiletimeend");
	/**
	 * it is used to store the header for the monday
	 */
	public static final String S_PROFILE_MO 	= IntusPSSetup.getTextManager().getString("table.profilemo");
	/**
	 * it is used to store the header for the tuesday
	 */
	public static final String S_PROFILE_TU 	= IntusPSSetup.getTextManager().getString("table.profiletu");
	/**
	 * it is used to store the header for the wednesday
	 */
	public static final String S_PROFILE_WE 	= IntusPSSetup.getTextManager().getString("table.profilewe");
	/**
	 * it is used to store the header for the thursday
	 */
	public static final String S_PROFILE_TH 	= IntusPSSetup.getTextManager().getString("table.profileth");
	/**
	 * it is used to store the header for the friday
	 */
	public static final String S_PROFILE_FR 	= IntusPSSetup.getTextManager().getString("table.profilefr");
	/**
	 * it is used to store the header for the saturday
	 */
	public static final String S_PROFILE_SA 	= IntusPSSetup.getTextManager().getString("table.profilesa");
	/**
	 * it is used to store the header for the sunday
	 */
	public static final String S_PROFILE_SU 	= IntusPSSetup.getTextManager().getString("table.profilesu");

	/**
	 * this is the toolbar that is used to store the buttons to create a new timescheme
	 * or remove the selected timescheme(s)
	 */
	protected JToolBar timeSchemeToolbar;

	/**
	 * this button is used to create a new timescheme
	 */
	protected JButton newTimeSchemeButton;
	/**
	 * this button is used to remove a timscheme (or multiple selected timescheme)
	 */
	protected JButton removeTimeSchemeButton;

	private final JTable timeSchemeTable;			// PS Time-Scheme Table
	private final JScrollPane timeSchemePane;
	private final PSTimeSchemeModel timeSchemeModel;

	/**
	 * Stays null until setProfileTimeScheme is called; null disables editing.
	 */
	private TreeMap<Long, PSTimeScheme> psTimeScheme = null; // Time-Scheme Tabellendaten
	/**
	 * this is the reference to the regarding database pane
	 */
	protected final DbPane dbPane;
	/**
	 * this is the reference to the profile panel
	 */
	protected final ProfilePanel parent;
	/**
	 * -1 means no row is selected.
	 */
	private int lastSelectedRow = -1;

	/**
	 * this is the constructor of this class
	 * @param textManager this is the local text management / translation object
	 * @param mainwindow this is the main window that is the parent component of this class
	 * @param dbPane this is the database panel that is the parent component of this class
	 * @param parent this is the parent profile panel that contains this class as a subcomponent
	 */
	public TimeSchemeTable(TextManager textManager, MainWindow mainwindow, DbPane dbPane, ProfilePanel parent) {
		super(textManager, mainwindow, 1);
		this.dbPane = dbPane;
		this.parent = parent;
		// The toolbar is added first so it takes the grid row above the table.
		addHead();

		Font tableFont = title.getFont().deriveFont(12f);

		// Time-Table
		timeSchemeModel = new PSTimeSchemeModel();
		timeSchemeTable	= new JTable(timeSchemeModel);
		UiHelper.set(timeSchemeTable, null, false);

		timeSchemePane = new JScrollPane(timeSchemeTable);
		UiHelper.set(timeSchemePane, tableFont, false);
		timeSchemePane.getViewport().setBackground(IntusPSSetup.DEFAULT_BACKGROUND_COLOR);

		GridBagConstraints c = makegbc(0, gbc_y++, gbc_max_width, 1);
		c.weightx = 100.0;
		c.weighty = 100.0;
		c.fill = GridBagConstraints.BOTH;			// Anzeigefeld ausfuellen
		gbl.setConstraints(timeSchemePane, c);
		UiHelper.add(timeSchemePane, this, tableFont, false);

		// Makes the table finish a running cell edit when it loses focus, so the typed value
		// reaches setValueAt.
		timeSchemeTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		
		// mouse, key und listselection Listener anmelden
		timeSchemeTable.addMouseListener(new MyMouseListener());
		timeSchemeTable.addKeyListener(new MyKeyListener());
		timeSchemeTable.getSelectionModel().addListSelectionListener(new MyListSelectionListener());
		addTail();
		setGuiVisible();
	}

	/**
	 * this method updates the graphical user interface, so that all components 
	 * are visible in a state suitabe to further use
	 */
	@Override
	public void setGuiVisible() {
		boolean editable = isEditing();
		setToolbarsVisible(editable);
		newTimeSchemeButton.setVisible(editable);
		newTimeSchemeButton.setEnabled(false);
		removeTimeSchemeButton.setVisible(editable);
		// Remove stays disabled until the selection listener sees a selected row.
		removeTimeSchemeButton.setEnabled(false);
		setTitle();
		space_sep.setVisible(false);
		timeSchemeTable.clearSelection();
	}

	/**
	 * this method is used to set the visibility of the toolbar elements
	 * @param visible indicates if the toolbar elements shall be visible or not
	 */
	@Override
	public void setToolbarsVisible(boolean visible) {
		// The toolbar is shown only when editing is possible and visibility is requested.
		boolean real = isEditing() && visible;
		timeSchemeToolbar.setVisible(real);
		if (real) {
			newTimeSchemeButton.setVisible(real);
			newTimeSchemeButton.setEnabled(true);
			removeTimeSchemeButton.setVisible(real);
			removeTimeSchemeButton.setEnabled(false);
			timeSchemeTable.clearSelection();
		}
	}

	@Override
	public void update(boolean clear) {
	}

	/**
	 * it adds the head of this component and initializes some things
	 */
	protected void addHead() {
		Font tableFont = title.getFont().deriveFont(12f);

		timeSchemeToolbar = new JToolBar();
		timeSchemeToolbar.setFloatable(false);
		timeSchemeToolbar.setAlignmentX(Component.CENTER_ALIGNMENT);
		timeSchemeToolbar.setAlignmentY(Component.CENTER_ALIGNMENT);

		GridBagConstraints c = makegbc(0, gbc_y++, gbc_max_width, 1);
		c.fill = GridBagConstraints.BOTH;			// Anzeigefeld ausfuellen
		gbl.setConstraints(timeSchemeToolbar, c);
		add(timeSchemeToolbar);

		// Neues Zeitschema Button
		newTimeSchemeButton = new JButton(textManager.getString("menu.newtimescheme"), new ImageIcon(getClass().getResource("/img/add16x16.png")));
		// Both buttons report to this panel's actionPerformed.
		UiHelper.addButton(newTimeSchemeButton, timeSchemeToolbar, this, tableFont);

		// Loeschen Button
		removeTimeSchemeButton = new JButton(textManager.getString("menu.removetimescheme"), new ImageIcon(getClass().getResource("/img/remove16x16.png")));
		UiHelper.addButton(removeTimeSchemeButton, timeSchemeToolbar, this, tableFont);

		addTitle();
	}

	/**
	 * this method simply adds the separator line below this time-scheme table / panel
	 */
	protected void addTail() {
		addSpaceSep();
	}
	
	/**
	 * it deals with user-action from the toolbar
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object button = e.getSource();
		if (button == newTimeSchemeButton) {
			newTimeScheme();
		} else if (button == removeTimeSchemeButton) {
			deleteSelectedRows();
		}
	}

	/**
	 * this method is used to set the time-scheme data into the regarding table
	 * @param psTimeScheme this is the tree-map of all time-schemes stored in the database for the regarding DB-ID
	 */
	protected synchronized void setProfileTimeScheme(TreeMap<Long, PSTimeScheme> psTimeScheme) {
		this.psTimeScheme = psTimeScheme;
		// Null as selectTime rebuilds the table with no row selected.
		timeSchemeModel.setTimeSchemeData(null);
		// Loading data may switch editing on, so the toolbar state is refreshed here.
		setToolbarsVisible(isEditing());
	}

	/*
	 * it is used to update the regarding profile table data based on the current locked profiles time-schemes
	 * @param selectTime this is the comparable time of the time-scheme entry that shall be selected
	 */
	private synchronized void updateProfileData(Long selectTime) {
		timeSchemeModel.setTimeSchemeData(selectTime);
	}

	/**
	 * this method is used to clear the current selection of the time-scheme table
	 */
	public void clearSelection() {
		timeSchemeTable.clearSelection();
	}

	/**
	 * this method is used to set the title of this time-scheme panel
	 */
	protected void setTitle() {
		title.setText(textManager.getString("table.timescheme"));
		title.setVisible(true);
		title_sep.setVisible(false);
	}

	private void showPopup(int x, int y) {
		if (isEditing()) {
			// The popup is built anew on each call so the remove item reflects the current
			// selection.
			getPopupMenu(new MyActionListener()).show(timeSchemeTable, x, y);
		}
	}

	private JPopupMenu getPopupMenu(MyActionListener listener) {
		// The remove item is disabled when no row is selected.
		boolean validSelection = (timeSchemeTable.getSelectedRowCount() == 0)? false: true;
		JPopupMenu popup = new JPopupMenu();

		JMenuItem newTimeSchemeItem = new JMenuItem(textManager.getString("menu.newtimescheme"), new ImageIcon(getClass().getResource("/img/add16x16.png")));
		newTimeSchemeItem.setActionCommand("newtimescheme");
		newTimeSchemeItem.addActionListener(listener);
		popup.add(newTimeSchemeItem);

		// Entfernen Button
		JMenuItem removeItem = new JMenuItem(textManager.getString("menu.remove"), new ImageIcon(getClass().getResource("/img/remove16x16.png")));
		removeItem.setActionCommand("delete");
		removeItem.addActionListener(listener);
		removeItem.setEnabled(validSelection);
		popup.add(removeItem);
		return popup;
	}

	private void deleteSelectedRows() {
		if (!isEditing()) {
			return;
		}
		int rows[] = timeSchemeTable.getSelectedRows();
		if (rows.length == 0) {
			return;
		}
		String exmsg   = textManager.getString("msg.removedbentry");
		String extitle = textManager.getString("msg.removetitle");
		int result = JOptionPane.showConfirmDialog(dbPane, exmsg, extitle, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, new ImageIcon(getClass().getResource("/img/question32x32.png")));
		// Closing the dialog counts as No; nothing is removed unless Yes was chosen.
		if (result != JOptionPane.YES_OPTION) {
			return;
		}
		// Numerisch aufsteigend sortieren, damit von hinten nach vorne geloescht werden kann
		Arrays.sort(rows);	
		// Bei der Deletion passt sich der Index fortlaufend an, daher wird vom letzten Eintrag aus geloescht,
		// sonst wird zum Schluss der falsche Eintrag geloescht.
		for (int i=rows.length-1; i>=0; i--) {
			int r = rows[i];
			// removeRow needs the model index, while the selection gives view indices.
			int rm = timeSchemeTable.convertRowIndexToModel(r);
			// Rows map to entries by position, because setTimeSchemeData adds rows in ascending
			// key order of the map; the entry is looked up before removeRow changes the row count.
			PSTimeScheme entry = psTimeScheme.values().toArray(new PSTimeScheme[0])[r];
			timeSchemeModel.removeRow(rm);
			psTimeScheme.remove(entry.getComparableTime());
		}
		timeSchemeTable.clearSelection();
	}

	private void newTimeScheme() {
		if (!isEditing()) {
			return;
		}
		NewTimeSchemeDialog dialog = new NewTimeSchemeDialog(mainwindow, textManager);
		if (dialog.showDialog(dbPane)) {
			PSTimeScheme newTimeScheme = dialog.getTimeScheme();
			Long newTime = newTimeScheme.getComparableTime();
			PSTimeScheme existing = psTimeScheme.put(newTime, newTimeScheme);
			// put returns the previous value, so a non-null result means the key was already in
			// use, which is treated as an error.
			if (existing == null) {
				updateProfileData(newTime);
			} else {
				throw new RuntimeException("Duplicate keys while adding new timescheme");
			}
		}
	}

	@Override
	public void exchangeData(boolean fromGUI2data, boolean fromData2GUI) {
		// There is nothing yet what need to get exchanged ...
	}

	@Override
	public boolean verifyInput(boolean markErrors) {
		return false;
	}

	// isEditing uebergibt, dass Profile zur Bearbeitung freigegeben wurden ...
	private final boolean isEditing() {
		// Editing requires a writable database pane and loaded time-scheme data; before
		// setProfileTimeScheme the map is null.
		if (dbPane.isReadOnly() || psTimeScheme == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * This class handles the actions of the popup menu entries
	 */
	private class MyActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			String command = e.getActionCommand();
			if (command.equals("newtimescheme")) {
				newTimeScheme();
			} else if (command.equals("delete")) {
				deleteSelectedRows();
			}
		}
	}

	/**
	 * This class describes the my mouse listener object that is added as popup listener
	 * to the regarding time-scheme table
	 *
	 */
	private class MyMouseListener implements MouseListener {
		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
			maybePopupTrigger(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybePopupTrigger(e);
		}

		private void maybePopupTrigger(MouseEvent e) {
			Component comp = e.getComponent();
			int mx  = e.getX();
			int my  = e.getY();
			if (!isEditing()) {
				return;
			}
			if (e.isPopupTrigger()) {
				// Daten/Profil Tabelle?
				if (comp.equals(timeSchemeTable)) {
					int row = timeSchemeTable.rowAtPoint(e.getPoint());
					if (row != -1) {
						if (!timeSchemeTable.isRowSelected(row)) {
							// A right click on an unselected row selects just that row; on an
							// already selected row the multi-selection is kept so remove applies
							// to all of it.
							timeSchemeTable.setRowSelectionInterval(row, row);	/* rechte Maus Auswahl uebernehmen */
						}
					}
				}
				// The popup also opens outside any row; remove is then enabled only if rows were
				// already selected.
				showPopup(mx, my);
			}
		}
	}

	/**
	 * this class provides functionality for key events for the regarding profile table
	 *
	 */
	private class MyKeyListener implements KeyListener {
		@Override
		public void keyPressed(KeyEvent e) {
		}

		@Override
		public void keyReleased(KeyEvent e) {
			int code = e.getKeyCode();
			int mType = e.getModifiersEx();
			mType &= (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK); // damit nur die Modifier-Tasten uebrig bleiben ...

			switch (code) {
				case KeyEvent.VK_F10:
				case KeyEvent.VK_CONTEXT_MENU:	/* Kontextmenue-Taste bzw. Shift+F10 verarbeiten */
					if (timeSchemeTable.isFocusOwner()) {
						// F10 opens the popup only with Shift alone; the context-menu key only
						// with no modifier held.
						if ((code == KeyEvent.VK_CONTEXT_MENU && mType != 0) || (code == KeyEvent.VK_F10 && mType != InputEvent.SHIFT_DOWN_MASK)) {
							return;
						}
						if (!isEditing()) {
							return;
						}
						int rows[] = timeSchemeTable.getSelectedRows();
						// The popup needs a selected row to anchor to; with no selection the key
						// does nothing.
						if (rows.length != 0 && lastSelectedRow != -1) {
							e.consume();
							// A running cell edit is stopped first so it is committed before the
							// popup or a delete acts on the rows.
							if (timeSchemeTable.isEditing()) {
								timeSchemeTable.getCellEditor().stopCellEditing();
							}
							// The popup is placed at the horizontal centre of the first cell of
							// that row, e.g. a cell at x=0 with width 80 gives x=40.
							Rectangle rect = timeSchemeTable.getCellRect(lastSelectedRow, 0, false);
							timeSchemeTable.scrollRectToVisible(rect);
							showPopup(rect.x + rect.width/2, rect.y);
						}
					}
					break;
				default:
			}
		}

		@Override
		public void keyTyped(KeyEvent e) {
			char c = e.getKeyChar();
			int mType = e.getModifiersEx();
			mType &= (InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK); // damit nur die Modifier-Tasten uebrig bleiben ...

			// Plain Enter, Escape and digits return early, leaving them to the table's own
			// handling such as cell editing.
			if (mType == 0 && (c == KeyEvent.VK_ENTER || c == KeyEvent.VK_ESCAPE || Character.isDigit(c))) {
				return;
			}
			switch (c) {
				case KeyEvent.VK_DELETE:	/* Visible Delete-Key verarbeiten */
					if (isEditing()) {
						if (timeSchemeTable.isFocusOwner() && mType == 0) {
							e.consume();
							if (timeSchemeTable.isEditing()) {
								timeSchemeTable.getCellEditor().stopCellEditing();
							}
							deleteSelectedRows();
						}
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * This class governs the list selection listener for the regarding PS time scheme table
	 *
	 */
	private class MyListSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Intermediate events during a drag are skipped; only the final selection updates
			// buttons and the reader.
			if (e.getValueIsAdjusting()) {
				return;
			}
			int sSize = timeSchemeTable.getSelectedRowCount();
			boolean validSelection = (sSize == 0)? false: true;
			boolean singleEntry = (sSize == 1)? true: false;
			int sRow = timeSchemeTable.getSelectedRow();
			if (validSelection) {
				// Holds the first selected row; it anchors the keyboard-opened popup.
				lastSelectedRow = sRow;
			} else {
				lastSelectedRow = -1;
			}
			boolean visible = (isEditing() && validSelection);
			removeTimeSchemeButton.setVisible(isEditing());
			removeTimeSchemeButton.setEnabled(visible);

			// Dienst bereitstellen, wenn nur ein Eintrag selektiert wurde :
			if (singleEntry && sRow != -1) {
				PSTimeScheme timeschemeEntry = psTimeScheme.values().toArray(new PSTimeScheme[0])[sRow];
				parent.setProfileReader(timeschemeEntry.getProfileReader());
			} else {
				parent.setProfileReader(null);
			}
		}
	}

	/**
	 * this model governs the regarding data of the current selected PS time scheme
	 *
	 */
	private class PSTimeSchemeModel extends DefaultTableModel {
		private static final long serialVersionUID = 7847827246371724548L;
		private static final int COLUMN_COUNT = 9;

		PSTimeSchemeModel() {
			super(0, PSTimeSchemeModel.COLUMN_COUNT);
		}

		@Override
		public	int getColumnCount() {
			return PSTimeSchemeModel.COLUMN_COUNT;
		}

		@Override
		public	String getColumnName(int iColumn) {
			switch (iColumn) {
			case C_PROFILE_TIME_START:
				return S_PROFILE_TIME_START;
			case C_PROFILE_TIME_END:
				return S_PROFILE_TIME_END;
			case C_PROFILE_MO:
				return S_PROFILE_MO;
			case C_PROFILE_TU:
				return S_PROFILE_TU;
			case C_PROFILE_WE:
				return S_PROFILE_WE;
			case C_PROFILE_TH:
				return S_PROFILE_TH;
			case C_PROFILE_FR:
				return S_PROFILE_FR;
			case C_PROFILE_SA:
				return S_PROFILE_SA;
			case C_PROFILE_SU:
				return S_PROFILE_SU;
			default:
				return "";
			}
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {			
			Class<?> type = String.class;
			// Columns 2 to 8 report Boolean so the table shows them as check boxes.
			if (columnIndex >= C_PROFILE_MO && columnIndex <= C_PROFILE_SU) {
				type = Boolean.class;
			} else {
				type = String.class;
			}
			return type;
		}
		
		@Override
		public boolean isCellEditable(int row, int iColumn) {
			return isEditing();
		}
		
		void clear() {
			// Dropping all rows also resets the selection, so no stale row index survives a
			// rebuild.
			this.setRowCount(0);
			timeSchemeTable.clearSelection();
		}
		
		void setTimeSchemeData(Long selectTime) {
			int selectIndex = -1;
			// selectRow counts rows until the wanted key is found, e.g. keys 100, 200, 300 with
			// selectTime 200 give selectIndex 1; with a null selectTime nothing is selected.
			int selectRow = 0;
			clear();
			if (psTimeScheme == null) {
				return;
			}
			for (PSTimeScheme entry: psTimeScheme.values()) {
				Vector<Object>rData = new Vector<Object>(PSTimeSchemeModel.COLUMN_COUNT);
				rData.addElement(entry.getStartTime());
				rData.addElement(entry.getEndTime());
				int wday = entry.getWdayMask();
				// Each weekday column is true when that day's bit is set in the mask.
				rData.addElement(new Boolean((wday & PSTimeScheme.WDAY_MO_MASK) != 0));
				rData.addElement(new Boolean((wday & PSTimeScheme.WDAY_TU_MASK) != 0));
				rData.addElement(new Boolean((wday & PSTimeScheme.WDAY_WE_MASK) != 0));
				rData.addElement(new Boolean((wday & PSTimeScheme.WDAY_TH_MASK) != 0));
				rData.addElement(new Boolean((wday & PSTimeScheme.WDAY_FR_MASK) != 0));
				rData.addElement(new Boolean((wday & PSTimeScheme.WDAY_SA_MASK) != 0));
				rData.addElement(new Boolean((wday & PSTimeScheme.WDAY_SU_MASK) != 0));
				this.addRow(rData);
				if (selectTime != null && selectIndex == -1) {
					if (entry.getComparableTime().equals(selectTime)) {
						selectIndex = selectRow;
					}
					selectRow++;
				}
			}
			if (selectIndex != -1) {
				timeSchemeTable.setRowSelectionInterval(selectIndex, selectIndex);
				timeSchemeTable.scrollRectToVisible(new Rectangle(timeSchemeTable.getCellRect(selectIndex, 0, true)));
			}
		}
		
		@Override
		public Object getValueAt(int iRow, int iCol) {
			return super.getValueAt(iRow, iCol);
		}
		
		@Override
		public void setValueAt(Object aValue, int iRow, int iCol) {
			try {
				// The counter is decremented in finally, so it stays balanced across every early
				// return and any exception thrown below.
				dbPane.in_setvalue++;
				// Values for columns beyond the nine defined ones, and null values, are ignored.
				if (iCol >= PSTimeSchemeModel.COLUMN_COUNT || aValue == null) {
					return;
				}
				if (!isEditing()) {
					return;
				}
				PSTimeScheme entries[] = psTimeScheme.values().toArray(new PSTimeScheme[0]);
				// A row index past the end of the map is ignored.
				if (iRow >= entries.length) {
					return;
				}
				PSTimeScheme entry = entries[iRow];
				String sList[];
				switch (iCol) {
				case C_PROFILE_TIME_START:
				case C_PROFILE_TIME_END:
					PSTimeScheme existing;
					try {
						sList = new String[2];
						if (iCol == C_PROFILE_TIME_START) {
							// Time columns are String typed; the value is trimmed before
							// validation.
							sList[0] = ((String) aValue).trim();
							sList[1] = entry.getEndTime();
						} else {
							sList[0] = entry.getStartTime();
							sList[1] = ((String) aValue).trim();
						}

						if (iCol == C_PROFILE_TIME_START) {
							if (PSTimeScheme.isValidStartTime(sList[0])) {
								if (PSTimeScheme.isValidTime(sList[0], sList[1])) {
									// The candidate key is computed from the edited strings
									// without touching the entry, so nothing changes if validation
									// or comparison says no.
									Long newTime = entry.getComparableTime(sList[0], sList[1]);
									// The map is re-keyed only when the comparable time actually
									// changes; an edit that yields the same key leaves the map and
									// table untouched.
									if (!entry.getComparableTime().equals(newTime)) {
										// The old key must be removed before setStartTime, because
										// the key is derived from the entry's times and would no
										// longer match afterwards.
										psTimeScheme.remove(entry.getComparableTime());
										entry.setStartTime(sList[0]);
										newTime = entry.getComparableTime();
										existing = psTimeScheme.put(newTime, entry);
										if (existing != null) {
											throw new RuntimeException("Duplicate keys while changing timescheme table");
										} else {
											// The table is rebuilt because the new key can move
											// the entry to another position; the edited entry is
											// selected again at its new row.
											setTimeSchemeData(newTime);
										}
									}
								} else {
									IntusPSSetup.getMainWindow().showError("msg.starttimegreaterequalend");
								}													
							} else {
								IntusPSSetup.getMainWindow().showError("msg.starttimeinvalid");
							}
						} else if (iCol == C_PROFILE_TIME_END) {
							if (PSTimeScheme.isValidEndTime(sList[1])) {
								if (PSTimeScheme.isValidTime(sList[0], sList[1])) {
									Long newTime = entry.getComparableTime(sList[0], sList[1]);
									if (!entry.getComparableTime().equals(newTime)) {
										// Same ordering as for the start time: remove under the
										// old key, mutate, then put under the recomputed key.
										psTimeScheme.remove(entry.getComparableTime());
										entry.setEndTime(sList[1]);
										newTime = entry.getComparableTime();
										existing = psTimeScheme.put(newTime, entry);
										if (existing != null) {
											throw new RuntimeException("Duplicate keys while changing timescheme table");
										} else {
											setTimeSchemeData(newTime);
										}
									}
								} else {
									IntusPSSetup.getMainWindow().showError("msg.starttimegreaterequalend");
								}
							} else {
								IntusPSSetup.getMainWindow().showError("msg.endtimeinvalid");
							}
						}
					} catch (NumberFormatException nfe) {
						if (iCol == C_PROFILE_TIME_START) {
							IntusPSSetup.getMainWindow().showError("msg.starttimeinvalid");
						} else if (iCol == C_PROFILE_TIME_END) {
							IntusPSSetup.getMainWindow().showError("msg.endtimeinvalid");
						}
					}
					break; // case C_PROFILE_TIME_END:
				case C_PROFILE_MO:
				case C_PROFILE_TU:
				case C_PROFILE_WE:
				case C_PROFILE_TH:
				case C_PROFILE_FR:
				case C_PROFILE_SA:
				case C_PROFILE_SU:
					// Wochentag-Index: Sonntag = 0, Montag = 1 ... Samstag = 6
					int wday = -1;
					switch (iCol) {
					case C_PROFILE_MO:
						wday = PSTimeScheme.WDAY_MO;
						break;
					case C_PROFILE_TU:
						wday = PSTimeScheme.WDAY_TU;
						break;
					case C_PROFILE_WE:
						wday = PSTimeScheme.WDAY_WE;
						break;
					case C_PROFILE_TH:
						wday = PSTimeScheme.WDAY_TH;
						break;
					case C_PROFILE_FR:
						wday = PSTimeScheme.WDAY_FR;
						break;
					case C_PROFILE_SA:
						wday = PSTimeScheme.WDAY_SA;
						break;
					case C_PROFILE_SU:
						wday = PSTimeScheme.WDAY_SU;
						break;
					}
					// The outer cases cover exactly columns 2 to 8, so wday is always set here;
					// Sunday is column 8 but day index 0.
					if (wday != -1) {
						if (((Boolean) aValue).booleanValue()) {
							entry.setWday(wday);
						} else {
							entry.clrWday(wday);
						}
						// Only weekday cells are written through to the model; time cells change
						// only when the whole table is rebuilt from the map.
						super.setValueAt(aValue, iRow, iCol);
					}
					break;
				}
			} finally {
				dbPane.in_setvalue--;
			}
		}
	}

}
