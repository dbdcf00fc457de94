/*
 * Declares the browser event handle that AppExtender.getFireable returns. It fires an element with
 * a timeout or delay, or fires an event type asynchronously with parameters. It also reports scout
 * and browser-wait settings, and each fire method returns a boolean outcome or throws
 * TimeoutException.
 */
package com.velledex.appextenders;

import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.database.accounts.Account;
import com.velledex.web.http.HttpRequest;

import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.w3c.dom.Element;

/**
 * Interface for interacting with browser events.
 */
public interface Fireable {
  boolean fire(final Element element, long timeoutMillis) throws TimeoutException;

  boolean fire(final Element element, long delayMillis, Object obj, String objName, String retIndex)
      throws TimeoutException;

  boolean fireAsync(String eventType,
                    Map parameters,
                    long delayMillis,
                    String objName,
                    String retIndex) throws TimeoutException;

  boolean isScoutEnabled(Account account, HttpRequest hintedRequest, CrawlRequest[] requests);

  boolean isWaitBrowserReady();

  boolean isWaitQuiesced();
}
