/*
 * Drives the time-tracker MIDlet through MidletDriver to check the report screens, the saved date
 * format, the help topics and the about alert. Each test starts a fresh MIDlet, adds clients and
 * events through the driver, moves through menus by their labels, then compares d.report(), a text
 * form of the report grid in which header and total cells carry a leading asterisk. Comparing the
 * pixel arrays from two paints checks that the grid scrolls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Jobs 9, 10, 12 and 13: reports, the date format, help and about. */
public class ReportTest {

    @Test
    public void monthReportsHoldTheClientsEventsOfThatMonthAndScrollWithTheArrows() {
        // Day 1 of this month minus one day is the last day of last month; at 23:30 the event sits
        // at the very end of that month, e.g. on 14 April this gives 31 March 23:30.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.add(Calendar.DAY_OF_MONTH, -1);
        lastMonth.set(Calendar.HOUR_OF_DAY, 23);
        lastMonth.set(Calendar.MINUTE, 30);
        MidletDriver d = MidletDriver.started().newClient("Alpha").newClient("Beta");
        d.newEvent("Alpha", new Date(), "1", "15", "a visit to the site with the whole design team");
        d.newEvent("Alpha", lastMonth.getTime(), "2", "50", "last");
        d.newEvent("Beta", new Date(), "3", "0", "other");

        d.select("View Events").select("This Month").select("Alpha");
        String today = String.format("%1$td/%1$tm/%1$tY", new Date());
        // Only Alpha's event from this month is listed; Beta's event and Alpha's event from last
        // month are left out, and the total is hours "1" plus minutes "15".
        assertEquals("[[*Date, *Time, *Desc.], [" + today + ", 1h 15m, a visit to the site with the whole design team], [*Total, *1h 15m, ]]", d.report());
        TextGridCanvas grid = (TextGridCanvas) d.current();
        int[] before = paint(grid);
        // The grid scrolls on a key release, so after RIGHT the painted pixels must differ from
        // the earlier paint.
        grid.keyReleased(grid.getKeyCode(Canvas.RIGHT));
        assertFalse(Arrays.equals(before, paint(grid)));
        // An empty grid must paint without throwing.
        paint(new TextGridCanvas()); // a grid that has no rows yet paints too

        // The first Back leaves the report and the second leaves the client list, back to the
        // report menu.
        d.press("Back").press("Back").select("Last Month").select("Alpha");
        assertEquals("[[*Date, *Time, *Desc.], [" + String.format("%1$td/%1$tm/%1$tY", lastMonth.getTime()) + ", 2h 50m, last], [*Total, *2h 50m, ]]", d.report());
    }

    /**
     * Paints the grid into an off-screen image of the canvas size and reads its pixels row by row,
     * one row being width pixels, so Arrays.equals can compare two paints.
     */
    private static int[] paint(TextGridCanvas grid) {
        Image image = Image.createImage(grid.getWidth(), grid.getHeight());
        grid.paint(image.getGraphics());
        int[] pixels = new int[grid.getWidth() * grid.getHeight()];
        image.getRGB(pixels, 0, grid.getWidth(), 0, 0, grid.getWidth(), grid.getHeight());
        return pixels;
    }

    @Test
    public void dateRangesHoldTheirStartAndEndDaysAndRefuseAStartAfterTheEnd() {
        MidletDriver d = MidletDriver.started().newClient("Alpha").newClient("Beta");
        // The range from 10 to 20 March, picked at noon, still takes the 9:00 event on the 10th
        // and the 23:00 event on the 20th but not the one on the 21st, so whole days count
        // whatever time is picked; rows come newest first.
        d.newEvent("Alpha", MidletDriver.day(2026, 3, 10, 9), "1", "0", "first day");
        d.newEvent("Alpha", MidletDriver.day(2026, 3, 20, 23), "0", "30", "last day");
        d.newEvent("Alpha", MidletDriver.day(2026, 3, 21, 9), "5", "0", "after");
        d.newEvent("Beta", MidletDriver.day(2026, 3, 15, 9), "2", "0", "beta");

        d.select("View Events").select("Date Range").select("Alpha");
        d.date("Start Date", MidletDriver.day(2026, 3, 10, 12)).date("End Date", MidletDriver.day(2026, 3, 20, 12)).press("View");
        assertEquals("[[*Date, *Time, *Desc.], [20/03/2026, 0h 30m, last day], [10/03/2026, 1h 0m, first day], [*Total, *1h 30m, ]]", d.report());

        d.press("Back").press("Back").select("Date Range (all clients)");
        // The start moves past the end date the form holds, so View gives the Error alert.
        d.date("Start Date", MidletDriver.day(2026, 3, 21, 0)).press("View");
        assertEquals("Error", d.alert().getTitle());
        // a one-day range, its start later in the day than its end
        d.press("OK").date("Start Date", MidletDriver.day(2026, 3, 15, 18)).date("End Date", MidletDriver.day(2026, 3, 15, 12)).press("View");
        // The all-clients report lists every client, Alpha with 0h 0m, and totals only Beta's 2h
        // on the 15th.
        assertEquals("[[*Client, *Total Time], [Alpha, 0h 0m], [Beta, 2h 0m], [*Total, *2h 0m]]", d.report());
    }

    @Test
    public void monthFirstDateFormatIsSavedAndUsedByPickerAndReports() {
        // Month 3 is March: the month-first format below shows the 5th as 03/05/2026.
        MidletDriver d = MidletDriver.started().newClient("Alpha").newEvent("Alpha", MidletDriver.day(2026, 3, 5, 10), "1", "0", "work");
        d.select("Settings");
        ((ChoiceGroup) d.item("Date Format")).setSelectedIndex(1, true);
        d.press("Save").waitForTitle("Time Tracker");
        assertTrue(PreferenceStore.readBoolean(PreferenceStore.readBytes("us_date")));

        d.select("Events").select("Edit Event").select("Alpha");
        assertEquals("03/05/2026 1h 0m", MidletDriver.items((List) d.current()));
        d.press("Back").press("Back").press("Back").select("View Events").select("Date Range").select("Alpha");
        d.date("Start Date", MidletDriver.day(2026, 3, 1, 0)).date("End Date", MidletDriver.day(2026, 3, 31, 0)).press("View");
        assertTrue(d.report().contains("[03/05/2026, 1h 0m, work]"));
    }

    @Test
    public void eachHelpTopicOpensItsTextAndAboutShowsItsAlert() {
        MidletDriver d = MidletDriver.started().select("Help");
        String[][] topics = {{"Clients/Projects", "To track an event you need to assign"}, {"Events", "To track an event you need to have created"},
            {"Viewing Events", "There are a number of different ways"}, {"Email Data", "You can email"}, {"Settings", "The settings page"}};
        for (String[] topic : topics) {
            // Each topic opens a form titled with its label, whose first item's text starts with
            // the given words.
            Form help = (Form) d.select(topic[0]).waitForTitle(topic[0]);
            assertTrue(((StringItem) help.get(0)).getText().startsWith(topic[1]));
            d.press("Back");
        }
        // Back from the help menu returns to the main menu.
        d.press("Back").select("About");
        assertEquals("About My Time Tracker", d.alert().getTitle());
    }
}
