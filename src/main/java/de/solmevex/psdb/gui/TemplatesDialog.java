/*
 * Shows the templates of one PSMasterItem in a table and, unless opened read-only, lets the user
 * enroll new templates through EnrollDialog and delete selected ones. In edit mode the dialog
 * works on a vector of clones, so additions and removals touch only that vector, which the caller
 * can fetch through getTemplates; in read-only mode it shows the vector returned by
 * psmi.getTemplates() directly. The table model is kept row-for-row in step with that vector:
 * startEnroll appends to both, and deleteSelectedRows removes the same index from both. Toolbar
 * buttons, the popup menu, the Delete key and the keyboard popup keys all lead to startEnroll or
 * deleteSelectedRows. A selection listener keeps lastSelectedRow and the Remove button's state
 * current.
 */
package de.solmevex.psdb.gui;

import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.PSControllerTools;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.psdb.datatype.PSMasterItem;
import de.solmevex.psdb.datatype.PSTemplate;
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
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class TemplatesDialog extends MyDialog {
    private static final long serialVersionUID = -2019745332083968944L;
    
    /**
     * Text keys handed to MyDialog for the title, the header and the two buttons; the second
     * button key is replaced by null when the dialog is read-only.
     */
    private static final String defaultTitle = "templatesdialog.title";
    private static final String defaultHeader = "templatesdialog.templates";
    private static final String defaultButton0 = "templatesdialog.set";
    private static final String defaultButton1 = "templatesdialog.cancel";

    /**
     * Column indices used by getColumnName; their order must match the order in which addTemplate
     * appends cell values: hand, guide mode, quality, enroll date.
     */
    public final static int C_PALM_ID = 0;
    public final static int C_GUIDE_MODE = 1;
    public final static int C_QUALITY = 2;
    public final static int C_ENROLLDATE = 3;
    
    /**
     * Column headers are resolved once, when the class is initialized, through IntusPSSetup's text
     * manager rather than the dialog's own textManager.
     */
    public final static String S_PALM_ID = IntusPSSetup.getTextManager().getString("table.palmid");
    public final static String S_GUIDE_MODE = IntusPSSetup.getTextManager().getString("table.guidemode");
    public final static String S_QUALITY = IntusPSSetup.getTextManager().getString("table.quality");
    public final static String S_ENROLLDATE = IntusPSSetup.getTextManager().getString("table.enrolldate");
    
    private final PSMasterItem psmi;
    private final MasterPanel masterPanel;
    private final boolean readOnly;
    private final PSTemplatesTableModel templatesModel;
    final GridBagPanel centerPanel;
    /**
     * The toolbar and both buttons are created only in edit mode and stay null when read-only,
     * which is why actionPerformed and the selection listener check them for null.
     */
    private JToolBar actionToolbar = null;
    private JButton newButton = null;
    private JButton removeButton = null;
    private final JTable templatesTable;
    private final JScrollPane tablePane;

    /**
     * Index of the lowest selected row, or -1 when nothing is selected; MyListSelectionListener
     * maintains it and the keyboard popup uses it as its anchor.
     */
    private int lastSelectedRow = -1;
    /**
     * Row i of templatesModel shows element i of this vector; deleteSelectedRows depends on this
     * when it removes the same model index from both.
     */
    private final Vector<PSTemplate> templates;
    /**
     * Set by a successful enroll or a deletion; while it is true, Cancel and Escape ask before
     * discarding.
     */
    private boolean changed = false;
    /**
     * Only these four modifier bits count in the key listener; any other bits in getModifiersEx
     * are masked off before comparing.
     */
    private final int keyModMask = KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK | KeyEvent.META_DOWN_MASK | KeyEvent.ALT_DOWN_MASK;
    
    public TemplatesDialog(final Window parentWindow, final MasterPanel masterPanel, final TextManager textManager, final PSMasterItem psmi, final boolean readOnly) {
        // The subtitle is the item's templates ID. In read-only mode null is passed instead of the
        // second button key.
        super(parentWindow, textManager, defaultTitle, defaultHeader, psmi.getTemplatesID().toString(), defaultButton0, (readOnly ? null : defaultButton1), true);

        int row = 0;
        this.psmi = psmi;
        this.masterPanel = masterPanel;
        this.readOnly = readOnly;

        Vector<PSTemplate> itemTemplates = psmi.getTemplates();
        // Cloning each template here means that enrolling or deleting in the dialog changes only
        // this new vector and leaves psmi's own vector untouched.
        if (isEditing()) {
            templates = new Vector<PSTemplate>(itemTemplates.size());
            for (PSTemplate t : itemTemplates)
                templates.add(t.clone());
        }
        else
            templates = itemTemplates;

        centerPanel = new GridBagPanel();
        add(centerPanel, BorderLayout.CENTER);

        if (isEditing()) {

            // mind. ein Controller muss Enroll können
            boolean supportsEnroll = false;
            // The loop stops at the first controller that reports local enroll support; the result
            // decides whether the New button starts out enabled.
            for (PSController controller : IntusPSSetup.getMainWindow().getControllerTree().getAllController()) {
                if (controller.supportsLocalEnroll()) {
                    supportsEnroll = true;
                    break;
                }
            }

            actionToolbar = new JToolBar();
            actionToolbar.setFloatable(false);
            actionToolbar.setAlignmentX(0.5f);
            actionToolbar.setAlignmentY(0.5f);
            // The row counter places the toolbar in grid row 0 and the table in the next row; in
            // read-only mode no toolbar is added, so the table takes row 0.
            GridBagConstraints gbc = GridBagPanel.makegbc(0, row++, 1, 1);
            gbc.fill = GridBagConstraints.BOTH;
            centerPanel.gbl.setConstraints(actionToolbar, gbc);
            UiHelper.add(actionToolbar, centerPanel, font, true);

            newButton = new JButton(textManager.getString("menu.newtemplate"), new ImageIcon(getClass().getResource("/img/add16x16.png")));
            UiHelper.addButton(newButton, actionToolbar, this, font);
            newButton.setEnabled(supportsEnroll);

            actionToolbar.addSeparator();

            removeButton = new JButton(textManager.getString("menu.remove"), new ImageIcon(getClass().getResource("/img/remove16x16.png")));
            UiHelper.addButton(removeButton, actionToolbar, this, font);
            // Remove stays disabled until the selection listener sees a non-empty selection.
            removeButton.setEnabled(false);
        }
        
        templatesModel = new PSTemplatesTableModel();
        templatesTable = new JTable(templatesModel);
        UiHelper.set(templatesTable, null, false);
        tablePane = new JScrollPane(templatesTable);
        GridBagConstraints gbc = GridBagPanel.makegbc(0, row++, 1, 1);
        // The large weights let the table pane take up the extra space when the dialog is resized.
        gbc.weightx = 100;
        gbc.weighty = 100;
        gbc.fill = GridBagConstraints.BOTH;
        centerPanel.gbl.setConstraints(tablePane, gbc);
        UiHelper.add(tablePane, centerPanel, font, false);
        tablePane.getViewport().setBackground(IntusPSSetup.DEFAULT_BACKGROUND_COLOR);
        
        // This must run after templatesTable is assigned, because clear() calls
        // templatesTable.clearSelection().
        templatesModel.setTemplates();
        
        templatesTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        templatesTable.addMouseListener(new MyMouseListener());
        templatesTable.addKeyListener(new MyKeyListener());
        templatesTable.getSelectionModel().addListSelectionListener(new MyListSelectionListener());
        
        setResizable(true);
        setMinimumSize(new Dimension(650, 500));
        pack();
        // Escape anywhere in the window calls actionPerformed with the root pane as the source,
        // and that branch handles it exactly like Cancel.
        getRootPane().registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * Returns dialogRc; of the branches in actionPerformed, only OK sets it to true.
     */
    public boolean showDialog(final Component refComponent) {
        setLocationRelativeTo(refComponent);
        setVisible(true);
        return dialogRc;
    }

    /**
     * In edit mode this is the edited vector of clones; in read-only mode it is the vector that
     * came from psmi.getTemplates().
     */
    public Vector<PSTemplate> getTemplates() {
        return templates;
    }

    
    
    /**
     * The popup opens only in edit mode with at least one selected row; x and y are coordinates
     * relative to templatesTable.
     */
    private void showPopup(final int x, final int y) {
        int num_rows = templatesTable.getSelectedRowCount();
        if ((isEditing()) && (num_rows != 0))
            getPopupMenu(new MyActionListener()).show(templatesTable, x, y);
    }

    @SuppressWarnings("serial")
    private JPopupMenu getPopupMenu(final MyActionListener actionListener) {
        // The popup's only item is Remove. Its action command "delete" is routed to
        // deleteSelectedRows by MyActionListener.
        boolean rowsSelected = templatesTable.getSelectedRowCount() != 0;

        JPopupMenu popup = new JPopupMenu();

        if (isEditing()) {
            JMenuItem mi = new JMenuItem(textManager.getString("menu.remove"), new ImageIcon(getClass().getResource("/img/remove16x16.png")));
            mi.setActionCommand("delete");
            mi.addActionListener(actionListener);
            mi.setVisible(isEditing());
            mi.setEnabled(rowsSelected);
            popup.add(mi);
        }
        
        return popup;
    }

    @Override
    public void actionPerformed(final ActionEvent evt) {
        Object source = evt.getSource();
        if ((newButton != null) && (source == newButton)) {
            startEnroll();
        }
        else if ((removeButton != null) && (source == removeButton)) {
            deleteSelectedRows();
        }
        else if (source == okButton) {
            dialogRc = true;
            setVisible(false);
        }
        else if ((source == cancelButton) || (source == getRootPane())) {
            if ((!changed) || (JOptionPane.showConfirmDialog(
                    this, 
                    textManager.getString("msg.discardchanges"), 
                    textManager.getString("msg.discardchangestitle"), 
                    JOptionPane.YES_NO_OPTION, 
                    JOptionPane.QUESTION_MESSAGE, 
                    new ImageIcon(getClass().getResource("/img/question32x32.png"))) == JOptionPane.YES_OPTION))
                setVisible(false);
        }
    }
    
    /**
     * Runs EnrollDialog on the master panel's selected head unit. Any head unit chosen there is
     * copied back even when enrolling fails or is cancelled, so the next enroll starts with it. On
     * success the result becomes a new PSTemplate and a summary dialog is shown. On a failure that
     * was not a cancel, an error is shown, with the result's state appended when a result exists.
     */
    private void startEnroll() {
        EnrollDialog ed = new EnrollDialog(this, textManager, masterPanel.getSelectedHeadUnit());
        boolean success = ed.showDialog(this);
        boolean cancelled = ed.getEnrollCancelled();
        PSControllerTools.EnrollResult er = ed.getEnrollResult();
        ImageIcon image = null;
        
        PSHeadUnit h = ed.getSelectedHeadUnit();
        if (h != null)
            masterPanel.setSelectedHeadUnit(h);
        
        if (success) {
            // The template type is used only for the summary text and is not passed to the
            // PSTemplate constructor.
            char palm_id = ed.getSelectedHand();
            char template_type = ed.getTemplateType();
            
            PSTemplate t = new PSTemplate(palm_id, er.template_version, er.guide_mode, er.template, er.quality, er.timestamp);
            
            // Appending at the end of both the vector and the model keeps their indices aligned.
            templates.add(t);
            changed = true;
            templatesModel.addTemplate(t);
            
            // The enroll sample, if any, is decoded only for the summary dialog. ImageIO.read
            // returns null when no reader recognises the bytes, and a read error is ignored; in
            // both cases the image stays null.
            if (er.sample != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(er.sample);
                try {
                    BufferedImage bi = ImageIO.read(bais);
                    if (bi != null)
                        image = new ImageIcon(bi);
                }
                catch (IOException e) {
                }
            }
            
            (new EnrollSuccessDialog(this, textManager, psmi.getTemplatesID().toString(), textManager.getString((palm_id == PSTemplate.PALM_ID_LEFT_HAND) ? "table.templatelefthand" : "table.templaterighthand"), 
                    textManager.getString((er.guide_mode == PSTemplate.GUIDE_MODE_GUIDED) ? "table.templateguided" : "table.templateunguided"), 
                    textManager.getString((template_type == PSTemplate.TEMPLATE_TYPE_UNCOMPRESSED) ? "table.templatetypeuncompressed" : "table.templatetypecompressed"), 
                    getQuality(er.quality), 
                    image)).showDialog(this);
        }
        else if (!cancelled)
            IntusPSSetup.getMainWindow().showError("msg.enrollfailed", (er != null) ? " " + er.state.toString() : null);
    }

    /**
     * Selected view rows are sorted and removed from the highest index downward, so no removal
     * shifts a row that is still waiting to go. For example, with rows 1 and 3 selected, row 3 is
     * removed first and row 1 is still at index 1. Each view index is converted to a model index,
     * and that same index is removed from templates.
     */
    private void deleteSelectedRows() {
        if (!isEditing())
            return;
        
        int[] selectedRows = templatesTable.getSelectedRows();
        if (selectedRows.length == 0)
            return;
        
        if (JOptionPane.showConfirmDialog(
                this,
                textManager.getString("msg.removetemplates"),
                textManager.getString("msg.removetitle"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                new ImageIcon(getClass().getResource("/img/question32x32.png"))) != JOptionPane.YES_OPTION)
            return;
        
        Arrays.sort(selectedRows);
        
        for (int i = selectedRows.length - 1; i >= 0; i--) {
            int rowView = selectedRows[i];
            int rowModel = templatesTable.convertRowIndexToModel(rowView);
            templatesModel.removeRow(rowModel);
            templates.remove(rowModel);
            changed = true;
        }
        
        // Clearing the selection triggers the selection listener, which sets lastSelectedRow to -1
        // and disables Remove.
        templatesTable.clearSelection();
    }





    private final boolean isEditing() {
        return !readOnly;
    }
    
    
    /**
     * Quality codes 1, 2 and 3 map to the ok, acceptable and bad texts; null or any other value,
     * such as 0 or 4, gives the unknown text.
     */
    private String getQuality(final Long q) {
        if (q != null) {
            switch ((int)(long)q) {
                case 1:
                    return textManager.getString("text.quality_ok");
                case 2:
                    return textManager.getString("text.quality_acceptable");
                case 3:
                    return textManager.getString("text.quality_bad");
            }
        }
        
        return textManager.getString("text.quality_unknown");
    }

    
    
    

    
    /**
     * The popup check runs on both press and release because platforms differ in which of the two
     * events reports isPopupTrigger.
     */
    private class MyMouseListener implements MouseListener {
        public void mouseClicked(final MouseEvent e) {
        }

        public void mousePressed(final MouseEvent e) {
            maybePopupTrigger(e);
        }

        public void mouseReleased(final MouseEvent e) {
            maybePopupTrigger(e);
        }

        public void mouseEntered(final MouseEvent e) {
        }

        public void mouseExited(final MouseEvent e) {
        }

        private void maybePopupTrigger(final MouseEvent e) {
            Component c = e.getComponent();
            int x = e.getX();
            int y = e.getY();

            if (e.isPopupTrigger()) {
                int row;
                // Right-clicking an unselected row first selects only that row, so the popup acts
                // on it. Right-clicking a row that is already selected keeps a multi-row
                // selection. A click below the last row (row -1) leaves the selection as it is,
                // and showPopup then opens only if something was already selected.
                if (c.equals(templatesTable)) {
                    row = templatesTable.rowAtPoint(e.getPoint());
                    if ((row != -1) && (!templatesTable.isRowSelected(row)))
                        templatesTable.setRowSelectionInterval(row, row);
                }

                showPopup(x, y);
            }
        }
    }
    
    
    
    /**
     * Receives the popup's Remove item, identified by the action command "delete".
     */
    private class MyActionListener implements ActionListener {
        public void actionPerformed(final ActionEvent evt) {
            if (evt.getActionCommand().equals("delete"))
                deleteSelectedRows();
        }
    }

    
    private class MyKeyListener implements KeyListener {
        public void keyTyped(final KeyEvent e) {
            char cc = e.getKeyChar();
            int modifiersEx = e.getModifiersEx() & keyModMask;

            // Enter, Escape and digits typed without a modifier are passed on untouched.
            if ((modifiersEx == 0) && ((cc == KeyEvent.VK_ENTER) || (cc == KeyEvent.VK_ESCAPE) || Character.isDigit(cc)))
                return;

            switch (cc) {
                // Delete typed with no modifier while the table has focus in edit mode is
                // consumed. Any cell edit is stopped first, then deletion proceeds after the user
                // confirms.
                case KeyEvent.VK_DELETE:
                    if (isEditing()) {
                        if ((templatesTable.isFocusOwner()) && (modifiersEx == 0)) {
                            e.consume();
                            if (templatesTable.isEditing()) 
                                templatesTable.getCellEditor().stopCellEditing();
                            deleteSelectedRows();
                        }
                    }
                    break;
            }
        }

        /**
         * Opens the popup from the keyboard, but only for the context-menu key with no modifier or
         * for exactly Shift+F10, and only while the table has focus and a row is selected.
         */
        public void keyReleased(final KeyEvent e) {
            int keyCode = e.getKeyCode();
            int modifiersEx = e.getModifiersEx() & keyModMask;

            switch (keyCode) {
                case KeyEvent.VK_F10:
                case KeyEvent.VK_CONTEXT_MENU:
                    if (templatesTable.isFocusOwner()) {
                        if (((keyCode == KeyEvent.VK_CONTEXT_MENU) && (modifiersEx != 0)) || ((keyCode == KeyEvent.VK_F10) && (modifiersEx != KeyEvent.SHIFT_DOWN_MASK)))
                            return;
                        if (templatesTable.getSelectedRowCount() == 0)
                            return;
                        if (lastSelectedRow == -1)
                            return;

                        e.consume();

                        if (templatesTable.isEditing()) 
                            templatesTable.getCellEditor().stopCellEditing();

                        // The popup is anchored at the top edge of the first cell in
                        // lastSelectedRow, halfway across it, after scrolling that cell into view.
                        // For example, a cell at x=0 with width 120 and y=48 places the popup at
                        // (60, 48).
                        Rectangle rc = templatesTable.getCellRect(lastSelectedRow, 0, false);
                        templatesTable.scrollRectToVisible(rc);
                        showPopup(rc.x + (rc.width / 2), rc.y);
                    }
                    break;
            }
        }

        public void keyPressed(final KeyEvent e) {
        }
    }

    
    
    private class MyListSelectionListener implements ListSelectionListener {
        public void valueChanged(final ListSelectionEvent e) {
            // Intermediate events fired while a drag selection is still in progress are ignored;
            // only the final selection updates the state.
            if (e.getValueIsAdjusting()) 
                return;

            boolean selectionNonEmpty = (templatesTable.getSelectedRowCount() != 0);
            if (selectionNonEmpty) 
                lastSelectedRow = templatesTable.getSelectedRow();
            else 
                lastSelectedRow = -1;
            
            if (removeButton != null) {
                removeButton.setVisible(isEditing());
                removeButton.setEnabled(isEditing() && selectionNonEmpty);
            }
        }
    }
    
    
    
    /**
     * All cells are non-editable strings built by addTemplate, and rows appear in the same order
     * as the templates vector.
     */
    private class PSTemplatesTableModel extends DefaultTableModel {
        private static final long serialVersionUID = 1104621511474129271L;
        
        private final static int COLUMN_COUNT = 4;

        PSTemplatesTableModel() {
            // Starts with zero rows and four columns.
            super(0, COLUMN_COUNT);
        }

        @Override
        public int getColumnCount() {
            return COLUMN_COUNT;
        }

        @Override
        public String getColumnName(final int column) {
            switch (column) {
                case C_PALM_ID:
                    return S_PALM_ID;
                case C_GUIDE_MODE:
                    return S_GUIDE_MODE;
                case C_QUALITY:
                    return S_QUALITY;
                case C_ENROLLDATE:
                    return S_ENROLLDATE;
            }

            // Any column index outside 0 to 3 gets an empty header.
            return "";
        }

        @Override
        public Class<?> getColumnClass(final int column) {
            return String.class;
        }

        @Override
        public boolean isCellEditable(final int row, final int column) {
            return false;
        }

        /**
         * Empties the model and the selection; setTemplates calls it so that reloading does not
         * duplicate rows.
         */
        void clear() {
            setRowCount(0);
            templatesTable.clearSelection();
        }
        
        void setTemplates() {
            clear();
            
            for (PSTemplate t : templates)
                addTemplate(t);
        }
        
        /**
         * Any palm ID other than left hand is shown as right hand, and any guide mode other than
         * guided is shown as unguided. A null timestamp shows the unknown text; otherwise the
         * stored UTC timestamp is converted to local time by PSDb.sqliteUtcToLocal.
         */
        void addTemplate(final PSTemplate t) {
            Vector<String> v = new Vector<String>(COLUMN_COUNT);

            v.addElement(textManager.getString(t.getPalmId() == PSTemplate.PALM_ID_LEFT_HAND ? "table.templatelefthand" : "table.templaterighthand"));
            v.addElement(textManager.getString(t.getGuideMode() == PSTemplate.GUIDE_MODE_GUIDED ? "table.templateguided" : "table.templateunguided"));

            Long   q  = t.getQuality();
            String ts = t.getTimeStamp();
            v.addElement(getQuality(q));
            v.addElement((ts == null) ? textManager.getString("text.timestamp_unknown") : PSDb.sqliteUtcToLocal(ts));
            
            addRow(v);
        }

        @Override
        public Object getValueAt(final int row, final int column) {
            return super.getValueAt(row, column);
        }
    }
}
