// Stand-in for the data-compression proxy (a forward proxy): relays HTTP and CONNECT, on 127.0.0.1.
package standin.dcp;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes "GET http://host:port/path" or "GET /path" + "Host:" requests (sent on to the host in
 * origin form, Proxy-* headers dropped) and "CONNECT host:port" (answered 200, then a byte
 * tunnel); keeps the request lines.
 */
public class DataCompressionProxyStandIn implements Closeable {
    private final ServerSocket server;
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    public DataCompressionProxyStandIn() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket client = server.accept();
                        new Thread(new Runnable() {
                            public void run() {
                                relay(client);
                            }
                        }).start();
                    }
                } catch (IOException closed) {
                    // close() ends the loop
                }
            }
        }, "dcp-standin");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void relay(Socket client) {
        try (Socket c = client) {
            c.setSoTimeout(30000);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            String[] lines = head.toString("ISO-8859-1").split("\r\n");
            String[] line = lines[0].split(" ");
            requests.add(lines[0]);
            boolean connect = line[0].equals("CONNECT");
            String target = line[1];
            for (int i = 1; i < lines.length && target.startsWith("/"); i++) {
                if (lines[i].regionMatches(true, 0, "Host:", 0, 5)) {
                    target = "http://" + lines[i].substring(5).trim() + target;
                }
            }
            URI uri = URI.create(connect ? "tunnel://" + target : target);
            try (Socket server = new Socket(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort())) {
                OutputStream out = server.getOutputStream();
                if (connect) {
                    c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    StringBuilder sb = new StringBuilder(line[0] + " " + uri.getRawPath()
                            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " " + line[2] + "\r\n");
                    for (int i = 1; i < lines.length; i++) {
                        if (!lines[i].regionMatches(true, 0, "Proxy-", 0, 6)) {
                            sb.append(lines[i]).append("\r\n");
                        }
                    }
                    out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                }
                final InputStream back = server.getInputStream();
                final OutputStream toClient = c.getOutputStream();
                Thread down = new Thread(new Runnable() {
                    public void run() {
                        pump(back, toClient);
                        try {
                            c.close();
                        } catch (IOException e) {
                            // already closed
                        }
                    }
                });
                down.start();
                pump(in, out);
                down.join(30000);
            }
        } catch (IOException | InterruptedException e) {
            // the connection ends
        }
    }

    private static void pump(InputStream in, OutputStream out) {
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // either side closed
        }
    }
}
