package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressCanvas extends Canvas {

  private short i;
  private short width = (short) getWidth();
  private short height = (short) getHeight();
  private String message;
  private Image image;
  private char current;
  private Timer timer;

  public ProgressCanvas() {
    TimerTask task = new TimerTask() {
      public void run() {
        tick(ProgressCanvas.this);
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
    if (i == 4) {
      i = 0;
    }

    switch (i) {
      case 0:
        current = '|';
        break;
      case 1:
        current = '/';
        break;
      case 2:
        current = '-';
        break;
      case 3:
        current = '\\';
        break;
    }

    i++;
  }

  public final void paint(Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, width, height);
    g.setColor(0x000000);

    if (message != null) {
      g.drawString(current + " " + message + " " + current, width / 2, height, Graphics.BOTTOM | Graphics.HCENTER);
    }

    if (image != null) {
      g.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  public static void tick(ProgressCanvas canvas) {
    canvas.tickSpinner();
  }
}
