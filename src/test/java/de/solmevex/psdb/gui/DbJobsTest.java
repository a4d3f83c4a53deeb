/*
 * Drives the small-enterprise database panels end to end. A db file is opened through the main
 * window and switched into edit mode. It is filled through the new-item dialogs and table cells,
 * saved through the file chooser, then closed and reopened to check what was stored. Private panel
 * state is read by reflection through Gui.field. Clicks that open dialogs are sent without
 * waiting, so the test thread can fill those dialogs while they show. One program instance,
 * started with -psse, serves every test.
 */
package de.solmevex.psdb.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.solmevex.Gui;
import de.solmevex.psdb.datatype.PSMasterItem;
import de.solmevex.psdb.datatype.PSProfileItem;
import de.solmevex.psdb.datatype.PSTimeScheme;
import de.solmevex.pssetup.gui.MainWindow;

import java.awt.Window;
import java.io.File;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Database jobs of small-enterprise mode, driven through the main window and the db panels.
 */
public class DbJobsTest {

	/**
	 * Each test gets a new folder, so db files never carry over from one test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static MainWindow mw;

	@BeforeClass
	public static void startProgram() throws Exception {
		// Gui.start calls main only if no main window exists yet, so the mode flag takes effect
		// only on the first start in this JVM.
		mw = Gui.start("-psse");
	}

	private DbPane dbPane() throws Exception {
		// The field is read again on each call, so a test always sees the object the pane holds at
		// that moment.
		return Gui.field(mw, "dbPane");
	}

	private MasterPanel masterPanel() throws Exception {
		return Gui.field(dbPane(), "masterPanel");
	}

	private ProfilePanel profilePanel() throws Exception {
		return Gui.field(dbPane(), "profilePanel");
	}

	private TreeMap<Long, PSMasterItem> masterData() throws Exception {
		return Gui.field(dbPane(), "psMasterData");
	}

	private TreeMap<Long, PSProfileItem> profileData() throws Exception {
		return Gui.field(dbPane(), "psProfileData");
	}

	private void open(File f) throws Exception {
		// Runs on the event thread and waits for it to finish; for a file that does not exist yet,
		// the first test expects loadDb to create it.
		Gui.run(() -> mw.loadDb(f));
	}

	private void edit() throws Exception {
		JButton b = Gui.field(masterPanel(), "editDbButton");
		// Waits for the click to finish, so edit mode is on before the next step.
		Gui.run(b::doClick);
	}

	private void addPerson(String tid, String surname) throws Exception {
		fill(masterPanel(), "newTidButton", NewMasterItemDialog.class, "tid", tid, "surname", surname);
	}

	/** Opens a dialog with a panel's button, fills its fields (name, value, ...) and presses OK. */
	private static void fill(Object panel, String button, Class<? extends Window> type, String... fields)
			throws Exception {
		Gui.click((JButton) Gui.field(panel, button));
		Window d = Gui.waitFor(type, 5);
		// Fields come as name/value pairs, so the list must have an even length; tid, 4711,
		// surname, Miller fills two fields.
		for (int i = 0; i < fields.length; i += 2)
			Gui.setText(d, fields[i], fields[i + 1]);
		Gui.click((JButton) Gui.field(d, "okButton"));
		// Waiting until the dialog is gone lets the next step see its result.
		Gui.waitGone(type, 5);
	}

	/** Saves through the save button and the file chooser it opens. */
	private void save(File f) throws Exception {
		Gui.click((JButton) Gui.field(masterPanel(), "saveDbButton"));
		Gui.choose(f);
		// Polls up to 100 times at 50 ms each, five seconds in all, for the pane to turn read-only
		// after saving; the test asserts the outcome afterwards.
		for (int i = 0; i < 100 && !dbPane().isReadOnly(); i++)
			Thread.sleep(50);
	}

	@Test
	public void createEditSaveCloseAndReopen() throws Exception {
		File f = new File(tmp.getRoot(), "site.db");
		open(f);
		assertTrue(f.exists());
		assertEquals(f.getName(), mw.getDbName());
		edit();
		addPerson("4711", "Miller");

		// a profile, then a time scheme for it
		fill(Gui.field(profilePanel(), "psTable"), "newProfileButton", NewProfileItemDialog.class,
				"profileId", "7", "profileName", "Staff");
		fill(Gui.field(profilePanel(), "psTimeScheme"), "newTimeSchemeButton", NewTimeSchemeDialog.class,
				"startTime", "08:00", "endTime", "17:30");
		fill(Gui.field(profilePanel(), "psReader"), "newReaderButton", AddReaderDialog.class,
				"reader", "10000001:2");

		// the person's profile is edited in the table
		JTable table = Gui.field(masterPanel(), "psTable");
		// Row 0 is the only person. The cell takes the profile's display name from getProfileName,
		// and the reopen below checks that it was stored as profile id 7.
		Gui.run(() -> table.setValueAt(PSProfileItem.getProfileName(7L, "Staff"), 0, MasterPanel.C_PROFILE));

		File saved = new File(tmp.getRoot(), "saved.db");
		// Saving under a new name makes that file the shown db name, which is checked next.
		save(saved);
		assertTrue(dbPane().isReadOnly());
		assertEquals("saved.db", mw.getDbName());

		// close, then open again: the same contents
		Gui.run(((JButton) Gui.field(mw, "closeDbButton"))::doClick);
		assertNull(mw.getDbName());
		open(saved);
		// Master data is keyed by the person's number and profiles by their id.
		PSMasterItem p = masterData().get(4711L);
		assertEquals("Miller", p.getSurname());
		assertEquals(Long.valueOf(7), p.getProfile());
		PSProfileItem prof = profileData().get(7L);
		assertEquals("Staff", prof.getProfileName());
		PSTimeScheme ts = prof.getProfileTimeScheme().firstEntry().getValue();
		assertEquals(1, prof.getProfileTimeScheme().size());
		assertEquals(1, ts.getProfileReader().size());
		// The reader entered as 10000001:2 is stored with reader number 2.
		assertEquals("2", ts.getProfileReader().firstEntry().getValue().getReaderNo());
	}

	@Test
	public void deleteThenDiscardKeepsPerson() throws Exception {
		File f = new File(tmp.getRoot(), "discard.db");
		open(f);
		edit();
		addPerson("12", "Baker");
		save(f);
		edit();
		JTable table = Gui.field(masterPanel(), "psTable");
		// Removal acts on the selected row, so row 0 is selected first.
		Gui.run(() -> table.setRowSelectionInterval(0, 0));
		Gui.click((JButton) Gui.field(masterPanel(), "removeTidButton"));
		// The confirm box is found as any showing JDialog and answered through its button labelled
		// Yes.
		Gui.click(Gui.waitFor(JDialog.class, 5), "Yes");
		Gui.waitGone(JDialog.class, 5);
		assertTrue(masterData().isEmpty());

		// Discarding after the confirmation returns to the last saved state, so Baker is back and
		// the pane is read-only again.
		Gui.click((JButton) Gui.field(masterPanel(), "discardDbButton"));
		Gui.click(Gui.waitFor(JDialog.class, 5), "Yes");
		Gui.waitGone(JDialog.class, 5);
		assertTrue(dbPane().isReadOnly());
		assertEquals("Baker", masterData().get(12L).getSurname());
	}
}
