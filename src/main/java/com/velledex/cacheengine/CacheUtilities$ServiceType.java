package com.velledex.cacheengine;

/**
 * Specifies the proxy on or VPN on settings
 */
public enum CacheUtilities$ServiceType { VPN, PROXY }
