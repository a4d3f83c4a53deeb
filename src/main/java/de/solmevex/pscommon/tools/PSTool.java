package de.solmevex.pscommon.tools;

import de.solmevex.pssetup.IntusPSSetup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * General helper functions.
 * 
 */
public class PSTool {

	public static final String OS_ARCH = System.getProperty("os.arch");
	public static final String OS_NAME = System.getProperty("os.name");

	public static final String ARCH_AMD64 = "amd64";
	public static final String OS_WIN = "win";

	private static final String PCS_WINDOWS_BASE_APP_PATH = "PCS-Systemtechnik";
	private static final String PCS_X_BASE_APP_PATH = ".pcs";
	private static final String PCS_PS_PATH = "Intus PS";
	
	/**
	 * Are we running on 64 bit?
	 * 
	 * @return True if running on OS with 64 bit architecture, false otherwise.
	 */
	public static boolean isX64() {
		// Only the exact value "amd64" counts; other 64-bit architecture names return false.
		return ARCH_AMD64.equals(OS_ARCH);
	}

	/**
	 * Are we running on Windows?
	 * 
	 * @return True if running on Windows, false otherwise.
	 */
	public static boolean isWindows() {
		// Case-insensitive substring test, e.g. "Windows 10" becomes "windows 10", which contains
		// "win".
		if ((OS_NAME.toLowerCase().indexOf(OS_WIN) >= 0)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Exit application with specified exit code.
	 * 
	 * @param exitcode
	 *            Exit code of the application.
	 */
	public static void exit(int exitcode) {
		System.exit(exitcode);
	}

	/**
	 * Clear array of char
	 *
	 * @param in
	 *            Array to clear.
	 */
	public static void arrayclear(char[] in) {
		// Null is ignored; the array is zeroed in place.
		if (in == null) {
			return;
		}
		for (int i = 0; i < in.length; i++) {
			in[i] = 0;
		}
	}

	/**
	 * Clear array of byte
	 *
	 * @param in
	 *            Array to clear.
	 */
	public static void arrayclear(byte[] in) {
		if (in == null) {
			return;
		}
		for (int i = 0; i < in.length; i++) {
			in[i] = 0;
		}
	}

	/**
	 * Copy array of byte.
	 * 
	 * @param in
	 *            Input array.
	 * @return A copy of input array.
	 */
	public static byte[] arrayclone(byte[] in) {
		// Null input returns null rather than an empty array.
		byte[] copy = null;
		if (in == null) {
			return copy;
		}
		copy = new byte[in.length];
		System.arraycopy(in, 0, copy, 0, in.length);
		return copy;
	}

	/**
	 * Copy array of char.
	 * 
	 * @param in
	 *            Input array.
	 * @return A copy of input array.
	 */
	public static char[] arrayclone(char[] in) {
		char[] copy = null;
		if (in == null) {
			return copy;
		}
		copy = new char[in.length];
		System.arraycopy(in, 0, copy, 0, in.length);
		return copy;
	}

	/**
	 * Compare two arrays of byte
	 *
	 * @param buf1
	 *            First array to compare.
	 * @param buf2
	 *            Second array to compare.
	 * @return True if both arrays are identical.
	 */
	public static boolean bytearrayequals(byte[] buf1, byte[] buf2) {
		// Two null arrays are reported as not equal.
		if (buf1 == null || buf2 == null) {
			return false;
		}
		if (buf1.length != buf2.length) {
			return false;
		}
		for (int i = 0; i < buf1.length; i++) {
			if (buf1[i] != buf2[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compare two arrays of char
	 *
	 * @param buf1
	 *            First array to compare.
	 * @param buf2
	 *            Second array to compare.
	 * @return True if both arrays are identical.
	 */
	public static boolean chararrayequals(char[] buf1, char[] buf2) {
		if (buf1 == null || buf2 == null) {
			return false;
		}
		if (buf1.length != buf2.length) {
			return false;
		}
		for (int i = 0; i < buf1.length; i++) {
			if (buf1[i] != buf2[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Loads a library by name from JAR with automatic conversion to the OS
	 * specific library name. Falls back to {@link System#loadLibrary(String)};
	 * if that fails too, an error is shown and the application exits.
	 * 
	 * @param libname
	 *            Name of the library.
	 */
	public static void loadLibrary(String libname) {
		try {
			loadLibraryFromJar(libname);
		} catch (Throwable e) {
			try {
				System.loadLibrary(libname);
			} catch (Throwable e2) {
				IntusPSSetup.getMainWindow().showError("msg.jniloadfailed");
				exit(1);
			}

		}
	}

	/**
	 * Returns the per-user application directory, creating it if needed, or null if no base
	 * variable is set or creation fails.
	 */
	public static File getPSDir() {
		File appDir = null;
		if (PSTool.isWindows()) {
			// LOCALAPPDATA is preferred and APPDATA is the fallback; elsewhere HOME/.pcs is used.
			String basepath = System.getenv("LOCALAPPDATA");
			if (basepath == null) {
				basepath = System.getenv("APPDATA");
			}
			if (basepath != null) {
				appDir = new File(basepath + File.separator + PCS_WINDOWS_BASE_APP_PATH);
			}
		} else {
			String basepath = System.getenv("HOME");
			if (basepath != null) {
				appDir = new File(basepath + File.separator + PCS_X_BASE_APP_PATH);
			}
		}
		if (appDir != null) {
			appDir = new File(appDir.getPath() + File.separator + PCS_PS_PATH);
			if (!appDir.exists()) {
				if (!appDir.mkdirs()) {
					appDir = null;
				}
			}
		}
		return appDir;
	}

	/**
	 * Extracts a library by name from JAR (with automatic conversion to the OS
	 * specific library name) and loads it.
	 * 
	 * @param libname
	 *            Name of the library.
	 */
	private static void loadLibraryFromJar(String libname) throws Exception {

		// The library is copied from the JAR root to a temp file. On Windows the
		// directory is <localappdata>\PCS-Systemtechnik\Intus PS, otherwise (or if
		// that is not available) the java temp dir is used.

		String filename = System.mapLibraryName(libname);

		// The resource lookup is absolute from the JAR root, e.g. "foo" maps to "/foo.dll" on
		// Windows or "/libfoo.so" on Linux.
		String libpath = "/" + filename;
		File tempfile = null;

		File dir = null;
		if (PSTool.isWindows()) {

			dir = getPSDir();
			if (dir == null) {
				// last try use temp dir of java...
				dir = new File(System.getProperty("java.io.tmpdir"));
			}

		} else {
			dir = new File(System.getProperty("java.io.tmpdir"));
		}

		// A unique temp name is used, so extraction never writes into a file another process may
		// have loaded.
		tempfile = File.createTempFile(libname, null, dir);

		// Cleanup is registered before the copy, so the file goes away even if a later step fails.
		tempfile.deleteOnExit();
		if (!tempfile.exists()) {
			throw new FileNotFoundException("File " + tempfile.getAbsolutePath() + " does not exist.");
		}
		// Prepare buffer for data copying
		byte[] buffer = new byte[8192];
		int readBytes;

		// Open and check input stream
		try {
			OutputStream os = null;
			InputStream is = null;
			try {
				os = new FileOutputStream(tempfile);
				is = IntusPSSetup.class.getResourceAsStream(libpath);
				if (is == null) {
					throw new FileNotFoundException("File " + libpath + " was not found inside JAR.");
				}

				// Copy data between source file in JAR and the temp file
				while ((readBytes = is.read(buffer)) != -1) {
					os.write(buffer, 0, readBytes);
				}

			} finally {
				// If read/write fails, close streams safely before throwing an exception
				if (os != null) {
					os.close();
				}
				if (is != null) {
					is.close();
				}
			}
		} catch (Exception ex) {
			// The partial file is removed and the exception rethrown so loadLibrary can fall back.
			tempfile.delete();
			throw ex;
		}
		
		File targetFile = new File(dir, filename);
		File loadFile = tempfile;
		// replace an existing library file by the extracted one and mark it for delete on VM exit
		try {
			// The old file is deleted first because renameTo may fail when the target exists.
			targetFile.delete();
			if (tempfile.renameTo(targetFile)) {
				targetFile.deleteOnExit();
				loadFile = targetFile;
			}
			// otherwise the existing file could not be replaced (e.g. locked); the extracted temp file is loaded
		} catch (Exception e) {
		}
		
		// System.load requires an absolute path.
		System.load(loadFile.getAbsolutePath());
	}

}
