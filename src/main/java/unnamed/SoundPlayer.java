package unnamed;

import chopper.MyMidlet;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays MIDI tracks loaded from the "/sound" pack, one Player per track, with at most one playing
 * at a time. Setup prefetches each Player, or realizes it if prefetch fails; any other exception
 * turns sound off. play stops and rewinds the current Player, then starts the requested track
 * once. If that fails, it deallocates and retries, and a second failure disables sound. close
 * releases every Player, after which this instance is discarded by MyMidlet.pauseApp.
 */
public class SoundPlayer
{

  public MyMidlet midlet;
  public boolean soundEnabled = true;
  public final int trackCount = 8;
  public Player players[]	= new Player[trackCount];
  public Player currentPlayer;
  public String trackFiles[] = {
    "00bad.mid",
    "01done.mid",
    "02good.mid",
    "03good2.mid",
    "04loose.mid",
    "05start.mid",
    "06kill.mid",
    "07music.mid"
  };

  public SoundPlayer(MyMidlet midlet)
  {
    this.midlet		= midlet;
    // Entries come back in trackFiles order, so a track number is its index in trackFiles.
    ResourceEntry[] sounds 	= midlet.loadFiles("/sound", trackFiles, false, 12);
    try
    {
      for (int i = 0; i < trackCount; i++)
      {
        players[i]	= Manager.createPlayer(new ByteArrayInputStream(sounds[i].data), "audio/midi");
        try
        {
          players[i].prefetch();
          // After the loop this is the last Player that prefetched, which play stops before
          // starting a new track.
          currentPlayer	= players[i];
        }
        catch (MediaException e)
        {
          players[i].realize();
        }
      }
    }
    catch (Exception e)
    {
      soundEnabled = false;
    }
  }

  public void play(int track)
  {
    if (soundEnabled)
    {
      try
      {
        if (currentPlayer != null)
        {
          currentPlayer.stop();
          currentPlayer.setMediaTime(0);
        }
        if (players[track] != null)
        {
          // A loop count of 1 plays the track once.
          players[track].setLoopCount(1);
          players[track].start();
          currentPlayer	= players[track];
        }
      }
      catch (Exception e)
      {
        try
        {
          if (currentPlayer != null)
          {
            currentPlayer.deallocate();
          }
          if (players[track] != null)
          {
            currentPlayer = players[track];
            currentPlayer.setLoopCount(1);
            currentPlayer.start();
          }
        }
        catch (Exception f)
        {
          soundEnabled = false;
        }
      }
    }
  }

  public void stopMusic()
  {
    try
    {
      // Only track 7, the last in trackFiles, is stopped and released here.
      players[7].stop();
      players[7].deallocate();
      if (currentPlayer == players[7])
      {
        currentPlayer = null;
      }
    }
    catch (Exception e)
    {
    }
  }

  public void close()
  {
    for (int i = 0; i < trackCount; i++)
    {
      if (players[i] != null)
      {
        players[i].close();
      }
      players[i]	= null;
    }
    currentPlayer	= null;
  }

}
