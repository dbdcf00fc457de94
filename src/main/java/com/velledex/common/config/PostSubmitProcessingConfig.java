package com.velledex.common.config;

/**
 * PostSubmitProcessingConfig
 */
public class PostSubmitProcessingConfig implements MoboConfigBase {
  private static final long serialVersionUID = -6890696457758574831L;

  /**
   * extender transforms that should be applied to interpret the response for this submit
   */
  private WriteRequestConfig.TransformsConfig extenderTransforms;

  /** java class name for a PostSubmitHandler implementation */
  private String handler;

  /** response handler that interprets the previous submit response and configures the next submit */
  private ResponseHandlerConfig responseHandler;

  /**
   * post-submit response interpreter class name
   */
  @Deprecated
  private String responseInterpreter;

  public WriteRequestConfig.TransformsConfig getExtenderTransforms() {
    return extenderTransforms;
  }

  /**
   * @return this.handler
   */
  public String getHandler() {
    return handler;
  }

  /**
   * @return this.responseHandler
   */
  public ResponseHandlerConfig getResponseHandler() {
    return responseHandler;
  }

  /**
   * @return this.responseInterpreter
   */
  @Deprecated
  public String getResponseInterpreter() {
    return responseInterpreter;
  }

  public void setExtenderTransforms(WriteRequestConfig.TransformsConfig extenderTransforms) {
    this.extenderTransforms = extenderTransforms;
  }

  /**
   * @param handler
   */
  public void setHandler(String handler) {
    this.handler = handler;
  }

  /**
   * @param responseHandler
   */
  public void setResponseHandler(ResponseHandlerConfig responseHandler) {
    this.responseHandler = responseHandler;
  }

  /**
   * @param responseInterpreter
   */
  @Deprecated
  public void setResponseInterpreter(String responseInterpreter) {
    this.responseInterpreter = responseInterpreter;
  }

  /**
   * Only nested configs that are set get validated. handler and responseInterpreter are class-name
   * strings, and nothing here checks that they resolve to a class.
   */
  @Override
  public void validate() {
    if (responseHandler != null) {
      responseHandler.validate();
    }
    if (extenderTransforms != null) {
      extenderTransforms.validate();
    }
  }
}
