/*
 * Lays out the profile view as one grid row between the inherited header and footer. The profile
 * table sits on the left, and on the right a vertical split holds the time-scheme table above the
 * reader panel. Data comes in through setData, setProfileTimeScheme and setProfileReader, which
 * pass it on to those child components. enterEditMode and dbEditDone switch between the edit
 * button and the save and discard buttons and turn the main window's GUI off and on again.
 * setGuiVisible sets these buttons and the title from isEditing().
 */
package de.solmevex.psdb.gui;

import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.psdb.datatype.PSMasterItem;
import de.solmevex.psdb.datatype.PSProfileItem;
import de.solmevex.psdb.datatype.PSTimeScheme;
import de.solmevex.psdb.datatype.Reader;
import de.solmevex.pssetup.gui.MainWindow;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.TreeMap;

import javax.swing.JSplitPane;

public class ProfilePanel extends DbBasePanel {

    private static final long serialVersionUID = -6370624369965063569L;
    private final ProfileTable psTable;
    private final TimeSchemeTable psTimeScheme;
    private final ReaderPanel psReader;
    private final JSplitPane timeSchemeSplitPane;
    private final JSplitPane profileSplitPane;

    public ProfilePanel(TextManager a_textManager, MainWindow a_mainwindow, DbPane parent) {
        super(a_textManager, a_mainwindow, parent, 1);

        addHead();

        // A 12 point version of the title font, used for both split panes and the row that holds
        // them.
        Font small = title.getFont().deriveFont(12.0f);

        psTable = new ProfileTable(a_textManager, a_mainwindow, parent, this);
        UiHelper.set(psTable, null, false);
        psTimeScheme = new TimeSchemeTable(a_textManager, a_mainwindow, parent, this);
        UiHelper.set(psTimeScheme, null, false);
        psReader = new ReaderPanel(a_textManager, a_mainwindow, parent, this);
        UiHelper.set(psReader, null, false);
        timeSchemeSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, psTimeScheme, psReader);
        UiHelper.set(timeSchemeSplitPane, small, false);
        profileSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, psTable, timeSchemeSplitPane);
        UiHelper.set(profileSplitPane, small, false);
        // gbc_y++ takes the next grid row after addHead. The weights of 100 let this row take the
        // extra space when the panel grows, and addTail is called only afterwards so its parts
        // land below.
        GridBagConstraints gbc = makegbc(0, gbc_y++, gbc_max_width, 1);
        gbc.weightx = 100.0;
        gbc.weighty = 100.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(profileSplitPane, gbc);
        UiHelper.add(profileSplitPane, this, small, false);

        addTail();

        // Divider sizes are set after the panes are added to the panel.
        timeSchemeSplitPane.setDividerSize(3);
        profileSplitPane.setDividerSize(3);

        setGuiVisible();
    }

    protected synchronized void setData(TreeMap<Long, PSMasterItem> masterList, TreeMap<Long, PSProfileItem> profileList) {
        // Editing is offered only when a profile list is present; both lists go to the profile
        // table unchanged.
        editDbButton.setEnabled(profileList != null);
        psTable.setData(masterList, profileList);
    }

    protected void setTitle() {
        String dbName = mainwindow.getDbName();
        if (dbName != null) {
            // Shows the database name, and when dbPane.lastUpdate is set, appends it in brackets
            // after the status.lastchange text. Example: a name Main with a last update U shows as
            // "Main (<status.lastchange> U)". With no database name the title is hidden.
            title.setText(dbName + ((dbPane.lastUpdate == null) ? "" : " (" + textManager.getString("status.lastchange") + " " + dbPane.lastUpdate + ")"));
            title.setVisible(true);
        } else {
            title.setVisible(false);
        }
        title_sep.setVisible(false);
    }

    @Override
    public void setGuiVisible() {
        // When not editing, only the edit button is shown and enabled; when editing, only save and
        // discard are. The profile table's selection is cleared each time.
        setToolbarsVisible(true);
        editDbButton.setVisible(!isEditing());
        editDbButton.setEnabled(!isEditing());
        saveDbButton.setVisible(isEditing());
        saveDbButton.setEnabled(isEditing());
        discardDbButton.setVisible(isEditing());
        discardDbButton.setEnabled(isEditing());
        setTitle();
        space_sep.setVisible(false);
        psTable.clearSelection();
    }

    @Override
    public void setToolbarsVisible(boolean visible) {
        dbToolbar.setVisible(visible);
        // Save and discard visibility is changed only when the toolbars are shown; hiding them
        // leaves those two buttons as they were.
        if (visible) {
            saveDbButton.setVisible(isEditing() && visible);
            discardDbButton.setVisible(isEditing() && visible);
        }
        psTable.setToolbarsVisible(visible);
    }

    /**
     * Turns off the main window's GUI while editing. Save and discard become visible through
     * setToolbarsVisible, which reads isEditing(), so their visibility depends on isEditing()
     * already returning true.
     */
    protected void enterEditMode() {
        editDbButton.setEnabled(false);
        editDbButton.setVisible(false);
        saveDbButton.setEnabled(true);
        discardDbButton.setEnabled(true);
        psTable.clearSelection();
        mainwindow.enableGui(false);
        setToolbarsVisible(true);
    }

    /**
     * Reverses enterEditMode and turns the main window's GUI back on. Save and discard are
     * disabled here but keep their visibility until setToolbarsVisible or setGuiVisible runs.
     */
    protected void dbEditDone() {
        editDbButton.setEnabled(true);
        editDbButton.setVisible(true);
        saveDbButton.setEnabled(false);
        discardDbButton.setEnabled(false);
        psTable.clearSelection();
        mainwindow.enableGui(true);
    }

    protected void setProfileTimeScheme(TreeMap<Long, PSTimeScheme> profileList) {
        psTimeScheme.setProfileTimeScheme(profileList);
    }

    protected void setProfileReader(TreeMap<String, Reader> profileList) {
        psReader.setProfileReader(profileList);
    }

    @Override
    public boolean verifyInput(boolean reportError) {
        return false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
    }

    @Override
    public void update(boolean flagEnableGui) {
    }

    @Override
    public void exchangeData(boolean inputIsSaved, boolean clearScreen) {
    }
}
