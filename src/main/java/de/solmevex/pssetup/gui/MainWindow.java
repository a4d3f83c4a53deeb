/*
 * Builds the main setup window: a toolbar, a tree of controllers with their head units on the
 * left, and a card panel on the right. The card panel shows a start page, an optional database
 * pane, or the editor for the selected controller or head unit. Toolbar buttons, popup items and
 * keys all map to action commands or handler methods that read the single tree selection, ask for
 * files or passwords, and start device work. Long jobs run in one SwingWorker subclass at a time:
 * each publishes WorkerState objects, process() inserts found controllers into the tree, and
 * propertyChange() reacts to the worker's DONE state by closing the progress dialog, reporting the
 * result and re-enabling the GUI. The psWorkerThread field, guarded by lockObj, is what keeps a
 * second worker from starting while one runs.
 */
package de.solmevex.pssetup.gui;

import de.solmevex.pscommon.datatype.MyTreeNode;
import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.datatype.PSControllerInfo;
import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.datatype.PSTree;
import de.solmevex.pscommon.gui.JFileChooserApproveOverwrite;
import de.solmevex.pscommon.gui.MyPanel;
import de.solmevex.pscommon.gui.PSJTree;
import de.solmevex.pscommon.gui.PasswordDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.PSControllerTools;
import de.solmevex.pscommon.tools.PSTool;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.psdb.datatype.PSMasterItem;
import de.solmevex.psdb.datatype.PSProfileItem;
import de.solmevex.psdb.gui.DbPane;
import de.solmevex.psdb.gui.DeployDialog;
import de.solmevex.psdb.gui.MasterPanel;
import de.solmevex.psdb.gui.ProfilePanel;
import de.solmevex.psdb.tools.PSDb;
import de.solmevex.pssetup.IntusPSSetup;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The window registers itself as the PropertyChangeListener of every worker it creates, so each
 * worker's state changes drive the end-of-work handling in propertyChange. The database members
 * (pane, buttons, menu items) are created only in small-enterprise mode; otherwise they stay null
 * and the code that uses them checks for that.
 */
public class MainWindow extends JFrame implements PropertyChangeListener {
    private static final long serialVersionUID = 3334490744716522833L;
    /**
     * Names under which the four cards are registered in cardPanel's CardLayout; showPanel
     * switches cards by these strings, so a new card needs its own key here.
     */
    private static final String STARTPANEL = "StartPanel";
    private static final String DBPANE = "DbPane";
    private static final String PSCONTROLLERPANEL = "PSControllerPanel";
    private static final String PSHEADUNITPANEL = "PSHeadUnitPanel";
    /**
     * A log read from a controller is offered for saving as prefix, serial and extension joined,
     * e.g. serial 1234 gives pslog-1234.txt.
     */
    private static final String PSLOG_BASE = "pslog-";
    private static final String PSLOG_EXT = ".txt";
    /**
     * File name proposed by the settings load and save choosers until one of them has stored a
     * chosen file in fileChooserLastSettings.
     */
    private static final String PSSETTINGS_FILE = "pssettings.xml";
    private final TextManager textManager;
    private StartPanel startPanel;
    private DbPane dbPane;
    private PSControllerPanel psControllerPanel;
    private JScrollPane psControllerScrollPane;
    private PSHeadUnitPanel psHeadUnitPanel;
    private JScrollPane psHeadUnitScrollPane;
    private PSJTree psJTree;
    private JPopupMenu popupMenu;
    private JToolBar toolBar;
    private JPanel cardPanel;
    private JButton searchButton;
    private JButton addButton;
    private JButton loadPersistentButton;
    private JButton savePersistentButton;
    private JButton removeAllButton;
    private JButton ipSetupButton;
    private JButton loadDbButton;
    private JButton closeDbButton;
    private JButton deployDbButton;
    private JMenuItem menuItemSearchController;
    private JMenuItem menuItemAddController;
    private JMenuItem menuItemRemoveAllController;
    private JMenuItem menuItemLoadPersistent;
    private JMenuItem menuItemSavePersistent;
    private JMenuItem menuItemLoadDb;
    private JMenuItem menuItemCloseDb;
    private JMenuItem menuItemDeployDb;
    private JPopupMenu.Separator menuSeparator;
    private JMenuItem menuItemEdit;
    private JMenuItem menuItemRemove;
    private JMenuItem menuItemSaveChanges;
    private JMenuItem menuItemDiscardChanges;
    private JMenuItem menuItemLoadSettings;
    private JMenuItem menuItemSaveSettings;
    private JMenuItem menuItemRemovePSReader;
    private JMenuItem menuItemSetTimePS;
    private JMenuItem menuItemRebootPS;
    private JMenuItem menuItemFWUpdatePS;
    private JMenuItem menuItemReadLog;
    private JMenuItem menuItemReadFile;
    private JMenuItem menuItemReadDb;
    private JMenuItem menuItemIpSetup;
    /**
     * Left side holds the tree scroll pane and right side cardPanel; setMainPanel applies the left
     * component, divider and resize weight again once the window has opened.
     */
    private JSplitPane splitPane;
    private JScrollPane controllerTreeScrollPane;
    /**
     * Last files picked in the choosers, reused as the preselection next time. fileChooserLastFw
     * is set only after a fully successful firmware update, and fileChooserLastDir only after read
     * data other than the database file was written to disk.
     */
    private File fileChooserLastPersistent = null;
    private File fileChooserLastSettings = null;
    private File fileChooserLastFw = null;
    private String fileChooserLastDir = null;
    /**
     * The loaded database file; null means no database is open, which hides close and deploy and
     * makes showStartOrDbPanel choose the start panel.
     */
    private File dbfile = null;

    /**
     * Only these four modifier bits count in the key listener, so other bits that getModifiersEx
     * may report, such as mouse buttons, do not make a key press look modified.
     */
    private final int keyModMask = (KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK |
                                    KeyEvent.META_DOWN_MASK | KeyEvent.ALT_DOWN_MASK);

    /**
     * Builds the complete GUI and makes the frame visible. Closing is left to MyWindowListener, so
     * the exit prompts can cancel it.
     */
    public MainWindow(TextManager textManager) {
        super();
        this.textManager = textManager;
        try {
            // The default button follows focus; this property and the system look and feel are
            // applied on a best-effort basis, and any exception keeps Swing's default look.
            UIManager.put("Button.defaultButtonFollowsFocus", Boolean.TRUE);
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) { }
        // The title key depends on small-enterprise mode; the version text is appended after a
        // single space.
        String title = textManager.getString(IntusPSSetup.isSmallEnterprise() ? "apptitle.psse" : "apptitle.pssetup");
        this.setTitle(title + " " + "12.31.1");
        ImageIcon icon = new ImageIcon(this.getClass().getResource("/img/ps-logo.png"));
        this.setIconImage(icon.getImage());
        System.setProperty("suppressSwingDropSupport", "true");
        this.getContentPane().add(createMainPanel());
        // The frame never closes on its own. windowClosing decides, after the unsaved-data
        // prompts, whether to dispose, and windowClosed then ends the process.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new MyWindowListener());
        this.setMinimumSize(new Dimension(800, 600));
        this.setSize(new Dimension(1500, 1000));
        this.setLocationRelativeTo(null);
        // The start card comes first, and enableGui(true) then sets button states for the still
        // empty tree, e.g. save and remove-all stay disabled.
        this.showPanel(STARTPANEL);
        this.enableGui(true);
        this.setVisible(true);
    }

    public PSJTree getControllerTree() {
        return psJTree;
    }
    public void ptSetVisible(DefaultMutableTreeNode node) {
        psJTree.setVisible(node, true);
    }
    public void ptScroll0x0() {
        psJTree.scroll0x0();
    }
    /**
     * Inserts node under parent and reveals it. When the first child goes under the root, row 0 is
     * expanded afterwards so the root does not stay collapsed. The check must run before the
     * insert, while the root's child count is still 0.
     */
    public void ptInsertNode(DefaultMutableTreeNode node, DefaultMutableTreeNode parent) {
        boolean collapse = (parent == psJTree.getRoot() && parent.getChildCount() == 0);
        psJTree.insertNode(node, parent);
        ptSetVisible(node);
        if (collapse)
            psJTree.expandRow(0);
    }
    public void ptRemoveNode(DefaultMutableTreeNode node) {
        psJTree.removeNode(node);
    }
    /**
     * Button states are refreshed as well, because save, remove-all and deploy depend on the root
     * having children.
     */
    public void ptRemoveAllChildren(DefaultMutableTreeNode node) {
        psJTree.removeAllChildren(node);
        enableButtons(true);
    }
    /**
     * A change on a head unit also fires nodeChanged for its parent controller before the unit
     * itself is notified; any other node is notified alone.
     */
    public void ptNodeChanged(DefaultMutableTreeNode node){
        if (node instanceof PSHeadUnit) {
            TreeNode parent = node.getParent();
            if (parent != null && parent instanceof PSController) {
                psJTree.nodeChanged((PSController) parent);
            }
        }
        psJTree.nodeChanged(node);
    }

    /**
     * Replaces controller with the copy that ct.reload reads from the device and carries the old
     * object's password over, so the next device operation need not prompt again. When reload
     * returns null, the tree scrolls to the top and the start or database card is shown; the old
     * node stays in the tree.
     */
    public void ptUpdateController(PSController controller, PSControllerTools ct) {
        PSController _controller = ct.reload(controller);
        if (_controller != null) {
            _controller.setPw(controller.getPw());
            ptInsertController(_controller);
            ptSetVisible(_controller);
        } else {
            ptScroll0x0();
            showStartOrDbPanel();
        }
    }

    /**
     * Keeps one node per serial: an existing controller with the same serial is removed first,
     * then the new controller goes under the root and each of its head units under it. Workers
     * reach this through process(), which runs on the event thread.
     */
    private void ptInsertController(PSController controller) {
        PSController existing = psJTree.getController(controller.getSerial());
        if (existing != null) {
            ptRemoveNode(existing);
        }
        ptInsertNode(controller, psJTree.getRoot());
        for (PSHeadUnit headUnit : controller.getHeadUnits()) {
            ptInsertNode(headUnit, controller);
        }
    }

