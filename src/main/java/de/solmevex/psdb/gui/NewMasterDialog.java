/*
 * Collects a new master entry (client, timeid, an alternative-auth choice and a PIN typed twice)
 * in a dialog whose constructor lays out label/field pairs in a GridBagPanel. showDialog shows it
 * and returns dialogRc, which actionPerformed sets to true only after the OK button passes every
 * check in turn: client and timeid are not empty, the two PINs match, PSMaster.isPinCodeValid
 * accepts the PIN, and the owning MasterDialog reports the client/timeid pair as unique. On a
 * failed check the dialog stays open and the main window shows an error. After a successful OK the
 * caller reads the entered values through the public getters. Both PIN fields share one focus
 * listener class that selects their content on entry and clears the selection on exit.
 */
package de.solmevex.psdb.gui;

import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.LimitedTextField;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.psdb.datatype.PSMaster;
import de.solmevex.psdb.tools.PSDb;
import de.solmevex.pssetup.IntusPSSetup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

/**
 * Dialog zum Anlegen eines neuen Master-Eintrags (Klient/Timeid).
 */
public class NewMasterDialog
    extends MyDialog
{
    private static final long serialVersionUID = -3281676351545028503L;

    private final GridBagPanel centerPanel;
    private final LimitedTextField client;
    private final LimitedTextField timeid;
    /**
     * Choices come from PSMaster.getAltAuthStrings(); showDialog resets it to the first entry each
     * time.
     */
    private final JComboBox<String> altAuthBox;
    private final JPasswordField pinCode;
    private final JPasswordField pinCodeRetype;
    /**
     * Owning dialog, asked in actionPerformed whether the new client/timeid pair is unique.
     */
    private final MasterDialog mdlg;

    /**
     * Konstruktor.
     * 
     * @param mdlg Referenz auf den Master Dialog
     * @param tm Zeiger auf den systemweiten TextManager
     */
    public NewMasterDialog(MasterDialog mdlg, TextManager tm)
    {
        // Passes the title and OK/cancel button text keys to MyDialog; okButton, cancelButton,
        // font and dialogRc used below are inherited.
        super(mdlg, tm, "newmaster.title", null, "newmaster.set", "newmaster.cancel");
        this.mdlg = mdlg;
        // Row counter: each label goes in column 0 at yPos and its field in column 1 at yPos++, so
        // a pair shares one row and the next pair starts one row lower; client is row 0, timeid 1,
        // alt auth 2, PIN 3, retype 4.
        int yPos = 0;

        JLabel label;
        GridBagConstraints gbc;

        centerPanel = new GridBagPanel();
        add(centerPanel, BorderLayout.CENTER);

        label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setText(tm.getString("label.clientid"));
        gbc = GridBagPanel.makegbc(0, yPos, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(label, gbc);
        UiHelper.add(label, centerPanel, font, true);

        client = new LimitedTextField(PSDb.CLIENT_LEN);
        client.setHorizontalAlignment(SwingConstants.LEFT);
        gbc = GridBagPanel.makegbc(1, yPos++, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(client, gbc);
        UiHelper.add(client, centerPanel, font, false);

        label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setText(tm.getString("label.timeid"));
        gbc = GridBagPanel.makegbc(0, yPos, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(label, gbc);
        UiHelper.add(label, centerPanel, font, true);

        timeid = new LimitedTextField(PSDb.TIMEID_LEN);
        timeid.setHorizontalAlignment(SwingConstants.LEFT);
        gbc = GridBagPanel.makegbc(1, yPos++, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(timeid, gbc);
        UiHelper.add(timeid, centerPanel, font, false);


        label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setText(tm.getString("label.alt_auth"));
        gbc = GridBagPanel.makegbc(0, yPos, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(label, gbc);
        UiHelper.add(label, centerPanel, font, true);

        altAuthBox = new JComboBox<String>(PSMaster.getAltAuthStrings());
        altAuthBox.setFont(font);
        altAuthBox.setForeground(Color.BLACK);
        gbc = GridBagPanel.makegbc(1, yPos++, 1, 1);
        // weightx gives this column the spare width while fill NONE keeps the combo at its
        // preferred size instead of stretching like the text fields.
        gbc.weightx = 100;
        gbc.fill = GridBagConstraints.NONE;
        centerPanel.gbl.setConstraints(altAuthBox, gbc);
        UiHelper.add(altAuthBox, centerPanel, font, false);

        label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setText(tm.getString("label.pin_code"));
        gbc = GridBagPanel.makegbc(0, yPos, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(label, gbc);
        UiHelper.add(label, centerPanel, font, true);

        // The 6 is a column count for the preferred width and does not limit how many characters
        // can be typed; the PIN is checked only on OK through PSMaster.isPinCodeValid.
        pinCode = new JPasswordField(6);
        pinCode.setHorizontalAlignment(JPasswordField.LEFT);
        pinCode.setCaretPosition(0);
        // The listener reads the field from the event source, so the same class serves both
        // password fields.
        pinCode.addFocusListener(new PinCodeFocusListener());
        gbc = GridBagPanel.makegbc(1, yPos++, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(pinCode, gbc);
        UiHelper.add(pinCode, centerPanel, font, false);

        label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setText(tm.getString("label.pin_code_retype"));
        gbc = GridBagPanel.makegbc(0, yPos, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(label, gbc);
        UiHelper.add(label, centerPanel, font, true);

        pinCodeRetype = new JPasswordField(6);
        pinCodeRetype.setHorizontalAlignment(JPasswordField.LEFT);
        pinCodeRetype.setCaretPosition(0);
        pinCodeRetype.addFocusListener(new PinCodeFocusListener());
        gbc = GridBagPanel.makegbc(1, yPos++, 1, 1);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(pinCodeRetype, gbc);
        UiHelper.add(pinCodeRetype, centerPanel, font, false);

        setResizable(false);
        // pack after setResizable(false) fixes the size to the preferred size of all five rows.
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
        // Only the combo is reset; client, timeid and PIN fields keep whatever text they held.
        // Index 0 needs at least one alt-auth string, since JComboBox rejects index 0 on an empty
        // list.
        altAuthBox.setSelectedIndex(0);
        client.requestFocusInWindow();
        setLocationRelativeTo(comp);
        // The result is dialogRc as it stands when setVisible returns; only the successful OK path
        // sets it to true.
        setVisible(true);
        return dialogRc;
    }

    /**
     * Liest den Wert für weitere Auth. aus dem Dialog aus.
     * 
     * @return Wert
     */
    public String getAltAuth()
    {
        // Returns null when nothing is selected.
        return (String) altAuthBox.getSelectedItem();
    }

    /**
     * Liest den PIN-Code aus dem Dialog aus.
     * 
     * @return PIN-Code
     */
    public String getPinCode()
    {
        // Builds a String from the char array the field returns, so the PIN is compared and passed
        // on as a String.
        return new String(pinCode.getPassword());
    }

    /**
     * Liest den wiederholten PIN-Code aus dem Dialog aus.
     * 
     * @return wiederholter PIN-Code
     */
    private String getPinCodeRetype()
    {
        return new String(pinCodeRetype.getPassword());
    }

    /**
     * Liest den Klienten aus dem Dialog aus.
     * 
     * @return Klient
     */
    public String getClient()
    {
        return client.getText();
    }

    /**
     * Liest die Timeid aus dem Dialog aus.
     * 
     * @return Timeid
     */
    public String getTimeid()
    {
        return timeid.getText();
    }

    /**
     * Handles both dialog buttons. On OK the checks run in a fixed order; the first failing one
     * shows its message and returns, leaving the dialog open and dialogRc unchanged.
     */
    @Override
    public void actionPerformed(ActionEvent ev)
    {
        Object o = ev.getSource();
        if (o == okButton)
        {
            String client = getClient();
            String timeid = getTimeid();
            String pinCode = getPinCode();
            String pinCodeRetype = getPinCodeRetype();

            // If both are empty, only the client message appears, since client is tested first.
            if (client.isEmpty() || timeid.isEmpty())
            {
                if (client.isEmpty())
                {
                    IntusPSSetup.getMainWindow().showError("msg.clientinvalid");
                }
                else
                {
                    IntusPSSetup.getMainWindow().showError("msg.timeidinvalid");
                }

                return;
            }

            // Compared before the validity test, so a mismatch is reported even when a PIN would
            // also be invalid; for example "1234" against "1243" gives msg.pincodesdonotmatch.
            if (!pinCode.equals(pinCodeRetype))
            {
                // Meldung anzeigen
                IntusPSSetup.getMainWindow().showError("msg.pincodesdonotmatch");

                // Felder selektieren
                this.pinCode.requestFocusInWindow();
                // Focus and a full selection go to the first PIN field only, so typing replaces
                // its content while the retype field keeps its text.
                this.pinCode.setCaretPosition(0);
                this.pinCode.selectAll();

                return;
            }


            // Only the first PIN is tested; after the equality check above the retype holds the
            // same string.
            if (!PSMaster.isPinCodeValid(pinCode))
            {
                // Meldung anzeigen
                IntusPSSetup.getMainWindow().showError("msg.pincodeinvalid");

                // Felder selektieren
                this.pinCode.requestFocusInWindow();
                this.pinCode.setCaretPosition(0);
                this.pinCode.selectAll();

                return;
            }


            // Constructor order is timeid first, then client; the PIN is read from the field
            // again.
            PSMaster master = new PSMaster(timeid, client, getAltAuth(), getPinCode());

            // Bei Bedarf muss man nur noch die Eindeutigkeit der Kombination Timeid/Klient prüfen
            if (mdlg.isUnique(master))
            {
                dialogRc = true;
                setVisible(false);
            }
            else
            {
                // On a duplicate, the fields are refilled from the PSMaster object's getters, so
                // they show the values as that object holds them; the retype field is not
                // refilled.
                this.client.setText(master.getClient());
                this.timeid.setText(master.getTimeid());
                this.altAuthBox.setSelectedItem(master.getAltAuthString());
                this.pinCode.setText(master.getPinCode());

                // The dialog stays open so the user can change client or timeid and press OK
                // again.
                IntusPSSetup.getMainWindow().showError("msg.timeidclientalready");
            }
        }
        else if (o == cancelButton)
        {
            // Ende mit Cancel
            setVisible(false);
        }
    }

    /**
     * Klasse welche selektiert, wenn das Pincode-Feld den Fokus bekommt. Bei Verlust der Selektion wird diese aufgehoben.
     */
    private class PinCodeFocusListener
        implements FocusListener
    {
        /**
         * Selecting everything on entry lets a new PIN overwrite the old one without clearing it
         * first.
         */
        @Override
        public void focusGained(FocusEvent ev)
        {
            ((JPasswordField) ev.getSource()).selectAll();
        }

        /**
         * select(-1, 0) clamps start to 0 and end to start, leaving an empty selection with the
         * caret at the beginning.
         */
        @Override
        public void focusLost(FocusEvent ev)
        {
            ((JPasswordField) ev.getSource()).select(-1, 0);
        }
    }
}
