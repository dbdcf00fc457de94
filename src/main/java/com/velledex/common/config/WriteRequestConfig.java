/*
 * Describes how one kind of write is handled: which requests count as the same pending item
 * (RequestConfig), how a pending item is named, opened and answered (PendingConfig), which steps
 * run before it is submitted (SubmitConfig), and a refresh parser. Nested classes add regex
 * replacements and response rules. Setters store what they are given. validate cascades into each
 * section that is set, so a bad pattern or variable throws when validate is called rather than on
 * first use.
 */
package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Configuration for a write.
 */
public class WriteRequestConfig extends RequestMatcherConfig {
  private static final long serialVersionUID = -8283794644422654092L;

  /**
   * Not reached by validate; PendingConfig carries its own onOpenPendingResponse array, and that
   * one is validated.
   */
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

  /**
   * Exposed as the bean property submitEvent through getSubmitEvent and setSubmitEvent, not as
   * submitEventConfig.
   */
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
    // Calls clone on the argument, so passing null throws NullPointerException. The stored array
    // is a copy, while the other array setters in this file keep the caller's array.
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
   * Checks only the four sections that are set, in this order. super.validate is not called here,
   * and the deprecated fields are not checked.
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

  /**
   * A regex replacement: every match of in is replaced by out (which may hold %%name%% variables).
   */
  public static class ReplacementValuesConfig implements MoboConfigBase {
    private static final long serialVersionUID = 5326084711295764127L;

    private String in;
    private String out;

    /**
     * in is a regular expression and out a replacement string as String.replaceAll reads them, so
     * $n refers to a captured group and a literal $ or backslash must be escaped. For example, in
     * "(\\d+)" and out "#$1" turn "a12b3" into "a#12b#3". A null in or out throws here, which
     * validate guards against.
     */
    public String applyReplacement(String input) {
      return input.replaceAll(in, out);
    }

    public String getIn() {
      return in;
    }

    public String getOut() {
      return out;
    }

    public void setIn(String in) {
      this.in = in;
    }

    public void setOut(String out) {
      this.out = out;
    }

    @Override
    public void validate() {
      if (in == null || out == null) {
        throw new IllegalArgumentException("Replacement needs in and out: in=" + in + " out=" + out);
      }
      // Compiling here makes a bad pattern fail with PatternSyntaxException during validation
      // instead of on first use. The compiled result is dropped, and applyReplacement compiles in
      // again on each call. out is not checked, so a group reference beyond the pattern's groups
      // still fails only when applied.
      Pattern.compile(in);
    }
  }

  /**
   * Replacements applied to a request, then variables parsed to fill its %%name%% placeholders.
   */
  public static class TransformsConfig implements MoboConfigBase {
    private static final long serialVersionUID = -2707640296178383412L;

    private ReplacementValuesConfig[] replacements;
    private ParsedRequestValue[] vars;

    public ReplacementValuesConfig[] getReplacements() {
      return replacements;
    }

    public ParsedRequestValue[] getVars() {
      return vars;
    }

    public void setReplacements(ReplacementValuesConfig[] replacements) {
      this.replacements = replacements;
    }

    public void setVars(ParsedRequestValue[] vars) {
      this.vars = vars;
    }

    /**
     * Each replacement must have in and out and a compilable in; each var runs its own
     * ParsedRequestValue checks, including the rule against setting both transcode and
     * transcodings.
     */
    @Override
    public void validate() {
      if (replacements != null) {
        for (ReplacementValuesConfig replacement : replacements) {
          replacement.validate();
        }
      }
      if (vars != null) {
        for (ParsedRequestValue var : vars) {
          var.validate();
        }
      }
    }
  }

  /**
   * The response given for a matching request to a pending write: the cached response, or one made
   * by the extender handler named by handler ("@name") from the values of vars.
   */
  public static class WriteResponseConfig extends RequestMatcherConfig {
    private static final long serialVersionUID = 4118573624208712535L;

    private String handler;
    private boolean useCacheResponse = false;
    private ParsedRequestValue[] vars;

    public String getHandler() {
      return handler;
    }

    /**
     * With no vars configured, returns the shared immutable empty map. Otherwise it hands a
     * fixed-size list view of vars, with url, request and acctUid unchanged, to
     * VariableParserConfig.extractStringVariableValues, which builds the map.
     */
    public Map<String, String> getReplacementValues(String url, HttpRequest request, int acctUid) {
      return vars == null ? Collections.<String, String>emptyMap()
          : VariableParserConfig.extractStringVariableValues(Arrays.asList(vars), url, request, acctUid);
    }

    public ParsedRequestValue[] getVars() {
      return vars;
    }

    public boolean isUseCacheResponse() {
      return useCacheResponse;
    }

    public void setHandler(String handler) {
      this.handler = handler;
    }

    public void setUseCacheResponse(boolean useCacheResponse) {
      this.useCacheResponse = useCacheResponse;
    }

    public void setVars(ParsedRequestValue[] vars) {
      this.vars = vars;
    }

