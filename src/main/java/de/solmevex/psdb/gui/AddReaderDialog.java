/*
 * Asks for a reader identifier, which the user types or fills in by picking a head unit from a
 * tree of non-broadcast controllers. Selecting a head unit writes Reader.getReader(controller
 * serial, reader number) into the text field. OK or a double click accepts the text only if
 * constructing a Reader from it does not throw NumberFormatException, and otherwise shows
 * msg.readerisinvalid. After showDialog returns true, getReader gives the raw field text.
 */
package de.solmevex.psdb.gui;

import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.datatype.PSHeadUnit;
import de.solmevex.pscommon.datatype.PSTree;
import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.LimitedTextField;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.PSJTree;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.psdb.datatype.Reader;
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
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class AddReaderDialog extends MyDialog {

	private static final long serialVersionUID = -7395104407851305960L;

	/**
	 * Inserts node under parent and expands the root row after the root's first child is added;
	 * the emptiness test must come before insertNode.
	 */
	private void ptInsertNode(DefaultMutableTreeNode node,DefaultMutableTreeNode parent, boolean moveVisible) {
		boolean expand_root = false;

		if(parent == psJTree.getRoot()) {
			if(parent.getChildCount() == 0) {
				expand_root = true;
			}
		}

		psJTree.insertNode(node, parent);
		if(moveVisible) this.ptSetVisible(node);

		if(expand_root) {
			psJTree.expandRow(0);
		}
	}

	private void ptSetVisible(DefaultMutableTreeNode node) {
		this.psJTree.setVisible(node, false);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();

		// Escape is registered on the root pane with this dialog as listener, so a root-pane
		// source means Escape and is treated as cancel.
		if(source == this.okButton) {
			onOk();
		}
		else if(source == this.cancelButton || source == this.getRootPane()) {
			onCancel();
		}
	}

	private PSJTree psJTree;
	private JScrollPane controllerTreeScrollPane;

	private void onOk() {
		// An empty field is ignored silently, with no error message.
		if(this.reader.getText().length() == 0) return;

		Reader reader = null;

		try {
			// The Reader is built only to validate the text and is then discarded; getReader
			// returns the text itself.
			reader = new Reader(this.reader.getText());
		}
		catch(NumberFormatException e) {
			;
		}

		if(reader != null) {
			this.dialogRc = true;
			this.setVisible(false);
		}
		else {
			IntusPSSetup .getMainWindow().showError("msg.readerisinvalid");
		}
	}

	/**
	 * Cancel closes the dialog without setting dialogRc, so showDialog reports whatever value it
	 * already held.
	 */
	private void onCancel() {
		this.setVisible(false);
	}

	public String getReader() {
		return this.reader.getText();
	}

	final GridBagPanel centerPanel;
	private final LimitedTextField reader;

	public AddReaderDialog(Window parent,TextManager textManager) {
		super(parent,textManager,"addreader.title",null,"addreader.set","addreader.cancel");

		int y = 0;

		this.centerPanel = new GridBagPanel();
		this.add(this.centerPanel,BorderLayout.CENTER);

		JLabel dummy = new JLabel();
		dummy.setHorizontalAlignment(SwingConstants.CENTER);
		dummy.setText(" ");
		GridBagConstraints gbc = GridBagPanel.makegbc(0,y++,2,1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.centerPanel.gbl.setConstraints(dummy,gbc);
		UiHelper.add(dummy,this.centerPanel,this.font,true);

		// HeadUnit
		PSTree psTree = new PSTree();
		this.psJTree = new PSJTree(new DefaultTreeModel(psTree.getRoot()),textManager,psTree);

		this.psJTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		this.psJTree.setEditable(false);
		this.psJTree.setShowsRootHandles(true);

		this.psJTree.addTreeSelectionListener(new MyTreeSelectionListener());
		this.psJTree.addMouseListener(new MyMouseAdapter());

		this.controllerTreeScrollPane = new JScrollPane(this.psJTree,ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		gbc = GridBagPanel.makegbc(0,y++,2,1);
		gbc.weightx = 100.0;
		gbc.weighty = 100.0;
		gbc.fill = GridBagConstraints.BOTH;
		this.centerPanel.gbl.setConstraints(this.controllerTreeScrollPane,gbc);
		UiHelper.add(this.controllerTreeScrollPane,this.centerPanel,this.font,false);

		dummy = new JLabel();
		dummy.setHorizontalAlignment(SwingConstants.CENTER);
		dummy.setText(" ");
		gbc = GridBagPanel.makegbc(0,y++,2,1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.centerPanel.gbl.setConstraints(dummy,gbc);
		UiHelper.add(dummy,this.centerPanel,this.font,true);

		JLabel label = new JLabel();
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setText(textManager.getString("label.readerserialhu"));
		// The label sits in column 0 and the text field in column 1 of the same row, so y advances
		// only after the field is placed.
		gbc = GridBagPanel.makegbc(0,y,1,1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.centerPanel.gbl.setConstraints(label,gbc);
		UiHelper.add(label,this.centerPanel,this.font,true);

		this.reader = new LimitedTextField(128);
		this.reader.setFont(this.font);
		this.reader.setForeground(Color.BLACK);
		this.reader.setHorizontalAlignment(SwingConstants.LEFT);
		gbc = GridBagPanel.makegbc(1,y++,1,1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.centerPanel.gbl.setConstraints(this.reader,gbc);
		UiHelper.add(this.reader,this.centerPanel,this.font,false);

		final Vector<PSController> controllers = IntusPSSetup.getMainWindow().getControllerTree().getAllController();

		if(!controllers.isEmpty()) {
			for(final PSController controller:controllers) {
				// Unlike the add-card dialog, every head unit of each non-broadcast controller is
				// listed, with no readInfo, running or local-enroll check.
				if(!controller.fromBcast()) {
					final PSController mycontroller = controller.myclone();

					this.ptInsertNode(mycontroller,this.psJTree.getRoot(),true);

					for(final PSHeadUnit headUnit : mycontroller.getHeadUnits()) {
						this.ptInsertNode(headUnit,mycontroller,true);
					}
				}
			}
		}

		this.setResizable(true);
		this.setMinimumSize(new Dimension(300,500));
		this.pack();

		this.getRootPane().registerKeyboardAction(this,KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0),JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * dialogRc is read once setVisible returns, and only a successful onOk sets it true.
	 */
	public boolean showDialog(Component root) {
		this.setLocationRelativeTo(root);
		this.setVisible(true);

		return this.dialogRc;
	}

	private class MyMouseAdapter extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			// A double click validates whatever is in the field, whether typed or filled in by the
			// last selection.
			if(e.getClickCount() == 2) {
				onOk();
			}
		}
	}

	private class MyTreeSelectionListener implements TreeSelectionListener {
		@Override
		public void valueChanged(final TreeSelectionEvent e) {
			final TreePath path = e.getNewLeadSelectionPath();

			final Object obj = path != null ? path.getLastPathComponent() : null;

			// Selecting a controller node or clearing the selection leaves the field text
			// unchanged.
			if(obj != null && obj instanceof PSHeadUnit) {
				PSHeadUnit headUnit = (PSHeadUnit)obj;

				try {
					// If the serial or reader number cannot be converted, the exception is
					// swallowed and the previous text stays.
					reader.setText(Reader.getReader(headUnit.getController().getSerial(),headUnit.getReaderNo()));
				}
				catch(NumberFormatException ee) {
					;
				}
			}
		}
	}
}
