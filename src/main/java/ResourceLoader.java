/*
 * Holds a sprite as a lazily loaded image plus a flat frame table. load reads only the table;
 * prepare must load the image before width, height, draw or drawFrame use it. drawFrame copies one
 * frame's region of the image to the screen at the given position plus that frame's own offset.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite: the image /gfx/id.png and its frames in /gfx/id.dat (a count, then per frame
// x, y, width and height in the image and the offset it is drawn at, as shorts).
public final class ResourceLoader {
   private int id;
   private Image image;
   /**
    * Six shorts per frame: x, y, width and height in the image, then drawing offset x and y.
    */
   private short[] frames;

   public static ResourceLoader load(int id, int flags) throws IOException {
      ResourceLoader sprite = new ResourceLoader();
      sprite.id = id;
      DataInputStream in = new DataInputStream(Engine.class.getResourceAsStream("/gfx/" + id + ".dat"));
      // The leading byte is the frame count, so 3 frames read 18 shorts; flags is not used.
      sprite.frames = new short[in.readUnsignedByte() * 6];
      for (int i = 0; i < sprite.frames.length; i++) {
         sprite.frames[i] = in.readShort();
      }
      in.close();
      return sprite;
   }

   public void prepare() throws IOException {
      // Loads once; later calls keep the same image.
      if (image == null) {
         image = Image.createImage("/gfx/" + id + ".png");
      }
   }

   public int width() {
      return image.getWidth();
   }

   public int height() {
      return image.getHeight();
   }

   public int frameWidth(int frame) {
      return frames[frame * 6 + 2];
   }

   public int frameHeight(int frame) {
      return frames[frame * 6 + 3];
   }

   public int partWidth(int frame) {
      return frameWidth(frame);
   }

   public int partHeight(int frame) {
      return frameHeight(frame);
   }

   public void draw(Graphics g, int x, int y, int anchor) {
      // A missing horizontal or vertical bit defaults to LEFT or TOP, so anchor 0 draws at
      // top-left.
      if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) == 0) {
         anchor |= Graphics.LEFT;
      }
      if ((anchor & (Graphics.VCENTER | Graphics.BOTTOM)) == 0) {
         anchor |= Graphics.TOP;
      }
      g.drawImage(image, x, y, anchor);
   }

   public void drawFrame(Graphics g, int x, int y, int frame, int transform) {
      int i = frame * 6;
      // The transform applies to the region only; the offset is added untransformed and the result
      // is placed top-left.
      g.drawRegion(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], transform, x + frames[i + 4], y + frames[i + 5], Graphics.TOP | Graphics.LEFT);
   }
}
