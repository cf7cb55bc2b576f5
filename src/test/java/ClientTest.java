/*
 * Drives the MIDlet from its main menu through MidletDriver and checks the client screens: adding,
 * renaming and deleting clients. Deleting is also checked against the saved event data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Jobs 2, 3 and 4: new, edit and delete client. */
public class ClientTest {

    @Test
    public void newClientIsSavedTrimmedInNameOrderAndEmptyOrDuplicateNamesAreRefused() {
        // The first client is typed with surrounding spaces, so the test can check below what is
        // kept of them.
        MidletDriver d = MidletDriver.started().newClient("  zeta ").newClient("Alpha");
        // A name made only of spaces is refused as empty input.
        d.select("Clients").select("New Client").type("Client Name", "   ").press("Save");
        assertEquals("Input Error", d.alert().getTitle());
        // ZETA clashes with the saved zeta, so the duplicate check ignores case.
        d.press("OK").type("Client Name", "ZETA").press("Save");
        assertEquals("Duplicate Client", d.alert().getTitle());
        d.press("OK").press("Cancel").select("Edit Client");
        List picker = (List) d.current();
        // Alpha is listed first though it was added second, so the picker is sorted by name; the
        // untrimmed entry keeps the trailing space and loses the leading ones.
        assertEquals("Alpha|zeta", MidletDriver.items(picker));
        assertEquals("zeta ", picker.getString(1));
    }

    @Test
    public void editClientRenamesAndResortsButRefusesAnotherClientsName() {
        MidletDriver d = MidletDriver.started().newClient("Alpha").newClient("Beta");
        // Renaming Alpha to beta clashes with Beta, again ignoring case.
        d.select("Clients").select("Edit Client").select("Alpha").type("Client Name", "beta").press("Save");
        assertEquals("Duplicate Client", d.alert().getTitle());
        d.press("OK").type("Client Name", "Gamma").press("Save");
        assertEquals("Beta|Gamma", MidletDriver.items((List) d.waitForTitle("Select Client")));
    }

    @Test
    public void deleteClientAfterConfirmTakesItsEventsAndIsRefusedWhileTimingForIt() {
        MidletDriver d = MidletDriver.started().newClient("Alpha").newClient("Beta");
        d.newEvent("Alpha", new Date(), "1", "0", "alpha work").newEvent("Beta", new Date(), "1", "0", "beta work");
        // Leaves a timed event running for Beta, so that Beta cannot be deleted.
        d.select("Events").select("New Timed Event").select("Beta").select("Design").press("Continue");

        d.select("Clients").select("Delete Client").select("Beta");
        assertEquals("Error", d.alert().getTitle());
        // No keeps Alpha and returns to the picker; Yes then deletes it.
        d.press("OK").select("Alpha").press("No").select("Alpha").press("Yes");
        d.waitForTitle("Clients");
        d.select("Edit Client");
        assertEquals("Beta", MidletDriver.items((List) d.current()));
        // writeUTF stores descriptions as readable text, so a plain string search shows that
        // Alpha's event went with its client and Beta's stayed.
        String stored = new String(PreferenceStore.readBytes("event"));
        assertTrue(stored.contains("beta work"));
        assertFalse(stored.contains("alpha work"));
    }
}
