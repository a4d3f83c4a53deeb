/*
 * Builds a dialog for entering a new time scheme: two text fields for start and end time, and a
 * one-row table of seven weekday checkboxes. The inner table model copies each checkbox change
 * into the shared bit field wdayMask, so the mask and the visible row stay in step. The OK handler
 * checks the texts with PSTimeScheme before it sets dialogRc and hides the dialog. Callers call
 * showDialog first and call getTimeScheme only when it returned true, so that the texts have
 * already passed the checks.
 */
package de.solmevex.psdb.gui;

import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.LimitedTextField;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.psdb.datatype.PSTimeScheme;
import de.solmevex.pssetup.IntusPSSetup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

public class NewTimeSchemeDialog extends MyDialog {

    private static final long serialVersionUID = 6761720058091611210L;
    private final GridBagPanel centerPanel;
    private final LimitedTextField startTime;
    private final LimitedTextField endTime;
    /**
     * Starts at PSTimeScheme.ALL_WDAY_MASK. The model constructor reads it to set the initial
     * checkboxes, and setValueAt then changes it bit by bit, so it must be set before the model is
     * built.
     */
    private int wdayMask = PSTimeScheme.ALL_WDAY_MASK;
    /**
     * Column indices of the checkbox table. They must match the order in which setWdayMask fills
     * the row, Monday first and Sunday last.
     */
    public static final int C_PROFILE_MO = 0;
    public static final int C_PROFILE_TU = 1;
    public static final int C_PROFILE_WE = 2;
    public static final int C_PROFILE_TH = 3;
    public static final int C_PROFILE_FR = 4;
    public static final int C_PROFILE_SA = 5;
    public static final int C_PROFILE_SU = 6;
    /**
     * Headers reuse the TimeSchemeTable names, so both tables label the weekdays the same way.
     */
    public static final String S_PROFILE_MO = TimeSchemeTable.S_PROFILE_MO;
    public static final String S_PROFILE_TU = TimeSchemeTable.S_PROFILE_TU;
    public static final String S_PROFILE_WE = TimeSchemeTable.S_PROFILE_WE;
    public static final String S_PROFILE_TH = TimeSchemeTable.S_PROFILE_TH;
    public static final String S_PROFILE_FR = TimeSchemeTable.S_PROFILE_FR;
    public static final String S_PROFILE_SA = TimeSchemeTable.S_PROFILE_SA;
    public static final String S_PROFILE_SU = TimeSchemeTable.S_PROFILE_SU;
    private final JTable timeSchemeTable;
    private final PSTimeSchemeModel timeSchemeModel;

    public NewTimeSchemeDialog(Window parent, TextManager a_textManager) {
        super(parent, a_textManager, "newtimescheme.title", null, "newtimescheme.set", "newtimescheme.cancel");
        int row = 0;

        centerPanel = new GridBagPanel();
        add(centerPanel, BorderLayout.CENTER);

        JLabel fromLabel = new JLabel();
        fromLabel.setHorizontalAlignment(SwingConstants.LEFT);
        fromLabel.setText(a_textManager.getString("label.starttime"));
        GridBagConstraints grid = GridBagPanel.makegbc(0, row, 1, 1);
        grid.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(fromLabel, grid);
        UiHelper.add(fromLabel, centerPanel, font, true);

        startTime = new LimitedTextField(5);
        startTime.setHorizontalAlignment(SwingConstants.LEFT);
        grid = GridBagPanel.makegbc(1, row++, 1, 1);
        grid.fill = GridBagConstraints.NONE;
        centerPanel.gbl.setConstraints(startTime, grid);
        UiHelper.add(startTime, centerPanel, font, false);

        JLabel toLabel = new JLabel();
        toLabel.setHorizontalAlignment(SwingConstants.LEFT);
        toLabel.setText(a_textManager.getString("label.endtime"));
        grid = GridBagPanel.makegbc(0, row, 1, 1);
        grid.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(toLabel, grid);
        UiHelper.add(toLabel, centerPanel, font, true);

        endTime = new LimitedTextField(5);
        endTime.setHorizontalAlignment(SwingConstants.LEFT);
        grid = GridBagPanel.makegbc(1, row++, 1, 1);
        grid.fill = GridBagConstraints.NONE;
        centerPanel.gbl.setConstraints(endTime, grid);
        UiHelper.add(endTime, centerPanel, font, false);

        // The model's constructor adds the single checkbox row from wdayMask, which already holds
        // its initial value here because field initializers run before the constructor body.
        timeSchemeModel = new PSTimeSchemeModel();
        timeSchemeTable = new JTable(timeSchemeModel);
        UiHelper.set(timeSchemeTable, null, false);
        // The table is not inside a JScrollPane, which would normally show the header. The header
        // is therefore placed in its own grid row above the table; without it the weekday names
        // would not appear.
        JTableHeader th = timeSchemeTable.getTableHeader();
        grid = GridBagPanel.makegbc(0, row++, 2, 1);
        grid.fill = GridBagConstraints.BOTH;
        centerPanel.gbl.setConstraints(th, grid);
        UiHelper.add(th, centerPanel, font, false);
        grid = GridBagPanel.makegbc(0, row++, 2, 1);
        grid.fill = GridBagConstraints.BOTH;
        centerPanel.gbl.setConstraints(timeSchemeTable, grid);
        UiHelper.add(timeSchemeTable, centerPanel, font, false);
        // Makes the table end an open cell edit when focus leaves it, for example when OK is
        // clicked, so the last checkbox change reaches setValueAt and wdayMask.
        timeSchemeTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        setResizable(false);
        pack();
    }

