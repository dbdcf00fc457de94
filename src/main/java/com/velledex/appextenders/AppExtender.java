/*
 * Defines the hook points an application extender can override: refresh decisions for sync hints,
 * building responses, requests, fireables and response interpreters, resolving variable values,
 * and pre- and post-submit handling. Every method here is a default. The two refresh hooks return
 * fixed answers, and the rest throw a configuration exception naming the value they were asked
 * about, so a subclass only overrides what it supports. AppExtenderFactory creates and caches one
 * instance per class name. Two exception types are used: createResponse, getFireable and
 * makeHttpRequest throw the imported com.velledex ConfigurationException, the others the standard
 * javax.naming one, so callers catch them separately.
 */
package com.velledex.appextenders;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.WriteRequestConfig;
import com.velledex.common.crawl.HttpResponseInterpreterAPI;
import com.velledex.common.crawl.ProtocolCrawlRequest;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.WriteRequestMetaInfo;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.javax.naming.ConfigurationException;
import com.velledex.nativelib.NativeException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.exceptions.RequestFailedException;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.w3c.dom.Element;

/**
 * The base class meant to be extended by app extenders. Every hook here either returns a
 * neutral default or throws a ConfigurationException until a subclass overrides it.
 */
public class AppExtender {

  /**
   * refresh is a callback that allows the hint to be intercepted (and possibly changed)
   * prior to being returned.
   */
  public boolean checkSyncNeedRefresh(final Account account,
                                      final Preferences preferences,
                                      final HttpRequest hintedRequest,
                                      final HttpResponse hintedResponse,
                                      boolean hintReturned) {
    // Passes the incoming hint through unchanged, so without an override the decision made before
    // this call stands: true in gives true out, false in gives false out.
    return hintReturned;
  }

  /**
   * createResponse loads a response from a name and provided configuration.
   */
  public HttpResponse createResponse(final String name,
                                     final Map metaConfig,
                                     final Account account) throws ConfigurationException {
    // The name is concatenated into the message, so name "inbox" gives "No extender available for
    // name=inbox" and a null name gives "name=null"; metaConfig and account are never read.
    throw new ConfigurationException("No extender available for name=" + name);
  }

  /**
   * Default for resolving a variable value. It never reads the JSON, request, response, seek
   * string or timeout, and always fails with the standard javax.naming exception.
   */
  public String findVariableValue(final String variablesName,
                                  final String json,
                                  final HttpRequest httpRequest,
                                  final HttpResponse httpResponse,
                                  final String variableName,
                                  final String seek,
                                  long timeoutMillis,
                                  int jsTag) throws NativeException, NotFoundException, TimeoutException, javax.naming.ConfigurationException {
    // The message carries variablesName, not variableName, so the two similar parameters must not
    // be confused when reading logs.
    throw new javax.naming.ConfigurationException("No extender available for name=" + variablesName);
  }

  /**
   * getFireable builds up the infrastructure to support fire type functionality within
   * the browser.
   */
  public Fireable getFireable(String name,
                              final Element fireableConfig,
                              Account account,
                              final Preferences preferences) throws ConfigurationException {
    // Without an override no Fireable is ever returned, so callers needing browser event firing
    // get this exception rather than a null.
    throw new ConfigurationException("No extender available for name=" + name);
  }

  /**
   * getHttpResponseInterpreter returns an HttpResponseInterpreterAPI given a name.
   */
  public HttpResponseInterpreterAPI getHttpResponseInterpreter(String ruleName)
      throws javax.naming.ConfigurationException {
    // Fails for every rule name, so a caller only gets an interpreter from a subclass that
    // recognises the rule.
    throw new javax.naming.ConfigurationException("No extender available for name=" + ruleName);
  }

  /**
   * Default for choosing the crawl action on a forced overwrite. The hinted action and the
   * hintedPartialResponse array are left untouched because the method throws before using any
   * argument.
   */
  public ProtocolCrawlRequest.ProtocolCrawlAction handleForceOverwrite(final String protocolName,
                                                                       ProtocolCrawlRequest.ProtocolCrawlAction hintedProtocolCrawlAction,
                                                                       final String protocolRequest,
                                                                       final String ruleName,
                                                                       long timeoutMillis,
                                                                       final AppConfig appConfig,
                                                                       final HttpResponse[] hintedPartialResponse) throws NativeException, RequestFailedException, TimeoutException, javax.naming.ConfigurationException {
    throw new javax.naming.ConfigurationException("No extender available for name=" + protocolName);
  }

  /**
   * handlePostsubmit is the callback used for Post Submit events. This callback allows for the intercepting
   * and control of a submit request.
   */
  public SubmitHandlerResponse handlePostsubmit(final String submitName,
                                                final String sourceUrl,
                                                final String ruleName,
                                                long timeoutMillis,
                                                final WriteRequestConfig.TransformsConfig xformsConfig,
                                                final HttpResponseInterpreterAPI interpreter,
                                                final ProtocolCrawlRequest.ProtocolCrawlAction hintedCrawlAction,
                                                final String hintedContentType,
                                                final byte[] hintedHeaders,
                                                final WriteRequestMetaInfo info,
                                                final AppConfig appConfig) throws NativeException, RequestFailedException, TimeoutException, javax.naming.ConfigurationException {
    // Throws for every submit name, so a post-submit event is only intercepted when a subclass
    // returns a SubmitHandlerResponse pairing an action with a result.
    throw new javax.naming.ConfigurationException("No extender available for name=" + submitName);
  }

  /**
   * handlePresubmit is the callback used for Pre Submit events.
   */
  public SubmitHandlerResponse handlePresubmit(final String submitName,
                                               final String sourceUrl,
                                               final String ruleName,
                                               long timeoutMillis,
                                               final WriteRequestConfig.TransformsConfig rawXforms,
                                               final WriteRequestConfig.TransformsConfig interpreterXforms,
                                               final HttpResponseInterpreterAPI interpreter,
                                               final ProtocolCrawlRequest.ProtocolCrawlAction action,
                                               final WriteRequestMetaInfo info,
                                               final AppConfig appConfig) throws NativeException, RequestFailedException, TimeoutException, javax.naming.ConfigurationException {
    // The pre-submit default behaves the same way, ignoring both transform configs, the
    // interpreter and the action.
    throw new javax.naming.ConfigurationException("No extender available for name=" + submitName);
  }

  /**
   * Called when deciding whether a scout refresh is warranted.
   * Return false to reject out of hand, true if scout refresh is allowed.
   * Can be used special case logic to determine whether or not a refresh should be done.
   */
  public boolean isSyncNeedRefreshCandidate(final Account account,
                                            final Preferences preferences,
                                            final HttpRequest hintedRequest) {
    // Rejects every request by default, which keeps scout refresh off for any app whose extender
    // does not override this.
    return false;
  }

  /**
   * Creates an HTTP Request (for crawls) based on a rule name and an iteration counter.
   */
  public HttpRequest makeHttpRequest(String ruleName,
                                     final Map extenderConfig,
                                     int iteration) throws ConfigurationException {
    // The iteration counter is ignored here; only ruleName goes into the message.
    throw new ConfigurationException("No extender available for name=" + ruleName);
  }
}
