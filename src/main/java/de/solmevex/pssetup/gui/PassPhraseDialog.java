/*
 * Asks for a single passphrase in one password field and hands it back as a String. Callers run
 * showDialog and read getPassPhrase only if it returns true. The focus listener selects the whole
 * field on entry, so typing replaces any old text.
 */
package de.solmevex.pssetup.gui;

import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

public class PassPhraseDialog extends MyDialog 
{
   private static final long serialVersionUID = 7888518141070517268L;
   final GridBagPanel centerPanel;
   private final JPasswordField newPassPhrase;
   
   /**
    * Selects all text when the field gains focus and collapses the selection to the start when it
    * loses focus, since select clamps the -1 start to 0.
    */
   private class PPFocusListener implements FocusListener
   {
      @Override
      public void focusGained(FocusEvent e)
      {
         ((JPasswordField)e.getSource()).selectAll();
      }
      @Override
      public void focusLost(FocusEvent e)
      {
         ((JPasswordField)e.getSource()).select(-1, 0);
      }
   }
   
   public PassPhraseDialog(PSHeadUnit headUnit, Window owner, TextManager textManager)
   {
      super(owner, textManager, "passphrase.title", null, "passphrase.set", "passphrase.cancel");
      int y=0;
      
      centerPanel = new GridBagPanel();
      UiHelper.set(centerPanel);
      this.add(centerPanel, BorderLayout.CENTER);
      
      JLabel label = new JLabel();
      label.setHorizontalAlignment(SwingConstants.LEFT);
      label.setText(textManager.getString("passphrase.text"));
      GridBagConstraints gbc = GridBagPanel.makegbc(0, y, 1, 1);
      gbc.fill = gbc.HORIZONTAL;
      centerPanel.gbl.setConstraints(label, gbc);
      UiHelper.add(label, centerPanel, font, true);
      
      newPassPhrase = new JPasswordField(16);
      newPassPhrase.setHorizontalAlignment(SwingConstants.LEFT);
      newPassPhrase.setCaretPosition(0);
      newPassPhrase.addFocusListener(new PPFocusListener());
      newPassPhrase.selectAll();
      gbc = GridBagPanel.makegbc(1, y++, 1, 1);
      gbc.fill = gbc.HORIZONTAL;
      centerPanel.gbl.setConstraints(newPassPhrase, gbc);
      UiHelper.add(newPassPhrase, centerPanel, font, false);
      
      this.setResizable(false);
      this.pack();
   }

   /**
    * Returns dialogRc as it stands once setVisible(true) returns; only the OK branch of
    * actionPerformed sets it to true.
    */
   public boolean showDialog(Component owner)
   {
      newPassPhrase.requestFocusInWindow();
      this.setLocationRelativeTo(owner);
      setVisible(true);
      return dialogRc;
   }
   
   /**
    * Builds a String from the field's current characters, an empty String when nothing was typed.
    */
   public String getPassPhrase()
   {
      return new String(newPassPhrase.getPassword());
   }

   @Override
   public void actionPerformed(ActionEvent ev)
   {
      Object source= ev.getSource();
      // No Escape key binding is registered in this dialog, so only the two buttons reach this
      // handler.
      if(source == okButton)
      {
         dialogRc = true;
         setVisible(false);
      }
      else if(source == cancelButton)
      {
         setVisible(false);
      }
   }
}
