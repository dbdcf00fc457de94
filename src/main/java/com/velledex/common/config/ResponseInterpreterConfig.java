/*
 * Holds one response-matching case: up to three regular expressions, for the response body, the
 * subpath and the headers, plus flags and messages that go with a match. ResponseHandlerConfig
 * keeps arrays of these as its success and failure cases and validates each one. Each expression
 * setter compiles its pattern as soon as it is called, so the pattern getters return null until
 * the matching setter has run. validate only checks that at least one expression was given.
 */
package com.velledex.common.config;

import java.util.regex.Pattern;

/**
 * Contains information about how Mobo-like Requests work, including things
 * which indicate conflict, error, and progress.
 */
public class ResponseInterpreterConfig implements MoboConfigBase 
{
   private static final long serialVersionUID = -5466478218172276594L;
 
   /**
    * Default messages, kept unless setErrorMsg or setVerboseErrorMsg replace them.
    */
   private String errorMsg = "FAILED";
   private String verboseErrorMsg = "Submit Form Request Failed";

   private boolean retryRequest = false;
   private boolean isFormPostback = false;
   /**
    * Has no initializer, so like the other flags it starts as false.
    */
   private boolean conflictCase;
   private boolean manualResolution = false;

   // Regular expressions matched against the response body, subpath and headers
   private String body;
   private String subPath;
   private String headers;

   // Compiled forms of the above expressions
   private Pattern bodyPattern;
   /**
    * Each pattern is null until its setter runs, so callers must null-check before matching.
    */
   private Pattern subPathPattern;
   private Pattern headersPattern;
   

   public String getBody()
   {
      return body;
   }

   public Pattern getBodyPattern()
   {
      return bodyPattern;
   }

   public boolean getConflictCase()
   {
      return conflictCase;
   }

   public String getErrorMsg()
   {
      return errorMsg;
   }

   public String getHeaders()
   {
      return headers;
   }

   public Pattern getHeadersPattern()
   {
      return headersPattern;
   }

   public boolean getIsFormPostback()
   {
      return isFormPostback;
   }
   
   public boolean getManualResolution()
   {
      return manualResolution;
   }
   
   public boolean getRetryRequest()
   {
      return retryRequest;
   }

   public String getSubPath()
   {
      return subPath;
   }

   public Pattern getSubPathPattern()
   {
      return subPathPattern;
   }

   public String getVerboseErrorMsg()
   {
      return verboseErrorMsg;
   }

   public void setBody(String body)
   {
      this.body = body;
      // Compiling here makes a bad expression fail with PatternSyntaxException when it is set, not
      // later during matching.
      this.bodyPattern = Pattern.compile(body);
   }

   public void setConflictCase(boolean conflictCase)
   {
      this.conflictCase = conflictCase;
   }

   public void setErrorMsg(String errorMsg)
   {
      this.errorMsg = errorMsg;
   }

   public void setHeaders(String headers)
   {
      this.headers = headers;
      this.headersPattern = Pattern.compile(headers);
   }

   public void setIsFormPostback(boolean isFormPostback)
   {
      this.isFormPostback = isFormPostback;
   }

   public void setManualResolution(boolean manualResolution)
   {
      this.manualResolution = manualResolution;
   }

   public void setRetryRequest(boolean retryRequest)
   {
      this.retryRequest = retryRequest;
   }

   public void setSubPath(String subPath)
   {
      this.subPath = subPath;
      this.subPathPattern = Pattern.compile(subPath);
   }

   public void setVerboseErrorMsg(String verboseErrorMsg)
   {
      this.verboseErrorMsg = verboseErrorMsg;
   }

   /***************************************
    *        CONFIG VALIDATION METHODS        *
    ***************************************
    */
   /**
    * Validates configuration values. If invalid values exist, throws an IllegalArgumentException.
    */
   @Override
   public void validate()
   {
      // Passes when any one expression is set. For example, a case with only subPath set is valid,
      // and its body and header patterns stay null.
      if (body == null && subPath == null && headers == null)
      {
         throw new IllegalArgumentException("Response Interpreter Configuration missing regular expression.");
      }
   }

}
