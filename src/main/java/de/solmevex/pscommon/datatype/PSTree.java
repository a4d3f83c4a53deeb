package de.solmevex.pscommon.datatype;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * a basic tree structure with an empty root node
 *
 */
public class PSTree
{
	protected final DefaultMutableTreeNode root;
	
	public PSTree()
	{
		// The root holds a null user object and starts without children.
		this.root = new DefaultMutableTreeNode(null);
	}
	
	public DefaultMutableTreeNode getRoot()
	{
		return root;
	}
}
