/*
 * Checks the MIDlet's lifecycle: the splash time and main menu entries, both ways to exit, and the
 * return to the main menu on resume. The end of a MIDlet is seen when MIDletBridge no longer
 * reports it as current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 14 and 15: start, exit and resume. */
public class StartTest {

    @Test
    public void startShowsTheSplashForFourSecondsThenTheMainMenu() {
        MidletDriver d = new MidletDriver();
        d.waitFor(SplashScreen.class);
        long shown = System.currentTimeMillis();
        d.waitForTitle("Time Tracker");
        // Above 3500 ms leaves room for polling delay around the four-second splash.
        assertTrue(System.currentTimeMillis() - shown > 3500);
        assertEquals("Clients|Events|View Events|Email Data|Settings|Help|About|Exit", MidletDriver.items((List) d.current()));
    }

    @Test
    public void exitFromTheMenuOrTheExitCommandShowsTheExitScreenThenEndsTheMidlet() {
        MidletDriver d = MidletDriver.started();
        d.select("Exit");
        assertTrue(d.current() instanceof ExitScreen);
        // After Exit the exit screen only ends the MIDlet after a wait, so the check is polled.
        MidletDriver.waitUntil("the MIDlet ends after a short wait", () -> MIDletBridge.getCurrentMIDlet() != d.midlet);

        MidletDriver again = MidletDriver.started();
        again.press("Exit");
        ExitScreen exitScreen = (ExitScreen) again.current();
        // FIRE on the exit screen ends the MIDlet at once, so the check runs without waiting.
        exitScreen.keyPressed(exitScreen.getKeyCode(Canvas.FIRE));
        assertTrue(MIDletBridge.getCurrentMIDlet() != again.midlet);
    }

    @Test
    public void resumeAfterAPauseShowsTheMainMenu() {
        MidletDriver d = MidletDriver.started();
        d.select("Clients").select("New Client");
        // Paused on the New Client form, resume shows the main menu instead of that form.
        d.midlet.pauseApp();
        d.midlet.startApp();
        d.waitForTitle("Time Tracker");
        d.select("Clients").press("Back").waitForTitle("Time Tracker");
    }
}
