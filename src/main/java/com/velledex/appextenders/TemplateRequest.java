/*
 * Loads an HTTP request template from a zip archive opened through TemplateHelper, fills in its
 * variables, sends it against a crawl action's URL and keeps the response status, headers and
 * body. Request transforms first rewrite headers and body with regex replacements. They then reset
 * and re-detect template variables, assign their values from a response, the request or extender
 * lookups, and substitute them. transformSubject applies the same steps to a crawl action instead
 * of the stored request. The fields _request and the three response fields are shared state:
 * execute fills the response fields, and transformSubject reads them, so execute must run first
 * for response-based variables to have data.
 */
package com.velledex.appextenders;

import com.velledex.appextenders.TemplateHelper.StringVariableReplacer;
import com.velledex.common.config.StringTranscoder;
import com.velledex.common.config.ParsedRequestValue;
import com.velledex.common.config.WriteRequestConfig.ReplacementValuesConfig;
import com.velledex.common.config.WriteRequestConfig.TransformsConfig;
import com.velledex.common.crawl.ProtocolCrawlRequest.ProtocolCrawlAction;
import com.velledex.common.database.cache.FileBackedByteArray;
import com.velledex.common.manager.MoboMmcLogger;
import com.velledex.common.manager.MoboMmcLoggerFactory;
import com.velledex.nativelib.NativeException;
import com.velledex.utilities.ApacheCodecDecoderException;
import com.velledex.utilities.ApacheDigestUtils;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpRequesterAPI;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.http.extended.HttpFileEx;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.naming.ConfigurationException;

import org.apache.log4j.Logger;

public class TemplateRequest
{
  protected static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(TemplateRequest.class.getName());
  private static final MoboMmcLogger MMC = MoboMmcLoggerFactory.getLogger(TemplateRequest.class);
  
  /**
   * With a value of 1 a request is tried at most twice: the first failure sees cnt 0 < 1 and
   * retries, and the second sees cnt 1 and rethrows.
   */
  private static final int MAX_RETRIES = 1; // TODO Externalize?

  /**
   * Used only for extender lookups of "!" variables; the short constructor leaves both null.
   */
  private final String _username,_password;
  /**
   * Passed both to the HTTP request and to extender lookups; zero when the short constructor is
   * used.
   */
  private final long _timeout;
  
  private final TemplateHelper _templateHelper;
  private final AppExtender _extender;
  /**
   * The replacement steps swap in a new HttpRequest here rather than editing the old one in place.
   */
  private HttpRequest _request;
  /**
   * Set only by execute; these stay null or 0 until a request has been sent.
   */
  private String _responseHeaders;
  private int _responseStatusCode;
  private byte[] _responseBody;
  
  /**
   * Builds a template request with no extender, no credentials and a zero timeout.
   */
  public TemplateRequest(String path,int acctUid) throws IOException, ParseException, ConfigurationException
  {
    this(path,null,null,null,0,acctUid);
  }
  
  public TemplateRequest(String path,AppExtender extender,String username,String password,long timeout,int acctUid) throws IOException, ParseException, ConfigurationException
  {
    String resource = null;
    String template = path;
    // Splits at the first backslash, so "login\step1.req" gives template "login" and resource
    // "step1.req"; with no backslash the whole path is the template name.
    if (path.indexOf("\\") != -1)
    {
      resource = path.substring(path.indexOf("\\") + 1);
      template = path.substring(0, path.indexOf("\\"));
    }
    
    _templateHelper = new TemplateHelper(template,acctUid);
    ZipInputStream zis = _templateHelper.getTemplateInputStream();
   
    ZipEntry ze;
    HttpRequest request = null;
    try
    {
    // With a resource named, the first entry whose name, or name without its last extension,
    // equals it ignoring case wins. With none, the archive must hold exactly one entry, and a
    // second entry throws.
    while ((ze = zis.getNextEntry()) != null)
    {
      LOGGER.debug("Opening template: " + ze.getName());
      if (resource != null)
      {
        // We have a specific resource we're looking for...
        if (resource.equalsIgnoreCase(ze.getName()) || resource.equalsIgnoreCase(normalizeTemplateName(ze.getName())))
        {
          // HttpRequest reads straight from the zip stream, which is positioned at the current
          // entry.
          request = new HttpRequest(zis);
          break;
        }
        
        LOGGER.debug("Skipping template: " + ze.getName() + " looking for template: " + resource);
      }
      else
      {
        if (request != null)
          throw new ConfigurationException("Must specify which template to use (name=" + path + ")");
        
        // We will take the first resource in the archive...
        request = new HttpRequest(zis);
      }
      // The break on a match skips this call; the finally below still closes the whole stream.
      zis.closeEntry();
    }
    }
    finally
    {
      zis.close();
    }
    
    // Reached both for an empty archive and when no entry matches the resource.
    if (request == null)
      throw new ConfigurationException("No template found for name=" + path);
    _request = request;
    _extender = extender;
    _username = username;
    _password = password;
    _timeout = timeout;
  }
  
