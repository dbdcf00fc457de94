/*
 * Checks that MoboMmcLoggerImpl holds events logged while no LocalManagerServer is installed and
 * hands them to the server, ahead of newer events, once one is set. The test logs with a null
 * server, installs a MockManagerServer that records each logMoboEvent call, logs again and expects
 * the queued event first. noServer clears the server after each test so the mock does not leak
 * into others.
 */
package com.velledex.common.manager;

import static org.junit.Assert.*;

import com.velledex.manager.servers.LocalManagerServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class MoboMmcLoggerImplTest {
    @After
    public void noServer() {
        LocalManagerServer.initInstance(null);
    }

    @Test
    public void eventsWaitForTheManagerServerThenArriveInOrder() {
        final List<MoboLoggingEvent> got = new ArrayList<MoboLoggingEvent>();
        MoboMmcLogger logger = new MoboMmcLoggerImpl("n", new MoboMmcLoggerRouterImpl());
        LocalManagerServer.initInstance(null);
        logger.log("queued", new IllegalStateException("x"));
        LocalManagerServer.initInstance(new MockManagerServer() {
            @Override
            public void logMoboEvent(MoboLoggingEvent e) {
                got.add(e);
            }
        });
        // By the time this call returns, both the queued and the new event have reached the mock.
        logger.log("direct");
        assertEquals(2, got.size());
        MoboLoggingEvent queued = got.get(0);
        assertEquals("queued", queued.getMessage());
        assertEquals("n", queued.getLoggerName());
        // log with a throwable is expected to record level 20000.
        assertEquals(20000, queued.getLogLevel());
        assertEquals(IllegalStateException.class.getName(), queued.getExceptionClassName());
        // The stack trace is text from the exception created in this test method, so it names the
        // method.
        assertTrue(queued.getStackTrace().contains("eventsWaitForTheManagerServerThenArriveInOrder"));
        assertEquals("direct", got.get(1).getMessage());
        // Without a throwable the stack trace is an empty string, not null.
        assertEquals("", got.get(1).getStackTrace());
    }
}
