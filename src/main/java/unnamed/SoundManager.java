package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

  // the loaded midi tunes, by id
  private byte[][] tunes = new byte[4][];
  private int[] repeats = new int[4];
  private Player[] players = new Player[4];
  private int count = 0;

  // keeps a tune; repeat is how many times it plays again after the first
  public final int load(byte[] data, int repeat) {
    tunes[count] = data;
    repeats[count] = repeat;
    return count++;
  }

  // starts a tune, or goes on with it where stop left it
  public final void play(int id) {
    try {
      if (players[id] == null || players[id].getState() == Player.CLOSED) {
        players[id] = Manager.createPlayer(new ByteArrayInputStream(tunes[id]), "audio/midi");
        players[id].setLoopCount(repeats[id] + 1);
      }
      players[id].start();
    } catch (Exception e) {
      // no sound device: the game goes on silent
    }
  }

  public final void stop(int id) {
    try {
      if (players[id] != null) players[id].stop();
    } catch (Exception e) {
    }
  }

  public final boolean isPlaying(int id) {
    return players[id] != null && players[id].getState() == Player.STARTED;
  }
}
