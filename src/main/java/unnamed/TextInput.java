/*
 * Draws text from a font strip image and collects text typed by multi-tap on the digit keys.
 * glyphIndex turns a char into an index into glyphOffsets, where a glyph's width is the gap to the
 * next offset. measure sums those widths, and drawText clips to one glyph at a time and shifts the
 * image so that glyph lands at the pen position. pressKey holds the key being tapped as pending in
 * lastKey and multiTapIndex, and adds it to text only when another key starts. getText and
 * paintCursor show the pending char.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextInput {

  private Image fontImage;

  /**
   * Glyph i spans glyphOffsets[i] up to glyphOffsets[i + 1] in the font image; for example, 'A' is
   * index 0 and 7 pixels wide.
   */
  public final short glyphOffsets[] = {
    0, 7, 14, 21, 28, 35, 42, 49,
    56, 60, 67, 74, 81, 91, 98, 105,
    112, 119, 126, 133, 141, 148, 155, 165,
    172, 179, 186, 195, 202, 209, 216, 223,
    230, 235, 242, 249, 256, 263, 270, 277,
    284, 291, 295, 299, 303, 307, 314, 324,
    333, 339, 345, 355, 362, 371, 378, 382
  };

  public String text			= "";
  private long lastKeyTime;
  private int lastKey = -1;
  private int multiTapIndex		= 0;

  private char[][] keyChars = {
    {' '},
    {'.', ',', '!', '?', ':', '"', '&', '(', ')', '@'},
    {'A', 'B', 'C', '2', (char)0x2019, '?', 'Ž'},
    {'D', 'E', 'F', '3'},
    {'G', 'H', 'I', '4'},
    {'J', 'K', 'L', '5'},
    {'M', 'N', 'O', '6', 'O'},
    {'P', 'Q', 'R', 'S', '7'},
    {'T', 'U', 'V', '8', 'š'},
    {'W', 'X', 'Y', 'Z', '9'}
  };

  /**
   * How many entries of the matching keyChars row a key cycles through; each must not exceed that
   * row's length, for example 10 for key 1.
   */
  private int[] keyCycle = {1, 10, 7, 4, 4, 4, 5, 5, 5, 5};

  public TextInput(Image fontImage)
  {
    this.fontImage = fontImage;	
  }

  public int measure(String text)
  {
    int charWidth, width = 0;
    for (int i = 0, chr		= 0; i < text.length(); i++)
    {
      chr 			= glyphIndex(text.charAt(i));
      // Index 100 is a space of 3 pixels; index 101, such as any lowercase letter, adds no width.
      if (chr < 101)
      {
        if (chr == 100)
        {
          width += 3;
        }
        else
        {
          charWidth	= glyphOffsets[chr + 1] - glyphOffsets[chr];
          width += charWidth;
        }
      }
    }
    return width;
  }

  public int drawText(Graphics g, int x, int y, String text, boolean selected, int anchor)
  {
    int charWidth	= 0;
    int chr 	= 0, drawX		= 0;
    // With a bottom anchor, y is the glyphs' baseline edge, so the 13-pixel clip starts 13 pixels
    // above it.
    boolean bottomAnchor = ((anchor & Graphics.BOTTOM) > 0);
    if ((anchor & Graphics.RIGHT) > 0)
    {
      drawX = x - measure(text);
    }
    else if ((anchor & Graphics.HCENTER) > 0)
    {
      drawX = x - measure(text) / 2;
    }
    else
    {
      drawX = x;	// left aligned
    }
    for (int i = 0; i < text.length(); i++)
    {
      chr = glyphIndex(text.charAt(i));
      if (chr < 100) // drawable glyph; space and unknown chars are not drawn
      {
        charWidth	= glyphOffsets[chr + 1] - glyphOffsets[chr];
        GameView.applyClipRegion(g);
        g.clipRect(drawX, y - ((bottomAnchor) ? 13 : 0), charWidth, 13);
        // Shifting the image left by the glyph's offset puts that glyph at drawX inside the clip;
        // for example, 'B' at drawX 20 draws the image at 13 with the clip spanning 20 to 27. When
        // selected, the image moves a further 382 pixels left, showing the part of the strip past
        // the last offset.
        g.drawImage(fontImage, drawX - glyphOffsets[chr] - ((selected) ? 382 : 0), y, Graphics.LEFT | ((bottomAnchor) ? Graphics.BOTTOM : Graphics.TOP));
        drawX += charWidth;
      }
      if (chr == 100)
      {
        drawX += 3;	// space
      }
    }
    // The clip is reset to a large area so later drawing is not confined to the last glyph.
    g.setClip(0, 0, 1000, 1000);
    return drawX;
  }

  // map char to glyph index, A-Z is 0-25, 0-9 is 31-40, space is 100, 101 is none
  private int glyphIndex(char c)
  {
    return ((c >= 'A') && (c <= 'Z')) ? c - 'A' : ((c >= '0') && (c <= '9')) ? c - '0' + 31 :
    (
      (c == ' ') ? 100 :
      (
        (c == '!') ? 43 :
        (
          (c == '"') ? 45 :
          (
            (c == '#') ? 52 :
            (
              (c == '&') ? 47 :
              (
                (c == '\'') ? 54 :
                (
                  (c == '(') ? 48 :
                  (
                    (c == ')') ? 49 :
                    (
                      (c == '*') ? 53 :
                      (
                        (c == ',') ? 42 :
                        (
                          (c == '.') ? 41 :
                          (
                            (c == ':') ? 44 :
                            (
                              (c == '?') ? 51 :
                              (
                                (c == '@') ? 50 :
                                (
                                  (c == '©') ? 46 :
                                  (
                                    (c == 'Ä') ? 29 :
                                    (
                                      (c == 'Å') ? 28 :
                                      (
                                        (c == 'Æ') ? 26 :
                                        (
                                          (c == 'Ø') ? 27 :
                                          (
                                            (c == 'Ü') ? 30 : 101 // default: no char
                                          )
                                        )
                                      )
                                    )
                                  )
                                )
                              )
                            )
                          )
                        )
                      )
                    )
                  )
                )
              )
            )
          )
        )
      )
    );
  }

  // handle a key press; digits enter characters by multi tap, asterisk deletes or submits
  public void pressKey(int key)
  {
    long currTime = System.currentTimeMillis();
    if ((key >= '0') && (key <= '9'))
    {
      key -= '0';
      // A repeat of the same key after 1.5 s counts as a new key, which commits the pending char.
      if ((key == lastKey) && (currTime - lastKeyTime < 1500))
      {
        // same key hit again, cycle through characters
        multiTapIndex++;
        multiTapIndex %= keyCycle[key];
      }
      else
      {
        // save previous key if one has been hit
        if (lastKey != -1)
        {
          // For example, pressing 2 twice and then 3 commits 'B' and leaves 'D' pending.
          text = text + keyChars[lastKey][multiTapIndex];
        }
        multiTapIndex = 0;
        lastKey = key;
      }
    }
    else if (key == '*')
    {
      if (lastKey == -1)
      {
        // delete last character
        if (text != null && (!text.equals("")))
        {
          text = text.substring(0, text.length() - 1);
        }
      }
      else
      {
        // drop the pending key
        lastKey = -1;
      }
    }
    // Any key, including ones that do nothing, restarts the 1.5 s window.
    lastKeyTime = currTime;
  }

  public void paintCursor(Graphics g, int x, int y)
  {
    long currTime = System.currentTimeMillis();
    int drawX = drawText(g, x, y, getText(), false, Graphics.TOP | Graphics.LEFT);
    // The cursor is shown for the first 400 ms of each 800 ms.
    if ((currTime % 800) < 400)
    {
      g.setColor(0, 0, 0);
      // The underline shows when nothing is pending, when the pending key is 0, or once the tap
      // window has run out.
      if ((lastKey <= 0) || (currTime - lastKeyTime >= 1500))
      {
        // draw tiny underline
        g.fillRect(drawX, y + 13, 11, 2);
      }
    }
  }

  public String getText()
  {
    String result = "";
    if (text != null)
    {
      result = text;
    }
    if (lastKey != -1)
    {
      // The pending char is appended here but is not yet part of the text field.
      result = result + keyChars[lastKey][multiTapIndex];
    }
    return result;
  }

}
