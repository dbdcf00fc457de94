/*
 * Adds no fields or behaviour to RequestMatcherConfig; only its type differs.
 */
package com.velledex.common.config;

/**
 * A request that, when seen, asks for its site to be refreshed.
 */
public class RefreshConfig extends RequestMatcherConfig {
  private static final long serialVersionUID = -7703164806652917353L;
}
