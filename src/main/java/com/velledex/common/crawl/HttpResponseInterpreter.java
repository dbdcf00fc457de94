package com.velledex.common.crawl;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.ResponseHandlerConfig;
import com.velledex.common.config.ResponseInterpreterConfig;
import com.velledex.common.database.cache.WriteRequestMetaInfo;
import com.velledex.javax.naming.ConfigurationException;
import com.velledex.utilities.exceptions.RequestFailedException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.dom.DocFactory;
import com.velledex.web.http.HttpHeaders;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * <p>
 * Title: HttpResponseInterpreter
 * </p>
 * <p>
 * Description: Parse and interpret an HTTP response to determine if it's an
 * error or success condition and produce the appropriate message back to the
 * client
 * </p>
 */
public class HttpResponseInterpreter implements HttpResponseInterpreterAPI
{
  private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(HttpResponseInterpreter.class.getName());
  
  private ResponseHandlerConfig _config;
  
  public HttpResponseInterpreter(ResponseHandlerConfig config)
        throws ConfigurationException
  {
    // Failure cases are optional, but success cases are required. interpretResponse iterates them
    // without a null check.
    if( config == null )
    {
      throw new ConfigurationException(
            "No interpreter configuration available for this reqeuest.");
    }
    
    // Check parameters
    if( config.getSuccessCases() == null )
    {
      throw new ConfigurationException(
            "Cannot interpret response without a default interpreter.");
    }
    _config = config;
  }
  
  /**
   * Evaluate the url, header or body to determine if it matches properties in
   * the config
   * 
   * @param header the extracted header from the response
   * @param body the extracted body from the response
   * @param url the url of the request
   * @param originalRequest the original request (we may pass this around to
   *          multiple interpreters)
   * @param interpreterConfig the config for a sigle interpreter to compare so
   *          evaluate against
   */
  private boolean evaluateResponse(String header, String body, String url,
        HttpRequest originalRequest,
        ResponseInterpreterConfig interpreterConfig, AppConfig config)
  {
    boolean result = false;
    
    boolean matched = false;
    // Only the first configured pattern is tried, in the order sub-path, header, body. matches()
    // needs the whole string to match. With no pattern set the result is false.
    Pattern pattern = interpreterConfig.getSubPathPattern();
    if( pattern != null )
    { // Evaluate URL Path
      matched = pattern.matcher(url).matches();
    }
    else
    {
      // Evaluate header first
      pattern = interpreterConfig.getHeadersPattern();
      if( pattern != null )
      {
        matched = pattern.matcher(header).matches();
      }
      else
      {
        pattern = interpreterConfig.getBodyPattern();
        if( pattern != null )
        {
          matched = pattern.matcher(body).matches();
        }
      }
    }
    
    // For a form-postback case a pattern match is not enough. The body must also hold a form that
    // maps to a write request config. A null body, a parse error or a bad URL gives false.
    if( matched == true && interpreterConfig.getIsFormPostback() == true )
    {
      if( body == null )
      {
        result = false;
      }
      else
      {
        try
        {
          // The HTML doctype is prefixed so the body is parsed as HTML rather than as bare XML.
          Document document = DocFactory.newInstance(
                "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Frameset//EN\">"
                      + body, false, config.isNamespaceProcessingDisabled());
          
          NodeList nodeList = document.getElementsByTagName("form");
          if( nodeList.getLength() > 0 )
          {
            // The url is empty when no meta info was given. That throws here and is logged, so the
            // result is false.
            URL curUrl = new URL(url);
            for( int i = 0; i < nodeList.getLength(); i++ )
            {
              if( isPostbackForm(config, nodeList.item(i), curUrl,
                    originalRequest) == true )
              {
                return true;
              }
            }
          }
        }
        catch( SAXException e )
        {
          LOGGER.error("Error parsing HTML: " + body, e);
        }
        catch( MalformedURLException e )
        {
          LOGGER.error("Error parsing url: " + url, e);
        }
      }
    }
    else
    {
      result = matched;
    }
    return result;
  }
  
