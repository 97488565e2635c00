import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the four resource archives that MyMidlet.loadFiles reads: /extra, /sound, /lev and
 * /data, into src/main/resources. Run from the project's root: java tools/MakeResources.java
 *
 * The art is a blank placeholder: each image is a flat colour of the size the code needs; where
 * the code takes two states from parts of one image (health full and empty, plain and selected
 * font glyphs, plain and selected menu items), each part is one flat colour. The sounds are
 * minimal MIDI files of one note each.
 */
public class MakeResources
{

  static final String OUT = "src/main/resources/";

  public static void main(String[] args) throws IOException
  {
    writeExtra();
    writeSound();
    writeData();
    writeLevels();
  }

  // name, width, height, colour; a second colour fills the image from x = split on
  static final Object[][] IMAGES = {
    {"bang.png", 96, 32, 0xff8000},
    {"bart.png", 240, 46, 0x303060},
    {"big2.png", 200, 40, 0x40a040},
    {"chopper.png", 512, 20, 0xe0e000},
    {"count.png", 128, 32, 0xf0c080},
    {"font.png", 764, 13, 0x202020, 382, 0xc00000},
    {"goal.png", 160, 40, 0xffd000},
    {"health.png", 200, 8, 0x00c000, 100, 0x404040},
    {"healthb.png", 10, 10, 0xff0000},
    {"hiscores.png", 200, 30, 0x8040c0},
    {"intropic.png", 240, 60, 0x2080c0},
    {"invshit.png", 120, 16, 0x80ff80},
    {"menu.png", 670, 20, 0xffffff, 313, 0xff4000, 626, 0x808080},
    {"menubg.png", 60, 40, 0x40c040},
    {"menulogo.png", 200, 80, 0xc04000},
    {"missile.png", 72, 8, 0x606060},
    {"novasa.png", 160, 80, 0x0040ff},
    {"puff.png", 160, 32, 0xc0c0c0},
    {"shot.png", 8, 8, 0x000000},
    {"sky.png", 80, 190, 0x80c0ff},
    {"superol.png", 576, 24, 0xff80ff},
    {"theend.png", 240, 60, 0x208040},
    {"title.png", 240, 320, 0x600000},
    {"topart.png", 120, 40, 0x4080a0},
    {"ufo.png", 120, 20, 0x00e0e0}
  };

  static void writeExtra() throws IOException
  {
    List<String> names = new ArrayList<String>();
    List<byte[]> files = new ArrayList<byte[]>();
    for (Object[] image : IMAGES)
    {
      names.add((String)image[0]);
      int[] colours = new int[image.length - 2];
      for (int i = 3; i < image.length; i++)
      {
        colours[i - 3] = (Integer)image[i];
      }
      files.add(png((Integer)image[1], (Integer)image[2], colours));
    }
    writeArchive("extra", names, files, null, 12);
  }

  /**
   * colours holds the first colour, then pairs of x and the colour that fills from that x on.
   */
  static byte[] png(int width, int height, int... colours) throws IOException
  {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(colours[0]));
    g.fillRect(0, 0, width, height);
    for (int i = 1; i + 1 < colours.length; i += 2)
    {
      g.setColor(new Color(colours[i + 1]));
      g.fillRect(colours[i], 0, width - colours[i], height);
    }
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  static void writeSound() throws IOException
  {
    // SoundPlayer.trackFiles, in that order
    String[] tracks = {
      "00bad.mid", "01done.mid", "02good.mid", "03good2.mid",
      "04loose.mid", "05start.mid", "06kill.mid", "07music.mid"
    };
    List<String> names = new ArrayList<String>();
    List<byte[]> files = new ArrayList<byte[]>();
    for (int i = 0; i < tracks.length; i++)
    {
      names.add(tracks[i]);
      files.add(midi(60 + i * 2));
    }
    writeArchive("sound", names, files, null, 12);
  }

