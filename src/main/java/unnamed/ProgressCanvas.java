/*
 * Shows a busy screen. A 100 ms timer advances a four-character spinner and repaints. paint draws
 * the current message, framed by the spinner, along the bottom edge, and centres an optional
 * image. setStatus can replace the message and image at any time, and cancelTimer stops the timer
 * that otherwise keeps ticking.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressCanvas extends Canvas {

  private short step;
  /**
   * The size is captured once at construction, so paint keeps using these values even if the
   * canvas size changes later.
   */
  private short width = (short) getWidth();
  private short height = (short) getHeight();
  private String message;
  private Image image;
  private char spinner;
  private Timer timer;

  public ProgressCanvas() {
    TimerTask task = new TimerTask() {
      public void run() {
        tickSpinner();
        repaint();
      }
    };

    timer = new Timer();
    timer.schedule(task, 0, 100);
  }

  public final void cancelTimer() {
    timer.cancel();
  }

  public final void setStatus(String message, Image image) {
    this.message = message;
    this.image = image;
    this.repaint();

  }

  private void tickSpinner() {
    // step wraps to 0 before the switch, so the spinner cycles through | / - \ and step ends each
    // tick in the range 1 to 4.
    if (step == 4) {
      step = 0;
    }

    switch (step) {
      case 0:
        spinner = '|';
        break;
      case 1:
        spinner = '/';
        break;
      case 2:
        spinner = '-';
        break;
      case 3:
        spinner = '\\';
        break;
    }

    step++;
  }

  public final void paint(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, width, height);
    g.setColor(0x000000);

    if (message != null) {
      g.drawString(spinner + " " + message + " " + spinner, width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);
    }

    if (image != null) {
      g.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
  }
}
