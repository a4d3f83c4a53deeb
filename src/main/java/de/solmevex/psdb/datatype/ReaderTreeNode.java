/*
 * Base for Swing tree nodes, each of which must supply the text shown for itself in the reader
 * tree.
 */
package de.solmevex.psdb.datatype;

import javax.swing.tree.DefaultMutableTreeNode;

public abstract class ReaderTreeNode extends DefaultMutableTreeNode {

  private static final long serialVersionUID = 8845504131938926109L;


  public abstract String getTreeName();
}
