/*
 * Body-reading callback that HttpResponse.addIncrementalData hands to its body step; passing null
 * skips that step, so no body is read on that call.
 */
package com.velledex.web.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public interface IncrementalBodyHandlerAPI {

  public boolean beforeReadBodyNotChunked(IncrementalWorkVars vars);
  public boolean beforeWriteBody(IncrementalWorkVars vars);
  public int readBodyNotChunked(final InputStream in, Logger log)
      throws IOException;

}
