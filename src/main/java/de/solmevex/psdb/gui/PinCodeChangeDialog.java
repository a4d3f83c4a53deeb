/*
 * Asks for a new PIN code twice in two password fields. On OK, actionPerformed first checks that
 * both entries match and then that PSMaster accepts the code. On either failure it shows an error
 * and puts focus back on the first field with its text selected. Otherwise it sets dialogRc and
 * hides, and the caller reads the code through getPinCode. A shared focus listener selects all of
 * a field's text when it gains focus, so typing replaces the old entry, and clears the selection
 * when focus leaves.
 */
package de.solmevex.psdb.gui;

import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.psdb.datatype.PSMaster;
import de.solmevex.pssetup.IntusPSSetup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

public class PinCodeChangeDialog extends MyDialog {

    private static final long serialVersionUID = -3281676351545028503L;
    private final GridBagPanel centerPanel;
    private final JPasswordField pinCode;
    private final JPasswordField pinCodeRetype;

    public PinCodeChangeDialog(MasterDialog parent, TextManager a_textManager) {
        super(parent, a_textManager, "pincodechange.title", null, "pincodechange.set", "pincodechange.cancel");
        int row = 0;

        centerPanel = new GridBagPanel();
        add(centerPanel, BorderLayout.CENTER);

        JLabel label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setText(a_textManager.getString("label.pin_code"));
        GridBagConstraints grid = GridBagPanel.makegbc(0, row, 1, 1);
        grid.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(label, grid);
        UiHelper.add(label, centerPanel, font, true);

        // The 6 sets the preferred width in columns; it does not limit how many characters can be
        // typed.
        pinCode = new JPasswordField(6);
        pinCode.setHorizontalAlignment(SwingConstants.LEFT);
        pinCode.setCaretPosition(0);
        pinCode.addFocusListener(new PinCodeFocusListener());
        grid = GridBagPanel.makegbc(1, row++, 1, 1);
        grid.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(pinCode, grid);
        UiHelper.add(pinCode, centerPanel, font, false);

        label = new JLabel();
        label.setHorizontalAlignment(SwingConstants.LEFT);
        label.setText(a_textManager.getString("label.pin_code_retype"));
        grid = GridBagPanel.makegbc(0, row, 1, 1);
        grid.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(label, grid);
        UiHelper.add(label, centerPanel, font, true);

        pinCodeRetype = new JPasswordField(6);
        pinCodeRetype.setHorizontalAlignment(SwingConstants.LEFT);
        pinCodeRetype.setCaretPosition(0);
        pinCodeRetype.addFocusListener(new PinCodeFocusListener());
        grid = GridBagPanel.makegbc(1, row++, 1, 1);
        grid.fill = GridBagConstraints.HORIZONTAL;
        centerPanel.gbl.setConstraints(pinCodeRetype, grid);
        UiHelper.add(pinCodeRetype, centerPanel, font, false);

        setResizable(false);
        pack();
    }

    /**
     * Returns dialogRc as it stands once setVisible returns. It is true only after the OK branch
     * has accepted both entries.
     */
    public boolean showDialog(Component relativeTo) {
        pinCode.requestFocusInWindow();
        setLocationRelativeTo(relativeTo);
        setVisible(true);
        return dialogRc;
    }

    public String getPinCode() {
        // Builds a new String from the field's character array on each call; call it only after
        // showDialog returned true.
        return new String(pinCode.getPassword());
    }

    private String getPinCodeRetype() {
        return new String(pinCodeRetype.getPassword());
    }

    /**
     * Each password field gets its own instance; the field is taken from the event source, so both
     * fields can use the same class.
     */
    private class PinCodeFocusListener implements FocusListener {

        @Override
        public void focusGained(FocusEvent e) {
            ((JPasswordField) e.getSource()).selectAll();
        }

        /**
         * select(-1, 0) is clamped by the text component to an empty selection at the start, which
         * removes the highlight left by focusGained.
         */
        @Override
        public void focusLost(FocusEvent e) {
            ((JPasswordField) e.getSource()).select(-1, 0);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (o == okButton) {
            // The match check comes before the validity check, so a mismatch is reported even when
            // each entry alone would be valid.
            String pc = getPinCode();
            if (!pc.equals(getPinCodeRetype())) {
                IntusPSSetup.getMainWindow().showError("msg.pincodesdonotmatch");
                // Focus goes back to the first field with all its text selected, so the user can
                // retype it at once.
                pinCode.requestFocusInWindow();
                pinCode.setCaretPosition(0);
                pinCode.selectAll();
            } else if (!PSMaster.isPinCodeValid(pc)) {
                IntusPSSetup.getMainWindow().showError("msg.pincodeinvalid");
                pinCode.requestFocusInWindow();
                pinCode.setCaretPosition(0);
                pinCode.selectAll();
            } else {
                dialogRc = true;
                setVisible(false);
            }
        } else if (o == cancelButton) {
            setVisible(false);
        }
    }
}
