/*
 * Shows and edits the master entries (client, time ID, alternative authentication, PIN code) of
 * one templates ID in a table dialog. In edit mode the dialog works on cloned entries, so the
 * caller's list stays untouched until it reads getMaster() after OK. Row indexes of the table
 * model and of the master vector are kept equal: setMaster rebuilds the model from the vector in
 * order, and every edit or deletion updates both at the same index. New entries come from a
 * new-master dialog or from card enrollment, and each one is checked for client/time ID clashes
 * inside this list and against the other entries in psMasterData.
 */
package de.solmevex.psdb.gui;

import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.PSControllerTools;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.psdb.datatype.PSMaster;
import de.solmevex.psdb.datatype.PSMasterItem;
import de.solmevex.psdb.tools.PSDb;
import de.solmevex.pssetup.IntusPSSetup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class MasterDialog extends MyDialog {
	private static final long serialVersionUID = 8499687231310711148L;
	/**
	 * Column indexes of the table; setMaster adds a row's values in exactly this order, and the
	 * column names below follow it.
	 */
	public static final int C_CLIENT_ID = 0;
	public static final int C_TIME_ID = 1;
	public static final int C_ALT_AUTH = 2;
	public static final int C_PIN_CODE = 3;
	public static final String S_CLIENT_ID = IntusPSSetup.getTextManager().getString("table.clientid");
	public static final String S_TIME_ID = IntusPSSetup.getTextManager().getString("table.timeid");
	public static final String S_ALT_AUTH = IntusPSSetup.getTextManager().getString("table.alt_auth");
	public static final String S_PIN_CODE = IntusPSSetup.getTextManager().getString("table.pin_code");
	private final MasterPanel masterPanel;
	private final boolean readOnly;
	final GridBagPanel centerPanel;
	private final PSMasterTableModel masterModel;
	private JToolBar actionToolbar = null;
	private JButton newButton = null;
	private JButton addCardButton = null;
	private JButton removeButton = null;
	private final JTable masterTable;
	private final JScrollPane tablePane;
	private int lastSelectedRow = -1;
	/**
	 * All stored master items, used only to find client/time ID pairs that are already taken by
	 * another templates ID.
	 */
	private final TreeMap<Long, PSMasterItem> psMasterData;
	private final Long masterTID;
	/**
	 * The working list: a deep copy in edit mode, the item's own vector in read-only mode.
	 */
	private final Vector<PSMaster> master;
	/**
	 * Only these modifier bits are compared in the key handlers, so mouse button or other extended
	 * bits in getModifiersEx() do not spoil the tests for "no modifier" or "Shift only".
	 */
	private final int keyModMask = KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK | KeyEvent.META_DOWN_MASK | KeyEvent.ALT_DOWN_MASK;
	/**
	 * Set by every accepted change; Cancel and Escape ask for confirmation only when it is true.
	 */
	private boolean changed = false;
	final JComboBox<String> altAuthBox;
	final JPasswordField pinCodeClass;
	/**
	 * Depth counter of running setValueAt calls; OK is ignored while it is above zero, so the
	 * dialog cannot close in the middle of a cell update.
	 */
	private int in_setvalue = 0;

	public MasterDialog(Window owner, MasterPanel masterPanel, TextManager textManager, TreeMap<Long, PSMasterItem> psMasterData, PSMasterItem master, boolean readOnly) {
		super(owner, textManager, "masterdialog.title", "masterdialog.master", master.getTemplatesID().toString(), "masterdialog.set", readOnly ? null : "masterdialog.cancel", true);
		this.masterPanel = masterPanel;
		this.readOnly = readOnly;
		this.psMasterData = psMasterData;
		masterTID = master.getTemplatesID();
		Vector<PSMaster> itemMaster = master.getMaster();
		// Cloning each entry lets Cancel discard edits, because neither setValueAt nor deletions
		// touch the item's own PSMaster objects.
		if (isEditing()) {
			this.master = new Vector<PSMaster>(itemMaster.size());
			for (PSMaster m: itemMaster)
				this.master.add(m.clone());
		} else
			this.master = itemMaster;
		centerPanel = new GridBagPanel();
		add(centerPanel, BorderLayout.CENTER);

		int yPos = 0;
		GridBagConstraints gbc;

		if (isEditing()) {
			// Add card is enabled only if at least one controller in the controller tree supports
			// local enrollment; the loop stops at the first one found.
			boolean enableAddCard = false;
			for (PSController ctrl: IntusPSSetup.getMainWindow().getControllerTree().getAllController())
				if (ctrl.supportsLocalEnroll()) {
					enableAddCard = true;
					break;
				}
			
			actionToolbar = new JToolBar();
			actionToolbar.setFloatable(false);
			actionToolbar.setAlignmentX(0.5f);
			actionToolbar.setAlignmentY(0.5f);
			gbc = GridBagPanel.makegbc(0, yPos++, 1, 1);
			gbc.fill = GridBagConstraints.BOTH;
			centerPanel.gbl.setConstraints(actionToolbar, gbc);
			UiHelper.add(actionToolbar, centerPanel, font, true);
			newButton = new JButton(textManager.getString("menu.newmaster"), new ImageIcon(getClass().getResource("/img/add16x16.png")));
			UiHelper.addButton(newButton, actionToolbar, this, font);
			actionToolbar.addSeparator();
			addCardButton = new JButton(textManager.getString("menu.addcard"), new ImageIcon(getClass().getResource("/img/add16x16.png")));
			UiHelper.addButton(addCardButton, actionToolbar, this, font);
			addCardButton.setEnabled(enableAddCard);
			actionToolbar.addSeparator();
			removeButton = new JButton(textManager.getString("menu.remove"), new ImageIcon(getClass().getResource("/img/remove16x16.png")));
			UiHelper.addButton(removeButton, actionToolbar, this, font);
			// Stays disabled until the selection listener sees a selected row.
			removeButton.setEnabled(false);
		}
		
		masterModel = new PSMasterTableModel();
		masterTable = new JTable(masterModel);

		UiHelper.set(masterTable, null, false);

		tablePane = new JScrollPane(masterTable);
		gbc = GridBagPanel.makegbc(0, yPos++, 1, 1);
		gbc.weightx = 100;
		gbc.weighty = 100;
		gbc.fill = GridBagConstraints.BOTH;
		centerPanel.gbl.setConstraints(tablePane, gbc);
		UiHelper.add(tablePane, centerPanel, font, false);
		tablePane.getViewport().setBackground(IntusPSSetup.DEFAULT_BACKGROUND_COLOR);

		// Fills the rows before the column editors and renderers are attached; the columns already
		// exist because the model is created with four of them.
		masterModel.setMaster();
		
		altAuthBox = new JComboBox<String>(PSMaster.getAltAuthStrings());
		masterTable.getColumnModel().getColumn(C_ALT_AUTH).setCellEditor(new DefaultCellEditor(altAuthBox));

		pinCodeClass = new JPasswordField();
		TableColumn pinColumn = masterTable.getColumnModel().getColumn(C_PIN_CODE);
		DefaultCellEditor pinCodeEditor = new DefaultCellEditor(pinCodeClass);
		pinColumn.setCellEditor(pinCodeEditor);
		PasswordCellRenderer pinCellRenderer = new PasswordCellRenderer();
		pinColumn.setCellRenderer(pinCellRenderer);

		// Ends a cell edit when the table loses focus, so a value typed into a cell is stored
		// before OK is pressed.
		masterTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		masterTable.addMouseListener(new MyMouseListener());
		masterTable.addKeyListener(new MyKeyListener());
		masterTable.getSelectionModel().addListSelectionListener(new MyListSelectionListener());

		setResizable(true);
		setMinimumSize(new Dimension(800, 500));
		pack();
		// Escape calls actionPerformed with the root pane as source, which is handled like Cancel.
		getRootPane().registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Returns dialogRc, which in this class is set to true only by OK with input that passes
	 * verifyInput.
	 */
	public boolean showDialog(Component parent) {
		setLocationRelativeTo(parent);
		setVisible(true);
		return dialogRc;
	}

	/**
	 * Returns the working list; in edit mode this is the edited copy, not the list of the item
	 * passed to the constructor.
	 */
	public Vector<PSMaster> getMaster() {
		return master;
	}

	/**
	 * A popup is shown only in edit mode and only while at least one row is selected.
	 */
	private void showPopup(int xPos, int yPos) {
		int rows = masterTable.getSelectedRowCount();
		if (isEditing() && rows != 0) {
			MyActionListener actionListener = new MyActionListener();
			JPopupMenu popupMenu = getPopupMenu(actionListener); 
			popupMenu.show(masterTable, xPos, yPos);
		}
	}
	
	private JPopupMenu getPopupMenu(MyActionListener actionListener) {
		boolean rowsSelected = masterTable.getSelectedRowCount() != 0;
		JPopupMenu popupMenu = new JPopupMenu();
		if (isEditing()) {
			JMenuItem item = new JMenuItem(textManager.getString("menu.remove"), new ImageIcon(getClass().getResource("/img/remove16x16.png")));
			item.setActionCommand("delete");
			item.addActionListener(actionListener);
			item.setEnabled(rowsSelected);
			popupMenu.add(item);
		}
		return popupMenu;
	}
	
	/**
	 * The PIN is written through masterTable.setValueAt, which reaches the model's setValueAt even
	 * though the PIN column reports itself as not editable.
	 */
	private void showPinCodeChangeDialog(int row) {
		PinCodeChangeDialog dlg = new PinCodeChangeDialog(this, textManager);
		if (dlg.showDialog(this))
			masterTable.setValueAt(dlg.getPinCode(), row, C_PIN_CODE);
	}
	
	/**
	 * Final check before OK: first every pair of entries in the list, e.g. with three entries the
	 * pairs (0,1), (0,2) and (1,2), then each entry against the other templates IDs in
	 * psMasterData. Read-only mode always passes.
	 */
	private boolean verifyInput() {
		if (!isEditing())
			return true;
		
		// Auf doppelte client/timeid Kombis prüfen
		for (int i = 0; i < master.size(); i++) {
			PSMaster iMaster = master.elementAt(i);
			for (int j = i +1; j < master.size(); j++) {
				PSMaster jMaster = master.elementAt(j);
				if (iMaster.equals(jMaster))
					return false;
			}
		}
		// Auf client/timeid Kombis prüfen, die schon vorhanden sind
		for (PSMaster m: master)
			if (PSMasterItem.hasMaster(psMasterData, m, masterTID))
				return false;
		
		return true;
	}
	
	protected boolean isUnique(PSMaster newMaster) {
		if (!PSMasterItem.isUnique(newMaster, master, psMasterData, masterTID))
			return false;
		return true;
	}
	
	/**
	 * Check for an edited row: oldMaster is skipped by identity, so a row is not reported as
	 * clashing with its own entry before the change.
	 */
	private boolean isUnique(PSMaster oldMaster, PSMaster newMaster) {
		// Auf client/timeid innerhalb dieses Eintrags prüfen
		for (PSMaster m: master)
			if (m != oldMaster)
				if (newMaster.equals(m))
					return false;
		// Auf client/timeid außerhalb dieser Eintrags prüfen
		if (PSMasterItem.hasMaster(psMasterData, newMaster, masterTID))
			return false;
		
		return true;
	}
	
	@Override
	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		if (src == null)
			return;
		if (src == newButton)
			newMaster();
		else if (src == addCardButton)
			startAddCard();
		else if (src == removeButton)
			deleteSelectedRows();
		else if (src == okButton) {
			// A cell update is still running, so the click is dropped instead of validating a
			// half-updated list.
			if (in_setvalue != 0) {
				return;
			}
			if (verifyInput()) {
				dialogRc = true;
				setVisible(false);
			} else
				IntusPSSetup.getMainWindow().showError("msg.masterinvalid");
		} else if (src == cancelButton || src == getRootPane()) {
			// Without changes the dialog closes at once; otherwise only a Yes in the confirmation
			// closes it.
			if (!changed || JOptionPane.showConfirmDialog(this, textManager.getString("msg.discardchanges"),
					textManager.getString("msg.discardchangestitle"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, new ImageIcon(getClass().getResource("/img/question32x32.png"))) == JOptionPane.YES_OPTION)
				setVisible(false);
		}
	}
	
	private void newMaster() {
		if (isEditing()) {
			NewMasterDialog newDlg = new NewMasterDialog(this, textManager);
			if (newDlg.showDialog(this)) {
				// If isUnique rejects the new entry, nothing is added and the table stays as it
				// is.
				PSMaster newMaster = new PSMaster(newDlg.getTimeid(), newDlg.getClient(), newDlg.getAltAuth(), newDlg.getPinCode());
				if (isUnique(newMaster)) {
					master.add(newMaster);
					changed = true;
					masterModel.setMaster();
				}
			}
		}
	}
	
	private void startAddCard() {
		AddCardDialog addCardDlg = new AddCardDialog(this, textManager, masterPanel.getSelectedHeadUnit());
		boolean addCardOk = addCardDlg.showDialog(this);
		boolean addCardCancelled = addCardDlg.getAddCardCancelled();
		PSControllerTools.AddCardResult addCardResult = addCardDlg.getAddCardResult();
		// The head unit chosen in the enrollment dialog is handed back to the master panel even
		// when enrollment failed or was cancelled.
		PSHeadUnit headUnit = addCardDlg.getSelectedHeadUnit();
		if (headUnit != null)
			masterPanel.setSelectedHeadUnit(headUnit);
		if (addCardOk) {
			// An enrolled card starts with alternative authentication disabled and an empty PIN
			// code.
			PSMaster newMaster = new PSMaster(addCardResult.timeid, addCardResult.client, PSMaster.C_ALT_AUTH_DISABLED, "");
			if (isUnique(newMaster)) {
				master.add(newMaster);
				changed = true;
				masterModel.setMaster();
				IntusPSSetup.getMainWindow().showInfo("msg.addcardok");
			} else {
				IntusPSSetup.getMainWindow().showError("msg.timeidclientalready");
			}
		}
		else if (!addCardCancelled)
			IntusPSSetup.getMainWindow().showError("msg.addcardfailed", addCardResult != null ? " " + addCardResult.state.toString() : null);
	}

	private void deleteSelectedRows() {
		if (!isEditing())
			return;
		// wichtig: Wir müssen mit den Indizes von unten nach oben arbeiten, sonst ändern sich die Row-Nummern
		int selectedRows[] = masterTable.getSelectedRows();
		if (selectedRows.length == 0)
			return;
		if (JOptionPane.showConfirmDialog(this, textManager.getString("msg.removemaster"), 
				textManager.getString("msg.removetitle"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, new ImageIcon(getClass().getResource("/img/question32x32.png"))) == JOptionPane.YES_OPTION) {
			// Sorting ascending and walking backwards removes the highest rows first, e.g.
			// selected rows {3, 1} become [1, 3] and row 3 goes before row 1, so the lower index
			// still points at the same entry.
			Arrays.sort(selectedRows);
			for (int i = selectedRows.length -1; i >= 0; --i) {
				int viewRow = selectedRows[i];
				int modelRow = masterTable.convertRowIndexToModel(viewRow);
				// The same model index is removed from the table model and from the master vector,
				// which only works while both are kept in the same order.
				masterModel.removeRow(modelRow);
				master.remove(modelRow);
				changed = true;
			}
			masterTable.clearSelection();
		}
	}

	private final boolean isEditing() {
		return !readOnly;
	}

	/**
	 * Table model whose rows mirror the master vector index by index; all edits go through
	 * setValueAt, which updates the PSMaster object and the cell together.
	 */
	private class PSMasterTableModel extends DefaultTableModel {
		private static final long serialVersionUID = 1104621511474129271L;
		private static final int COLUMN_COUNT = 4;
		PSMasterTableModel() {
			super(0, COLUMN_COUNT);
		}
		@Override
		public int getColumnCount() {
			return COLUMN_COUNT;
		}
		@Override
		public String getColumnName(int column) {
			switch (column) {
			case C_CLIENT_ID:
				return S_CLIENT_ID;
			case C_TIME_ID:
				return S_TIME_ID;
			case C_ALT_AUTH:
				return S_ALT_AUTH;
			case C_PIN_CODE:
				return S_PIN_CODE;
			default:
				return "";
			}
		}
		@Override
		public Class<?> getColumnClass(int column) {
			// The alternative authentication and PIN columns report the classes of their editor
			// components rather than String.
			if (column == C_ALT_AUTH)
				return altAuthBox.getClass();
			else if (column == C_PIN_CODE)
				return pinCodeClass.getClass();
			else
				return String.class;
		}
		@Override
		public boolean isCellEditable(int row, int column) {
			// The PIN column is never edited in place; a left click on a selected PIN cell opens
			// PinCodeChangeDialog instead.
			if (column == C_PIN_CODE)
				return false;
			else
				return isEditing();
		}
		void clear() {
			this.setRowCount(0);
			masterTable.clearSelection();
		}
		/**
		 * Rebuilds every row from the master vector and clears the selection, so it is called
		 * after each addition.
		 */
		void setMaster() {
			clear();
			for (PSMaster m: master) {
				Vector<Object> rowData = new Vector<Object>(COLUMN_COUNT);
				rowData.addElement(m.getClient());
				rowData.addElement(m.getTimeid());
				rowData.addElement(m.getAltAuthString());
				rowData.addElement(m.getPinCode());
				addRow(rowData);
			}
		}
		@Override
		public Object getValueAt(int row, int column) {
			return super.getValueAt(row, column);
		}
		@Override
		public void setValueAt(Object aValue, int row, int column) {
			try {
				++in_setvalue;
				// Every early return still reaches the finally block, so in_setvalue always drops
				// back.
				if (column >= COLUMN_COUNT)
					return;
				if (aValue == null)
					return;
				if (isEditing() == false) {
					return;
				}
				// Rows beyond the master list are ignored.
				if (row < master.size()) {
					PSMaster rowMaster = master.get(row);
					if (column == C_CLIENT_ID || column == C_TIME_ID) {
						// Client and time ID are trimmed and passed through
						// PSDb.removeLeadingZeros; an empty result is rejected with an error and
						// the cell keeps its old value.
						String s = PSDb.removeLeadingZeros(((String) aValue).trim());
						if (s.isEmpty())
							IntusPSSetup.getMainWindow().showError("msg.masterinvalid");
						else {
							// The uniqueness check runs on a clone, so a rejected value never
							// reaches rowMaster and the list stays consistent with the table.
							PSMaster changedMaster = rowMaster.clone();
							if (column == C_CLIENT_ID) {
								changedMaster.setClient(s);
								if (isUnique(rowMaster, changedMaster)) {
									rowMaster.setClient(s);
									changed = true;
									super.setValueAt(s, row, column);
								} else {
									IntusPSSetup.getMainWindow().showError("msg.timeidclientalready");
								}
							} else if (column == C_TIME_ID) {
								changedMaster.setTimeid(s);
								if (isUnique(rowMaster, changedMaster)) {
									rowMaster.setTimeid(s);
									changed = true;
									super.setValueAt(s, row, column);
								} else {
									IntusPSSetup.getMainWindow().showError("msg.timeidclientalready");
								}
							}
						}
					} else if (column == C_ALT_AUTH) {
						rowMaster.setAltAuth((String) aValue);
						changed = true;
						super.setValueAt(aValue, row, column);
					} else if (column == C_PIN_CODE) {
						// The PIN is passed through PSDb.trimVal with PIN_CODE_LEN, and the
						// result, not the raw input, is stored in the entry and the cell.
						String pinCode = PSDb.trimVal((String) aValue, PSDb.PIN_CODE_LEN);
						rowMaster.setPinCode(pinCode);
						changed = true;
						super.setValueAt(pinCode, row, column);
					}
				}
			} finally {
				--in_setvalue;
			}
		}
	}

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
			maybePopupTrigger(true, e);
		}
		@Override
		public void mouseReleased(MouseEvent e) {
			maybePopupTrigger(false, e);
		}
		/**
		 * The popup trigger is checked on both press and release, because Swing reports
		 * isPopupTrigger on press on some platforms and on release on others.
		 */
		private void maybePopupTrigger(boolean mousePressed, MouseEvent e) {
			Component src = e.getComponent();
			
			if (e.isPopupTrigger()) {
				int tableXPos = e.getX();
				int tableYPos = e.getY();
				if (src.equals(masterTable)) {
					int row = masterTable.rowAtPoint(e.getPoint());
					// Right-clicking an unselected row selects only that row before the popup
					// opens; a click on an already selected row keeps a multi-row selection.
					if (row != -1 && !masterTable.isRowSelected(row))
						masterTable.setRowSelectionInterval(row, row);
				}
				showPopup(tableXPos, tableYPos);
			} else if (src.equals(masterTable) && mousePressed && isEditing() && e.getButton() == MouseEvent.BUTTON1) {
				int row = masterTable.rowAtPoint(e.getPoint());
				// The PIN dialog opens only for a row that is already selected, so the first left
				// click on a row selects it and a later one opens the dialog.
				if (row != -1 && masterTable.isRowSelected(row) && masterTable.columnAtPoint(e.getPoint()) == MasterDialog.C_PIN_CODE)
					showPinCodeChangeDialog(row);
			}
		}
	}

	private class MyActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			String action = e.getActionCommand();
			if (action.equals("delete"))
				deleteSelectedRows();
		}
	}

	private class MyKeyListener implements KeyListener {
		@Override
		public void keyPressed(KeyEvent e) {
		}
		@Override
		public void keyReleased(KeyEvent e) {
			int keyCode = e.getKeyCode();
			int modifiers = e.getModifiersEx() & keyModMask;
			switch (keyCode) {
				case KeyEvent.VK_F10:
				case KeyEvent.VK_CONTEXT_MENU:
					if (masterTable.isFocusOwner()) {
						// Only the plain context-menu key or Shift+F10 opens the popup; any other
						// modifier combination is ignored.
						if ((keyCode == KeyEvent.VK_CONTEXT_MENU && modifiers != 0) || (keyCode == KeyEvent.VK_F10 && modifiers != KeyEvent.SHIFT_DOWN_MASK)) 
							break;
						if (masterTable.getSelectedRowCount() != 0 && lastSelectedRow != -1) {
							e.consume();
							// A running cell edit is ended first so its value is stored before the
							// popup can delete rows.
							if (masterTable.isEditing())
								masterTable.getCellEditor().stopCellEditing();
							// The popup is placed at the horizontal middle of the first cell of
							// the last selected row, which is scrolled into view first.
							Rectangle cellRect = masterTable.getCellRect(lastSelectedRow, 0, false);
							masterTable.scrollRectToVisible(cellRect);
							showPopup(cellRect.x + cellRect.width / 2, cellRect.y);
						}
					}
					break;
			}
		}
		@Override
		public void keyTyped(KeyEvent e) {
			char ch = e.getKeyChar();
			int modifiers = e.getModifiersEx() & keyModMask;
			// Enter, Escape and digits without modifiers are left to the table's own handling.
			if ((modifiers == 0) && (ch == KeyEvent.VK_ENTER || ch == KeyEvent.VK_ESCAPE || Character.isDigit(ch)))
				return;
			switch (ch) {
				// Delete without modifiers ends any cell edit and then asks to remove the selected
				// rows, in edit mode only.
				case KeyEvent.VK_DELETE:
					if (isEditing() && masterTable.isFocusOwner() && modifiers == 0) {
						e.consume();
						if (masterTable.isEditing())
							masterTable.getCellEditor().stopCellEditing();
						deleteSelectedRows();
					}
					break;
			}
		}
	}

	private class MyListSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(ListSelectionEvent e) {
			// Intermediate events while a selection is still being dragged are skipped; only the
			// final selection updates the state.
			if (e.getValueIsAdjusting())
				return;
			boolean rowsSelected = masterTable.getSelectedRowCount() != 0;
			if (rowsSelected)
				lastSelectedRow = masterTable.getSelectedRow();
			else
				lastSelectedRow = -1;

			if (removeButton != null) {
				removeButton.setVisible(isEditing());
				removeButton.setEnabled(isEditing() && rowsSelected);
			}
		}
	}

	/**
	 * Shows the PIN as one asterisk per character, e.g. "1234" as "****"; null or a value of
	 * another type shows an empty cell.
	 */
	class PasswordCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = -7720682325009960166L;
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			int len = 0;
			if (value != null) {
				if (value instanceof String)
					len = ((String) value).length();
				else if (value instanceof char[])
					len = ((char[]) value).length;
			}
			String asterisk = asterisks(len);
			return super.getTableCellRendererComponent(table, asterisk, isSelected, hasFocus, row, column);
		}
		private String asterisks(int len) {
			StringBuilder sb = new StringBuilder(len);
			for (int i = 0; i < len; i++)
				sb.append('*');
			return sb.toString();
		}
	}
}
