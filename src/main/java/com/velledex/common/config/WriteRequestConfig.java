package com.velledex.common.config;

/**
 * Configuration for a write.
 */
public class WriteRequestConfig extends RequestMatcherConfig {
  /**
   * Keep this value fixed so that configs serialized earlier still deserialize after compatible
   * changes.
   */
  private static final long serialVersionUID = -8283794644422654092L;

  @Deprecated
  private WriteResponseConfig[] onOpenPendingResponse;

  @Deprecated
  private WriteResponseConfig onPendingResponse;

  private PendingConfig pending;

  private VariableParserConfig refresh;

  private RequestConfig request;

  @Deprecated
  private WriteRequestParser requestParser;

  private SubmitConfig submit;

  private SubmitEventConfig submitEventConfig;

  @Deprecated
  private String submitResponseInterpreter;

  private String type;

  /**
   * @return the onOpenPendingResponse
   */
  @Deprecated
  public WriteResponseConfig[] getOnOpenPendingResponse() {
    return onOpenPendingResponse;
  }

  /**
   * @return the onPendingResponse
   */
  @Deprecated
  public WriteResponseConfig getOnPendingResponse() {
    return onPendingResponse;
  }

  /**
   * @return the pending
   */
  public PendingConfig getPending() {
    return pending;
  }

  /**
   * @return the refresh
   */
  public VariableParserConfig getRefresh() {
    return refresh;
  }

  /**
   * @return the request
   */
  public RequestConfig getRequest() {
    return request;
  }

  /**
   * Returns the requestParser
   */
  @Deprecated
  public WriteRequestParser getRequestParser() {
    return requestParser;
  }

  /**
   * @return the submit
   */
  public SubmitConfig getSubmit() {
    return submit;
  }

  /**
   * @return the submitEvent
   */
  @Deprecated
  public SubmitEventConfig getSubmitEvent() {
    // The accessors use the property name submitEvent, while the field is named submitEventConfig.
    return submitEventConfig;
  }

  /**
   * Returns the name of the submitResponseInterpreter
   */
  @Deprecated
  public String getSubmitResponseInterpreter() {
    return submitResponseInterpreter;
  }

  /**
   * Returns the type of write
   */
  public String getType() {
    return type;
  }

  /**
   * @param onOpenPendingResponse the onOpenPendingResponse to set
   */
  @Deprecated
  public void setOnOpenPendingResponse(WriteResponseConfig[] onOpenPendingResponse) {
    // The array is copied, so later changes to the caller's array are not seen here. The argument
    // must not be null.
    this.onOpenPendingResponse = onOpenPendingResponse.clone();
  }

  /**
   * @param onPendingResponse the onPendingResponse to set
   */
  @Deprecated
  public void setOnPendingResponse(WriteResponseConfig onPendingResponse) {
    this.onPendingResponse = onPendingResponse;
  }

  /**
   * @param pending the pending to set
   */
  public void setPending(PendingConfig pending) {
    this.pending = pending;
  }

  /**
   * @param refresh the refresh to set
   */
  public void setRefresh(VariableParserConfig refresh) {
    this.refresh = refresh;
  }

  /**
   * @param request the request to set
   */
  public void setRequest(RequestConfig request) {
    this.request = request;
  }

  /**
   * Set the request parser to use
   *
   * @param requestParser
   */
  @Deprecated
  public void setRequestParser(WriteRequestParser requestParser) {
    this.requestParser = requestParser;
  }

  /**
   * @param submit the submit to set
   */
  public void setSubmit(SubmitConfig submit) {
    this.submit = submit;
  }

  /**
   * @param submitEvent the submitEvent to set
   */
  @Deprecated
  public void setSubmitEvent(SubmitEventConfig submitEvent) {
    this.submitEventConfig = submitEvent;
  }

  /**
   * @param submitResponseInterpreter the Name of the submitResponseInterpreter to set
   */
  @Deprecated
  public void setSubmitResponseInterpreter(String submitResponseInterpreter) {
    this.submitResponseInterpreter = submitResponseInterpreter;
  }

  /**
   * @param type the type of write
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * Each nested config that is set validates itself, and unset ones are skipped, so a config with
   * none of them passes. The deprecated fields and type are not checked here.
   */
  @Override
  public void validate() {
    if (request != null) {
      request.validate();
    }
    if (submit != null) {
      submit.validate();
    }
    if (pending != null) {
      pending.validate();
    }
    if (refresh != null) {
      refresh.validate();
    }
  }
}
