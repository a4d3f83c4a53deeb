package de.solmevex.pssetup.gui;

import static de.solmevex.pssetup.gui.EditJobsTest.answer;
import static de.solmevex.pssetup.gui.EditJobsTest.choose;
import static de.solmevex.pssetup.gui.EditJobsTest.fire;
import static de.solmevex.pssetup.gui.EditJobsTest.ok;
import static de.solmevex.pssetup.gui.EditJobsTest.password;
import static de.solmevex.pssetup.gui.EditJobsTest.select;
import static de.solmevex.pssetup.gui.EditJobsTest.type;
import static de.solmevex.pssetup.gui.EditJobsTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.solmevex.Gui;
import de.solmevex.pscommon.datatype.PSController;
import de.solmevex.pscommon.gui.PSJTree;
import de.solmevex.pscommon.tools.PSControllerTools;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Firmware update, reading the log and reading a file, driven from the main window against the
 * controller stand-in (version 12.25, x64).
 */
public class FileJobsTest {

	private static final String A = "10000001";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static MainWindow mw;
	private static PSJTree tree;

	@BeforeClass
	public static void startAndSearch() throws Exception {
		Gui.standin("--count", "1");
		mw = Gui.start();
		tree = mw.getControllerTree();
		fire("searchcontroller");
		until(() -> tree.getChildCount() == 1 && Gui.field(mw, "psWorkerThread") == null, 60);
	}

	@Before
	public void selectController() throws Exception {
		select(Gui.call(() -> tree.getController(A)));
	}

	@Test
	public void firmwareEntriesAreSentAndTheControllerComesBack() throws Exception {
		byte[] bin = "firmware image".getBytes(StandardCharsets.US_ASCII);
		File zip = tmp.newFile("ps-12.25.x64.zip"); // the same version may be written again
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("ps-fw.bin"));
			out.write(bin);
			out.putNextEntry(new ZipEntry("ps-fw.sig"));
			out.write(new byte[] { 1, 2, 3 });
		}
		PSController old = tree.getController(A);
		fire("fwupdate");
		choose(zip);
		password("admin");
		Gui.wake("MainWindow$FwUpdateThread.doIt", null, 60);
		Gui.wake("PSControllerTools.poll", old.getAddr(), 60);
		answer("msg.fwupdatepssuccess");

		PSController c = Gui.call(() -> tree.getController(A));
		assertTrue(c != old);
		c.setPw("admin".toCharArray());
		assertArrayEquals(bin, new PSControllerTools().readControllerFile(c, "ps-fw.bin"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, new PSControllerTools().readControllerFile(c, "ps-fw.sig"));
		c.clearPw();
	}

	@Test
	public void firmwareWithWrongNameArchitectureOrLowerVersionIsRefused() throws Exception {
		String[][] refused = {
			{ "ps-12.25.x64.tar", "msg.invalid_firmware" },
			{ "ps12.25.x64.zip", "msg.invalid_firmware" },
			{ "ps-12.2.5.x64.zip", "msg.invalid_firmware" },
			{ "ps-12.25.x86.zip", "msg.architecture_different" },
			{ "ps-12.25.zip", "msg.architecture_different" },
			{ "ps-12.24.x64.zip", "msg.no_firmware_downgrade" } };
		for (String[] r : refused) {
			fire("fwupdate");
			choose(tmp.newFile(r[0]));
			answer(r[1]);
		}
	}

	@Test
	public void logIsReadIntoALocalFile() throws Exception {
		fire("readlog");
		password("admin");
		File f = new File(tmp.getRoot(), "log.txt");
		assertEquals("pslog-" + A + ".txt", choose(f).getName());
		answer("msg.readfilesuccess");
		assertTrue(Files.readString(f.toPath()).contains("read ps://./pslog"));
	}

	@Test
	public void fileIsReadIntoALocalFileAndAMissingOneIsRefused() throws Exception {
		fire("readfile");
		ReadFileDialog d = Gui.waitFor(ReadFileDialog.class, 10);
		type(d, "filename", "/intus/ps-conf.xml");
		ok(d);
		password("admin");
		File f = new File(tmp.getRoot(), "conf.xml");
		assertEquals("ps-conf.xml", choose(f).getName());
		answer("msg.readfilesuccess");
		assertTrue(Files.readString(f.toPath()).contains("<config version=\"1\">"));

		fire("readfile");
		d = Gui.waitFor(ReadFileDialog.class, 10);
		type(d, "filename", "no-such-file");
		ok(d);
		password("admin");
		answer("msg.readfilefailed");
	}
}
