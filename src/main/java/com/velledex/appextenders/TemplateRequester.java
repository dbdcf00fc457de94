package com.velledex.appextenders;

import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.CacheRequestInfo;
import com.velledex.common.database.cache.CacheRequestInfo.RequestInfo;
import com.velledex.common.manager.MoboMmcLogger;
import com.velledex.common.manager.MoboMmcLoggerFactory;
import com.velledex.nativelib.NativeException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpRequesterAPI.Flag;
import com.velledex.web.http.HttpRequesterAPI.HttpRequestCallback;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.http.extended.HttpFileEx;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * TemplateRequester provides the functions needed to load and send HTTP
 * requests from a device template.  A template is a zipped archive of files
 * containing HTTP requests: one per file.
 *
 * Requests are loaded from the template and sent to a server by the
 * sendAll method.
 */
public class TemplateRequester {
    /**
     * Each request is tried at most twice: the first attempt plus one retry. Only a
     * NativeException triggers the retry.
     */
    private static final int MAX_RETRIES = 1;
    protected static final Logger LOGGER =
        MoboLogger.INSTANCE.getLogger(TemplateRequester.class.getName());
    private static final MoboMmcLogger MMC =
        MoboMmcLoggerFactory.getLogger(TemplateRequester.class);

    //
    // These instance variables should be accessed only by this class and sub-classes.
    //
    protected URL _url;                              // URL for server
    /**
     * Keys are zip entry names. Because this is a TreeMap, sendAll sends requests in sorted name
     * order, not archive order. If two entries share a name, the later one replaces the earlier.
     */
    protected SortedMap _requests = new TreeMap();   // Template to HttpRequest map
    private final TemplateHelper _templateHelper;    // Template helper utility

    /**
     * Construct a Template from an supplied file.
     *
     * @param   filename The pathnames to open
     * @param   flags    Template helper options
     *
     * @throws  IOException The file could not be opened
     */
    public TemplateRequester(String filename, int flags)
            throws IOException, ParseException {
        //
        // Use the template helper to open the file
        // and iterate across it.
        //
        _templateHelper = new TemplateHelper(filename, flags);
        ZipInputStream zis = _templateHelper.getTemplateInputStream();

        ZipEntry entry;
        // Each HttpRequest is parsed from the stream at the current entry. closeEntry then skips
        // any bytes the parser left, so the next getNextEntry starts at a clean entry boundary.
        try {
        while ((entry = zis.getNextEntry()) != null) {
            LOGGER.debug("Opening template: " + entry.getName());
            HttpRequest request = new HttpRequest(zis);
            _requests.put(entry.getName(), request);
            // Variables are detected from the request's text form, so every template's variables
            // are registered before any send.
            detectVars(request);
            zis.closeEntry();
        }
        } finally {
            zis.close();
        }
    }

    /**
     * Alternate Helper function to detect variable names
     *
     * @param   request The request to process
     */
    protected void detectVars(HttpRequest request) {
        _templateHelper.detectVariables(request.toString());
    }


    /**
     * Test an object for equality with another based on their template
     * helpers.
     *
     * @param   o   The other object to compare with
     *
     * @return  true iff the objects are of the same type and their template
     *          helpers are equal
     */
    public boolean equals(Object o) {
        //
        // Handle inequality by type.
        //
        if (!(o instanceof TemplateRequester)) {
            return false;
        }
        // Only the template helpers are compared; the loaded requests play no part in equality.
        return _templateHelper.equals(((TemplateRequester) o)._templateHelper);
    }

    /**
     * Get the template variables.
     *
     * @return  The variables
     */
    protected Map getVariables() {
        return _templateHelper.getVariables();
    }


    /**
     * Test whether the variables have been initialized.
     *
     * @return  True iff the variable list has been initialized
     */
    protected boolean isVarsInitialized() {
        return _templateHelper.isVariablesInitialized();
    }

