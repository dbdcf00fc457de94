package com.velledex.cache.pending.serialize;

import android.util.Base64;

import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.crawl.ProtocolCrawlRequest;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;

import java.io.IOException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains a reformated class that'll be used to generate
 * JSON for pending item searches
 */
public class PendingItemSearchResponse
{
   // Regex strings to detect binary encoded content type
   private static final String[] BINARY_CONTENT_TYPES =
   { "(?i)audio/.*",
         "(?i)image/.*", "(?i)message/.*", "(?i)multipart/.*", "(?i)video/.*", "(?i)application/msword",
         "(?i)application/vnd\\.ms-.*", "(?i)application/vnd.openxml.*",

   };

   // Compiled patterns to match against binary encoded content type
   private static final Pattern[] BINARY_CONTENT_TYPE_PATTERNS = new Pattern[BINARY_CONTENT_TYPES.length];

   /**
    * The patterns are compiled once when the class loads, at the same index as their source
    * strings.
    */
   static
   {
      for (int i = 0; i < BINARY_CONTENT_TYPES.length; i++)
      {
         BINARY_CONTENT_TYPE_PATTERNS[i] = Pattern.compile(BINARY_CONTENT_TYPES[i]);
      }
   }

   public String requestUrl;
   public String requestMethod;
   public String requestContentType;
   public String requestBody;
   public String requestStatus;
   public boolean requestBodyIsBinaryEncoded = false;

   /**
    * Constructor for reformatting crawlrequest
    */
   public PendingItemSearchResponse(CrawlRequest crawlRequest) throws IOException, ParseException
   {
      // This check runs only with assertions enabled. Otherwise a request that is not a
      // ProtocolCrawlRequest fails at the cast below.
      assert crawlRequest.isPendingWrite();

      // Convert the crawl request to an http request object.
      ProtocolCrawlRequest protocolCrawlRequest = (ProtocolCrawlRequest) crawlRequest;

      // Only the first step of the sequence is used. An empty sequence throws
      // ArrayIndexOutOfBoundsException.
      HttpRequest request = new HttpRequest(protocolCrawlRequest._sequence[0]._verb, protocolCrawlRequest._sequence[0]._url,
            protocolCrawlRequest._sequence[0]._headers, null);

      requestUrl = protocolCrawlRequest._sequence[0]._url;
      requestMethod = protocolCrawlRequest._sequence[0]._verb;

      requestContentType = request.getHeaders().getValue(HttpHeaderType.CONTENT_TYPE);

      // The content type is read again inside encodeBinaryBody to set the binary flag.
      requestBody = encodeBinaryBody(protocolCrawlRequest._sequence[0]._bodyData.getBytes(), request);

      requestStatus = crawlRequest.getStatus().toString();
   }

   /**
    * Set the binary encoded flag for binary content types and return the body as a string.
    */
   private String encodeBinaryBody(byte[] body, HttpRequest request)
   {
      String contentType = request.getHeaders().getValue(HttpHeaderType.CONTENT_TYPE);

      // A missing content type is treated as text, so the flag stays false.
      if (contentType != null && isBinaryData(contentType))
      {
         requestBodyIsBinaryEncoded = true;
         return Base64.encodeToString(body, Base64.NO_WRAP);
      }

      // Text bodies are decoded with the platform default charset.
      return new String(body);
   }

   private boolean isBinaryData(String contentType)
   {
      assert contentType != null;

      boolean found = false;

      for (Pattern pattern : BINARY_CONTENT_TYPE_PATTERNS)
      {
         // matches() must cover the whole string, but the trailing ".*" absorbs parameters. For
         // example, "IMAGE/PNG; q=1" matches "(?i)image/.*", while "text/html" matches nothing.
         Matcher matcher = pattern.matcher(contentType);

         if (matcher.matches())
         {
            found = true;

            break;
         }
      }

      return found;
   }
}
