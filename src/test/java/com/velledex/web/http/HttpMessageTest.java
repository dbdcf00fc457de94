/*
 * Checks the HTTP message classes in two ways that must agree. In the first, pieces of wire text
 * are fed one after another to addIncrementalData, which keeps its parse progress in one shared
 * IncrementalWorkVars and returns true only when the message is complete. In the second, whole
 * streams are passed to the HttpRequest or HttpResponse constructors. Every incremental call gets
 * the READ_ALL handler and a stream built by in(). Further cases cover header-name case, request
 * URI escaping, bodies from a stream that gives a few bytes per read, and HTTP date parsing under
 * a German default locale.
 */
package com.velledex.web.http;

import static org.junit.Assert.*;

import com.velledex.web.http.HttpHeaders.HttpHeaderType;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.junit.Test;

public class HttpMessageTest {
    static final Logger LOG = Logger.getLogger(HttpMessageTest.class);
    /** Reads every non-chunked body byte itself, as the proxy's default handler asks. */
    static final IncrementalBodyHandlerAPI READ_ALL = new IncrementalBodyHandlerAPI() {
        public boolean beforeReadBodyNotChunked(IncrementalWorkVars vars) {return true;}
        public boolean beforeWriteBody(IncrementalWorkVars vars) {return true;}
        // Throws if it is ever called, so any test whose parse hands non-chunked body reading to
        // this handler, instead of reading the bytes itself, fails.
        public int readBodyNotChunked(InputStream in, Logger log) {throw new AssertionError();}
    };

    static InputStream in(String s) {return new ByteArrayInputStream(s.getBytes(HttpHeaders.DEFAULT_CHARSET));}

    @Test
    public void chunkedRequestArrivingInPiecesIsJoinedAndWrittenBack() throws Exception {
        String head = "POST /form?a=1 HTTP/1.1\r\nHost: site.test\r\nTransfer-Encoding: chunked\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\n";
        // head is 113 characters long. The first piece below therefore stops right before the CR
        // that ends the Host line, and the second piece ends with "6\r", which splits the CRLF
        // after the second chunk's size line.
        String wire = head + "5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n";
        HttpRequest req = new HttpRequest();
        IncrementalWorkVars vars = new IncrementalWorkVars();
        // cut inside a header line and inside the second chunk
        assertFalse(req.addIncrementalData(in(wire.substring(0, 40)), vars, LOG, READ_ALL));
        assertFalse(req.addIncrementalData(in(wire.substring(40, head.length() + 12)), vars, LOG, READ_ALL));
        // Only the piece carrying the zero-size last chunk and its closing CRLF completes the
        // message; both earlier calls must return false.
        assertTrue(req.addIncrementalData(in(wire.substring(head.length() + 12)), vars, LOG, READ_ALL));

        // The 5 and 6 bytes of chunk data are joined in order.
        assertEquals("hello world", new String(req.getBody(), "UTF-8"));
        assertEquals("POST", req.getRequestLine().getMethod());
        assertEquals("/form?a=1", req.getRequestLine().getUri());
        // Once joined, the body is expected to be sized instead of chunked: Transfer-Encoding is
        // gone, and Content-Length: 11 follows the kept headers, which stay in their first order.
        assertNull(req.getHeaders().getValue(HttpHeaderType.TRANSFER_ENCODING));
        assertEquals("POST /form?a=1 HTTP/1.1\r\nHost: site.test\r\nContent-Type: text/plain; charset=UTF-8\r\n"
                + "Content-Length: 11\r\n\r\n", req.getHeadersString());
        // The charset is taken from the Content-Type parameter.
        assertEquals(Charset.forName("UTF-8"), HttpMessage.getCharset(req.getHeaders()));
    }

    @Test
    public void sizedResponseIsParsedIncrementallyAndFromStream() throws Exception {
        // The charset value is quoted, and the two cookie lines spell their name in different
        // case.
        String head = "HTTP/1.1 200 OK\r\nContent-Type: text/html;charset=\"UTF-8\"\r\nContent-Length: 4\r\n"
                + "Set-Cookie: a=1\r\nset-cookie: b=2\r\n\r\n";
        HttpResponse inc = new HttpResponse();
        IncrementalWorkVars vars = new IncrementalWorkVars();
        // head plus 2 of the 4 declared body bytes is not enough; the "dy" call reaches
        // Content-Length and completes the message.
        assertFalse(inc.addIncrementalData(in(head + "bo"), vars, LOG, null, READ_ALL, null));
        assertTrue(inc.addIncrementalData(in("dy"), vars, LOG, null, READ_ALL, null));
        assertEquals("body", new String(inc.getBody(), "UTF-8"));

        // The stream constructor reads the same bytes in one go, and the checks below expect the
        // same result.
        HttpResponse resp = new HttpResponse(in(head + "body"));
        assertEquals(200, resp.getStatusLine().getStatusCode());
        assertEquals("body", resp.getBodyString());
        // The lookup in capitals finds both cookie lines.
        assertEquals(2, resp.getHeaders().getValues("SET-COOKIE").size());
        assertEquals(Charset.forName("UTF-8"), HttpMessage.getCharset(resp.getHeaders()));
        // Header text is written back in the first spelling of each name, so the lower-case cookie
        // line comes out as Set-Cookie.
        assertEquals(head.replace("set-cookie", "Set-Cookie"), resp.getHeadersString());
        // toString is the header text followed by the body.
        assertEquals(resp.getHeadersString() + "body", resp.toString());
    }

