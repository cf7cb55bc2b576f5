import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shows an image: the splash centred, handing on to the main menu after delay or at a key, or the
// loading screen at a set position, shown until another screen takes its place.
public class SplashScreen extends Canvas implements Runnable {

    // ms the screen stays before the main menu; 0 keeps it until another screen is shown
    public int delay = 0;
    public boolean skippable = false;
    // set after start(), so it is read when the wait ends
    public TimeTracker midlet;

    private Image image;
    private int imageX;
    private int imageY;
    private boolean centred;
    private boolean finished = false;

    //------------------------------------------------------------------------
    public SplashScreen(String imagePath) {

        this(imagePath, 0, 0);
        centred = true;

    }

    // The image's top left corner is drawn at x, y.
    public SplashScreen(String imagePath, int x, int y) {

        imageX = x;
        imageY = y;
        try {
            image = Image.createImage(imagePath);
        } catch (Exception ex) {
            System.out.println("Unable to load " + imagePath + ":" + ex.toString());
        }

    }

    public void start() {

        new Thread(this).start();

    }

    public void run() {

        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {}
            showMainMenu();
        }

    }

    protected void keyPressed(int keyCode) {

        if (skippable) {
            showMainMenu();
        }

    }

    // The main menu is shown once, by the delay or by a key, whichever comes first.
    private synchronized void showMainMenu() {

        if (!finished && midlet != null) {
            finished = true;
            midlet.showMainMenu();
        }

    }

    protected void paint(Graphics g) {

        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (image != null) {
            if (centred) {
                g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                g.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
            }
        }

    }

}
