package com.velledex.common.config;

/**
 * PreSubmitProcessingConfig
 */
public class PreSubmitProcessingConfig implements MoboConfigBase {
  private static final long serialVersionUID = 2569725325050440089L;

  /**
   * extender transforms that should be applied to interpret the response for this submit
   */
  private WriteRequestConfig.TransformsConfig extenderTransforms;

  /** java class name for a PreSubmitHandler implementation */
  private String handler;

  /** config for the navigation involved in the <pre-submit> interpretation */
  private VariableParserConfig navigation;

  /** response handler that interprets the previous submit response and configures the next submit */
  private ResponseHandlerConfig responseHandler;

  /** 
   * pre-submit response interpreter class name
   */
  @Deprecated
  private String responseInterpreter;

  /** transforms for this submit */
  private WriteRequestConfig.TransformsConfig submitTransforms;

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
   * @return this.navigation
   */
  public VariableParserConfig getNavigation() {
    return navigation;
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

  /**
   * @return this.submitTransforms
   */
  public WriteRequestConfig.TransformsConfig getSubmitTransforms() {
    return submitTransforms;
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
   * @param navigation
   */
  public void setNavigation(VariableParserConfig navigation) {
    this.navigation = navigation;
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
   * @param submitTransforms
   */
  public void setSubmitTransforms(WriteRequestConfig.TransformsConfig submitTransforms) {
    this.submitTransforms = submitTransforms;
  }

  @Override
  public void validate() {
    // handler and navigation are mutually exclusive. The check comes first, so a config with both
    // fails before any nested config is examined.
    if ((handler != null) && (navigation != null)) {
      throw new IllegalArgumentException("Handler and Navigation not supported");
    }
    // The remaining nested configs are optional. Each is validated only when present, in this
    // order, and the first failure stops the rest.
    if (responseHandler != null) {
      responseHandler.validate();
    }
    if (submitTransforms != null) {
      submitTransforms.validate();
    }
    if (extenderTransforms != null) {
      extenderTransforms.validate();
    }
    if (navigation != null) {
      navigation.validate();
    }
  }
}
