package com.velledex.common.config;

import com.velledex.common.database.cache.Constants;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Encapsulates a configured response whose reason, headers and body may contain variables filled in from the request.
 * 
 */
public class CacheResponseConfig implements MoboConfigBase {
  private static final String VAR_CHARACTER = "%";
  /**
   * Variables are written as %%NAME%% in the reason, headers and body.
   */
  private static final String VAR_INDICATOR = VAR_CHARACTER + VAR_CHARACTER;
  private static final long serialVersionUID = -3195397239706741147L;
  private static String[][] DEFAULT_VARIABLES;
  private String body;
  private String headers;
  private String reason;
  private int status;
  private ParsedRequestValue[] vars;
  private HttpResponse _response;
  /**
   * Regex for any %%...%% token with no % inside. It strips placeholders left unfilled.
   */
  private final String _unsetVariableFinder;

  /**
   * Creates a new, default instance of {@link CacheResponseConfig}.
   */
  public CacheResponseConfig() {
    _unsetVariableFinder = VAR_INDICATOR + "[^%]+" + VAR_INDICATOR;
  }

  private HttpResponse applyVariableValues(Map varValues) throws ParseException {
    String templateReason = reason;
    String templateHeaders = headers;
    String templateBody = body;
    // All substitutions run before clean-up. In the reverse order, clean-up would strip every
    // placeholder before it could be filled.
    for (Iterator i = varValues.entrySet().iterator(); i.hasNext();) {
      Map.Entry item = (Map.Entry) i.next();
      templateReason = substituteVariables(item, templateReason);
      templateHeaders = substituteVariables(item, templateHeaders);
      templateBody = substituteVariables(item, templateBody);
    }
    templateReason = cleanUnsetVariables(templateReason);
    templateHeaders = cleanUnsetVariables(templateHeaders);
    templateBody = cleanUnsetVariables(templateBody);
    // Headers are Java-unescaped, so a configured "\r\n" text becomes a real line break. Reason
    // and body are not unescaped.
    return new HttpResponse(status, templateReason, StringEscapeUtils.unescapeJava(templateHeaders),
        templateBody == null ? null : templateBody.getBytes());
  }

  private String cleanUnsetVariables(String template) {
    // Example: "Hi %%USER%%!" with no USER value becomes "Hi !".
    return template == null ? null : template.replaceAll(_unsetVariableFinder, "");
  }

  /**
   * Built lazily under the class lock, so concurrent first calls create the table only once.
   */
  private synchronized static String[][] getDefaultVariables() {
    if (DEFAULT_VARIABLES == null) {
      DEFAULT_VARIABLES = new String[][] { { "INTERNALURL_DOMAIN", Constants.INTERNALURL_DOMAIN } };
    }
    return DEFAULT_VARIABLES;
  }

  private Map getVariableValues(String requestUrl, HttpRequest request, int status) {
    // Only called from getResponse when vars is set.
    assert vars != null;
    // Defaults go in first, so a configured var with the same name overrides them.
    Map values = setDefaultVariables(new HashMap());
    for (ParsedRequestValue var : vars) {
      try {
        values.put(var.getName(), var.parse(requestUrl, request, status));
      } catch (NotFoundException ignore) {
        System.err.println("Value not found for variable: " + var.getName());
      }
    }
    return values;
  }

  private Map setDefaultVariables(Map values) {
    String[][] defaultVars = getDefaultVariables();
    assert values != null && defaultVars != null;
    for (int i = 0; i < defaultVars.length; i++) {
      assert defaultVars[i].length == 2;
      values.put(defaultVars[i][0], defaultVars[i][1]);
    }
    return values;
  }

  private String substituteVariables(Map.Entry item, String original) {
    // Only non-null String values are substituted. The key goes into the regex unquoted, while the
    // value is quoted so $ and \ stay literal.
    if (original != null && item.getValue() != null && item.getValue() instanceof String) {
      original = original.replaceAll(VAR_INDICATOR + (String) item.getKey() + VAR_INDICATOR,
          Matcher.quoteReplacement((String) item.getValue()));
    }
    return original;
  }

