/*
 * Paints on black an optional image and optional white text. The text is wrapped to the clip width
 * and stacked against the bottom edge. The image is centred, moved to the top or dropped,
 * depending on how much room the text leaves.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WrappedTextCanvas extends Canvas {

  public Image image;
  public String text;

  public final void paint(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
    g.setColor(0xFFFFFF);
    short halfWidth = (short) (g.getClipWidth() / 2);
    short halfHeight = (short) (g.getClipHeight() / 2);
    short endText = 0;
    Image image = this.image;

    if (this.text != null) {
      Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      g.setFont(font);

      // Lines stack up from the bottom; 3 lines of 12 px on a 100 px clip start at y = 64.
      String[] arrLines = Utils.wrapText(font, this.text, (short) g.getClipWidth());
      endText = (short) (font.getHeight() * arrLines.length);
      short start = (short) (g.getClipHeight() - endText);

      // Drop the image when it would overlap the text block.
      if (image != null) {
        if (image.getHeight() > start) {
          image = null;
        }
      }
      for (byte i = 0; i < arrLines.length; i++) {
        g.drawString(arrLines[i], halfWidth, start, Graphics.TOP | Graphics.HCENTER);
        start += font.getHeight();
      }
    }

    if (image != null) {
      // Compares the centred image's top with endText, the text block's height. For a 100 px clip
      // and a 40 px image, imageStart is 30, so text up to 30 px tall keeps the image centred.
      short imageStart = (short) ((g.getClipHeight() - image.getHeight()) / 2);
      if (this.text == null || imageStart >= endText) {

        g.drawImage(image, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
      } else {
        g.drawImage(image, halfWidth, 0, Graphics.TOP | Graphics.HCENTER);
      }
    }

    g.setColor(0x000000);
  }
}