  /**
   * A format 0 MIDI file with one track: one note, a quarter note long, then the track's end.
   */
  static byte[] midi(int note) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    byte[] track = {
      0x00, (byte)0x90, (byte)note, 0x60,
      0x60, (byte)0x80, (byte)note, 0x40,
      0x00, (byte)0xff, 0x2f, 0x00
    };
    out.writeBytes("MThd");
    out.writeInt(6);
    out.writeShort(0);
    out.writeShort(1);
    out.writeShort(96);
    out.writeBytes("MTrk");
    out.writeInt(track.length);
    out.write(track);
    return bytes.toByteArray();
  }

  // Level bits of a sheet's offset: each object of the sheet carries these fields in the level.
  static final int REPEAT = 1, PARALLAX = 2, SPEED = 32, BOBBING = 64;

  /**
   * The sprite sheets, in archive order: name, frame count, frame width, height, colour,
   * collision shape and size (shape -1: none), frame time in ms (0: none), pick-up kind and
   * value (kind 0: none), level bits.
   */
  static final Object[][] SHEETS = {
    {"balloonb", 1, 16, 20, 0x101010, 2, 20, 0, 3, 10, BOBBING},
    {"balloong", 1, 16, 20, 0x00ff00, 0, 0, 0, 7, 0, 0},
    {"balloono", 1, 16, 20, 0xff9000, 0, 0, 0, 1, 20, 0},
    {"balloonp", 1, 16, 20, 0xff60c0, 0, 0, 0, 5, 0, 0},
    {"balloonr", 1, 16, 20, 0xff0000, 0, 0, 0, 1, 50, 0},
    {"balloony", 1, 16, 20, 0xffff00, 0, 0, 0, 4, 0, 0},
    {"chicken", 4, 20, 20, 0xc08040, 0, 0, 150, 2, 50, 0},
    {"clear", 1, 16, 16, 0x00ffff, 0, 0, 0, 6, 0, 0},
    {"cloud", 1, 40, 20, 0xf0f0f0, -1, 0, 0, 0, 0, REPEAT | PARALLAX},
    {"hill", 1, 80, 40, 0x60a020, 1, 40, 0, 0, 0, 0},
    {"plane", 2, 30, 14, 0x8080a0, 0, 0, 100, 0, 0, SPEED},
    {"rock", 1, 20, 20, 0x806040, 3, 0, 0, 0, 0, 0},
    {"wall", 1, 20, 30, 0xa06060, 2, 60, 0, 0, 0, REPEAT}
  };

  static void writeData() throws IOException
  {
    List<String> names = new ArrayList<String>();
    List<byte[]> files = new ArrayList<byte[]>();
    List<byte[]> pixelInfo = new ArrayList<byte[]>();
    for (Object[] sheet : SHEETS)
    {
      int frames = (Integer)sheet[1], shape = (Integer)sheet[5], frameTime = (Integer)sheet[7];
      int kind = (Integer)sheet[8];
      names.add((String)sheet[0]);
      files.add(png(frames * (Integer)sheet[2], (Integer)sheet[3], (Integer)sheet[4]));
      int offset = (Integer)sheet[10];
      if (shape >= 0)
      {
        offset |= 0x10;
      }
      if (frameTime > 0)
      {
        offset |= 0x04;
      }
      if (kind > 0)
      {
        offset |= 0x08;
      }
      // flags (frame count), offset, then the announced fields in the order loadFiles reads them
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(frames);
      out.writeShort(offset);
      if (shape >= 0)
      {
        out.writeByte(shape);
        out.writeByte((Integer)sheet[6]);
      }
      if (frameTime > 0)
      {
        out.writeShort(frameTime);
      }
      if (kind > 0)
      {
        out.writeByte(kind);
        out.writeByte((Integer)sheet[9]);
      }
      pixelInfo.add(bytes.toByteArray());
    }
    writeArchive("data", names, files, pixelInfo, 8);
  }

  /**
   * Level 1's objects in layer order: sheet, x, y, layer, then the fields its sheet's level bits
   * ask for (repeat across and down, parallax percentage, speed, bobbing velocity and range).
   */
  static final int[][] LEVEL = {
    {8, 100, 20, 0, 3, 1, 50},
    {8, 500, 50, 0, 2, 1, 30},
    {9, 300, 148, 1},
    {9, 900, 148, 1},
    {6, 250, 80, 2},
    {6, 420, 60, 2},
    {4, 480, 100, 2},
    {5, 560, 110, 2},
    {11, 650, 150, 2},
    {10, 700, 40, 2, 30},
    {0, 760, 100, 2, 20, 60},
    {6, 820, 120, 2},
    {3, 880, 70, 2},
    {1, 1060, 90, 2},
    {2, 1120, 50, 2},
    {7, 1200, 100, 2},
    {6, 1300, 90, 2},
    {10, 1400, 130, 2, 20},
    {12, 1000, 128, 4, 1, 2}
  };

  static final int[][] BONUS = {
    {6, 250, 90, 2},
    {6, 350, 50, 2},
    {6, 450, 130, 2},
    {6, 550, 70, 2},
    {6, 650, 110, 2},
    {6, 750, 40, 2}
  };

  static void writeLevels() throws IOException
  {
    List<String> names = new ArrayList<String>();
    List<byte[]> files = new ArrayList<byte[]>();
    byte[] level = level(188, 1500, LEVEL);
    for (int i = 1; i <= 30; i++)
    {
      names.add("" + i);
      files.add(level);
    }
    byte[] bonus = level(188, 900, BONUS);
    for (int i = 1; i <= 10; i++)
    {
      names.add("bonus" + i);
      files.add(bonus);
    }
    writeArchive("lev", names, files, null, 12);
  }

  /**
   * The format GameEngine.loadLevel reads: object count, vertical bound and length in pixels,
   * the sheets the objects use (8-byte names, in /data's order), then the objects.
   */
  static byte[] level(int bound, int length, int[][] objects) throws IOException
  {
    List<Integer> used = new ArrayList<Integer>();
    for (int i = 0; i < SHEETS.length; i++)
    {
      for (int[] object : objects)
      {
        if (object[0] == i && !used.contains(i))
        {
          used.add(i);
        }
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(objects.length);
    out.writeShort(bound);
    out.writeShort(length);
    out.writeByte(used.size());
    for (int sheet : used)
    {
      out.write(padded((String)SHEETS[sheet][0], 8));
    }
    for (int[] object : objects)
    {
      int bits = (Integer)SHEETS[object[0]][10];
      out.writeByte(used.indexOf(object[0]));
      out.writeShort(object[1]);
      out.writeShort(object[2]);
      out.writeByte(object[3]);
      int field = 4;
      if ((bits & REPEAT) > 0)
      {
        out.writeByte(object[field++]);
        out.writeByte(object[field++]);
      }
      if ((bits & PARALLAX) > 0)
      {
        out.writeShort(object[field++]);
      }
      if ((bits & SPEED) > 0)
      {
        out.writeByte(object[field++]);
      }
      if ((bits & BOBBING) > 0)
      {
        out.writeByte(object[field++]);
        out.writeByte(object[field++]);
      }
    }
    return bytes.toByteArray();
  }

  static byte[] padded(String name, int length)
  {
    byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++)
    {
      bytes[i] = (byte)(i < name.length() ? name.charAt(i) : ' ');
    }
    return bytes;
  }

  /**
   * The format loadFiles reads: a count byte, per entry its space-padded name and a short size,
   * then each entry's bytes, each followed by its pixel info where there is any.
   */
  static void writeArchive(String name, List<String> names, List<byte[]> files,
                           List<byte[]> pixelInfo, int nameLength) throws IOException
  {
    DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name));
    out.writeByte(names.size());
    for (int i = 0; i < names.size(); i++)
    {
      out.write(padded(names.get(i), nameLength));
      out.writeShort(files.get(i).length);
    }
    for (int i = 0; i < files.size(); i++)
    {
      out.write(files.get(i));
      if (pixelInfo != null)
      {
        out.write(pixelInfo.get(i));
      }
    }
    out.close();
  }

}
