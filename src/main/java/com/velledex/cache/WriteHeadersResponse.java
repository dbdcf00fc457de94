/*
 * Immutable result of writing HTTP response headers: bytes written, status, whether headers were
 * processed, the content-disposition filename, a no-store flag and a parsed content length.
 */
package com.velledex.cache;

/**
 * @note Encapsulates a result of writing a HTTP response
 *
 */
public class WriteHeadersResponse
{
    private final int _bytesWritten;
    private final int _statusCode;
    private final boolean _headersProcessed;
    private final boolean _haveContentLength;
    private final int _contentLength;
    private final String _contentDispositionFilename;
    private final boolean _noStore;

    public WriteHeadersResponse(final int bytesWritten, final int statusCode, final boolean headersProcessed,
                                final String contentLength, final String contentDispositionFilename,
                                final boolean noStore) {
        _bytesWritten = bytesWritten;
        _statusCode = statusCode;
        _headersProcessed = headersProcessed;
        // Parses "512" to length 512 with the flag set; null or text like "abc" leaves 0 with the
        // flag clear, and "-1" parses as -1.
        int value = 0;
        boolean isValid = false;
        if (contentLength != null) {
            try {
                value = Integer.parseInt(contentLength);
                isValid = true;
            } catch (final NumberFormatException e) {
                // invalid content length
            }
        }
        _haveContentLength = isValid;
        _contentLength = value;
        _contentDispositionFilename = contentDispositionFilename;
        _noStore = noStore;
    }

    public int getBytesWritten() {
        return _bytesWritten;
    }
    public String getContentDispositionFilename() {
        return _contentDispositionFilename;
    }
    /**
     * Returns 0 when no valid length was given, so check getHaveContentLength to tell this apart
     * from a real "0".
     */
    public int getContentLength() {
        return _contentLength;
    }
    public boolean getHaveContentLength() {
        return _haveContentLength;
    }
    public boolean getHeadersProcessed() {
        return _headersProcessed;
    }
    public int getStatusCode() {
        return _statusCode;
    }
    public boolean isNoStore() {
        return _noStore;
    }
}
