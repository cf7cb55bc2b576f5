/*
 * Stand-in for the report server, which can't be had here. It takes the POST that ReportSender
 * sends (the email address on the first line, then the report), composes the email (To: the
 * address, the report as its body) and, instead of sending it, delivers it as one file into a
 * local mailbox folder. A request with no address gets 400.
 *
 * Start: java stubs/ReportServer.java [port] [mailbox folder]   (defaults: 8025, mailbox)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class ReportServer {

    private static int delivered = 0;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8025;
        File mailbox = new File(args.length > 1 ? args[1] : "mailbox");
        start(port, mailbox);
        System.out.println("Report server on http://localhost:" + port + "/report, mail goes to " + mailbox.getAbsolutePath());
    }

    public static HttpServer start(int port, final File mailbox) throws IOException {
        mailbox.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/report", exchange -> {
            String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
            int end = body.indexOf('\n');
            String address = (end < 0 ? body : body.substring(0, end)).trim();
            if (!"POST".equals(exchange.getRequestMethod()) || address.isEmpty()) {
                answer(exchange, 400, "No email address");
                return;
            }
            String mail = "To: " + address + "\r\nSubject: Time Tracker report\r\n"
                    + "Content-Type: text/plain; charset=UTF-8\r\n\r\n" + body.substring(end + 1);
            File file = new File(mailbox, System.currentTimeMillis() + "-" + (++delivered) + ".eml");
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(mail.getBytes("UTF-8"));
            }
            answer(exchange, 200, "Sent");
        });
        server.start();
        return server;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
