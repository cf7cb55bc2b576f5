import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Sends an emailed report to the report server, at the address that the descriptor's
// Report-Server-URL attribute gives, then tells the user how it went.
public class ReportSender extends Thread {

    private Vector rows;
    private String emailAddress;
    private TimeTracker midlet;
    private HttpConnection connection;
    private boolean cancelled;

    //------------------------------------------------------------------------
    public ReportSender(Vector rows, String emailAddress, TimeTracker midlet) {

        this.rows = rows;
        this.emailAddress = emailAddress;
        this.midlet = midlet;

    }

    /**
     * The request body is the email address on the first line, then the report: a line a row,
     * its cells separated by tabs, the first row its title.
     */
    public void run() {

        StringBuffer body = new StringBuffer(emailAddress).append("\n");
        Enumeration e = rows.elements();
        while (e.hasMoreElements()) {
            Vector row = (Vector)e.nextElement();
            for (int i = 0; i < row.size(); i++) {
                body.append((i > 0) ? "\t" : "").append(row.elementAt(i));
            }
            body.append("\n");
        }

        try {
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                connection = (HttpConnection)Connector.open(midlet.getAppProperty("Report-Server-URL"));
            }
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            OutputStream os = connection.openOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                showMessage("Data Sent", "Your data has been sent to " + emailAddress + ".");
            } else {
                showMessage("Sending Failed", "The server could not send your data: " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
            showMessage("Sending Failed", "Unable to connect to the server. Please check your handset's internet settings and try again.");
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {}
            }
        }

    }

    /**
     * Cancel on the loading screen calls this: closing the connection ends a send that the server
     * holds, and no message is shown after it.
     */
    public synchronized void cancel() {

        cancelled = true;
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception ex) {}
        }

    }

    private synchronized void showMessage(String title, String message) {

        if (!cancelled) {
            midlet.showMessage(title, message);
        }

    }

}
