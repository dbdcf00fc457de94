/*
 * Holds a submit handler's outcome as fixed values: a status code, the response headers as one
 * string, the body bytes and whether the result was already interpreted.
 */
package com.velledex.appextenders;

public class SubmitHandlerResponse$SubmitHandlerResult {
  private final int _status;
  private final String _responseHeaders;
  private final byte[] _responseBody;
  private final boolean _resultInterpreted;

  public SubmitHandlerResponse$SubmitHandlerResult(final int status,
                                                   final String responseHeaders,
                                                   final byte[] responseBody,
                                                   final boolean resultInterpreted) {
    _status = status;
    _responseHeaders = responseHeaders;
    // Copies the body so later changes to the caller's array do not alter this result; a null body
    // stays null rather than becoming empty.
    _responseBody = responseBody == null ? null : responseBody.clone();
    _resultInterpreted = resultInterpreted;
  }

  public byte[] getResponseBody() {
    return _responseBody;
  }

  public String getResponseHeaders() {
    return _responseHeaders;
  }

  public boolean getResultInterpreted() {
    return _resultInterpreted;
  }

  public int getStatus() {
    return _status;
  }
}
