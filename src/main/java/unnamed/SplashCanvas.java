/*
 * Shows a splash screen while a loader runs on its own thread, then switches to the next screen.
 * show() makes this canvas current, starts the loader, then starts run(), which joins the loader
 * and keeps the splash up at least four seconds in total.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {
    private Image logo;
    private Runnable loader;
    private Thread loaderThread;
    private Display display;
    private Displayable nextScreen;
    private long daysLeft;

    public SplashCanvas(Runnable loader, Display display, Displayable nextScreen, Image logo) {
      this.loader = loader;
      this.display = display;
      this.nextScreen = nextScreen;
      this.logo = logo;
      
      // Days remaining until ten days after SyncState.timeA. Integer division truncates toward
      // zero, so 6.5 days gives 6, and the value turns negative once that point has passed.
      this.daysLeft = ((SyncState.timeA + (1000L * 60 * 60 * 24 * 10)) - System.currentTimeMillis()) / (1000 * 60 * 60 * 24);

    }

    public final void show() {
        this.display.setCurrent(this);
        // Assigned before the run() thread starts, because run() joins it.
        loaderThread = new Thread(loader);
        loaderThread.start();
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void paint(Graphics g) {
        short centerX = (short) (g.getClipWidth() / 2);
        short centerY = (short) (g.getClipHeight() / 2);
        // Fills with the current color, which the last line of paint resets to black for the next
        // repaint.
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(255, 255, 255);
        if (SyncState.flagC != 0) {
            g.drawImage(logo, centerX, 0, Graphics.TOP | Graphics.HCENTER);
            g.drawString("" + daysLeft + " " + Messages.getMessage("diasRestantes") , centerX, getHeight(),
                Graphics.BOTTOM | Graphics.HCENTER);
            g.drawString("www.speedgames.example", centerX, getHeight() - g.getFont().getHeight(),
                Graphics.BASELINE | Graphics.HCENTER);
        } else {
            g.drawImage(logo, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
            g.drawString("www.speedgames.example", centerX, getHeight(), Graphics.BASELINE | Graphics.HCENTER);
        }
        g.setColor(0, 0, 0);
    }

    public final void run() {
        long startTime = System.currentTimeMillis();
        try {
            loaderThread.join();
            long endTime = System.currentTimeMillis();
            long elapsed = endTime - startTime;
            // Example: a 1500 ms load sleeps 2500 ms more, while a load over 4000 ms adds no wait.
            if (elapsed < 4000L) {
                Thread.sleep(4000L - elapsed);
            }
            this.display.setCurrent(this.nextScreen);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
