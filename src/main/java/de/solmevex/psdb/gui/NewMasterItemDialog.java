/*
 * Collects a new tid entry (tid, surname, first name, annotation and a profile name) in a dialog
 * laid out as label/field rows. The constructor proposes a tid from the existing tid map and fills
 * the profile combo from the profile map; the tid map stays referenced for the uniqueness check on
 * OK. actionPerformed accepts only a numeric tid within PSMasterItem.MIN_TID to MAX_TID that
 * PSMasterItem.isUnique reports as free, then sets dialogRc and hides the dialog. The caller reads
 * the values through the getters afterwards; names, annotation and profile are not checked.
 */
package de.solmevex.psdb.gui;

import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.LimitedTextField;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.psdb.datatype.PSMasterItem;
import de.solmevex.psdb.datatype.PSProfileItem;
import de.solmevex.pssetup.IntusPSSetup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Dialog zum Anlegen eines neuen Tid-Eintrags.
 */
public class NewMasterItemDialog
    extends MyDialog
{
    private static final long serialVersionUID = 1728232025053263907L;

    private final GridBagPanel centerPanel;
    private final LimitedTextField tid;
    private final LimitedTextField surname;
    private final LimitedTextField firstname;
    private final LimitedTextField annotation;
    private final JComboBox<String> profile;
    /**
     * Existing tids keyed by Long; only read here, by isUnique in actionPerformed.
     */
    private final TreeMap<Long, PSMasterItem> psMasterData;

    /**
     * Konstruktor.
     * 
     * @param window das aufrufende Fenster
     * @param tm Zeiger auf den systemweiten TextManager
     * @param psMasterData die vorhandene Tid-Liste
     * @param psProfileData die vorhandene Profile-Liste
     */
    public NewMasterItemDialog(Window window,
                               TextManager tm,
                               TreeMap<Long, PSMasterItem> psMasterData,
                               TreeMap<Long, PSProfileItem> psProfileData)
    {
        // Title and button text keys go to MyDialog, which supplies okButton, cancelButton, font
        // and dialogRc used below.
        super(window, tm, "newtid.title", null, "newtid.set", "newtid.cancel");
        int yPos = 0;

        this.psMasterData = psMasterData;

        // Vorschlag: nächste freie Tid, sonst die höchste freie im gültigen Bereich
        Long tidMax = PSMasterItem.getMaxTid(psMasterData);
        // The proposal is one above the highest tid, so a highest tid of 41 shows 42. If that
        // falls outside MIN_TID to MAX_TID, for example because the highest already equals
        // MAX_TID, the loop below searches downward from MAX_TID instead.
        tidMax = tidMax + 1;
        if ((tidMax < PSMasterItem.MIN_TID) || (tidMax > PSMasterItem.MAX_TID))
        {
            // Takes the highest free tid in range; if every tid in range is taken, tidMax keeps
            // the out-of-range value and OK shows msg.tidinvalid until the user enters another.
            for (long i = PSMasterItem.MAX_TID; i >= PSMasterItem.MIN_TID; i--)
            {
                if (PSMasterItem.isUnique(psMasterData, i))
                {
                    tidMax = i;
                    break;
                }
            }
        }

        JLabel label;
        GridBagConstraints gbc;

        centerPanel = new GridBagPanel();
        add(centerPanel, BorderLayout.CENTER);

        label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setText(tm.getString("label.tid"));
        gbc = GridBagPanel.makegbc(0, yPos, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(label, gbc);
        UiHelper.add(label, centerPanel, font, true);

        tid = new LimitedTextField(20);
        // Prefills the proposal; the user may overwrite it, and only actionPerformed checks the
        // result.
        tid.setText(tidMax.toString());
        tid.setFont(font);
        tid.setForeground(Color.BLACK);
        tid.setHorizontalAlignment(SwingConstants.LEFT);
        gbc = GridBagPanel.makegbc(1, yPos++, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(tid, gbc);
        UiHelper.add(tid, centerPanel, font, false);

        label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setText(tm.getString("label.surname"));
        gbc = GridBagPanel.makegbc(0, yPos, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(label, gbc);
        UiHelper.add(label, centerPanel, font, true);

        surname = new LimitedTextField(128);
        surname.setFont(font);
        surname.setForeground(Color.BLACK);
        surname.setHorizontalAlignment(SwingConstants.LEFT);
        gbc = GridBagPanel.makegbc(1, yPos++, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(surname, gbc);
        UiHelper.add(surname, centerPanel, font, false);

        label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setText(tm.getString("label.firstname"));
        gbc = GridBagPanel.makegbc(0, yPos, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(label, gbc);
        UiHelper.add(label, centerPanel, font, true);

        firstname = new LimitedTextField(128);
        firstname.setFont(font);
        firstname.setForeground(Color.BLACK);
        firstname.setHorizontalAlignment(SwingConstants.LEFT);
        gbc = GridBagPanel.makegbc(1, yPos++, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(firstname, gbc);
        UiHelper.add(firstname, centerPanel, font, false);

        label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setText(tm.getString("label.annotation"));
        gbc = GridBagPanel.makegbc(0, yPos, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(label, gbc);
        UiHelper.add(label, centerPanel, font, true);

        annotation = new LimitedTextField(128);
        annotation.setFont(font);
        annotation.setForeground(Color.BLACK);
        annotation.setHorizontalAlignment(SwingConstants.LEFT);
        gbc = GridBagPanel.makegbc(1, yPos++, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(annotation, gbc);
        UiHelper.add(annotation, centerPanel, font, false);

        label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setText(tm.getString("label.profile"));
        gbc = GridBagPanel.makegbc(0, yPos, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(label, gbc);
        UiHelper.add(label, centerPanel, font, true);

        profile = new JComboBox<String>(PSProfileItem.getAllProfileNames(psProfileData));
        profile.setFont(font);
        profile.setForeground(Color.BLACK);
        gbc = GridBagPanel.makegbc(1, yPos++, 1, 1);
        // weightx gives this column the spare width while fill NONE keeps the combo at its
        // preferred size instead of stretching like the text fields.
        gbc.weightx = 100;
        gbc.fill = GridBagConstraints.NONE;
        centerPanel.gbl.setConstraints(profile, gbc);
        UiHelper.add(profile, centerPanel, font, false);

        setResizable(false);
        pack();
    }

    /**
     * Öffnet den Dialog.
     * 
     * @param comp die Komponente, die vor dem Öffnen des Dialoges den Fokus hatte
     * 
     * @return ob der Dialog mit OK beendet wurde
     */
    public boolean showDialog(Component comp)
    {
        // Focus starts at surname because tid is already prefilled.
        surname.requestFocusInWindow();
        setLocationRelativeTo(comp);
        setVisible(true);
        // The result is dialogRc as it stands when setVisible returns; only the successful OK path
        // sets it to true.
        return dialogRc;
    }

    /**
     * Liest die Tid aus dem Dialog aus.
     * 
     * @return Tid
     */
    public Long getTid()
    {
        // Throws NumberFormatException for empty or non-numeric text; actionPerformed catches it,
        // but other callers get the exception.
        return Long.valueOf(tid.getText());
    }

    /**
     * Liest den Nachnamen aus dem Dialog aus.
     * 
     * @return Nachname
     */
    public String getSurname()
    {
        return surname.getText();
    }

    /**
     * Liest den Vornamen aus dem Dialog aus.
     * 
     * @return Vorname
     */
    public String getFirstname()
    {
        return firstname.getText();
    }

    /**
     * Liest die Anmerkung aus dem Dialog aus.
     * 
     * @return Anmerkung
     */
    public String getAnnotation()
    {
        return annotation.getText();
    }

    /**
     * Liest das Profil aus dem Dialog aus.
     * 
     * @return Profil-Name
     */
    public String getProfile()
    {
        // Returns null when nothing is selected, for example when the profile map gave no names.
        return (String) profile.getSelectedItem();
    }

    /**
     * Handles both dialog buttons; every failed check shows an error, returns and leaves the
     * dialog open with dialogRc unchanged.
     */
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Object o = ev.getSource();
        if (o == okButton)
        {
            // tidAsLong stays null and tid stays -1 when the text is empty or not a number; as
            // long as MIN_TID is above -1 the range test below rejects these, so isUnique only
            // sees a parsed value.
            Long tidAsLong = null;
            long tid = -1;

            // Tid prüfen
            if (!this.tid.getText().isEmpty())
            {
                try
                {
                    tidAsLong = getTid();
                    tid = tidAsLong;
                }
                catch (NumberFormatException e)
                {
                    // Aktion wird weiter unten durchgeführt
                }
            }

            // In range means MIN_TID <= tid <= MAX_TID. Uniqueness is checked only inside this
            // branch, so text such as "abc" (tid -1) goes straight to msg.tidinvalid.
            if (!((tid < PSMasterItem.MIN_TID) || (tid > PSMasterItem.MAX_TID)))
            {
                // A tid already present in psMasterData keeps the dialog open with msg.tidalready.
                if (!PSMasterItem.isUnique(psMasterData, tidAsLong))
                {
                    IntusPSSetup.getMainWindow().showError("msg.tidalready");
                    return;
                }

                // Success path: the only place dialogRc becomes true.
                dialogRc = true;
                setVisible(false);
                return;
            }
            IntusPSSetup.getMainWindow().showError("msg.tidinvalid");
            return;
        }
        else if (o == cancelButton)
        {
            // Ende mit Cancel
            setVisible(false);
        }
    }
}
