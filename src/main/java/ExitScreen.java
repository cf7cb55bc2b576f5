import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shows the logo and message on leaving, then ends the program after a short wait or at a key.
public class ExitScreen extends Canvas implements Runnable {

    // either may stay null when its image is missing
    public Image logo;
    public Image message;

    private TimeTracker midlet;
    private int width;
    private int height;
    private boolean finished = false;

    //------------------------------------------------------------------------
    public ExitScreen(TimeTracker midlet, int width, int height) {

        this.midlet = midlet;
        this.width = width;
        this.height = height;
        setFullScreenMode(true);
        new Thread(this).start();

    }

    public void run() {

        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {}
        exit();

    }

    protected void keyPressed(int keyCode) {

        exit();

    }

    private synchronized void exit() {

        if (!finished) {
            finished = true;
            midlet.exitApp();
        }

    }

    protected void paint(Graphics g) {

        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        // The logo sits above the middle of the screen and the message below it.
        if (logo != null) {
            g.drawImage(logo, width / 2, height / 2, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (message != null) {
            g.drawImage(message, width / 2, height / 2, Graphics.HCENTER | Graphics.TOP);
        }

    }

}
