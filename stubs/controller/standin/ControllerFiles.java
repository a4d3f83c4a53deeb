// Stand-in for the access controller device (not part of the program); see the class comment.
package standin;

import java.io.IOException;

/**
 * Controller stand-in (not the device): what its TFTP server asks of the controller it serves.
 */
interface ControllerFiles {

	/**
	 * Returns the content of the requested file; the name is as the client sent it, with its
	 * "[cid]" prefix if any. Throws with a reason when the file is missing or refused.
	 */
	byte[] readFile(String name) throws IOException;

	/**
	 * Stores a file the client wrote; the name is as the client sent it.
	 */
	void writeFile(String name, byte[] data) throws IOException;
}
