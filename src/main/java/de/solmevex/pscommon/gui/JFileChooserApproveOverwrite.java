/*
 * File chooser that, in a save dialog, asks before approving a selected file that already exists,
 * unless its path equals the one given to setInitialFile. The question's texts come from the
 * TextManager keys "msg.overwrite" and "msg.overwritetitle".
 */
package de.solmevex.pscommon.gui;

import de.solmevex.pscommon.tools.TextManager;

import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * This dialog asks for confirmation before overwriting an existing file when choosing the 'approve' button
 * 
 */
public class JFileChooserApproveOverwrite extends JFileChooser
{
	private static final long serialVersionUID = 4205417415878347668L;
	private File initialFilename = null;
	private final TextManager textManager;
	
	public JFileChooserApproveOverwrite(TextManager textManager)
	{
		this(textManager, null);
	}
	
	public JFileChooserApproveOverwrite(TextManager textManager, File dir)
	{
		super(dir);
		this.textManager = textManager;
	}
	
	@Override
	public void approveSelection()
	{
		File f = getSelectedFile();
		if (f.exists() && getDialogType() == JFileChooser.SAVE_DIALOG)
		{
			// Saving back to the initial file skips the question. The paths are compared as plain
			// strings, so a different spelling of the same file still prompts.
			if (initialFilename == null || !f.getPath().equals(initialFilename.getPath()))
			{
				int result = JOptionPane.showConfirmDialog(this,
						                                   textManager.getString("msg.overwrite"),
						                                   textManager.getString("msg.overwritetitle"),
						                                   JOptionPane.YES_NO_CANCEL_OPTION,
						                                   JOptionPane.QUESTION_MESSAGE,
						                                   new ImageIcon(getClass().getResource("/img/question32x32.png"))
				                                  );
				// Yes approves the file. Cancel closes the whole chooser through cancelSelection.
				// No, or closing the question, returns and keeps the chooser open so another name
				// can be picked.
				switch (result)
				{
				case JOptionPane.YES_OPTION:
					super.approveSelection();
					return;
				case JOptionPane.CANCEL_OPTION:
					cancelSelection();
					return;
				default: // NO_OPTION or dialog closed
					return;
				}
			}
		}
		// Open dialogs, files that do not yet exist and the unchanged initial file are approved
		// without a question.
		super.approveSelection();
	}
	
	/**
	 * set a initial filename selection
	 */
	public void setInitialFile(File initialFilename)
	{
		// Storing the file here is what lets approveSelection skip the overwrite question for it.
		this.initialFilename = initialFilename;
		setSelectedFile(initialFilename);
	}
}
