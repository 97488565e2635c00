/*
 * Splits an image into equal-width frames laid side by side and draws one frame at a time.
 * drawFrame clips to one frame cell and shifts the image so the chosen frame falls at x; for
 * example, a 48-pixel image with 3 frames gives 16-pixel frames, and frame 2 at x 10 draws the
 * image at -22.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet
{

  public Image image;
  public int frameWidth;
  public int frameHeight;
  public int frameCount;
  public int[]collision;
  public boolean mirrored			= false;

  public TileSheet(Image image, int frameCount)
  {
    this.frameCount	= frameCount;
    this.image		= image;
    this.frameWidth	= image.getWidth() / frameCount;
    this.frameHeight	= image.getHeight();
  }

  public void drawFrame(Graphics g, int x, int y, int frame, int row)
  {
    g.clipRect(x, y, frameWidth, frameHeight);
    g.drawImage(image, x - frame * frameWidth, y, Graphics.LEFT | Graphics.TOP);
    // The clip is reset to a large area, clearing the clip set by any caller.
    g.setClip(0, 0, 1000, 1000);
  }

  public static TileSheet load(byte[] bytes, int frameCount)
  {
    return new TileSheet(Image.createImage(bytes, 0, bytes.length), frameCount);
  }

}
