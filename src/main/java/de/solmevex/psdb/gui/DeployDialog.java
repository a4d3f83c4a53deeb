package de.solmevex.psdb.gui;

import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.PSControllerTools;
import de.solmevex.pscommon.tools.PSTool;
import de.solmevex.pscommon.tools.TextManager;
import de.solmevex.pssetup.IntusPSSetup;
import de.solmevex.pssetup.gui.MainWindow;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

/**
 * Dialog that uploads a database file to the chosen controllers and shows the progress of each one
 * in the table.
 */
public class DeployDialog extends MyDialog implements ListSelectionListener,
		PropertyChangeListener {

	private static final long serialVersionUID = 5553117429192269484L;

	/** panel with all components */
	private final GridBagPanel centerPanel;

	/** table model for the controller table */
	private final PSControllerTableModel controllerModel;

	/** controllers table */
	private final JTable controllerTable;

	/** scroll pane for the controller table */
	private final JScrollPane controllerPane;

	/** database file to deploy */
	private final File dbFile;

	private JToolBar actionToolbar = null;

	/** deploy button */
	private final JButton deployButton;

	/** Vector of Controller which support the database download */
	private final Vector<PSController> vpsc = new Vector<>();

	/** task for the execution of the deployment */
	private DeployTask deployTask = null;

	/** flag for cancelation of deployment */
	private boolean deployCancelled = false;

	/** deployment states */
	private enum DEPLOY_STATE {
		/** deployment pending */
		DEPLOY_PENDING,
		/** deployment started */
		DEPLOY_START,
		/** deployment done */
		DEPLOY_DONE,
		/** deployment succeeded */
		DEPLOY_SUCCESS,
		/** deployment failed */
		DEPLOY_FAILED,
	}

	/** list of deployment states */
	private List<DeployState> deployStateList = null;

	/** synchronisation lock object */
	private final Object lockObj = new Object();

	/** columns of the controller table */
	public static final int C_CONTROLLER = 0;
	/**
	 * The column indices must stay below the model's COLUMN_COUNT of 2.
	 */
	public static final int C_DEPLOYSTATE = 1;
	/** titles of the columns of the controller table */
	public static final String S_CONTROLLER = IntusPSSetup.getTextManager().getString("table.controller");
	public static final String S_DEPLOYSTATE = IntusPSSetup.getTextManager().getString("table.deploystate");

	/**
	 * The row is both the table row and the index into vpsc, because setController adds one row
	 * per controller in vpsc order.
	 */
	private class DeployState {
		protected final PSController controller;
		protected final int row;
		protected DEPLOY_STATE state;

		DeployState(PSController c, int r) {
			state = DEPLOY_STATE.DEPLOY_PENDING;
			controller = c;
			row = r;
		}
		/**
		 * Copy used for publishing. The worker keeps changing the original while process() runs
		 * later on the event dispatch thread, which could otherwise show a later state.
		 */
		DeployState(DeployState us) {
			controller = us.controller;
			row = us.row;
			state = us.state;
		}
	}

	private class DeployTask extends SwingWorker<Void, DeployState> {
		private final PSControllerTools ct = new PSControllerTools();
		private final Window owner;
		DeployTask(Window owner) {
			this.owner = owner;
		}

		@Override
		public Void doInBackground() {
			// Holds a copy of the password from the last successful upload and is passed to getPW
			// for the next controller. It is wiped in the outer finally.
			byte[] pw = null;
			try {
				// All selected rows are first shown as pending.
				for (DeployState ds : deployStateList) {
					dspublish(ds);
				}
				for (DeployState ds : deployStateList) {
					// A cancelled run leaves the controllers not yet reached untouched.
					if (isCancelled())
						break;
					PSController c = ds.controller;
					try {
						if (ct.isControllerOnline(c)) {
							// A false result ends the whole run. Rows not yet reached stay pending
							// and count as failed in propertyChange.
							if (MainWindow.getPW(owner, ct, c, null, false, pw)) {
								ds.state = DEPLOY_STATE.DEPLOY_START;
								dspublish(ds);
								// The file is always stored on the controller as "ps.db".
								if (ct.saveControllerFile(c, dbFile, "ps.db")) { //$NON-NLS-1$
									// PW im controller knoten ist aktuell
									byte[] controllerPw = c.getPw();
									// The previous copy is wiped before it is replaced. A clone is
									// taken because c.clearPw() in the finally below clears the
									// controller's own copy.
									PSTool.arrayclear(pw);
									pw = PSTool.arrayclone(controllerPw);
									ds.state = DEPLOY_STATE.DEPLOY_DONE;
									dspublish(ds);
									if (ct.reloaddb(c)) {
										ds.state = DEPLOY_STATE.DEPLOY_SUCCESS;
										dspublish(ds);
									} else {
										ds.state = DEPLOY_STATE.DEPLOY_FAILED;
										dspublish(ds);
									}
								} else {
									ds.state = DEPLOY_STATE.DEPLOY_FAILED;
									dspublish(ds);
								}
							} else {
								ds.state = DEPLOY_STATE.DEPLOY_FAILED;
								dspublish(ds);
								break;	// ist wohl abgebrochen worden!
							}
						} else {
							ds.state = DEPLOY_STATE.DEPLOY_FAILED;
							dspublish(ds);
						}
					} finally {
						// Runs for every controller whatever the outcome, including when an
						// exception is thrown.
						c.clearPw();
					}
				}
			} finally {
				PSTool.arrayclear(pw);
			}
			return null;
		}

		@Override
		public void done() {
			// nothing to do here
		}

		@Override
		public void process(List<DeployDialog.DeployState> list) {
			if (list != null) {
				for (DeployState ds : list) {
					String s;
					switch (ds.state) {
						case DEPLOY_DONE: {
							s = "msg.deploydone";
							break;
						}
						case DEPLOY_FAILED: {
							s = "msg.deployfailed";
							break;
						}
						case DEPLOY_PENDING: {
							s = "msg.deploypending";
							break;
						}
						case DEPLOY_START: {
							s = "msg.deploystart";
							break;
						}
						case DEPLOY_SUCCESS: {
							s = "msg.deploysuccess";
							break;
						}
						default: {
							s = "STRANGE";
							break;
						}
					}
					// process() runs on the event dispatch thread, so the table model is only
					// changed there.
					controllerModel.setValueAt(textManager.getString(s), ds.row, C_DEPLOYSTATE);
				}
			}		
		}

		private void dspublish(DeployState ds) {
			DeployState[] dsarr = new DeployState[]{ 
				new DeployState(ds)
			};
			// Publishes a single snapshot per call.
			publish(dsarr);
		}
	}

	/**
	 * The controller table model.
	 */
	private class PSControllerTableModel extends DefaultTableModel {

		private static final long serialVersionUID = 1104621511474129271L;

		private static final int COLUMN_COUNT = 2;

		PSControllerTableModel() {
			// Starts with no rows and two columns.
			super(0, COLUMN_COUNT);
		}

		@Override
		public int getColumnCount() {
			return COLUMN_COUNT;
		}

		@Override
		public String getColumnName(int columnIndex) {
			switch (columnIndex) {
			case C_CONTROLLER:
				return S_CONTROLLER;
			case C_DEPLOYSTATE:
				return S_DEPLOYSTATE;
			default:
				return "";
			}
		}

		/**
		 * @param columnIndex
		 *            the column being queried
		 * @return the String.class
		 */
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		/**
		 * @param row
		 *            the row whose value is to be changed
		 * @param column
		 *            the column whose value is to be changed
		 * @return <code>true</code>: no cell editable
		 */
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		/**
		 * Clears the table and clears the selection. All controller are removed.
		 */
		void clear() {
			setRowCount(0);
			controllerTable.clearSelection();
		}

		/**
		 * Sets all controllers of {@link DeployDialog#vpsc} to the table model.
		 */
		void setController() {
			clear();
			for (PSController m : vpsc) {
				addController(m);
			}
		}

		/**
		 * Add a controller to the table model. 
		 * 
		 * @param c
		 *            controller
		 */
		void addController(PSController c) {
			Vector<String> rowvals = new Vector<>(COLUMN_COUNT);
			final String ic = c.getInfoAnnotation();
			final String sc = c.toString();
			// Shows "annotation (controller)", or only the controller text when there is no
			// annotation.
			rowvals.addElement(ic==null ? sc : ic + " (" + sc + ")"); //$NON-NLS-1$, $NON-NLS-2$, $NON-NLS-3$ //$NON-NLS-4$
			rowvals.addElement(""); //$NON-NLS-1$
			addRow(rowvals);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object getValueAt(int row, int column) {
			return super.getValueAt(row, column);
		}

	}

	/**
	 * Constructor.
	 * Creates a dialog that represents the parent window, the TextManager instance
	 * and helping texts for the dialog.
	 * @param parent
	 *            parent window, can be <code>null</code>
	 * @param tm
	 *            TextManager instance, is not <code>null</code>
	 * @param dbf
	 *            database file, is not <code>null</code>
	 */
	public DeployDialog(Window parent, TextManager tm, File dbf) {
		// okButton serves as the cancel and close button (see actionPerformed).
		super(parent, tm, "deploydialog.title", "deploydialog.controller", "deploydialog.end", null); //$NON-NLS-1$ //$NON-NLS-2$, $NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		dbFile = dbf;

		// layout
		centerPanel = new GridBagPanel();
		add(centerPanel, BorderLayout.CENTER);

		// table des controllers
		controllerModel = new PSControllerTableModel();
		controllerTable = new JTable(controllerModel);
		controllerTable.getSelectionModel().addListSelectionListener(this);
		controllerPane = new JScrollPane(controllerTable);
		GridBagConstraints gbc = GridBagPanel.makegbc(0, 0, 1, 1);
		gbc.weightx = 100d;
		gbc.weighty = 100d;
		gbc.fill = GridBagConstraints.BOTH;
		centerPanel.gbl.setConstraints(controllerPane, gbc);
		UiHelper.add(controllerPane, centerPanel, font, false);

		// action toolbar
		actionToolbar = new JToolBar();
		actionToolbar.setFloatable(false);
		actionToolbar.setAlignmentX(0.5f);
		actionToolbar.setAlignmentY(0.5f);
		gbc = GridBagPanel.makegbc(0, 1, 1, 1);
		gbc.fill = GridBagConstraints.BOTH;
		centerPanel.gbl.setConstraints(actionToolbar, gbc);
		UiHelper.add(actionToolbar, centerPanel, font, true);

		deployButton = new JButton(tm.getString("menu.deploydb"), new ImageIcon(getClass().getResource("/img/add16x16.png"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		UiHelper.addButton(deployButton, actionToolbar, this, font);
		deployButton.setEnabled(false);

		/*
		 * Alle Controller finden, die nicht per Broadcast gefunden wurden
		 * und den Datenbank-Download unterstuetzen
		 */
		for (PSController c : IntusPSSetup.getMainWindow().getControllerTree().getAllController()) {
			// Only controllers not found by broadcast and supporting the database download are
			// listed.
			if (!c.fromBcast() && c.supportsDbDownload()) {
				vpsc.add(c);
			}
		}

		controllerModel.setController();
		// All rows start selected. The selection listener is already registered, so this enables
		// the deploy button unless the list is empty.
		controllerTable.selectAll();
		controllerTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE); //$NON-NLS-1$

		setResizable(false);
		pack();

	}

	/**
	 * Shows the dialog.
	 * 
	 * @param parent
	 *            component for positioning the dialog
	 * @return always <code>true</code>
	 */
	public boolean showDialog(Component parent) {
		setLocationRelativeTo(parent);
		setVisible(true);
		return true;
	}

	/**
	 * {@inheritDoc} <br>
	 * {@link #deployButton}
	 * <ul>
	 * <li> {@link #deployButton}: calls the method {@link #startDeploy()}</li>
	 * </ul>
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		final Object eo = e.getSource();
		if (eo == deployButton) {
			startDeploy();
		} else if (eo == okButton) {
			// (cancel)
			synchronized (lockObj) {
				// While a deployment runs, closing needs confirmation. Without a running task the
				// dialog closes at once.
				if (deployTask != null) {
					if (JOptionPane.showConfirmDialog(this, textManager.getString("msg.canceldeploy"), textManager.getString("msg.canceldeploytitle"),
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, new ImageIcon(getClass().getResource("/img/question32x32.png"))) == JOptionPane.YES_OPTION) { //$NON-NLS-1$
						deployCancelled = true;
						// If cancel succeeds, the DONE state event reaches propertyChange, which
						// closes the dialog because deployCancelled is set. If the task has
						// finished meanwhile, even while this question was open, the dialog is
						// closed here.
						if (deployTask != null && deployTask.cancel(true)) {
							// ja, der dialog wird hoffentlich durch property change geschlossen
						} else {
							// nicht mehr in der transaktion drin, schliessen jetzt!!
							setVisible(false);
						}
					}
				} else {
					setVisible(false);
				}
			}
		}
	}

	/**
	 * Execute the selected deployment task.
	 */
	private void startDeploy() {
		// ausfuehren
		final boolean selected = controllerTable.getSelectedRowCount() != 0;
		// Nothing happens when no row is selected or the table is empty.
		if (selected) {
			final int count = controllerTable.getRowCount();
			if (count != 0) {
				DeployState ds;
				synchronized (lockObj) {
					// Under the lock, a second click cannot start another run while one is active.
					if (deployTask == null) {
						deployStateList = new LinkedList<>();
						for (int i = 0; i < count; i++) {
							if (controllerTable.isRowSelected(i)) {
								// No sorter is installed, so the view row equals the vpsc index.
								PSController c = vpsc.get(i);
								ds = new DeployState(c, i);
								deployStateList.add(ds);
							} else {
								// Clears any state text left from an earlier run on rows not
								// included now.
								controllerModel.setValueAt("", i, C_DEPLOYSTATE); //$NON-NLS-1$
							}
						}
						// The table and the button stay disabled until propertyChange sees the
						// task finish.
						controllerTable.setEnabled(false);
						deployButton.setEnabled(false);
						deployTask = new DeployTask(this);
						deployTask.addPropertyChangeListener(this);
						deployTask.execute();
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc} <br>
	 * If the property name of the {@link DeployDialog.DeployTask} is "state", the
	 * state of the deployment is checked.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent pce) {
		final String state = "state"; //$NON-NLS-1$
		if (pce.getPropertyName() != null && pce.getPropertyName().equals(state)) {
			boolean alleok = true;
			final SwingWorker.StateValue sv = (SwingWorker.StateValue) pce.getNewValue();
			synchronized (lockObj) {
				// Every selected row must end as DEPLOY_SUCCESS. Failed, pending or started rows
				// make the overall result a failure.
				if (deployTask != null && sv == SwingWorker.StateValue.DONE) {
					for (DeployState ds : deployStateList) {
						alleok &= (ds.state == DEPLOY_STATE.DEPLOY_SUCCESS);
					}
					deployTask = null;
				}
			}
			// Reached only once the task has finished and been cleared. Events from a still
			// running task keep deployTask set and are skipped here.
			if (deployTask == null) {
				if (alleok) {
					IntusPSSetup.getMainWindow().showInfo("msg.deployallsuccess"); //$NON-NLS-1$
				} else {
					IntusPSSetup.getMainWindow().showError("msg.deployallfailed"); //$NON-NLS-1$
				}
				controllerTable.clearSelection();
				controllerTable.setEnabled(true);
				// The selection was just cleared, so the button stays off until valueChanged sees
				// a new selection.
				deployButton.setEnabled(false);
				okButton.setEnabled(true);
				if (deployCancelled) {
					setVisible(false);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}<br>
	 * Enables the deploy button if rows of {@link #controllerTable} are selected.
	 */
	@Override
	public void valueChanged(ListSelectionEvent lse) {
		deployButton.setEnabled(controllerTable.getSelectedRowCount() != 0);
	}

}
