package de.solmevex.pssetup.gui;

import de.solmevex.pscommon.tools.TextManager;

import java.awt.Window;

/**
 * Asks for the host name or address of a controller in a single text field.
 */
public class AddControllerDialog extends ReadFileDialog
{
   private static final long serialVersionUID = -2861470927410326513L;

   public AddControllerDialog(Window owner, TextManager textManager)
   {
      super(owner, textManager, "addcontroller.title", "addcontroller.enteraddr", "addcontroller.ok", "addcontroller.cancel");
   }

   /**
    * Returns the typed host name or address, trimmed.
    */
   public String getAddr()
   {
      return getFilename().trim();
   }
}