    /**
     * Provides a hook for processing prior to the request being sent.
     * This method may be extended by subclasses.
     *
     * @param   username    Username for logging
     * @param   moco        The moco
     * @param   request     Request about to be sent
     *
     * @return  True to send, false to skip
     */
    protected boolean onBeforeSend(String username, String moco,
            HttpRequest request) {
        LOGGER.debug("beforeSend: request=" + request.getRequestLine());
        return true;
    }

    /**
     * Provides a hook for completion behaviors.
     * This method may be extended by subclasses.
     *
     * @param   url         URL of server
     * @param   username    Username for logging
     * @param   moco        The moco
     * @param   seconds     Timeout for requests
     * @param   rval        Return value from sendAll
     */
    protected void onSendAllComplete(URL url, String username, String moco,
            long seconds, boolean rval) {
        LOGGER.debug("sendAll complete: rval=" + rval);
    }

    /**
     * Provides a hook for processing the response.
     * This method may be extended by subclasses.
     *
     * @param   request The request to process
     * @param   response The response from the server
     * @param   acct    Request account.
     */
    protected void processResponse(HttpRequest request, HttpResponse response,
            Account acct) {
        //
        // If debug level then log the response message.
        //
        if (LOGGER.isDebugEnabled()) {
            // Body length is guarded because getBody may return null.
            LOGGER.debug("Template request: status=" +
                    response.getStatusLine().getStatusCode()
                    + " bodyLen=" + (response.getBody() == null ?
                    "null" : Integer.toString(response.getBody().length))
                    + " req=" + request.getRequestLine()
                    + " reqAcct=" + acct);
        }
    }

    /**
     * Resets the template variables.
     */
    protected void resetVars() {
        _templateHelper.resetVariables();
    }

