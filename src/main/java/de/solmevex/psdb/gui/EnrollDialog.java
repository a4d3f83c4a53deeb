/*
 * Lets the user pick a hand, a guide mode, a template type and one running head unit from a tree
 * of controllers. It then runs a palm enrollment on that head unit in a background SwingWorker and
 * shows its progress. OK starts an EnrollTask; its worker thread connects and polls, and it
 * publishes results to process on the event thread, which updates the progress label and keeps the
 * last non-guide result. When the task reaches DONE, propertyChange copies the chosen hand,
 * template type and result into the dialog fields, derives dialogRc and hides the dialog. lockObj
 * guards the task reference and the connection that the event thread and the worker share.
 */
package de.solmevex.psdb.gui;

import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.datatype.PSTree;
import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.PSJTree;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.PSControllerTools;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.psdb.datatype.PSTemplate;
import de.solmevex.pssetup.IntusPSSetup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.SwingWorker.StateValue;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class EnrollDialog extends MyDialog implements
    PropertyChangeListener {

  private static final long             serialVersionUID = -6196169094562521086L;

  /* values of combo box "Hand select" */

  private static final String[] HAND_SELECT = {
    IntusPSSetup.getTextManager()
        .getString("table.templaterighthand"),
    IntusPSSetup.getTextManager()
        .getString("table.templatelefthand") };

  /* values of combo box "Guide mode" */

  private static final String[] GUIDE_MODE = {
    IntusPSSetup.getTextManager()
        .getString("table.templateguided"),
    IntusPSSetup.getTextManager()
        .getString("table.templateunguided") };

  /* values of combo box "Template type" */

  private static final String[] TEMPLATE_TYPE = {
    IntusPSSetup.getTextManager()
        .getString("table.templatetypeuncompressed"),
    IntusPSSetup.getTextManager()
        .getString("table.templatetypecompressed") };

  /* texts for guide messages */

  private static final String[] GUIDE_MSG = { IntusPSSetup
      .getTextManager().getString("msg.no_guid"),
      IntusPSSetup.getTextManager().getString("msg.guid_start"),
      IntusPSSetup.getTextManager().getString("msg.guid_200"),
      IntusPSSetup.getTextManager().getString("msg.guid_201"),
      IntusPSSetup.getTextManager().getString("msg.guid_203"),
      IntusPSSetup.getTextManager().getString("msg.guid_204"),
      IntusPSSetup.getTextManager().getString("msg.guid_209"),
      IntusPSSetup.getTextManager().getString("msg.guid_20A"),
      IntusPSSetup.getTextManager().getString("msg.guid_300") };

  private final GridBagPanel            centerPanel;
  private final JLabel                  handSelectLabel;
  /**
   * Index 0 is the right hand and index 1 the left; propertyChange maps the index to a PSTemplate
   * palm id.
   */
  private final JComboBox<String>       handSelect;
  private final JLabel                  guideModeLabel;
  /**
   * Index 0 means guided; EnrollTask passes "index == 0" to startEnroll as the guide flag.
   */
  private final JComboBox<String>       guideMode;
  private final JLabel                  templateTypeLabel;
  /**
   * Index 0 is uncompressed; startEnroll gets true for compressed when the index is not 0, and
   * propertyChange maps the same index to a PSTemplate type.
   */
  private final JComboBox<String>       templateType;
  private PSJTree                       psJTree;
  private JScrollPane                   controllerTreeScrollPane;
  /**
   * Starts with the prompt to select a head unit and is later overwritten by EnrollTask.process
   * with connect, guide and final messages.
   */
  private final JLabel                  progressLabel;

  /**
   * zuletzt ausgewählte HeadUnit
   */
  private final PSHeadUnit              lastSelectedHeadUnit;

  /**
   * Set only by the tree selection listener; it is null while a controller node or nothing is
   * selected, which keeps OK disabled.
   */
  private PSHeadUnit                    selectedHeadUnit = null;
  /**
   * Non-null from OK until propertyChange handles DONE; onOk and onCancel test it under lockObj to
   * tell whether an enrollment is running.
   */
  private EnrollTask                    enrollTask       = null;
  /**
   * True while the cancel confirmation is open, so a DONE event that arrives meanwhile records the
   * result but leaves the dialog open for onCancel to close.
   */
  private boolean                       enrollCancelMaybe = false;
  /**
   * Set when the user cancels, with or without a running task; it forces dialogRc to false when
   * DONE arrives.
   */
  private boolean                       enrollCancelled  = false;
  /**
   * Set once the task reports DONE, so that a declined cancel confirmation can close the dialog
   * the DONE handler left open.
   */
  private boolean                       enrollDone       = false;
  /**
   * Stays 0xffff until propertyChange stores a PSTemplate palm id on DONE; the template type below
   * follows the same rule.
   */
  private char                          selectedHand     = (char) 0xffff;
  private char                          selectedTemplateType = (char) 0xffff;
  /**
   * Copy of the task's final result, taken in propertyChange; it stays null if the task ended
   * without a non-guide result.
   */
  private PSControllerTools.EnrollResult        erc              = null;
  /**
   * Reentrant, so the event thread can take it again when a modal confirmation dispatches nested
   * events, such as DONE, while onCancel holds it.
   */
  private final Object                  lockObj          = new Object();

  public EnrollDialog(final Window aParent,
      final TextManager aTextManager,
      final PSHeadUnit aLastSelectedHeadUnit) {

    super(aParent, aTextManager, "enroll.title", null,
        "enroll.set", "enroll.cancel");

    // Grid row counter: each row++ moves the next component down one row, and a label shares its
    // row with the combo placed after it.
    int row = 0;

    lastSelectedHeadUnit = aLastSelectedHeadUnit;

    centerPanel = new GridBagPanel();
    add(centerPanel, BorderLayout.CENTER);

    // ---------------------------------------------------------------------
    // Spacer
    // ---------------------------------------------------------------------

    JLabel jlb = new JLabel();
    jlb.setHorizontalAlignment(SwingConstants.CENTER);
    jlb.setText(" ");
    // Spacers span both columns of the two-column grid.
    GridBagConstraints gbc = GridBagPanel.makegbc(0, row++,
        2, 1);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    centerPanel.gbl.setConstraints(jlb, gbc);
    UiHelper.add(jlb, centerPanel, font, true);

    // ---------------------------------------------------------------------
    // Hand select
    // ---------------------------------------------------------------------

    handSelectLabel = new JLabel();
    handSelectLabel.setHorizontalAlignment(SwingConstants.LEFT);
    handSelectLabel.setText(aTextManager
        .getString("label.hand_select"));
    gbc = GridBagPanel.makegbc(0, row, 1, 1);
    gbc.fill = GridBagConstraints.NONE;
    centerPanel.gbl.setConstraints(handSelectLabel, gbc);
    UiHelper.add(handSelectLabel, centerPanel, font, true);

    handSelect = new JComboBox<String>(HAND_SELECT);
    // Column 1 with weightx 100 takes the spare width, while fill NONE keeps the combo at its
    // preferred size.
    gbc = GridBagPanel.makegbc(1, row++, 1, 1);
    gbc.weightx = 100.;
    gbc.fill = GridBagConstraints.NONE;
    centerPanel.gbl.setConstraints(handSelect, gbc);
    UiHelper.add(handSelect, centerPanel, font, false);

    // ---------------------------------------------------------------------
    // Guide mode
    // ---------------------------------------------------------------------

    guideModeLabel = new JLabel();
    guideModeLabel.setHorizontalAlignment(SwingConstants.LEFT);
    guideModeLabel.setText(aTextManager
        .getString("label.guide_mode"));
    gbc = GridBagPanel.makegbc(0, row, 1, 1);
    gbc.fill = GridBagConstraints.NONE;
    centerPanel.gbl.setConstraints(guideModeLabel, gbc);
    UiHelper.add(guideModeLabel, centerPanel, font, true);

    guideMode = new JComboBox<String>(GUIDE_MODE);
    gbc = GridBagPanel.makegbc(1, row++, 1, 1);
    gbc.weightx = 100.;
    gbc.fill = GridBagConstraints.NONE;
    centerPanel.gbl.setConstraints(guideMode, gbc);
    UiHelper.add(guideMode, centerPanel, font, false);

    // ---------------------------------------------------------------------
    // Template type
    // ---------------------------------------------------------------------

    templateTypeLabel = new JLabel();
    templateTypeLabel.setHorizontalAlignment(SwingConstants.LEFT);
    templateTypeLabel.setText(aTextManager
        .getString("label.enroll_mode"));
    gbc = GridBagPanel.makegbc(0, row, 1, 1);
    gbc.fill = GridBagConstraints.NONE;
    centerPanel.gbl.setConstraints(templateTypeLabel, gbc);
    UiHelper.add(templateTypeLabel, centerPanel, font, true);

    templateType = new JComboBox<String>(TEMPLATE_TYPE);
    templateType.setFont(font);
    templateType.setForeground(Color.black);
    gbc = GridBagPanel.makegbc(1, row++, 1, 1);
    gbc.weightx = 100.;
    gbc.fill = GridBagConstraints.NONE;
    centerPanel.gbl.setConstraints(templateType, gbc);
    UiHelper.add(templateType, centerPanel, font, false);

    // ---------------------------------------------------------------------
    // Spacer
    // ---------------------------------------------------------------------

    jlb = new JLabel();
    jlb.setHorizontalAlignment(SwingConstants.CENTER);
    jlb.setText(" ");
    gbc = GridBagPanel.makegbc(0, row++, 2, 1);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    centerPanel.gbl.setConstraints(jlb, gbc);
    UiHelper.add(jlb, centerPanel, font, false);

    // ---------------------------------------------------------------------
    // Controller tree
    // ---------------------------------------------------------------------

    final PSTree pst = new PSTree();

    psJTree = new PSJTree(
        new DefaultTreeModel(pst.getRoot()), aTextManager, pst);
    // Single selection means valueChanged sees at most one path, which is the head unit that OK
    // acts on.
    psJTree.getSelectionModel()
        .setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    psJTree.setEditable(false);
    psJTree.setShowsRootHandles(true);
    psJTree.addTreeSelectionListener(new MyTreeSelectionListener());
    psJTree.addMouseListener(new MyMouseAdapter());

    controllerTreeScrollPane = new JScrollPane(psJTree,
        ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    gbc = GridBagPanel.makegbc(0, row++, 2, 1);
    gbc.weightx = 100.;
    // The tree gets weighty 100 and fill BOTH, so it grows with the dialog when the dialog is
    // resized.
    gbc.weighty = 100.;
    gbc.fill = GridBagConstraints.BOTH;
    centerPanel.gbl.setConstraints(controllerTreeScrollPane, gbc);
    UiHelper.add(controllerTreeScrollPane, centerPanel,
        font, false);

    // ---------------------------------------------------------------------
    // Spacer
    // ---------------------------------------------------------------------

    jlb = new JLabel();
    jlb.setHorizontalAlignment(SwingConstants.CENTER);
    jlb.setText(" ");
    gbc = GridBagPanel.makegbc(0, row++, 2, 1);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    centerPanel.gbl.setConstraints(jlb, gbc);
    UiHelper.add(jlb, centerPanel, font, true);

    // ---------------------------------------------------------------------
    // Progress messages
    // ---------------------------------------------------------------------

    progressLabel = new JLabel();
    progressLabel.setHorizontalAlignment(SwingConstants.CENTER);
    progressLabel.setText(aTextManager
        .getString("label.select_headunit"));
    gbc = GridBagPanel.makegbc(0, row++, 2, 1);
    gbc.weightx = 100.;
    gbc.weighty = 0.;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    centerPanel.gbl.setConstraints(progressLabel, gbc);
    UiHelper.add(progressLabel, centerPanel, font, true);

    jlb = new JLabel();
    jlb.setHorizontalAlignment(SwingConstants.CENTER);
    jlb.setText(" ");
    gbc = GridBagPanel.makegbc(0, row++, 2, 1);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    centerPanel.gbl.setConstraints(jlb, gbc);
    UiHelper.add(jlb, centerPanel, font, true);

    // ---------------------------------------------------------------------
    // Fill Tree
    // ---------------------------------------------------------------------

    final Vector<PSController> cv = IntusPSSetup
        .getMainWindow().getControllerTree().getAllController();
    // Controllers come from the main window's controller tree; those whose fromBcast is true, or
    // that do not support local enroll, get no node.
    if (!cv.isEmpty()) {

      final PSControllerTools psTools = new PSControllerTools();

      for (PSController c : cv) {
        if (c.fromBcast() == true) {
          continue;
        }

        if (!c.supportsLocalEnroll()) {
          continue;
        }

        // the tree is built from copies of the controllers
        PSController c0 = c.myclone();

        ptInsertNode(c0, psJTree
            .getRoot(), true);

        for (PSHeadUnit hu : c0.getHeadUnits()) {
          // Head units for which readInfo returns null, or that are not running, get no node, so
          // only the remaining ones can be picked.
          if (hu.readInfo(psTools, c0, false) == null) {
            continue;
          }

          if (hu.isRunning() != true) {
            continue;
          }

          ptInsertNode(hu, c0, true);
          // Preselects the previously used head unit by selecting the last tree row, relying on
          // the just-inserted node being that row; the selection fires valueChanged, which enables
          // OK.
          if (hu.equals(lastSelectedHeadUnit)) {
            psJTree.setSelectionRow(psJTree.getRowCount() - 1);
          }
        }
      }
    }

    // ---------------------------------------------------------------------
    // done
    // ---------------------------------------------------------------------

    setResizable(true);
    setMinimumSize(new Dimension(300, 500));
    pack();
    // Escape reaches actionPerformed with the root pane as source, which is handled like the
    // cancel button.
    getRootPane().registerKeyboardAction(this,
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
  }

  /**
   * Returns dialogRc as it stands when setVisible(true) returns; propertyChange sets it true only
   * for an uncancelled enrollment whose result state is ENROLL_OK.
   */
  public boolean showDialog(final Component aParent) {
    setLocationRelativeTo(aParent);
    setVisible(true);
    return dialogRc;
  }

  /**
   * Null until the task finishes, and also when the task ended without a final result, for example
   * when a poll returned null.
   */
  public PSControllerTools.EnrollResult getEnrollResult() {
    return (erc);
  }

  /**
   * True after Cancel or Escape with no task running, or after the user confirmed cancelling a
   * running enrollment.
   */
  public boolean getEnrollCancelled() {
    return (enrollCancelled);
  }

  public char getSelectedHand() {
    return selectedHand;
  }

  public char getTemplateType() {
    return (selectedTemplateType);
  }

  public PSHeadUnit getSelectedHeadUnit() {
    return selectedHeadUnit;
  }

  /**
   * Expands row 0 only when aRoot is the tree root and is receiving its first child. For example,
   * the first controller finds zero children and triggers the expand, while the second finds one
   * and does not.
   */
  private void ptInsertNode(final DefaultMutableTreeNode aNode,
      final DefaultMutableTreeNode aRoot,
      final boolean aMaybeVisible) {

    boolean rootExpand = false;
    if (aRoot == psJTree.getRoot()) {
      if (aRoot.getChildCount() == 0) {
        rootExpand = true;
      }
    }

    psJTree.insertNode(aNode, aRoot);
    if (aMaybeVisible == true) {
      ptSetVisible(aNode);
    }

    if (rootExpand == true) {
      psJTree.expandRow(0);
    }
  }

  private void ptSetVisible(final DefaultMutableTreeNode aNode) {
    psJTree.setVisible(aNode, false);
  }

  @Override
  public void actionPerformed(final ActionEvent e) {
    final Object target = e.getSource();

    if (target == okButton) {
      onOk();
    } else if ((target == cancelButton)
        || (target == getRootPane())) {
      onCancel();
    }
  }

  private class MyMouseAdapter extends MouseAdapter {

    @Override
    public void mousePressed(final MouseEvent e) {
      // mousePressed sees a click count of 2 on the second press of a double click; onOk then does
      // nothing unless a head unit is selected.
      if (e.getClickCount() == 2) {
        onOk();
      }
    }
  }

  private class MyTreeSelectionListener implements
      TreeSelectionListener {

    @Override
    public void valueChanged(final TreeSelectionEvent e) {
      Object obj;
      final TreePath path = e.getNewLeadSelectionPath();

      // State is reset first, so selecting a controller node or clearing the selection leaves OK
      // disabled and Enter bound to Cancel.
      selectedHeadUnit = null;
      okButton.setEnabled(false);
      getRootPane().setDefaultButton(cancelButton);

      if (path != null) {
        obj = path.getLastPathComponent();
      } else {
        obj = null;
      }

      if (obj == null) {
        return;
      }

      if (!(obj instanceof PSHeadUnit)) {
        return;
      }

      selectedHeadUnit = (PSHeadUnit) obj;
      okButton.setEnabled(true);
      getRootPane().setDefaultButton(okButton);
    }
  }

  private void onOk() {
    if (selectedHeadUnit == null) {
      return;
    }

    // The incompatibility warning appears only when the selection differs from the last used head
    // unit and is1600PS_II is true; declining it returns before any task exists.
    if (!selectedHeadUnit.equals(lastSelectedHeadUnit)) {
      if (selectedHeadUnit.is1600PS_II()) {
        if (!IntusPSSetup.getMainWindow()
            .showConfirmWarning("msg.template_incompatible")) {
          return;
        }
      }
    }

    synchronized (lockObj) {
      // The null check stops a repeated OK, Enter or double click from starting a second task.
      // Disabling the inputs keeps the combo indexes fixed while the worker and propertyChange
      // read them.
      if (enrollTask == null) {
        enrollTask = new EnrollTask();
        enrollTask.addPropertyChangeListener(this);

        /*
         * Menu und Buttons blockieren
         */

        handSelect.setEnabled(false);
        guideMode.setEnabled(false);
        templateType.setEnabled(false);
        psJTree.setEnabled(false);

        okButton.setEnabled(false);
        // OK is hidden once the task starts, so only Cancel is left to end the dialog.
        okButton.setVisible(false);

        /*
         * Task starten
         */

        enrollTask.execute();
      }
    }
  }

  private void onCancel() {
    synchronized (lockObj) {
      // No task is running, so the dialog closes at once, flagged as cancelled.
      if (enrollTask == null) {
        enrollCancelled = true;
        setVisible(false);
      } else {
        // Set before the modal question because the task may reach DONE while the question is
        // open; propertyChange then leaves the dialog visible.
        enrollCancelMaybe = true;
        if (JOptionPane.showConfirmDialog(this,
            textManager.getString("msg.cancelenroll"),
            textManager.getString("msg.cancelenrolltitle"),
            JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            new ImageIcon(getClass().getResource(
                "/img/question32x32.png"))) == JOptionPane.YES_OPTION) {
          enrollCancelled = true;
          enrollCancelMaybe = false;
          dialogRc = false;

          // enrollTask can be null here if the modal question dispatched the DONE event, and
          // cancel(true) returns false for a finished task; in both cases no later DONE will close
          // the dialog, so it is hidden now. Otherwise the cancelled worker's DONE event closes
          // it.
          if ((enrollTask == null) || !enrollTask.cancel(true)) {
            dialogRc = false;
            setVisible(false);
          }
        } else {
          enrollCancelMaybe = false;
          // The task finished while the question was open and its DONE handler skipped closing, so
          // the dialog closes here.
          if (enrollDone) {
            setVisible(false);
          }
        }
      }
    }
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
    final String propName = evt.getPropertyName();

    if (propName == null) {
      return;
    }
    // Only SwingWorker's "state" property matters; progress and other bound properties are
    // ignored.
    if (!propName.equals("state")) {
      return;
    }

    synchronized (lockObj) {
      if (enrollTask != null) {
        if ((StateValue) evt.getNewValue() == StateValue.DONE) {
          // Hand and template type are read from the combos only now. For example, hand index 1
          // gives PALM_ID_LEFT_HAND and type index 0 gives TEMPLATE_TYPE_UNCOMPRESSED.
          enrollDone = true;

          /*
           * Hand
           */

          selectedHand = handSelect.getSelectedIndex() == 0 ? PSTemplate.PALM_ID_RIGHT_HAND
              : PSTemplate.PALM_ID_LEFT_HAND;

          /*
           * Template type
           */

          selectedTemplateType = templateType
              .getSelectedIndex() == 0 ? PSTemplate.TEMPLATE_TYPE_UNCOMPRESSED : PSTemplate.TEMPLATE_TYPE_COMPRESSED;

          /*
           * Resultat der Operation
           */

          erc = enrollTask.erc;

          /*
           * Aufräumen, falls noch nicht geschehen
           */

          enrollTask.endEnroll();
          // Clearing the task under the lock tells onOk and onCancel that no enrollment is
          // running. The endEnroll call before it does nothing if the connection was already
          // ended.
          enrollTask = null;
        }
      }
    }

    /*
     * Dialog schließen
     */

    if (enrollDone) {
      // Cancelled is checked first, so even an ENROLL_OK result gives false; otherwise the result
      // is true only for a non-null result in state ENROLL_OK, and a timeout, a connect failure or
      // a null result gives false.
      dialogRc = enrollCancelled ? false
          : ((erc != null)
              && (erc.state == PSControllerTools.ENROLL_STATE.ENROLL_OK))
          ? true
          : false;

      // A cancel question is still open; onCancel closes the dialog after the user answers it.
      if (enrollCancelMaybe) {
        return;
      }

      setVisible(false);
    }
  }

  /**
   * One enrollment: doInBackground connects and polls on a worker thread, process shows the
   * published results on the event thread, and done() ends the connection.
   */
  private class EnrollTask extends
      SwingWorker<Void, PSControllerTools.EnrollResult> {

    private final PSControllerTools        psTools    = new PSControllerTools();
    /**
     * Set on the worker thread by startEnroll and cleared under lockObj by endEnroll, which
     * done(), propertyChange and doInBackground may all call.
     */
    private PSControllerTools.EnrollConn enrollConn = null;

    /**
     * Last non-guide result seen by process; it shadows the dialog's erc, which propertyChange
     * fills from this one.
     */
    protected PSControllerTools.EnrollResult erc = null;

    /*
     * Hintergrundprozess für den Enroll-Vorgang
     * 
     * @see javax.swing.SwingWorker#doInBackground()
     */

    @Override
    public Void doInBackground() {
      List<PSControllerTools.EnrollResult> eras;

      // The label is a Swing component, so the worker thread posts the text change to the event
      // thread.
      SwingUtilities.invokeLater(() -> progressLabel.setText(textManager
          .getString("msg.enrollconnecting")));

      // Compressed when the template type index is not 0, and guided when the guide mode index is
      // 0.
      enrollConn = psTools.startEnroll(selectedHeadUnit,
          templateType.getSelectedIndex() != 0,
          guideMode.getSelectedIndex() == 0);

      if (enrollConn == null) {
        // A failed connect is published like any other result, so process shows the failure and
        // stores it as the final result.
        publish(psTools
            .new EnrollResult(
                PSControllerTools.ENROLL_STATE.ENROLL_CONNECT_FAILED));
        return (null);
      }

      // A cancel during the connect found no connection to end, so it is ended here.
      if (isCancelled()) {
        endEnroll();
        return (null);
      }

      // keep polling while only guide messages arrive
      while (true) {
        // Each poll may return several results; a null return ends the loop with no final result,
        // which leaves erc unchanged.
        eras = psTools.enroll(enrollConn);

        if (eras == null) {
          break;
        }

        for (PSControllerTools.EnrollResult era : eras) {
          publish(era);
          // The first result that is not a guide message ends the worker, and any results after it
          // in the same list are not published.
          if (era.state != PSControllerTools.ENROLL_STATE.ENROLL_GUIDE_MSG) {
            return (null);
          }
        }
      }

      return (null);
    }

    /*
     * Posthintergrundprozess
     * 
     * @see javax.swing.SwingWorker#done()
     */

    @Override
    public void done() {
      // Runs on the event thread after doInBackground returns or the task is cancelled, so the
      // connection is ended even when no DONE handling follows.
      endEnroll();
    }

    /*
     * Interprozess-Kommunikation
     * 
     * @see javax.swing.SwingWorker#process(java.util.List)
     */

    @Override
    public void process(
        final List<PSControllerTools.EnrollResult> aEras) {
      MSG_GUID_IDX guid_msg_idx;
      String mText;
      int guid_msg;

      if (aEras == null) {
        return;
      }

      for (PSControllerTools.EnrollResult result : aEras) {
        mText = null;
        guid_msg_idx = MSG_GUID_IDX.NO_GUID;

        switch (result.state) {
        case ENROLL_GUIDE_MSG:
          guid_msg = result.guide_msg;
          // Bit 5 (0x20) is tested before the exact codes. For example, 0x220 maps to GUID_START,
          // while 0x202 matches nothing, keeps NO_GUID and shows msg.no_guid.
          if ((guid_msg & (1 << 5)) == (1 << 5)) {
            guid_msg_idx = MSG_GUID_IDX.GUID_START;
          } else if (guid_msg == 0x200) {
            guid_msg_idx = MSG_GUID_IDX.GUID_200;
          } else if (guid_msg == 0x201) {
            guid_msg_idx = MSG_GUID_IDX.GUID_201;
          } else if (guid_msg == 0x203) {
            guid_msg_idx = MSG_GUID_IDX.GUID_203;
          } else if (guid_msg == 0x204) {
            guid_msg_idx = MSG_GUID_IDX.GUID_204;
          } else if (guid_msg == 0x209) {
            guid_msg_idx = MSG_GUID_IDX.GUID_209;
          } else if (guid_msg == 0x20a) {
            guid_msg_idx = MSG_GUID_IDX.GUID_20A;
          } else if (guid_msg == 0x300) {
            guid_msg_idx = MSG_GUID_IDX.GUID_300;
          }

          // The enum ordinal indexes GUIDE_MSG, so both must list their nine entries in the same
          // order.
          mText = GUIDE_MSG[guid_msg_idx.ordinal()];
          break;

        case ENROLL_OK:
          mText = textManager.getString("msg.enrollok");
          break;

        case ENROLL_TIMEDOUT:
          mText = textManager.getString("msg.enrolltimedout");
          break;

        case ENROLL_CANCELLED:
          mText = textManager
              .getString("msg.enrollcancelled");
          break;

        case ENROLL_CONNECT_FAILED:
          mText = textManager
              .getString("msg.enrollconnectfailed");
          break;

        // Other states leave mText null and the label unchanged, but they still become the final
        // result below.
        default:
        }

        if (mText != null) {
          progressLabel.setText(mText);
        }

        // Guide messages only update the label; any other state is stored as the task's final
        // result, and the last one in the list wins.
        if (result.state != PSControllerTools.ENROLL_STATE.ENROLL_GUIDE_MSG) {
          erc = result;
        }
      }
    }

    /*
     * Operation des anderen Threads beenden
     */

    protected void endEnroll() {
      // Locked so that ends from the event thread and from the worker cannot both end one
      // connection; the second caller finds null and returns.
      synchronized (lockObj) {
        if (enrollConn == null) {
          return;
        }

        psTools.endEnroll(enrollConn);
        enrollConn = null;
      }
    }
  }

  /**
   * Ordinals index GUIDE_MSG: NO_GUID picks the first text, and each GUID_ constant picks the text
   * for the guide code it names.
   */
  private enum MSG_GUID_IDX {
    NO_GUID, GUID_START, GUID_200, GUID_201, GUID_203,
    GUID_204, GUID_209, GUID_20A, GUID_300
  }
}
