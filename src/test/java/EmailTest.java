/*
 * Tests the Email Data flow end to end against a ReportServer. The server listens on the port of
 * the Report-Server-URL property and writes each report it accepts as one file in a temporary
 * mailbox directory. The checks cover what the sent mail contains and how the address is saved.
 * They also cover refusals and failures, and cancelling a send that hangs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/** Job 11: Email Data, to the report server stand-in on this machine. */
public class EmailTest {

    @Test
    public void emailDataSendsTheChosenReportToTheReportServerAndTellsHowItWent() throws Exception {
        MidletDriver d = MidletDriver.started();
        d.select("Email Data").type("Email Address", "Me@Example.com").press("Continue");
        // With no clients there is nothing to report, so Continue is refused.
        assertEquals("No Clients", d.alert().getTitle());
        d.press("OK").press("Back");

        d.newClient("Alpha").newClient("Beta").newEvent("Alpha", new Date(), "1", "30", "site visit");
        File mailbox = Files.createTempDirectory("mailbox").toFile();
        // The port is taken from the same property that ReportSender posts to, so the MIDlet
        // reaches this server.
        HttpServer server = ReportServer.start(new URL(d.midlet.getAppProperty("Report-Server-URL")).getPort(), mailbox);
        try {
            // No address is typed this time; the form still holds the one entered before, as the
            // To line checked below shows.
            d.select("Email Data").press("Continue").select("This Month").select("Alpha");
            d.waitForTitle("Data Sent");
            File[] mails = mailbox.listFiles();
            assertEquals(1, mails.length);
            String mail = new String(Files.readAllBytes(mails[0].toPath()), "UTF-8");
            // The headers end with a CRLF and a blank line, and the body opens with the report
            // title.
            assertTrue(mail.startsWith("To: Me@Example.com\r\n"));
            assertTrue(mail.contains("\r\n\r\nAlpha - "));
            // One row is tab-separated with the duration shown as 1h 30m, and the Total row ends
            // with an empty cell; rows end in a bare newline, as ReportSender joins them.
            assertTrue(mail.contains("\t1h 30m\tsite visit\nTotal\t1h 30m\t\n"));
            // The saved address is in lower case, while the mail kept the case as typed.
            assertEquals("me@example.com", PreferenceStore.readString(PreferenceStore.readBytes("email_address")));

            d.press("Continue").select("Email Data").press("Continue").select("Date Range (all clients)").press("Send");
            d.waitForTitle("Data Sent");
            // A second file means each send produces exactly one mail.
            assertEquals(2, mailbox.listFiles().length);

        } finally {
            server.stop(0);
        }

        // Cancel stops a send that the server holds, at once, and no message follows it
        try (ServerSocket silent = new ServerSocket(new URL(d.midlet.getAppProperty("Report-Server-URL")).getPort())) {
            d.press("Continue").select("Email Data").press("Continue").select("Last Month").select("Alpha");
            Socket held = silent.accept();
            // Closes the sockets after 5 seconds, so the test cannot hang if Cancel does nothing.
            new Thread(() -> {
                try {
                    Thread.sleep(5000);
                    held.close();
                    silent.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            long pressed = System.currentTimeMillis();
            d.press("Cancel").waitForTitle("Time Tracker");
            // Reaching the main menu within 2 seconds shows that Cancel does not wait for the
            // server.
            assertTrue(System.currentTimeMillis() - pressed < 2000);
            // The read loop ends only when the MIDlet closes its side; if that takes more than 2
            // seconds, the timeout throws and the test fails.
            held.setSoTimeout(2000);
            while (held.getInputStream().read() != -1) {
            }
            // The pause gives a late message time to appear; the title staying the same shows that
            // none was shown.
            Thread.sleep(300);
            assertEquals("Time Tracker", d.current().getTitle());
        }
    }

    @Test
    public void emailDataTellsWhyTheReportWasNotSent() throws Exception {
        MidletDriver d = MidletDriver.started().newClient("Alpha");
        // No server is listening yet, so the connection fails and the connect error is shown.
        d.select("Email Data").type("Email Address", "me@example.com").press("Continue").select("Date Range").select("Alpha").press("Send");
        Form failed = (Form) d.waitForTitle("Sending Failed");
        assertTrue(((StringItem) failed.get(0)).getText().startsWith("Unable to connect"));

        File mailbox = Files.createTempDirectory("mailbox").toFile();
        HttpServer server = ReportServer.start(new URL(d.midlet.getAppProperty("Report-Server-URL")).getPort(), mailbox);
        try {
            // An empty address is sent; the server answers with status 400, the message shows that
            // code, and no mail file is written.
            d.press("Continue").select("Email Data").type("Email Address", "").press("Continue").select("This Month").select("Alpha");
            failed = (Form) d.waitForTitle("Sending Failed");
            assertTrue(((StringItem) failed.get(0)).getText().contains("400"));
            assertEquals(0, mailbox.listFiles().length);
        } finally {
            server.stop(0);
        }
    }
}
