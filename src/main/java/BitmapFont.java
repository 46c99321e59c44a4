/*
 * Draws Latin-1 text with a proportional bitmap font. The constructor turns per-glyph widths from
 * the metrics file into start offsets, then recolours the sheet to rgb while keeping each pixel's
 * alpha. Strings are packed to one byte per char, and drawLine blits each glyph's strip of the
 * sheet. For wrapped text, countLines first rewrites spaces in the pack into '\n', then drawPaged
 * splits on '\n', anchors and clips the lines; drawWrapped calls them in that order.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Latin-1 glyphs 32-255 side by side in /gfx/sheetId.png, white on clear; /gfx/metricsId.dat
// holds the glyph height, then each glyph's width as a byte.
public final class BitmapFont {
   private Image sheet;
   /**
    * glyphX[i] is the sheet x where glyph i starts, so glyphX[i+1] - glyphX[i] is its width;
    * widths 3 and 5 give offsets 0, 3, 8.
    */
   private int[] glyphX = new int[225];
   private int glyphHeight;
   private int lineHeight;

   public BitmapFont(int sheetId, int metricsId, int rgb) {
      try {
         DataInputStream in = new DataInputStream(Engine.class.getResourceAsStream("/gfx/" + metricsId + ".dat"));
         glyphHeight = in.readUnsignedByte();
         // Running sum over the 224 width bytes fills entries 1 to 224.
         for (int i = 0; i < 224; i++) {
            glyphX[i + 1] = glyphX[i] + in.readUnsignedByte();
         }
         in.close();
         Image white = Image.createImage("/gfx/" + sheetId + ".png");
         int[] pixels = new int[white.getWidth() * glyphHeight];
         white.getRGB(pixels, 0, white.getWidth(), 0, 0, white.getWidth(), glyphHeight);
         for (int i = 0; i < pixels.length; i++) {
            // Only the sheet's alpha survives, so every glyph takes the colour rgb.
            pixels[i] = pixels[i] & 0xff000000 | rgb;
         }
         // The true flag keeps the alpha channel, so the clear background stays transparent.
         sheet = Image.createRGBImage(pixels, white.getWidth(), glyphHeight, true);
      } catch (Exception e) {
      }
      // Default line pitch is the glyph height with no extra spacing.
      lineHeight = glyphHeight;
   }

   public int setLineSpacing(int spacing) {
      // With glyphHeight 12 and spacing 2 lines are 14 apart; a negative spacing makes lines
      // overlap.
      lineHeight = glyphHeight + spacing;
      return lineHeight;
   }

   public int getHeight() {
      return lineHeight;
   }

   private int glyph(int c) {
      // Masking undoes byte sign extension, so code 233 maps to glyph 201; codes below 32, '\n'
      // among them, map to glyph 0, the space.
      c &= 0xff;
      return c < 32 ? 0 : c - 32;
   }

   private int width(byte[] pack, int start, int end) {
      int width = 0;
      for (int i = start; i < end; i++) {
         int glyph = glyph(pack[i]);
         width += glyphX[glyph + 1] - glyphX[glyph];
      }
      return width;
   }

   public int stringWidth(String s) {
      byte[] pack = encode(s);
      return width(pack, 0, pack.length);
   }

   public void drawString(Graphics g, String s, int x, int y, int anchor) {
      byte[] pack = encode(s);
      drawLine(g, pack, 0, pack.length, x, y, anchor);
   }

   private void drawLine(Graphics g, byte[] pack, int start, int end, int x, int y, int anchor) {
      if ((anchor & Graphics.HCENTER) != 0) {
         // Vertical anchoring below uses glyphHeight, not lineHeight.
         x -= width(pack, start, end) >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= width(pack, start, end);
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= glyphHeight >> 1;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= glyphHeight;
      }
      for (int i = start; i < end; i++) {
         int glyph = glyph(pack[i]);
         int w = glyphX[glyph + 1] - glyphX[glyph];
         // A zero-width glyph is not drawn and advances x by nothing.
         if (w > 0) {
            g.drawRegion(sheet, glyphX[glyph], 0, w, glyphHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
         }
         x += w;
      }
   }

   public void drawWrapped(Graphics g, String s, int x, int y, int width, int anchor) {
      byte[] pack = encode(s);
      // Only the breaks countLines writes into the pack matter here; its count is unused because
      // drawPaged counts '\n' itself.
      countLines(pack, width);
      drawPaged(g, pack, x, y, width, Engine.screenHeight, 0, anchor);
   }

   public byte[] encode(String s) {
      byte[] pack = new byte[s.length()];
      for (int i = 0; i < pack.length; i++) {
         char c = s.charAt(i);
         // Chars above 255 become '?' so each char keeps exactly one glyph byte.
         pack[i] = (byte) (c > 255 ? '?' : c);
      }
      return pack;
   }

   // Turns the last space that still fits each line into a line break; returns the line count.
   public int countLines(byte[] pack, int width) {
      int lines = 1;
      int start = 0;
      int space = -1;
      for (int i = 0; i < pack.length; i++) {
         if (pack[i] == '\n') {
            lines++;
            start = i + 1;
            space = -1;
         } else {
            // Measures from the line start through the current char. Glyphs 6 wide and width 20:
            // at 'c' in "ab cd" the width is 24, so the space at 2 becomes '\n'. With no space
            // seen yet, a long word stays on an over-wide line.
            if (width(pack, start, i + 1) > width && space >= 0) {
               pack[space] = '\n';
               lines++;
               start = space + 1;
               space = -1;
            }
            if (pack[i] == ' ') {
               space = i;
            }
         }
      }
      return lines;
   }

   // Draws the pack's lines from the pixel offset on, clipped to height pixels below y.
   public void drawPaged(Graphics g, byte[] pack, int x, int y, int width, int height, int offset, int anchor) {
      // Counts lines only by '\n', so wrapping must already be written into the pack.
      int lines = 1;
      for (int i = 0; i < pack.length; i++) {
         if (pack[i] == '\n') {
            lines++;
         }
      }
      if ((anchor & Graphics.VCENTER) != 0) {
         // Centres the whole block about y using the line pitch.
         y -= lines * lineHeight >> 1;
      }
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      // Intersects the current clip with a full-screen-width band height pixels tall; the caller's
      // clip is restored after drawing.
      g.clipRect(0, y, Engine.screenWidth, height);
      // offset scrolls the text up: with offset 28 and lineHeight 14 the first two lines fall
      // above the band and are skipped.
      int lineY = y - offset;
      int start = 0;
      for (int i = 0; i <= pack.length; i++) {
         // The end of the pack closes the last line, even with no trailing '\n'.
         if (i == pack.length || pack[i] == '\n') {
            if (lineY + lineHeight > y && lineY < y + height) {
               // VCENTER is dropped because the block is already centred; keeping it would shift
               // each line again by half a glyph.
               drawLine(g, pack, start, i, x, lineY, anchor & ~Graphics.VCENTER);
            }
            lineY += lineHeight;
            start = i + 1;
         }
      }
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }
}
