/*
 * Base for proxy methods that keep the proxy in one settings value. Subclasses supply getName,
 * readProxy and writeProxy. Enabling and disabling turn writeProxy's boolean into Success and a
 * Reason such as "Write Global succeeded" or "Clear Secure settings failed".
 */
package com.velledex.androidproxylib;

import android.content.Context;

import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;

public abstract class WriteSettingsMethod extends ProxyMethod {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(WriteSettingsMethod.class.getName());

    @Override
    public ProxyResult disableProxy(Context context) {
        LOGGER.warn("disableProxy");
        ProxyResult result = new ProxyResult();
        // Clearing is a write with a null host and port 0, which subclasses store as an empty
        // value.
        result.Success = writeProxy(context, null, 0);
        result.Reason = "Clear " + getName() + " settings " + (result.Success ? "succeeded" : "failed");
        return result;
    }

    @Override
    public ProxyResult enableProxy(Context context, String host, int port, String exclude) {
        LOGGER.warn("enableProxy: host=" + host + " port=" + port + " exclude=" + exclude);
        ProxyResult result = new ProxyResult();
        result.Success = writeProxy(context, host, port);
        result.Reason = "Write " + getName() + (result.Success ? " succeeded" : " failed");
        return result;
    }

    protected abstract String getName();

    @Override
    public ProxyResult getProxy(Context context) {
        // The stored string is returned as is and can be null when the setting was never written.
        return new ProxyResult().succeed(readProxy(context));
    }

    protected abstract String readProxy(Context context);

    protected abstract boolean writeProxy(Context context, String host, int port);

}
