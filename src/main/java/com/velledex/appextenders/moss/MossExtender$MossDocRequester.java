/*
 * Fires a SharePoint document link in one of two ways. Links whose onclick opens Office documents
 * replay a request template; other links get a plain HTTP download. doFire chooses the path.
 * sendTemplates fills URL variables from the href and hands off to the inherited sendAll, whose
 * per-request hooks onBeforeSend and processResponse run here. processResponse records the
 * document's HEAD response and ETag, turns the _vti_inf.html and url-to-web-url replies into
 * variables, and caches a GetDocument reply as a synthesized GET so the template's own document
 * GET is dropped. While templates run, the ETag and web file URL sit in MossDocResponseTracker;
 * onSendAllComplete removes them.
 */
package com.velledex.appextenders.moss;

import com.velledex.appextenders.Fireable;
import com.velledex.appextenders.TemplateHelper;
import com.velledex.appextenders.TemplateRequester;
import com.velledex.appextenders.moss.vermeer.ConvertedGetDocumentResponse;
import com.velledex.appextenders.moss.vermeer.VermeerParser;
import com.velledex.common.cache.authentication.AccountManagerLookup;
import com.velledex.common.config.AppConfig;
import com.velledex.common.crawl.CrawlPlan;
import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.crawl.DirectedCrawlRequest;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.cache.CacheDir;
import com.velledex.common.database.cache.CacheLookupKey;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.nativelib.NativeException;
import com.velledex.utilities.FileAssociations;
import com.velledex.utilities.OfficeHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.dom.DomHelper;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.http.extended.HttpFileEx;
import com.velledex.web.net.UrlHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Per-fire state lives in the non-final fields below. sendTemplates resets it at the start of each
 * call, so the same requester can be fired for another link later.
 */
class MossExtender$MossDocRequester extends TemplateRequester implements Fireable {
    private static final String ACCEPT_ENCODING_VAR = "ACCEPT_ENCODING";
    private static final String GZIP_DEFLATE = "gzip, deflate";
    private static final String IDENTITY_ENCODING = "identity";
    // onclick="SharePoint.OpenDocuments (this.href, 2,false,false);return false;"
    private static final String ONCLICK_VERMEER = ".*SharePoint\\.Open(?:XML)?Documents.*";
    /**
     * makeCrawlRequest writes this into synthesized crawl actions so that they pass the onclick
     * test in isVermeer.
     */
    public static final String ONCLICK_VERMEER_PLACEHOLDER = "SharePoint.OpenDocuments";
    public static final String FORMENCODING_CHARSET = "UTF-8";
    /**
     * Body marker that tells processResponse a request was the url-to-web-url call.
     */
    private static final String REQBODY_URL2WEBURL = "method=url+to+web+url";
    /**
     * Request-line marker for the _vti_inf.html request, whose reply carries the two script URL
     * lines parsed in processResponse.
     */
    private static final String REQLINE_FPCONFIG = "GET /_vti_inf.html";

    private final Account _acct;
    /**
     * Encoded fileUrl from the url-to-web-url reply. It is set only when that request was for the
     * fired document, and together with _eTags it forms the tracker key.
     */
    private String _webUrlFile = null;
    /**
     * The HREF_URL_ENCODED1 value, kept so processResponse can recognise this document's
     * url-to-web-url request among others.
     */
    private String _hrefUrlEncoded1 = null;
    private final Preferences _prefs;
    /**
     * ETag header value from the HEAD response for _href.
     */
    private String _eTags = null;
    /**
     * Document URI as HttpRequest renders it. Later request lines are compared against it by plain
     * string equality.
     */
    private String _href = null;
    private String _urlString = null;
    /**
     * Cleared once a GET response has been synthesized from the GetDocument reply; onBeforeSend
     * then drops the template's own document GET.
     */
    private boolean _needHttpGetDocument = true;
    /**
     * HEAD response for the document, used as the header source when the GetDocument reply is
     * turned into a GET response.
     */
    private HttpResponse _httpHeadResponse = null;
    /**
     * Starts true; doFire clears it for non-Vermeer links. isScoutEnabled filters requests only
     * while it is true.
     */
    private boolean _isVermeer = true;

    public MossExtender$MossDocRequester(
            String templateName,
            Account acct,
            Preferences prefs) throws IOException,
                                      ParseException {
        super(templateName, acct.getUid());
        _acct = acct;
        _prefs = prefs;
    }