    /**
     * Send all of the requests in this template to a server.
     *
     * @param   url         URL of server
     * @param   username    Username for logging
     * @param   moco        The moco
     * @param   seconds     Timeout for requests
     * @param   config      App configuration object.
     *
	 * @return  If all requests were sent successfully.
     */
    public boolean sendAll(URL url, String username, String moco,
            long seconds, AppConfig config)
            throws TimeoutException {
        // Starts true and only ever goes false. A failing request does not stop the loop, and an
        // empty template returns true.
        boolean rval = true;
        try {
            // Stored before sending so subclass hooks can see the server URL in use.
            _url = url;

            //
            // Get iterator of template requests.
            //
            Iterator i = _requests.entrySet().iterator();
            while (i.hasNext()) {
                //
                // Loop across the requests
                //
                Map.Entry entry = (Map.Entry) i.next();
                HttpRequest request = (HttpRequest) entry.getValue();
                HttpResponse response = new HttpResponse();

                try {
                    //
                    // If values should be supplied.
                    //
                    request = setRequestVars(request);

                    //
                    // Notify about to send.  If allowed to send then get
                    // the response.  Otherwise continue the request
                    // sending loop.
                    //
                    if (!onBeforeSend(username, moco, request)) {
                        LOGGER.info("Skipping request: " +
                                request.getRequestLine());
                        // A skipped request leaves rval unchanged.
                        continue;
                    }

                    LOGGER.debug("Sending request: file=" + (String) entry.getKey() + " req=" + request.getRequestLine());

                    int numRetries = 0;
                    // A one-element array lets the anonymous callback hand the account back, since
                    // it can only capture final locals. It is declared outside the retry loop, so
                    // an account found on the first attempt survives a retry.
                    final Account[] acct = new Account[] { null };
                    while (true) {
                        //
                        // Send request and process response.
                        //
                        try {
                            // The request-line URI is resolved against the server URL. A relative
                            // path like "/a/b" keeps the server's host; an absolute URI in the
                            // template replaces it.
                            URL requestUrl = new URL(url,
                                    request.getRequestLine().getUri());
                            HttpFileEx requestFile =
                                    new HttpFileEx(request.getRequestLine().
                                        getMethod(), requestUrl.toString(),
                                        request);
                            requestFile.setCallback(new HttpRequestCallback() {
                                //
                                // Look up the account of the sent request by its handle.
                                //
                                public void onRequestSent (Map results) {
                                    // Only the first account found is kept; later callbacks do not
                                    // overwrite it.
                                    if (results != null && acct[0] == null) {
                                        String handle = (String) results.get("REQUEST_HANDLE_VALUE");
                                        if (handle != null) {
                                            // Long.decode accepts decimal, "0x"/"#" hex and
                                            // leading-zero octal, e.g. "0x1F" gives 31.
                                            long handleLong = Long.decode(handle).longValue();
                                            try {
                                                // If the handle has no cache record, the exception
                                                // is swallowed and the account stays null.
                                                RequestInfo info = CacheRequestInfo.INSTANCE.get(handleLong);
                                                acct[0] = info.getAcct();
                                            } catch (NotFoundException nfe) {
                                                // we can't find the record with the key handle
                                            }
                                        }
                                    }
                                }
                            });
                            // config and its sync settings must be non-null here.
                            if (config.getSync().isAutoHttpDecode()) {
                                LOGGER.debug("Setting flag Flag.HTTP_DECODING");
                                response = requestFile.request(seconds, Flag.HTTP_DECODING);
                            } else {
                                LOGGER.debug("Not setting flag Flag.HTTP_DECODING");
                                response = requestFile.request(seconds);
                            }
                            // acct[0] may be null if the callback never ran, gave no handle, or
                            // the record was missing.
                            processResponse(request, response, acct[0]);
                            break;
                        } catch (NativeException error) {
                            // The first failure sees 0 < 1 and retries. The second sees 1 < 1 and
                            // rethrows to the per-request catch below, which marks rval false.
                            if (numRetries++ < MAX_RETRIES) {
                                LOGGER.error("Request failed, retrying: " + request.getRequestLine());
                            } else {
                                throw error;
                            }
                        }
                    }
                } catch (NativeException error) {
                    // Every catch here is per request, so the remaining requests are still sent.
                    // TimeoutException is not caught: it ends the loop, and the finally hook sees
                    // rval reflecting only earlier requests.
                    LOGGER.error("Request failed: " +
                        request.getRequestLine() + " detail=" +
                        error.getMessage());
                    rval = false;
                } catch (ParseException error) {
                    LOGGER.error("Parse error: req=" + request.getRequestLine()
                            + " pos=" + error.getErrorOffset() + " detail=" +
                            error.getMessage());
                    rval = false;
                } catch (MalformedURLException error) {
                    LOGGER.error("Parse URL error: req=" + 
                                 request.getRequestLine() + " detail=" +
                                 error.getMessage());
                    rval = false;
                } catch (IOException error) {
                    LOGGER.error("Parse error: req=" +
                                 request.getRequestLine() + " detail=" +
                                 error.getMessage());
                    rval = false;
                }
            }
        } finally {
            //
            // Call completion hook before exiting.
            //
            onSendAllComplete(url, username, moco, seconds, rval);
        }

        //
        // Return if all were completed successfully.
        //
        return rval;
    }

    /**
     * Set the request variables.
     *
     * @param   requestReq template request
     *
     * @return  The new request object with variables replaced.
     *
     * @throw   ParseException The request could not be parsed.
     * @throw   IOException    The request could not be read.
     */
    protected HttpRequest setRequestVars(HttpRequest requestReq)
            throws IOException, ParseException {
        //
        // Call template helper to replace the variables.
        //
        return _templateHelper.replaceVariables(requestReq);
    }

    /**
     * Provide the template filename.
     *
     * @return  Template filename
     */
    public String toString() {
        // Returns the template filename, as used in log messages.
        return _templateHelper.getFilename();
    }
}
