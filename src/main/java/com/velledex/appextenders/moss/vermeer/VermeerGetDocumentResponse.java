/*
 * Reads a get-document RPC reply whose body is an HTML metadata block ending in "</html>\n",
 * followed by the raw document bytes. Each lookup decodes only the first 32 KiB of the body and
 * runs an anchored regex over that window. One regex finds where the metadata ends, so the
 * remaining bytes can be streamed. The others pull the document name and named properties out of
 * <li> list lines, and missing data is reported as NotFoundException.
 */
package com.velledex.appextenders.moss.vermeer;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpMessage;
import com.velledex.web.http.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

public class VermeerGetDocumentResponse {

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(VermeerGetDocumentResponse.class.getName());
    
    /**
     * The reluctant DOTALL prefix makes the match end at the first "</html>\n" inside the searched
     * window.
     */
    private static final String RPCPACKET_END_INDICATOR = "(?si).*?</html>\n";
    private static final Pattern RPCPACKET_END_PATTERN = Pattern.compile(RPCPACKET_END_INDICATOR);

    /**
     * The greedy leading .* makes this take the last document_name line in the window, not the
     * first.
     */
    private static final String DOCUMENTNAME_REGEX = "(?si).*<li>document_name=([^\n]+)\n.*";
    private static final Pattern DOCUMENTNAME_PATTERN = Pattern.compile(DOCUMENTNAME_REGEX);

    private static final String VALUEFINDER_REGEX_START = "(?si).*<li>";
    /**
     * With the name vti_filesize, the text "<li>vti_filesize\n<li>IR|2048\n" matches and the group
     * is 2048. The name's item must be followed by another item, and the value is the text after
     * that item's first '|' up to the line end; the greedy leading .* picks the last such pair.
     */
    private static final String VALUEFINDER_REGEX_END = "[^<]*<li>[^\\|]+\\|([^\n]*)\n.*";

    private static final String ETAG_NAME = "vti_etag";
    private static final String LASTMODIFIED_NAME = "vti_timelastmodified";

    /**
     * Metadata must lie within this many bytes; anything later is never searched.
     */
    private static final int VERMEER_HEADER_LENGTH = 32 * 1024;

    private final HttpResponse _response;

    /**
     * The assertion checks for a body only when assertions are enabled; the lookups check for null
     * themselves.
     */
    public VermeerGetDocumentResponse(HttpResponse response) {
        _response = response;
        assert response.getBody() != null;
    }

    private String getTruncatedBodyString() throws UnsupportedEncodingException {
        assert _response.getBody() != null;
        // Only a prefix is decoded, capped at the body length so that short bodies are decoded
        // whole.
        return new String(_response.getBody(), 0, Math.min(VERMEER_HEADER_LENGTH, _response.getBody().length),
                HttpMessage.DEFAULT_CHARSET);
    }

    public ByteArrayInputStream getDocumentBinary() {
        try {
            if (_response.getBody() != null) {
                try {
                    Matcher matcher = RPCPACKET_END_PATTERN.matcher(getTruncatedBodyString());
                    if (matcher.lookingAt()) {
                        // The match end is a character offset in the decoded window and is used
                        // directly as the number of bytes to skip.
                        int headerEnd = matcher.end();
                        ByteArrayInputStream binaryResponse = new ByteArrayInputStream(_response.getBody());
                        binaryResponse.skip(headerEnd);
                        return binaryResponse;
                    }
                }
                catch (UnsupportedEncodingException e) {
                    assert false;
                }
            }

            throw new NotFoundException("Document not found in response to " + _response.getHeadersString());
        }
        catch (Throwable t) {
            // The catch also receives the NotFoundException thrown above; sneakyThrow rethrows it
            // unchanged even though this method declares no checked exceptions.
            throw sneakyThrow(t);
        }
    }

    public String getDocumentName() throws NotFoundException {
        try {
            if (_response.getBody() != null) {
                Matcher matcher = DOCUMENTNAME_PATTERN.matcher(getTruncatedBodyString());
                if (matcher.lookingAt()) {
                    // groupCount is 1 for this pattern, so this returns the captured name.
                    return matcher.group(matcher.groupCount());
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            assert false;
        }

        throw new NotFoundException("Unable to find document_name");
    }

    public String getETag() throws NotFoundException {
        return StringEscapeUtils.unescapeHtml4(getValue(ETAG_NAME));
    }

    public long getLastModified() throws NotFoundException, ParseException {
        return VermeerDate.getTimeFromVermeerDate(getValue(LASTMODIFIED_NAME));
    }

    public String getValue(String name) throws NotFoundException {
        if (_response.getBody() != null) {
            try {
                // The name is inserted unescaped after a (?si) prefix. It is therefore matched
                // case-insensitively, and any regex metacharacters in it take effect; an invalid
                // result is logged and reported as not found.
                String valueFinder = VALUEFINDER_REGEX_START + name + VALUEFINDER_REGEX_END;
                Pattern valuePattern = Pattern.compile(valueFinder);
                Matcher matcher = valuePattern.matcher(getTruncatedBodyString());
                if (matcher.lookingAt()) {
                    return matcher.group(matcher.groupCount());
                }            
            }
            catch (PatternSyntaxException e) {
                LOGGER.error("Error creating regex for " + name, e);
            }
            catch (UnsupportedEncodingException e) {
                assert false;
            }
        }

        throw new NotFoundException("Unable to find " + name);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast unchecked, so any Throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

}
