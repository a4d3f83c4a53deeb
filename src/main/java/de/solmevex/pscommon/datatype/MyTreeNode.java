package de.solmevex.pscommon.datatype;

import de.solmevex.pssetup.IntusPSSetup;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * base class for tree nodes in the IntusPS program.
 */
public abstract class MyTreeNode extends DefaultMutableTreeNode
{
	private static final long serialVersionUID = 2228877969654114015L;
	private boolean isEditing = false;
	private Vector<String> info;
	private boolean isOnline;
	private String treeName = null;

	/**
	 * getGuiName is called from this constructor through _setInfo, before any subclass field
	 * initialisers have run.
	 */
	public MyTreeNode(Vector<String> info)
	{
		super();
		this.info = info;
		this.isOnline = (info != null);
		_setInfo(info);
	}

	/**
	 * get the node name from the tree view
	 */
	public String getTreeName()
	{
		return treeName;
	}

	/**
	 * get additional info from or about the node
	 */
	public synchronized Vector<String> getInfo()
	{
		return info;
	}

	/**
	 * get the online state
	 */
	protected synchronized boolean isOnline()
	{
		return isOnline;
	}

	/**
	 * set additional info to the node
	 * @return true if the tree name changed, otherwise false
	 */
	protected synchronized boolean setInfo(Vector<String> info)
	{
		return _setInfo(info);
	}

	/**
	 * set additional info to the node; null marks the node as offline and keeps the old info
	 * @return true if the tree name changed, otherwise false
	 */
	private synchronized boolean _setInfo(Vector<String> info)
	{
		isOnline = (info != null);
		if (this.isOnline)
		{
			this.info = info;
		}
		// The name is refreshed even when info is null, so going offline can change the tree name.
		return setTreeName();
	}

	/**
	 * set the tree-name from node
	 * @return true if the tree name changed, otherwise false
	 */
	protected boolean setTreeName()
	{
		boolean isNamed = false;
		String guiName = getGuiName();
		// treeName starts as null, so the first call always reports a change. getGuiName must not
		// return null, because equals is called on it.
		if (!guiName.equals(treeName))
		{
			treeName = guiName;
			isNamed  = true;
		}
		return isNamed;
	}

	/**
	 * set the 'editing' flag
	 */
	public void setEditing()
	{
		setEditing(true);
	}

	/**
	 * set the 'editing' flag
	 */
	public void setEditing(boolean isEditing)
	{
		this.isEditing = isEditing;
		// Every flag change notifies the main window, so the main window must already exist.
		nodeChanged();
	}

	/**
	 * node has changed
	 */
	public void nodeChanged()
	{
		IntusPSSetup.getMainWindow().ptNodeChanged(this);
	}

	/**
	 * node is editing
	 */
	public boolean isEditing()
	{
		return isEditing;
	}

	/**
	 * generate the tool tip of the node
	 */
	public String getToolTipText()
	{
		return null;
	}

	/**
	 * get the 'PSController' of the node
	 */
	public abstract PSController getController();

	/**
	 * get the gui-name of the node
	 */
	protected abstract String getGuiName();
}
