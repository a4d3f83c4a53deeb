/*
 * Lets the user pick a running head unit and then runs an add-card session against it in the
 * background, showing progress in a label. The constructor fills a tree with cloned controllers
 * and with those of their head units that answer readInfo and report running. Selecting a head
 * unit arms OK, and OK or a double click starts an AddCardTask. The task publishes results;
 * process() shows their text and keeps the last non-guide one, and the change to DONE copies it
 * into the dialog and closes it unless a cancel prompt is open. lockObj guards addCardTask and the
 * enroll connection, which the event thread and the worker share.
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
import de.solmevex.pssetup.IntusPSSetup;

import java.awt.BorderLayout;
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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class AddCardDialog extends MyDialog implements PropertyChangeListener {

	private static final long serialVersionUID = 4961915512843765570L;

	/**
	 * Inserts node under parent and expands the root row when this is the root's first child,
	 * since only then does the root have something to show.
	 */
	private void ptInsertNode(DefaultMutableTreeNode node,DefaultMutableTreeNode parent, boolean moveVisible) {
		boolean expand_root = false;

		// The emptiness test has to run before insertNode, because afterwards the root's child
		// count is no longer zero.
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

	/**
	 * Set by the selection listener and null whenever the selection is not a head unit; onOk does
	 * nothing while it is null, and the worker uses it as the enroll target.
	 */
	private PSHeadUnit selectedHeadUnit = null;

	@Override
	public void actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();

		// Escape is registered on the root pane with this dialog as listener, so an Escape press
		// arrives with the root pane as source and is handled as cancel.
		if(source == this.okButton) {
			onOk();
		}
		else if(source == this.cancelButton || source == this.getRootPane()) {
			onCancel();
		}
	}

	private PSJTree psJTree;
	private JScrollPane controllerTreeScrollPane;
	private final JLabel progressLabel;

	private AddCardTask addCardTask = null;
	/**
	 * True only while the cancel confirmation is open, so that a task finishing meanwhile does not
	 * close the dialog underneath the prompt.
	 */
	private boolean addCardCancelMaybe = false;
	private boolean addCardCancelled = false;
	private boolean addCardDone = false;

	private void onOk() {
		if(this.selectedHeadUnit == null) {
			return;
		}

		// The null check under the lock lets repeated OK or double clicks start at most one task.
		synchronized (this.lockObj) {
			if(this.addCardTask == null) {
				addCardTask = new AddCardTask();

				// The listener is attached before execute so the change to DONE cannot be missed.
				addCardTask.addPropertyChangeListener(this);

				psJTree.setEnabled(false);

				okButton.setEnabled(false);
				okButton.setVisible(false);

				addCardTask.execute();
			}
		}
	}

	private void onCancel() {
		synchronized (this.lockObj) {
			// With no task running, cancel closes at once and marks the dialog as cancelled.
			if(this.addCardTask == null) {
				this.addCardCancelled = true;
				this.setVisible(false);
			}
			else {
				this.addCardCancelMaybe = true;

				if(JOptionPane.showConfirmDialog(this,this.textManager.getString("msg.canceladdcard"),this.textManager.getString("msg.canceladdcardtitle"),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,new ImageIcon(this.getClass().getResource("/img/question32x32.png"))) == JOptionPane.YES_OPTION) {
					this.addCardCancelled = true;
					this.addCardCancelMaybe = false;
					this.dialogRc = false;

					// addCardTask can already be null if the task finished while the prompt was
					// open. When cancel(true) succeeds, the worker reaches DONE and propertyChange
					// closes the dialog. When it fails, nothing else will close it, so it closes
					// here.
					if(this.addCardTask == null || !this.addCardTask.cancel(true)) {
						this.dialogRc = false;
						this.setVisible(false);
					}
				}
				else {
					this.addCardCancelMaybe = false;

					// If the task finished while the prompt was open, propertyChange skipped
					// closing because addCardCancelMaybe was set, so the close happens here.
					if(this.addCardDone) {
						this.setVisible(false);
					}
				}
			}
		}
	}

	private final Object lockObj = new Object();

	/**
	 * Copied from the task's finalResult at DONE; it stays null if no final state was ever
	 * published.
	 */
	private PSControllerTools.AddCardResult addCardResult = null;

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String propertyName = evt.getPropertyName();

		if(propertyName == null) {
			return;
		}

		if(propertyName.equals("state")) {
			synchronized (this.lockObj) {
				if(this.addCardTask != null) {
					// The result is taken and the connection ended before addCardTask is cleared,
					// so that no later path can reach the finished worker.
					if((SwingWorker.StateValue)evt.getNewValue() == SwingWorker.StateValue.DONE) {
						this.addCardDone = true;
						this.addCardResult = this.addCardTask.finalResult;
						addCardTask.endAddCard();
						this.addCardTask = null;
					}
				}
			}

			if(this.addCardDone) {
				// The result counts as success only for an uncancelled ADDCARD_OK. For example, a
				// published ADDCARD_TIMEDOUT leaves dialogRc false even though the dialog closes
				// normally.
				this.dialogRc = !this.addCardCancelled && this.addCardResult != null && this.addCardResult.state == PSControllerTools.ADDCARD_STATE.ADDCARD_OK;

				if(!this.addCardCancelMaybe) {
					this.setVisible(false);
				}
			}
		}
	}

	/**
	 * Indexed by MSG_GUID_IDX ordinal (NO_GUID 0, GUID_ADDCARD_START 1), so this order must match
	 * the enum.
	 */
	private static final String [] GUIDE_MSG = {
		IntusPSSetup.getTextManager().getString("msg.no_guid"),
		IntusPSSetup.getTextManager().getString("msg.guid_addcard")
	};

	private enum MSG_GUID_IDX {
		NO_GUID,
		GUID_ADDCARD_START
	}

	public PSControllerTools.AddCardResult getAddCardResult() {
		return this.addCardResult;
	}

	public boolean getAddCardCancelled() {
		return this.addCardCancelled;
	}

	public PSHeadUnit getSelectedHeadUnit() {
		return this.selectedHeadUnit;
	}

	final GridBagPanel centerPanel;

	public AddCardDialog(Window parent,TextManager textManager,PSHeadUnit selectHeadUnit) {
		super(parent,textManager,"addcard.title",null,"addcard.set","addcard.cancel");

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

		this.progressLabel = new JLabel();
		this.progressLabel.setHorizontalAlignment(SwingConstants.CENTER);
		this.progressLabel.setText(textManager.getString("label.select_headunit"));

		gbc = GridBagPanel.makegbc(0,y++,2,1);
		gbc.weightx = 100.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.centerPanel.gbl.setConstraints(this.progressLabel,gbc);
		UiHelper.add(this.progressLabel,this.centerPanel,this.font,true);

		dummy = new JLabel();
		dummy.setHorizontalAlignment(SwingConstants.CENTER);
		dummy.setText(" ");
		gbc = GridBagPanel.makegbc(0,y++,2,1);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		this.centerPanel.gbl.setConstraints(dummy,gbc);
		UiHelper.add(dummy,this.centerPanel,this.font,true);

		// Only controllers that are not from broadcast and support local enroll are listed, as
		// clones.
		final Vector<PSController> controllers = IntusPSSetup.getMainWindow().getControllerTree().getAllController();

		if(!controllers.isEmpty()) {
			PSControllerTools psTools = new PSControllerTools();

			for(final PSController controller:controllers) {
				if(!controller.fromBcast() && controller.supportsLocalEnroll()) {
					final PSController mycontroller = controller.myclone();

					this.ptInsertNode(mycontroller,this.psJTree.getRoot(),true);

					for(final PSHeadUnit headUnit : mycontroller.getHeadUnits()) {
						// readInfo runs for each head unit while the dialog is being built. A head
						// unit appears only when the call returns non-null and the unit reports
						// running.
						Vector<String> alive = headUnit.readInfo(psTools,mycontroller,false);

						if(alive != null) {
							if(headUnit.isRunning()) {
								this.ptInsertNode(headUnit,mycontroller,true);

								if(headUnit.equals(selectHeadUnit)) {
									// Selects the last visible row, taken as the head unit just
									// inserted; the selection listener then sets selectedHeadUnit
									// and enables OK.
									this.psJTree.setSelectionRow(this.psJTree.getRowCount()-1);
								}
							}
						}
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
	 * dialogRc is read after setVisible returns, and only propertyChange sets it true, for an
	 * ADDCARD_OK result.
	 */
	public boolean showDialog(Component root) {
		this.setLocationRelativeTo(root);
		this.setVisible(true);

		return this.dialogRc;
	}

	/**
	 * The worker talks to the head unit off the event thread and hands AddCardResult values to
	 * process() through publish.
	 */
	private class AddCardTask extends SwingWorker<Void,PSControllerTools.AddCardResult> {
		private final PSControllerTools psTools = new PSControllerTools();
		private PSControllerTools.EnrollConn addCardConn = null;

		protected PSControllerTools.AddCardResult finalResult = null;

		/**
		 * Called both from done() and from propertyChange. Nulling the connection under the lock
		 * makes the second call a no-op, so endEnroll runs once per connection.
		 */
		protected void endAddCard() {
			synchronized (lockObj) {
				if(this.addCardConn != null) {
					psTools.endEnroll(addCardConn);
					this.addCardConn = null;
				}
			}
		}

		@Override
		public Void doInBackground() {
			progressLabel.setText(textManager.getString("msg.addcardconnecting"));

			if((this.addCardConn = this.psTools.startAddCard(selectedHeadUnit)) != null) {
				// Polls addCard until it returns null or a batch holds a non-guide state. For
				// example, a batch of [GUIDE, GUIDE, OK] publishes all three and stops, while a
				// batch of [GUIDE] polls again.
				for(;;) {
					List<PSControllerTools.AddCardResult> res = this.psTools.addCard(this.addCardConn);

					if(res == null) {
						break;
					}

					// guide messages are only progress; stop at the first final state
					boolean gotResult = false;
					for(PSControllerTools.AddCardResult result:res) {
						// Publishing happens before the state test so the final result also
						// reaches process() and finalResult.
						this.publish(result);
						if(result.state != PSControllerTools.ADDCARD_STATE.ADDCARD_GUIDE_MSG) {
							gotResult = true;
							break;
						}
					}

					if(gotResult) {
						break;
					}
				}
			}
			else {
				// A failed connection is still published, so the label shows it and finalResult
				// carries ADDCARD_CONNECT_FAILED.
				this.publish(psTools.new AddCardResult(PSControllerTools.ADDCARD_STATE.ADDCARD_CONNECT_FAILED));
			}

			return null;
		}

		@Override
		public void done() {
			this.endAddCard();
		}

		@Override
		public void process(List<PSControllerTools.AddCardResult> result) {
			if(result == null) {
				return;
			}

			// Batches are handled in order, so finalResult ends as the last non-guide result seen.
			for(PSControllerTools.AddCardResult res: result) {
				String msg = null;

				switch (res.state) {
					case ADDCARD_GUIDE_MSG:
						MSG_GUID_IDX msg_guid_idx = MSG_GUID_IDX.NO_GUID;

						// Only guide_msg 1 selects the start text; any other value shows the
						// NO_GUID text.
						if(res.guide_msg == 1) {
							msg_guid_idx = MSG_GUID_IDX.GUID_ADDCARD_START;
						}

						msg = GUIDE_MSG[msg_guid_idx.ordinal()];

						break;
					case ADDCARD_OK:
						msg = textManager.getString("msg.addcardok");
						break;
					case ADDCARD_TIMEDOUT:
						msg = textManager.getString("msg.addcardtimedout");
						break;
					case ADDCARD_CANCELLED:
						msg = textManager.getString("msg.addcardcancelled");
						break;
					case ADDCARD_CONNECT_FAILED:
						msg = textManager.getString("msg.addcardconnectfailed");
						break;
				}

				if(msg != null) {
					progressLabel.setText(msg);
				}

				if(res.state != PSControllerTools.ADDCARD_STATE.ADDCARD_GUIDE_MSG) {
					this.finalResult = res;
				}
			}
		}
	}

	private class MyMouseAdapter extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			// onOk ignores the double click unless a head unit is selected.
			if(e.getClickCount() == 2) {
				onOk();
			}
		}
	}

	private class MyTreeSelectionListener implements TreeSelectionListener {
		@Override
		public void valueChanged(final TreeSelectionEvent e) {
			final TreePath path = e.getNewLeadSelectionPath();

			// Resetting first means that selecting a controller node, or clearing the selection,
			// disarms OK and makes Cancel the default button for Enter.
			selectedHeadUnit = null;
			okButton.setEnabled(false);
			getRootPane().setDefaultButton(cancelButton);

			final Object obj = path != null ? path.getLastPathComponent() : null;

			if(obj != null && obj instanceof PSHeadUnit) {
				selectedHeadUnit = (PSHeadUnit)obj;
				okButton.setEnabled(true);
				getRootPane().setDefaultButton(okButton);
			}
		}
	}
}
