// Stand-in for the management console (a server that commands other machines): plain, on 127.0.0.1.
package standin.console;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velverex.agent.messaging.AgentControlMessage;
import com.velverex.agent.messaging.AgentResponseMessage;
import com.velverex.agent.messaging.MessageManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;

/**
 * Takes the agent requests POSTed to /client/rpc, keeps them, and answers each request method
 * with the response a test gave for it (else an empty "200"); GETs get the files a test gave.
 */
public class ManagementConsoleStandIn implements Closeable {
    private final HttpServer server;
    private final Map<String, AgentResponseMessage> answers = new ConcurrentHashMap<String, AgentResponseMessage>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    public final List<AgentControlMessage> requests = new CopyOnWriteArrayList<AgentControlMessage>();

    public ManagementConsoleStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/client/rpc", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = IOUtils.toByteArray(ex.getRequestBody());
                AgentControlMessage req = MessageManager.readRequest(new BufferedInputStream(new ByteArrayInputStream(body)));
                requests.add(req);
                AgentResponseMessage resp = answers.remove(req.getRequestMethod());
                if (resp == null) {
                    resp = new AgentResponseMessage();
                    resp.setResponseCode(200);
                }
                byte[] out = MessageManager.encodeAgentResponseMessage(resp);
                ex.sendResponseHeaders(200, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] out = files.get(ex.getRequestURI().getPath());
                ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
                if (out != null)
                    ex.getResponseBody().write(out);
                ex.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Answers the next request of this method with resp. */
    public void answer(String method, AgentResponseMessage resp) {
        answers.put(method, resp);
    }

    /** Serves body to GET requests of this path (such as the settings YAML). */
    public void serve(String path, byte[] body) {
        files.put(path, body);
    }

    public void close() {
        server.stop(0);
    }
}
