/*
 * Tests the event screens through MidletDriver. It covers the duration checks on a new event and a
 * timed event that is stopped after a restart. It also covers editing an event and deleting one.
 * Events are later found through the record picker, where each entry is the date as day/month/year
 * followed by the duration.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Jobs 5 to 8: new, timed, edited and deleted events. */
public class EventTest {

    @Test
    public void newEventTurnsBlanksToZeroAndRefusesDurationsOutOfRange() {
        MidletDriver d = MidletDriver.started().newClient("Alpha");
        // Choosing the category Training prefills the description with it.
        d.select("Events").select("New Event").select("Alpha").select("Training");
        assertEquals("Training", ((TextField) d.item("Description")).getString());
        // 24 hours is refused, and so are 60 minutes below, so both fields must stay below their
        // unit's limit.
        d.date("Date", MidletDriver.day(2026, 3, 5, 10)).type("Duration (Hours)", "24").press("Save");
        assertTrue(d.alert().getString().contains("hour duration"));
        // Clearing hours is accepted as zero, so only the minutes are checked.
        d.press("OK").type("Duration (Hours)", "").type("Duration (Mins)", "60").press("Save");
        assertTrue(d.alert().getString().contains("minute duration"));
        // With both fields blank the duration is 0h 0m, which is refused as no duration.
        d.press("OK").type("Duration (Mins)", "").press("Save");
        assertTrue(d.alert().getString().contains("input a duration"));
        d.press("OK").type("Duration (Mins)", "45").press("Save");
        d.waitForTitle("Edit Events");
        d.select("Edit Event").select("Alpha");
        // An event dated 5 March 2026 with 0 hours and 45 minutes is listed as 05/03/2026 0h 45m.
        assertEquals("05/03/2026 0h 45m", MidletDriver.items((List) d.current()));
    }

    @Test
    public void timedEventRunsOneAtATimeSurvivesARestartAndStopSavesTheElapsedTime() throws Exception {
        // File-backed stores keep the data across the restart; the finally block deletes them.
        String[] stores = MidletDriver.fileStores();
        try {
            MidletDriver d = MidletDriver.started(stores).newClient("Alpha");
            d.select("Events").select("New Timed Event").select("Alpha").select("Travel");
            // Picking the description starts the timing at once.
            d.waitForTitle("Event Started");
            d.press("Continue").select("Events").select("New Timed Event").select("Alpha");
            // A second timed event is refused while one is running.
            assertEquals("Error", d.alert().getTitle());

            // the timing began 90 minutes ago; the program is closed and started again
            ByteArrayOutputStream start = new ByteArrayOutputStream();
            // Overwrites the saved start time with 8 bytes from writeLong, which
            // PreferenceStore.readLong decodes; 90 minutes at 60000 ms each puts the start 90
            // minutes back.
            new DataOutputStream(start).writeLong(System.currentTimeMillis() - 90 * 60000L);
            PreferenceStore.writeBytes(start.toByteArray(), "timed_time");
            // A fresh start on the same stores must pick up the running timer.
            d = MidletDriver.started(stores);
            d.select("Stop Timing");
            // 90 minutes elapsed is reported as 1h30m.
            assertTrue(d.alert().getString().endsWith("Duration:1h30m"));
            d.press("OK").waitForTitle("Time Tracker");
            // After stopping, the main menu's first entry is Clients.
            assertEquals("Clients", ((List) d.current()).getString(0).trim());

            Calendar today = Calendar.getInstance();
            // The saved event carries today's date; Calendar.MONTH counts from 0, hence the +1.
            d.select("Events").select("Edit Event").select("Alpha").select(String.format("%02d/%02d/%d 1h 30m", today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR)));
            // The description chosen before the restart is kept.
            assertEquals("Travel", ((TextField) d.item("Description")).getString());
        } finally {
            MidletDriver.deleteFileStores(stores);
        }
    }

    @Test
    public void editedEventShowsItsNewValuesInTheRecordPicker() {
        MidletDriver d = MidletDriver.started().newClient("Alpha").newEvent("Alpha", MidletDriver.day(2026, 3, 5, 10), "1", "15", "first");
        d.select("Events").select("Edit Event").select("Alpha").select("05/03/2026 1h 15m");
        assertEquals("first", ((TextField) d.item("Description")).getString());
        d.date("Date", MidletDriver.day(2026, 3, 6, 10)).type("Duration (Hours)", "2").press("Save");
        // Only hours changed, so the label becomes 2h 15m on the new date and the picker is shown
        // again.
        assertEquals("06/03/2026 2h 15m", MidletDriver.items((List) d.waitForTitle("Select Record")));
    }

    @Test
    public void deletedEventLeavesTheClientWithNoRecordsAfterConfirm() {
        MidletDriver d = MidletDriver.started().newClient("Alpha").newEvent("Alpha", MidletDriver.day(2026, 3, 5, 10), "1", "15", "first");
        d.select("Events").select("Delete Event").select("Alpha").select("05/03/2026 1h 15m").press("Yes");
        d.waitForTitle("Select Client");
        d.select("Alpha");
        // Once its only event is deleted, picking the client gives an alert instead of a picker.
        assertEquals("No Event Records", d.alert().getTitle());
    }
}
