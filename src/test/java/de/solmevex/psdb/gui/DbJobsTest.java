package de.solmevex.psdb.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.solmevex.Gui;
import de.solmevex.psdb.datatype.PSMasterItem;
import de.solmevex.psdb.datatype.PSProfileItem;
import de.solmevex.psdb.datatype.PSTimeScheme;
import de.solmevex.pssetup.gui.MainWindow;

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

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static MainWindow mw;

	@BeforeClass
	public static void startProgram() throws Exception {
		mw = Gui.start("-psse");
	}

	private DbPane dbPane() throws Exception {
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
		Gui.run(() -> mw.loadDb(f));
	}

	private void edit() throws Exception {
		JButton b = Gui.field(masterPanel(), "editDbButton");
		Gui.run(b::doClick);
	}

	private void addPerson(String tid, String surname) throws Exception {
		Gui.click((JButton) Gui.field(masterPanel(), "newTidButton"));
		NewMasterItemDialog d = Gui.waitFor(NewMasterItemDialog.class, 5);
		Gui.setText(d, "tid", tid);
		Gui.setText(d, "surname", surname);
		Gui.click((JButton) Gui.field(d, "okButton"));
		Gui.waitGone(NewMasterItemDialog.class, 5);
	}

	/** Saves through the save button and the file chooser it opens. */
	private void save(File f) throws Exception {
		Gui.click((JButton) Gui.field(masterPanel(), "saveDbButton"));
		Gui.choose(f);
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
		ProfileTable pt = Gui.field(profilePanel(), "psTable");
		Gui.click((JButton) Gui.field(pt, "newProfileButton"));
		NewProfileItemDialog pd = Gui.waitFor(NewProfileItemDialog.class, 5);
		Gui.setText(pd, "profileId", "7");
		Gui.setText(pd, "profileName", "Staff");
		Gui.click((JButton) Gui.field(pd, "okButton"));
		Gui.waitGone(NewProfileItemDialog.class, 5);
		TimeSchemeTable tt = Gui.field(profilePanel(), "psTimeScheme");
		Gui.click((JButton) Gui.field(tt, "newTimeSchemeButton"));
		NewTimeSchemeDialog td = Gui.waitFor(NewTimeSchemeDialog.class, 5);
		Gui.setText(td, "startTime", "08:00");
		Gui.setText(td, "endTime", "17:30");
		Gui.click((JButton) Gui.field(td, "okButton"));
		Gui.waitGone(NewTimeSchemeDialog.class, 5);
		ReaderPanel rp = Gui.field(profilePanel(), "psReader");
		Gui.click((JButton) Gui.field(rp, "newReaderButton"));
		AddReaderDialog rd = Gui.waitFor(AddReaderDialog.class, 5);
		Gui.setText(rd, "reader", "10000001:2");
		Gui.click((JButton) Gui.field(rd, "okButton"));
		Gui.waitGone(AddReaderDialog.class, 5);

		// the person's profile is edited in the table
		JTable table = Gui.field(masterPanel(), "psTable");
		Gui.run(() -> table.setValueAt(PSProfileItem.getProfileName(7L, "Staff"), 0, MasterPanel.C_PROFILE));

		File saved = new File(tmp.getRoot(), "saved.db");
		save(saved);
		assertTrue(dbPane().isReadOnly());
		assertEquals("saved.db", mw.getDbName());

		// close, then open again: the same contents
		Gui.run(((JButton) Gui.field(mw, "closeDbButton"))::doClick);
		assertNull(mw.getDbName());
		open(saved);
		PSMasterItem p = masterData().get(4711L);
		assertEquals("Miller", p.getSurname());
		assertEquals(Long.valueOf(7), p.getProfile());
		PSProfileItem prof = profileData().get(7L);
		assertEquals("Staff", prof.getProfileName());
		PSTimeScheme ts = prof.getProfileTimeScheme().firstEntry().getValue();
		assertEquals(1, prof.getProfileTimeScheme().size());
		assertEquals(1, ts.getProfileReader().size());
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
		Gui.run(() -> table.setRowSelectionInterval(0, 0));
		Gui.click((JButton) Gui.field(masterPanel(), "removeTidButton"));
		Gui.click(Gui.waitFor(JDialog.class, 5), "Yes");
		Gui.waitGone(JDialog.class, 5);
		assertTrue(masterData().isEmpty());

		Gui.click((JButton) Gui.field(masterPanel(), "discardDbButton"));
		Gui.click(Gui.waitFor(JDialog.class, 5), "Yes");
		Gui.waitGone(JDialog.class, 5);
		assertTrue(dbPane().isReadOnly());
		assertEquals("Baker", masterData().get(12L).getSurname());
	}
}