  /**
   * Extract the body of a request given the gzipped content, content type
   * header, etc
   * 
   * @param headerLine The header line from the request
   * @param gzippedData The gzipped data
   * @return The string representation of the gzipped data
   */
  public static String extractContentAsString(String headerLine,
        byte[] gzippedData)
  {
    HttpHeaders httpHeader = null;
    
    // This skips the status line. "HTTP/1.1 200 OK\r\nContent-Type: x" leaves "Content-Type: x".
    // With no CRLF, indexOf gives -1, so only the first character is dropped.
    int startIndex = headerLine.indexOf("\r\n");
    
    String headerRest = headerLine.substring(startIndex + 2);
    
    try
    {
      httpHeader = new HttpHeaders(headerRest);
    }
    catch( ParseException e1 )
    {
      LOGGER.warn("Unable to parse http header. Header=" + headerRest);
      return "";
    }
    
    byte[] gunzipedData = gzippedData;
    String contentEncoding = StringUtils.defaultString(
          httpHeader.getHeaderLine(HttpHeaderType.CONTENT_ENCODING));
    
    // A substring test, so "x-gzip" is unzipped too.
    if( contentEncoding.contains("gzip") == true )
    {
      try
      {
        gunzipedData = gunzipData(gzippedData);
      }
      catch( IOException e )
      {
        LOGGER.warn(
              "Unable to gunzip content data. " + "error=" + e.getMessage());
        return "";
      }
    }
    
    // "text/html; charset=ISO-8859-1" gives "ISO-8859-1", and no charset gives "".
    String charsetName = StringUtils.strip(getHeaderSubValueFirstOccurance(
          httpHeader, HttpHeaderType.CONTENT_TYPE, "charset"), "\"");
    String returnString = "";
    Charset charSet = null;
    
    if( StringUtils.isBlank(charsetName) == false )
    {
      // An unknown charset yields an empty body instead of falling back to UTF-8.
      charSet = safeCharsetGet(charsetName);
      if( charSet == null )
      {
        LOGGER.warn("Unable to get charset: " + charsetName);
        return "";
      }
    }
    else
    {
      charSet = Charset.forName("UTF-8");
    }
    
    if( gunzipedData == null )
    {
      return "";
    }
    
    returnString = new String(gunzipedData, charSet);
    return returnString;
  }
  
  /**
   * Returns the first occurrance of a header sub-value
   * 
   * @param httpHeader the header from which the sub-value will be extracted
   * @param subKey the key in the sub-value (for example, charset)
   * @return the value associated with the header's sub-key
   */
  public static String getHeaderSubValueFirstOccurance(HttpHeaders httpHeader,
        HttpHeaders.HttpHeaderType httpHeaderType, String subKey)
  {
    // The value runs up to a ';' or whitespace, so quotes stay part of it: charset="utf-8" yields
    // "utf-8" with its quotes.
    Pattern pattern = Pattern
          .compile("\\b" + Pattern.quote(subKey) + "=([^;\\s]*)");
    
    Matcher matcher = pattern.matcher(StringUtils.defaultString(
          httpHeader.getHeaderLine(HttpHeaderType.CONTENT_TYPE)));
    String firstValue = "";
    if( matcher.find() == true )
    {
      firstValue = StringUtils.defaultString(matcher.group(1));
    }
    
    return firstValue;
  }
  
  public static byte[] gunzipData(byte[] gzippedData)
        throws IOException
  {
    GZIPInputStream gunzippedStream = null;
    byte[] result = null;
    try
    {
      gunzippedStream = new GZIPInputStream(
            new ByteArrayInputStream(gzippedData));
      result = IOUtils.toByteArray(gunzippedStream);
    }
    finally
    {
      // This runs even when reading fails. closeQuietly accepts the null left when the stream
      // constructor throws.
      IOUtils.closeQuietly(gunzippedStream);
    }
    return result;
  }
  
