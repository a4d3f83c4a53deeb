package de.solmevex.pssetup.gui;

import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Asks for the host name or address of a controller in a single text field.
 */
public class AddControllerDialog extends MyDialog 
{
   private static final long serialVersionUID = -2861470927410326513L;
   private final JPanel centerPanel;
   private final JTextField addr;
      
   public AddControllerDialog(Window owner, TextManager textManager)
   {
      super(owner, textManager, "addcontroller.title", "addcontroller.enteraddr", "addcontroller.ok", "addcontroller.cancel");
      
      centerPanel = new JPanel(true);
      UiHelper.set(centerPanel);
      // GridLayout(0, 1) gives one column with as many rows as there are components.
      centerPanel.setLayout(new GridLayout(0,1));
      this.add(centerPanel, BorderLayout.CENTER);
      
      addr = new JTextField(20);
      addr.setHorizontalAlignment(SwingConstants.LEFT);
      UiHelper.add(addr, centerPanel, font, false);
      
      this.setResizable(false);
      this.pack();
      // Escape reaches actionPerformed with the root pane as its source and is treated like
      // Cancel.
      this.getRootPane().registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW); 
   }

   /**
    * Returns true only if OK closed the dialog.
    */
   public boolean showDialog(Component owner)
   {
      this.setLocationRelativeTo(owner);
      setVisible(true);
      return dialogRc;
   }
   
   /**
    * Returns the typed host name or address, trimmed.
    */
   public String getAddr()
   {
      return addr.getText().trim();
   }

   @Override
   public void actionPerformed(ActionEvent ev)
   {
      Object source= ev.getSource();
      if(source == okButton)
      {
         dialogRc = true;
         setVisible(false);
      }
      else if(source == cancelButton || source == getRootPane())
      {
         setVisible(false);
      }
   }
}
