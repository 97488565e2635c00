/*
 * Starts and stops the game and loads named files from packed resource files. startApp builds the
 * sound player whenever none exists, and on the first start also builds the view and engine, links
 * them, loads resume data and high scores, wraps the texts once and shows the intro. pauseApp
 * sends a running game back to the menu and discards the sound player, so the next startApp
 * rebuilds it. destroyApp saves resume data, stops the engine and clears started. loadFiles reads
 * a pack in one forward pass and is shared with SoundPlayer.
 */
package chopper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameView;
import unnamed.ResourceEntry;
import unnamed.SoundPlayer;
import unnamed.GameEngine;

public class MyMidlet extends MIDlet {

  public GameView 		game;
  public GameEngine engine;
  public SoundPlayer 	sound;
  public boolean 		started	= false;

  public MyMidlet()
  {
  }

  public void startApp()
  {
    // pauseApp closes and nulls the player, so each resume builds a fresh one.
    if (sound == null)
    {
      sound	= new SoundPlayer(this);
    }
    // started keeps a resume after pause from rebuilding the view and engine; destroyApp resets
    // it.
    if (!started)
    {
      started		= true;
      GameView.screenState	= 0;
      game 			= new GameView(this);
      Display.getDisplay(this).setCurrent(game);

      // The engine takes the view, so it is built after it, then stored in game.world so each can
      // reach the other.
      engine			= new GameEngine(game, this);
      game.world	= engine;
      game.loadResumeData();
      game.loadHighScores();
      // wrappedIntroText is static, so the wrapping is done only once even if startApp runs setup
      // again after destroyApp.
      if (GameView.wrappedIntroText == null)
      {
        game.wrapAllTexts();
      }
      game.showIntro();
    }
  }

  public void destroyApp(boolean forced)
  {
    if (game != null)
    {
      game.saveResumeData();
    }
    if (engine != null)
    {
      engine.stop();
    }
    Display.getDisplay(this).setCurrent(null);
    started	= false;
    notifyDestroyed();
  }

  public	void pauseApp()
  {
    // Only while screenState is 1 is the game sent back to the menu and the loading flag set.
    if (GameView.screenState == 1)
    {
      game.showMenu();
      GameEngine.loading	= true;
    }
    sound.close();
    sound 				= null;
  }

  /**
   * The pack starts with an entry count and a header per entry, a space-padded name of
   * fileNameLength bytes plus a short size, followed by the entries' data in header order.
   * fileNames must name entries in the pack, listed in pack order, because the scan only moves
   * forward. For example, with fileNameLength 12, "07music.mid" is stored with one trailing space,
   * which is dropped.
   */
  public	ResourceEntry[] loadFiles(String path, String[] fileNames, boolean hasPixelInfo, int fileNameLength)
  {
    InputStream is 			= null;
    DataInputStream dis 	= null;
    ResourceEntry[] resources = new ResourceEntry[fileNames.length];
    byte b = 0;
    short s = 0;
    int extraSize = 0;
    if (hasPixelInfo)
    {
      extraSize = 1;
    }
    try
    {
      is  = this.getClass().getResourceAsStream(path);
      dis = new DataInputStream(is);
      // The count is a signed byte, so headers for up to 127 entries can be read.
      b	= dis.readByte();
      String[] availableFiles	= new String[b];
      short[] availableSizes	= new short[b];
      for (int i = 0; i < b; i++)
      {
        String name	= "";
        char c			= ' ';
        for (int j = 0; j < fileNameLength; j++)
        {
          c	= (char)dis.readByte();
          if (c != ' ')
          {
            name	= name + c;
          }
        }
        availableFiles[i]	= name;
        s = dis.readShort();
        availableSizes[i]	= s;
      }
      int availIndex	= 0;
      int resIndex	= 0;
      for (int i = 0; i < fileNames.length; i++)
      {
        while (!availableFiles[availIndex].equals(fileNames[i]))
        {
          s = availableSizes[availIndex];

          // read and ignore whole file
          dis.skipBytes(s + extraSize);
          // The skip mirrors the read path below: the flags byte is covered by extraSize, and each
          // bit set in the offset short adds two bytes. For example, 0x14 has the collision and
          // frame-time bits set, so four more bytes are skipped.
          if (hasPixelInfo)
          {
            s	= dis.readShort();
            if ((s & ResourceEntry.OFF_COLLISION) > 0)
            {
              dis.skipBytes(2);
            }
            if ((s & ResourceEntry.OFF_FRAME_TIME) > 0)
            {
              dis.skipBytes(2);
            }
            if ((s & ResourceEntry.OFF_PICKUP) > 0)
            {
              dis.skipBytes(2);
            }
          }
          availIndex++;
          if (availIndex >= availableFiles.length)
          {
            break;
          }
        }
        byte[] resBuf	= new byte[availableSizes[availIndex]];
        b = 0;
        int numBytes	= 0, bytesAdded = 0;
        // read may return fewer bytes than asked, so the loop repeats until the buffer is full or
        // the stream ends.
        do
        {
          numBytes	= dis.read(resBuf, bytesAdded, resBuf.length - bytesAdded);
          bytesAdded += numBytes;
        } while ((numBytes != -1) && (bytesAdded < resBuf.length));
        ResourceEntry res = new ResourceEntry(resBuf);
        if (hasPixelInfo)
        {
          res.flags	= dis.readByte();
          s = dis.readShort();
          res.offset = s;
          // 111 marks an entry without collision data
          res.collisionShape	= 111;
          if ((s & ResourceEntry.OFF_COLLISION) > 0)
          {
            res.collisionShape		= dis.readByte();
            res.collisionSize		= dis.readByte();
          }
          if ((s & ResourceEntry.OFF_FRAME_TIME) > 0)
          {
            res.frameTime	= dis.readShort();
          }
          if ((s & ResourceEntry.OFF_PICKUP) > 0)
          {
            res.pickupKind	= dis.readByte();
            res.pickupValue	= dis.readByte();
          }
        }
        resources[resIndex]	= res;
        resIndex++;
        availIndex++;
      }
      dis.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    // After an IOException, entries not yet read stay null in the returned array.
    return resources;
  }

}
