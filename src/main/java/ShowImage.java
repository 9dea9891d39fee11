import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen: draws the given image in the middle of the screen.
 */
public class ShowImage extends Canvas
{
	private Image image;

	public ShowImage(String imagefile)
	{
		try {
			image = Image.createImage(imagefile);
		} catch (IOException e) {
			image = null;
		}
	}

	protected void paint(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (image != null)
			g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
	}
}
