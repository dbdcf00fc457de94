/*
 * A DataCompressionProxyForwardingAlternateConfig whose constructor fills the proxy hostname map
 * with one relay hostname for each of five DcpServerRegion values, including AUTO.
 */
package com.velledex.common.config;

import com.velledex.utilities.DcpServerRegion;

import java.util.HashMap;
import java.util.Map;

public class WifiPrivacyOnlyProxyFowardingConfig
        extends DataCompressionProxyForwardingAlternateConfig
{
    private static final long serialVersionUID = -8381439626256861516L;

    public WifiPrivacyOnlyProxyFowardingConfig()
    {
        super();

        Map hostnames = new HashMap();
        hostnames.put(DcpServerRegion.AUTO, "auto.relay.example");
        hostnames.put(DcpServerRegion.US_WEST, "us-west.relay.example");
        hostnames.put(DcpServerRegion.US_EAST, "us-east.relay.example");
        hostnames.put(DcpServerRegion.EU, "eu.relay.example");
        hostnames.put(DcpServerRegion.ASIA_PACIFIC, "apac.relay.example");
        // Hands the five-entry map to the superclass through setProxyHostnameMapDirectly once the
        // superclass constructor has run.
        setProxyHostnameMapDirectly(hostnames);
    }

}
