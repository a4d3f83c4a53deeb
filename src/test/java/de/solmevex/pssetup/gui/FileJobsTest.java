/*
 * Checks firmware update, log reading and file reading for one controller, found once at class
 * start. Before each test the controller is looked up and selected again, because a firmware
 * update replaces its object in the tree. Firmware files are judged by name: extension, version
 * format and architecture are checked, and a lower version is refused.
 */
package de.solmevex.pssetup.gui;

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
		mw = Gui.startWith("--count", "1");
		tree = mw.getControllerTree();
		Gui.search(1);
	}

	@Before
	public void selectController() throws Exception {
		Gui.select(Gui.call(() -> tree.getController(A)));
	}

	@Test
	public void firmwareEntriesAreSentAndTheControllerComesBack() throws Exception {
		byte[] bin = "firmware image".getBytes(StandardCharsets.US_ASCII);
		// The zip holds two entries, an image and a signature, both later read back from the
		// controller.
		File zip = tmp.newFile("ps-12.25.x64.zip"); // the same version may be written again
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("ps-fw.bin"));
			out.write(bin);
			out.putNextEntry(new ZipEntry("ps-fw.sig"));
			out.write(new byte[] { 1, 2, 3 });
		}
		PSController old = tree.getController(A);
		Gui.fire("fwupdate");
		Gui.choose(zip);
		Gui.password("admin");
		// The update passes through the firmware thread and then the poll of the old address
		// before the success message.
		Gui.wake("MainWindow$FwUpdateThread.doIt", null, 60);
		Gui.wake("PSControllerTools.poll", old.getAddr(), 60);
		Gui.answer("msg.fwupdatepssuccess");

		PSController c = Gui.call(() -> tree.getController(A));
		assertTrue(c != old);
		// The password is put on the new object only to read the files directly and is cleared
		// afterwards.
		c.setPw("admin".toCharArray());
		assertArrayEquals(bin, new PSControllerTools().readControllerFile(c, "ps-fw.bin"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, new PSControllerTools().readControllerFile(c, "ps-fw.sig"));
		c.clearPw();
	}

	@Test
	public void firmwareWithWrongNameArchitectureOrLowerVersionIsRefused() throws Exception {
		// Each row pairs an empty file name with the message expected: wrong extension, no dash or
		// a three-part version is invalid; x86 or no architecture differs; 12.24 is a downgrade.
		String[][] refused = {
			{ "ps-12.25.x64.tar", "msg.invalid_firmware" },
			{ "ps12.25.x64.zip", "msg.invalid_firmware" },
			{ "ps-12.2.5.x64.zip", "msg.invalid_firmware" },
			{ "ps-12.25.x86.zip", "msg.architecture_different" },
			{ "ps-12.25.zip", "msg.architecture_different" },
			{ "ps-12.24.x64.zip", "msg.no_firmware_downgrade" } };
		for (String[] r : refused) {
			Gui.fire("fwupdate");
			Gui.choose(tmp.newFile(r[0]));
			// These are refused before any password is asked.
			Gui.answer(r[1]);
		}
	}

	@Test
	public void logIsReadIntoALocalFile() throws Exception {
		Gui.fire("readlog");
		Gui.password("admin");
		File f = new File(tmp.getRoot(), "log.txt");
		// The proposed name is pslog- plus the serial; the log is then read from f.
		assertEquals("pslog-" + A + ".txt", Gui.choose(f).getName());
		Gui.answer("msg.readfilesuccess");
		assertTrue(Files.readString(f.toPath()).contains("read ps://./pslog"));
	}

	@Test
	public void fileIsReadIntoALocalFileAndAMissingOneIsRefused() throws Exception {
		Gui.fire("readfile");
		ReadFileDialog d = Gui.waitFor(ReadFileDialog.class, 10);
		Gui.setText(d, "filename", "/intus/ps-conf.xml");
		Gui.ok(d);
		Gui.password("admin");
		File f = new File(tmp.getRoot(), "conf.xml");
		assertEquals("ps-conf.xml", Gui.choose(f).getName());
		Gui.answer("msg.readfilesuccess");
		// The read file holds the controller's config XML.
		assertTrue(Files.readString(f.toPath()).contains("<config version=\"1\">"));

		Gui.fire("readfile");
		d = Gui.waitFor(ReadFileDialog.class, 10);
		Gui.setText(d, "filename", "no-such-file");
		Gui.ok(d);
		Gui.password("admin");
		// A file the controller lacks gives the failure message after the password.
		Gui.answer("msg.readfilefailed");
	}
}
