/*
 * Resolves a configured variable value through a named finder strategy. The constructor selects
 * the FinderName constant whose name equals the given string, and findValue forwards the inputs
 * plus the stored extender to it. The only strategy walks up from a URL toward the root. At each
 * level it posts a form-digest request to that level's _vti_bin/sites.asmx until one answers 200
 * with a body naming GetUpdatedFormDigest, and it returns that endpoint URL.
 */
package com.velledex.appextenders.moss;

import com.velledex.appextenders.AppExtender;
import com.velledex.nativelib.NativeException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.http.extended.HttpFileEx;
import com.velledex.web.net.UrlHelper;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.naming.ConfigurationException;

import org.apache.log4j.Logger;

public class VariableValueFinder
{
    final static Logger LOGGER = MoboLogger.INSTANCE.getLogger (VariableValueFinder.class.getName());

    public enum FinderName
    {
        /**
         * Selected by findVtiBinSitesUrl; it uses defaultValue, the credentials, timeout, extender
         * and flags, and ignores the request and response sources.
         */
        FIND_VTI_BIN_SITES_URL ("findVtiBinSitesUrl") {
            private final String VTI_BIN_SITES = "_vti_bin/sites.asmx";
            private final String GETUPDATEFORMDIGEST = "GetUpdatedFormDigest";

            public String findValue (String defaultValue, HttpRequest requestIn, HttpResponse respIn, String ntUser, String ntPassword, long timeout, AppExtender extender, int flags) throws NativeException, NotFoundException, TimeoutException, ConfigurationException
            {
                // see if we have a real url
                if (null != defaultValue) {
                    String result = null,
                           url = null,
                           parentUrl = null;

                    try {
                        // The search starts one level above defaultValue; if that cannot be parsed
                        // or has no parent, defaultValue itself is tried first.
                        parentUrl = UrlHelper.getNextParent (defaultValue);
                    }
                    catch (MalformedURLException e) {
                        LOGGER.info ("Unable to parse url: "+defaultValue);
                    }

                    if (null==parentUrl)
                        parentUrl = defaultValue;

                    // Each pass tries one candidate and then moves parentUrl up. The loop ends on
                    // success, when getNextParent returns null or fails to parse, or when a
                    // configuration error is thrown.
                    while (true) {
                        url = appendSitesUrl (parentUrl);

                        try {
                            // try this url, if it fails, then go up one in the tree and try that.
                            Map replacementValues = new HashMap();
                            // The template variable HREF_VTI_BIN_SITES receives the candidate
                            // endpoint URL.
                            replacementValues.put ("HREF_VTI_BIN_SITES", url);

                            // now try a request to get the form digest value
                            HttpRequest req =
                                extender.makeHttpRequest ("MossReq1\\POST_GetUpdatedFormDigest",
                                                        replacementValues,
                                                        flags);

                            // The request goes straight to the candidate URL with the template's
                            // headers and body, authenticated with the NT credentials.
                            HttpFileEx file = new HttpFileEx ("POST",
                                                              url,
                                                              req.getHeaders().toString(),
                                                              req.getBody());

                            file.setAuth (ntUser, ntPassword);
                            // A candidate is accepted only if it answers 200 with a non-null body
                            // containing GetUpdatedFormDigest; other statuses and null responses
                            // move the search up a level.
                            HttpResponse presp = file.request (timeout);
                            // see if we got into the right place...
                            if (null!=presp &&
                                presp.getStatusLine().getStatusCode() == 200 &&
                                null!=presp.getBody() &&
                                presp.getBodyString().contains (GETUPDATEFORMDIGEST)) {
                                // found it, so break out
                                result = url;
                                break;
                            }
                        }
                        catch (MalformedURLException e) {
                            // Parse failures for one candidate are logged, and the search
                            // continues with the parent.
                            LOGGER.info ("Unable to parse URL: "+url, e);
                        }
                        catch (ParseException e) {
                            LOGGER.info ("Unable to parse URL: "+url, e);
                        }
                        catch (com.velledex.javax.naming.ConfigurationException e) {
                            LOGGER.info ("Unable to parse URL: "+url, e);
                            // com.velledex.javax.naming.ConfigurationException is rethrown as
                            // the javax.naming one, which aborts the whole search.
                            throw new ConfigurationException ("Unable to parse URL: "+url+e.getMessage());
                        } finally {
                            try {
                                // The finally step also runs after a break or a throw, but by then
                                // the loop is being left, so the advanced parentUrl is not used.
                                parentUrl = UrlHelper.getNextParent (parentUrl);
                            } catch (MalformedURLException e) {
                                LOGGER.error ("Unable to parse URL: "+parentUrl, e);
                                // An unparseable parent ends the loop through the null check
                                // below.
                                parentUrl = null;
                            }
                        }

                        if (null==parentUrl)
                            break;
                    }

                    if (null != result)
                        return result;
                }

                // Reached when defaultValue is null or every level failed.
                throw new NotFoundException ("GetUpdatedFormDigest value not found (url="+defaultValue+")");
            }

            // Adds a slash only when missing, so both site and site/ give
            // site/_vti_bin/sites.asmx.
            private String appendSitesUrl (String base) {
                assert base != null;
                if (!base.endsWith("/"))
                    base += "/";
                return base+"_vti_bin/sites.asmx";
            }
        },

        ;

        private final String _name;
        FinderName (String name) { _name = name; }

        /**
         * Exact, case-sensitive comparison against the configured finder name.
         */
        public boolean matches (String name) { return _name.equals(name); }
        public String toString() { return _name; }

        public abstract String findValue (String defaultValue,
                                          HttpRequest reqSrc,
                                          HttpResponse respSrc,
                                          String ntUser,
                                          String ntPassword,
                                          long timeout,
                                          AppExtender extender,
                                          int flags)
            throws NativeException, NotFoundException, TimeoutException, ConfigurationException;
    }

    private final FinderName _finder;
    private final AppExtender _extender;
    /**
     * An unknown finder name fails at construction with ConfigurationException, so a constructed
     * finder always has a strategy.
     */
    public VariableValueFinder (String finderName, AppExtender extender) throws ConfigurationException
    {
        FinderName foundFinder = null;
        for (FinderName finder : FinderName.values()) {
            if (finder.matches(finderName)) {
                foundFinder = finder;
                break;
            }
        }
        if (null==foundFinder)
            throw new ConfigurationException ("Unsupported variable finder: "+finderName);

        _finder = foundFinder;
        _extender = extender;
    }

    public String findValue (String defaultValue,
                             HttpRequest reqSrc,
                             HttpResponse respSrc,
                             String ntUser,
                             String ntPassword,
                             long timeout,
                             int flags)
        throws NativeException, NotFoundException, TimeoutException, ConfigurationException
    {
        // Adds the extender captured at construction; NotFoundException reaches the caller when no
        // value is found.
        return _finder.findValue (defaultValue, reqSrc, respSrc, ntUser, ntPassword, timeout, _extender, flags);
    }
}
