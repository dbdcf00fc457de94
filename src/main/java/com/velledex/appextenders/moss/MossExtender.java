/*
 * Application extender for MOSS sites. It hands out requesters that fire document links, builds
 * HTTP requests and canned responses from templates, runs template requests before and after a
 * write-back submit, and supplies the interpreters that check their replies. Sync refresh for
 * GetDocument requests consults MossDocResponseTracker, which the requester fills while it replays
 * templates. A document fetched during that replay with the same ETag is therefore not refreshed
 * again. Template, parse and state errors become the ConfigurationException type each overridden
 * method declares.
 */
package com.velledex.appextenders.moss;

import com.velledex.appextenders.AppExtender;
import com.velledex.appextenders.Fireable;
import com.velledex.appextenders.SubmitHandlerResponse;
import com.velledex.appextenders.SubmitHandlerResponse$SubmitHandlerResult;
import com.velledex.appextenders.TemplateRequest;
import com.velledex.appextenders.moss.vermeer.VermeerParser;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.WriteRequestConfig;
import com.velledex.common.crawl.HttpResponseInterpreterAPI;
import com.velledex.common.crawl.ProtocolCrawlRequest;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.WriteRequestMetaInfo;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.common.manager.MoboMmcLogger;
import com.velledex.common.manager.MoboMmcLoggerFactory;
import com.velledex.nativelib.NativeException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.exceptions.RequestFailedException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.naming.ConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class MossExtender extends AppExtender {

    /**
     * Also used by the requester and the interpreter classes in this package.
     */
    protected static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(MossExtender.class.getName());

    /**
     * Separate logger the requester uses for native download failures.
     */
    static final MoboMmcLogger MMC = MoboMmcLoggerFactory.getLogger(MossExtender.class);

    /**
     * Static cache keyed by responder id and shared by every instance. Each responder is built
     * with the account of the first call that asks for it.
     */
    private static Map _responders = new HashMap();

    public MossExtender() {
        super();
    }

    /**
     * Runs one template request for a submit in a fixed order: the request is transformed from the
     * action, submit URL and body, then executed, and only then used to transform the action's
     * subject. Results come back through the one-slot arrays, each filled only when given with
     * room. The body is cloned so the caller owns its copy. Returns the possibly replaced action.
     */
    private ProtocolCrawlRequest.ProtocolCrawlAction handleSubmitEvent(
            String templateName,
            String user,
            String password,
            long timeoutMs,
            WriteRequestConfig.TransformsConfig subjectTransformsConfig,
            WriteRequestConfig.TransformsConfig requestTransformsConfig,
            ProtocolCrawlRequest.ProtocolCrawlAction action,
            String submitUrl,
            byte[] bodyData,
            HttpRequest[] requestRef,
            int[] statusRef,
            String[] respHeadersRef,
            byte[][] bodiesRef
    ) throws NativeException,
             IOException,
            ParseException,
            TimeoutException,
            ConfigurationException {
        TemplateRequest request = new TemplateRequest(templateName, this, user, password, timeoutMs, action._acctUid);

        // transform the URL and body of request
        request.transformRequest(action, submitUrl, bodyData, requestTransformsConfig);

        // execute the request
        request.execute(action);

        // set the action's subject appropriately
        action = request.transformSubject(action, subjectTransformsConfig);

        // pass back the referenced data
        if (requestRef != null && requestRef.length > 0)
            requestRef[0] = request.getRequest();
        if (statusRef != null && statusRef.length > 0)
            statusRef[0] = request.getResponseStatusCode();
        if (respHeadersRef != null && respHeadersRef.length > 0)
            respHeadersRef[0] = request.getResponseHeaders();
        if (bodiesRef != null && bodiesRef.length > 0 && request.getResponseBody() != null)
            bodiesRef[0] = request.getResponseBody().clone();

        return action;
    }

    /**
     * Adds ACCEPT_ENCODING as gzip, deflate only when the caller has not set it, changing and
     * returning the caller's own map. This is the same fallback the requester uses for an anchor
     * without an href.
     */
    private java.util.Map setDefaultVariables(
            Map variables
    ) {
        for (Iterator it = variables.keySet().iterator(); it.hasNext();) {
            String var = (String) it.next();
            if (var.equals("ACCEPT_ENCODING"))
                return variables;
        }

        // set default values for unspecified variables here

        // for now there is a single default variable
        variables.put("ACCEPT_ENCODING", "gzip, deflate");

        return variables;
    }

    @Override
    public boolean checkSyncNeedRefresh(
            Account acct,
            Preferences prefs,
            HttpRequest request,
            HttpResponse response,
            boolean needRefresh
    ) {
        // Only a pending refresh is checked. It is cancelled when the tracker holds this account
        // with the GetDocument reply's ETag and the request's web URL, an entry the requester
        // keeps only while it replays templates for that document. If either value cannot be
        // found, the refresh stands.
        if (needRefresh) {
            try {
                // check to see if we have an etags that matches
                // what's in the cache
                if (MossDocResponseTracker.INSTANCE.find(
                        acct,
                        VermeerParser.findGetDocumentResponseEtags(request, response),
                        VermeerParser.findGetDocumentRequestWebUrl(request))) {
                    needRefresh = false;
                }
            } catch (NotFoundException e) {
            }
        }
        return needRefresh;
    }

    @Override
    public synchronized HttpResponse createResponse(
            String templateSpec,
            Map variables,
            Account acct) throws com.velledex.javax.naming.ConfigurationException {

        // The spec is split at its first backslash into responder id and template file; for
        // example, docs\get.tpl gives responder docs and file get.tpl. A spec without a backslash
        // is rejected.
        if (templateSpec.indexOf("\\") == -1) {
            throw new com.velledex.javax.naming.ConfigurationException("Must specify template to use: " + templateSpec);
        }

        String respId = templateSpec.substring(0, templateSpec.indexOf("\\"));
        String templateFile = templateSpec.substring(templateSpec.indexOf("\\") + 1);

        try {
            // Responders are created on first use and reused for later specs with the same id.
            MossReqResponder responder = (MossReqResponder) _responders.get(respId);
            if (responder == null) {
                responder = new MossReqResponder(respId, acct.getUid());
                _responders.put(respId, responder);
            }
            return responder.getResponse(templateFile, variables);
        } catch (IOException e) {
            throw new com.velledex.javax.naming.ConfigurationException("Unable to open template: " + respId + " detail=" + e.getMessage());
        } catch (ParseException e) {
            throw new com.velledex.javax.naming.ConfigurationException("Error parsing template: " + respId + " detail=" + e.getMessage());
        } catch (ConfigurationException e) {
            throw new com.velledex.javax.naming.ConfigurationException("Error parsing template: " + respId + " detail=" + e.getMessage());
        }
    }

    @Override
    public String findVariableValue(
            String templateName,
            String variableName,
            HttpRequest request,
            HttpResponse response,
            String user,
            String password,
            long timeoutMs,
            int retries
    ) throws NativeException, NotFoundException, TimeoutException, ConfigurationException {
        // A new VariableValueFinder bound to this extender does the lookup, with the caller's
        // timeout and retry count.
        VariableValueFinder myVVF = new VariableValueFinder(templateName, this);
        return myVVF.findValue(variableName, request, response, user, password, timeoutMs, retries);
    }

    @Override
    public synchronized Fireable getFireable(String templateName, Element element, Account acct, Preferences prefs) throws com.velledex.javax.naming.ConfigurationException {
        try {
            // Each call returns a new requester, so per-fire state is not shared between elements.
            return new MossExtender$MossDocRequester(templateName, acct, prefs);
        } catch (IOException e) {
            throw new com.velledex.javax.naming.ConfigurationException("Unable to open template: " + templateName + " detail=" + e.getMessage());
        } catch (ParseException e) {
            throw new com.velledex.javax.naming.ConfigurationException("Error parsing template: " + templateName + " detail=" + e.getMessage());
        }
    }

    @Override
    public HttpResponseInterpreterAPI getHttpResponseInterpreter(
            String name) throws ConfigurationException {
        // Throws ConfigurationException for a name that matches no InterpreterName.
        return new MossExtender$MossHttpResponseInterpreter(name);
    }

    @Override
    public ProtocolCrawlRequest.ProtocolCrawlAction handleForceOverwrite(
            String templateName,
            ProtocolCrawlRequest.ProtocolCrawlAction action,
            String user,
            String password,
            long timeoutMs,
            AppConfig config,
            HttpResponse[] cachedResponses) throws NativeException,
                                                   RequestFailedException,
                                                   TimeoutException,
                                                   ConfigurationException {
        // A new ForceOverwriteHandler for this template does the work, with the cached responses
        // passed through.
        return new ForceOverwriteHandler(templateName, this).
                handleForceOverwrite(
                        action,
                        user,
                        password,
                        timeoutMs,
                        config,
                        cachedResponses);
    }

    @Override
    public SubmitHandlerResponse handlePostsubmit(
            String templateName,
            String user,
            String password,
            long timeoutMs,
            WriteRequestConfig.TransformsConfig requestTransformsConfig,
            HttpResponseInterpreterAPI interpreter,
            ProtocolCrawlRequest.ProtocolCrawlAction action,
            String submitUrl,
            byte[] bodyData,
            WriteRequestMetaInfo metaInfo,
            AppConfig config)
            throws NativeException,
                   RequestFailedException,
                   TimeoutException,
                   ConfigurationException {

        // One-slot arrays that receive the request, status, headers and body from
        // handleSubmitEvent.
        HttpRequest[] requestRef = new HttpRequest[1];
        int[] statusRef = new int[1];
        String[] respHeadersRef = new String[1];
        byte[][] bodiesRef = new byte[1][];

        // execute the request
        try {
            // Post-submit passes no subject transforms; the submit URL and body shape the request.
            handleSubmitEvent(
                                templateName,
                                user,
                                password,
                                timeoutMs,
                                null,
                                requestTransformsConfig,
                                action,
                                submitUrl,
                                bodyData,
                                requestRef,
                                statusRef,
                                respHeadersRef,
                                bodiesRef);
        } catch (IOException e) {
            // Template read and parse failures, and an IllegalStateException from the request, are
            // reported as javax.naming ConfigurationException.
            throw new ConfigurationException("Unable to open template: " + templateName + " detail=" + e.getMessage());
        } catch (ParseException e) {
            throw new ConfigurationException("Error parsing template: " + templateName + " detail=" + e.getMessage());
        } catch (IllegalStateException ise) {
            throw new ConfigurationException("Error handling template: " + templateName + " detail=" + ise.getMessage());
        }

        // The interpreter runs only after the request completes; without one the result is false,
        // and a conflict it throws reaches the caller. The subject action is null for post-submit.
        return new SubmitHandlerResponse(
                null,
                new SubmitHandlerResponse$SubmitHandlerResult(
                statusRef[0],
                respHeadersRef[0],
                bodiesRef[0],
                ((interpreter != null)
                ? interpreter.interpretResponse(requestRef[0],
                                               statusRef[0],
                                               respHeadersRef[0],
                                               bodiesRef[0],
                                               action,
                                               metaInfo,
                                               config)
                : false)));
    }

    @Override
    public SubmitHandlerResponse handlePresubmit(
            String templateName,
            String user,
            String password,
            long timeoutMs,
            WriteRequestConfig.TransformsConfig subjectTransformsConfig,
            WriteRequestConfig.TransformsConfig requestTransformsConfig,
            HttpResponseInterpreterAPI interpreter,
            ProtocolCrawlRequest.ProtocolCrawlAction action,
            WriteRequestMetaInfo metaInfo,
            AppConfig config)
            throws NativeException,
                   RequestFailedException,
                   TimeoutException,
                   ConfigurationException {
        // Pre-submit has no submit URL or body, so the request is built from the action and the
        // transforms alone.
        HttpRequest[] requestRef = new HttpRequest[1];
        int[] statusRef = new int[1];
        String[] respHeadersRef = new String[1];
        byte[][] bodiesRef = new byte[1][];
        ProtocolCrawlRequest.ProtocolCrawlAction subjectAction;

        try {
            // execute the request
            subjectAction = handleSubmitEvent(
                                templateName,
                                user,
                                password,
                                timeoutMs,
                                subjectTransformsConfig,
                                requestTransformsConfig,
                                action,
                                null,
                                null,
                                requestRef,
                                statusRef,
                                respHeadersRef,
                                bodiesRef);
        } catch (IOException e) {
            throw new ConfigurationException("Unable to open template: " + templateName + " detail=" + e.getMessage());
        } catch (ParseException e) {
            throw new ConfigurationException("Error parsing template: " + templateName + " detail=" + e.getMessage());
        } catch (IllegalStateException ise) {
            throw new ConfigurationException("Error handling template: " + templateName + " detail=" + ise.getMessage());
        }

        // Unlike post-submit, the transformed subject action is returned, while the interpreter
        // still receives the original action.
        return new SubmitHandlerResponse(
                subjectAction,
                new SubmitHandlerResponse$SubmitHandlerResult(
                statusRef[0],
                respHeadersRef[0],
                bodiesRef[0],
                ((interpreter != null)
                ? interpreter.interpretResponse(requestRef[0],
                                               statusRef[0],
                                               respHeadersRef[0],
                                               bodiesRef[0],
                                               action,
                                               metaInfo,
                                               config) :
                 false)));
    }

    @Override
    public boolean isSyncNeedRefreshCandidate(
            Account acct,
            Preferences prefs,
            HttpRequest request) {
        // Only GetDocument requests are candidates, which matches what checkSyncNeedRefresh looks
        // up in the request.
        return VermeerParser.isGetDocumentRequest(request);
    }

    @Override
    public HttpRequest makeHttpRequest(
            String templateName,
            Map variables,
            int appRequestType
    ) throws com.velledex.javax.naming.ConfigurationException {
        try {
            // Defaults are added before the template is filled, so a template that uses
            // ACCEPT_ENCODING gets a value even when the caller gave none.
            variables = setDefaultVariables(variables);

            TemplateRequest request = new TemplateRequest(templateName, appRequestType);
            request.applyVariables(variables);
            return request.getRequest();
        } catch (IOException e) {
            throw new com.velledex.javax.naming.ConfigurationException("Unable to open template: " + templateName + " detail=" + e.getMessage());
        } catch (ParseException e) {
            throw new com.velledex.javax.naming.ConfigurationException("Error parsing template: " + templateName + " detail=" + e.getMessage());
        } catch (ConfigurationException e) {
            throw new com.velledex.javax.naming.ConfigurationException("Error parsing template: " + templateName + " detail=" + e.getMessage());
        }
    }
}
