package de.solmevex.psdb.gui;

import de.solmevex.pscommon.datatype.PSTree;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.psdb.datatype.Reader;
import de.solmevex.psdb.datatype.ReaderController;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/****************************************************************************
 *
 *
 * Tree, der die PSObjekten darstellt
 *  Selectable:
 * 	ja
 *
 * Inhalt:
 * 	PSTree
 *
 */
public class ReaderTree
	extends JTree
{
	private static final long serialVersionUID = -7036148256890800171L;
	private final TextManager textMan;
	private final DefaultTreeModel treeModel;
	private final PSTree tree;
	final Font treeFont;

	/**
	 * Expected structure: root, then ReaderController nodes, then their Reader nodes.
	 */
	public ReaderTree(
				DefaultTreeModel model,
				TextManager textMan,
				PSTree pst )
	{
		super( model );
		treeModel = model;
		this.textMan = textMan;
		tree = pst;
		setDragEnabled( false );
		setCellRenderer( new MyRenderer() );
		treeFont = getFont().deriveFont( 12.0f );
		setFont( treeFont );
		// A non-null tooltip registers the tree with the ToolTipManager, so the per-cell tooltips
		// set by the renderer are shown.
		setToolTipText( "" );
	}

	/********************************************************************
	 * liefert den Root des PSTrees
	 *
	 * @return PSTree-Root
	 */
	public DefaultMutableTreeNode getRoot()
	{
		return tree.getRoot();
	}

	public int getChildCount()
	{
		return getChildCount( tree.getRoot() );
	}

	public int getChildCount( DefaultMutableTreeNode parent )
	{
		return parent.getChildCount();
	}

	/********************************************************************
	 * ergaenzt einen Knoten an einen anderen Knoten (fuegt ihn an das
	 * gewuenschte Elternelement ein)
	 *
	 * @param obj PSObjekt
	 * @param parent PSTree/Knoten, unter dem das PSObjekt eingefuegt
	 * werden soll
	 */
	public void insertNode(
					DefaultMutableTreeNode obj,
					DefaultMutableTreeNode parent )
	{
		int index = getObjectIndex( textMan,obj,parent );
		treeModel.insertNodeInto( obj,parent,index );
	}

	/********************************************************************
	 * liefert einen Controller
	 *
	 * @param serial Seriennummer
	 * @return Controller-Knoten, der dieser Seriennummer zugeordnet ist
	 */
	public ReaderController getController( String serial )
	{
		// Only direct children of the root are searched, and the first controller with an equal
		// serial wins. Null means no such controller.
		DefaultMutableTreeNode root = tree.getRoot();
		int childCount = root.getChildCount();

		for( int i=0; i<childCount; ++i )
		{
			DefaultMutableTreeNode obj = (DefaultMutableTreeNode)root.getChildAt( i );
			if( obj instanceof ReaderController )
			{
				ReaderController controller = (ReaderController)obj;
				if( controller.getSerial().equals( serial ) )
					return controller;
			}
		}
		return null;
	}

	/********************************************************************
	 * liefert eine Liste aller Controller
	 *
	 * @return Vector-Objekt mit allen Controller-Knoten
	 */
	public Vector<ReaderController> getAllController()
	{
		DefaultMutableTreeNode root = tree.getRoot();
		int childCount = root.getChildCount();
		Vector<ReaderController> controllers = new Vector<ReaderController>( childCount );
		for( int i=0; i<childCount; ++i )
		{
			DefaultMutableTreeNode obj = (DefaultMutableTreeNode)root.getChildAt( i );
			if( obj instanceof ReaderController )
				controllers.add( (ReaderController)obj );
		}
		return controllers;
	}

	/********************************************************************
	 * entfernt einen Knoten
	 *
	 * @param node PSObjekt
	 *
	 * Der Parent wird angewaehlt, wenn das Element selbst der
	 * momentan ausgewaehlte Node war
	 */
	public void removeNode( DefaultMutableTreeNode node )
	{
		boolean selected = false;
		// If the removed node is selected, its parent becomes selected. Otherwise row 0 is
		// selected, replacing any other selection. Either way, selection listeners fire before the
		// removal.
		if( !isSelectionEmpty() && getSelectionPath().getLastPathComponent()==node )
		{
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode)node.getParent();
			setVisible( parent,true );
			selected = true;
		}
		if( !selected )
			setSelectionRow( 0 );
		treeModel.removeNodeFromParent( node );
	}

	/********************************************************************
	 * entfernt alle child-nodes eines Knotens
	 *
	 * @param parent PSObjekt, fuer das alle Kind-Elemente entfernt werden
	 */
	public void removeAllChildren( DefaultMutableTreeNode parent )
	{
		// Indices and nodes are collected before the children are detached, because
		// nodesWereRemoved needs the old ascending indices and the removed objects. A childless
		// parent gives empty arrays.
		int len = parent.getChildCount();
		int index[] = new int[len];
		Object obj[] = new Object[len];
		for( int i=0; i<len; ++i )
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)parent.getChildAt( i );
			index[i] = i;
			obj[i] = node;
		}
		parent.removeAllChildren();
		treeModel.nodesWereRemoved( parent,index,obj );
	}

	/********************************************************************
	 * selektiert ein PSObjekt im Baum
	 *
	 * @param node PSObjektelement
	 * @param set_selected anwaehlen oder auch nicht
	 */
	public void setVisible( DefaultMutableTreeNode node,boolean set_selected )
	{
		TreePath tp = new TreePath( node.getPath() );
		// scrollPathToVisible also expands collapsed ancestors of the node.
		scrollPathToVisible( tp );
		if( set_selected )
			setSelectionPath( tp );
	}

	/********************************************************************
	 * signalisiert, dass sich ein PSObjekt geaendert hat
	 *
	 * @param o Objekt
	 */
	public void nodeChanged( DefaultMutableTreeNode o )
	{
		treeModel.nodeChanged( o );
	}

	/********************************************************************
	 * bewegt einen Knoten von aktueller Parent zu einer anderen
	 * Parent
	 *
	 * @param item PSObjekt
	 * @param parent PSTree/PSObjekt, unter dem das PSObjekt eingefuegt
	 * werden soll
	 */
	public void moveNode(
					DefaultMutableTreeNode item,
					DefaultMutableTreeNode parent )
	{
		// The item is removed before insertion, so the sorted index is computed without it.
		removeNode( item );
		insertNode( item,parent );
	}

	/********************************************************************
	 * liefert den Namen eines Objects
	 *
	 * @param textMan TextManager
	 * @param treeobj PSObjekt, dessen Namen gesucht wird
	 * @return Name des Objects
	 */
	public String getObjectName( TextManager textMan,Object treeobj )
	{
		// The specific types must be tested first, because the last branch labels any other tree
		// node as the root. Non-nodes give an empty name.
		if( treeobj instanceof ReaderController )
			return ((ReaderController)treeobj).getTreeName();
		else if( treeobj instanceof Reader )
			return ((Reader)treeobj).getTreeName();
		else if( treeobj instanceof DefaultMutableTreeNode)
			return textMan.getString( "tree.root" );
		else
			return new String();
	}

   /**
    * liefert die alphabetische Einfuegeposition eines Knotens
    *
    * @param textMan TextManager
    * @param insert_node einzufuegender Knoten
    * @param search_node Knoten, unter dem eingefuegt wird
    *
    * @return Index fuer das Einfuegen
    */
	public int getObjectIndex(
					TextManager textMan,
					DefaultMutableTreeNode insert_node,
					DefaultMutableTreeNode search_node )
	{
		// Children are compared case-insensitively, and ties are broken case-sensitively. The new
		// node goes before the first child that sorts greater, which places it after equal names.
		// Example: with children "a" and "C", a new "b" gets index 1; with nothing greater, it
		// gets index count.
		int count = search_node.getChildCount();
		int i;
		String new_name = getObjectName( textMan,insert_node );
		String old_name = null;
		for( i=0; i<count; ++i )
		{
			DefaultMutableTreeNode found_node = (DefaultMutableTreeNode)search_node.getChildAt( i );
			old_name = getObjectName( textMan,found_node );
			int result = old_name.compareToIgnoreCase( new_name );
			if( result==0 )
				result = old_name.compareTo( new_name );
			if( result>0 )
				break;
		}
		return i;
	}

	@Override
	protected void processKeyEvent( KeyEvent e )
	{
		char code = e.getKeyChar();
		int id = e.getID();
		int modifiers = e.getModifiersEx();
		// With Ctrl, Meta or Alt held, events keep the normal JTree handling.
		final int mask = KeyEvent.CTRL_DOWN_MASK | KeyEvent.META_DOWN_MASK | KeyEvent.ALT_DOWN_MASK;

		if( (modifiers & mask)!=0 )
		{
			super.processKeyEvent( e );
			return;
		}

		// Letters and digits without those modifiers never reach the superclass. Key bindings,
		// JTree's type-ahead search and registered KeyListeners do not receive them; only
		// KEY_TYPED goes on to keyTyped.
		if( Character.isLetterOrDigit( code) )
		{
			if( id==KeyEvent.KEY_TYPED )
				keyTyped( e );
		}
		else
			super.processKeyEvent( e );
	}

	public void keyTyped( KeyEvent e )
	{
	}

	/********************************************************************
	 * Renderer fuer den Baum
	 * benutzt HTML-Layout (JLabel-HTML-View, oder was es auch immer
	 * ist)
	 */
	private class MyRenderer
		extends DefaultTreeCellRenderer
	{
		private static final long serialVersionUID = -6594177943607702204L;

		// Root-Icon
		private ImageIcon rootIcon = new ImageIcon( getClass().getResource( "/img/data16x16.png" ) );

		// PSController-Icon und Reader-Icon
		private ImageIcon psIcon = new ImageIcon( getClass().getResource( "/img/acmps16x16.png" ) );
		private ImageIcon huIcon = new ImageIcon( getClass().getResource("/img/headunit16x16.png" ) );

		public MyRenderer()
		{
			super();
		}

		@Override
		public Component getTreeCellRendererComponent(
						JTree tree,
						Object value,
						boolean isSelected,
						boolean isExpanded,
						boolean leaf,
						int row,
						boolean focus )
		{
			super.getTreeCellRendererComponent( tree,value,isSelected,isExpanded,leaf,row,focus );

			// Black is forced even for selected cells, overriding the renderer's selection colour.
			setForeground( Color.BLACK );
			setFont( treeFont );

			// The name is wrapped in html tags, so JLabel renders it as HTML.
			setText( "<html>"+getObjectName( textMan,value )+"</html>" );

			if( value instanceof ReaderController )
			{
				setToolTipText( ((ReaderController)value).getToolTipText() );
				setIcon( psIcon );
			}
			else if( value instanceof Reader )
			{
				setToolTipText( ((Reader)value).getToolTipText() );
				setIcon( huIcon );
			}
			else if( value instanceof DefaultMutableTreeNode)
			{
				// A null tooltip suppresses the tooltip on the root.
				setToolTipText( null );
				setIcon( rootIcon );
			}

			return this;
		}
	}
}
