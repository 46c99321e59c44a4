/*
 * Static services shared across the program: screen size, texts for the current language, cached
 * checks for image presence, key state bits, sounds loaded on first play and one-record stores.
 * BitmapFont reads screenWidth and screenHeight to clip and page text. appProperty returns null
 * until midlet is set.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Engine {
   public static int screenWidth;
   public static int screenHeight;
   static MIDlet midlet;
   static byte textLanguage;
   /**
    * loadLanguage takes an index into this table and uses the code as the file name.
    */
   static final String[] languageCodes = {"en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"};
   private static String[] texts = new String[256];
   /**
    * Cache per gfx id: 0 not checked yet, 1 present, -2 absent; ids run 0 to 127.
    */
   private static byte[] resourceStates = new byte[128];
   private static boolean soundEnabled;
   /**
    * Indexed by sound id; a slot is filled on the first play of that id.
    */
   private static Player[] sounds = new Player[21];
   // Bits of the key actions (bit 0: a digit key) held down, let go, gone down since the last
   // frame and gone down this frame.
   static int keysHeld;
   static int keysReleased;
   static int keysPending;
   static int keysPressed;
   static int digitHeld = -1;

   public static long now() {
      return System.currentTimeMillis();
   }

   public static void flush() {
      System.gc();
   }

   public static String text(int id) {
      if (id < 0 || id >= texts.length || texts[id] == null) {
         return "";
      }
      return texts[id];
   }

   // Reads the table name/code.txt: one text a line as "id=text", with \n for a line break.
   public static void loadLanguage(String name, String unused, int language) {
      textLanguage = (byte) language;
      // A fresh table, so ids missing from the new file do not keep the previous language's texts.
      texts = new String[256];
      try {
         // With name "/lang" and language 1 this reads "/lang/fr-FR.txt".
         InputStream in = Engine.class.getResourceAsStream(name + "/" + languageCodes[language] + ".txt");
         InputStreamReader reader = new InputStreamReader(in, "UTF-8");
         StringBuffer line = new StringBuffer();
         int c;
         do {
            c = reader.read();
            // End of stream also closes the last line, so a file without a final newline keeps its
            // last entry; a '\r' before '\n' stays in the text.
            if (c != '\n' && c != -1) {
               line.append((char) c);
               continue;
            }
            String entry = line.toString();
            line.setLength(0);
            int split = entry.indexOf('=');
            // Lines without '=' or with '=' first are skipped. A non-numeric id or one of 256 or
            // above throws, and the catch ends reading at that line.
            if (split > 0) {
               StringBuffer value = new StringBuffer(entry.substring(split + 1));
               for (int i = 0; i < value.length() - 1; i++) {
                  // Deleting the backslash moves the 'n' to i, which then becomes a real line
                  // break.
                  if (value.charAt(i) == '\\' && value.charAt(i + 1) == 'n') {
                     value.deleteCharAt(i);
                     value.setCharAt(i, '\n');
                  }
               }
               texts[Integer.parseInt(entry.substring(0, split).trim())] = value.toString();
            }
         } while (c != -1);
         reader.close();
      } catch (Exception e) {
      }
   }

   public static String appProperty(String name) {
      return midlet == null ? null : midlet.getAppProperty(name);
   }

   // 0 when the resource is in the jar, -2 when it is absent.
   public static int resourceStatus(int id) {
      if (resourceStates[id] == 0) {
         resourceStates[id] = (byte) (Engine.class.getResourceAsStream("/gfx/" + id + ".png") != null ? 1 : -2);
      }
      // Maps the cached 1 to 0 and -2 to -2.
      return resourceStates[id] == 1 ? 0 : -2;
   }

   public static boolean isKeyDown(int action) {
      // action is a bit index; action 3 tests the value 8.
      return (keysHeld & 1 << action) != 0;
   }

   public static void clearInput() {
      // keysReleased keeps its bits.
      keysHeld = 0;
      keysPending = 0;
      keysPressed = 0;
      digitHeld = -1;
   }

   static Player loadPlayer(String name) {
      try {
         // Any failure, including a missing file, yields null.
         Player player = Manager.createPlayer(Engine.class.getResourceAsStream(name), "audio/x-wav");
         player.prefetch();
         return player;
      } catch (Throwable t) {
         return null;
      }
   }

   public static void playSound(int id) {
      if (soundEnabled) {
         try {
            // A failed load leaves null, so each later play tries loading again and the call on
            // null is caught.
            if (sounds[id] == null) {
               sounds[id] = loadPlayer("/sound/" + id + ".wav");
            }
            // Stop and rewind so a sound already playing restarts from the beginning.
            sounds[id].stop();
            sounds[id].setMediaTime(0);
            sounds[id].start();
         } catch (Throwable t) {
         }
      }
   }

   public static void setSoundEnabled(boolean on) {
      soundEnabled = on;
   }

   public static void saveRecord(int id, byte[] data) {
      try {
         // One store per id, holding a single record with record id 1.
         RecordStore store = RecordStore.openRecordStore("sudoku" + id, true);
         // The first save adds record 1 and later saves overwrite it.
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   public static byte[] loadRecord(int id) {
      try {
         // false opens an existing store only; a missing store throws and null is returned.
         RecordStore store = RecordStore.openRecordStore("sudoku" + id, false);
         byte[] data = store.getRecord(1);
         store.closeRecordStore();
         return data;
      } catch (Exception e) {
         return null;
      }
   }
}
