package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Image cache, scene preloader, binary table readers and the log / error screen. */
public final class Loader {
   public static int loadStep = 0;
   public static String errorText = null;

   private static final Hashtable cache = new Hashtable();
   private static final Vector retained = new Vector();

   /**
    * Loads names[loadStep] into the cache and moves on, even when the image is missing.
    * Returns the percent done, 100 once the whole list is loaded. At the start of a list the
    * cached images that the new list does not name are dropped.
    */
   public static int advanceLoad(String[] names, boolean unused) {
      if (names == null || loadStep >= names.length) {
         return 100;
      }
      if (loadStep == 0) {
         Enumeration keys = cache.keys();
         while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            boolean keep = false;
            for (int i = 0; i < names.length; ++i) {
               if (key.equals(names[i])) {
                  keep = true;
                  break;
               }
            }
            if (!keep) {
               cache.remove(key);
            }
         }
         System.gc();
      }
      String name = names[loadStep];
      if (!cache.containsKey(name) && tryLoadImage(name, true) == null) {
         log("Preload: no image " + name);
      }
      ++loadStep;
      if (loadStep >= names.length) {
         return 100;
      }
      return loadStep * 100 / names.length;
   }

   /** The cached image, or /res/NAME.png loaded and cached; a missing image is a fatal error. */
   public static Image loadImage(String name) {
      Image image = (Image) cache.get(name);
      if (image == null) {
         image = tryLoadImage(name, true);
         if (image == null) {
            logError("In load: " + name + ".png");
         }
      }
      return image;
   }

   /** Like loadImage but answers null when the file is missing; caches only when asked. */
   public static Image tryLoadImage(String name, boolean keep) {
      Image image = (Image) cache.get(name);
      if (image != null) {
         return image;
      }
      try {
         image = Image.createImage("/res/" + name + ".png");
      } catch (Throwable e) {
         return null;
      }
      if (keep) {
         cache.put(name, image);
      }
      return image;
   }

   public static void freeImage(Image image) {
      if (image == null) {
         return;
      }
      Enumeration keys = cache.keys();
      while (keys.hasMoreElements()) {
         Object key = keys.nextElement();
         if (cache.get(key) == image) {
            cache.remove(key);
         }
      }
      retained.removeElement(image);
   }

   public static void retain(Image image) {
      if (image != null && !retained.contains(image)) {
         retained.addElement(image);
      }
   }

   public static void log(String text) {
      System.out.println(text);
   }

   public static void logError(String text) {
      errorText = text;
      System.out.println("Error: " + text);
      GameManager.setScreen((byte) 13, null);
   }

   public static String getStatusText() {
      Runtime rt = Runtime.getRuntime();
      return "mem " + (rt.freeMemory() >> 10) + "/" + (rt.totalMemory() >> 10) + "K img " + cache.size() + "+" + retained.size();
   }

   public static short[][] readShortMatrix(DataInputStream in) throws IOException {
      short[][] rows = new short[in.readShort()][];
      for (int i = 0; i < rows.length; ++i) {
         rows[i] = new short[in.readShort()];
         for (int j = 0; j < rows[i].length; ++j) {
            rows[i][j] = in.readShort();
         }
      }
      return rows;
   }

   public static short[][][] readShortCube(DataInputStream in) throws IOException {
      short[][][] frames = new short[in.readShort()][][];
      for (int i = 0; i < frames.length; ++i) {
         frames[i] = readShortMatrix(in);
      }
      return frames;
   }
}
