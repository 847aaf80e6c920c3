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
    private static boolean animating;
    private ImageItem carImage;

    public LoadingForm(String message) {
        super("Mobile WorldCup");
        step = 0;
        this.message = message;
        Random random = new Random();
        byte carIndex = (byte) Math.abs(random.nextInt() % RaceData.teams.length);
        Image carSprite = Utils.loadImage("/carros.png");
        carImage = new ImageItem(null, Utils.cropFrame(carIndex, carSprite, (byte) 80, (byte) 24), 1, null);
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
            private final LoadingForm outer;

            public final void run() {
                LoadingForm.incrementStep(this.outer);
                if (LoadingForm.getStep(this.outer) == 11) {
                    LoadingForm.setStep(this.outer, (byte) 0);
                }
                LoadingForm.getCarImage(this.outer).setLayout(LoadingForm.frameForStep(LoadingForm.getStep(this.outer)));
                LoadingForm.getProgressGauge(this.outer).setValue(LoadingForm.getStep(this.outer));
                if (!LoadingForm.isAnimating()) {
                    LoadingForm.stopAnimation(this.outer);
                }
            }
            {
                this.outer = LoadingForm.this;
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

    public static byte frameForStep(byte step) {
        switch ((byte) (step / 3)) {
            case 0:
                return 1;
            case 1:
                return 3;
            case 2:
                return 2;
            default:
                return 1;
        }
    }

    public static byte incrementStep(LoadingForm form) {
        return form.step++;
    }

    public static byte getStep(LoadingForm form) {
        return form.step;
    }

    public static byte setStep(LoadingForm form, byte newStep) {
        form.step = newStep;
        return newStep;
    }

    public static ImageItem getCarImage(LoadingForm form) {
        return form.carImage;
    }

    public static Gauge getProgressGauge(LoadingForm form) {
        return form.progressGauge;
    }

    public static boolean isAnimating() {
        return animating;
    }

    public static void stopAnimation(LoadingForm form) {
        form.cancelTimer();
    }
}