    /**
     * Returns false only when the file's default program is InfoPath. sendTemplates uses the
     * result to choose between gzip, deflate and identity for ACCEPT_ENCODING.
     */
    private boolean acceptsGzip(String fileName) {
        String program = FileAssociations.getDefaultProgram(fileName);
        return !program.equals(FileAssociations.APPNAME_INFOPATH);
    }

    /**
     * Vermeer links go through the template replay and all other links through a direct download.
     * A false result from either is logged here once.
     */
    private boolean doFire(String href, Map attrs, long timeoutMs, String user, String password)
            throws TimeoutException {
        boolean success = false;
        if (isVermeer(attrs)) {
            success = sendTemplates(href, timeoutMs, user, password, attrs);
        } else {
            _isVermeer = false;
            success = downloadFile(href, timeoutMs, user, password);
        }
        if (!success) {
            LOGGER.error("Error firing: " + href);
        }
        return success;
    }

    /**
     * Success means the request finished without a native or parse error, whatever the status line
     * says. A malformed URL fails before any request is made. Once the file object exists, it is
     * closed on every path.
     */
    private boolean downloadFile(
            String url,
            long timeoutMs,
            String user,
            String password
    ) throws TimeoutException {
        HttpFileEx file;
        try {
            file = new HttpFileEx(url);
            file.setAuth(user, password);
        } catch (MalformedURLException e) {
            LOGGER.error(e.getMessage());
            return false;
        }

        try {
            HttpResponse resp = file.request(timeoutMs);
            LOGGER.debug("File downloaded: " + file.getUrl() + " resp=" + resp.getStatusLine());
        } catch (NativeException e) {
            LOGGER.error("Request failed: " + file + " detail=" + e.getMessage());
            // Native failures also go to the MMC logger; parse failures are logged only locally.
            MossExtender.MMC.log("Request failed: " + file + " detail=" + e.getMessage());
            return false;
        } catch (ParseException e) {
            LOGGER.error("Unable to parse response: " + file + " detail=" + e.getMessage());
            return false;
        } finally {
            file.close();
        }
        return true;
    }

    private List getGetDocumentHeaders(HttpRequest request, Account acct) {
        List headers = new LinkedList();
        try {
            URL getDocUrl = new URL(new URL(_urlString), request.getRequestLine().getUri());

            CacheLookupKey lookupKey = new CacheLookupKey(
                    acct,
                    getDocUrl.toString(),
                    request,
                    acct.getUser(),
                    AccountHelper.getApp(acct));
            headers.add(new AbstractMap.SimpleImmutableEntry(
                    HttpHeaders.HttpHeaderType.MOBO_FSE_GETDOCUMENT_LOOKUP_KEY.toString(), lookupKey.toString()));
            headers.add(new AbstractMap.SimpleImmutableEntry(
                    HttpHeaders.HttpHeaderType.MOBO_FSE_GETDOCUMENT_URL.toString(), getDocUrl.toString()));
        } catch (Exception e) {
            LOGGER.error("Error getting value for header " + HttpHeaders.HttpHeaderType.MOBO_FSE_GETDOCUMENT_LOOKUP_KEY, e);
        }
        return headers;
    }

    /**
     * Picks the cache account that best matches the user and document URL under this requester's
     * preferences. It throws NotFoundException when the lookup does.
     */
    private Account getRequestAccount(String user, String urlString, HttpRequest httpReq)
            throws NotFoundException {
        Account acct = AccountManagerLookup.getInstance().getBestMatch(
                user,
                urlString,
                _prefs,
                false);
        LOGGER.info("Document URL=" + urlString + " cacheAcct=" + acct);
        return acct;
    }

    /**
     * True only for a GET of exactly the URI saved in _href. Until sendTemplates sets _href it is
     * null, and no request matches.
     */
    private boolean isDocumentHttpGetRequest(HttpRequest httpReq) {
        return httpReq.getRequestLine().getMethod().equals("GET")
               && httpReq.getRequestLine().getUri().equals(_href);
    }

    /**
     * A link counts as Vermeer only if its onclick calls SharePoint.OpenDocuments or
     * OpenXMLDocuments and its href names an Office document. A missing onclick or href gives
     * false.
     */
    private boolean isVermeer(Map attrs) {
        String onclick = (String) attrs.get("onclick");
        if (onclick != null && onclick.matches(ONCLICK_VERMEER)) {
            String href = (String) attrs.get("href");
            return (href != null) ? FileAssociations.isMSOfficeDoc(href) : false;
        } else {
            return false;
        }
    }

