/*
 * Copies an HttpResponse for serving from cache, turning a 200 into 304 with the matching standard
 * reason phrase; any other status code and its reason phrase are kept. Headers go to the parent
 * constructor in string form, and the body is passed through.
 */
package com.velledex.cache.util;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpResponse;

import java.text.ParseException;

import org.apache.http.HttpStatus;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.log4j.Logger;

public class MoboCachedHttpResponse extends HttpResponse
{
    private static final long serialVersionUID = 3427077353144319334L;

    public MoboCachedHttpResponse(HttpResponse response) throws ParseException
    {
        // Both helpers test the same 200 condition, so the status code and reason phrase always
        // agree.
        super(processStatusCode(response), 
                processReasonPhrase(response), 
                response.getHeaders().toString(), 
                response.getBody());
    }

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(
            MoboCachedHttpResponse.class.getName());

    /**
     * Looked up once from the HttpClient English catalog for 304, which is Not Modified; that
     * catalog ignores the null locale.
     */
    private static final String REASON_PHRASE = 
        EnglishReasonPhraseCatalog.INSTANCE.getReason(304, null);

    private static String processReasonPhrase(HttpResponse response)
    {
        String result;
        boolean updateResponse = updateResponse(response);
        if (updateResponse)
        {
            LOGGER.debug("Updating reason phrase from=" + 
                    response.getStatusLine().getReasonPhrase() + " to=" + REASON_PHRASE);
        }
        result = (updateResponse) ? REASON_PHRASE : response.getStatusLine().getReasonPhrase();
        return result;
    }

    private static int processStatusCode(HttpResponse response)
    {
        // Example: 200 becomes 304, while 404 stays 404 because updateResponse is false.
        int result = 304;
        boolean updateResponse = updateResponse(response);
        if (updateResponse)
        {
            LOGGER.debug("Updating status code from=" + 
                    response.getStatusLine().getStatusCode() + " to=304");
        }
        result = (updateResponse) ? result : response.getStatusLine().getStatusCode();
        return result;
    }

    private static boolean updateResponse(HttpResponse response)
    {
        return (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
    }
}
