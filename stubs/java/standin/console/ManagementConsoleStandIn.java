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
 * with the response a test gave for it (else an empty "200").
 */
public class ManagementConsoleStandIn implements Closeable {
    private final HttpServer server;
    private final Map<String, AgentResponseMessage> answers = new ConcurrentHashMap<String, AgentResponseMessage>();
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
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Answers the next request of this method with resp. */
    public void answer(String method, AgentResponseMessage resp) {
        answers.put(method, resp);
    }

    public void close() {
        server.stop(0);
    }
}