    /**
     * Returns dialogRc as it stands when setVisible returns; only the OK branch of actionPerformed
     * sets it to true.
     */
    public boolean showDialog(Component relativeTo) {
        startTime.requestFocusInWindow();
        setLocationRelativeTo(relativeTo);
        setVisible(true);
        return dialogRc;
    }

    /**
     * Combines the two raw field texts with the current wdayMask. The declared
     * NumberFormatException can come from the texts, which actionPerformed has validated only if
     * the dialog closed through OK.
     */
    public PSTimeScheme getTimeScheme() throws NumberFormatException {
        return new PSTimeScheme(startTime.getText(), endTime.getText(), wdayMask);
    }

    private class PSTimeSchemeModel extends DefaultTableModel {

        private static final long serialVersionUID = -717829014171011756L;
        /**
         * One column per weekday; getColumnCount reports this fixed value.
         */
        private static final int COLUMN_COUNT = 7;

        /**
         * Setzt den Table Header und 1 neue Zeile, danach kann die Tabelle komplett editiert
         * werden. Default ist, wdayMask wird direkt uebernommen als Default fuer eine neue Zeile.
         *
         */
        PSTimeSchemeModel() {
            // Starts with zero rows and seven columns; setWdayMask then adds the only row this
            // model gets in this file.
            super(0, COLUMN_COUNT);
            setWdayMask();
        }

        @Override
        public int getColumnCount() {
            return COLUMN_COUNT;
        }

        @Override
        public String getColumnName(int column) {
            // Any index outside 0 to 6 gets an empty header.
            switch (column) {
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
            // Boolean makes JTable draw and edit these cells as checkboxes; String is only a
            // fallback for other indices.
            switch (columnIndex) {
                case C_PROFILE_MO:
                case C_PROFILE_TU:
                case C_PROFILE_WE:
                case C_PROFILE_TH:
                case C_PROFILE_FR:
                case C_PROFILE_SA:
                case C_PROFILE_SU:
                    return Boolean.class;
                default:
                    return String.class;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        /**
         * Wendet die Einstellungen für die Checkboxen an.
         *
         */
        void setWdayMask() {
            // Builds one row in column order, each cell true when the matching weekday bit is set.
            // Example: a mask with only the Monday and Friday bits gives [true, false, false,
            // false, true, false, false].
            Vector<Boolean> v = new Vector<>(COLUMN_COUNT);
            v.addElement(Boolean.valueOf((wdayMask & PSTimeScheme.WDAY_MO_MASK) != 0));
            v.addElement(Boolean.valueOf((wdayMask & PSTimeScheme.WDAY_TU_MASK) != 0));
            v.addElement(Boolean.valueOf((wdayMask & PSTimeScheme.WDAY_WE_MASK) != 0));
            v.addElement(Boolean.valueOf((wdayMask & PSTimeScheme.WDAY_TH_MASK) != 0));
            v.addElement(Boolean.valueOf((wdayMask & PSTimeScheme.WDAY_FR_MASK) != 0));
            v.addElement(Boolean.valueOf((wdayMask & PSTimeScheme.WDAY_SA_MASK) != 0));
            v.addElement(Boolean.valueOf((wdayMask & PSTimeScheme.WDAY_SU_MASK) != 0));
            this.addRow(v);
        }

        @Override
        public Object getValueAt(int row, int column) {
            return super.getValueAt(row, column);
        }

        /**
         * Uebernimmt die eingegebenen Werte in wdayMask
         *
         */
        @Override
        public void setValueAt(Object aValue, int row, int column) {
            // Ignores columns past the seven weekdays and null values, so neither the mask nor the
            // stored cell changes.
            if (column >= COLUMN_COUNT || aValue == null) {
                return;
            }
            switch (column) {
                case C_PROFILE_MO:
                case C_PROFILE_TU:
                case C_PROFILE_WE:
                case C_PROFILE_TH:
                case C_PROFILE_FR:
                case C_PROFILE_SA:
                case C_PROFILE_SU:
                    // Maps the column index to the PSTimeScheme weekday constant. -1 means no
                    // match, and the edit is dropped.
                    int wday = -1;
                    switch (column) {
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
                        default:
                            break;
                    }
                    if (wday == -1) {
                        return;
                    }
                    // Sets or clears the one bit for that weekday. Example: unticking Tuesday
                    // clears the bit from getWdayMask(WDAY_TU) and leaves the other six as they
                    // were.
                    if ((Boolean) aValue) {
                        wdayMask |= PSTimeScheme.getWdayMask(wday);
                    } else {
                        wdayMask &= ~PSTimeScheme.getWdayMask(wday);
                    }
                    // Keeps only bits inside ALL_WDAY_MASK, so the mask never holds anything but
                    // weekday bits.
                    wdayMask &= PSTimeScheme.ALL_WDAY_MASK;
                    // Stores the value after the mask is updated, so the checkbox shown and
                    // wdayMask agree. The row index is not used for the mask because the model
                    // holds a single row.
                    super.setValueAt(aValue, row, column);
                    break;
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (o == okButton) {
            if (!PSTimeScheme.isValidStartTime(startTime.getText())) {
                IntusPSSetup.getMainWindow().showError("msg.starttimeinvalid");
            } else if (!PSTimeScheme.isValidEndTime(endTime.getText())) {
                IntusPSSetup.getMainWindow().showError("msg.endtimeinvalid");
            } else if (PSTimeScheme.isValidTime(startTime.getText(), endTime.getText())) {
                dialogRc = true;
                setVisible(false);
            } else {
                IntusPSSetup.getMainWindow().showError("msg.starttimegreaterequalend");
            }
        } else if (o == cancelButton) {
            setVisible(false);
        }
    }
}