    /**
     * Assembles toolbar, tree and card panel into one BorderLayout panel. The database buttons and
     * DbPane exist only in small-enterprise mode; otherwise their fields are set to null, which
     * enableButtons, showPopup and the database methods check.
     */
    private JPanel createMainPanel() {
        JPanel result = new JPanel();
        result.setLayout(new BorderLayout());

        // One listener serves every button and menu item and dispatches on the action command
        // string set on each component, so a new control needs a matching branch in
        // MyActionListener.
        MyActionListener myActionListener = new MyActionListener();
        toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setAlignmentX((float) 0.5);
        toolBar.setAlignmentY((float) 0.5);
        result.add(toolBar, BorderLayout.NORTH);

        searchButton = new JButton(textManager.getString("toolbar.search"), new ImageIcon(this.getClass().getResource("/img/search32x32.png")));
        searchButton.setToolTipText(textManager.getString("toolbar.searchcontroller"));
        searchButton.setActionCommand("searchcontroller");
        searchButton.addActionListener(myActionListener);
        searchButton.setAlignmentX((float) 0.5);
        searchButton.setAlignmentY((float) 0.5);
        toolBar.add(searchButton);
        toolBar.addSeparator();

        addButton = new JButton(textManager.getString("toolbar.add"), new ImageIcon(this.getClass().getResource("/img/add32x32.png")));
        addButton.setToolTipText(textManager.getString("toolbar.addcontroller"));
        addButton.setActionCommand("addcontroller");
        addButton.addActionListener(myActionListener);
        addButton.setAlignmentX((float) 0.5);
        addButton.setAlignmentY((float) 0.5);
        toolBar.add(addButton);
        toolBar.addSeparator();

        loadPersistentButton = new JButton(textManager.getString("toolbar.load"), new ImageIcon(this.getClass().getResource("/img/load32x32.png")));
        loadPersistentButton.setToolTipText(textManager.getString("toolbar.loadpersistent"));
        loadPersistentButton.setActionCommand("loadpersistent");
        loadPersistentButton.addActionListener(myActionListener);
        loadPersistentButton.setAlignmentX((float) 0.5);
        loadPersistentButton.setAlignmentY((float) 0.5);
        toolBar.add(loadPersistentButton);
        toolBar.addSeparator();

        savePersistentButton = new JButton(textManager.getString("toolbar.save"), new ImageIcon(this.getClass().getResource("/img/save32x32.png")));
        savePersistentButton.setToolTipText(textManager.getString("toolbar.savepersistent"));
        savePersistentButton.setActionCommand("savepersistent");
        savePersistentButton.addActionListener(myActionListener);
        savePersistentButton.setAlignmentX((float) 0.5);
        savePersistentButton.setAlignmentY((float) 0.5);
        toolBar.add(savePersistentButton);
        toolBar.addSeparator();

        removeAllButton = new JButton(textManager.getString("toolbar.removeall"), new ImageIcon(this.getClass().getResource("/img/removeall32x32.png")));
        removeAllButton.setToolTipText(textManager.getString("toolbar.removeallcontroller"));
        removeAllButton.setActionCommand("removeallcontroller");
        removeAllButton.addActionListener(myActionListener);
        removeAllButton.setAlignmentX((float) 0.5);
        removeAllButton.setAlignmentY((float) 0.5);
        toolBar.add(removeAllButton);
        toolBar.addSeparator();

        ipSetupButton = new JButton(textManager.getString("toolbar.ipsetup"), new ImageIcon(this.getClass().getResource("/img/ipsetup32x32.png")));
        ipSetupButton.setToolTipText(textManager.getString("toolbar.ipsetupcontroller"));
        ipSetupButton.setActionCommand("ipsetup");
        ipSetupButton.addActionListener(myActionListener);
        ipSetupButton.setAlignmentX((float) 0.5);
        ipSetupButton.setAlignmentY((float) 0.5);
        toolBar.add(ipSetupButton);
        toolBar.addSeparator();

        if (IntusPSSetup.isSmallEnterprise()) {
            loadDbButton = new JButton(textManager.getString("toolbar.loaddb"), new ImageIcon(this.getClass().getResource("/img/data32x32.png")));
            loadDbButton.setToolTipText(textManager.getString("toolbar.loaddb"));
            loadDbButton.setActionCommand("loaddb");
            loadDbButton.addActionListener(myActionListener);
            loadDbButton.setAlignmentX((float) 0.5);
            loadDbButton.setAlignmentY((float) 0.5);
            toolBar.add(loadDbButton);
            toolBar.addSeparator();

            closeDbButton = new JButton(textManager.getString("toolbar.closedb"), new ImageIcon(this.getClass().getResource("/img/remove32x32.png")));
            closeDbButton.setToolTipText(textManager.getString("toolbar.closedb"));
            closeDbButton.setActionCommand("closedb");
            closeDbButton.addActionListener(myActionListener);
            closeDbButton.setAlignmentX((float) 0.5);
            closeDbButton.setAlignmentY((float) 0.5);
            toolBar.add(closeDbButton);
            toolBar.addSeparator();

            deployDbButton = new JButton(textManager.getString("toolbar.deploydb"), new ImageIcon(this.getClass().getResource("/img/load32x32.png")));
            deployDbButton.setToolTipText(textManager.getString("toolbar.deploydb"));
            deployDbButton.setActionCommand("deploydb");
            deployDbButton.addActionListener(myActionListener);
            deployDbButton.setAlignmentX((float) 0.5);
            deployDbButton.setAlignmentY((float) 0.5);
            toolBar.add(deployDbButton);
        } else {
            loadDbButton = null;
            closeDbButton = null;
            deployDbButton = null;
        }

        // The tree model is built on the PSTree root, and PSJTree keeps a reference to the PSTree.
        // Single selection is required because every handler reads only getSelectionPath().
        PSTree psTree = new PSTree();
        psJTree = new PSJTree(new DefaultTreeModel(psTree.getRoot()), textManager, psTree);
        psJTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        psJTree.setEditable(false);
        psJTree.setShowsRootHandles(true);
        psJTree.addMouseListener(new MyMouseListener());
        psJTree.addTreeSelectionListener(new MyTreeSelectionListener());
        controllerTreeScrollPane = new JScrollPane(psJTree, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // CardLayout shows one card at a time; getCurrentPanel relies on this by taking the first
        // visible card that holds a MyPanel.
        cardPanel = new JPanel(new CardLayout());

        startPanel = new StartPanel();
        cardPanel.add(startPanel, STARTPANEL);

        // The database pane gets a 15-point font and is given a master panel and a profile panel
        // that both call back into this window.
        if (IntusPSSetup.isSmallEnterprise()) {
            dbPane = new DbPane(textManager, this);
            Font font = (new JLabel()).getFont().deriveFont(15f);
            UiHelper.set(dbPane, font, false);
            MasterPanel masterPanel = new MasterPanel(textManager, this, dbPane);
            dbPane.addMasterPanel(masterPanel);
            ProfilePanel profilePanel = new ProfilePanel(textManager, this, dbPane);
            dbPane.addProfilePanel(profilePanel);
            cardPanel.add(dbPane, DBPANE);
        } else {
            dbPane = null;
        }

        // Both editor panels sit inside scroll panes, so getCurrentPanel must look through the
        // viewport to find them.
        psHeadUnitPanel = new PSHeadUnitPanel(textManager, this);
        psHeadUnitScrollPane = new JScrollPane(psHeadUnitPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        cardPanel.add(psHeadUnitScrollPane, PSHEADUNITPANEL);
        psControllerPanel = new PSControllerPanel(textManager, this);
        psControllerScrollPane = new JScrollPane(psControllerPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        cardPanel.add(psControllerScrollPane, PSCONTROLLERPANEL);
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, controllerTreeScrollPane, cardPanel);
        result.add(splitPane, BorderLayout.CENTER);
        // pack runs before the popup and key listener are set up. addGlobalKeyListener then walks
        // the component tree as it exists now, so components added later get no key listener.
        this.pack();
        popupMenu = getPopupMenu(myActionListener);
        addGlobalKeyListener(result, new MyKeyListener());
        return result;
    }

    /**
     * Creates every popup entry once; showPopup later only toggles their visibility, and for read
     * log its enabled state, to fit the selected node. Entries share the toolbar's action commands
     * where the action is the same, except IP setup: the popup uses ipsetupcontroller, which
     * passes the selected controller's serial, while the toolbar's ipsetup passes none.
     */
    private JPopupMenu getPopupMenu(MyActionListener myActionListener) {
        JPopupMenu result = new JPopupMenu();
        menuItemSearchController = new JMenuItem(textManager.getString("menu.searchcontroller"), new ImageIcon(this.getClass().getResource("/img/search16x16.png")));
        menuItemSearchController.setActionCommand("searchcontroller");
        menuItemSearchController.addActionListener(myActionListener);
        result.add(menuItemSearchController);
        menuItemAddController = new JMenuItem(textManager.getString("menu.addcontroller"), new ImageIcon(this.getClass().getResource("/img/add16x16.png")));
        menuItemAddController.setActionCommand("addcontroller");
        menuItemAddController.addActionListener(myActionListener);
        result.add(menuItemAddController);
        menuItemLoadPersistent = new JMenuItem(textManager.getString("menu.loadpersistent"), new ImageIcon(this.getClass().getResource("/img/load16x16.png")));
        menuItemLoadPersistent.setActionCommand("loadpersistent");
        menuItemLoadPersistent.addActionListener(myActionListener);
        result.add(menuItemLoadPersistent);
        menuItemSavePersistent = new JMenuItem(textManager.getString("menu.savepersistent"), new ImageIcon(this.getClass().getResource("/img/save16x16.png")));
        menuItemSavePersistent.setActionCommand("savepersistent");
        menuItemSavePersistent.addActionListener(myActionListener);
        result.add(menuItemSavePersistent);
        menuItemRemoveAllController = new JMenuItem(textManager.getString("menu.removeallcontroller"), new ImageIcon(this.getClass().getResource("/img/removeall16x16.png")));
        menuItemRemoveAllController.setActionCommand("removeallcontroller");
        menuItemRemoveAllController.addActionListener(myActionListener);
        result.add(menuItemRemoveAllController);
        menuItemEdit = new JMenuItem(textManager.getString("menu.edit"), new ImageIcon(this.getClass().getResource("/img/edit16x16.png")));
        menuItemEdit.setActionCommand("edit");
        menuItemEdit.addActionListener(myActionListener);
        result.add(menuItemEdit);
        menuItemRemove = new JMenuItem(textManager.getString("menu.remove"), new ImageIcon(this.getClass().getResource("/img/remove16x16.png")));
        menuItemRemove.setActionCommand("remove");
        menuItemRemove.addActionListener(myActionListener);
        result.add(menuItemRemove);
        menuItemSaveChanges = new JMenuItem(textManager.getString("menu.savechanges"), new ImageIcon(this.getClass().getResource("/img/download16x16.png")));
        menuItemSaveChanges.setActionCommand("savechanges");
        menuItemSaveChanges.addActionListener(myActionListener);
        result.add(menuItemSaveChanges);
        menuItemDiscardChanges = new JMenuItem(textManager.getString("menu.discardchanges"), new ImageIcon(this.getClass().getResource("/img/discardchanges16x16.png")));
        menuItemDiscardChanges.setActionCommand("discardchanges");
        menuItemDiscardChanges.addActionListener(myActionListener);
        result.add(menuItemDiscardChanges);
        menuItemLoadSettings = new JMenuItem(textManager.getString("menu.loadsettings"), new ImageIcon(this.getClass().getResource("/img/load16x16.png")));
        menuItemLoadSettings.setActionCommand("loadsettings");
        menuItemLoadSettings.addActionListener(myActionListener);
        result.add(menuItemLoadSettings);
        menuItemSaveSettings = new JMenuItem(textManager.getString("menu.savesettings"), new ImageIcon(this.getClass().getResource("/img/save16x16.png")));
        menuItemSaveSettings.setActionCommand("savesettings");
        menuItemSaveSettings.addActionListener(myActionListener);
        result.add(menuItemSaveSettings);
        menuItemRemovePSReader = new JMenuItem(textManager.getString("menu.removepsreader"), new ImageIcon(this.getClass().getResource("/img/remove16x16.png")));
        menuItemRemovePSReader.setActionCommand("removepsreader");
        menuItemRemovePSReader.addActionListener(myActionListener);
        result.add(menuItemRemovePSReader);

        if (IntusPSSetup.isSmallEnterprise()) {
            menuItemLoadDb = new JMenuItem(textManager.getString("menu.loaddb"), new ImageIcon(this.getClass().getResource("/img/data16x16.png")));
            menuItemLoadDb.setActionCommand("loaddb");
            menuItemLoadDb.addActionListener(myActionListener);
            result.add(menuItemLoadDb);
            menuItemCloseDb = new JMenuItem(textManager.getString("menu.closedb"), new ImageIcon(this.getClass().getResource("/img/remove16x16.png")));
            menuItemCloseDb.setActionCommand("closedb");
            menuItemCloseDb.addActionListener(myActionListener);
            result.add(menuItemCloseDb);
            menuItemDeployDb = new JMenuItem(textManager.getString("menu.deploydb"), new ImageIcon(this.getClass().getResource("/img/load16x16.png")));
            menuItemDeployDb.setActionCommand("deploydb");
            menuItemDeployDb.addActionListener(myActionListener);
            result.add(menuItemDeployDb);
        } else {
            menuItemLoadDb = null;
            menuItemCloseDb = null;
            menuItemDeployDb = null;
        }

        menuSeparator = new JPopupMenu.Separator();
        result.add(menuSeparator);
        menuItemSetTimePS = new JMenuItem(textManager.getString("menu.settime"), new ImageIcon(this.getClass().getResource("/img/settime16x16.png")));
        menuItemSetTimePS.setActionCommand("settime");
        menuItemSetTimePS.addActionListener(myActionListener);
        result.add(menuItemSetTimePS);
        menuItemRebootPS = new JMenuItem(textManager.getString("menu.rebootps"), new ImageIcon(this.getClass().getResource("/img/reset16x16.png")));
        menuItemRebootPS.setActionCommand("reboot");
        menuItemRebootPS.addActionListener(myActionListener);
        result.add(menuItemRebootPS);
        menuItemFWUpdatePS = new JMenuItem(textManager.getString("menu.fwupdateps"), new ImageIcon(this.getClass().getResource("/img/fwupdate16x16.png")));
        menuItemFWUpdatePS.setActionCommand("fwupdate");
        menuItemFWUpdatePS.addActionListener(myActionListener);
        result.add(menuItemFWUpdatePS);
        menuItemReadLog = new JMenuItem(textManager.getString("menu.readlog"), new ImageIcon(this.getClass().getResource("/img/save16x16.png")));
        menuItemReadLog.setActionCommand("readlog");
        menuItemReadLog.addActionListener(myActionListener);
        result.add(menuItemReadLog);
        menuItemReadFile = new JMenuItem(textManager.getString("menu.readfile"), new ImageIcon(this.getClass().getResource("/img/save16x16.png")));
        menuItemReadFile.setActionCommand("readfile");
        menuItemReadFile.addActionListener(myActionListener);
        result.add(menuItemReadFile);
        // menuItemReadDb is assigned only here, so outside small-enterprise mode it keeps its
        // default null and showPopup skips it.
        if (IntusPSSetup.isSmallEnterprise()) {
            menuItemReadDb = new JMenuItem(textManager.getString("menu.readdb"), new ImageIcon(this.getClass().getResource("/img/save16x16.png")));
            menuItemReadDb.setActionCommand("readdb");
            menuItemReadDb.addActionListener(myActionListener);
            result.add(menuItemReadDb);
        }
        menuItemIpSetup = new JMenuItem(textManager.getString("menu.ipsetup"), new ImageIcon(this.getClass().getResource("/img/ipsetup16x16.png")));
        menuItemIpSetup.setActionCommand("ipsetupcontroller");
        menuItemIpSetup.addActionListener(myActionListener);
        result.add(menuItemIpSetup);
        return result;
    }

    /**
     * Adds the listener to the component and, recursively, to every child of each container, so
     * key events arrive wherever focus sits inside the panel. Exceptions from addKeyListener are
     * ignored so one component cannot stop the walk.
     */
    private void addGlobalKeyListener(Component myComponent, KeyListener keylistener) {
        try {
            myComponent.addKeyListener(keylistener);
        } catch(Exception e) { }
        if (myComponent instanceof Container) {
            Component [] components = ((Container) myComponent).getComponents();
            for (Component component : components)
                addGlobalKeyListener(component, keylistener);
        }
    }

    /**
     * Shows the popup at x, y in tree coordinates for the selected node. Nothing appears when the
     * selection is empty or the tree is disabled, as it is while a worker runs. A controller or
     * head unit hides the list-level entries and shows the rest by broadcast origin and edit
     * state; the root shows the list-level entries; any other object gets no menu.
     */
    private void showPopup(int x, int y) {
        if (psJTree.isSelectionEmpty())
            return;
        Object obj = psJTree.getSelectionPath().getLastPathComponent();
        if (obj == null)
            return;
        if (!psJTree.isEnabled())
            return;
        if (obj instanceof MyTreeNode) {
            MyTreeNode node = (MyTreeNode) obj;
            PSController controller = node.getController();
            psJTree.setVisible(node, true);
            menuItemSearchController.setVisible(false);
            menuItemAddController.setVisible(false);
            menuItemRemoveAllController.setVisible(false);
            menuItemLoadPersistent.setVisible(false);
            menuItemSavePersistent.setVisible(false);
            if (menuItemLoadDb != null)
                menuItemLoadDb.setVisible(false);
            if (menuItemCloseDb != null)
                menuItemCloseDb.setVisible(false);
            if (menuItemDeployDb != null)
                menuItemDeployDb.setVisible(false);
            // A controller found by broadcast offers only removal and IP setup, and only when the
            // controller node itself is selected; for one of its head units every entry stays
            // hidden.
            if (controller.fromBcast()) {
                menuItemEdit.setVisible(false);
                menuItemSaveChanges.setVisible(false);
                menuItemDiscardChanges.setVisible(false);
                menuItemLoadSettings.setVisible(false);
                menuItemSaveSettings.setVisible(false);
                menuItemRemovePSReader.setVisible(false);
                menuItemRemove.setVisible(node instanceof PSController);
                menuSeparator.setVisible(node instanceof PSController);
                menuItemSetTimePS.setVisible(false);
                menuItemRebootPS.setVisible(false);
                menuItemFWUpdatePS.setVisible(false);
                menuItemReadLog.setVisible(false);
                menuItemReadFile.setVisible(false);
                if (menuItemReadDb != null)
                    menuItemReadDb.setVisible(false);
                menuItemIpSetup.setVisible(node instanceof PSController);
            } else {
                PSController psController = node.getController();
                // isPS: the controller node itself is selected and is not in edit mode. Device
                // operations such as reboot or firmware update appear only then. Edit appears
                // while no node in the tree is being edited; save, discard and the settings
                // entries appear only for a node in edit mode.
                boolean isPS = (node instanceof PSController) && !(node.isEditing());
                menuItemEdit.setVisible(!psJTree.isNodeEditing());
                menuItemSaveChanges.setVisible(node.isEditing());
                menuItemDiscardChanges.setVisible(node.isEditing());
                menuItemLoadSettings.setVisible((node instanceof PSHeadUnit) && node.isEditing());
                menuItemSaveSettings.setVisible((node instanceof PSHeadUnit) && node.isEditing());
                // Reader removal also needs a head unit in edit mode on a controller whose
                // supportsReaderRemove is true.
                menuItemRemovePSReader.setVisible((node instanceof PSHeadUnit) && node.isEditing() && controller.supportsReaderRemove());
                menuItemRemove.setVisible(isPS);
                menuSeparator.setVisible(isPS);
                menuItemSetTimePS.setVisible(isPS);
                menuItemRebootPS.setVisible(isPS);
                menuItemFWUpdatePS.setVisible(isPS);
                menuItemReadLog.setVisible(isPS);
                // Read log stays visible but is greyed out when the controller has logging
                // switched off.
                if (isPS)
                    menuItemReadLog.setEnabled(controller != null && controller.isLoggingEnabled());
                menuItemReadFile.setVisible(isPS);
                if (menuItemReadDb != null) {
                    // Reading the database file is offered only for a controller that reports
                    // small-enterprise mode.
                    boolean dbReadable = isPS && psController != null && psController.isSmallEnterprise();
                    menuItemReadDb.setVisible(dbReadable);
                }
                menuItemIpSetup.setVisible(false);
            }
            popupMenu.show(psJTree, x, y);
        } else if (obj.equals(psJTree.getRoot())) {
            if (psJTree.isNodeEditing())
                return;
            boolean enableRemove = (psJTree.getChildCount() != 0);
            menuItemSearchController.setVisible(true);
            menuItemAddController.setVisible(true);
            menuItemRemoveAllController.setVisible(enableRemove);
            menuItemLoadPersistent.setVisible(true);
            menuItemSavePersistent.setVisible(enableRemove);
            menuItemLoadSettings.setVisible(false);
            menuItemSaveSettings.setVisible(false);
            menuItemRemovePSReader.setVisible(false);
            menuItemEdit.setVisible(false);
            menuItemRemove.setVisible(false);
            if (menuItemLoadDb != null)
                menuItemLoadDb.setVisible(true);
            if (menuItemCloseDb != null)
                menuItemCloseDb.setVisible(dbfile != null);
            if (menuItemDeployDb != null) {
                boolean enable = enableRemove && (dbfile != null);
                menuItemDeployDb.setVisible(enable);
            }
            menuSeparator.setVisible(false);
            menuItemDiscardChanges.setVisible(false);
            menuItemSaveChanges.setVisible(false);
            menuItemSetTimePS.setVisible(false);
            menuItemRebootPS.setVisible(false);
            menuItemFWUpdatePS.setVisible(false);
            menuItemReadLog.setVisible(false);
            menuItemReadFile.setVisible(false);
            if (menuItemReadDb != null)
                menuItemReadDb.setVisible(false);
            menuItemIpSetup.setVisible(false);
            popupMenu.show(psJTree, x, y);
        }
    }

    /**
     * Default database path: ps.db inside the directory returned by PSTool.getPSDir, e.g.
     * <psdir>/ps.db.
     */
    private String getDbFile() {
        return PSTool.getPSDir() + File.separator + "ps.db";
    }

    /**
     * Only the file name, without its directory; null while no database is loaded.
     */
    public String getDbName() {
        return (dbfile == null) ? null : dbfile.getName();
    }

    /**
     * Asks for a database file and loads it; a cancelled chooser changes nothing.
     */
    public void loadDb() {
        if (dbPane == null)
            return;
        File file = getDatabase();
        if (file != null)
            loadDb(file);
    }

    /**
     * Closes the database only when one is loaded and the database pane reports read-only, the
     * state showExitDialog treats as unmodified; otherwise nothing happens. dbfile is cleared
     * first because showStartOrDbPanel and the root repaint both read it.
     */
    private void closeDb() {
        if (dbPane == null)
            return;
        if (dbfile == null || !dbPane.isReadOnly())
            return;
        dbfile = null;
        psJTree.setSelectionRow(0);
        showStartOrDbPanel();
        ptNodeChanged(psJTree.getRoot());
        enableGui(true);
    }

    /**
     * A null argument reloads the current dbfile. A non-null file becomes dbfile once it has been
     * read; a file that cannot be read is reported and leaves dbfile as it was. open receives
     * whether the file already exists.
     */
    public void loadDb(File f) {
        if (dbPane == null)
            return;
        if (f == null)
            f = dbfile;
        if (f == null)
            return;
        PSDb db = new PSDb();
        try {
            db.open(f.exists(), f);
            // Both tables are read before dbfile changes, so a read failure leaves the previous
            // file and the pane's data in place.
            TreeMap<Long, PSMasterItem> masterData = db.readMasterData();
            TreeMap<Long, PSProfileItem> profileData = db.readProfileData();
            dbfile = f;
            dbPane.setData(masterData, profileData);
            dbPane.setLastUpdate(db.readLastUpdate());
            // Row 0 is the root; selecting and expanding it keeps the tree consistent with the
            // database card shown next.
            psJTree.setSelectionRow(0);
            psJTree.expandRow(0);
            ptNodeChanged(psJTree.getRoot());
            showPanel(DBPANE);
            dbPane.setSelectedIndex(0);
            dbPane.setGuiVisible();
            enableGui(true);
        } catch (ParseException pe) {
            pe.printStackTrace();
            showError("msg.readfilefailed");
        } catch (Exception e) {
            e.printStackTrace();
            showError("msg.readfilefailed");
        } finally {
            db.close();
        }
    }

    /**
     * Writes master and profile data to a file the user picks, starting from the current dbfile,
     * and returns true only after a successful write. With no database loaded or a cancelled
     * chooser it returns false. A name without a dot gets .db appended, e.g. mydata becomes
     * mydata.db. An existing file is deleted and then opened with false, the same flag loadDb
     * passes for a file that does not exist. Exceptions are printed and yield false.
     */
    public boolean saveDb(TreeMap<Long, PSMasterItem> masterData, TreeMap<Long, PSProfileItem> profileData) {
        boolean saved = false;
        if (dbPane == null)
            return saved;
        if (dbfile != null) {
            DbFileFilter dbFilter = new DbFileFilter();
            JFileChooserApproveOverwrite fileChooser = new JFileChooserApproveOverwrite(textManager, PSTool.getPSDir());
            fileChooser.setFileFilter(dbFilter);
            fileChooser.setMultiSelectionEnabled(false);
            fileChooser.setInitialFile(dbfile);
            int returnVal = fileChooser.showSaveDialog(this);
            if (returnVal == JFileChooserApproveOverwrite.APPROVE_OPTION) {
               File file = fileChooser.getSelectedFile();
               String name = file.getName();
                if (name.lastIndexOf(".") == -1)
                    file = new File(file.getParent(), name + "." + dbFilter.toString());
                PSDb db = new PSDb();
                try {
                    if (file.exists() && file.isFile())
                        file.delete();
                    db.open(false, file);
                    db.savePsDb(masterData, profileData);
                    // dbfile follows the saved file, so saving under a new name switches the
                    // loaded database to that file.
                    dbfile = file;
                    dbPane.setLastUpdate(db.readLastUpdate());
                    saved = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.close();
                }
            }
        }
        return saved;
    }

    /**
     * Deploy needs a loaded database and hands the dialog the file, not the data in memory.
     */
    private void deployDb() {
        if (dbfile != null) {
            DeployDialog deployDialog = new DeployDialog(this, textManager, dbfile);
            deployDialog.showDialog(this);
        }
    }

    /**
     * Broadcast search; the progress dialog becomes visible inside the worker once doInBackground
     * starts.
     */
    private void searchPS() {
        JDialog dialog = createProgressDialog(this, "msg.searchps", "msg.searchingpstext", JOptionPane.INFORMATION_MESSAGE, "/img/info32x32.png");
        PSControllerTools ct = new PSControllerTools();
        PSWorkerThread wt = new SearchThread(this, ct, dialog);
        startWorker(wt);
    }

    /**
     * Asks before clearing the list; nothing happens while a controller is edited or when the tree
     * is empty. Selecting the root first moves the selection off the nodes about to be removed.
     */
    private void removeAllController() {
        if (psJTree.isNodeEditing())
            return;
        if (psJTree.getChildCount() == 0)
            return;
        int result = JOptionPane.showConfirmDialog(this,
                                                   textManager.getString("msg.removeallcontroller"),
                                                   textManager.getString("msg.removealltitle"),
                                                   JOptionPane.YES_NO_OPTION,
                                                   JOptionPane.QUESTION_MESSAGE,
                                                   new ImageIcon(this.getClass().getResource("/img/question32x32.png")));
        if (result == JOptionPane.YES_OPTION)  {
            psJTree.setSelectionRow(0);
            ptRemoveAllChildren(psJTree.getRoot());
            showStartOrDbPanel();
        }
    }

    /**
     * Reads a saved controller list and looks for its entries in the background. A null list from
     * loadPersistentControllerList starts no search; the chosen file is remembered either way.
     */
    private void loadPersistent() {
        XmlFileFilter xmlFilter = new XmlFileFilter();
        JFileChooser filechooser = new JFileChooser(PSTool.getPSDir());
        if (fileChooserLastPersistent != null)
            filechooser.setSelectedFile(fileChooserLastPersistent);
        filechooser.setFileFilter(xmlFilter);
        filechooser.setMultiSelectionEnabled(false);
        if (filechooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = filechooser.getSelectedFile();
            fileChooserLastPersistent = file;
            PSControllerTools ct = new PSControllerTools();
            Vector<PSControllerInfo> v = ct.loadPersistentControllerList(file);

            if (v != null) {
                JDialog dialog = createProgressDialog(this, "msg.searchps", "msg.searchingpstext", JOptionPane.INFORMATION_MESSAGE, "/img/info32x32.png");
                PSWorkerThread wt = new SearchByAddrListThread(this, ct, dialog, v);
                startWorker(wt);
            }
        }
    }

    /**
     * Returns true when there is nothing to save, so the exit path treats an empty tree as saved.
     * Otherwise returns true only after the user approved a file; a name without a dot gets .xml
     * appended, e.g. list becomes list.xml.
     */
    private boolean savePersistent() {
        if (psJTree.getChildCount() == 0)
            return true;
        boolean saved = false;
        XmlFileFilter xmlFilter = new XmlFileFilter();
        JFileChooserApproveOverwrite filechooser = new JFileChooserApproveOverwrite(textManager, PSTool.getPSDir());
        filechooser.setFileFilter(xmlFilter);
        filechooser.setMultiSelectionEnabled(false);
        if (fileChooserLastPersistent != null)
            filechooser.setSelectedFile(fileChooserLastPersistent);
        int returnVal = filechooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            PSControllerTools ct = new PSControllerTools();
            Vector<PSController> v = psJTree.getAllController();
            File file = filechooser.getSelectedFile();
            String name = file.getName();
            if (name.lastIndexOf(".") == -1)
                file = new File(file.getParent(), name + "." + xmlFilter.toString());
            fileChooserLastPersistent = file;
            ct.savePersistentControllerList(v, file);
            saved = true;
        }
        return saved;
    }

    /**
     * Preselects the loaded database, or the default ps.db path when none is loaded; returns null
     * when the chooser is cancelled.
     */
    private File getDatabase() {
        File result = null;
        DbFileFilter dbFilter = new DbFileFilter();
        JFileChooser filechooser = new JFileChooser(PSTool.getPSDir());
        if (dbfile != null)
            filechooser.setSelectedFile(dbfile);
        else
            filechooser.setSelectedFile(new File(getDbFile()));
        filechooser.setFileFilter(dbFilter);
        filechooser.setMultiSelectionEnabled(false);
        if (filechooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            result = filechooser.getSelectedFile();
        }
        return result;
    }

    private void addPS() {
        AddControllerDialog dialog = new AddControllerDialog(this, textManager);
        if (dialog.showDialog(this)) {
            try {
                InetAddress[] iaddr = InetAddress.getAllByName(dialog.getAddr());
                Vector<String> v = new Vector<String>();
                for (InetAddress myInetAddr : iaddr) {
                    if (myInetAddr instanceof Inet4Address || myInetAddr instanceof Inet6Address) {
                        String [] s = myInetAddr.toString().split("/");
                        if (s != null && s.length >= 2)
                            v.add(s[1]);
                    }
                }
                if (v.isEmpty()) {
                    showError("msg.searchpsfailed");
                    return;
                }
                ptScroll0x0();
                JDialog progressDialog = createProgressDialog(this, "msg.searchps", "msg.searchingpstext", JOptionPane.INFORMATION_MESSAGE, "/img/info32x32.png");
                PSControllerTools ct = new PSControllerTools();
                PSWorkerThread psWorkerThread = new SearchByAddrThread(this, ct, progressDialog, v);
                startWorker(psWorkerThread);
            } catch (UnknownHostException e) {
                System.err.println("got exception " + e.getClass().getName() + " (" + e.getMessage() + ")");
                showError("msg.searchpsfailed");
            }
        }
    }

    /**
     * Puts the selected controller, or a head unit's controller, into edit mode and opens the
     * matching editor. A controller not yet editing has its info read first; if the device reports
     * a changed controller, the node is replaced through ptUpdateController and editing does not
     * start. Otherwise a password is requested and the configuration read. A controller already in
     * edit mode skips these steps and only switches the editor.
     */
    public void editPS() {
        if (psJTree.isSelectionEmpty())
            return;
        Object obj = psJTree.getSelectionPath().getLastPathComponent();
        if (!(obj instanceof MyTreeNode))
            return;
        PSController controller = ((MyTreeNode) obj).getController();
        if (!controller.isEditing()) {
            PSControllerTools ct = new PSControllerTools();
            Vector<String> info = controller.readInfo(ct, false);
            if (info != null && ct.controllerChanged(controller, info)) {
                ptUpdateController(controller, ct);
                return;
            }
            if (!getPW(this, ct, controller, "msg.readpsconfigfailed", true, null))
                return;
            // The finally block clears the password when the read fails or throws; after a
            // successful read the password stays on the controller while it is edited, and
            // WriteThread clears it after writing.
            boolean isEditing = false;
            try {
                isEditing = ct.readControllerConfig(controller);
                if (!isEditing)
                    showError("msg.readpsconfigfailed");
            } finally {
                if (!isEditing)
                    controller.clearPw();
            }
            if (!isEditing)
                return;
        }
        if (obj instanceof PSController) {
            PSController myController = (PSController) obj;
            // Toolbar buttons are disabled while editing, so list-level actions wait until save or
            // discard calls enableGui(true) again.
            enableButtons(false);
            showPanel(PSCONTROLLERPANEL);
            // The head unit panel drops its unit when a controller node is edited, so it holds no
            // stale reference.
            psHeadUnitPanel.clearRef();
            psControllerPanel.setController(myController);
            psControllerPanel.edit();
            psJTree.repaint();
        } else if (obj instanceof PSHeadUnit) {
            PSHeadUnit myHeadUnit = (PSHeadUnit) obj;
            enableButtons(false);
            showPanel(PSHEADUNITPANEL);
            // For a head unit both panels enter edit mode: the controller panel with the unit's
            // controller and the head unit panel with the unit.
            psControllerPanel.setController(myHeadUnit.getController());
            psControllerPanel.edit();
            psHeadUnitPanel.setHeadUnit(myHeadUnit);
            psHeadUnitPanel.edit();
            psJTree.repaint();
        }
        psJTree.requestFocusInWindow();
    }

    /**
     * Writes the edited controller back to the device. Nothing happens without a selection or when
     * the controller is not in edit mode. Input is verified with messages first; after
     * confirmation the panel data goes into the model, controller.save() runs, the panel leaves
     * edit mode, and WriteThread then writes, resets and polls the device in the background.
     */
    public void savePS() {
        if (psJTree.isSelectionEmpty())
            return;
        Object obj = psJTree.getSelectionPath().getLastPathComponent();
        if (!(obj instanceof MyTreeNode))
            return;
        PSController controller = ((MyTreeNode) obj).getController();
        if (!controller.isEditing())
            return;
        MyPanel panel = getCurrentPanel();
        if (panel != null)
            if (!panel.verifyInput(true)) // input must be verified b4 controller.save()
                return;
        int result = JOptionPane.showConfirmDialog(this,
                                                   textManager.getString("msg.savechanges"),
                                                   textManager.getString("msg.savechangestitle"),
                                                   JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                                                   new ImageIcon(this.getClass().getResource("/img/question32x32.png")));
        if (result == JOptionPane.YES_OPTION) {
            if (panel != null)
                panel.exchangeData(true, false); // dont exit edit mode for verify
            controller.save();
            if (panel != null)
                panel.exchangeData(false, true); // exit edit mode after save
            JDialog dialog = createProgressDialog(this, "msg.writeps", "msg.writingpstext", JOptionPane.INFORMATION_MESSAGE, "/img/info32x32.png");
            PSControllerTools ct = new PSControllerTools();
            PSWorkerThread wt = new WriteThread(this, ct, dialog, controller);
            startWorker(wt);
        }
    }

    /**
     * Leaves edit mode and reloads the controller from the device through ptUpdateController,
     * which replaces the node by serial; enableGui(true) restores the buttons that editPS
     * disabled.
     */
    public void discardChanges() {
        if (psJTree.isSelectionEmpty())
            return;
        Object obj = psJTree.getSelectionPath().getLastPathComponent();
        if (!(obj instanceof MyTreeNode))
            return;
        PSController controller = ((MyTreeNode) obj).getController();
        if (!controller.isEditing())
            return;
        int result = JOptionPane.showConfirmDialog(this,
                                                   textManager.getString("msg.discardchanges"),
                                                   textManager.getString("msg.discardchangestitle"),
                                                   JOptionPane.YES_NO_OPTION,
                                                   JOptionPane.QUESTION_MESSAGE,
                                                   new ImageIcon(this.getClass().getResource("/img/question32x32.png")));
        if (result == JOptionPane.YES_OPTION) {
            controller.setEditing(false);
            PSControllerTools ct = new PSControllerTools();
            ptUpdateController(controller, ct);
            enableGui(true);
        }
    }

    /**
     * Sets the controller's clock synchronously on the event thread, so no progress dialog
     * appears. The finally block clears the password on every path, including a cancelled prompt.
     * The current panel's update(false) and update(true) calls surround the result message.
     */
    public void setTimePS() {
        if (psJTree.isSelectionEmpty())
            return;
        Object obj = psJTree.getSelectionPath().getLastPathComponent();
        if (!(obj instanceof MyTreeNode))
            return;
        PSController controller = ((MyTreeNode) obj).getController();

        MyPanel panel = getCurrentPanel();
        PSControllerTools ct = new PSControllerTools();
        boolean result = false;
        try {
            if (!getPW(this, ct, controller, "msg.settimefailed", true, null))
                return;
            result = ct.setTime(controller);
        } finally {
            controller.clearPw();
        }
        if (panel != null)
            panel.update(false);
        if (result)
            showInfo("msg.settimesuccess");
        else
            showError("msg.settimefailed");
        if (panel != null)
            panel.update(true);
    }

    /**
     * Sends the reboot synchronously; only when it succeeds does a RebootThread wait in the
     * background for the controller to answer again. The password is cleared as soon as the
     * command returns, whatever the result.
     */
    public void rebootPS() {
        if (psJTree.isSelectionEmpty())
            return;
        Object obj = psJTree.getSelectionPath().getLastPathComponent();
        if (!(obj instanceof MyTreeNode))
            return;
        PSController controller = ((MyTreeNode) obj).getController();

        PSControllerTools ct = new PSControllerTools();
        boolean result = false;
        try {
            if (!getPW(this, ct, controller, "msg.rebootpsfailed", true, null))
                return;
            result = ct.reboot(controller);
        } finally {
            controller.clearPw();
        }

        if (result) {
            JDialog dialog = createProgressDialog(this, "msg.rebootps", "msg.rebootpstext", JOptionPane.INFORMATION_MESSAGE, "/img/info32x32.png");
            PSWorkerThread wt = new RebootThread(this, ct, dialog, controller);
            startWorker(wt);
        } else {
            showError("msg.rebootpsfailed");
        }
    }

    /**
     * Removes the controller of the selected node, also when a head unit is selected, after
     * confirmation. A controller in edit mode is not removed this way.
     */
    public void removePS() {
        if (psJTree.isSelectionEmpty())
            return;
        Object obj = psJTree.getSelectionPath().getLastPathComponent();
        if (!(obj instanceof MyTreeNode))
            return;
        PSController controller = ((MyTreeNode) obj).getController();
        if (controller.isEditing())
            return;
        int result = JOptionPane.showConfirmDialog(this,
                                                   textManager.getString("msg.removepscontroller"),
                                                   textManager.getString("msg.removetitle"),
                                                   JOptionPane.YES_NO_OPTION,
                                                   JOptionPane.QUESTION_MESSAGE,
                                                   new ImageIcon(this.getClass().getResource("/img/question32x32.png")));
        if (result == JOptionPane.YES_OPTION) {
            ptRemoveNode(controller);
            showStartOrDbPanel();
        }
    }

    /**
     * Loads head unit settings from an XML file into the unit being edited.
     * ct.getControllerSettingsMask reports which sections the file holds, the user picks a subset
     * in PSSettingsDialog, and a returned mask of 0 cancels. Panel fields go into the model before
     * loading so on-screen edits outside the chosen sections survive; they come back into the
     * panel only if loading succeeded.
     */
    public void loadSettings() {
        if (psJTree.isSelectionEmpty())
            return;
        Object obj = psJTree.getSelectionPath().getLastPathComponent();
        if (!(obj instanceof PSHeadUnit))
            return;
        MyPanel panel = getCurrentPanel();
        PSHeadUnit node = (PSHeadUnit) obj;
        if (node.isEditing()) {
            PSController controller = node.getController();
            XmlFileFilter xmlFilter = new XmlFileFilter();
            JFileChooser filechooser = new JFileChooser(PSTool.getPSDir());
            filechooser.setFileFilter(xmlFilter);
            filechooser.setMultiSelectionEnabled(false);
            if (fileChooserLastSettings != null)
                filechooser.setSelectedFile(fileChooserLastSettings);
            else
                filechooser.setSelectedFile(new File(PSSETTINGS_FILE));
            if (filechooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                File f = filechooser.getSelectedFile();
                fileChooserLastSettings = f;
                PSControllerTools ct = new PSControllerTools();
                int mask = ct.getControllerSettingsMask(f);
                PSSettingsDialog psSettingsDialog = new PSSettingsDialog(controller, this, textManager, mask, true);
                int selectedMask = psSettingsDialog.showDialog(this);
                if (selectedMask == 0)
                    return;
                if (panel != null)
                    panel.exchangeData(true, false);  // dont exit edit mode for verify
                boolean dataLoaded = ct.loadControllerSettings(node, f, selectedMask);
                if (dataLoaded) {
                    if (panel != null)
                        panel.exchangeData(false, false);
                }
            }
        }
    }

    /**
     * Saves chosen sections of the head unit's settings as XML. Input must verify first; the user
     * picks sections from the full mask, where 0 cancels, and then a file, whose name gets .xml
     * appended if it has no dot. Panel fields are copied into the model right before writing so
     * the file matches what the editor shows.
     */
    public void saveSettings() {
        if (psJTree.isSelectionEmpty())
            return;
        Object obj = psJTree.getSelectionPath().getLastPathComponent();
        if (!(obj instanceof PSHeadUnit))
            return;
        MyPanel panel = getCurrentPanel();
        PSHeadUnit node = (PSHeadUnit) obj;
        if (node.isEditing()) {
            PSController controller = node.getController();
            if (panel != null)
                if (!panel.verifyInput(true))
                    return;
            PSSettingsDialog psSettingsDialog = new PSSettingsDialog(controller, this, textManager, PSSettingsDialog.ALL_MASK, false);
            int selectedMask = psSettingsDialog.showDialog(this);
            if (selectedMask == 0)
                return;
            XmlFileFilter xmlFilter = new XmlFileFilter();
            JFileChooserApproveOverwrite filechooser = new JFileChooserApproveOverwrite(textManager, PSTool.getPSDir());
            filechooser.setFileFilter(xmlFilter);
            filechooser.setMultiSelectionEnabled(false);
            if (fileChooserLastSettings != null)
                filechooser.setSelectedFile(fileChooserLastSettings);
            else
                filechooser.setSelectedFile(new File(PSSETTINGS_FILE));
            if (filechooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                PSControllerTools ct = new PSControllerTools();
                File file = filechooser.getSelectedFile();
                String name = file.getName();
                if (name.lastIndexOf(".") == -1)
                    file = new File(file.getParent(), name + "." + xmlFilter.toString());
                fileChooserLastSettings = file;
                if (panel != null)
                    panel.exchangeData(true, false);
                ct.saveControllerSettings(node, file, selectedMask);
            }
        }
    }

    /**
     * Removes a head unit from a controller in edit mode after confirmation. When exactly one unit
     * remains it becomes reader 1, e.g. removing reader 1 of two turns the former reader 2 into
     * reader 1. Only the model and the tree change here; nothing is sent to the device.
     */
    public void removePSReader() {
        if (psJTree.isSelectionEmpty())
            return;
        Object obj = psJTree.getSelectionPath().getLastPathComponent();
        if (!(obj instanceof PSHeadUnit))
            return;
        PSHeadUnit node = (PSHeadUnit) obj;
        if (!node.isEditing())
            return;
        int result = JOptionPane.showConfirmDialog(this,
                                                   textManager.getString("msg.removepsreader"),
                                                   textManager.getString("msg.removetitle"),
                                                   JOptionPane.YES_NO_OPTION,
                                                   JOptionPane.QUESTION_MESSAGE,
                                                   new ImageIcon(this.getClass().getResource("/img/question32x32.png")));
        if (result == JOptionPane.YES_OPTION) {
            PSController controller = node.getController();
            controller.removeHeadUnit(node);
            if (controller.getHeadUnitNum() == 1) {
                controller.getHeadUnits().get(0).setReaderNo(1);
            }
            ptRemoveNode(node);
        }
    }

    /**
     * Checks the firmware file name against the controller before updating. The name must be
     * <prefix>-<version>.zip. A two-part version such as fw-1.2.zip carries no architecture and is
     * accepted only when the controller is not x64; a three-part one such as fw-1.2.<arch>.zip
     * must end in the controller's architecture string. Older firmware is refused, then the
     * password is checked and FwUpdateThread runs the update.
     */
    public void fwUpdatePS() {
        if (psJTree.isSelectionEmpty())
            return;
        Object obj = psJTree.getSelectionPath().getLastPathComponent();
        if (!(obj instanceof MyTreeNode))
            return;
        PSController controller = ((MyTreeNode) obj).getController();
        ZipFileFilter zipFilter = new ZipFileFilter(controller.getArchitectureString());
        JFileChooser filechooser = new JFileChooser();
        filechooser.setFileFilter(zipFilter);
        filechooser.setMultiSelectionEnabled(false);
        if (fileChooserLastFw != null)
            filechooser.setSelectedFile(fileChooserLastFw);
        if (filechooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File fwFile = filechooser.getSelectedFile();
            if (!fwFile.isFile())
                return;
            // Splitting at the last dot: fw-1.2.zip gives fw-1.2 and zip; a missing dot or any
            // other extension is rejected.
            String nameAndExt[] = fwFile.getName().split(ZipFileFilter.SPLIT_DOT_LASTOF);
            if (nameAndExt.length != 2 || !nameAndExt[1].equals(ZipFileFilter.EXTENSION)) {
                showError("msg.invalid_firmware");
                return;
            }
            // split [tt-]a.b[.c]
            String prefixAndVersion[] = nameAndExt[0].split(ZipFileFilter.SPLIT_DASH_LASTOF);
            if (prefixAndVersion.length != 2) {
                showError("msg.invalid_firmware");
                return;
            }
            // Counts the dot-separated parts of the version: 1.2 gives 2, 1.2.<arch> gives 3; any
            // other count is rejected below.
            int nbits = prefixAndVersion[1].split(ZipFileFilter.SPLIT_DOT).length;
            String fwVersion;
            if (nbits == 2) { // x32, but we want x64
                if (controller.isX64()) {
                    showError("msg.architecture_different");
                    return;
                }
                fwVersion = prefixAndVersion[1];
            } else if (nbits == 3) {
                String [] versionAndArch = prefixAndVersion[1].split(ZipFileFilter.SPLIT_DOT_LASTOF);
                if (versionAndArch.length != 2) {
                    showError("msg.invalid_firmware");
                    return;
                }
                fwVersion = versionAndArch[0];
                if (!versionAndArch[1].equals(zipFilter.architecture)) {
                    showError("msg.architecture_different");
                    return;
                }
            } else {
                showError("msg.invalid_firmware");
                return;
            }
            // Versions compare as numbers from getBinVersion; an equal version passes, so the
            // installed firmware can be applied again.
            long fwBinVersion = PSController.getBinVersion(fwVersion);
            long psBinVersion = controller.getBinVersion();
            if (fwBinVersion < psBinVersion) {
                showError("msg.no_firmware_downgrade");
                return;
            }
            PSControllerTools ct = new PSControllerTools();
            if (!getPW(this, ct, controller, "msg.fwupdatepsfailed", true, null))
                return;
            JDialog dialog = createProgressDialog(this, "msg.fwupdateps", "msg.fwupdatepstext", JOptionPane.INFORMATION_MESSAGE, "/img/info32x32.png");
            PSWorkerThread wt = new FwUpdateThread(this, ct, dialog, controller, fwFile);
            startWorker(wt);
        }
    }

    /**
     * The log is read from a fixed device path; propertyChange checks for the same string to
     * propose pslog-<serial>.txt as the save name.
     */
    public void readLogfilePS() {
        final String filename = "ps://./pslog";
        readFilePS(filename);
    }

    /**
     * ps.db serves as the device-side name and as the marker that makes readFilePS ask for the
     * database password and propertyChange offer the local database path.
     */
    public void readDbFile() {
        final String dbFile = "ps.db";
        readFilePS(dbFile);
    }

    public void readFilePS() {
        readFilePS(null);
    }

    /**
     * Shared by the log, database and free-name reads. With null the name comes from
     * ReadFileDialog, and a cancelled or empty entry aborts. ReadThread fetches the bytes, and
     * propertyChange writes them to disk afterwards.
     */
    private void readFilePS(String filename) {
        if (psJTree.isSelectionEmpty())
            return;
        Object obj = psJTree.getSelectionPath().getLastPathComponent();
        if (!(obj instanceof MyTreeNode))
            return;
        PSController controller = ((MyTreeNode) obj).getController();
        if (filename == null) {
            filename = getPSFilename();
            if (filename == null || filename.isEmpty())
                return;
        }
        // the db file is read with the database password
        boolean logged = !(filename.equals("ps.db"));
        PSControllerTools ct = new PSControllerTools();
        if (!getPW(this, ct, controller, "msg.readfilefailed", logged, null))
            return;

        JDialog dialog = createProgressDialog(this, "msg.readfile", "msg.readfiletext", JOptionPane.INFORMATION_MESSAGE, "/img/info32x32.png");
        PSWorkerThread wt = new ReadThread(this, ct, dialog, controller, filename);
        startWorker(wt);
    }

    /**
     * Passes the selected node's controller serial to the IP dialog, or null when nothing or the
     * root is selected.
     */
    public void ipSetupPS() {
        String ps_serial = null;
        if (!psJTree.isSelectionEmpty()) {
            Object obj = psJTree.getSelectionPath().getLastPathComponent();
            if ((obj instanceof MyTreeNode))
                ps_serial = ((MyTreeNode) obj).getController().getSerial();
        }
        ipSetupPS(ps_serial);
    }

    /**
     * The password from the dialog is hashed at once and its char array cleared in finally, so
     * only the hash goes to IpSetupThread, which clears it after use. The serial entered in the
     * dialog replaces the one passed in.
     */
    private void ipSetupPS(String ps_serial) {
        IpSetupDialog ipSetupDialog = new IpSetupDialog(this, textManager, ps_serial);
        if (ipSetupDialog.showDialog(this)) {

            char[] tmppw = null;
            byte[] new_hash = null;

            try {
                tmppw = ipSetupDialog.getPW();
                new_hash = PSControllerTools.getHash(tmppw);
            } finally {
                PSTool.arrayclear(tmppw);
            }

            ps_serial = ipSetupDialog.getSerialNo();
            String new_ipaddr = ipSetupDialog.getIpv4Addr();
            String new_netmask = ipSetupDialog.getIpv4Netmask();
            String new_gw = ipSetupDialog.getIpv4Gateway();

            JDialog dialog = createProgressDialog(this, "msg.confps", "msg.confpstext", JOptionPane.INFORMATION_MESSAGE, "/img/info32x32.png");

            PSControllerTools ct = new PSControllerTools();
            PSWorkerThread wt = new IpSetupThread(this, ct, dialog, ps_serial, new_hash, new_ipaddr, new_netmask, new_gw);

            startWorker(wt);
        }

    }

    public void showTextError(String msg) {
        JOptionPane.showMessageDialog(this,
                                      msg,
                                      textManager.getString("msg.errtitle"),
                                      JOptionPane.ERROR_MESSAGE,
                                      new ImageIcon(this.getClass().getResource("/img/error32x32.png")));
    }

    /**
     * errorDetail is appended right after the translated text with no separator; null adds
     * nothing.
     */
    public void showError(String key, String errorDetail) {
        String msg = textManager.getString(key);
        msg += (errorDetail == null) ? "" : errorDetail;
        showTextError(msg);
    }

    public void showError(String key) {
        showTextError(textManager.getString(key));
    }

    public void showTextWarning(String msg) {
        JOptionPane.showMessageDialog(this,
                                      msg,
                                      textManager.getString("msg.warningtitle"),
                                      JOptionPane.WARNING_MESSAGE,
                                      new ImageIcon(this.getClass().getResource("/img/warning32x32.png")));
    }

    public void showWarning(String key) {
        showTextWarning(textManager.getString(key));
    }

    /**
     * OK_CANCEL dialog: OK returns 0, the same value as YES_OPTION, so OK gives true, while Cancel
     * or closing the dialog gives false.
     */
    public boolean showConfirmWarning(String key) {
        int result = JOptionPane.showConfirmDialog(this,
                                                   textManager.getString(key),
                                                   textManager.getString("msg.warningtitle"),
                                                   JOptionPane.OK_CANCEL_OPTION,
                                                   JOptionPane.WARNING_MESSAGE,
                                                   new ImageIcon(this.getClass().getResource("/img/warning32x32.png")));
        if (result == JOptionPane.YES_OPTION)
            return true;
        else
            return false;
    }

    public void showTextInfo(String msg) {
        JOptionPane.showMessageDialog(this,
                                      msg,
                                      textManager.getString("msg.informationtitle"),
                                      JOptionPane.INFORMATION_MESSAGE,
                                      new ImageIcon(this.getClass().getResource("/img/info32x32.png")));
    }

    public void showInfo(String key) {
        showTextInfo(textManager.getString(key));
    }

    /**
     * Returns true when exit may go on. A modified database (pane not read-only) and a controller
     * in edit mode each need a Yes; a No to the first question skips the second.
     */
    private boolean showExitDialog() {
        boolean exitDialog = true;
        if (dbPane != null && !dbPane.isReadOnly()) {
            exitDialog = JOptionPane.showConfirmDialog(this,
                                                       textManager.getString("msg.dbmodified"),
                                                       textManager.getString("msg.warningtitle"),
                                                       JOptionPane.YES_NO_OPTION,
                                                       JOptionPane.QUESTION_MESSAGE,
                                                       new ImageIcon(this.getClass().getResource("/img/question32x32.png"))) == JOptionPane.YES_OPTION;
        }
        if (exitDialog && psJTree.isNodeEditing()) {
            exitDialog = JOptionPane.showConfirmDialog(this,
                                                       textManager.getString("msg.controllermodified"),
                                                       textManager.getString("msg.warningtitle"),
                                                       JOptionPane.YES_NO_OPTION,
                                                       JOptionPane.QUESTION_MESSAGE,
                                                       new ImageIcon(this.getClass().getResource("/img/question32x32.png"))) == JOptionPane.YES_OPTION;
        }
        return exitDialog;
    }

    /**
     * Offers to save the controller list on exit; an empty tree or a No returns true. After a Yes,
     * savePersistent decides, so cancelling its chooser also cancels the exit.
     */
    private boolean showPersistentDialog() {
        boolean savePersistent = true;
        if (psJTree.getChildCount() != 0
                && JOptionPane.showConfirmDialog(this,
                                                 textManager.getString("msg.savepersistentcontrollerlist"),
                                                 textManager.getString("msg.informationtitle"),
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.QUESTION_MESSAGE,
                                                 new ImageIcon(this.getClass().getResource("/img/question32x32.png"))) == JOptionPane.YES_OPTION) {
            savePersistent = savePersistent();
        }
        return savePersistent;
    }

    /**
     * Runs once the window is open: divider at 20% of the width and a thin divider. Resize weight
     * 1.0 gives all extra width from later resizing to the left, tree side.
     */
    private void setMainPanel() {
        splitPane.setLeftComponent(controllerTreeScrollPane);
        splitPane.setDividerLocation(0.2);
        splitPane.setDividerSize(3);
        splitPane.setResizeWeight(1.0);
        psJTree.requestFocusInWindow();
        psJTree.setSelectionRow(0);
    }

    /**
     * The database card is shown only when a database is loaded and no worker runs; otherwise the
     * start card. While a worker runs the start card is therefore shown.
     */
    private void showStartOrDbPanel() {
        boolean showDbPanel = (dbPane != null && dbfile != null && psWorkerThread == null);
        if (showDbPanel) {
            showPanel(DBPANE);
            dbPane.setGuiVisible();
        } else {
            showPanel(STARTPANEL);
        }
    }

    /**
     * Before switching cards, the visible editor pushes its fields back with exchangeData(true,
     * true), so leaving a panel stores its data and ends its edit mode.
     */
    private void showPanel(String key) {
        if (key == null)
            return;
        MyPanel currentPanel = getCurrentPanel();
        if (currentPanel != null) {
            currentPanel.exchangeData(true, true);
        }
        CardLayout cl = (CardLayout) (cardPanel.getLayout());
        cl.show(cardPanel, key);
    }

    /**
     * Finds the visible card: a MyPanel placed directly in cardPanel, or a MyPanel inside a
     * visible scroll pane's viewport; null when the visible card holds no MyPanel.
     */
    private MyPanel getCurrentPanel() {
        Component [] components = cardPanel.getComponents();
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof MyPanel && components[i].isVisible())
                return (MyPanel) components[i];
            if (components[i] instanceof JScrollPane && components[i].isVisible()) {
                JViewport vport = ((JScrollPane)(components[i])).getViewport();
                Component view = vport.getView();
                if (view instanceof MyPanel && view.isVisible())
                   return (MyPanel)view;
            }
        }
        return null;
    }

    /**
     * false while a worker runs: buttons and tree are disabled and the current panel hides its
     * toolbars; true restores them and returns focus to the tree.
     */
    public void enableGui(boolean p) {
        toolBar.setEnabled(p);
        enableButtons(p);
        psJTree.setEnabled(p);
        if (p)
            psJTree.requestFocusInWindow();
        MyPanel currentPanel = getCurrentPanel();
        if (currentPanel != null)
            currentPanel.setToolbarsVisible(p);
    }

    /**
     * Actions that need controllers are enabled only when the root has children, e.g. an empty
     * tree leaves save and remove-all disabled even with p true; deploy also needs a loaded
     * database.
     */
    private void enableButtons(boolean p) {
        boolean isControllerRemovable = (psJTree.getChildCount() != 0);
        searchButton.setEnabled(p);
        addButton.setEnabled(p);
        loadPersistentButton.setEnabled(p);
        savePersistentButton.setEnabled(p && isControllerRemovable);
        removeAllButton.setEnabled(p && isControllerRemovable);
        ipSetupButton.setEnabled(p);
        if (loadDbButton != null)
            loadDbButton.setEnabled(p);
        if (closeDbButton != null) {
            boolean enable = p && (dbfile != null);
            closeDbButton.setEnabled(enable);
        }
        if (deployDbButton != null) {
            boolean enable = p && isControllerRemovable && (dbfile != null);
            deployDbButton.setEnabled(enable);
        }
    }

    /**
     * Makes sure the controller holds an accepted password and returns true only when access is
     * granted. A pw argument is used only if the controller supportsSec; otherwise any stored
     * password is dropped. The loop prompts while no password is set, and cancelling returns
     * false. Without security the entered password is accepted unchecked. PERMISSION_DENIED clears
     * it, shows errorMsg if given and prompts again; OK grants; null or any other code returns
     * false. The entered char array is cleared in finally.
     */
    public static boolean getPW(Window frame, PSControllerTools ct, PSController controller, String errorMsg, boolean logged, byte[] pw) {
        boolean isAllowed = false;
        char []tmppw = null;
        try {
            if (pw != null && controller.supportsSec())
                controller.setPw(pw);
            else
                controller.clearPw();
            while (true) {
                if (controller.getPw() == null) {
                    // logged chooses the prompt title: the normal password, or the database
                    // password used for the ps.db read.
                    String titleTag = logged ? "password.enterpw" : "password.enterdbpw";
                    PasswordDialog reqPasswordDialog = new PasswordDialog(frame, IntusPSSetup.getTextManager(), titleTag);
                    if (!reqPasswordDialog.showDialog(frame)) {
                        break;
                    }
                    tmppw = reqPasswordDialog.getPW();
                    controller.setPw(tmppw);
                    if (!controller.supportsSec()) {
                        isAllowed = true;
                        break;
                    }
                }
                PSControllerTools.CID_RC ret = ct.isAllowed(controller, logged);
                if (ret == null)
                    break;
                boolean bailout = true;
                switch (ret) {
                    case OK:
                        isAllowed = true;
                        break;
                    case PERMISSION_DENIED:
                        controller.clearPw();
                        PSTool.arrayclear(tmppw);
                        tmppw = null;
                        if (errorMsg != null)
                            IntusPSSetup.getMainWindow().showError(errorMsg);
                        bailout = false;
                        break;
                    default:
                        break;
                }
                if (bailout)
                    break;
            }
        } finally {
            PSTool.arrayclear(tmppw);
        }
        return isAllowed;
    }

    private String getPSFilename() {
        String filename = null;
        ReadFileDialog dialog = new ReadFileDialog(this, textManager);
        if (dialog.showDialog(this))
            filename = dialog.getFilename();
        return filename;
    }

    /**
     * lockObj guards psWorkerThread, the one running worker or null. workState holds the last
     * final state that worker published and is read by propertyChange after it finishes.
     */
    private final Object lockObj = new Object();
    private PSWorkerThread psWorkerThread = null;
    private WorkerState workState = null;

    /**
     * Starts the worker only if none is running; a request while one is active is dropped
     * silently. workState is reset so a previous run's result is not reported again. With the root
     * selected, the card is refreshed, and because psWorkerThread is already set it becomes the
     * start card.
     */
    private void startWorker(PSWorkerThread workerThread) {
        synchronized (lockObj) {
            if (psWorkerThread == null) {
                workState = null;
                psWorkerThread = workerThread;
                enableGui(false);
                int[] selectedRows = psJTree.getSelectionRows();
                if (selectedRows != null && selectedRows.length == 1) {
                    if (selectedRows[0] == 0)
                        showStartOrDbPanel();
                }
                psWorkerThread.execute();
            }
        }
    }

    /**
     * Builds a modeless, undecorated dialog with the message and an indeterminate progress bar.
     * The empty options array leaves it without buttons and closing is disabled, so only dispose
     * in propertyChange removes it.
     */
    private JDialog createProgressDialog(Frame frame, String titleName, String msgName, int messageType, String img) {
        Object[] options = {};
        JOptionPane optionPane = new JOptionPane(textManager.getString(msgName),
                                                 messageType,
                                                 JOptionPane.DEFAULT_OPTION,
                                                 new ImageIcon(this.getClass().getResource(img)),
                                                 options);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        optionPane.add(progressBar);
        JDialog dialog = new JDialog(frame, textManager.getString(titleName), false);
        dialog.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        dialog.setContentPane(optionPane);
        dialog.setUndecorated(true);
        dialog.pack();
        return dialog;
    }

    /**
     * Reacts only to the worker's state property. DONE disposes the dialog and frees the worker
     * slot under lockObj; the handling that follows runs on the event thread, where SwingWorker
     * delivers its property changes.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String propName = evt.getPropertyName();
        if (propName == null || !propName.equals("state"))
            return;
        SwingWorker.StateValue newState = (SwingWorker.StateValue)evt.getNewValue();
        synchronized(lockObj) {
            if (psWorkerThread != null && newState == SwingWorker.StateValue.DONE) {
                psWorkerThread.dialog.dispose();
                psWorkerThread = null;
            }
        }
        if (psWorkerThread == null) { // worker has finished
            // A final state with a controller reveals that node; one without scrolls the tree to
            // the top and shows the start or database card.
            if (workState != null) {
                if (workState.controller != null) {
                    ptSetVisible(workState.controller);
                } else {
                    ptScroll0x0();
                    showStartOrDbPanel();
                }
                // Read-file result: the bytes are offered for saving. ps.db goes to the loaded
                // database file or the default path; the log becomes pslog-<serial>.txt; any other
                // device path keeps the part after its last slash, e.g. a/b/c.txt becomes c.txt,
                // placed in the last used directory.
                if (workState.fdata != null) { // readfile
                    File mySaveFile;
                    if ("ps.db".equals(workState.filename)) {
                        mySaveFile = new File((dbfile != null) ? dbfile.getPath() : getDbFile());
                    } else {
                        String mySaveFileName = "ps://./pslog".equals(workState.filename)
                            ? PSLOG_BASE + workState.controller.getSerial() + PSLOG_EXT
                            : workState.filename.substring(workState.filename.lastIndexOf("/") + 1);
                        if (fileChooserLastDir != null)
                            mySaveFile = new File(fileChooserLastDir + File.separatorChar + mySaveFileName);
                        else
                            mySaveFile = new File(mySaveFileName);
                    }
                    JFileChooser c = new JFileChooserApproveOverwrite(textManager);
                    c.setSelectedFile(mySaveFile);
                    c.setMultiSelectionEnabled(false);
                    int rc = c.showSaveDialog(this);
                    if (rc == JFileChooser.APPROVE_OPTION) {
                        try {
                            mySaveFile = c.getSelectedFile();
                            try (FileOutputStream fos = new FileOutputStream(mySaveFile)) {
                                fos.write(workState.fdata);
                            }
                            // Saving the database copy leaves the remembered directory unchanged,
                            // so it stays on the last log or file location.
                            if (!"ps.db".equals(workState.filename))
                                fileChooserLastDir = mySaveFile.getAbsoluteFile().getParent();
                        } catch (IOException e) {
                            workState = new WorkerState(false, "msg.readfilefailed", workState.controller);
                        }
                    } else
                        workState.msg = null;
                }
                // A cancelled save has cleared the message, so nothing is shown. A failed write
                // has replaced it with the read-failure key, shown as an error.
                if (workState.msg != null) {
                    if (workState.workSuccess)
                        showInfo(workState.msg);
                    else
                        showError(workState.msg);
                }
            } else {
                // No final state was published, as after a broadcast search whose SearchThread
                // publishes only in-progress states; the view returns to the top.
                ptScroll0x0();
                showStartOrDbPanel();
            }
            // Runs for every finished worker and pairs with the enableGui(false) in startWorker.
            enableGui(true);
        }
    }

    /**
     * Base for background jobs: doInBackground shows the progress dialog, then runs doIt off the
     * event thread. Subclasses report through publish; process runs on the event thread, inserts
     * each successfully found controller and keeps the last non-progress state for propertyChange.
     * Registering the window as listener in the constructor is what links the DONE state to
     * propertyChange.
     */
    @SuppressWarnings("serial")
    private abstract class PSWorkerThread extends SwingWorker<Void, WorkerState> {
        protected final JDialog dialog;
        protected final MainWindow mw;
        protected final PSControllerTools ct;

        public PSWorkerThread(MainWindow mw, PSControllerTools ct, JDialog dialog) {
            this.mw = mw;
            this.ct = ct;
            this.dialog = dialog;
            this.addPropertyChangeListener(mw);
        }

        @Override
        public Void doInBackground() {
            setDialogVisible();
            doIt();
            return null;
        }
        protected abstract void doIt();

        /**
         * Shows the modeless dialog from the worker thread and repeats every 250 ms until
         * isVisible reports true; an interrupted sleep is ignored and the loop goes on.
         */
        private void setDialogVisible() {
            do {
                try {
                    dialog.setLocationRelativeTo(mw);
                    dialog.setAlwaysOnTop(true);
                    dialog.setVisible(true);
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                }
            } while (!dialog.isVisible());
        }

        @Override
        public void done() {}

        @Override
        public void process(List<WorkerState> ws) {
            for (WorkerState state : ws) {
                if (!state.inProgress)
                    workState = state;
                if (state.workSuccess && state.fdata == null && state.controller != null)
                    ptInsertController(state.controller); // do insert here without SwingUtilites.invokeLater()
            }
        }
    }

    /**
     * Broadcast search. The root is selected in the constructor, on the calling event thread,
     * before execute. Each found controller is published as an in-progress state and no final
     * state follows, so propertyChange shows no message.
     */
    @SuppressWarnings("serial")
    private class SearchThread extends PSWorkerThread {
        public SearchThread(MainWindow mw, PSControllerTools ct, JDialog dialog) {
            super(mw, ct, dialog);
            psJTree.setSelectionRow(0);
        }

        protected void doIt() {
            Vector<PSController> v = ct.search();
            for (PSController controller : v) {
                 publish(new WorkerState(controller));
            }
        }
    }

    @SuppressWarnings("serial")
    private class SearchByAddrListThread extends PSWorkerThread {
        /**
         * Up to two passes: the first uses the stored addresses, the second also adds addresses
         * resolved from each serial's host name. remaining is keyed by serial, so duplicate
         * serials in the loaded list collapse to the last entry.
         */
        private static final int MAX_TRY = 2;
        private final HashMap<String, PSControllerInfo> remaining = new HashMap<String, PSControllerInfo>();

        public SearchByAddrListThread(MainWindow mw, PSControllerTools ct, JDialog dialog, Vector<PSControllerInfo> v) {
            super(mw, ct, dialog);
            Iterator<PSControllerInfo> iter = v.iterator();
            while (iter.hasNext()) {
                PSControllerInfo info = iter.next();
                remaining.put(info.serial, info);
            }
        }

        /**
         * Stops early once every serial has answered. Copies of the remaining entries are
         * searched, so addresses added by resolveHostname do not alter the stored ones. The final
         * state goes out in finally and counts as success only when no serial is left, e.g. 3 of 4
         * found reports failure while the 3 found are already in the tree.
         */
        protected void doIt() {
            boolean result = false;
            try {
                for (int i = 0; i < MAX_TRY && !result; i++) {
                    System.out.println("start searching PS controller");
                    System.out.flush();

                    dumpRemaining(true);

                    Vector<PSControllerInfo> v = new Vector<PSControllerInfo>(remaining.size());
                    Iterator<Map.Entry<String,PSControllerInfo>> iter = remaining.entrySet().iterator();
                    while (iter.hasNext())
                        v.add(new PSControllerInfo(iter.next().getValue()));
                    if (i == 1) { // second try: also resolve the host names
                        for (PSControllerInfo info : v) {
                            resolveHostname(info);
                        }
                    }
                    search(v);
                    result = remaining.isEmpty();
                }
            } finally {
                String msg = result ? "msg.searchpssuccess" : "msg.searchpsfailed";
                publish(new WorkerState(result, msg, null));

                System.out.println("finished searching PS controller");
                System.out.flush();
            }
        }

        /**
         * Resolves a host name made of a fixed prefix and the serial and adds each IPv4 or IPv6
         * literal not already listed; a name that does not resolve is only logged.
         */
        private void resolveHostname(PSControllerInfo info) {
            try {
                InetAddress[] iaddr = InetAddress.getAllByName("intus-" + info.serial);
                for (InetAddress myInetAddr : iaddr) {
                    if (myInetAddr instanceof Inet4Address || myInetAddr instanceof Inet6Address) {
                        String [] s = myInetAddr.toString().split("/");
                        if (s != null && s.length >= 2) {
                            String saddr = s[1];
                            if (!info.addrs.contains(saddr)) { // add additional address
                                info.addrs.add(saddr);
                            }
                        }
                    }
                }
            } catch (UnknownHostException e) {
                System.err.println("got exception " + e.getClass().getName() + " (" + e.getMessage() + ")");
                System.err.flush();
            }
        }

        private void search(Vector<PSControllerInfo> v) {
            if (v.isEmpty())
                return;
            ct.search(v);
            updateRemaining(v);
        }

        /**
         * The search attaches a controller to each entry it reached; each such controller is
         * published for insertion and its serial struck from remaining. The serials still missing
         * are then logged to standard error.
         */
        private void updateRemaining(Vector<PSControllerInfo> v) {
            for (PSControllerInfo info : v) {
                PSController controller = info.getController();
                if (null != controller) {
                    publish(new WorkerState(controller));
                    remaining.remove(controller.getSerial());
                }
            }
            dumpRemaining(false);
        }

        /**
         * true logs the serials about to be searched to standard output; false logs the ones still
         * missing to standard error.
         */
        private void dumpRemaining(boolean isSearching) {
            Iterator<Map.Entry<String,PSControllerInfo>> iter = remaining.entrySet().iterator();
            while (iter.hasNext()) {
               PSControllerInfo info = iter.next().getValue();
               if (isSearching)
                   System.out.println("searching for PS controller " + info.serial);
               else
                   System.err.println("no reply from PS controller " + info.serial);
            }
            System.out.flush();
            System.err.flush();
        }
    }

    @SuppressWarnings("serial")
    private class SearchByAddrThread extends PSWorkerThread {
        private final Vector<String> addr;

        public SearchByAddrThread(MainWindow mw, PSControllerTools ct, JDialog dialog, Vector<String> addr) {
            super(mw, ct, dialog);
            this.addr = addr;
        }

        /**
         * One search over all addresses of one host; success means a controller answered. The
         * message is set in finally as well, so the final state is published even when
         * searchByAddr throws.
         */
        protected void doIt() {
            PSController controller = null;
            boolean result = false;
            String msg;

            try {
                controller = ct.searchByAddr(addr);
                result = controller != null;
                msg = result ? "msg.searchpssuccess" : "msg.searchpsfailed";
            } finally {
                msg = result ? "msg.searchpssuccess" : "msg.searchpsfailed";
                publish(new WorkerState(result, msg, controller));
            }
        }
    }

    /**
     * Sends the new IPv4 configuration to the controller with the given serial using the password
     * hash, then polls the new address. When a controller answers, the hash is handed to it with
     * setPw; the hash array is cleared in finally after publishing.
     */
    @SuppressWarnings("serial")
    private class IpSetupThread extends PSWorkerThread {

        private final String psSerialNo;
        private final byte psPw[];
        private final String ipv4Addr;
        private final String ipv4Netmask;
        private final String ipv4Gateway;

        public IpSetupThread(MainWindow mw, PSControllerTools ct, JDialog dialog, String psSerialNo, byte[] psPw, String ipv4Addr, String ipv4Netmask, String ipv4Gateway) {
            super(mw, ct, dialog);

            this.psSerialNo = psSerialNo;
            this.psPw = psPw;
            this.ipv4Addr = ipv4Addr;
            this.ipv4Netmask = ipv4Netmask;
            this.ipv4Gateway = ipv4Gateway;
        }

        @Override
        protected void doIt() {
            PSController controller = null;
            boolean result = false;
            String msg;

            try {
                result = ct.ipSetup(psSerialNo, psPw, ipv4Addr, ipv4Netmask, ipv4Gateway);
                if (result) {
                    final Vector<String> addrList = new Vector<String>();

                    // The address is normalised with PSController.ipv4Trim before it is polled.
                    addrList.add(PSController.ipv4Trim(ipv4Addr));

                    controller = ct.poll(psSerialNo, addrList, null);
                    // Selection changes belong on the event thread, so the root selection is
                    // queued with invokeLater from this background thread.
                    SwingUtilities.invokeLater(() -> psJTree.setSelectionRow(0));
                    result = controller != null;

                    if (result)
                        controller.setPw(psPw);
                }
            } finally {
                msg = result ? "msg.confpssuccess" : "msg.confpsfailed";
                publish(new WorkerState(result, msg, controller));
                PSTool.arrayclear(psPw);
            }
        }
    }

    /**
     * Message from workers to the event thread. The one-argument form marks a found controller
     * while work goes on; the others are final results with a message key, and the five-argument
     * form also carries the file name and data of a read.
     */
    @SuppressWarnings("unused")
    private class WorkerState {
        protected final boolean inProgress;
        protected final boolean workSuccess;
        /**
         * msg is not final because propertyChange clears it when the user cancels saving read
         * data, and a null msg shows nothing.
         */
        protected String msg = null;
        protected PSController controller = null;
        protected String filename = null;
        protected byte[] fdata = null;

        WorkerState(PSController controller) {
            this.inProgress = true;
            this.workSuccess = true;
            this.controller = controller;
        }
        WorkerState(boolean workSuccess, String msg, PSController controller) {
            this.inProgress = false;
            this.workSuccess = workSuccess;
            this.msg = msg;
            this.controller = controller;
        }

        WorkerState(boolean workSuccess, String msg, PSController controller, String filename, byte[] fdata) {
            this(workSuccess, msg, controller);
            this.filename = filename;
            this.fdata = fdata;
        }
    }

    /**
     * Writes the saved configuration to the device, resets it and polls until it answers; each
     * step runs only if the one before succeeded. The password is cleared whatever the result.
     */
    @SuppressWarnings("serial")
    private class WriteThread extends PSWorkerThread {
        private final PSController myController;
        public WriteThread(MainWindow mw, PSControllerTools ct, JDialog dialog, PSController myController) {
            super(mw, ct, dialog);
            this.myController = myController;
        }

        @Override
        protected void doIt() {
            boolean result = false;
            PSController controller = null;
            String msg;

            try {
                result = ct.save(myController);
                if (result) {
                    result = ct.reset(myController);
                }
                if (result) {
                    controller = ct.poll(myController);
                    result = controller != null;
                }
            } finally {
                msg = result ? "msg.writepssuccess" : "msg.writepsfailed";
                myController.clearPw();
                publish(new WorkerState(result, msg, controller));
            }
        }
    }

    /**
     * Reads one file from the device; null data counts as failure. The controller is published
     * with the data so propertyChange can name a log file after its serial.
     */
    @SuppressWarnings("serial")
    private class ReadThread extends PSWorkerThread {

        private final PSController myController;
        private final String filename;

        public ReadThread(MainWindow mw, PSControllerTools ct, JDialog dialog, PSController myController, String filename) {
            super(mw, ct, dialog);
            this.myController = myController;
            this.filename = filename;
        }

        @Override
        protected void doIt() {
            byte fdata[] = null;
            String msg;
            boolean result = false;

            try {
                fdata = ct.readControllerFile(myController, filename);
                result = fdata != null;
                msg = result ? "msg.readfilesuccess" : "msg.readfilefailed";
            } finally {
                msg = result ? "msg.readfilesuccess" : "msg.readfilefailed";
                myController.clearPw();
                publish(new WorkerState(result, msg, myController, filename, fdata));
            }
        }
    }

    /**
     * Uploads the firmware, reboots, waits PSControllerTools.FWUPDATE_DELAY and polls the
     * controller. Only a fully successful run remembers the file for the next chooser.
     */
    @SuppressWarnings("serial")
    private class FwUpdateThread extends PSWorkerThread {
        private final PSController myController;
        private final File fwFile;
        public FwUpdateThread(MainWindow mw, PSControllerTools ct, JDialog dialog, PSController myController, File fwFile) {
            super(mw, ct, dialog);
            this.myController = myController;
            this.fwFile = fwFile;
        }

        @Override
        protected void doIt() {
            boolean result = false;
            PSController controller = null;
            String msg;

            try {
                result = ct.fwUpdate(myController, fwFile);
                if (result) {
                    result = ct.reboot(myController);
                }
                if (result) {
                    try {
                        Thread.sleep(PSControllerTools.FWUPDATE_DELAY);
                    } catch (InterruptedException e) { }
                    controller = ct.poll(myController);
                    result = controller != null;
                }
            } finally {
                msg = result ? "msg.fwupdatepssuccess" : "msg.fwupdatepsfailed";
                if (result)
                    fileChooserLastFw = fwFile;
                myController.clearPw();
                publish(new WorkerState(result, msg, controller));
            }
        }
    }

    /**
     * rebootPS has already sent the reboot; this worker only polls until the controller answers
     * again.
     */
    @SuppressWarnings("serial")
    private class RebootThread extends PSWorkerThread {
        private final PSController myController;
        public RebootThread(MainWindow mw, PSControllerTools ct, JDialog dialog, PSController myController) {
            super(mw, ct, dialog);
            this.myController = myController;
        }

        @Override
        protected void doIt() {
            boolean result = false;
            PSController controller = null;
            String msg;

            try {
                controller = ct.poll(myController);
                result = controller != null;
                msg = result ? "msg.rebootpssuccess" : "msg.rebootpsfailed";
            } finally {
                msg = result ? "msg.rebootpssuccess" : "msg.rebootpsfailed";
                myController.clearPw();
                publish(new WorkerState(result, msg, controller));
            }
        }
    }

    /**
     * windowClosing runs the exit prompts; dispose then triggers windowClosed, which ends the
     * process.
     */
    private class MyWindowListener implements WindowListener {
        @Override
        public void windowActivated(WindowEvent e) { }

        @Override
        public void windowClosed(WindowEvent e) {
            PSTool.exit(0);
        }

        @Override
        public void windowClosing(WindowEvent e) {
            // The frame is made visible first so the confirmation dialogs have a visible owner.
            MainWindow.this.setVisible(true);
            if (showExitDialog()) {
                if (showPersistentDialog()) {
                    MainWindow.this.dispose();
                }
            }
        }

        @Override
        public void windowDeactivated(WindowEvent e) { }

        @Override
        public void windowDeiconified(WindowEvent e) { }

        @Override
        public void windowIconified(WindowEvent e) { }

        /**
         * The split layout is set here, after the window is shown, because a proportional divider
         * location has no effect on a split pane that is not yet on screen.
         */
        @Override
        public void windowOpened(WindowEvent e) {
            setMainPanel();
        }
    }

    /**
     * Popup triggers are checked on press and on release because platforms differ in which event
     * carries the trigger.
     */
    private class MyMouseListener implements MouseListener {
        @Override
        public void mouseClicked(MouseEvent e) { }
        @Override
        public void mouseEntered(MouseEvent e) { }
        @Override
        public void mouseExited(MouseEvent e) { }
        @Override
        public void mousePressed(MouseEvent e) {
            maybePopupTrigger(e);
        }
        @Override
        public void mouseReleased(MouseEvent e) {
            maybePopupTrigger(e);
        }
        private void maybePopupTrigger(MouseEvent e) {
            Component myComponent = e.getComponent();
            int x = e.getX();
            int y = e.getY();
            if (e.isPopupTrigger()) {
                if (myComponent.equals(psJTree)) {
                    if (!psJTree.isEnabled())
                        return;
                    // A right click on an unselected row selects it first, so the popup matches
                    // the row under the pointer; a click on empty space keeps the current
                    // selection.
                    int row = psJTree.getRowForLocation(x,y);
                    if (row != -1 && !psJTree.isRowSelected(row))
                        psJTree.setSelectionRow(row);
                }
                showPopup(x, y);
            }
        }
    }

    /**
     * Attached to every component by addGlobalKeyListener, so it checks focus itself wherever the
     * tree must own it.
     */
    private class MyKeyListener implements KeyListener {
        @Override
        public void keyPressed(KeyEvent e) {
        }
        /**
         * Opens the popup from the keyboard at the right edge of the selected row's bounds;
         * ignored while the tree is disabled.
         */
        @Override
        public void keyReleased(KeyEvent e) {
            int keyCode = e.getKeyCode();
            int modifiersEx = e.getModifiersEx() & keyModMask;

            if (!psJTree.isEnabled())
                return;

            switch (keyCode) {
            case KeyEvent.VK_CONTEXT_MENU:
            case KeyEvent.VK_F10:
                if (!psJTree.isFocusOwner())
                    break;
                // The menu key works only without modifiers, and F10 only with Shift alone.
                if ((keyCode == KeyEvent.VK_CONTEXT_MENU && modifiersEx != 0) || (keyCode == KeyEvent.VK_F10 && modifiersEx != KeyEvent.SHIFT_DOWN_MASK)) // context menu key or shift + F10
                    break;
                TreePath p = psJTree.getSelectionPath();
                if (p != null) {
                    e.consume();
                    Rectangle r = psJTree.getPathBounds(p);
                    int x = (int) r.getX() + (int) r.getWidth();
                    int y = (int) r.getY();
                    showPopup(x, y);
                }
                break;
            }
        }
        /**
         * Plain Enter, Escape and digits are forwarded to PSJTree.keyTyped wherever focus is;
         * Delete without modifiers removes the selected controller when the tree has focus.
         */
        @Override
        public void keyTyped(KeyEvent e) {
            char keyChar = e.getKeyChar();

            int modifiersEx = e.getModifiersEx() & keyModMask;

            if (modifiersEx == 0 && (keyChar == '\n' || keyChar == '\u001b' || Character.isDigit(keyChar))) {
                psJTree.keyTyped(e);
                return;
            }
            switch (keyChar) {
            case KeyEvent.VK_DELETE:
                if (psJTree.isFocusOwner() && modifiersEx == 0 && !psJTree.isSelectionEmpty())
                    removePS();
                break;
            }
        }
    }

    /**
     * Guards editing: while a controller is edited, leaving the current node needs valid input in
     * the current panel, and selection still returns to the edited controller unless the new node
     * belongs to it. Putting the selection back fires this listener again; recursion counts nested
     * calls so that call returns at once.
     */
    private class MyTreeSelectionListener implements TreeSelectionListener {
        private final Object lockObj = new Object();
        private int recursion = 0;

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            // The controller in edit mode, if any, is read before the selection is handled.
            PSController oldCurrentController = psJTree.getEditingController();
            boolean isEditing = oldCurrentController != null;
            TreePath newPath = e.getNewLeadSelectionPath();
            TreePath oldLeadSelectionPath = e.getOldLeadSelectionPath();
            PSController oldLeadSelectionController = null;
            Object oldLeadSelectionObj = null;
            Object newLeadSelectionObj = null;
            if (newPath != null)
                newLeadSelectionObj = newPath.getLastPathComponent();
            if (oldLeadSelectionPath != null)
                oldLeadSelectionObj = oldLeadSelectionPath.getLastPathComponent();

            if (newLeadSelectionObj != null && newLeadSelectionObj instanceof MyTreeNode) {
                PSController newLeadSelectionController = null;
                MyTreeNode newLeadSelectionNode = (MyTreeNode) newLeadSelectionObj;
                newLeadSelectionController = newLeadSelectionNode.getController();
                PSHeadUnit newLeadSelectionHeadUnit = (newLeadSelectionNode instanceof PSHeadUnit) ? (PSHeadUnit) newLeadSelectionNode : null;
                synchronized (lockObj) {
                    try {
                        if (recursion++ != 0)
                            return;
                        boolean verifyOk = true;
                        // Only while editing and coming from a controller or head unit: input is
                        // verified without messages, then the panel fields are stored.
                        if (isEditing && oldLeadSelectionObj != null && (oldLeadSelectionObj instanceof PSController || oldLeadSelectionObj instanceof PSHeadUnit)) {
                            if (oldLeadSelectionObj instanceof PSController) {
                                oldLeadSelectionController = (PSController) oldLeadSelectionObj;
                            } else if (oldLeadSelectionObj instanceof PSHeadUnit) {
                                oldLeadSelectionController = ((PSHeadUnit) oldLeadSelectionObj).getController();
                            }
                            MyPanel myPanel = getCurrentPanel();
                            if (myPanel != null) {
                                verifyOk = myPanel.verifyInput(false);
                                if (verifyOk)
                                    myPanel.exchangeData(true, true);
                            }
                            // stay on the edited controller if it is left or its input is invalid
                            if (oldCurrentController == oldLeadSelectionController && (newLeadSelectionController != oldCurrentController || !verifyOk)) {
                                psJTree.setSelectionPath(oldLeadSelectionPath);
                                // On invalid input the verification runs again with messages, so
                                // the user sees why the selection was kept.
                                if (!verifyOk)
                                    myPanel.verifyInput(true);
                                return;
                            }
                        }
                    }  finally {
                        recursion--;
                    }
                }
                // A controller shows its own panel; a head unit fills both panels, the controller
                // panel with the unit's controller.
                if (newLeadSelectionObj instanceof PSController) {
                    showPanel(PSCONTROLLERPANEL);
                    psHeadUnitPanel.clearRef();
                    psControllerPanel.setController(newLeadSelectionController);
                    psControllerPanel.exchangeData(false, false);
                } else {
                    showPanel(PSHEADUNITPANEL);
                    psControllerPanel.setController(newLeadSelectionController);
                    psHeadUnitPanel.setHeadUnit(newLeadSelectionHeadUnit);
                    psHeadUnitPanel.exchangeData(false, false);
                }
            } else if (isEditing) {
                synchronized (lockObj) {
                    try {
                        if (recursion++ != 0)
                            return;
                        psJTree.setSelectionPath(oldLeadSelectionPath);
                        psControllerPanel.verifyInput(true);
                    } finally {
                        recursion--;
                    }
                }
            } else {
                // No edit active and no node selected: start or database card.
                showStartOrDbPanel();
            }
        }
    }

    /**
     * Compares the command with each known string in turn; database commands are honoured only in
     * small-enterprise mode.
     */
    private class MyActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ae) {
            if (ae.getActionCommand().equals("searchcontroller")) {
                searchPS();
            } else if (ae.getActionCommand().equals("removeallcontroller")) {
                removeAllController();
            } else if (ae.getActionCommand().equals("loadpersistent")) {
                loadPersistent();
            } else if (ae.getActionCommand().equals("savepersistent")) {
                savePersistent();
            } else if (ae.getActionCommand().equals("addcontroller")) {
                addPS();
            } else if (ae.getActionCommand().equals("ipsetup")) {
                ipSetupPS(null);
            } else if (ae.getActionCommand().equals("edit")) {
                editPS();
            } else if (ae.getActionCommand().equals("remove")) {
                removePS();
            } else if (ae.getActionCommand().equals("savechanges")) {
                savePS();
            } else if (ae.getActionCommand().equals("discardchanges")) {
                discardChanges();
            } else if (ae.getActionCommand().equals("loadsettings")) {
                loadSettings();
            } else if (ae.getActionCommand().equals("savesettings")) {
                saveSettings();
            } else if (ae.getActionCommand().equals("removepsreader")) {
                removePSReader();
            } else if (ae.getActionCommand().equals("settime")) {
                setTimePS();
            } else if (ae.getActionCommand().equals("reboot")) {
                rebootPS();
            } else if (ae.getActionCommand().equals("fwupdate")) {
                fwUpdatePS();
            } else if (ae.getActionCommand().equals("readlog")) {
                readLogfilePS();
            } else if (ae.getActionCommand().equals("readfile")) {
                readFilePS();
            } else if (ae.getActionCommand().equals("ipsetupcontroller")) {
                ipSetupPS();
            } else if (IntusPSSetup.isSmallEnterprise()) {
                if (ae.getActionCommand().equals("loaddb")) {
                    loadDb();
                } else if (ae.getActionCommand().equals("closedb")) {
                    closeDb();
                } else if (ae.getActionCommand().equals("deploydb")) {
                    deployDb();
                } else if (ae.getActionCommand().equals("readdb")) {
                    readDbFile();
                }
            }
        }
    }

    /**
     * File names are split with lookahead patterns: SPLIT_DOT_LASTOF splits only at the last dot
     * and SPLIT_DASH_LASTOF only at the last dash, so fw-1.2.zip gives fw-1.2 and zip, and then fw
     * and 1.2.
     */
    @SuppressWarnings("unused")
    private class ZipFileFilter extends FileFilter {
        protected static final String EXTENSION = "zip";
        protected final String architecture;
        protected static final String SPLIT_DOT = "\\.";
        protected static final String SPLIT_DOT_LASTOF = "\\.(?=[^\\.]+$)";
        protected static final String SPLIT_DASH_LASTOF = "-(?=[^-]+$)";

        ZipFileFilter(String architecture) {
            this.architecture = architecture;
        }

        /**
         * Lists directories and files named <base>.<architecture>.zip, e.g. fw-1.2.<arch>.zip;
         * names without the architecture part, such as fw-1.2.zip, are not listed here.
         */
        @Override
        public boolean accept(File f) {
            try {
                if (f.isDirectory())
                    return true;
                String nameAndExt[] = f.getName().split(SPLIT_DOT_LASTOF);
                if (nameAndExt.length != 2 || !nameAndExt[1].equals(EXTENSION))
                    return false;
                String baseAndArch[] = nameAndExt[0].split(SPLIT_DOT_LASTOF); // a.b.c
                if (baseAndArch.length != 2 || !baseAndArch[1].equals(architecture))
                    return false;
                return f.isFile();
            } catch (IndexOutOfBoundsException e) {
                return false;
            }
        }

        /**
         * Architecture plus extension, e.g. <arch>.zip; used in the description text.
         */
        @Override
        public String toString() {
            return architecture + "." + EXTENSION;
        }

        @Override
        public String getDescription() {
            return "INTUS PS " + architecture + " Firmware Files (*." + toString() + ")";
        }
    }

    /**
     * Lists directories and names ending in .db. A file named exactly db is excluded: with no dot,
     * the substring after lastIndexOf plus one is the whole name. toString gives the extension
     * saveDb appends.
     */
    private class DbFileFilter extends FileFilter {
        private static final String EXTENSION = "db";

        @Override
        public boolean accept(File f) {
            String extension = f.getName().substring(f.getName().lastIndexOf(".") + 1);
            if (f.isDirectory())
                return true;
            else if (extension != null)
                if (extension.equals(EXTENSION) && ! extension.equals(f.getName()))
                    return true;
            return false;
        }

        @Override
        public String toString() {
            return EXTENSION;
        }

        @Override
        public String getDescription() {
            return "INTUS PS database (*." + toString() + ")";
        }
    }

    /**
     * Same rule for .xml: list.xml is shown, a file named xml is not; toString gives the extension
     * appended to dotless names.
     */
    private class XmlFileFilter extends FileFilter {
        private static final String EXTENSION = "xml";

        @Override
        public boolean accept(File f) {
            String extension = f.getName().substring(f.getName().lastIndexOf(".") + 1);
            if (f.isDirectory())
                return true;
            else if (extension != null)
                if (extension.equals(EXTENSION) && ! extension.equals(f.getName()))
                    return true;
            return false;
        }

        @Override
        public String toString() {
            return EXTENSION;
        }

        @Override
        public String getDescription() {
            return "INTUS PS files (*." + toString() + ")";
        }
    }
}
