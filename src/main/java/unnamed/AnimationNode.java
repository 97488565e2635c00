package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Doubly linked list of running animations. The node that add is called on acts as a K_NONE head.
 * remove ignores K_NONE nodes, so the head is never unlinked.
 */
public class AnimationNode
{

  public int kind = K_NONE;
  public TileSheet sheet;
  private int posX, posY;
  private int frame, timer;
  public AnimationNode next;
  public AnimationNode prev;

  // types

  public static final int K_NONE		= 0;		// anim empty or not visible
  public static final int K_EXPLOSION	= 1;		// anim centered on its world position
  public static final int K_SPLASH	= 2;			// anim drawn from its top-left world position


  // create animation of given type at given world position
  public void add(int kind, TileSheet sheet, int posX, int posY)
  {
    // New nodes go right after this node, so the newest animation is first in the chain.
    AnimationNode newNode = new AnimationNode();
    newNode.kind	= kind;
    newNode.sheet	= sheet;
    newNode.posX	= posX;
    newNode.posY	= posY;
    newNode.prev	= this;
    if (next != null)
    {
      next.prev 								= newNode;
      newNode.next	= next;
    }
    next = newNode;
  }

  // update current frame and remove when necessary
  public void update(int elapsedMillis)
  {
    switch (kind)
    {
      case K_EXPLOSION:
      case K_SPLASH:
        timer += elapsedMillis;
        // Advances at most one frame per update. The modulo keeps the remainder: 90 ms plus 30 ms
        // gives one frame and 20 ms carried over.
        if (timer >= 100)
        {
          frame++;
          if (frame > sheet.frameCount - 1)
          {
            // The unlinked node keeps its next pointer, so the traversal below still reaches the
            // rest of the chain.
            remove();
          }
        }
        timer %= 100;
        break;
    }
    // traverse chain
    if (next != null)
    {
      next.update(elapsedMillis);
    }
  }

  public void paint(Graphics g, int cameraX, int cameraY)
  {
    if (kind != K_NONE)
    {
      // calc relative positions
      int	posX2 = 0, posY2 = 0;
      switch (kind)
      {
        case K_EXPLOSION:
          // World units are thousandths of a pixel. For example, posX 52000 with camera 20000
          // gives 32 px, minus half the frame width.
          posX2	= (posX - cameraX) / 1000 - sheet.frameWidth / 2;
          posY2	= (posY - cameraY) / 1000 + GameView.hudHeight - sheet.frameHeight / 2;
          break;
        case K_SPLASH:
          posX2	= (posX - cameraX ) / 1000;
          posY2	= (posY - cameraY) / 1000 + GameView.hudHeight;
          break;
      }
      g.setClip(0, GameView.hudHeight, GameView.screenWidth, GameView.playHeight);
      sheet.drawFrame(g, posX2, posY2, frame, 0);
    }
    // traverse chain
    if (next != null)
    {
      next.paint(g, cameraX, cameraY);
    }
  }

  // remove node from chain
  public void remove()
  {
    if (kind != K_NONE)
    {
      prev.next = next;
      if (next != null)
      {
        next.prev = prev;
      }
    }
  }

}
