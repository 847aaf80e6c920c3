/*
 * Paints a black background, then the public image centered in the clip area, then the public text
 * in white bold monospace just above the image's top edge.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTextCanvas extends Canvas {

  public Image image;
  public String text;

  public final void paint(Graphics g) {
    Font defaultFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    g.setFont(defaultFont);
    // With a 14-pixel font, padding is 16, so the text's top sits 16 pixels above the image's top
    // edge and its bottom about 2 pixels above it.
    int padding = defaultFont.getHeight() + 2;
    short halfWidth = (short) (g.getClipWidth() / 2);
    short halfHeight = (short) (g.getClipHeight() / 2);

    g.setColor(0x000000);
    // Clears earlier content before the image and text are drawn over it.
    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());

    g.drawImage(image, halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);

    // Text goes just above the centered image.
    g.setColor(0xFFFFFF);
    g.drawString(text, halfWidth, halfHeight - image.getHeight() / 2 - padding, Graphics.TOP | Graphics.HCENTER);
  }
}
