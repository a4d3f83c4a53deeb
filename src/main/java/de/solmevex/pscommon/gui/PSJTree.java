package de.solmevex.pscommon.gui;

import de.solmevex.pscommon.datatype.MyTreeNode;
import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.datatype.PSTree;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.pssetup.IntusPSSetup;
import de.solmevex.pssetup.gui.MainWindow;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Provides special features for PS properties.
 */
public class PSJTree extends JTree {

	private static final long serialVersionUID = -7715082223456638505L;

	private final TextManager textMan;
	private final DefaultTreeModel treeModel;
	private final PSTree	tree;

	final Font					treeFont;

	/**
	 * Constructor.
	 * 
	 * @param treeModel
	 * @param textMan
	 * @param tree
	 */
	public PSJTree (DefaultTreeModel treeModel, TextManager textMan, PSTree tree) {
		super(treeModel);
		this.treeModel  = treeModel;
		this.setLargeModel(true);
		this.textMan    = textMan;
		this.tree		= tree;
		
		this.setDragEnabled(false);
		
		// The derived 12-point font is kept in a field because the renderer reapplies it to every
		// cell.
		treeFont = getFont().deriveFont(12f);
		setCellRenderer(new MyRenderer());
		this.setFont(treeFont);
		// JTree shows renderer tool tips only after the tree is registered with the shared
		// ToolTipManager.
		ToolTipManager.sharedInstance().registerComponent(this);
		
	}

	/**
	 * Returns the tree's root node.
	 * 
	 * @return      tree's root node
	 */
	public DefaultMutableTreeNode getRoot() {
		return tree.getRoot();
	}

	/**
	 * Returns the number of children in the tree's root node.
	 * 
	 * @return      number of children in the tree's root node
	 */
	public int getChildCount() {
		return getChildCount(tree.getRoot());
	}

	/**
	 * Returns the number of children of the given node.
	 * 
	 * @return      number of children of the given node
	 */
	public int getChildCount(DefaultMutableTreeNode node) {
		return node.getChildCount();
	}

	/**
	 * Inserts the given node into the given parent node.
	 * 
	 * @param node
	 * @param parent
	 */
	public void insertNode(DefaultMutableTreeNode node, DefaultMutableTreeNode parent) {
		// Inserting at the computed index keeps siblings ordered by display name.
		int objectIndex = getObjectIndex(textMan, node, parent);
		this.treeModel.insertNodeInto(node, parent, objectIndex);
	}

