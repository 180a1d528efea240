/*
 * Plays MIDI resources by their index in the names array given to load, which must run before play
 * does anything. With manyPlayers every player is created and prefetched at load; otherwise a
 * single player is created on demand, and it is closed and replaced whenever another index is
 * requested. play starts the sound on the caller's thread or, when a thread priority is set, on a
 * new thread that receives the request through pendingIndex and pendingLoops under the object's
 * lock. The players array and volume are static, so they are shared by every instance, and
 * setVolume reaches all of them.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sound player (javax.microedition.media). Sounds are /res/NAME.mid (audio/midi). Indices
 * 13-16 are music and play only while music is on (GameConfig2.musicOn); the others are effects
 * and play only while sound is on (GameConfig2.soundOn). Any failure of the media API means
 * silence.
 */
public final class Device implements Runnable {
   public static boolean loaded = false;
   private static int volume = 100;
   private static Player[] players = null;

   private String[] names = null;
   private boolean manyPlayers = false;
   /**
    * -1 plays on the caller's thread; any other value is the priority given to a new thread for
    * each play.
    */
   private int threadPriority = -1;
   private boolean resetPos = true;
   private boolean enableStop = false;
   private Player current = null;
   private int currentIndex = -1;
   private int pendingIndex = -1;
   private int pendingLoops = 1;

   public Device() {
   }

   public void load(String[] names, boolean manyPlayers, int threadPriority, boolean resetPos, boolean enableStop) {
      this.names = names;
      this.manyPlayers = manyPlayers;
      this.threadPriority = threadPriority;
      this.resetPos = resetPos;
      this.enableStop = enableStop;
      // In single-player mode the entries are filled lazily by start.
      players = new Player[names.length];
      if (manyPlayers) {
         for (int i = 0; i < names.length; ++i) {
            players[i] = this.create(i);
         }
      }
      loaded = true;
   }

   private Player create(int index) {
      try {
         InputStream in = Device.class.getResourceAsStream("/res/" + this.names[index] + ".mid");
         if (in == null) {
            return null;
         }
         Player player = Manager.createPlayer(in, "audio/midi");
         if (player != null) {
            // Realizing and prefetching here means start does not have to acquire the media
            // resources itself.
            player.realize();
            player.prefetch();
            applyVolume(player);
         }
         return player;
      } catch (Throwable e) {
         return null;
      }
   }

   private static void applyVolume(Player player) {
      try {
         VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
         if (control != null) {
            control.setLevel(volume);
         }
      } catch (Throwable e) {
      }
   }

   public void play(int index, int loops) {
      if (!loaded || this.names == null || index < 0 || index >= this.names.length) {
         return;
      }
      boolean music = index >= 13 && index <= 16;
      if (music ? !GameConfig2.musicOn : !GameConfig2.soundOn) {
         return;
      }
      if (this.threadPriority == -1) {
         this.start(index, loops);
      } else {
         // The new thread reads the request under this same lock in run.
         synchronized (this) {
            this.pendingIndex = index;
            this.pendingLoops = loops;
         }
         try {
            Thread thread = new Thread(this);
            thread.setPriority(this.threadPriority);
            thread.start();
         } catch (Throwable e) {
         }
      }
   }

   public void run() {
      int index;
      int loops;
      synchronized (this) {
         index = this.pendingIndex;
         loops = this.pendingLoops;
      }
      this.start(index, loops);
   }

   private synchronized void start(int index, int loops) {
      try {
         Player player;
         if (this.manyPlayers) {
            player = players[index];
         } else {
            // In single-player mode the same index reuses the current player; a different one
            // closes it first, so playing index 3 and then index 5 closes the player for 3.
            player = this.currentIndex == index ? this.current : null;
            if (player == null) {
               this.close(this.current);
               this.current = null;
               this.currentIndex = -1;
               player = this.create(index);
               players[index] = player;
            }
         }
         if (player == null) {
            return;
         }
         // When the player was just replaced, current is already null, so this stops only a reused
         // player or one from the manyPlayers set.
         if (this.enableStop && this.current != null) {
            this.current.stop();
         }
         // MMAPI rejects setLoopCount on a started player, so the player is stopped before being
         // reset.
         if (player.getState() == Player.STARTED) {
            player.stop();
         }
         if (this.resetPos) {
            player.setMediaTime(0L);
         }
         // In MMAPI -1 loops forever and 1 plays once; 0 throws, and the catch below swallows it,
         // so nothing plays.
         player.setLoopCount(loops);
         player.start();
         this.current = player;
         this.currentIndex = index;
      } catch (Throwable e) {
      }
   }

   /** Stops what is playing, waiting at most stop_wait ms for the player to stop. */
   public synchronized void stop() {
      Player player = this.current;
      if (player == null) {
         return;
      }
      try {
         player.stop();
         // Polls every 20 ms until the player stops or the deadline passes; a stopWait of 200
         // allows about ten sleeps.
         long until = System.currentTimeMillis() + GameConfig2.stopWait;
         while (player.getState() == Player.STARTED && System.currentTimeMillis() < until) {
            Thread.sleep(20L);
         }
      } catch (Throwable e) {
      }
   }

   public synchronized void release() {
      if (players != null) {
         for (int i = 0; i < players.length; ++i) {
            this.close(players[i]);
            players[i] = null;
         }
      }
      this.close(this.current);
      this.current = null;
      this.currentIndex = -1;
      // With loaded false, play returns at once until load runs again.
      loaded = false;
   }

   private void close(Player player) {
      if (player != null) {
         try {
            player.close();
         } catch (Throwable e) {
         }
      }
   }

   public static void setVolume(int percent) {
      // The volume is stored first so that players created later also get it in create.
      volume = percent;
      if (players != null) {
         for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
               applyVolume(players[i]);
            }
         }
      }
   }
}