    /**
     * After each response with a body, registers the account, HEAD ETag and web file URL with the
     * tracker once both values are known. onSendAllComplete removes the same triple.
     */
    private void onProcessResponseComplete(HttpRequest request, HttpResponse rsp) {
        // track the etags of the HEAD response for the requested file
        if (_eTags != null && _webUrlFile != null) {
            MossDocResponseTracker.INSTANCE.put(_acct, _eTags, _webUrlFile);
        }
    }

    /**
     * Fills the template variables derived from the href, then replays the whole template through
     * sendAll. Returns false without sending when the replay is skipped, when the href is not a
     * valid URL, or when a HREF_DIR variable finds no slash in the path.
     */
    private boolean sendTemplates(String href, long timeoutMs, String user, String password, Map attrs)
            throws TimeoutException {
        try {
            // The replay is skipped and reported as a failure for a MOSS2010 account with offline
            // use disabled and Office 2010 installed. A NotFoundException from these checks lets
            // the replay go ahead.
            if (_acct.getAppType().equals(AppConfig.AppConfigName.MOSS2010.getName())
                && !_prefs.isOfflineEnabled()
                && OfficeHelper.isOffice2010Installed()) {
                LOGGER.error("Skipping MossDoc, not needed");
                return false;
            }
        } catch (NotFoundException nfe) {
        }

        URL url;
        try {
            url = new URL(href);
        } catch (MalformedURLException e) {
            LOGGER.error("Unable to parse href: " + href);
            return false;
        }

        // Later, processResponse resolves the GetDocument and document URIs against _urlString.
        _urlString = href;

        // Clears the previous fire's state so that a stale ETag, HEAD response or skip flag cannot
        // affect this one.
        resetVars();
        _needHttpGetDocument = true;
        _eTags = null;
        _httpHeadResponse = null;

        // fill in the template variables derived from the href
        Iterator it = getVariables().entrySet().iterator();
        // Only variables the template already declares are filled; each key is matched by name and
        // other keys keep their values. url.getFile() is the path plus any query string, so all
        // HREF values below include the query.
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            try {
                if (((String) entry.getKey()).equals("URL_ENCODED")) {
                    entry.setValue(new TemplateHelper.StringVariableReplacer(
                            UrlHelper.encodeUriQuerySegment(href, FORMENCODING_CHARSET)));
                } else if (((String) entry.getKey()).equals("URL_UNENCODED")) {
                    entry.setValue(new TemplateHelper.StringVariableReplacer(href));
                } else if (((String) entry.getKey()).equals("HREF")) {
                    entry.setValue(new TemplateHelper.StringVariableReplacer(url.getFile()));
                    // Stored in the form HttpRequest gives a request line, so the string
                    // comparisons in processResponse and isDocumentHttpGetRequest match the
                    // requests actually sent.
                    _href = new HttpRequest("HEAD", url.getFile()).getRequestLine().getUri();
                } else if (((String) entry.getKey()).equals("HREF_URL_ENCODED1")) {
                    // The path is encoded as a query segment and every %20 becomes +. The value is
                    // kept to recognise this document's url-to-web-url request.
                    _hrefUrlEncoded1 = UrlHelper.encodeUriQuerySegment(
                            url.getFile(), FORMENCODING_CHARSET).replaceAll("%20", "+");
                    entry.setValue(new TemplateHelper.StringVariableReplacer(_hrefUrlEncoded1));
                } else if (((String) entry.getKey()).equals("HREF_URL_ENCODED2")) {
                    // Like HREF_URL_ENCODED1, but a leading %2f is also removed. The pattern is
                    // case-sensitive, so only a lowercase %2f is dropped.
                    entry.setValue(new TemplateHelper.StringVariableReplacer(
                            UrlHelper.encodeUriQuerySegment(url.getFile(),
                                    FORMENCODING_CHARSET).replaceAll("%20", "+").replaceFirst("^%2f", "")));
                } else if (((String) entry.getKey()).equals("HREF_FULL_URL_ENCODED")) {
                    // Same treatment as HREF_URL_ENCODED2, applied to the full href instead of its
                    // path.
                    entry.setValue(new TemplateHelper.StringVariableReplacer(
                            UrlHelper.encodeUriQuerySegment(href,
                                    FORMENCODING_CHARSET).replaceAll("%20", "+").replaceFirst("^%2f", "")));
                } else if (((String) entry.getKey()).equals("HREF_ENCODED")) {
                    // java.net.URLEncoder form encoding turns spaces into + and slashes into %2F.
                    entry.setValue(new TemplateHelper.StringVariableReplacer(URLEncoder.encode(url.getFile(), FORMENCODING_CHARSET)));
                } else if (((String) entry.getKey()).equals("HREF_DIR")) {
                    // For path /a/b/c.doc the last slash is at index 4. HREF_DIR is /a/b/ with the
                    // slash kept, HREF_DIR2 is /a/b, and HREF_DIR3 is a/b.
                    int slashIndex = url.getFile().lastIndexOf('/');
                    if (slashIndex == -1) {
                        LOGGER.error("No dir found for href: " + href);
                        return false;
                    }
                    entry.setValue(new TemplateHelper.StringVariableReplacer(url.getFile().substring(0, ++slashIndex)));
                } else if (((String) entry.getKey()).equals("HREF_DIR2")) {
                    int slashIndex = url.getFile().lastIndexOf('/');
                    if (slashIndex == -1) {
                        LOGGER.error("No dir2 found for href: " + href);
                        return false;
                    }
                    entry.setValue(new TemplateHelper.StringVariableReplacer(url.getFile().substring(0, slashIndex)));
                } else if (((String) entry.getKey()).equals("HREF_DIR3")) {
                    int slashIndex = url.getFile().lastIndexOf('/');
                    if (slashIndex == -1) {
                        LOGGER.error("No dir3 found for href: " + href);
                        return false;
                    }
                    // Math.min(1, slashIndex) keeps the start from passing the end when the only
                    // slash is at index 0. For example, /c.doc gives an empty HREF_DIR3 instead of
                    // an exception.
                    entry.setValue(new TemplateHelper.StringVariableReplacer(url.getFile().substring(Math.min(1, slashIndex), slashIndex)));
                } else if (((String) entry.getKey()).equals("HREF_DIR2_ENCODED")) {
                    int slashIndex = url.getFile().lastIndexOf('/');
                    if (slashIndex == -1) {
                        LOGGER.error("No dir2 found for href: " + href);
                        return false;
                    }
                    // The HREF_DIR2 value, encoded as a query segment with every %20 turned into
                    // +.
                    String dir2Escaped = UrlHelper.encodeUriQuerySegment(
                            url.getFile().substring(0, slashIndex),
                            FORMENCODING_CHARSET).replaceAll("%20", "+");

                    entry.setValue(new TemplateHelper.StringVariableReplacer(dir2Escaped));
                } else if (((String) entry.getKey()).equals(ACCEPT_ENCODING_VAR)) {
                    // The choice reads the anchor's own href attribute, not the parsed URL.
                    // Without that attribute gzip, deflate is offered.
                    String valVar = (String) attrs.get("href");
                    if (valVar != null) {
                        if (acceptsGzip(valVar))
                            entry.setValue(new TemplateHelper.StringVariableReplacer(GZIP_DEFLATE));
                        else
                            entry.setValue(new TemplateHelper.StringVariableReplacer(IDENTITY_ENCODING));
                    } else {
                        LOGGER.warn("no href attr found for " + href);
                        entry.setValue(new TemplateHelper.StringVariableReplacer(GZIP_DEFLATE));
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                assert false;
            }
        }

        // finally, send it out
        return sendAll(url, user, password, timeoutMs, AccountHelper.getApp(_acct));
    }

    // responsible for sending out the request on a particular anchor
    @Override
    public boolean fire(Element element, long timeoutMs) throws TimeoutException {
        // Delegates with no context, user or password.
        return fire(element, timeoutMs, null, null, null);
    }

    @Override
    public boolean fire(Element element, long timeoutMs, Object context, String user, String password)
            throws TimeoutException {
        // only <a> anchor tags are supported
        if (!element.getTagName().equalsIgnoreCase("a")) {
            LOGGER.error("Element is not an anchor, skipping: " + element);
            return false;
        }

        String href = element.getAttribute("href");
        // getAttribute returns an empty string for a missing attribute, so this check covers both
        // a missing and an empty href.
        if (href.length() == 0) {
            LOGGER.error("No href for element: " + element);
            return false;
        }

        // All anchor attributes are passed on so that isVermeer and the ACCEPT_ENCODING choice can
        // read onclick and href.
        return doFire(href, DomHelper.getAttrs(element), timeoutMs, user, password);
    }

    @Override
    public boolean fireAsync(
            String href,
            Map attrs,
            long timeoutMs,
            String user,
            String password) throws TimeoutException {
        // Runs the same path as fire, on caller-supplied attributes, and returns its result
        // directly.
        return doFire(href, attrs, timeoutMs, user, password);
    }

    @Override
    public boolean isScoutEnabled(Account acct, HttpRequest request, CrawlRequest[] crawlRefs) {
        // In Vermeer mode only GetDocument requests are enabled, and for those the first crawlRefs
        // slot receives a directed crawl request for the same document. In non-Vermeer mode every
        // request is enabled. If the href cannot be parsed from the request, the slot is left
        // unchanged but the request is still enabled.
        boolean result = true;
        if (_isVermeer) {
            if (VermeerParser.isGetDocumentRequest(request)) {
                if (crawlRefs != null && crawlRefs.length > 0) {
                    try {
                        crawlRefs[0] = makeCrawlRequest(acct, request);
                    } catch (NotFoundException nfe) {
                        LOGGER.error("Unable to parse file name from request: " + request);
                    }
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean isWaitBrowserReady() {
        return false;
    }

    @Override
    public boolean isWaitQuiesced() {
        return false;
    }

    public CrawlRequest makeCrawlRequest(Account acct, HttpRequest request)
            throws NotFoundException {
        CrawlPlan.CrawlAction action = new CrawlPlan.CrawlAction();
        Map attrs = new HashMap();
        attrs.put("href", VermeerParser.findGetDocumentRequestHref(request));
        attrs.put("onclick", ONCLICK_VERMEER_PLACEHOLDER);
        // With assertions enabled, checks that the placeholder still satisfies the onclick
        // pattern.
        assert (((String) attrs.get("onclick")).matches(ONCLICK_VERMEER));
        action.setAttrs(attrs);
        action.setEvents(new String[] { "@MossDoc1" });

        return new DirectedCrawlRequest(
                acct.getUid(),
                new CrawlPlan.CrawlSequence[] { new CrawlPlan.CrawlSequence(acct.getUrl(), new CrawlPlan.CrawlAction[] { action }) },
                null);
    }

    @Override
    protected boolean onBeforeSend(String user, String password, HttpRequest request) {
        // The superclass decides first. Only requests it lets through are checked further, and the
        // document GET among them is dropped once a cached GET has been synthesized.
        boolean sendRequest = super.onBeforeSend(user, password, request);
        if (sendRequest) {
            if (isDocumentHttpGetRequest(request)) {
                sendRequest = _needHttpGetDocument;
            }
        }
        return sendRequest;
    }

    @Override
    protected void onSendAllComplete(URL url, String user,
            String password, long timeoutMs, boolean result) {
        // Removes the tracker entry added during processResponse once the template requests are
        // done, so the ETag match that checkSyncNeedRefresh looks for lasts only for this replay.
        super.onSendAllComplete(url, user, password, timeoutMs, result);
        if (_eTags != null && _webUrlFile != null) {
            // stop tracking the etags once all templates have been sent
            MossDocResponseTracker.INSTANCE.remove(_acct, _eTags, _webUrlFile);
        }
    }

    @Override
    protected void processResponse(HttpRequest httpReq, HttpResponse rsp, Account acct) {
        // The document's HEAD reply is captured before anything else, so a GetDocument reply later
        // in the same replay can be combined with it.
        super.processResponse(httpReq, rsp, acct);

        // remember the etags of the HEAD sent for the document
        if (_href != null
                && httpReq.getRequestLine().getMethod().equals("HEAD")
                && httpReq.getRequestLine().getUri().equals(_href)) {
            _eTags = rsp.getHeaders().getValue(HttpHeaders.HttpHeaderType.ETAG);
            _httpHeadResponse = rsp;
        }

        // Only responses with a body are parsed. Bodiless HEAD and OPTIONS replies are logged at
        // debug level, any other bodiless reply at error level.
        if (rsp.getBody() != null) {
            String requestLine = httpReq.getRequestLine().toString();
            if (requestLine.indexOf(REQLINE_FPCONFIG) != -1) {
                // The reply must hold an FPShtmlScriptUrl line directly followed by an
                // FPAuthorScriptUrl line. MULTILINE lets ^ anchor at that line's start, and DOTALL
                // lets the outer .* span the rest. For example, FPShtmlScriptUrl="a/s.dll" sets
                // FSE_URL_SHTML to a/s.dll.
                Pattern p = Pattern.compile(
                        ".*^FPShtmlScriptUrl=\"([^\n]+)\"\nFPAuthorScriptUrl=\"([^\n]+)\".*",
                        Pattern.DOTALL + Pattern.MULTILINE);
                Matcher m = p.matcher(rsp.getBodyString());
                if (m.matches()) {
                    TemplateHelper.StringVariableReplacer replacer = new TemplateHelper.StringVariableReplacer(m.group(1));
                    getVariables().put("FSE_URL_SHTML", replacer);
                    replacer = new TemplateHelper.StringVariableReplacer(m.group(2));
                    getVariables().put("FSE_URL_AUTHOR", replacer);
                }
            } else if (httpReq.getBodyString() != null
                       && httpReq.getBodyString().indexOf(REQBODY_URL2WEBURL) != -1) {
                // Expects a <p>webUrl= line directly followed by a <p>fileUrl= line, each value
                // running to the end of its line.
                Pattern p = Pattern.compile(
                        ".*^<p>webUrl=([^\n]+)\n" + "<p>fileUrl=([^\n]+)\n.*",
                        Pattern.DOTALL + Pattern.MULTILINE);
                Matcher m = p.matcher(rsp.getBodyString());
                if (m.matches()) {
                    // A one-character webUrl such as / leaves WEBURL_BASE empty, while /sites/team
                    // is kept unchanged.
                    if (m.group(1).length() == 1)
                        getVariables().put(
                                "WEBURL_BASE",
                                new TemplateHelper.StringVariableReplacer(""));
                    else
                        getVariables().put(
                                "WEBURL_BASE",
                                new TemplateHelper.StringVariableReplacer(m.group(1)));

                    String hrefBaseUrlEncoded = null;
                    try {
                        if (!m.group(2).isEmpty()) {
                            String myFile = m.group(2).replaceAll(" ", "%20");
                            int requestRefIndex = _url.toString().length()
                                                  - myFile.length()
                                                  + myFile.indexOf('/');
                            if (requestRefIndex >= 0) {
                                hrefBaseUrlEncoded = UrlHelper.encodeUriQuerySegment(
                                        _url.toString().substring(0, requestRefIndex),
                                        FORMENCODING_CHARSET).replaceAll("%20", "+");
                                getVariables().put(
                                        "HREF_BASE_URL_ENCODED",
                                        new TemplateHelper.StringVariableReplacer(hrefBaseUrlEncoded));
                                LOGGER.debug("HREF_BASE_URL_ENCODED: setting: "
                                             + UrlHelper.encodeUriQuerySegment(_url.toString().substring(0, requestRefIndex),
                                                                               FORMENCODING_CHARSET).replaceAll("%20",
                                                                                                                "+")
                                             + " fileUrl=" + myFile + " url=" + _url.toString());
                            } else {
                                // A negative index is logged and HREF_BASE_URL_ENCODED is left
                                // unset.
                                LOGGER.error("Unable to extract file " + myFile + " for HREF_BASE_URL_ENCODED from url " + _url.toString());
                            }
                        }
                    } catch (Exception e) {
                        // Any failure here is only logged, so the remaining web URL variables are
                        // still set.
                        LOGGER.error(e, e);
                    }

                    try {
                        // WEBURL_BASE_ENCODED is always the encoded webUrl, while the NOROOT form
                        // below becomes empty for a one-character webUrl.
                        getVariables()
                                .put(
                                     "WEBURL_BASE_ENCODED",
                                     new TemplateHelper.StringVariableReplacer(
                                             UrlHelper.encodeUriQuerySegment(
                                                     m.group(1),
                                                     FORMENCODING_CHARSET).replaceAll("%20", "+")));

                        // a root-only web url yields an empty value
                        if (m.group(1).length() == 1) {
                            getVariables()
                                    .put(
                                         "WEBURL_BASE_ENCODED_NOROOT",
                                         new TemplateHelper.StringVariableReplacer(""));
                        } else {
                            getVariables()
                                    .put(
                                         "WEBURL_BASE_ENCODED_NOROOT",
                                         new TemplateHelper.StringVariableReplacer(
                                                 UrlHelper.encodeUriQuerySegment(
                                                         m.group(1),
                                                         FORMENCODING_CHARSET).replaceAll("%20", "+")));
                        }
                    } catch (UnsupportedEncodingException e) {
                        LOGGER.error(e, e);
                    }

                    try {
                        // WEBURL_FILE is set for every url-to-web-url reply. _webUrlFile is set
                        // only when the request's URL parameter equals this document's
                        // HREF_URL_ENCODED1, so replies about other files never become part of the
                        // tracker key.
                        String webUrlFileEncoded = UrlHelper.encodeUriQuerySegment(
                                m.group(2),
                                FORMENCODING_CHARSET).replaceAll(
                                "%20", "+");
                        getVariables()
                                .put(
                                     "WEBURL_FILE",
                                     new TemplateHelper.StringVariableReplacer(webUrlFileEncoded));

                        // now see if this is the same file that we've sent the HEAD
                        // to in preparation for a fire
                        if (_hrefUrlEncoded1 != null) {
                            try {
                                // A request whose URL parameter cannot be found is simply treated
                                // as not matching.
                                if (VermeerParser.findUrlToWebUrlRequestUrl(httpReq).equals(_hrefUrlEncoded1)) {
                                    _webUrlFile = webUrlFileEncoded;
                                }
                            } catch (NotFoundException e) {
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        assert false;
                    }
                }
            } else if (VermeerParser.isGetDocumentRequest(httpReq)
                       && _httpHeadResponse != null
                       && acct != null) {
                // _httpHeadResponse is only set together with a non-null _href, so _href is known
                // here.
                assert _href != null;
                try {
                    // Combines the GetDocument reply with the saved HEAD response into a
                    // GET-shaped response for the document URL. It is stored under a plain GET
                    // request in the matching cache account, indexed by the two lookup headers.
                    Account cacheAcct = getRequestAccount(acct.getUser(), _urlString, httpReq);
                    URL getDocUrl = new URL(new URL(_urlString), _href);
                    LOGGER.info("Generating GET response for " + getDocUrl.toString() + " acct=" + cacheAcct);
                    // make sure headers are added that we can use to find in cache
                    try {
                        ConvertedGetDocumentResponse fileExHttpRsp = new ConvertedGetDocumentResponse(
                                getDocUrl.toString(),
                                _httpHeadResponse,
                                rsp,
                                getGetDocumentHeaders(httpReq, cacheAcct));
                        HttpRequest getRequest = new HttpRequest("GET", getDocUrl.toString());
                        CacheDir.addCachedResponse(
                                cacheAcct,
                                getDocUrl.toString(),
                                getRequest,
                                fileExHttpRsp,
                                new HttpHeaders.HttpHeaderType[] {
                                        HttpHeaders.HttpHeaderType.MOBO_FSE_GETDOCUMENT_LOOKUP_KEY,
                                        HttpHeaders.HttpHeaderType.MOBO_FSE_GETDOCUMENT_URL
                                });
                        // The template's own GET is suppressed only after the cache write
                        // succeeds; any failure above leaves that GET in place.
                        _needHttpGetDocument = false;
                        LOGGER.info("Generated GET response for " + getDocUrl.toString() + " skipping GET template");
                    } catch (Throwable t) {
                        LOGGER.info("Unable to create GET response for " + _href + " allowing GET template", t);
                    }
                } catch (Throwable t) {
                    LOGGER.info("Unable to create GET response for " + _href + " allowing GET template", t);
                }
            }
            // Runs after every response with a body, so the tracker entry appears as soon as both
            // the ETag and the web file URL are known.
            onProcessResponseComplete(httpReq, rsp);
        } else {
            if (httpReq.getRequestLine().getMethod().equalsIgnoreCase("HEAD")
                || httpReq.getRequestLine().getMethod().equalsIgnoreCase("OPTIONS")) {
                LOGGER.debug("No response body, skip it: " + httpReq.getRequestLine());
            } else {
                LOGGER.error("No response body, skip it: " + httpReq.getRequestLine());
            }
        }
    }
}
