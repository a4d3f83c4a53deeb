/*
 * Collects a new password twice and, optionally, the current one, and checks them before closing.
 * The constructor adds the current-password row only when requireCurrentPw is true and leaves
 * curPw null otherwise; later steps branch on that null. On OK, actionPerformed hashes the typed
 * current password and compares it with the controller's stored value. It then compares the two
 * new entries and keeps the dialog open with an error message on any mismatch. Callers read
 * getNewPw only after showDialog returns true.
 */
package de.solmevex.pssetup.gui;

import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.PSControllerTools;
import de.solmevex.pscommon.tools.PSTool;
import de.solmevex.pscommon.tools.TextManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

public class PasswordChangeDialog extends MyDialog 
{
   private static final long serialVersionUID = -5678864333941616983L;
   private final PSController controller;
   final GridBagPanel centerPanel;
   private final JPasswordField curPw;
   private final JPasswordField newPw;
   private final JPasswordField pwRetype;
   
   /**
    * Selects all text on focus gain so retyping replaces it, and clears the selection when focus
    * leaves.
    */
   private class PWFocusListener implements FocusListener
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
   
   /**
    * Rows are numbered from y, so the new-password and retype rows move down by one when the
    * current-password row is present.
    */
   public PasswordChangeDialog(PSController controller, Window owner, TextManager textManager, boolean requireCurrentPw)
   {
      super(owner, textManager, "passwordchange.title", null, "password.set", "password.cancel");
      this.controller = controller;
      int y=0;
      
      centerPanel = new GridBagPanel();
      UiHelper.set(centerPanel);
      this.add(centerPanel, BorderLayout.CENTER);
      JLabel label;
      GridBagConstraints gbc;
      if(requireCurrentPw)
      {
         label = new JLabel();
         label.setHorizontalAlignment(SwingConstants.LEFT);
         label.setText(textManager.getString("password.curpw"));
         gbc = GridBagPanel.makegbc(0, y, 1, 1);
         gbc.fill = gbc.HORIZONTAL;
         centerPanel.gbl.setConstraints(label, gbc);
         UiHelper.add(label, centerPanel, font, true);
   
         curPw = new JPasswordField(10);
         curPw.setHorizontalAlignment(SwingConstants.LEFT);
         curPw.addFocusListener(new PWFocusListener());
         gbc = GridBagPanel.makegbc(1, y++, 1, 1);
         gbc.fill = gbc.HORIZONTAL;
         centerPanel.gbl.setConstraints(curPw, gbc);
         UiHelper.add(curPw, centerPanel, font, false);
      }
      else
      {
         curPw = null;
      }
      
      label = new JLabel();
      label.setHorizontalAlignment(SwingConstants.LEFT);
      label.setText(textManager.getString("password.newpw"));
      gbc = GridBagPanel.makegbc(0, y, 1, 1);
      gbc.fill = gbc.HORIZONTAL;
      centerPanel.gbl.setConstraints(label, gbc);
      UiHelper.add(label, centerPanel, font, true);
      
      newPw = new JPasswordField(10);
      newPw.setHorizontalAlignment(SwingConstants.LEFT);
      newPw.addFocusListener(new PWFocusListener());
      gbc = GridBagPanel.makegbc(1, y++, 1, 1);
      gbc.fill = gbc.HORIZONTAL;
      centerPanel.gbl.setConstraints(newPw, gbc);
      UiHelper.add(newPw, centerPanel, font, false);

      label = new JLabel();
      label.setHorizontalAlignment(SwingConstants.LEFT);
      label.setText(textManager.getString("password.retypepw"));
      gbc = GridBagPanel.makegbc(0, y, 1, 1);
      gbc.fill = gbc.HORIZONTAL;
      centerPanel.gbl.setConstraints(label, gbc);
      UiHelper.add(label, centerPanel, font, true);
      
      pwRetype = new JPasswordField(10);
      pwRetype.setHorizontalAlignment(SwingConstants.LEFT);
      pwRetype.addFocusListener(new PWFocusListener());
      gbc = GridBagPanel.makegbc(1, y++, 1, 1);
      gbc.fill = gbc.HORIZONTAL;
      centerPanel.gbl.setConstraints(pwRetype, gbc);
      UiHelper.add(pwRetype, centerPanel, font, false);
      
      this.setResizable(false);
      this.pack();
   }
   
   /**
    * Focus goes to the first password field shown; the result is dialogRc once setVisible(true)
    * returns.
    */
   public boolean showDialog(Component owner)
   {
      if(curPw != null)
         curPw.requestFocusInWindow();
      else
         newPw.requestFocusInWindow();
      this.setLocationRelativeTo(owner);
      setVisible(true);
      return dialogRc;
   }
   
   /**
    * Returns null when the dialog was built without a current-password field.
    */
   private char[] getCurPw()
   {
      if(curPw != null)
         return curPw.getPassword();
      else
         return null;
   }
   
   /**
    * Each call returns a new array from the field, so the caller owns it and can clear it after
    * use.
    */
   public char[] getNewPw()
   {
      return newPw.getPassword();
   }
   
   private char[] getPwRetype()
   {
      return pwRetype.getPassword();
   }

   @Override
   public void actionPerformed(ActionEvent ev)
   {
      Object source= ev.getSource();
      if(source == okButton)
      {
         // Declared outside the try so the finally block can clear whatever was filled, even when
         // an exception leaves one of them null.
         char[] curPwCh = null;
         byte[] curPwHash = null;
         try
         {
            curPwCh = getCurPw();
            // The hash is computed even when curPw is null; the condition below then
            // short-circuits on curPw == null and never compares it.
            curPwHash = PSControllerTools.getHash(curPwCh);
            if(curPw == null ||  PSTool.bytearrayequals(curPwHash, controller.getPw()) ) //cur pw is ok
            {
               char[] newPwCh = null;
               char[] pwRetypeCh = null;
               try
               {
                  newPwCh = getNewPw();
                  pwRetypeCh = getPwRetype();
                  // Only a match of both new entries sets dialogRc and closes the dialog. A
                  // mismatch shows an error, keeps the dialog open and selects the new-password
                  // field for retyping, leaving pwRetype as it is.
                  if(PSTool.chararrayequals(newPwCh, pwRetypeCh))
                  {
                     dialogRc = true;
                     setVisible(false);
                  }
                  else
                  {
                     JOptionPane.showMessageDialog(this, this.textManager.getString("msg.newpwdonotmatch"), this.textManager.getString("msg.errtitle"), JOptionPane.ERROR_MESSAGE);
                     newPw.requestFocusInWindow();
                     newPw.setCaretPosition(0);
                     newPw.selectAll();
                  }
               }
               finally
               {
                  // Both copies go to PSTool.arrayclear whether the comparison succeeded, failed
                  // or threw.
                  PSTool.arrayclear(newPwCh);
                  PSTool.arrayclear(pwRetypeCh);
               }
            }
            else
            {
               // Reached only when curPw is non-null, so the focus calls below always have a field
               // to act on.
               JOptionPane.showMessageDialog(this, this.textManager.getString("msg.curpwdosnotmatch"), this.textManager.getString("msg.errtitle"), JOptionPane.ERROR_MESSAGE);
               curPw.requestFocusInWindow();
               curPw.setCaretPosition(0);
               curPw.selectAll();
            }
         }
         finally
         {
            // Runs on every path out of the OK branch, including the error-message ones and any
            // exception from hashing or comparison.
            PSTool.arrayclear(curPwHash);
            PSTool.arrayclear(curPwCh);
         }
      }
      else if(source == cancelButton)
      {
         setVisible(false);
      }
   }
}
