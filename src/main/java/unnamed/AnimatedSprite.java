/*
 * Draws one sprite from a TileSheet and steps its frame on a timer. Positions are kept in
 * thousandths of a pixel and are divided by 1000, camera-relative, when painting, with the HUD
 * height added to y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite
{

  public int worldX;
  public int worldY;
  public TileSheet sheet;
  public int scaledWidth, scaledHeight;
  public boolean visible;
  public byte layer;
  public byte state			= 0;
  public int frame;
  public int row			= 0;
  public int speed;
  public int 	pickup[]		= null;
  public int 	parallax[]		= null, repeatCounts[] = null;
  public int timer[]		= null, bobbing[] = null;

  public AnimatedSprite(TileSheet sheet, int posX, int posY)
  {
    frame			= 0;
    row				= 0;
    this.sheet			= sheet;
    // Sizes use the same ×1000 scale as worldX and worldY.
    this.scaledWidth	= sheet.frameWidth * 1000;
    this.scaledHeight	= sheet.frameHeight * 1000;
    this.visible		= true;
    this.worldX			= posX;
    this.worldY			= posY;
  }

  public void paint(Graphics g, int cameraX, int cameraY)
  {
    int posX	= (worldX - cameraX) / 1000;
    int posY	= (worldY - cameraY) / 1000 + GameView.hudHeight;
    if (visible)
    {
      sheet.drawFrame(g, posX, posY, frame, row);
    }
  }

  // update current frame
  public void update(int elapsedMillis)
  {
    // timer must hold two entries, the frame duration in timer[0] (non-zero) and the elapsed time
    // in timer[1]. For example, {100, 90} plus 30 ms gives 120, so the frame advances and timer[1]
    // becomes 20.
    timer[1] += elapsedMillis;
    if (timer[1] >= timer[0])
    {
      frame++;
      if (frame > sheet.frameCount - 1)
      {
        frame = 0;
      }
      timer[1] %= timer[0];
    }
  }

}
