/*
 * Pairs the crawl action a submit handler chose with its result. Both references are stored as
 * given, with no null check, and cannot be reassigned.
 */
package com.velledex.appextenders;

import com.velledex.common.crawl.ProtocolCrawlRequest;

public class SubmitHandlerResponse {
  private final ProtocolCrawlRequest.ProtocolCrawlAction _action;
  private final SubmitHandlerResponse$SubmitHandlerResult _result;

  public SubmitHandlerResponse(final ProtocolCrawlRequest.ProtocolCrawlAction action,
                               final SubmitHandlerResponse$SubmitHandlerResult result) {
    _action = action;
    _result = result;
  }

  public ProtocolCrawlRequest.ProtocolCrawlAction getAction() {
    return _action;
  }

  public SubmitHandlerResponse$SubmitHandlerResult getResult() {
    return _result;
  }
}
