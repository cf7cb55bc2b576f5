import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts TimeTracker in MicroEmulator's headless host and drives its screens as a user does. */
public class MidletDriver {

    final TimeTracker midlet;
    final Display display;

    static {
        // The host hands a MIDlet's threads its context (through which they load images) only
        // when its own class loader rewrites them; on the system class loader that the tests
        // share with the MIDlet, an inherited context does the same.
        try {
            Field contexts = MIDletBridge.class.getDeclaredField("threadMIDletContexts");
            contexts.setAccessible(true);
            contexts.set(null, new InheritableThreadLocal<Object>());
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Starts the MIDlet on in-memory record stores, or on the given host arguments. */
    MidletDriver(String... hostArgs) {
        Object before = MIDletBridge.getCurrentMIDlet();
        String[] args = new String[hostArgs.length + 5];
        System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
        System.arraycopy(new String[] {"--appclassloader", "system", "--propertiesjad", "TimeTracker.jad", "TimeTracker"}, 0, args, hostArgs.length, 5);
        Headless.main(args);
        waitUntil("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof TimeTracker && MIDletBridge.getCurrentMIDlet() != before);
        midlet = (TimeTracker) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
    }

    /** Starts the MIDlet and skips the splash with a key, up to the main menu. */
    static MidletDriver started(String... hostArgs) {
        MidletDriver d = new MidletDriver(hostArgs);
        SplashScreen splash = (SplashScreen) d.waitFor(SplashScreen.class);
        splash.keyPressed(splash.getKeyCode(Canvas.FIRE));
        d.waitForTitle("Time Tracker");
        return d;
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    Displayable current() {
        return display.getCurrent();
    }

    Displayable waitFor(Class<?> type) {
        waitUntil("a " + type.getSimpleName() + " shows", () -> type.isInstance(current()));
        return current();
    }

    Displayable waitForTitle(String title) {
        waitUntil("'" + title + "' shows, not '" + (current() == null ? null : current().getTitle()) + "'", () -> current() != null && title.equals(current().getTitle()));
        return current();
    }

    /** Picks the entry of the current list whose label, trimmed, is the one given. */
    MidletDriver select(String label) {
        List list = (List) waitFor(List.class);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).trim().equals(label)) {
                list.setSelectedIndex(i, true);
                return act(list, List.SELECT_COMMAND);
            }
        }
        throw new AssertionError("no entry '" + label + "' in " + items(list));
    }

    /** Presses the current screen's command with the given label. */
    MidletDriver press(String label) {
        Displayable screen = current();
        for (Object c : (Vector<?>) call(screen, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                return act(screen, (Command) c);
            }
        }
        throw new AssertionError("no command '" + label + "' on " + screen.getTitle());
    }

    private MidletDriver act(Displayable screen, Command command) {
        ((CommandListener) call(screen, "getCommandListener")).commandAction(command, screen);
        waitUntil("the screen changes from " + screen.getTitle(), () -> current() != screen);
        return this;
    }

    private static Object call(Displayable screen, String method) {
        try {
            Method m = Displayable.class.getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(screen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    Item item(String label) {
        Form form = (Form) waitFor(Form.class);
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(labelOf(form.get(i)))) {
                return form.get(i);
            }
        }
        throw new AssertionError("no field '" + label + "' on " + form.getTitle());
    }

    /** The host's DateField keeps its label apart from Item's. */
    private static String labelOf(Item item) {
        if (!(item instanceof DateField)) {
            return item.getLabel();
        }
        try {
            Field label = DateField.class.getDeclaredField("label");
            label.setAccessible(true);
            return (String) label.get(item);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    MidletDriver type(String label, String text) {
        ((TextField) item(label)).setString(text);
        return this;
    }

    MidletDriver date(String label, Date date) {
        ((DateField) item(label)).setDate(date);
        return this;
    }

    /** The alert now shown; its OK command dismisses it. */
    Alert alert() {
        return (Alert) waitFor(Alert.class);
    }

    /** The rows of the report now shown. */
    String report() {
        return waitFor(TextGridCanvas.class).toString();
    }

    static Date day(int year, int month, int dayOfMonth, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, dayOfMonth, hour, 0, 0);
        return cal.getTime();
    }

    /** Host arguments for record stores kept in files under a new emulator id. */
    static String[] fileStores() {
        return new String[] {"--rms", "file", "--id", "timetracker-test-" + System.nanoTime()};
    }

    static void deleteFileStores(String[] hostArgs) throws IOException {
        Path home = Paths.get(System.getProperty("user.home"), ".microemulator", hostArgs[3]);
        if (Files.exists(home)) {
            try (Stream<Path> paths = Files.walk(home)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    static String items(List list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            s.append(i > 0 ? "|" : "").append(list.getString(i).trim());
        }
        return s.toString();
    }

    /** Adds a client through Clients > New Client, from the main menu back to it. */
    MidletDriver newClient(String name) {
        select("Clients").select("New Client").type("Client Name", name).press("Save");
        waitForTitle("Clients");
        return press("Back");
    }

    /** Adds an event through Events > New Event, from the main menu back to it. */
    MidletDriver newEvent(String client, Date date, String hours, String minutes, String description) {
        select("Events").select("New Event").select(client).select("Design");
        date("Date", date).type("Duration (Hours)", hours).type("Duration (Mins)", minutes).type("Description", description).press("Save");
        waitForTitle("Edit Events");
        return press("Back");
    }
}
