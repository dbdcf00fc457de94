/*
 * Static helpers that pick parameters out of form-encoded Vermeer RPC request bodies and the ETag
 * out of a get-document reply. Method detection is a case-sensitive prefix test on the body. Each
 * extraction pattern ignores case and starts with a greedy .*, so it captures the last occurrence.
 * Request values are returned as they appear in the body unless a caller transcodes them, and each
 * helper reports absence with NotFoundException.
 */
package com.velledex.appextenders.moss.vermeer;

import com.velledex.common.config.StringTranscoder.Transcoding;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;

public class VermeerParser {

    /**
     * The value runs to the next '&', so a document_name that is the last parameter, with no '&'
     * after it, is not found.
     */
    private static final String WEBURL_FINDER = ".*document%5fname=([^&]*)&.*";
    private static final Pattern WEBURL_PATTERN = Pattern.compile(WEBURL_FINDER, Pattern.DOTALL | Pattern.MULTILINE
            | Pattern.CASE_INSENSITIVE);
    /**
     * Requires '&' on both sides, so service_name is not found when it is the first or last
     * parameter.
     */
    private static final String SERVICENAME_FINDER = ".*&service%5fname=([^&]*)&.*";
    private static final Pattern SERVICENAME_PATTERN = Pattern.compile(SERVICENAME_FINDER, Pattern.DOTALL
            | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    /**
     * The dot accepts any single separator after SW; for "vti_etag\n<li>SW|&quot;x&quot;\n" group
     * 1 is &quot;x&quot;, which the caller unescapes to "x" with its quotes.
     */
    private static final String ETAG_FINDER = ".*vti_etag\n<li>SW.([^\n]+)\n.*";
    private static final Pattern ETAG_PATTERN = Pattern.compile(ETAG_FINDER, Pattern.DOTALL | Pattern.MULTILINE
            | Pattern.CASE_INSENSITIVE);
    private static final String GETDOCUMENT_METHOD = "method=get+document";
    private static final String URLTOWEBURL_URL_FINDER = ".*&url=([^&]+)&.*";
    private static final Pattern URLTOWEBURL_URL_PATTERN = Pattern.compile(URLTOWEBURL_URL_FINDER, Pattern.DOTALL
            | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final String URLTOWEBURL_METHOD = "method=url+to+web+url";

    public static boolean isGetDocumentRequest(final HttpRequest request) {
        // Case-sensitive and anchored at the body start, unlike the extraction patterns.
        return request.getBodyString() != null && request.getBodyString().startsWith(GETDOCUMENT_METHOD);
    }

    public static String findGetDocumentRequestWebUrl(final HttpRequest request) throws NotFoundException {
        if (isGetDocumentRequest(request)) {
            Matcher webUrlMatcher = WEBURL_PATTERN.matcher(request.getBodyString());
            // matches needs the whole body to fit the pattern, which the .* on both sides allow.
            if (webUrlMatcher.matches()) {
                return webUrlMatcher.group(1);
            }
        }

        throw new NotFoundException("No document web url found");
    }

    public static String findGetDocumentRequestService(final HttpRequest request) throws NotFoundException {
        if (isGetDocumentRequest(request)) {
            Matcher serviceNameMatcher = SERVICENAME_PATTERN.matcher(request.getBodyString());
            if (serviceNameMatcher.matches()) {
                return serviceNameMatcher.group(1);
            }
        }

        throw new NotFoundException("No document web url found");
    }

    public static String findGetDocumentResponseEtags(final HttpRequest request, final HttpResponse response)
            throws NotFoundException {
        if (response.getBodyString() != null && isGetDocumentRequest(request)) {
            Matcher etagMatcher = ETAG_PATTERN.matcher(response.getBodyString());
            if (etagMatcher.lookingAt()) {
                return StringEscapeUtils.unescapeHtml4(etagMatcher.group(1));
            }
        }

        throw new NotFoundException("No ETags found");
    }

    public static String findGetDocumentRequestHref(final HttpRequest request) throws NotFoundException {
        // The service name comes before a slash and the document location. For service foo and
        // document docs%2fa.txt, the untranscoded form is foo/docs%2fa.txt. If either lookup
        // fails, its NotFoundException propagates.
        String documentLocation = "/" + Transcoding.URI_ARG_TO_ESCAPED_XML.transcode(findGetDocumentRequestWebUrl(request));
        String serviceName = Transcoding.URI_ARG_TO_ESCAPED_XML.transcode(findGetDocumentRequestService(request));
        return serviceName + documentLocation;
    }

    public static String findUrlToWebUrlRequestUrl(final HttpRequest response) throws NotFoundException {
        // The body must start with the url-to-web-url method and carry url= between two '&'
        // characters.
        if (response.getBodyString() != null && response.getBodyString().startsWith(URLTOWEBURL_METHOD)) {
            Matcher urlMatcher = URLTOWEBURL_URL_PATTERN.matcher(response.getBodyString());
            if (urlMatcher.matches()) {
                return urlMatcher.group(1);
            }
        }

        throw new NotFoundException("No urlToWebUrl url found");
    }

}
