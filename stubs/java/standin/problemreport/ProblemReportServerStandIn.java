// Stand-in for the problem-report server: plain, on 127.0.0.1.
package standin.problemreport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;

/**
 * Takes every POSTed report, keeps its path, content type and body, and answers 200.
 */
public class ProblemReportServerStandIn implements Closeable {
    private final HttpServer server;
    /** One entry per report: path, content type, body (ISO-8859-1 text). */
    public final List<String[]> reports = new CopyOnWriteArrayList<String[]>();

    public ProblemReportServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = IOUtils.toByteArray(ex.getRequestBody());
                reports.add(new String[] { ex.getRequestURI().getPath(),
                        ex.getRequestHeaders().getFirst("Content-Type"), new String(body, "ISO-8859-1") });
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }
}