  /**
   * Is the node a form that generates posts?
   * 
   * @param node
   * @return
   */
  private boolean isPostbackForm(AppConfig config, Node node, URL curUrl,
        HttpRequest originalRequest)
  {
    boolean result = false;
    if( node.hasAttributes() == true )
    {
      NamedNodeMap attrMap = node.getAttributes();
      Node formMethod = attrMap.getNamedItem("method");
      Node formUrl = attrMap.getNamedItem("action");
      
      if( formMethod != null && formMethod.getNodeValue() != null
            && formUrl != null && formUrl.getNodeValue() != null )
      {
        try
        {
          URL url = new URL(curUrl, formUrl.getNodeValue());
          Object writeRequestConfig = config.getWriteRequestConfig(
                formMethod.getNodeValue().toUpperCase(), url.toString(),
                originalRequest.getHeaders().toString(),
                originalRequest.getBody());
          if( writeRequestConfig != null )
          {
            result = true;
          }
        }
        catch( MalformedURLException e )
        {
          LOGGER.warn("Error parsing URL: " + curUrl.toString()
                + " form action: " + formUrl.getNodeValue(), e);
        }
        catch( ParseException e )
        {
          LOGGER.warn("Error parsing URL: " + curUrl.toString()
                + " form action: " + formUrl.getNodeValue(), e);
        }
      }
    }
    return result;
  }
  
  /**
   * A variant to the charset.forName method that doesn't throw checked
   * exceptions
   * 
   * @param charsetName to get a charset for
   * @return The charset associated with the passed in charsetName (or null upon
   *         unsupported exceptions)
   */
  public static Charset safeCharsetGet(String charsetName)
  {
    Charset charset = null;
    try
    {
      charset = Charset.forName(charsetName);
    }
    catch( IllegalCharsetNameException e )
    {
      // Continue on to return null
    }
    catch( UnsupportedCharsetException e )
    {
      // Continue on to return null
    }
    return charset;
  }
  
  @Override
  public boolean interpretResponse(HttpRequest request, int statusCode,
        String headerLine, byte[] gzippedData,
        ProtocolCrawlRequest.ProtocolCrawlAction protocolCrawlAction,
        WriteRequestMetaInfo metaInfo, AppConfig config)
        throws RequestFailedException
  {
    String decodedBody = extractContentAsString(headerLine, gzippedData);
    ResponseInterpreterConfig matchedCase = null;
    
    String originalFormUrl = "";
    // The URL matched against prefers the original form URL and falls back to the open URL. It is
    // "" when there is no meta info.
    if( metaInfo != null )
    {
      if( metaInfo.getOriginalFormUrl() == null )
      {
        originalFormUrl = metaInfo.getOpenUrl();
      }
      else
      {
        originalFormUrl = metaInfo.getOriginalFormUrl();
      }
    }
    
    // Check for Failure cases
    if( _config.getFailureCases() != null )
    {
      // Failure cases are checked first and the first match throws. A response matching both a
      // failure and a success case is therefore a failure.
      for( ResponseInterpreterConfig failureCase : _config.getFailureCases() )
      {
        if( evaluateResponse(headerLine, decodedBody, originalFormUrl, request,
              failureCase, config) == true )
        {
          throw new RequestFailedException(failureCase.getErrorMsg(),
                failureCase.getVerboseErrorMsg(),
                failureCase.getRetryRequest(), failureCase.getConflictCase(),
                failureCase.getManualResolution());
        }
      }
    }
    
    // Now check for Success cases
    boolean matched = false;
    // Every success case is evaluated, with no early exit. The error details used on no match come
    // from the last case in the list.
    for( ResponseInterpreterConfig interpreterConfig : _config
          .getSuccessCases() )
    {
      matchedCase = interpreterConfig;
      matched |= evaluateResponse(headerLine, decodedBody, originalFormUrl,
            request, interpreterConfig, config);
    }
    
    if( !matched )
    {
      throw new RequestFailedException(matchedCase.getErrorMsg(),
            matchedCase.getVerboseErrorMsg(), matchedCase.getRetryRequest(),
            matchedCase.getConflictCase(),
            matchedCase.getManualResolution());
    }
    // When reached, this is always true.
    return matched;
  }
}
