/*
 * Shows a single text field for a file name and reports whether the user confirmed it. The public
 * constructor supplies the read-file text keys, and subclasses can pass their own through the
 * protected one.
 */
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

public class ReadFileDialog extends MyDialog 
{
   private static final long serialVersionUID = -5678864333941616983L;
   private final JPanel centerPanel;
   private final JTextField filename;
      
   public ReadFileDialog(Window owner, TextManager textManager)
   {
      this(owner, textManager, "readfile.title", "readfile.enterfilename", "readfile.ok", "readfile.cancel");
   }

   protected ReadFileDialog(Window owner, TextManager textManager, String title, String description, String ok, String cancel)
   {
      super(owner, textManager, title, description, ok, cancel);
      
      centerPanel = new JPanel(true);
      UiHelper.set(centerPanel);
      // Zero rows with one column stacks components vertically; only the file-name field is added
      // here.
      centerPanel.setLayout(new GridLayout(0,1));
      this.add(centerPanel, BorderLayout.CENTER);
      
      filename = new JTextField(20);
      filename.setHorizontalAlignment(SwingConstants.LEFT);
      UiHelper.add(filename, centerPanel, font, false);
      
      this.setResizable(false);
      this.pack();
      // Escape fires actionPerformed with the root pane as source, which is handled like Cancel.
      this.getRootPane().registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW); 
   }

   public boolean showDialog(Component owner)
   {
      this.setLocationRelativeTo(owner);
      setVisible(true);
      return dialogRc;
   }
   
   /**
    * Returns the text exactly as typed, with no trimming or check; it may be empty.
    */
   public String getFilename()
   {
      return filename.getText();
   }

   @Override
   public void actionPerformed(ActionEvent ev)
   {
      Object source= ev.getSource();
      if(source == okButton)
      {
         // dialogRc is set only here, so showDialog returns true only after OK.
         dialogRc = true;
         setVisible(false);
      }
      else if(source == cancelButton || source == getRootPane())
      {
         setVisible(false);
      }
   }
}
