/*
 * Checks MessageManager's agent message protocol by round trip. What encodeAgentResponseMessage
 * writes must read back through readResponse, and a header from buildAgentRequestMessageHeader
 * followed by a body must read back through readRequest, with the same code, headers and body
 * text. A response body is an AgentMessage sent as XML, and a zipped request body comes back
 * unzipped as text. Further cases cover long multi-byte text, header values turned into types, and
 * malformed responses, which must raise MessageException.
 */
package com.velverex.agent.messaging;

import static org.junit.Assert.*;

import com.thoughtworks.xstream.XStream;
import com.velverex.agent.messaging.model.AgentConfig;
import com.velverex.agent.messaging.model.AgentMessage;
import com.velverex.agent.messaging.model.AgentTask;
import com.velverex.agent.messaging.model.ConnectionType;
import com.velverex.commons.util.ZipUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class MessageManagerTest {
    /**
     * Joins the parts into one buffered stream, so header text and raw zipped bytes arrive back to
     * back as a single message.
     */
    private static BufferedInputStream in(byte[]... parts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] part : parts) bytes.write(part);
        return new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void responseXmlRoundTrip() throws Exception {
        AgentConfig config = new AgentConfig();
        config.setGuid("g-1");
        config.setPollTime(60);
        AgentMessage message = new AgentMessage();
        message.setAgentConfig(config);
        message.setAgentTaskList(Collections.singletonList(new AgentTask("FLUSH_CACHE")));
        AgentResponseMessage response = new AgentResponseMessage();
        response.setResponseCode(200);
        response.setAgentGuid("agent-1");
        response.setIsUpdated(Boolean.TRUE);
        response.setBody(message);

        AgentControlMessage read = MessageManager.readResponse(in(MessageManager.encodeAgentResponseMessage(response)));
        // The code set as the int 200 is read back as the text "200".
        assertEquals("200", read.getResponseCode());
        assertEquals(AgentControlMessage.CONTENT_TYPE_TEXT_XML, read.getContentType());
        assertEquals("agent-1", read.getAgentGuid());
        // Boolean.TRUE comes back as the UPDATED header text "true".
        assertEquals("true", read.getHeader(AgentRequestHeader.UPDATED));

        XStream xStream = new XStream();
        // XStream builds only the types its permissions allow, so the com.velverex packages are
        // allowed before the body XML is turned back into an AgentMessage.
        xStream.allowTypesByWildcard(new String[] {"com.velverex.**"});
        AgentMessage back = (AgentMessage) xStream.fromXML(read.getContentText());
        assertEquals("g-1", back.getAgentConfig().getGuid());
        assertEquals(60, back.getAgentConfig().getPollTime());
        assertEquals(1, back.getAgentTaskList().size());
    }

    @Test
    public void requestWithZippedPayload() throws Exception {
        byte[] zipped = ZipUtil.zipString("<logs/>");
        // LinkedHashMap iterates in insertion order, so the headers keep the order in which they
        // are put.
        Map headers = new LinkedHashMap();
        headers.put("contentType", AgentControlMessage.CONTENT_TYPE_APPLICATION_ZIP);
        // The length must be the zipped byte count, since exactly those bytes follow the header in
        // the stream below.
        headers.put("contentLength", String.valueOf(zipped.length));
        headers.put("agentVersion", "7");
        headers.put("connectionType", "WIFI");
        headers.put("x-new", "v");
        String header = MessageManager.buildAgentRequestMessageHeader(AgentControlMessage.METHOD_POST_LOGS, headers);

        // The reader is expected to take contentLength bytes after the header and unzip them to
        // "<logs/>".
        AgentControlMessage read = MessageManager.readRequest(in(header.getBytes("UTF-8"), zipped));
        assertEquals("postLogs", read.getRequestMethod());
        assertEquals("<logs/>", read.getContentText());
        // Header texts are turned into types: "7" into the int 7 and "WIFI" into
        // ConnectionType.WIFI.
        assertEquals(7, read.getAgentVersion());
        assertEquals(ConnectionType.WIFI, read.getConnectionType());
        // A header the reader does not know is kept under its name, not dropped.
        assertEquals("v", read.getUnrecognizedHeaders().get("x-new"));

        AgentControlMessage set = new AgentControlMessage();
        // The setter takes the version as text, and the getter gives it back as an int.
        set.setAgentVersion("8");
        set.setConnectionType(ConnectionType.WIFI);
        assertEquals(8, set.getAgentVersion());
        assertEquals(ConnectionType.WIFI, set.getConnectionType());
    }

    /** A two-byte character cut by a 4096-byte read comes back whole, plain and zipped. */
    @Test
    public void multiByteTextAcrossReadsRoundTrips() throws Exception {
        StringBuilder guid = new StringBuilder("a");
        // "a" plus 3000 × é is 6001 bytes in UTF-8, more than one 4096-byte read, so the text must
        // span several reads.
        for (int i = 0; i < 3000; i++) guid.append('\u00e9');
        AgentConfig config = new AgentConfig();
        config.setGuid(guid.toString());
        AgentMessage message = new AgentMessage();
        message.setAgentConfig(config);
        AgentResponseMessage response = new AgentResponseMessage();
        response.setResponseCode(200);
        response.setBody(message);
        // The body XML read back through readResponse must still hold the guid whole.
        String xml = MessageManager.readResponse(in(MessageManager.encodeAgentResponseMessage(response))).getContentText();
        assertTrue(xml.contains("<guid>" + guid + "</guid>"));

        // The same XML, zipped into a request body, must come back equal after unzipping.
        byte[] zipped = ZipUtil.zipBytes(xml.getBytes("UTF-8"));
        Map headers = new LinkedHashMap();
        headers.put("contentType", AgentControlMessage.CONTENT_TYPE_APPLICATION_ZIP);
        headers.put("contentLength", String.valueOf(zipped.length));
        String header = MessageManager.buildAgentRequestMessageHeader(AgentControlMessage.METHOD_POST_LOGS, headers);
        assertEquals(xml, MessageManager.readRequest(in(header.getBytes("UTF-8"), zipped)).getContentText());
    }

    @Test
    public void protocolErrors() throws Exception {
        // Each of the four inputs must fail: an HTTP status line, protocol version 2, a 4-byte
        // body with a length but no contentType, and a declared length of 9 with only 4 bytes
        // after the header.
        for (String bad : new String[] {"HTTP/1.1 200\r\n\r\n", "SERVERA 2 200\r\n\r\n", "SERVERA 1 200\r\ncontentLength: 4\r\n\r\nabcd",
                "SERVERA 1 200\r\ncontentLength: 9\r\ncontentType: text/xml\r\n\r\nabcd"}) {
            try {
                MessageManager.readResponse(in(bad.getBytes("UTF-8")));
                fail(bad);
            } catch (Exception expected) {
                // Catching Exception and then checking its type makes any other exception fail
                // this assertion instead of escaping the loop.
                assertTrue(expected instanceof MessageException);
            }
        }
    }
}
