/*
 * Collects a new profile, an id and a name, in a two-row dialog. The constructor proposes an id
 * from the existing profile map, which stays referenced for the check on OK. actionPerformed
 * accepts only a numeric id within PSProfileItem.MIN_PROFILE_ID to MAX_PROFILE_ID that isUnique
 * reports as free, then sets dialogRc and hides the dialog. The name is not checked; the caller
 * reads both values through the getters after showDialog returns.
 */
package de.solmevex.psdb.gui;

import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.LimitedTextField;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.psdb.datatype.PSProfileItem;
import de.solmevex.pssetup.IntusPSSetup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.TreeMap;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Dialog zum Anlegen eines neuen Profils.
 */
public class NewProfileItemDialog
    extends MyDialog
{
    private static final long serialVersionUID = 1728232025053263907L;

    private final GridBagPanel centerPanel;
    private final LimitedTextField profileId;
    private final LimitedTextField profileName;
    /**
     * Existing profiles keyed by id; only read here, by isUnique in actionPerformed.
     */
    final TreeMap<Long, PSProfileItem> psProfileData;

    /**
     * Konstruktor.
     * 
     * @param window das aufrufende Fenster
     * @param tm Zeiger auf den systemweiten TextManager
     * @param psProfileData die vorhandene Profile-Liste
     */
    public NewProfileItemDialog(Window window,
                               TextManager tm,
                               TreeMap<Long, PSProfileItem> psProfileData)
    {
        super(window, tm, "newprofile.title", null, "newprofile.set", "newprofile.cancel");
        int yPos = 0;

        this.psProfileData = psProfileData;

        // Vorschlag: nächste freie Profil ID, sonst die höchste freie im gültigen Bereich
        Long profileIdMax = PSProfileItem.getMaxProfileId(psProfileData);
        // The proposal is one above the highest id, so a highest id of 7 shows 8. If that lies
        // outside the valid range, the loop scans downward from MAX_PROFILE_ID for the first free
        // id; if none is free, the out-of-range value stays and OK reports msg.profileidinvalid.
        profileIdMax = profileIdMax + 1;
        if ((profileIdMax < PSProfileItem.MIN_PROFILE_ID) || (profileIdMax > PSProfileItem.MAX_PROFILE_ID))
        {
            for (long i = PSProfileItem.MAX_PROFILE_ID; i >= PSProfileItem.MIN_PROFILE_ID; i--)
            {
                if (PSProfileItem.isUnique(psProfileData, i))
                {
                    profileIdMax = i;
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
        label.setText(tm.getString("label.profileid"));
        gbc = GridBagPanel.makegbc(0, yPos, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(label, gbc);
        UiHelper.add(label, centerPanel, font, true);

        profileId = new LimitedTextField(20);
        // Prefills the proposal; the user may overwrite it, and only actionPerformed checks the
        // result.
        profileId.setText(profileIdMax.toString());
        profileId.setFont(font);
        profileId.setForeground(Color.BLACK);
        profileId.setHorizontalAlignment(SwingConstants.LEFT);
        gbc = GridBagPanel.makegbc(1, yPos++, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(profileId, gbc);
        UiHelper.add(profileId, centerPanel, font, false);

        label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setText(tm.getString("label.profilename"));
        gbc = GridBagPanel.makegbc(0, yPos, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(label, gbc);
        UiHelper.add(label, centerPanel, font, true);

        profileName = new LimitedTextField(128);
        profileName.setFont(font);
        profileName.setForeground(Color.BLACK);
        profileName.setHorizontalAlignment(SwingConstants.LEFT);
        gbc = GridBagPanel.makegbc(1, yPos++, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(profileName, gbc);
        UiHelper.add(profileName, centerPanel, font, false);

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
        // Focus starts at the name because the id is already prefilled.
        profileName.requestFocusInWindow();
        setLocationRelativeTo(comp);
        setVisible(true);
        // The result is dialogRc as it stands when setVisible returns; only the successful OK path
        // sets it to true.
        return dialogRc;
    }

    /**
     * Liest die Profil ID aus dem Dialog aus.
     * 
     * @return Profil ID
     */
    public Long getProfileId()
    {
        // Throws NumberFormatException for empty or non-numeric text; actionPerformed catches it,
        // but other callers get the exception.
        return Long.valueOf(profileId.getText());
    }

    /**
     * Liest den Profil Namen aus dem Dialog aus.
     * 
     * @return Profil Name
     */
    public String getProfileName()
    {
        return profileName.getText();
    }

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Object o = ev.getSource();
        if (o == okButton)
        {
            // profileIdAsLong stays null and profileId stays -1 when the text is empty or not a
            // number; as long as MIN_PROFILE_ID is above -1 the range test rejects these, so
            // isUnique only sees a parsed value.
            Long profileIdAsLong = null;
            long profileId = -1;

            // ProfileId prüfen
            if (!this.profileId.getText().isEmpty())
            {
                try
                {
                    profileIdAsLong = getProfileId();
                    profileId = profileIdAsLong;
                }
                catch (NumberFormatException e)
                {
                    // Aktion wird weiter unten durchgeführt
                }
            }

            // In range means MIN_PROFILE_ID <= id <= MAX_PROFILE_ID; uniqueness is checked only
            // inside this branch, so "x" (id -1) gives msg.profileidinvalid.
            if (!((profileId < PSProfileItem.MIN_PROFILE_ID) || (profileId > PSProfileItem.MAX_PROFILE_ID)))
            {
                // An id already in psProfileData keeps the dialog open with msg.profileidalready.
                if (!PSProfileItem.isUnique(psProfileData, profileIdAsLong))
                {
                    IntusPSSetup.getMainWindow().showError("msg.profileidalready");
                    return;
                }

                // Success path: the only place dialogRc becomes true.
                dialogRc = true;
                setVisible(false);
                return;
            }
            IntusPSSetup.getMainWindow().showError("msg.profileidinvalid");
            return;
        }
        else if (o == cancelButton)
        {
            // Ende mit Cancel
            setVisible(false);
        }
    }
}
