/*
 * Reads a key=value resource file once, in the constructor, into a table of trimmed strings that
 * getString and getInt then look up. A missing file or a read error is logged and leaves the table
 * empty or partly filled, so every later lookup falls back to null or to the caller's default.
 * split is a standalone helper for comma-separated values taken from that table.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/** key=value lines from /res/NAME ('#' starts a comment line; keys and values are trimmed). */
public final class ConfigReader {
   private final Hashtable values = new Hashtable();

   public ConfigReader(String name) {
      try {
         InputStream in = ConfigReader.class.getResourceAsStream("/res/" + name);
         if (in == null) {
            Loader.log("No config: " + name);
            return;
         }
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[512];
         int n;
         // read returns -1 at the end of the stream, which ends the loop.
         while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
         }
         in.close();
         // The whole file is decoded before splitting; trim() also strips a '\r' left by CRLF line
         // ends.
         String all = new String(bytes.toByteArray(), "UTF-8");
         int start = 0;
         int length = all.length();
         while (start < length) {
            int end = start;
            while (end < length && all.charAt(end) != '\n') {
               ++end;
            }
            String line = all.substring(start, end).trim();
            int eq = line.indexOf('=');
            // eq > 0 skips lines with no '=' and lines starting with '='; a repeated key keeps its
            // last value, since put replaces.
            if (line.length() > 0 && line.charAt(0) != '#' && eq > 0) {
               values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            start = end + 1;
         }
      } catch (Exception e) {
         Loader.log("Config " + name + ": " + e);
      }
   }

   public int getInt(String key, int def) {
      String value = getString(key);
      if (value == null) {
         return def;
      }
      try {
         // For example "12" gives 12, while "x" or " " gives def.
         return Integer.parseInt(value);
      } catch (Exception e) {
         return def;
      }
   }

   public String getString(String key) {
      return (String) values.get(key);
   }

   /** Comma-separated list, trimmed; null when it holds nothing. */
   public static String[] split(String list) {
      Vector parts = new Vector();
      int start = 0;
      // list must not be null; "<=" also handles the part after a trailing comma, so "a, ,b,"
      // yields {"a","b"} and "" yields null.
      while (start <= list.length()) {
         int end = list.indexOf(',', start);
         if (end < 0) {
            end = list.length();
         }
         String part = list.substring(start, end).trim();
         if (part.length() > 0) {
            parts.addElement(part);
         }
         start = end + 1;
      }
      if (parts.size() == 0) {
         return null;
      }
      String[] result = new String[parts.size()];
      parts.copyInto(result);
      return result;
   }
}