  /**
   * Gets the body content for the response.
   * 
   * @return The body content for the response.
   */
  public String getBody() {
    return body;
  }

  /**
   * Gets the headers for the response.
   * 
   * @return The headers for the response.
   */
  public String getHeaders() {
    return headers;
  }

  /**
   * Gets the reason line for the response.
   * 
   * @return The reason line for the response.
   */
  public String getReason() {
    return reason;
  }

  /**
   * Gets the most recently built response.
   * 
   * @return The most recently built response.
   */
  public HttpResponse getResponse() {
    return _response;
  }

  /**
   * Gets an instance of the configured response with variable replacements done using the specified parameters.
   * 
   * @param requestUrl
   *          The request URL.
   * @param request
   *          The original request.
   * @param status
   *          The status code.
   * @return An instance of the configured response with variable replacements done using the specified parameters.
   * @throws ParseException
   *           If an error occurs while parsing the response after variable substitution.
   */
  public HttpResponse getResponse(String requestUrl, HttpRequest request, int status) throws ParseException {
    // With vars, the response is rebuilt and stored on every call. Without vars, the one built by
    // initResponse is returned, so initResponse or validate must have run first.
    if (vars != null) {
      _response = applyVariableValues(getVariableValues(requestUrl, request, status));
    }

    // Content-Length is set only for a non-empty body. An empty body keeps whatever headers were
    // configured.
    if (_response.getBody().length > 0) {
      _response.getHeaders().setValue(HttpHeaders.HttpHeaderType.CONTENT_LENGTH,
          String.valueOf(_response.getBody().length));
    }

    return _response;
  }

  /**
   * Gets the status code for the response.
   * 
   * @return The status code for the response.
   */
  public int getStatus() {
    return status;
  }

  /**
   * Gets variables to populate in the response before sending it to the client.
   * 
   * @return Variables to populate in the response before sending it to the client.
   */
  public ParsedRequestValue[] getVars() {
    return vars;
  }

  /**
   * Builds the configured response when no variables are configured.
   * 
   * @throws ParseException
   *           If an error occurs parsing the configured response parts.
   */
  public void initResponse() throws ParseException {
    if (vars == null) {
      _response = new HttpResponse(status, reason, StringEscapeUtils.unescapeJava(headers),
          body == null ? null : body.getBytes());
    }
  }

  /**
   * Sets the body content for the response.
   * 
   * @param body
   *          The body content for the response.
   */
  public void setBody(String body) {
    this.body = body;
  }

  /**
   * Sets the headers for the response.
   * 
   * @param headers
   *          The headers for the response.
   */
  public void setHeaders(String headers) {
    this.headers = headers;
  }

  /**
   * Sets the reason line for the response.
   * 
   * @param reason
   *          The reason line for the response.
   */
  public void setReason(String reason) {
    this.reason = reason;
  }

  /**
   * Sets the status code for the response.
   * 
   * @param status
   *          The status code for the response.
   */
  public void setStatus(int status) {
    this.status = status;
  }

  /**
   * Sets variables to populate in the response before sending it to the client.
   * 
   * @param vars
   *          Variables to populate in the response before sending it to the client.
   */
  public void setVars(ParsedRequestValue[] vars) {
    this.vars = vars;
  }

  /**
   * Performs validation checks on this instance.
   * 
   * @throws IllegalArgumentException
   *           If a validation check fails.
   */
  @Override
  public void validate() {
    try {
      // Zero means unset, so a status code is required.
      if (status == 0) {
        throw new IllegalArgumentException("Must specify a status code");
      }
      // Building the fixed response here makes parse errors in the configured parts show up at
      // validation. With vars set this does nothing, and parsing happens per request.
      initResponse();
    } catch (ParseException e) {
      // Converted so that validate reports every failure as IllegalArgumentException, including
      // the parse offset.
      throw new IllegalArgumentException("Invalid response config: " + e.getMessage() + " pos=" + e.getErrorOffset());
    }
    if (vars != null) {
      for (ParsedRequestValue part : vars) {
        part.validate();
      }
    }
  }
}
