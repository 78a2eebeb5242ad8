package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text from a strip holding glyphs for characters 32 to 126 only; any other character has
 * width 0 and draws nothing.
 */
public final class BitmapFont {

  // a .ssf file: line height, gap between lines, the widths of the glyphs
  // ' ' to '~', then a png strip holding those glyphs side by side
  public int lineHeight;
  public int spacing;
  /**
   * 95 slots, one per character from ' ' (32) to '~' (126), since 126 - 32 + 1 = 95.
   */
  private int[] widths = new int[95];
  private int[] offsets = new int[95];
  private Image strip;
  private int lineCount;       // lines of the last layout

  public BitmapFont(byte[] data) {
    // Header bytes are read as signed Java bytes, so each value must lie in 0 to 127 to come out
    // as written.
    lineHeight = data[0];
    spacing = data[1];
    for (int i = 0, x = 0; i < 95; i++) {
      widths[i] = data[2 + i];
      // A glyph's offset is the sum of the widths before it: widths 3, 4, 5 give offsets 0, 3, 7.
      offsets[i] = x;
      x += widths[i];
    }
    // The png begins at byte 97, after the 2 header bytes and the 95 widths.
    strip = Image.createImage(data, 97, data.length - 97);
  }

  private int charWidth(char c) {
    return (c < 32 || c > 126) ? 0 : widths[c - 32];
  }

  private int textWidth(char[] text, int start, int end) {
    int w = 0;
    for (int i = start; i < end; i++) w += charWidth(text[i]);
    return w;
  }

  public final int textWidth(char[] text) {
    return textWidth(text, 0, text.length);
  }

  // start of a run of length len in a box of length box at pos: centred with
  // the anchor's centre flag, against the end with its end flag, else at pos
  private static int align(int pos, int box, int len, int anchor, int centre, int end) {
    // Integer division: a box of 0 and a run of 10 gives pos - 5, so pos becomes the run's centre.
    if ((anchor & centre) != 0) return pos + (box - len) / 2;
    if ((anchor & end) != 0) return pos + box - len;
    return pos;
  }

  // glyphs start to end, cut from the strip, the first one's top left at x, y;
  // the caller's clip is put back after
  private void drawChars(Graphics g, char[] text, int start, int end, int x, int y) {
    // The clip is saved here because each glyph below replaces it.
    int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
    for (int i = start; i < end; i++) {
      int w = charWidth(text[i]);
      if (w == 0) continue;
      // Clipping to one glyph's cell lets only that slice of the whole strip, shifted left by its
      // offset, show.
      g.setClip(x, y, w, lineHeight);
      // 0x10 | 0x04 is Graphics.TOP | Graphics.LEFT.
      g.drawImage(strip, x - offsets[text[i] - 32], y, 0x10 | 0x04);
      x += w;
    }
    g.setClip(cx, cy, cw, ch);
  }

  // one line at x, y by the anchor
  public final void drawText(Graphics g, char[] text, int x, int y, int anchor) {
    // A box of 0 makes x and y the anchor point itself, so text is centred on it or ends at it.
    drawChars(g, text, 0, text.length, align(x, 0, textWidth(text), anchor, 0x01, 0x08),
        align(y, 0, lineHeight, anchor, 0x02, 0x20));
  }

  // one line whose glyphs ride a circle of two pixels: angle in degrees, step degrees
  // from one glyph to the next; wave 0x01 moves them across, 0x02 up and down
  public final void drawText(Graphics g, char[] text, int x, int y, int angle, int step, int wave, int anchor) {
    x = align(x, 0, textWidth(text), anchor, 0x01, 0x08);
    y = align(y, 0, lineHeight, anchor, 0x02, 0x20);
    for (int i = 0; i < text.length; i++, angle += step) {
      // angle + 90 gives the cosine, so with both flags dx and dy trace a circle as angle steps.
      int dx = (wave & 0x01) != 0 ? GameUtil.sine(angle + 90) * 2 / 10000 : 0;
      int dy = (wave & 0x02) != 0 ? GameUtil.sine(angle) * 2 / 10000 : 0;
      drawChars(g, text, i, i + 1, x + dx, y + dy);
      x += charWidth(text[i]);
    }
  }

  // the text broken to width w and placed in the box x, y, w, h by the anchor
  public final void drawText(Graphics g, char[] text, int x, int y, int w, int h, int anchor) {
    short[][] lines = layout(text, w);
    // Spacing sits only between lines: 3 lines of height 10 with spacing 2 give 34.
    int height = lines.length * (lineHeight + spacing) - spacing;
    drawText(g, text, lines, x, align(y, h, height, anchor, 0x02, 0x20), w, anchor, 0, lines.length);
  }

  // lines firstLine on of a layout, lineCount at most, each placed across w by the anchor
  public final void drawText(Graphics g, char[] text, short[][] lines, int x, int y, int w, int anchor,
      int firstLine, int lineCount) {
    for (int i = firstLine; i < lines.length && i < firstLine + lineCount; i++) {
      short[] l = lines[i];
      drawChars(g, text, l[0], l[1], align(x, w, textWidth(text, l[0], l[1]), anchor, 0x01, 0x08), y);
      y += lineHeight + spacing;
    }
  }

  // breaks the text into lines no wider than width, at spaces and at '\n';
  // a line is {start, end} in the text
  public final short[][] layout(char[] text, int width) {
    // Each line moves start on by at least one character, so text.length + 1 slots always suffice.
    short[][] lines = new short[text.length + 1][];
    // Kept for getPages, which reads the count of this latest layout.
    lineCount = 0;
    // Empty text gives no lines; a '\n' at the very end starts no further line.
    for (int start = 0; start < text.length; ) {
      int end = start, space = -1, w = 0;
      // A '\n' ends the line and is left out of it; two in a row give an empty line.
      for (; end < text.length && text[end] != '\n'; end++) {
        if (text[end] == ' ') space = end;
        w += charWidth(text[end]);
        // The break needs a space after start, so a single word wider than width stays whole and
        // overflows.
        if (w > width && space > start) {
          // The space at the break is dropped, since the next line starts at end + 1.
          end = space;
          break;
        }
      }
      // Positions are stored as shorts, so the text must stay under 32768 characters.
      lines[lineCount++] = new short[] { (short) start, (short) end };
      start = end + 1;
    }
    short[][] result = new short[lineCount][];
    System.arraycopy(lines, 0, result, 0, lineCount);
    return result;
  }

  // lines of the last layout beyond those that fit in height
  public final int getPages(int height) {
    // Zero or negative when every line fits: 10 lines at 10 + 2 in height 60 give 10 - 5 = 5.
    return lineCount - height / (lineHeight + spacing);
  }
}
