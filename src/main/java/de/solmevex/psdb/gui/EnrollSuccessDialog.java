/*
 * Shows a summary after an enrollment as a single-column grid of labels, each joining a caption
 * from the TextManager with a value passed in, with blank spacer rows between groups and an
 * optional sample image at the bottom. The constructor builds and packs the whole layout.
 * showDialog then positions and displays it and returns dialogRc. actionPerformed handles both the
 * OK button and the Escape key bound to the root pane, and it sets dialogRc only for okButton.
 */
package de.solmevex.psdb.gui;

import de.solmevex.pscommon.gui.GridBagPanel;
import de.solmevex.pscommon.gui.MyDialog;
import de.solmevex.pscommon.gui.UiHelper;
import de.solmevex.pscommon.tools.TextManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class EnrollSuccessDialog extends MyDialog {

	private static final long serialVersionUID = 7244345920698066013L;
	
	private final GridBagPanel centerPanel;
	
	private final JLabel templatesIdLabel;
	private final JLabel selectedHandLabel;
	private final JLabel guideModeLabel;
	private final JLabel templateTypeLabel;
	private final JLabel qualityLabel;
	private final JLabel sampleLabel;
	
	
    public EnrollSuccessDialog(
    		Window parent, TextManager textMgr, 
    		String templatesId, String hand, String guideMode, String templateType, String quality, ImageIcon sample) {
    
    	super(parent, 
    			textMgr, 
    			"enroll.title", 
    			"msg.enrollok", 
    			null, 
    			"enrollsuccessdialog.set", 
    			null, 
    			true);

    	// Grid row counter: each block takes the next row through y++, so rows appear in the order
    	// the blocks run. For example: filler 0, templates 1, hand 2, guide mode 3, template type
    	// 4, filler 5, quality 6, and with a sample, filler 7 and image 8. Inserting a block
    	// shifts every later row.
    	int y = 0;
    	
    	centerPanel = new GridBagPanel();
    	add(centerPanel, BorderLayout.CENTER);

    	{
			// A label holding one space gives a blank row of text height; HORIZONTAL fill lets it
			// stretch across the column.
			JLabel filler = new JLabel();
			filler.setHorizontalAlignment(SwingConstants.CENTER);
			filler.setText(" ");
			GridBagConstraints constraints = GridBagPanel.makegbc(0, y++, 1, 1);
			constraints.fill = GridBagConstraints.HORIZONTAL;
			centerPanel.gbl.setConstraints(filler, constraints);
			UiHelper.add(filler, centerPanel, font, true);
    	}

    	{
			// Text is caption, then " : ", then the value as passed; string concatenation turns a
			// null value into the text "null". Fill NONE keeps the label at its preferred size.
			templatesIdLabel = new JLabel();
			templatesIdLabel.setHorizontalAlignment(SwingConstants.LEFT);
	    	templatesIdLabel.setText(textMgr.getString("enrollsuccessdialog.templates") + " : " + templatesId);
			GridBagConstraints constraints = GridBagPanel.makegbc(0, y++, 1, 1);
			constraints.fill = GridBagConstraints.NONE;
			centerPanel.gbl.setConstraints(templatesIdLabel, constraints);
			UiHelper.add(templatesIdLabel, centerPanel, font, true);
    	}
    	
    	{
			selectedHandLabel = new JLabel();
			selectedHandLabel.setHorizontalAlignment(SwingConstants.LEFT);
	    	selectedHandLabel.setText(textMgr.getString("label.hand") + " : " + hand);
			GridBagConstraints constraints = GridBagPanel.makegbc(0, y++, 1, 1);
			constraints.fill = GridBagConstraints.NONE;
			centerPanel.gbl.setConstraints(selectedHandLabel, constraints);
			UiHelper.add(selectedHandLabel, centerPanel, font, true);
    	}
    	
    	{
			guideModeLabel = new JLabel();
			guideModeLabel.setHorizontalAlignment(SwingConstants.LEFT);
	    	guideModeLabel.setText(textMgr.getString("label.guide_mode") + " : " + guideMode);
			GridBagConstraints constraints = GridBagPanel.makegbc(0, y++, 1, 1);
			constraints.fill = GridBagConstraints.NONE;
			centerPanel.gbl.setConstraints(guideModeLabel, constraints);
			UiHelper.add(guideModeLabel, centerPanel, font, true);
    	}
    	
    	{
			templateTypeLabel = new JLabel();
			templateTypeLabel.setHorizontalAlignment(SwingConstants.LEFT);
	    	templateTypeLabel.setText(textMgr.getString("label.enroll_mode") + " : " + templateType);
			GridBagConstraints constraints = GridBagPanel.makegbc(0, y++, 1, 1);
			constraints.fill = GridBagConstraints.NONE;
			centerPanel.gbl.setConstraints(templateTypeLabel, constraints);
			UiHelper.add(templateTypeLabel, centerPanel, font, true);
    	}

    	{
			JLabel filler = new JLabel();
			filler.setHorizontalAlignment(SwingConstants.CENTER);
			filler.setText(" ");
			GridBagConstraints constraints = GridBagPanel.makegbc(0, y++, 1, 1);
			constraints.fill = GridBagConstraints.HORIZONTAL;
			centerPanel.gbl.setConstraints(filler, constraints);
			UiHelper.add(filler, centerPanel, font, true);
    	}

    	{
			qualityLabel = new JLabel();
			qualityLabel.setHorizontalAlignment(SwingConstants.LEFT);
	    	qualityLabel.setText(textMgr.getString("label.quality") + " : " + quality);
			GridBagConstraints constraints = GridBagPanel.makegbc(0, y++, 1, 1);
			constraints.fill = GridBagConstraints.NONE;
			centerPanel.gbl.setConstraints(qualityLabel, constraints);
			UiHelper.add(qualityLabel, centerPanel, font, true);
    	}

    	// The spacer and image rows are added only when an icon is given. Otherwise the final
    	// field sampleLabel still has to be assigned, hence the explicit null.
    	if (sample != null) {
    		
        	JLabel filler = new JLabel();
        	filler.setHorizontalAlignment(SwingConstants.CENTER);
        	filler.setText(" ");
        	GridBagConstraints constraints = GridBagPanel.makegbc(0, y++, 1, 1);
        	constraints.fill = GridBagConstraints.HORIZONTAL;
        	centerPanel.gbl.setConstraints(filler, constraints);
        	UiHelper.add(filler, centerPanel, font, true);

        	sampleLabel = new JLabel();
        	sampleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        	GridBagConstraints sampleConstraints = GridBagPanel.makegbc(0, y++, 1, 1);
        	// The weights give this row all extra space, and BOTH fill lets the image area grow in
        	// both directions when the resizable dialog is enlarged; the text rows keep their
        	// size.
        	sampleConstraints.weightx = 100;
        	sampleConstraints.weighty = 100;
        	sampleConstraints.fill = GridBagConstraints.BOTH;
        	centerPanel.gbl.setConstraints(sampleLabel, sampleConstraints);
        	UiHelper.add(sampleLabel, centerPanel, font, false);
        	// The icon is set after the label joins the panel, and invalidate marks the layout as
        	// stale so the pack below sizes the window for the image.
        	sampleLabel.setIcon(sample);
        	sampleLabel.invalidate();
        	
    	}
    	else {
    		sampleLabel = null;
    	}
    	
		setResizable(true);

		// Must run after every row is added so the window's preferred size covers all labels and
		// the optional image.
		pack();

		// Escape anywhere in the focused window sends an action to this dialog with the root pane
		// as its source, which actionPerformed closes without setting a result.
		getRootPane().registerKeyboardAction(this, 
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
    
    
    /**
     * Centers on jc, shows the dialog and returns dialogRc as it stands when setVisible returns;
     * only the OK branch of actionPerformed sets it to true.
     */
    public boolean showDialog(Component jc) {

    	setLocationRelativeTo(jc);
    	setVisible(true);
		
    	return dialogRc;
    }

    
    @Override
	public void actionPerformed(ActionEvent e) {

    	// Only the OK button sets the result; Escape, sent from the root pane, closes the dialog
    	// without it.
    	if (e.getSource() == okButton) {
    		dialogRc = true;
			setVisible(false);
    	} else if (e.getSource() == getRootPane()) {
			setVisible(false);
    	}
    }
}
