/*
 * Builds an HTTP response whose body is only the document bytes inside a Vermeer get-document
 * reply, dropping the HTML metadata block that comes before them. One constructor copies the
 * status and headers from a separate header response and tags them with the request method and
 * URL. The other builds a 200 OK response with headers read from the metadata block. Both then
 * apply caller-supplied headers and finally capture the body stream. The body stream is shared, so
 * getBody and getBodyStream each rewind it to the document start before use.
 */
package com.velledex.appextenders.moss.vermeer;

import com.velledex.utilities.MimeType;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpDate;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.impl.EnglishReasonPhraseCatalog;

public class ConvertedGetDocumentResponse extends HttpResponse {

    private static final long serialVersionUID = 4431295159552984775L;
    /**
     * Sent on built responses so a client's copy is private and already stale, forcing
     * revalidation on each use.
     */
    private static final String CACHE_CONTROL_VALUE = "private,max-age=0";

    /**
     * Positioned at the first document byte and marked there; construction either sets it or
     * throws.
     */
    private ByteArrayInputStream _byteStream = null;

    public ConvertedGetDocumentResponse(String requestUrl, HttpResponse headerResponse,
            HttpResponse getDocumentResponse, List<Map.Entry<String, String>> additionalHeaders) {
        setStatusLine(headerResponse.getStatusLine());
        _headers = headerResponse.getHeaders();
        _headers.setValue(HttpHeaderType.MOBO_REQUEST_METHOD, "GET");
        _headers.setValue(HttpHeaderType.MOBO_REQUEST_URL, requestUrl);
        // Runs after the MOBO headers are set, so caller-supplied headers are applied last.
        addAdditionalHeaders(additionalHeaders);
        setBodyFromVermeerResponse(new VermeerGetDocumentResponse(getDocumentResponse));
    }

    public ConvertedGetDocumentResponse(VermeerGetDocumentResponse getDocumentResponse,
            List<Map.Entry<String, String>> additionalHeaders) {
        setStatusLine("HTTP/1.1", HttpURLConnection.HTTP_OK, EnglishReasonPhraseCatalog.INSTANCE
                .getReason(HttpURLConnection.HTTP_OK, null));
        _headers.addValue(HttpHeaderType.CACHE_CONTROL, CACHE_CONTROL_VALUE);

        // Each header is set in its own try block, so a missing or unparsable metadata value drops
        // only that header and the response is still built.
        try {
            _headers.addValue(HttpHeaderType.CONTENT_TYPE, MimeType.getMimeType(getDocumentResponse.getDocumentName()));
        }
        catch (Exception e) {
            System.out.println("Unable to set " + HttpHeaderType.CONTENT_TYPE);
        }

        try {
            // The length comes from the vti_filesize metadata value, not from counting the
            // extracted bytes.
            _headers.addValue(HttpHeaderType.CONTENT_LENGTH, getDocumentResponse.getValue("vti_filesize"));
        }
        catch (Exception e) {
            System.err.println("Unable to set " + HttpHeaderType.CONTENT_LENGTH);
        }

        try {
            _headers.addValue(HttpHeaderType.ETAG, getDocumentResponse.getETag());
        }
        catch (Exception e) {
            System.err.println("Unable to set " + HttpHeaderType.ETAG);
        }

        try {
            // The metadata timestamp is parsed to epoch milliseconds by VermeerGetDocumentResponse
            // and reformatted as an HTTP date.
            _headers.addValue(HttpHeaderType.LAST_MODIFIED,
                    HttpDate.getTimeString(getDocumentResponse.getLastModified()));
        }
        catch (Exception e) {
            System.err.println("Unable to set " + HttpHeaderType.LAST_MODIFIED);
        }

        addAdditionalHeaders(additionalHeaders);
        // getDocumentBinary throws NotFoundException, although it does not declare it, when no end
        // marker is found, so construction fails at this point.
        setBodyFromVermeerResponse(getDocumentResponse);
    }

    public ConvertedGetDocumentResponse(HttpResponse getDocumentResponse,
            List<Map.Entry<String, String>> additionalHeaders) {
        this(new VermeerGetDocumentResponse(getDocumentResponse), additionalHeaders);
    }

    private void addAdditionalHeaders(List<Map.Entry<String, String>> additionalHeaders) {
        if (additionalHeaders != null) {
            for (Map.Entry<String, String> header : additionalHeaders) {
                _headers.setValue(header.getKey(), header.getValue());
            }
        }
    }

    private void setBodyFromVermeerResponse(VermeerGetDocumentResponse getDocumentResponse) {
        _byteStream = getDocumentResponse.getDocumentBinary();
        assert _byteStream.markSupported();
        // ByteArrayInputStream ignores the read limit and marks the current position, which is
        // just past the metadata block, so reset rewinds to the document start rather than to byte
        // 0.
        _byteStream.mark(0);
    }

    @Override
    public byte[] getBody() {
        if (_byteStream != null) {
            // Rewinding first lets getBody be called repeatedly, and also after a getBodyStream
            // consumer has read from the same stream.
            _byteStream.reset();
            byte[] bodyBytes = null;

            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            try {
                IOUtils.copy(_byteStream, byteStream);
                bodyBytes = byteStream.toByteArray();
            }
            catch (IOException e) {
                System.err.println("Error reading byte array" + e.getMessage());
                e.printStackTrace();
            }
            finally {
                try {
                    byteStream.close();
                }
                catch (IOException e) {
                    System.err.println("Error closing byte stream" + e.getMessage());
                    e.printStackTrace();
                }
            }
            // Null if copying failed.
            return bodyBytes;
        }
        else {
            return null;
        }
    }

    @Override
    public InputStream getBodyStream() throws NotFoundException {
        if (_byteStream != null) {
            // The same stream instance is returned each time, so a later getBody or getBodyStream
            // call moves the position of any reader already using it.
            _byteStream.reset();
            return _byteStream;
        }
        else {
            throw new NotFoundException("No response body");
        }
    }

}
