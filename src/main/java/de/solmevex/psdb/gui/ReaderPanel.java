/*
 * Shows the readers of a profile in a tree, each under a controller node for its serial number,
 * and lets the user add or delete readers while editing is allowed. setProfileReader hands in the
 * reader map, and the panel then edits that same map in place: every addition or deletion is
 * applied both to the map, keyed by comparable name, and to the tree. Controller nodes are created
 * on demand under the root and removed when their last reader goes. A selection listener keeps
 * selectedReader current, and the delete button, popup item and Delete key act on it.
 */
package de.solmevex.psdb.gui;

import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.datatype.PSTree;
import de.solmevex.pscommon.gui.MyPanel;
import de.solmevex.pscommon.gui.PSJTree;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.psdb.datatype.Reader;
import de.solmevex.psdb.datatype.ReaderController;
import de.solmevex.pssetup.IntusPSSetup;
import de.solmevex.pssetup.gui.MainWindow;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Editing requires a writable database and a loaded reader map; toolbar, popup and keys all check
 * this through isEditing before acting.
 */
public class ReaderPanel
	extends MyPanel
	implements ActionListener
{
	private static final long serialVersionUID = -2087344687034949019L;

	protected JToolBar readerToolbar;
	protected JButton newReaderButton;
	protected JButton removeReaderButton;
	private ReaderTree readerTree;
	private JScrollPane readerTreeScrollPane;
	protected final DbPane dbPane;
	protected final ProfilePanel parent;
	/**
	 * Only ever a Reader node, never a controller or the root; it is reset to null by every
	 * selection change and after a deletion.
	 */
	private Reader selectedReader = null;
	/**
	 * Null until setProfileReader receives a non-null map, and while it is null isEditing is
	 * false, so no add or delete can happen.
	 */
	private TreeMap<String, Reader> psReader = null;

	/**
	 * The order addHead, tree row, addTail matters because each makegbc call takes the next gbc_y
	 * row, so toolbar and title sit above the tree and the spacer below it.
	 */
	public ReaderPanel( TextManager tm, MainWindow mainwindow, DbPane dbPane, ProfilePanel parent )
	{
		super( tm, mainwindow, 1 );
		this.dbPane = dbPane;
		this.parent = parent;

		addHead();

		Font readerFont = title.getFont().deriveFont( 12.0f );
		PSTree pst = new PSTree();
		// The model is built on the same PSTree root that ReaderTree.getRoot returns, so nodes
		// inserted through getRoot appear in the displayed model.
		readerTree = new ReaderTree( new DefaultTreeModel( pst.getRoot() ), tm, pst );
		readerTree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
		readerTree.setEditable( false );
		readerTree.setShowsRootHandles( false );
		readerTree.addMouseListener( new MyMouseListener() );
		readerTree.addTreeSelectionListener( new MyTreeSelectionListener() );
		readerTree.addKeyListener( new MyKeyListener() );
		readerTreeScrollPane = new JScrollPane(
								readerTree,
								JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
								JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		GridBagConstraints readerTreeGbc = makegbc( 0,gbc_y++,gbc_max_width,1 );
		// The tree row gets weight 100 in both directions and fills its cell, so it takes all
		// spare space of the panel.
		readerTreeGbc.weightx = 100.0;
		readerTreeGbc.weighty = 100.0;
		readerTreeGbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints( readerTreeScrollPane,readerTreeGbc );
		UiHelper.add( readerTreeScrollPane,this,readerFont,false );

		addTail();
		setGuiVisible();		// setzt sichtbare Komponenten
	}

	@Override
	public void setGuiVisible()
	{
		boolean editing = isEditing();
		setToolbarsVisible( editing );
		newReaderButton.setVisible( editing );
		newReaderButton.setEnabled( editing );
		removeReaderButton.setVisible( editing );
		// The remove button starts disabled because the selection is cleared below; only the
		// selection listener enables it again.
		removeReaderButton.setEnabled( false );
		setTitle();
		space_sep.setVisible( false );
		readerTree.clearSelection();
	}

	@Override
	public void setToolbarsVisible( boolean visible )
	{
		// The argument is overridden while not editing, so setToolbarsVisible(true) with no reader
		// map loaded still hides the toolbar.
		visible = isEditing() && visible;		// Toolbar nur beim Editieren sichtbar
		readerToolbar.setVisible( visible );
		if( visible )
		{
			newReaderButton.setVisible( visible );
			newReaderButton.setEnabled( visible );
			removeReaderButton.setVisible( visible );
			removeReaderButton.setEnabled( false );
			readerTree.clearSelection();		// Markierung loeschen
		}
	}

	@Override
	public void update( boolean overwrite )
	{
	}

	protected void addHead()
	{
		Font titleFont = title.getFont().deriveFont( 12.0f );

		// Reader-Toolbar
		readerToolbar = new JToolBar();
		readerToolbar.setFloatable( false );
		readerToolbar.setAlignmentX( 0.5f );
		readerToolbar.setAlignmentY( 0.5f );
		GridBagConstraints readerToolbarGbc = makegbc( 0,gbc_y++,gbc_max_width,1);
		readerToolbarGbc.fill = GridBagConstraints.BOTH;
		gbl.setConstraints( readerToolbar,readerToolbarGbc );
		add( readerToolbar );

		// Reader-hinzufuegen-Button
		newReaderButton = new JButton(
							textManager.getString( "menu.newreader" ),
							new ImageIcon( getClass().getResource( "/img/add16x16.png" ) ) );
		UiHelper.addButton( newReaderButton,readerToolbar,this,titleFont );

		// Reader-loeschen-Button
		removeReaderButton = new JButton(
							textManager.getString( "menu.removereader" ),
							new ImageIcon( getClass().getResource( "/img/remove16x16.png" ) ) );
		UiHelper.addButton( removeReaderButton,readerToolbar,this,titleFont );

		// Title
		addTitle();
	}

	protected void addTail()
	{
		// abschliessende Zeile (Spacer)
		addSpaceSep();
	}

	@Override
	public void actionPerformed( ActionEvent ae )
	{
		Object source = ae.getSource();		// Event-Objekt ermitteln
		if( source==newReaderButton )			// Reader-hinzufuegen-Button
			newReader();
		else if( source==removeReaderButton )	// Reader-entfernen-Button
			deleteReader();
	}

	/**
	 * Replaces the shown readers completely: the tree is emptied first, and a null map leaves it
	 * empty and turns editing off.
	 */
	protected void setProfileReader( TreeMap<String,Reader> profileReader )
	{
		psReader = profileReader;
		ptRemoveAll();
		if( psReader!=null )
		{
			PSJTree controllerTree = IntusPSSetup.getMainWindow().getControllerTree();
			// Readers are inserted in the map's key order, but each node is placed alphabetically
			// by ReaderTree.insertNode, so the insertion order does not decide positions.
			for( Reader reader : psReader.values() )
				addReader( reader,controllerTree );
			// Selecting row 0 and then clearing makes sure a selection event with no new path
			// fires, which resets selectedReader to null and disables the remove button.
			readerTree.setSelectionRow( 0 );
			readerTree.clearSelection();
		}
		setToolbarsVisible( isEditing() );
	}

	public void clearSelection()
	{
		readerTree.clearSelection();
	}

	protected void setTitle()
	{
		title.setText( textManager.getString( "table.reader" ) );
		title.setVisible( true );
		title_sep.setVisible( false );
	}

	@Override
	public void exchangeData( boolean write_to_constructor,
								   boolean write_from_dialog )
	{
		// keine Aktion
	}

	@Override
	public boolean verifyInput( boolean display_error_messages )
	{
		return false;
	}

	private void showPopup( int x, int y )
	{
		// The menu is built anew for each call, so the enabled state of its delete item reflects
		// the current selectedReader.
		if( isEditing() )
			getPopupMenu( new MyActionListener() )
				.show( readerTree,x,y );
	}

	private JPopupMenu getPopupMenu( MyActionListener actionListener )
	{
		JPopupMenu popupMenu = new JPopupMenu();
		JMenuItem menuItem = new JMenuItem(
								textManager.getString( "menu.newreader" ),
								new ImageIcon( getClass().getResource("/img/add16x16.png" ) ) );
		menuItem.setActionCommand( "newreader" );
		menuItem.addActionListener( actionListener );
		popupMenu.add( menuItem );
		menuItem = new JMenuItem(
								textManager.getString( "menu.removereader" ),
								new ImageIcon( getClass().getResource("/img/remove16x16.png" ) ) );
		menuItem.setActionCommand( "delete" );
		menuItem.addActionListener( actionListener );
		// Deleting is offered only when a Reader node is selected; with a controller or the root
		// selected the item is greyed out.
		menuItem.setEnabled( selectedReader!=null );
		popupMenu.add( menuItem );
		return popupMenu;
	}

	private final boolean isEditing()
	{
		// nur editierbar, wenn die Datenbank nicht read only ist und Reader geladen sind
		return !dbPane.isReadOnly() && psReader!=null;
	}

	private void newReader()
	{
		if( !isEditing() )
			return;

		AddReaderDialog addDialog = new AddReaderDialog( mainwindow,textManager );
		boolean apply = addDialog.showDialog( dbPane );
		// Editing is checked again after the modal dialog returns, so nothing is added if the
		// reader map was cleared or the database became read-only while it was open.
		if( isEditing() && apply )
		{
			try
			{
				Reader reader = new Reader( addDialog.getReader() );
				// A reader whose comparable name is already a key is silently dropped, leaving map
				// and tree unchanged; a NumberFormatException while building the reader also ends
				// the addition without a message.
				if( !psReader.containsKey( reader.getComparableName() ) )
				{
					PSJTree controllerTree = IntusPSSetup.getMainWindow().getControllerTree();
					psReader.put( reader.getComparableName(),reader );
					addReader( reader,controllerTree );
					// Same select-then-clear step as in setProfileReader, so the new reader is not
					// left selected.
					readerTree.setSelectionRow( 0 );
					readerTree.clearSelection();
				}
			}
			catch( NumberFormatException nfex )
			{
			}
		}
	}

	private class MyActionListener
		implements ActionListener
	{
		@Override
		public void actionPerformed( ActionEvent ae )
		{
			String action = ae.getActionCommand();
			if( action.equals( "newreader" ) )
				newReader();
			else if( action.equals( "delete" ) )
				deleteReader();
		}
	}

	private void deleteReader()
	{
		if( !isEditing() )
			return;

		if( selectedReader!=null )
			if( JOptionPane.showConfirmDialog(
					dbPane,
					textManager.getString(
							selectedReader instanceof Reader
								? "msg.removepsreader" : "msg.removepscontroller" ),
					textManager.getString( "msg.removetitle" ),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					new ImageIcon( getClass().getResource("/img/question32x32.png" ) ) )
						== JOptionPane.YES_OPTION )
			{
				// The controller is looked up by the reader's serial before the reader node is
				// removed; once the reader is gone, a controller with zero children is removed
				// too, so no empty controller stays in the tree.
				ReaderController controller = readerTree.getController( selectedReader.getSerial() );
				psReader.remove( selectedReader.getComparableName() );
				ptRemoveNode( selectedReader );
				selectedReader = null;
				if( readerTree.getChildCount( controller )==0 )
					ptRemoveNode( controller );
			}
	}

	/**
	 * Looks up the matching controller in the main window's controller tree by serial and its head
	 * unit by reader number; when either is missing, the corresponding annotation is set to null
	 * instead of failing.
	 */
	private void addReader( Reader reader,PSJTree controllerTree )
	{
		PSController pscontroller = controllerTree.getController( reader.getSerial() );
		PSHeadUnit headUnit = null;
		if( pscontroller!=null)
			headUnit = pscontroller.getHeadUnit( reader.getReaderNo() );
		reader.setAnnotation( headUnit==null ? null : headUnit.getInfoAnnotation() );
		ReaderController controller = new ReaderController(
											reader,
											pscontroller==null ? null : pscontroller.getInfoAnnotation() );
		// A new ReaderController is built on each call, but ptInsertController discards it when a
		// controller with that serial already exists, so two readers with serial "A" end up under
		// one controller node.
		ptInsertController( controller );
		ptInsertReader( reader );
	}

	/********************************************************************
	 * ergaenzt einen PSController in den Einlass-Baum
	 * und setzt ihn sichtbar
	 *
	 * @param controller PSController-Objekt
	 */
	private void ptInsertController( ReaderController controller )
	{
		// Controllers are unique per serial among the root's children.
		if( readerTree.getController( controller.getSerial() )!=null )
			return;
		ptInsertNode( controller,readerTree.getRoot(),true );
	}

	/********************************************************************
	 * ergaenzt einen Reader in den Einlass-Baum
	 * und setzt ihn sichtbar
	 *
	 * @param reader Reader-Objekt
	 */
	private void ptInsertReader( Reader reader )
	{
		ReaderController controller = readerTree.getController( reader.getSerial() );
		// Within addReader the controller was inserted just before, so this lookup finds it; a
		// reader without a controller node is not inserted.
		if( controller==null )
			return;
		ptInsertNode( reader,controller,true );
	}

	/********************************************************************
	 * ergaenzt ein PSObject in den Tree
	 *
	 * @param obj PSObjekt, das angehaengt werden soll
	 * @param parent gewuenschter Parent des PSObjects
	 * @param set_visible soll der Knoten nach dem Anhaengen selektiert werden?
	 */
	private void ptInsertNode(
					DefaultMutableTreeNode obj,
					DefaultMutableTreeNode parent,
					boolean set_visible )
	{
		// Must be computed before insertNode: it is true only when the very first child goes under
		// the root, and then row 0 (the root) is expanded so that child becomes visible.
		boolean expand = parent==readerTree.getRoot() && parent.getChildCount()==0;
		readerTree.insertNode( obj,parent );
		if( set_visible )
			ptSetVisible( obj );
		if( expand )
			readerTree.expandRow( 0 );
	}

	/********************************************************************
	 * selektiert ein PSObjekt im Baum
	 *
	 * @param obj PSObjektelement
	 */
	private void ptSetVisible( DefaultMutableTreeNode obj )
	{
		readerTree.setVisible( obj,true );
	}

	private void ptRemoveNode( DefaultMutableTreeNode node )
	{
		readerTree.removeNode( node );
	}

	private void ptRemoveAll()
	{
		// Selection moves to the root before the children are detached, so no removed node stays
		// selected.
		readerTree.setSelectionRow( 0 );
		ptRemoveAllChildren( readerTree.getRoot() );
	}

	/********************************************************************
	* entfernt alle child-nodes eines Knotens
	*
	* @param obj PSObjekt, fuer das alle Kind-Elemente entfernt werden
	*/
	private void ptRemoveAllChildren( DefaultMutableTreeNode obj )
	{
		readerTree.removeAllChildren( obj );
	}

	/********************************************************************
	 * interne Klasse, die Mouse-Events verwaltet
	 * (nur fuer den Baum verwendbar!)
	 */
	private class MyMouseListener
		implements MouseListener
	{
		@Override
		public void mouseClicked( MouseEvent me )
		{
		}

		@Override
		public void mousePressed( MouseEvent me )
		{
			maybePopupTrigger( me );
		}

		@Override
		public void mouseReleased( MouseEvent me )
		{
			maybePopupTrigger( me );
		}

		@Override
		public void mouseEntered( MouseEvent me )
		{
		}

		@Override
		public void mouseExited( MouseEvent me )
		{
		}

		private void maybePopupTrigger( MouseEvent me )
		{
			Component srce = me.getComponent();
			int x = me.getX();
			int y = me.getY();
			// Both press and release call this because platforms differ in which of the two events
			// reports the popup trigger.
			if( me.isPopupTrigger() && srce.equals( readerTree ) )
				showPopup( x,y );
		}
	}

	/********************************************************************
	 * interne Klasse, die Key-Events verwaltet
	 * (nur fuer den Baum verwendbar!)
	 */
	private class MyKeyListener
		implements KeyListener
	{
		@Override
		public void keyTyped( KeyEvent ke )
		{
			char code = ke.getKeyChar();
			// Only modifier bits in DbPane.keyModMask count, so other held keys do not stop the
			// Delete handling below.
			int modifiers = ke.getModifiersEx() & DbPane.keyModMask;
			if( !isEditing() )
				return;
			// Plain Enter, Escape and digits are ignored here.
			if( modifiers==0 && (code==KeyEvent.VK_ENTER
							|| code==KeyEvent.VK_ESCAPE
							|| Character.isDigit( code) ) )
				return;
			switch( code )
			{
				case KeyEvent.VK_DELETE:
					// The Delete key deletes only when pressed without modifiers while the tree
					// has focus, and deleteReader still asks for confirmation.
					if( readerTree.isFocusOwner() && modifiers==0 )
						deleteReader();
					break;
			}
		}

		@Override
		public void keyPressed( KeyEvent ke )
		{
		}

		@Override
		public void keyReleased( KeyEvent ke )
		{
			int code = ke.getKeyCode();
			int modifiers = ke.getModifiersEx() & DbPane.keyModMask;
			if( !isEditing() )
				return;
			switch( code )
			{
				case KeyEvent.VK_F10:
				case KeyEvent.VK_CONTEXT_MENU:
					if( readerTree.isFocusOwner() )
					{
						// The context-menu key is accepted only with no modifiers and F10 only
						// with exactly Shift, so plain F10 or Ctrl+Shift+F10 do nothing here.
						if( (code==KeyEvent.VK_CONTEXT_MENU
										&& modifiers!=0)
									|| (code==KeyEvent.VK_F10
										&& modifiers!=KeyEvent.SHIFT_DOWN_MASK) )
							break;
						TreePath path = readerTree.getSelectionPath();
						if( path!=null )
						{
							// The popup opens at the right edge of the selected row, and the key
							// event is consumed so no other handling acts on it; with nothing
							// selected no popup is shown.
							ke.consume();
							Rectangle pathBounds = readerTree.getPathBounds( path );
							showPopup( pathBounds.x+pathBounds.width,pathBounds.y );
						}
					}
					break;
			}
		}
	}

	/********************************************************************
	 * interne Klasse, die Selection-Events verwaltet
	 * (nur fuer den Baum verwendbar!)
	 */
	private class MyTreeSelectionListener
		implements TreeSelectionListener
	{
		@Override
		public void valueChanged( TreeSelectionEvent tse )
		{
			TreePath path = tse.getNewLeadSelectionPath();
			// Both values are reset first, so selecting a controller or the root, or clearing the
			// selection, leaves deletion disabled.
			selectedReader = null;
			removeReaderButton.setEnabled( false );

			Object obj = null;
			if( path!=null )
				obj = path.getLastPathComponent();
			if( obj!=null && obj instanceof Reader )
			{
				selectedReader = (Reader)obj;
				removeReaderButton.setEnabled( true );
			}
		}
	}
}