	/**
	 * Returns controller with the given serial within tree's root node.
	 * 
	 * @param serial
	 * @return controller with the given serial within tree's root node or null
	 */
	public PSController getController(String serial) {
		// Only direct children of the root are searched. Other node types are skipped, and the
		// first matching serial wins.
		DefaultMutableTreeNode root = tree.getRoot();
		int count = root.getChildCount();
		for (int i=0; i<count; ++i) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
			if (node instanceof PSController) {
				PSController	controller = (PSController) node;
				if (controller.getSerial().equals(serial)) {
					return controller;
				}
			}
		}
		return null;
	}

	/**
	 * @return all controllers in the tree root node
	 */
	public Vector<PSController> getAllController() {
		DefaultMutableTreeNode root = tree.getRoot();
		int count = root.getChildCount();
		// The capacity is the root's child count, which is an upper bound because non-controller
		// children are skipped.
		Vector<PSController> controllerList = new Vector<PSController>(count);
		for (int i=0; i<count; ++i) {
			DefaultMutableTreeNode	child = (DefaultMutableTreeNode) root.getChildAt(i);
			if (child instanceof PSController) {
				controllerList.add((PSController)child);
			}
		}
		return controllerList;
	}
	
	/**
	 * Removes the given node from the tree.
	 * 
	 * @param node
	 */
	public void removeNode(DefaultMutableTreeNode node) {
		boolean setSelection = false;
		// The selection is adjusted before removal, while the node still has its parent and a
		// valid path.
		if (!isSelectionEmpty()) {
			Object nodeAtSelection = getSelectionPath().getLastPathComponent();
			if (nodeAtSelection == node) {
				// move the selection to the parent node
				setSelection = true;
				// Selecting the parent keeps a valid selection after the selected node disappears.
				DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) node.getParent();
				setVisible(parentNode, true);
			}
		}

		if (!setSelection) {
			// When the removed node was not the selection, the selection falls back to the first
			// row.
			setSelectionRow(0);
		}
		
		treeModel.removeNodeFromParent(node);
	}

	/**
	 * Removes all children of the given node.
	 * 
	 * @param parentNode
	 */
	public void removeAllChildren(DefaultMutableTreeNode parentNode) {
		// Indices and child objects are captured before removal because the model event needs
		// both. The indices come out in ascending order, which nodesWereRemoved requires.
		final int childCount = parentNode.getChildCount();
		int			indices[] = new int[childCount];
		Object			removedNodes[] = new Object[childCount];

		
		for (int index=0; index<childCount; ++index) {
			DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)parentNode.getChildAt(index);
			indices[index] = index;
			removedNodes[index] = childNode;
		}
		
		// The children are detached directly and listeners get a single event instead of one per
		// child.
		parentNode.removeAllChildren();
		treeModel.nodesWereRemoved(parentNode, indices, removedNodes);
	}

	
	/**
	 * Scrolls the given node into visible range and optional selects it.
	 * 
	 * @param node
	 * @param  select flag indication whether the node should be selected.
	 */
	public void setVisible(DefaultMutableTreeNode node, boolean select) {
		TreePath path = new TreePath(node.getPath());
		this.scrollPathToVisible(path);
		if (select) {
			this.setSelectionPath(path);
		}
	}
	
	/**
	 * Scrolls the tree to its upper left corner.
	 */
	public void scroll0x0() {
		// Row 0 is selected and expanded before the enclosing scroll pane is reset to its top
		// left.
		this.setSelectionRow(0);
		this.expandRow(0);
		this.setVisible(getRoot(), true);
	
		// set scrollBar
		JScrollPane	scrollPane = getScrollPane(this);
		// Without an enclosing JScrollPane only the selection changes.
		if (scrollPane != null) {
			scrollPane.getHorizontalScrollBar().setValue(0);
			scrollPane.getVerticalScrollBar().setValue(0);
		}
	}
	
	/**
	 * Updates the display of the given node.
	 * 
	 * @param node
	 */
	public void nodeChanged(DefaultMutableTreeNode node) {
		this.treeModel.nodeChanged(node);
	}

	/**
	 * Moves the given node to the given parent node
	 * 
	 * @param node
	 * @param newParent
	 */
	public void moveNode(DefaultMutableTreeNode node, DefaultMutableTreeNode newParent)
	{
		// Removing first means the new index is computed without the node itself. The selection
		// also moves as in removeNode.
		this.removeNode(node);
		this.insertNode(node, newParent);
	}

	/**
	 * @return controller which is in state editing or null
	 */
	public PSController getEditingController() {
		// Returns the first editing controller among the root's direct children. The renderer
		// calls this for every painted cell.
		DefaultMutableTreeNode root = tree.getRoot();
		int count = root.getChildCount();
		for (int i=0; i<count; ++i) {
			DefaultMutableTreeNode	node = (DefaultMutableTreeNode) root.getChildAt(i);
			if (node instanceof PSController) {
				PSController	controller = (PSController) node;
				if (controller.isEditing()) {
					return controller;
				}
			}
		}
		return null;
	}

	/**
	 * @return true, if a node is in state editing else false
	 */
	public boolean isNodeEditing() {
		return (getEditingController() != null);
	}

	/**
	 * Returns the display name of the given object
	 * 
	 * @param textMan
	 * @param object
	 * 
	 * @return display name of the given object
	 */
	public String getObjectName(TextManager textMan, Object object) {
		// MyTreeNode is tested before the general node type, so only other nodes get the root
		// label.
		if (object instanceof MyTreeNode) {
			return((MyTreeNode)object).getTreeName();
		} else if (object instanceof DefaultMutableTreeNode) {
			MainWindow mainWindow = IntusPSSetup.getMainWindow();
			String  treeName = "";
			// The database name is appended only for the main window's controller tree, as "
			// (name)" after the root text.
			if ( (mainWindow != null) && (mainWindow.getControllerTree() == this)) {
				String dbName = mainWindow.getDbName();
				if (dbName != null) {
					treeName = " (" + dbName + ")";
				}
			}
            return (textMan.getString("tree.root") + treeName);
          }

		// Any other object gets an empty name.
		return (new String());
	}

	/**
	 * Returns the object index of the given object within the given parent node.
	 * 
	 * @param textMan
	 * @param node
	 * @param parent
	 * 
	 * @return  ps object index of the given object within the given parent nodes
	 */
	public int getObjectIndex(TextManager textMan, DefaultMutableTreeNode node, DefaultMutableTreeNode parent) {
		// Finds the first sibling whose name sorts after the new one, comparing case-insensitively
		// and breaking ties case-sensitively. Equal names place the new node after the existing
		// ones. Example: for siblings "alpha", "Beta", "gamma", inserting "beta" gives 2, because
		// "Beta" sorts before "beta". An empty parent gives 0. If no name is larger, the child
		// count is returned and the node is appended.
		int count = parent.getChildCount();
		int i;
		String objectName = getObjectName(textMan, node);
		
		for (i=0; i<count; ++i) {
			DefaultMutableTreeNode	currChild = (DefaultMutableTreeNode)parent.getChildAt(i);
			String currName = getObjectName(textMan, currChild);
			int compare = currName.compareToIgnoreCase(objectName);
			if (compare == 0) {
				compare = currName.compareTo(objectName);
			}
			if (compare > 0) {
				break;
			}
		}
		return i;
	}

	/**
	 * Supresses alphanumeric keys for in-place editing
	 */
	@Override
	protected void processKeyEvent(KeyEvent e) {
        char keyChar = e.getKeyChar();
		int eventID = e.getID();

		// Combinations with Ctrl, Alt or Meta pass through unchanged so shortcuts keep working.
		int modifiers = KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK | KeyEvent.META_DOWN_MASK;
		if ((e.getModifiersEx() & modifiers) != 0) {
			// modifiers are down
			super.processKeyEvent(e);
			return;
		} else if (Character.isLetterOrDigit(keyChar)) {
			// ignore alpha numeric keys
			if (eventID == KeyEvent.KEY_TYPED) {
				// Only KEY_TYPED reaches the empty hook. Presses and releases of letters and
				// digits are dropped, so JTree's own key handling never sees them.
				keyTyped(e);
			}
		} else {
			// All other keys, such as arrows and Enter, get the default handling.
			super.processKeyEvent(e);
		}
	}

	/**
	 * Dummy implementation.
	 * 
	 * @param e
	 */
	public void keyTyped(KeyEvent e) 
	{
	}
	
	/**
	 * @param object
	 * 
	 * @return tooltip of the given ps object
	 */
	private String getObjectTooltip(Object object) {
		// Returning null for other nodes shows no tool tip.
		if (object instanceof MyTreeNode) {
			return ((MyTreeNode)object).getToolTipText();
		}
		return null;
	}

	/**
	 * Returns scrollPane of the given object
	 * @param object
	 * 
	 * @return scrollPane of the given object
	 */
	private JScrollPane getScrollPane(Container object) {
		// Walks up the parent chain to the nearest JScrollPane and returns null when there is
		// none.
		if (object == null) {
			return(null);
		} else if (object instanceof JScrollPane) {
			return((JScrollPane)object);
		} else {
			return(getScrollPane(object.getParent()));
		}
	}
	
	/**
	 * Special renderer for ACM PS nodes
	 */
	private class MyRenderer extends DefaultTreeCellRenderer {

		private static final long serialVersionUID = -6594177943607702204L;
		
		private ImageIcon rootIcon = new ImageIcon(getClass().getResource("/img/data16x16.png"));
		private ImageIcon psIcon = new ImageIcon(getClass().getResource("/img/acmps16x16.png"));
		private ImageIcon huIcon = new ImageIcon(getClass().getResource("/img/headunit16x16.png"));

		public MyRenderer() {
			super();
		}

		@Override
		public Component getTreeCellRendererComponent(JTree	tree,
													  Object	value,
													  boolean	isSelected,
													  boolean	isExpanded,
													  boolean	isLeaf,
													  int		row,
													  boolean	hasFocus)
		{
			// Default rendering runs first, then the text, colour and icon are overwritten.
			super.getTreeCellRendererComponent(tree, value, isSelected, isExpanded, isLeaf, row, hasFocus);
			boolean	isSomeoneEditing = PSJTree.this.getEditingController() != null;
			
			// The renderer component is reused for every cell, so the colour is reset before the
			// per-node rules apply.
			setForeground(Color.BLACK);
			this.setFont(treeFont);
			
			// Wrapping the name in html makes Swing render it as HTML, so markup inside names is
			// interpreted.
			this.setText("<html>" + getObjectName(textMan, value) + "</html>");
			
			this.setToolTipText(getObjectTooltip(value));
			
			// Colour precedence: the node's own editing is blue, then any editing or a controller
			// from broadcast is gray, then failure is red, otherwise black. isSomeoneEditing is
			// also true for the editing node itself, but the first branch catches that case.
			if (value instanceof PSController) {
				PSController		psController = (PSController) value;

				this.setIcon(psIcon);
				
				if (psController.isEditing()) {
					// PS is in state "editing"
					setForeground(Color.BLUE);
				} else if (isSomeoneEditing || psController.fromBcast()) {
					// someone else is editing
					setForeground(Color.GRAY);
				} else if (psController.hasFailedHeadUnit()) {
					setForeground(Color.RED);
				}
			} else if (value instanceof PSHeadUnit) {
				PSHeadUnit	headUnit = (PSHeadUnit) value;

				this.setIcon(huIcon);
				if (headUnit.isEditing()) {
					setForeground(Color.BLUE);
				} else if (isSomeoneEditing) {
					setForeground(Color.GRAY);
				} else if (headUnit.headUnitFailed()) {
					setForeground(Color.RED);
				}
			} else if (value instanceof DefaultMutableTreeNode) {
				// Any other DefaultMutableTreeNode gets the root icon.
				this.setIcon(rootIcon);
			}
			return this;
		}

	}

}
