/*
 * Base for modal dialogs with a centered heading label at the top and OK and Cancel buttons at the
 * bottom, all texts looked up by key in the TextManager. The dialog passes itself with each button
 * to UiHelper.addButton; as an ActionListener, each subclass supplies the button handling and can
 * record its outcome in dialogRc. Closing the window only hides the dialog.
 */
package de.solmevex.pscommon.gui;

import de.solmevex.pscommon.tools.TextManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public abstract class MyDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = -91032562910511555L;
	
	protected final TextManager textManager;
	protected final Font font;
	protected final JLabel label;
	protected final JPanel headPanel, buttonPanel;
	protected boolean  dialogRc     = false;
	protected final JButton okButton, cancelButton;
	
	public MyDialog(Window owner,
			        TextManager textManager,
			        String titleKey,
			        String headKey,
			        String okKey,
			        String cancelKey
		)
	{
		// Short form: no value after the heading, and UiHelper styling on.
		this(owner, textManager, titleKey, headKey, null, okKey, cancelKey, true);
	}
	
	public MyDialog(Window owner,
			        TextManager textManager,
			        String titleKey,
			        String headKey,
			        String labelValue,
			        String okKey,
			        String cancelKey,
			        boolean useUiHelper
		)
	{
		super(owner, textManager.getString(titleKey));
		this.textManager = textManager;
		
		// With useUiHelper false, UiHelper.set is skipped for the dialog and both panels, and the
		// flag is passed on to UiHelper.add for the label.
		if (useUiHelper)
		{
			UiHelper.set(this);
		}
		setModal(true);
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

		/* layout the dialog */
		setLayout(new BorderLayout());

		/* head */
		headPanel = new JPanel();
		if (useUiHelper)
		{
			UiHelper.set(headPanel);
		}
		headPanel.setLayout(new FlowLayout());
		add(headPanel, BorderLayout.PAGE_START);

		label = new JLabel();
		// A 15-point version of the label's default font, reused for both buttons.
		font = label.getFont().deriveFont(15.0F);
		UiHelper.add(label, headPanel, font, useUiHelper);
		// With a null headKey the label stays empty but is still in the panel. A labelValue is
		// appended after a space: heading "Controller" with value "12" gives "Controller 12".
		if (headKey != null)
		{
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setText(textManager.getString(headKey)
					      + (   labelValue != null
					    	  ? " " + labelValue
					    	  : ""
					    	 )
					     );
		}
		
		/* buttons */
		buttonPanel = new JPanel();
		if (useUiHelper)
		{
			UiHelper.set(buttonPanel);
		}
		buttonPanel.setLayout(new FlowLayout());
		add(buttonPanel, BorderLayout.PAGE_END);

		okButton = new JButton();
		UiHelper.addButton(okButton, buttonPanel, this, font);
		// A null okKey hides the button but still creates it, so okButton is never null; Enter
		// triggers OK only when OK is shown.
		if (okKey != null)
		{
			getRootPane().setDefaultButton(okButton);
			okButton.setText(textManager.getString(okKey));
		}
		else
		{
			okButton.setVisible(false);
		}

		cancelButton = new JButton();
		// Like OK, a null cancelKey hides the button instead of leaving it out.
		UiHelper.addButton(cancelButton, buttonPanel, this, font);
		if (cancelKey != null)
		{
			cancelButton.setText(textManager.getString(cancelKey));
		}
		else
		{
			cancelButton.setVisible(false);
		}
	}
}
