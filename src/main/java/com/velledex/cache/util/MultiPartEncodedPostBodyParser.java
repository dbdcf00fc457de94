/*
 * Parses a multipart/form-data body into name/value pairs using commons-fileupload. The boundary
 * comes from the Content-Type header, and each part's header text is split into parameters by
 * ParameterParser. Parts with a filename are recorded by that filename, with their content
 * discarded; every other part's content becomes its value. Parsing stops quietly on a malformed
 * stream or read error, keeping the pairs gathered so far.
 */
package com.velledex.cache.util;

import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.MultipartStream.MalformedStreamException;
import org.apache.commons.fileupload.ParameterParser;

public class MultiPartEncodedPostBodyParser extends PostBodyParser
{
    private static String BOUNDARY = "boundary=";
    private static char PARAM_SEP = ';';
    private static String NAME_PARAM = "name";
    private static String FILENAME_PARAM = "filename";

    public MultiPartEncodedPostBodyParser(String rawRequest, String body) 
        throws IOException, ParseException
    {
        super();
        parse(rawRequest, body);
    }

    private byte[] getBoundary(HttpRequest request) throws ParseException
    {
        byte[] result = null;
        String contentType = request.getHeaders().getValue(HttpHeaderType.CONTENT_TYPE);
        // Takes everything after boundary= to the end of the header, e.g. multipart/form-data;
        // boundary=XyZ gives the bytes of XyZ; a header without boundary= gives a ParseException.
        int start = contentType.indexOf(BOUNDARY);
        if (start != -1)
        {
            start = start + BOUNDARY.length();
            result = contentType.substring(start).getBytes();
        }
        else
        {
            throw new ParseException("Unable to find content-type in headers: " + 
                    request.getHeaders().toString(), 0);
        }
        return result;
    }

    private void parse(String rawRequest, String body) 
        throws IOException, ParseException
    {
        HttpRequest request = new HttpRequest(rawRequest);
        request.setBody(body.getBytes());
        byte[] boundary = getBoundary(request);
        // The whole serialized request is streamed, and skipPreamble skips it up to the first
        // boundary; if none is found, no part is read.
        BufferedInputStream input = new BufferedInputStream(new ByteArrayInputStream(request.toString().getBytes()));
        MultipartStream multipartStream = new MultipartStream(input, boundary);
        boolean nextPart = multipartStream.skipPreamble();
        ParameterParser parser = new ParameterParser();
        // Lowercasing lets NAME or Filename parameters be found under name and filename.
        parser.setLowerCaseNames(true);
        while (nextPart)
        {
            try
            {
                String headers = multipartStream.readHeaders();
                Map contentDisposition = parser.parse(headers, PARAM_SEP);
                // parts without a name are keyed by their raw headers
                String name = (contentDisposition.get(NAME_PARAM) != null) ? 
                        (String) contentDisposition.get(NAME_PARAM) : headers;
                String value = null;
                // File parts are recorded by their filename, and their content is skipped over.
                if (contentDisposition.get(FILENAME_PARAM) != null)
                {
                    multipartStream.discardBodyData();
                    value = (String) contentDisposition.get(FILENAME_PARAM);
                }
                else
                {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    multipartStream.readBodyData(outputStream);
                    // Bytes are decoded with the platform default charset, the same one
                    // body.getBytes used.
                    value = new String(outputStream.toByteArray());
                }
                addNVPair(name, value);
                nextPart = multipartStream.readBoundary();
            }
            catch (MalformedStreamException e)
            {
                nextPart = false;
            }
            catch (IOException e)
            {
                nextPart = false;
            }
        }
    }
}
