package com.velledex.common.config;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Configuration for indexing specific types of documents stored in the Moboed site.
 * 
 */
public class CacheIndexerConfig implements MoboConfigBase {
  private static final long serialVersionUID = -4126914987384573666L;
  private String[] _htmlContentTypes = new String[] { ".*html.*", "text/plain" };
  private long _maxDocumentSizeMB = 16L;
  /**
   * Compiled form of _htmlContentTypes. It stays null until setHtmlContentTypes or validate runs,
   * because the default array is not compiled at construction.
   */
  private Set _htmlContentTypePatterns;

  /**
   * Creates a new, default instance of {@link CacheIndexerConfig}.
   */
  public CacheIndexerConfig() {
  }

  /**
   * Gets the compiled content type patterns that will trigger Moboed indexing.
   * 
   * @return The compiled content type patterns that will trigger Moboed indexing
   */
  public synchronized Set getHtmlContentTypePatterns() {
    return _htmlContentTypePatterns;
  }

  /**
   * Gets the configured content type patterns that will trigger Moboed indexing.
   * 
   * @return The configured content type patterns that will trigger Moboed indexing
   */
  public String[] getHtmlContentTypes() {
    return _htmlContentTypes;
  }

  /**
   * Gets the configured maximum document size that will be Moboed.
   * 
   * @return The configured maximum document size that will be Moboed.
   */
  public long getMaxDocumentSizeBytes() {
    // Converts megabytes to bytes. The default 16 gives 16 * 1024 * 1024 = 16,777,216.
    return _maxDocumentSizeMB * 1024L * 1024L;
  }

  /**
   * Gets the configured maximum document size that will be Moboed, in Megabytes.
   * 
   * @return The configured maximum document size that will be Moboed, in Megabytes.
   */
  public long getMaxDocumentSizeMB() {
    return _maxDocumentSizeMB;
  }

  /**
   * Sets the configured content type patterns that will trigger Moboed indexing.
   * 
   * @param contentTypes
   *          The configured content type patterns that will trigger Moboed indexing.
   */
  public void setHtmlContentTypes(String[] contentTypes) {
    // The array is stored as given and recompiled; a null argument clears the compiled set. An
    // invalid pattern throws PatternSyntaxException, which is an IllegalArgumentException.
    _htmlContentTypes = contentTypes;
    if (_htmlContentTypes == null) {
      _htmlContentTypePatterns = null;
    } else {
      _htmlContentTypePatterns = new HashSet(contentTypes.length);
      for (String contentType : contentTypes) {
        _htmlContentTypePatterns.add(Pattern.compile(contentType));
      }
    }
  }

  /**
   * Sets the configured maximum document size that will be Moboed, in Megabytes.
   * 
   * @param size
   *          The configured maximum document size that will be Moboed, in Megabytes,
   */
  public void setMaxDocumentSizeMB(long size) {
    _maxDocumentSizeMB = size;
  }

  /**
   * Performs validity checks on this instance.
   * 
   * @throws IllegalArgumentException
   *           if a validation check fails.
   */
  @Override
  public void validate() {
    // Recompiles the current patterns, so after validation the compiled set matches the default or
    // configured values.
    setHtmlContentTypes(_htmlContentTypes);
  }
}