  /**
   * Writes the replaced body into requestCopy and releases the source request's body. When the
   * source has no body, requestCopy is returned with whatever body its header-string constructor
   * gave it.
   */
  private HttpRequest applyBodyReplacement(HttpRequest requestCopy,ProtocolCrawlAction action,HttpRequest request,String in, String out)
    throws IOException, ParseException
  {
    try
    {
      InputStream nBody = null;
      if (request.getBody() != null)
      {
        FileBackedByteArray fbb = new FileBackedByteArray(5 * 1024 * 1024, request.getBody(),action._acctUid);
        request.setBody((byte[])null);
        try
        {
          // FIXME Use regex - this could break other requests if in is in multiple places in body
          fbb.overwriteFragment(ApacheDigestUtils.decodeHex(ApacheDigestUtils.encodeHexString(fbb.getBytesInMemory()).replaceAll(
            "\\G((?:..)*?)" + ApacheDigestUtils.encodeHexString(findInString(fbb.getBytesInMemory(),in).getBytes()),"$1" + ApacheDigestUtils.encodeHexString(out.getBytes())).toCharArray()));
          nBody = fbb.getBytes();
          requestCopy.setBody(nBody,fbb.getNewBodyLength());
        }
        finally
        {
          // The stream is closed and the backing storage cleaned up whether or not the overwrite
          // succeeded.
          if (nBody != null)
            try { nBody.close(); } catch (IOException ex) { LOGGER.warn("Error closing stream",ex); }
          fbb.cleanup();
        }
      }
    }
    catch(ApacheCodecDecoderException x)
    {
      // Hex decoding failures reach callers as a ParseException at offset 0.
      throw new ParseException("Unable to decode replacement body: " + x.getMessage(),0);
    }
    
    return requestCopy;
  }
  
  private HttpRequest applyReplacement(ProtocolCrawlAction action,HttpRequest request, String in, String out)
  	throws IOException, ParseException
  {
    LOGGER.debug("applyReplacments: in=" + in + " out=" + out);
    // For headers, in is used as a regex and out as a replacement string, so "$1" in out refers to
    // a group. The body instead resolves the regex to literal text first.
    HttpRequest requestCopy = new HttpRequest(request.getHeadersString().replaceAll(in,out));
    return applyBodyReplacement(requestCopy,action,request,in,out);
  }
  
  private HttpRequest applyReplacements(ProtocolCrawlAction action,HttpRequest request,ReplacementValuesConfig[] replacements)
  	throws IOException, ParseException
  {
    // Replacements run in array order, each on the previous result; a null array returns the
    // request unchanged.
    if (replacements != null)
      for (ReplacementValuesConfig replacement : replacements)
        request = applyReplacement(action,request,replacement.getIn(),replacement.getOut());
    return request;
  }
  
  private void applyReplacements(ProtocolCrawlAction action, ReplacementValuesConfig[] replacements)
    throws IOException, ParseException
  {
    _request = applyReplacements(action,_request,replacements);
  }
  
  // With a sub path the sub path is matched against the url, otherwise the value is matched against the message
  private void assignVariableValue(ParsedRequestValue vConfig,String message,String url)
  {
    String path = vConfig.getValue();
    String response = url;
    if (vConfig.getSubPath() != null && !vConfig.getSubPath().isEmpty())
      path = vConfig.getSubPath();
    else
      response = message;
    
    // matches() must cover the whole input. The value becomes the last capture group, or the whole
    // input if the pattern has no groups. For example "(?s).*token=(\w+).*" on "...token=abc..."
    // yields "abc". With no match, the pattern text itself becomes the value.
    Pattern p = Pattern.compile(path,Pattern.DOTALL | Pattern.MULTILINE);
    Matcher m = p.matcher(response);
    if (m.matches())
      path = m.group(m.groupCount());
    
    String value = path;
    // The configured StringTranscoder step runs first, then the config's own transcode on its
    // result.
    if (vConfig.getTranscode() != null)
      value = StringTranscoder.transcode(value,vConfig.getTranscode());
    
    value = vConfig.transcode(value);
    
    assignVariableValue(vConfig.getName(),value);
  }
  