    /** CR/LF that begin a chunk's data are body bytes, only the CRLF after the data is skipped. */
    @Test
    public void chunkDataBeginningWithNewlineIsKept() throws Exception {
        // The chunks are 6, 7 and 2 bytes: "<html>", then LF plus "<body>", then CRLF. The status
        // and header lines take 47 characters, so the cut at 60 falls after "7\r". The second
        // piece then starts with two LFs: the first ends the size line and the second is chunk
        // data.
        String wire = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "6\r\n<html>\r\n7\r\n\n<body>\r\n2\r\n\r\n\r\n0\r\n\r\n";
        HttpResponse resp = new HttpResponse();
        IncrementalWorkVars vars = new IncrementalWorkVars();
        assertFalse(resp.addIncrementalData(in(wire.substring(0, 60)), vars, LOG, null, READ_ALL, null));
        assertTrue(resp.addIncrementalData(in(wire.substring(60)), vars, LOG, null, READ_ALL, null));
        // That is 15 bytes, with the leading LF and the CRLF data both kept.
        assertEquals("<html>\n<body>\r\n", new String(resp.getBody(), "UTF-8"));
    }

    @Test
    public void noContentAndBadLines() throws Exception {
        // 204 has no body even when bytes follow
        HttpResponse empty = new HttpResponse(in("HTTP/1.1 204 No Content\r\nDate: x\r\n\r\nleftover"));
        assertNull(empty.getBodyString());
        try {
            // A header line without a colon is refused with ParseException.
            new HttpResponse(in("HTTP/1.1 200 OK\r\nno colon here\r\n\r\n"));
            fail();
        } catch (ParseException expected) {
        }
        try {
            // A request line that is one word, with no URI or version, is refused too.
            new HttpRequest(in("GARBAGE\r\n\r\n"));
            fail();
        } catch (ParseException expected) {
        }
    }

    /** The rules the cache lookup key rests on: names match without case, prefixes drop whole families. */
    @Test
    public void headerNamesMatchWithoutCase() throws Exception {
        HttpHeaders h = new HttpHeaders("Accept: */*\r\nAccept-Language: de\r\nUA-CPU: x\r\nCookie: c=1\r\n");
        // The clone must not share state with h: after the removals on h, the clone still has its
        // four headers.
        HttpHeaders copy = h.clone();
        // With the flag true, lower-case "cookie" leaves "Cookie" in place; with false, it is
        // removed. The test therefore takes true to compare names with case and false to compare
        // them without.
        h.remove("cookie", true);
        assertEquals("c=1", h.getValue(HttpHeaderType.COOKIE));
        h.remove("cookie", false);
        // The prefix "accept" without case drops both Accept and Accept-Language, while "ua-" with
        // case keeps UA-CPU.
        h.removeStartsWith("accept", false);
        h.removeStartsWith("ua-", true);
        assertEquals("UA-CPU: x\r\n", h.toString());
        assertEquals(4, copy.getHeadersMap().size());
    }

    @Test
    public void requestPathWithSpaceKeepsItsEscapesAndEncodesUtf8() throws Exception {
        HttpRequest.HttpRequestLine line = new HttpRequest.HttpRequestLine("GET /my docs/caf\u00e9%2B.html HTTP/1.1");
        // The space becomes %20 and é becomes its two UTF-8 bytes in lower-case hex. The %2B
        // already present is kept as it is, not escaped again.
        assertEquals("/my%20docs/caf%c3%a9%2B.html", line.getUri());
    }

    @Test
    public void chunkedBodyIsGivenAsStringAndInToString() throws Exception {
        String wire = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n";
        HttpResponse resp = new HttpResponse();
        // A whole chunked response given in one call completes the message at once.
        assertTrue(resp.addIncrementalData(in(wire), new IncrementalWorkVars(), LOG, null, READ_ALL, null));
        assertEquals("hello", resp.getBodyString());
        // The joined chunk data must follow the blank line that ends the headers; toString is
        // passed as the message so that a failure shows the text.
        assertTrue(resp.toString(), resp.toString().endsWith("\r\nhello"));
    }

    @Test
    public void sizedBodyIsReadWholeFromAStreamGivingItInPieces() throws Exception {
        // Returns at most 2 bytes per read, so setBody must keep reading: the 6 bytes take three
        // reads.
        InputStream trickle = new FilterInputStream(in("abcdef")) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 2));
            }
        };
        HttpResponse resp = new HttpResponse();
        resp.setBody(trickle, 6);
        // ISO-8859-1 maps each byte to one character, so this check compares byte for byte.
        assertEquals("abcdef", new String(resp.getBody(), "ISO-8859-1"));
    }

    @Test
    public void httpDatesAreEnglishOnAGermanDevice() throws Exception {
        Locale saved = Locale.getDefault();
        // The default locale is set for the whole JVM, which is why the finally block below
        // restores it.
        Locale.setDefault(Locale.GERMANY);
        // a thread of its own, whose date formatter is made under the German default
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            // 784111777000 is that instant in milliseconds since the epoch. English day and month
            // names must parse even though the thread was started under the German default.
            assertEquals(784111777000L, (long) thread
                    .submit(() -> HttpDate.getTimeFromHttpDate("Sun, 6 Nov 1994 08:49:37 GMT")).get());
        } finally {
            // shutdown lets the pool thread end, and the locale is put back even when the
            // assertion fails.
            thread.shutdown();
            Locale.setDefault(saved);
        }
    }
}
