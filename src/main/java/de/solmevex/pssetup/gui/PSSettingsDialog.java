/*
 * Lets the user pick which of twelve settings groups take part in a load or a save, as a bit mask.
 * The constructor trims the incoming mask for non-standalone controllers and builds one
 * label-and-checkbox row per group. Only rows whose bit is already set stay enabled, so the user
 * can drop groups but never add one. Each toggle updates the shared mask field through
 * itemStateChanged. showDialog returns that mask after OK, or 0 otherwise.
 */
package de.solmevex.pssetup.gui;

import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class PSSettingsDialog extends MyDialog implements ItemListener
{
   private static final long serialVersionUID = 6474196951097496470L;
   /**
    * Indexes into the set array, unrelated to the on-screen row order, which the order of the
    * addLine calls in the constructor fixes; MAX_SETTINGS is the array length and must stay one
    * past the largest index.
    */
   private static final int FIREWALL    = 0;
   private static final int APP_KEY     = 1;
   private static final int LOGFILE     = 2;
   private static final int HOSTKEY     = 3;
   private static final int RFID        = 4;
   private static final int PARAMETER   = 5;
   private static final int PINCODE     = 6;
   private static final int ACM_IF      = 7;
   private static final int ACTIONS     = 8;
   private static final int POWERSAVE   = 9;
   private static final int DB_INTERFACE= 10;
   private static final int TIMEZONE    = 11;
   private static final int MAX_SETTINGS= 12;
   
   /**
    * One distinct single bit per settings group, the values callers pass in and get back from
    * showDialog; testBit and itemStateChanged rely on them not overlapping.
    */
   public static final int FIREWALL_BIT    = 0x0001;
   public static final int APP_KEY_BIT     = 0x0002;
   public static final int LOGFILE_BIT     = 0x0004;
   public static final int HOSTKEY_BIT     = 0x0008;
   public static final int RFID_BIT        = 0x0010;
   public static final int PARAMETER_BIT   = 0x0020;
   public static final int PINCODE_BIT     = 0x0040;
   public static final int ACM_IF_BIT      = 0x0080;
   public static final int ACTIONS_BIT     = 0x0100;
   public static final int POWERSAVE_BIT   = 0x0200;
   public static final int DB_INTERFACE_BIT= 0x0400;
   public static final int TIMEZONE_BIT    = 0x0800;
   
   public static final int ALL_MASK        = FIREWALL_BIT|
                                             APP_KEY_BIT|
                                             LOGFILE_BIT|
                                             HOSTKEY_BIT|
                                             RFID_BIT|
                                             PARAMETER_BIT|
                                             PINCODE_BIT|
                                             ACM_IF_BIT|
                                             ACTIONS_BIT|
                                             POWERSAVE_BIT|
                                             DB_INTERFACE_BIT|
                                             TIMEZONE_BIT;
   
   private final GridBagPanel centerPanel;
   private final PSSet set[];
   private final JLabel sep;
   /**
    * Current selection: starts as the trimmed constructor argument and is afterwards changed only
    * by itemStateChanged.
    */
   private int mask; 
   
   private class PSSet
   {
      protected final JLabel label;
      protected final JCheckBox cb;
      protected final int bit;
      PSSet(int bit)
      {
         label = new JLabel();
         cb = new JCheckBox();
         this.bit = bit;
      }
   };
   
   public PSSettingsDialog(PSController controller, Window owner, TextManager textManager, int mask, boolean isLoad)
   {
      super(owner, textManager, isLoad ? "psettings.load_title" : "psettings.save_title", "pssettings.select", "pssettings.set", "pssettings.cancel");
      int y = 0;
      
      boolean isStandalone = controller.isStandalone(); 
          
      // For example, an incoming ALL_MASK of 0x0FFF becomes 0x0E3F once 0x0100, 0x0080 and 0x0040
      // are cleared, so those three rows start disabled and unticked.
      if(!isStandalone)
      {
         //remove not available settings
         mask &= ~ACTIONS_BIT;
         mask &= ~ACM_IF_BIT;
         mask &= ~PINCODE_BIT;
      }
      this.mask = mask;
      set = new PSSet[MAX_SETTINGS];
      centerPanel = new GridBagPanel();
      UiHelper.set(centerPanel);
      this.add(centerPanel, BorderLayout.CENTER);
      // Every index from 0 to MAX_SETTINGS-1 is filled below, which itemStateChanged relies on
      // when it reads set[i].cb without a null check; each row takes the next grid row from y.
      set[DB_INTERFACE]= addLine(y++, "label.db_interface"  , DB_INTERFACE_BIT);
      set[FIREWALL]    = addLine(y++, "label.save_firewall" , FIREWALL_BIT);
      set[APP_KEY]     = addLine(y++, "label.save_appkey"   , APP_KEY_BIT);
      set[LOGFILE]     = addLine(y++, "label.save_logfile"  , LOGFILE_BIT);
      set[TIMEZONE]    = addLine(y++, "label.timezone"      , TIMEZONE_BIT);
      // A blank label spanning both columns splits the list into two visual groups.
      sep = new JLabel();
      sep.setHorizontalAlignment(SwingConstants.CENTER);
      sep.setText(" ");
      GridBagConstraints gbc = GridBagPanel.makegbc(0, y++, 2, 1);
      gbc.fill = gbc.HORIZONTAL;
      centerPanel.gbl.setConstraints(sep, gbc);
      UiHelper.add(sep, centerPanel, font, true);
      set[HOSTKEY]     = addLine(y++, "label.save_hostkey" , HOSTKEY_BIT);
      set[RFID]        = addLine(y++, "label.save_rfid"    , RFID_BIT);
      set[PARAMETER]   = addLine(y++, "label.save_parameter", PARAMETER_BIT);
      set[PINCODE]     = addLine(y++, "label.save_pincode" , PINCODE_BIT);
      set[ACM_IF]      = addLine(y++, "label.save_wiegand" , ACM_IF_BIT);
      set[ACTIONS]     = addLine(y++, "label.save_actions" , ACTIONS_BIT);
      set[POWERSAVE]   = addLine(y++, "label.save_powersave", POWERSAVE_BIT);
      
      // Must run after this.mask is assigned, since enableLine reads it. The second argument only
      // hides or shows a row and leaves mask untouched, so a hidden row whose bit is set is still
      // part of the result.
      enableLine(set[DB_INTERFACE], controller.supportsDbInterface());
      enableLine(set[FIREWALL]);
      enableLine(set[APP_KEY]);
      enableLine(set[LOGFILE]);
      enableLine(set[TIMEZONE], controller.supportsTimezone());
      enableLine(set[HOSTKEY]);
      enableLine(set[RFID]);
      enableLine(set[PARAMETER]);
      enableLine(set[PINCODE],isStandalone);
      enableLine(set[ACM_IF],isStandalone);
      enableLine(set[ACTIONS],isStandalone);
      enableLine(set[POWERSAVE]);
      
      this.setResizable(false);
      this.pack();
      // Escape sends an ActionEvent whose source is the root pane to actionPerformed, which treats
      // it like Cancel.
      this.getRootPane().registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW); 
   }
   
   /**
    * Returns the edited mask if the OK branch of actionPerformed set dialogRc by the time
    * setVisible(true) returns, otherwise 0.
    */
   public int showDialog(Component owner)
   {
      int rc = 0;
      this.setLocationRelativeTo(owner);
      setVisible(true);
      if(dialogRc) rc = mask;
      return rc;
   }
   
   @Override
   public void itemStateChanged(ItemEvent ev)
   {
      Object source= ev.getSource();
      boolean selected = ev.getStateChange() == ItemEvent.SELECTED;
      // Finds the row whose checkbox fired and sets or clears its bit. OK is then disabled while
      // the mask is 0, so an empty selection cannot be confirmed. Ticks made by enableLine during
      // construction also arrive here, but they only set bits already present.
      for(int i=0; i<MAX_SETTINGS; i++)
      {
         if(source == set[i].cb)
         {
            if(selected) mask |= set[i].bit;
            else         mask &= ~set[i].bit;
            if(okButton != null)
               okButton.setEnabled(mask != 0);
            break;
         }
      }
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
   
   /**
    * Puts the label in column 0 and the checkbox in column 1 of grid row y and registers this
    * dialog as the checkbox listener; the checkbox starts unselected and enableLine sets its
    * state.
    */
   private PSSet addLine(int y, String key, int bit)
   {
      PSSet set = new PSSet(bit);
      set.label.setHorizontalAlignment(SwingConstants.LEFT);
      set.label.setText(textManager.getString(key));
      GridBagConstraints gbc = GridBagPanel.makegbc(0, y, 1, 1);
      gbc.fill = gbc.HORIZONTAL;
      centerPanel.gbl.setConstraints(set.label, gbc);
      UiHelper.add(set.label, centerPanel, font, true);
   
      set.cb.setHorizontalAlignment(SwingConstants.CENTER);
      set.cb.addItemListener(this);
      gbc = GridBagPanel.makegbc(1, y, 1, 1);
      gbc.fill = gbc.NONE;
      centerPanel.gbl.setConstraints(set.cb, gbc);
      UiHelper.add(set.cb, centerPanel, font, false);
      return set;
   }
   
   private void enableLine(PSSet set)
   {
      enableLine(set, true);
   }
   
   /**
    * A set bit ticks the checkbox and leaves the row enabled. A clear bit disables and unticks the
    * row, so the user can only remove groups from the incoming mask. Visibility is applied
    * independently of the bit.
    */
   private void enableLine(PSSet set, boolean isVisible)
   {
      if(testBit(mask, set.bit))
      {
         set.cb.setSelected(true);
      }
      else
      {
         set.label.setEnabled(false);
         set.cb.setEnabled(false);
         set.cb.setSelected(false);
      }
      set.label.setVisible(isVisible);
      set.cb.setVisible(isVisible);
   }
   
   /**
    * True when mask and bit share any set bit; for example, testBit(0x0E3F, PINCODE_BIT) is false
    * because 0x0E3F & 0x0040 is 0.
    */
   public static boolean testBit(int mask, int bit)
   {
      if((mask & bit) != 0)
      {
          return true;
      }
      return false;
   }
}
