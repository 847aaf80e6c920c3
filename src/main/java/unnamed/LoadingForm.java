/*
 * Shows a form with a message, a progress gauge and a car picture that slides left, centre and
 * right while work runs elsewhere. A Timer task advances a step counter every 100 ms and feeds it
 * to both the gauge value and the picture's layout. The static animating flag, cleared through
 * setAnimating, stops the timer at its next tick.
 */
package unnamed;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

public final class LoadingForm extends Form {
    private Gauge progressGauge;
    private StringItem statusItem;
    private String message;
    private byte step;
    private Timer timer;
    /**
     * This flag is static, so a single setAnimating(false) stops whichever form's timer ticks
     * next. Each new form sets it back to true.
     */
    private static boolean animating;
    private ImageItem carImage;

    public LoadingForm(String message) {
        super("Mobile WorldCup");
        step = 0;
        this.message = message;
        Random random = new Random();
        // The remainder lies within ±(teams.length-1), so abs gives a frame index from 0 to
        // teams.length-1 in the 80×24 car sprite sheet.
        byte carIndex = (byte) Math.abs(random.nextInt() % RaceData.teams.length);
        Image carSprite = Utils.loadImage("/carros.png");
        carImage = new ImageItem(null, Utils.cropFrame(carIndex, carSprite, (byte) 80, (byte) 24), ImageItem.LAYOUT_LEFT, null);
        startAnimation();
    }

    private void startAnimation() {
        animating = true;
        statusItem = new StringItem(message, null);
        progressGauge = new Gauge(null, false, 10, 0);
        append(statusItem);
        append(progressGauge);
        append(carImage);
        TimerTask task = new TimerTask() {
            public final void run() {
                step++;
                // The step cycles through 0 to 10, which matches the gauge maximum of 10.
                if (step == 11) {
                    step = 0;
                }
                carImage.setLayout(layoutForStep(step));
                progressGauge.setValue(step);
                // The tick updates the display before it checks the flag, so one last frame is
                // drawn after animation is switched off.
                if (!animating) {
                    cancelTimer();
                }
            }
        };
        timer = new Timer();
        timer.schedule(task, 0L, 100L);
    }

    private void cancelTimer() {
        timer.cancel();
    }

    public static void setAnimating(boolean isAnimating) {
        animating = isAnimating;
    }

    public static byte layoutForStep(byte step) {
        // Three steps per position: steps 0–2 are left, 3–5 centre and 6–8 right. Steps 9 and 10
        // fall to the default and show left.
        switch ((byte) (step / 3)) {
            case 0:
                return ImageItem.LAYOUT_LEFT;
            case 1:
                return ImageItem.LAYOUT_CENTER;
            case 2:
                return ImageItem.LAYOUT_RIGHT;
            default:
                return ImageItem.LAYOUT_LEFT;
        }
    }
}
