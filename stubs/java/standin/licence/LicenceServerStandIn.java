// Stand-in for the licence server (seat and expiry URLs): on 127.0.0.1, it always refuses.
package standin.licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Answers every request "403 Forbidden": no seat is free, no expiry date is given. */
public class LicenceServerStandIn implements Closeable {
    /** The port the app's env_test properties point the licence URLs at. */
    public static final int PORT = 18977;

    private final HttpServer server;
    /** "METHOD path" of each request taken. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    public LicenceServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
                InputStream in = ex.getRequestBody();
                while (in.read() != -1) {
                    // drain
                }
                ex.sendResponseHeaders(403, -1);
                ex.close();
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
