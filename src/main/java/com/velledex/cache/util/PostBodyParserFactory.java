/*
 * Picks a PostBodyParser by the Content-Type of a raw request. The form-encoded type is tested
 * first, then multipart. A missing header, a null body or any other type gives a ParseException.
 */
package com.velledex.cache.util;

import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;

import java.io.IOException;
import java.text.ParseException;

public class PostBodyParserFactory
{
    private static final String FORM_ENCODED_CONTENT = 
        "application/x-www-form-urlencoded";

    private static final String MULTIPART_ENCODED_CONTENT =
        "multipart/form-data";

    public static PostBodyParser createParser(String rawRequest, byte[] body) 
        throws IOException, ParseException 
    {
        PostBodyParser result = null;
        HttpRequest request = new HttpRequest(rawRequest);
        String contentType = request.getHeaders().getHeaderLine(HttpHeaderType.CONTENT_TYPE);
        // The body is decoded with the platform default charset before parsing.
        if ((contentType != null) && (body != null))
        {
            // Substring tests, so e.g. multipart/form-data; boundary=x selects the multipart
            // parser.
            if (contentType.indexOf(FORM_ENCODED_CONTENT) != -1)
            {
                result = new FormEncodedPostBodyParser(rawRequest, new String(body));
            }
            else if (contentType.indexOf(MULTIPART_ENCODED_CONTENT) != -1)
            {
                result = new MultiPartEncodedPostBodyParser(rawRequest, new String(body));
            }
        }
        if (result == null)
        {
            // The error offset is -1 and the message shows the content type, which is null when
            // the header is absent.
            throw new ParseException("Unhandled content-type: " + contentType, 
                    -1);
        }
        return result;
    }
}