  private void assignVariableValue(String name,String value)
  {
    // A later assignment to the same name replaces the earlier replacer.
    _templateHelper.getVariables().put(name,new StringVariableReplacer(value));
  }
  
  private void assignVariableValues(ProtocolCrawlAction action,String responseHeaders,byte[] responseBody,ParsedRequestValue[] vConfigs)
    throws NativeException, IOException, ParseException, TimeoutException, ConfigurationException
  {
    // Rebuilds the crawl action as a request so "request"-sourced variables and extender lookups
    // can see it.
    HttpRequest r = null;
    if (action != null)
    {
      r = new HttpRequest();
      r.setRequestLine(action._verb,action._url,"HTTP/1.1"); // TODO: Is this always right?
      r.setHeaders(action._headers);
      r.setBody(action._bodyData != null ? action._bodyData.getBytes() : null);
    }
    
    assignVariableValues(r,action._url,responseHeaders,responseBody,vConfigs,action._acctUid);
  }
  
  private void assignVariableValues(HttpRequest request,String url,String responseHeaders,byte[] responseBody,ParsedRequestValue[] vConfigs,int acctUid)
    throws NativeException, ParseException, TimeoutException, ConfigurationException
  {
    if (vConfigs != null)
      for (ParsedRequestValue vConfig : vConfigs)
      {
        HttpResponse response = null;
        // A "!" source asks the extender, using the name after the "!". The response is passed as
        // null when there are no headers. On NotFoundException the variable is only logged and
        // stays unset.
        if (vConfig.getSource() != null && vConfig.getSource().startsWith("!"))
        {
          if (responseHeaders != null)
          {
            response = new HttpResponse(responseHeaders);
            response.setBody(responseBody);
          }
          
          try
          {
            assignVariableValue(vConfig.getName(),_extender.findVariableValue(
              vConfig.getSource().substring("!".length()),url,request,response,_username,_password,_timeout,acctUid));
          }
          catch (NotFoundException ex)
          {
            LOGGER.error("Variable: " + vConfig.getName() + " source: " + vConfig.getSource() + " not found",ex);
          }
        }
        else if (vConfig.getSource() != null && vConfig.getSource().equalsIgnoreCase("request"))
          assignVariableValue(vConfig,request.toString(),url);
        else if (responseHeaders != null)
        {
          response = new HttpResponse(responseHeaders);
          response.setBody(responseBody);
          assignVariableValue(vConfig,response.toString(),url);
        }
      }
  }
  
  private void assignVariables(Map<String, String> vm)
  {
    if (vm != null)
      for (Map.Entry<String, String> e : vm.entrySet())
        assignVariableValue(e.getKey(),e.getValue());
  }
  
 /**
  * Treats out as a regex inside ".*(...).*" and returns the text its group matched. The greedy
  * leading ".*" means the last occurrence wins. With null bytes or no match, out comes back
  * unchanged. The bytes are decoded with the platform default charset.
  */
 private String findInString(byte[] in,String out)
  {
    if (in != null)
    {
      String s = new String(in);
      Pattern pattern = Pattern.compile(".*(" + out + ").*", Pattern.DOTALL | Pattern.MULTILINE);
      Matcher matcher = pattern.matcher(s);
      if (matcher.matches())
        out = matcher.group(1);
    }
    
    return out;
  }
  
 private static String normalizeTemplateName(String name)
 {
   // Strips from the last dot only, so "a.b.req" becomes "a.b"; a name with no dot is returned as
   // is.
   return name.lastIndexOf('.') != -1 ? name.substring(0, name.lastIndexOf('.')) : name;
 }
  
  /**
   * Assigns the given values and then substitutes them into the stored request, so the values must
   * be set before the replace.
   */
  public void applyVariables(Map<String, String> vm) throws IOException, ParseException
  {
    assignVariables(vm);
    _request = _templateHelper.replaceVariables(_request);
  }
  
