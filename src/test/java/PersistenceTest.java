/*
 * Starts the MIDlet on file-backed record stores and saves clients, an event, an email address and
 * a date format. It then starts again on the same stores and reads each of them back through the
 * screens, deleting the stores at the end.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 16: what is saved comes back when the MIDlet starts again on the same record stores. */
public class PersistenceTest {

    @Test
    public void clientsEventsEmailAddressAndDateFormatComeBackAfterARestart() throws Exception {
        String[] stores = MidletDriver.fileStores();
        try {
            MidletDriver d = MidletDriver.started(stores).newClient("Beta").newClient("Alpha");
            d.newEvent("Alpha", MidletDriver.day(2026, 3, 5, 10), "2", "5", "kept");
            // Continue saves the typed address; the two Back presses return to the main menu.
            d.select("Email Data").type("Email Address", "Me@Example.com").press("Continue").press("Back").press("Back");
            d.select("Settings");
            ((ChoiceGroup) d.item("Date Format")).setSelectedIndex(1, true);
            d.press("Save");

            d = MidletDriver.started(stores);
            d.select("Events").select("Edit Event").select("Alpha");
            // With the second format, 5 March 2026 is shown month first.
            assertEquals("03/05/2026 2h 5m", MidletDriver.items((List) d.current()));
            d.press("Back");
            // Beta was added first, yet the list is in name order after the restart.
            assertEquals("Alpha|Beta", MidletDriver.items((List) d.current()));
            d.press("Back").press("Back").select("Email Data");
            // The address comes back in lower case.
            assertEquals("me@example.com", ((TextField) d.item("Email Address")).getString());
            d.press("Back").select("Settings");
            assertEquals(1, ((ChoiceGroup) d.item("Date Format")).getSelectedIndex());
        } finally {
            MidletDriver.deleteFileStores(stores);
        }
    }
}