    @Override
    public void validate() {
      // Runs the inherited RequestMatcherConfig checks before the vars.
      super.validate();
      if (vars != null) {
        for (ParsedRequestValue var : vars) {
          var.validate();
        }
      }
    }
  }

  /**
   * How a pending write is shown and opened while it waits to be submitted.
   */
  public static class PendingConfig implements MoboConfigBase {
    private static final long serialVersionUID = -6342278410520984911L;

    /**
     * By default a pending item is viewable but cannot be opened unless canOpen is set.
     */
    private boolean canOpen = false;
    private boolean viewable = true;
    private DisplayNameConfig displayName;
    private FormRecreateConfig formRecreate;
    private WriteResponseConfig[] onOpenPendingResponse;
    private ResolveDialogConfig resolveDialog;

    public DisplayNameConfig getDisplayName() {
      return displayName;
    }

    public FormRecreateConfig getFormRecreate() {
      return formRecreate;
    }

    public WriteResponseConfig[] getOnOpenPendingResponse() {
      return onOpenPendingResponse;
    }

    /**
     * Throws NotFoundException instead of returning null when no resolve dialog was set, so
     * callers must handle the missing case.
     */
    public ResolveDialogConfig getResolveDialog() throws NotFoundException {
      if (resolveDialog == null) {
        throw new NotFoundException("No resolve dialog configured");
      }
      return resolveDialog;
    }

    public boolean isCanOpen() {
      return canOpen;
    }

    public boolean isViewable() {
      return viewable;
    }

    public void setCanOpen(boolean canOpen) {
      this.canOpen = canOpen;
    }

    public void setDisplayName(DisplayNameConfig displayName) {
      this.displayName = displayName;
    }

    public void setFormRecreate(FormRecreateConfig formRecreate) {
      this.formRecreate = formRecreate;
    }

    public void setOnOpenPendingResponse(WriteResponseConfig[] onOpenPendingResponse) {
      this.onOpenPendingResponse = onOpenPendingResponse;
    }

    public void setResolveDialog(ResolveDialogConfig resolveDialog) {
      this.resolveDialog = resolveDialog;
    }

    public void setViewable(boolean viewable) {
      this.viewable = viewable;
    }

    /**
     * Only sections that are set are checked. Each onOpenPendingResponse entry runs
     * WriteResponseConfig.validate, which includes its inherited matcher checks.
     */
    @Override
    public void validate() {
      if (displayName != null) {
        displayName.validate();
      }
      if (formRecreate != null) {
        formRecreate.validate();
      }
      if (resolveDialog != null) {
        resolveDialog.validate();
      }
      if (onOpenPendingResponse != null) {
        for (WriteResponseConfig response : onOpenPendingResponse) {
          response.validate();
        }
      }
    }
  }

  /**
   * Which recorded writes count as the same pending item.
   */
  public static class RequestConfig implements MoboConfigBase {
    private static final long serialVersionUID = 2216939585016231872L;

    private boolean multiplePendingAllowed = false;
    private ParsedRequestValue[] uniqueIdentifiers;

    public boolean getMultiplePendingAllowed() {
      return multiplePendingAllowed;
    }

    public ParsedRequestValue[] getUniqueIdentifiers() {
      return uniqueIdentifiers;
    }

    public void setMultiplePendingAllowed(boolean multiplePendingAllowed) {
      this.multiplePendingAllowed = multiplePendingAllowed;
    }

    public void setUniqueIdentifiers(ParsedRequestValue[] uniqueIdentifiers) {
      this.uniqueIdentifiers = uniqueIdentifiers;
    }

    @Override
    public void validate() {
      // Each identifier is checked on its own; a null or empty array passes.
      if (uniqueIdentifiers != null) {
        for (ParsedRequestValue id : uniqueIdentifiers) {
          id.validate();
        }
      }
    }
  }

  /**
   * The steps run before a pending write is submitted.
   */
  public static class SubmitConfig implements MoboConfigBase {
    private static final long serialVersionUID = -1847215003659382390L;

    private PreSubmitProcessingConfig[] preSubmitProcessors;

    public PreSubmitProcessingConfig[] getPreSubmitProcessors() {
      return preSubmitProcessors;
    }

    public void setPreSubmitProcessors(PreSubmitProcessingConfig[] preSubmitProcessors) {
      this.preSubmitProcessors = preSubmitProcessors;
    }

    @Override
    public void validate() {
      // Each pre-submit processor is checked in array order, and the first that throws ends the
      // check.
      if (preSubmitProcessors != null) {
        for (PreSubmitProcessingConfig processor : preSubmitProcessors) {
          processor.validate();
        }
      }
    }
  }

  /**
   * Has no settings, and validate accepts any instance.
   */
  @Deprecated
  public static class SubmitEventConfig implements MoboConfigBase {
    private static final long serialVersionUID = 7365212442301744398L;

    @Override
    public void validate() {
    }
  }

  /**
   * Has no settings, and validate accepts any instance.
   */
  @Deprecated
  public static class WriteRequestParser implements MoboConfigBase {
    private static final long serialVersionUID = -4427381165946216473L;

    @Override
    public void validate() {
    }
  }
}