  public void execute(ProtocolCrawlAction action) throws NativeException, MalformedURLException, ParseException, TimeoutException
  {
    URL base = new URL(action._url); // FIXME: Maybe there's a better url to use here?
    URL url = new URL(base,_request.getRequestLine().getUri());
    HttpFileEx requester = new HttpFileEx(_request.getRequestLine().getMethod(),url.toString(),_request);
    try
    {
      HttpResponse response = new HttpResponse();
      
      LOGGER.debug("Sending request " + _request.getRequestLine());
      int cnt = 0;
      while (true)
      {
        try
        {
          response = requester.request(_timeout,HttpRequesterAPI.Flag.FORCE_ORIGIN);
          break;
        }
        catch (NativeException x)
        {
          if (cnt++ < MAX_RETRIES)
            LOGGER.error("Request failed, retrying: " + _request.getRequestLine());
          else
            throw x;
        }
      }

      _responseStatusCode = response.getStatusLine().getStatusCode();
      _responseHeaders = response.getHeadersString();
      // The body is cloned, so the stored array is independent of the response object.
      _responseBody = response.getBody() == null ? null : response.getBody().clone();
    }
    catch (NativeException x)
    {
      LOGGER.error("Request failed: " + _request.getRequestLine() + " detail=" + x.getMessage());
      MMC.log("Request failed: " + _request.getRequestLine() + " detail=" + x.getMessage());
      throw x;
    }
    catch (TimeoutException x)
    {
      LOGGER.error("Request timed out: " + _request.getRequestLine() + " detail=" + x.getMessage());
      MMC.log("Request timed out: " + _request.getRequestLine() + " detail=" + x.getMessage());
      throw x;
    }
    catch (ParseException x)
    {
      LOGGER.error("Parse error: req=" + _request.getRequestLine() + " pos=" + x.getErrorOffset() + " detail=" + x.getMessage());
      throw x;
    }
  }
  
  public HttpRequest getRequest() { return(_request); }
  
  public byte[] getResponseBody() { return(_responseBody); }
  
  public String getResponseHeaders() { return(_responseHeaders); }
  
  public int getResponseStatusCode() { return(_responseStatusCode); }
  
  /**
   * The steps must run in this order: replacements run first, variables are detected on text still
   * holding placeholders, then values are assigned and only then substituted. Substituting earlier
   * would leave nothing to detect.
   */
  public void transformRequest(ProtocolCrawlAction action,String response,byte[] rspBody,TransformsConfig transforms)
    throws NativeException, IOException, ParseException, TimeoutException, ConfigurationException
  {
    if (transforms != null)
    {
      applyReplacements(action,transforms.getReplacements());
      // Only var name/values changed, which changes will get replaced by next call...
      _templateHelper.resetVariables();
      _templateHelper.detectVariables(_request.toString()); // At this point, template variables have not been replaced yet...
      
      assignVariableValues(action,response,rspBody,transforms.getVars());
      _request = _templateHelper.replaceVariables(_request); // Now we are ready to actually replace variables
    }
  }
  
  /**
   * Variables here draw on the stored template request and on the response kept by the last
   * execute. The new action keeps the original URL, so only method, headers and body reflect the
   * replacements. With null transforms the same action object is returned.
   */
  public ProtocolCrawlAction transformSubject(ProtocolCrawlAction action,TransformsConfig transforms)
    throws NativeException, IOException, ParseException, TimeoutException, ConfigurationException
  {
    ProtocolCrawlAction rval = action;
    if (transforms != null)
    {
      HttpRequest r = new HttpRequest();
      r.setRequestLine(action._verb,action._url,"HTTP/1.1"); // TODO: Is this always right?
      r.setHeaders(action._headers);
      r.setBody(action._bodyData == null ? null : action._bodyData.getBytes());
      r = applyReplacements(action,r,transforms.getReplacements());
      // Only var name/values changed, which changes will get replaced by next call...
      _templateHelper.resetVariables();
      _templateHelper.detectVariables(r.toString()); // At this point, template variables have not been replaced yet...

      assignVariableValues(_request,action._url,_responseHeaders,_responseBody,transforms.getVars(),action._acctUid);
      r = _templateHelper.replaceVariables(r); // Now we are ready to actually replace variables
      try
      {
        rval = new ProtocolCrawlAction(action._acctUid,r.getRequestLine().getMethod(),action._url,r.getHeaders().toString(),r.getBody());
      }
      catch (IOException x)
      {
        // IOException is rethrown unchecked, so this method adds no checked exception for building
        // the new action.
        throw new IllegalStateException("Unexpected error reading a string",x);
      }
    }
    
    return(rval);
  }
}
