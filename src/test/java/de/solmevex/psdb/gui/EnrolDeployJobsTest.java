package de.solmevex.psdb.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.solmevex.Gui;
import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.gui.LimitedTextField;
import de.solmevex.pscommon.gui.PasswordDialog;
import de.solmevex.pscommon.gui.PSJTree;
import de.solmevex.pscommon.tools.PSControllerTools;
import de.solmevex.psdb.datatype.PSMaster;
import de.solmevex.psdb.datatype.PSMasterItem;
import de.solmevex.psdb.datatype.PSTemplate;
import de.solmevex.psdb.tools.PSDb;
import de.solmevex.pssetup.gui.MainWindow;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Small-enterprise jobs that need a controller: enrol a palm, add a card, deploy the db and read
 * it back, driven through the main window and the db dialogs with the controller stand-in.
 */
public class EnrolDeployJobsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static MainWindow mw;

	@BeforeClass
	public static void searchControllers() throws Exception {
		Gui.standin();
		mw = Gui.start("-psse");
		Gui.search(2);
		assertEquals(2, mw.getControllerTree().getAllController().size());
		assertTrue(Gui.field(mw, "psWorkerThread") == null);
	}

	private MasterPanel masterPanel() throws Exception {
		return Gui.field(Gui.field(mw, "dbPane"), "masterPanel");
	}

	private TreeMap<Long, PSMasterItem> masterData() throws Exception {
		return Gui.field(Gui.field(mw, "dbPane"), "psMasterData");
	}

	private void edit() throws Exception {
		Gui.run(((JButton) Gui.field(masterPanel(), "editDbButton"))::doClick);
	}

	private void selectRow(int row) throws Exception {
		JTable table = Gui.field(masterPanel(), "psTable");
		Gui.run(() -> table.setRowSelectionInterval(row, row));
	}

	/** Opens a new db file, enters edit mode, adds person 42 and selects its row. */
	private void newDbWithPerson(File f) throws Exception {
		Gui.run(() -> mw.loadDb(f));
		edit();
		Gui.click((JButton) Gui.field(masterPanel(), "newTidButton"));
		NewMasterItemDialog d = Gui.waitFor(NewMasterItemDialog.class, 5);
		Gui.setText(d, "tid", "42");
		Gui.click((JButton) Gui.field(d, "okButton"));
		Gui.waitGone(NewMasterItemDialog.class, 5);
		selectRow(0);
	}

	/**
	 * Opens a saved db file holding person 7 with master entry client 1 / time id 4711 and person
	 * 8 without, read-only.
	 */
	private File dbWithMaster(String name) throws Exception {
		File f = new File(tmp.getRoot(), name);
		TreeMap<Long, PSMasterItem> m = new TreeMap<>();
		PSMasterItem p = new PSMasterItem(7L, "Smith", "Ann", null, PSMasterItem.NO_PROFILE);
		p.addMaster(new PSMaster("4711", "1", '0', ""));
		m.put(7L, p);
		m.put(8L, new PSMasterItem(8L, "Jones", "Bob", null, PSMasterItem.NO_PROFILE));
		PSDb db = new PSDb();
		db.open(false, f);
		db.savePsDb(m, new TreeMap<>());
		db.close();
		Gui.run(() -> mw.loadDb(f));
		return f;
	}

	/** Saves through the save button into f, leaving edit mode. */
	private void save(File f) throws Exception {
		Gui.click((JButton) Gui.field(masterPanel(), "saveDbButton"));
		Gui.choose(f);
		DbPane pane = Gui.field(mw, "dbPane");
		for (int i = 0; i < 100 && !pane.isReadOnly(); i++)
			Thread.sleep(50);
		assertTrue(pane.isReadOnly());
	}

	/** Picks the first head unit in the tree of an enrol or add-card dialog and starts. */
	private void startOnHeadUnit(JDialog d) throws Exception {
		PSJTree tree = Gui.field(d, "psJTree");
		Gui.run(() -> {
			DefaultMutableTreeNode hu = (DefaultMutableTreeNode) tree.getRoot().getChildAt(0).getChildAt(0);
			tree.setSelectionPath(new TreePath(hu.getPath()));
		});
		Gui.click((JButton) Gui.field(d, "okButton"));
	}

	/** Starts an enrolment from the templates dialog; it is running when this returns. */
	private EnrollDialog startEnrol(TemplatesDialog td) throws Exception {
		// no head unit chosen yet, as after the program's start
		masterPanel().setSelectedHeadUnit(null);
		Gui.click((JButton) Gui.field(td, "newButton"));
		EnrollDialog ed = Gui.waitFor(EnrollDialog.class, 10);
		startOnHeadUnit(ed);
		// the stand-in's head units are of the 1600 PS II type: a head unit other than the last
		// one asks first
		Gui.answer("msg.template_incompatible");
		return ed;
	}

	/** Job 24: enrol a palm with its sample image, view the template, delete it. */
	@Test
	public void enrolViewAndDeleteTemplate() throws Exception {
		File f = new File(tmp.getRoot(), "enrol.db");
		newDbWithPerson(f);
		Gui.click((JButton) Gui.field(masterPanel(), "editTemplatesButton"));
		TemplatesDialog td = Gui.waitFor(TemplatesDialog.class, 5);
		startEnrol(td);
		EnrollSuccessDialog sd = Gui.waitFor(EnrollSuccessDialog.class, 30);
		Icon sample = ((JLabel) Gui.field(sd, "sampleLabel")).getIcon();
		assertNotNull(sample);
		assertEquals(80, sample.getIconWidth());
		Gui.click((JButton) Gui.field(sd, "okButton"));
		Gui.waitGone(EnrollSuccessDialog.class, 5);
		Gui.click((JButton) Gui.field(td, "okButton"));
		Gui.waitGone(TemplatesDialog.class, 5);
		PSTemplate t = masterData().get(42L).getTemplates().firstElement();
		assertEquals(PSTemplate.PALM_ID_RIGHT_HAND, t.getPalmId());
		assertEquals(1024, t.getTemplateData().length);
		save(f);

		// view: read-only after saving, the template was stored
		Gui.run(() -> mw.loadDb(f));
		PSTemplate stored = masterData().get(42L).getTemplates().firstElement();
		assertArrayEquals(t.getTemplateData(), stored.getTemplateData());
		selectRow(0);
		Gui.click((JButton) Gui.field(masterPanel(), "editTemplatesButton"));
		td = Gui.waitFor(TemplatesDialog.class, 5);
		assertEquals(1, ((JTable) Gui.field(td, "templatesTable")).getRowCount());
		Gui.click((JButton) Gui.field(td, "okButton"));
		Gui.waitGone(TemplatesDialog.class, 5);

		// delete
		edit();
		selectRow(0);
		Gui.click((JButton) Gui.field(masterPanel(), "editTemplatesButton"));
		td = Gui.waitFor(TemplatesDialog.class, 5);
		JTable table = Gui.field(td, "templatesTable");
		Gui.run(() -> table.setRowSelectionInterval(0, 0));
		Gui.click((JButton) Gui.field(td, "removeButton"));
		Gui.answer("msg.removetemplates");
		Gui.click((JButton) Gui.field(td, "okButton"));
		Gui.waitGone(TemplatesDialog.class, 5);
		assertTrue(masterData().get(42L).getTemplates().isEmpty());
	}

	/** An enrolment cancelled while it runs adds no template and reports no failure. */
	@Test
	public void cancelledEnrolAddsNothing() throws Exception {
		newDbWithPerson(new File(tmp.getRoot(), "cancel.db"));
		Gui.click((JButton) Gui.field(masterPanel(), "editTemplatesButton"));
		TemplatesDialog td = Gui.waitFor(TemplatesDialog.class, 5);
		EnrollDialog ed = startEnrol(td);
		Gui.click((JButton) Gui.field(ed, "cancelButton"));
		Gui.answer("msg.cancelenroll");
		Gui.waitGone(EnrollDialog.class, 10);
		// an error box would be modal and keep the templates dialog from closing
		Gui.click((JButton) Gui.field(td, "okButton"));
		Gui.waitGone(TemplatesDialog.class, 5);
		assertTrue(masterData().get(42L).getTemplates().isEmpty());
	}

	/** Job 25: a new master entry, a card added through a head unit, a PIN change, a delete. */
	@Test
	public void masterEntryCardPinAndDelete() throws Exception {
		File f = new File(tmp.getRoot(), "master.db");
		newDbWithPerson(f);
		Gui.click((JButton) Gui.field(masterPanel(), "editMasterButton"));
		MasterDialog md = Gui.waitFor(MasterDialog.class, 5);
		Gui.click((JButton) Gui.field(md, "newButton"));
		NewMasterDialog nd = Gui.waitFor(NewMasterDialog.class, 5);
		newMaster(nd, "1", "4711", "1234", "1234");
		Gui.waitGone(NewMasterDialog.class, 5);

		Gui.click((JButton) Gui.field(md, "addCardButton"));
		AddCardDialog ad = Gui.waitFor(AddCardDialog.class, 10);
		startOnHeadUnit(ad);
		Gui.answer("msg.addcardok");
		Vector<PSMaster> master = md.getMaster();
		assertEquals(2, master.size());
		assertEquals("1", master.get(1).getClient());
		assertTrue(master.get(1).getTimeid().matches("[1-9]\\d{9}"));

		// a press on the PIN cell of the selected row opens the PIN dialog
		JTable table = Gui.field(md, "masterTable");
		Gui.run(() -> table.setRowSelectionInterval(0, 0));
		Gui.later(() -> {
			Rectangle r = table.getCellRect(0, MasterDialog.C_PIN_CODE, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
					InputEvent.BUTTON1_DOWN_MASK, r.x + 2, r.y + 2, 1, false, MouseEvent.BUTTON1));
		});
		PinCodeChangeDialog pd = Gui.waitFor(PinCodeChangeDialog.class, 5);
		JPasswordField pin = Gui.field(pd, "pinCode"), retype = Gui.field(pd, "pinCodeRetype");
		Gui.run(() -> {
			pin.setText("5678");
			retype.setText("5678");
		});
		Gui.click((JButton) Gui.field(pd, "okButton"));
		Gui.waitGone(PinCodeChangeDialog.class, 5);
		// PINs are kept padded to six digits
		assertEquals("005678", master.get(0).getPinCode());

		// delete the card entry, keep the changes, save and reopen
		Gui.run(() -> table.setRowSelectionInterval(1, 1));
		Gui.click((JButton) Gui.field(md, "removeButton"));
		Gui.answer("msg.removemaster");
		Gui.click((JButton) Gui.field(md, "okButton"));
		Gui.waitGone(MasterDialog.class, 5);
		save(f);
		Gui.run(() -> mw.loadDb(f));
		Vector<PSMaster> stored = masterData().get(42L).getMaster();
		assertEquals(1, stored.size());
		assertEquals("4711", stored.get(0).getTimeid());
		assertEquals("005678", stored.get(0).getPinCode());
	}

	private static void newMaster(NewMasterDialog nd, String client, String timeid, String pin, String retype) throws Exception {
		LimitedTextField c = Gui.field(nd, "client"), t = Gui.field(nd, "timeid");
		JPasswordField p = Gui.field(nd, "pinCode"), r = Gui.field(nd, "pinCodeRetype");
		Gui.run(() -> {
			c.setText(client);
			t.setText(timeid);
			p.setText(pin);
			r.setText(retype);
		});
		Gui.click((JButton) Gui.field(nd, "okButton"));
	}

	/** A new master entry is refused while a field is wrong or another person has it. */
	@Test
	public void newMasterEntryRules() throws Exception {
		dbWithMaster("rules.db");
		edit();
		selectRow(1);
		Gui.click((JButton) Gui.field(masterPanel(), "editMasterButton"));
		MasterDialog md = Gui.waitFor(MasterDialog.class, 5);
		Gui.click((JButton) Gui.field(md, "newButton"));
		NewMasterDialog nd = Gui.waitFor(NewMasterDialog.class, 5);
		newMaster(nd, "", "4712", "", "");
		Gui.answer("msg.clientinvalid");
		newMaster(nd, "1", "4712", "1234", "1243");
		Gui.answer("msg.pincodesdonotmatch");
		newMaster(nd, "1", "4712", "12a", "12a");
		Gui.answer("msg.pincodeinvalid");
		// person 7 holds client 1 / time id 4711; leading zeros do not count
		newMaster(nd, "01", "004711", "", "");
		Gui.answer("msg.timeidclientalready");
		assertTrue(nd.isShowing());
		Gui.click((JButton) Gui.field(nd, "cancelButton"));
		Gui.waitGone(NewMasterDialog.class, 5);
		assertTrue(md.getMaster().isEmpty());
		Gui.click((JButton) Gui.field(md, "cancelButton"));
		Gui.waitGone(MasterDialog.class, 5);
	}

	/** Starts a deployment of the open db to every controller. */
	private DeployDialog startDeploy() throws Exception {
		Gui.fire("deploydb");
		DeployDialog dd = Gui.waitFor(DeployDialog.class, 5);
		Gui.click((JButton) Gui.field(dd, "deployButton"));
		return dd;
	}

	/** Takes the final message of the given key, closes the dialog and returns the state column. */
	private static List<String> endDeploy(DeployDialog dd, String key) throws Exception {
		Gui.answer(key);
		JTable table = Gui.field(dd, "controllerTable");
		Vector<String> states = new Vector<>();
		for (int r = 0; r < table.getRowCount(); r++)
			states.add((String) table.getValueAt(r, DeployDialog.C_DEPLOYSTATE));
		Gui.click((JButton) Gui.field(dd, "okButton"));
		Gui.waitGone(DeployDialog.class, 5);
		return states;
	}

	/** Job 29: the db goes to both controllers with one DB password prompt; they reload it. */
	@Test
	public void deployDbToControllers() throws Exception {
		dbWithMaster("deploy.db");
		DeployDialog dd = startDeploy();
		Gui.password("dbadmin");
		String success = Gui.text("msg.deploysuccess");
		assertEquals(Arrays.asList(success, success), endDeploy(dd, "msg.deployallsuccess"));
		PSControllerTools ct = new PSControllerTools();
		for (PSController c : mw.getControllerTree().getAllController()) {
			// dbupdate: template count, time of the last load, master count
			String update = PSControllerTools.getParam(ct.readerinfo(c, "1", false), "dbupdate");
			assertTrue(update, update.matches("000000\\d{14}000001") && !update.contains(PSControllerTools.NO_DB_UPDATE_DATE));
		}
	}

	/** A wrong DB password is asked again; cancelling then ends the whole deployment. */
	@Test
	public void deployPasswordRefusedThenCancelled() throws Exception {
		dbWithMaster("refused.db");
		DeployDialog dd = startDeploy();
		Gui.password("wrong");
		Gui.password("", "cancelButton");
		assertEquals(Arrays.asList(Gui.text("msg.deployfailed"), Gui.text("msg.deploypending")), endDeploy(dd, "msg.deployallfailed"));
	}

	/** Close is asked while the run waits for the DB password; the run ends, then Yes closes. */
	@Test
	public void closeConfirmedAfterTheRunEnded() throws Exception {
		dbWithMaster("close.db");
		DeployDialog dd = startDeploy();
		Gui.waitFor(PasswordDialog.class, 20);
		Gui.click((JButton) Gui.field(dd, "okButton"));
		Gui.password("", "cancelButton");
		Gui.until(() -> Gui.field(dd, "deployTask") == null, 20);
		Gui.answer("msg.deployallfailed");
		Gui.answer("msg.canceldeploy");
		Gui.waitGone(DeployDialog.class, 5);
	}

	/** Job 30: a controller's db read into a local file equals the deployed file byte for byte. */
	@Test
	public void readDbBackAsDeployed() throws Exception {
		File f = dbWithMaster("sent.db");
		DeployDialog dd = startDeploy();
		Gui.password("dbadmin");
		endDeploy(dd, "msg.deployallsuccess");
		PSController c = mw.getControllerTree().getAllController().get(1);
		Gui.select(c);
		Gui.fire("readdb");
		Gui.password("dbadmin");
		File back = new File(tmp.getRoot(), "back.db");
		Gui.choose(back);
		Gui.answer("msg.readfilesuccess");
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(back.toPath()));
	}
}
