/*
 * Panel that paints up to three bundled images over the application's default background colour.
 * One image is centred, one sits at the upper-left corner and one is anchored to the lower-right
 * corner. Any image that fails to load stays null and is skipped at paint time.
 */
package de.solmevex.pssetup.gui;

import de.solmevex.pssetup.IntusPSSetup;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class BackgroundPanel extends JPanel {

	private static final long serialVersionUID = 661953555641644634L;

	private BufferedImage backgroundimage = null;
	private BufferedImage upperleftimage = null;
	private BufferedImage lowerrightimage = null;

	public BackgroundPanel() {
		// true requests a double-buffered panel.
		super(true);
		setBackground(IntusPSSetup.DEFAULT_BACKGROUND_COLOR);
		try {
			// A missing resource makes getResource return null, and ImageIO.read then throws
			// IllegalArgumentException, which this catch swallows, leaving the field null.
			backgroundimage = loadImage("/img/ps_start.png");
		} catch (Exception e) {
		}
		try {
			upperleftimage = loadImage("/img/upperleft.png");
		} catch(Exception e) {			
		}
		try {
			lowerrightimage = loadImage("/img/lowerright.png");
		} catch(Exception e) {			
		}
	}

    @Override
	protected void paintComponent(Graphics g)   
    {
    	int w = getWidth();
    	int h = getHeight();
        super.paintComponent(g);
        if(backgroundimage != null) {
        	int pw = backgroundimage.getWidth();
        	int ph = backgroundimage.getHeight();
        	// Centres the image, for example a 600-pixel-wide image in an 800-pixel panel gets x =
        	// 100. A larger image gets a negative offset and is cropped equally on both sides.
        	int x = (w-pw)/2;
        	int y = (h-ph)/2;
        	g.drawImage(backgroundimage, x, y, this);		
        }
        if(upperleftimage != null) {
        	g.drawImage(upperleftimage,  0, 0, this);
        }
        if(lowerrightimage != null) {
        	int pw = lowerrightimage.getWidth();
        	int ph = lowerrightimage.getHeight();
        	// Offsets by the image size so its bottom-right corner meets the panel's bottom-right
        	// corner.
        	g.drawImage(lowerrightimage,  w-pw, h-ph, this);
        }
    }
    
    
    /**
     * Returns null when reading fails with an IOException.
     */
    private final BufferedImage loadImage(String name) {
    	BufferedImage img = null;
    	try {
			img = ImageIO.read(this.getClass().getResource(name));
		} catch (IOException e) {
		}
    	return img;
	}
    
}
