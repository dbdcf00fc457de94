package com.velledex.common.crawl;

import com.velledex.common.config.AppConfig;
import com.velledex.common.database.cache.WriteRequestMetaInfo;
import com.velledex.utilities.exceptions.RequestFailedException;
import com.velledex.web.http.HttpRequest;

/**
 * <p>
 * Title: HttpResponseInterpreterAPI
 * </p>
 */
public interface HttpResponseInterpreterAPI
{
  /**
   * Returns true or false based on whether the response sent to this was a
   * failure or success case. If none of the configured matchers matched, then
   * an exception is thrown
   * 
   * @param headerLine the response string sent back from the server
   * @param gzippedData the compressed data sent back
   * @return true or false based on whether this was a failure or success
   *         request
   * @throws RequestFailedException
   */
  public boolean interpretResponse(HttpRequest request, int statusCode,
        String headerLine, byte[] gzippedData,
        ProtocolCrawlRequest.ProtocolCrawlAction protocolCrawlAction,
        WriteRequestMetaInfo thisItem, AppConfig config)
        throws RequestFailedException;
}
