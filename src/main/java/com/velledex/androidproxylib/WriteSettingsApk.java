/*
 * enableProxy writes http.proxyHost and http.proxyPort as Android system properties through a
 * reflective call to android.os.SystemProperties.set. disableProxy and getProxy only log or return
 * a new ProxyResult and change nothing.
 */
package com.velledex.androidproxylib;

import android.content.Context;

import com.velledex.utilities.logging.MoboLogger;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class WriteSettingsApk extends ProxyMethod {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(WriteSettingsApk.class.getName());
    public static final String DEX_PATH = "/system/app/SecSettings.apk";

    @Override
    public ProxyResult disableProxy(Context context) {
        LOGGER.warn("disableProxy");
        return new ProxyResult();
    }

    @Override
    public ProxyResult enableProxy(Context context, String host, int port, String exclude) {
        LOGGER.warn("enableProxy: host=" + host + " port=" + port + " exclude=" + exclude);
        ProxyResult result = new ProxyResult();
        // Any exception from either call ends up in Reason; if the host write succeeds and the
        // port write throws, the host property stays set.
        try {
            set(context, "http.proxyHost", host);
            set(context, "http.proxyPort", Integer.toString(port));
            result.succeed("Proxy set: ");
        } catch (Exception e) {
            result.Reason = e.getMessage();
        }
        return result;
    }

    @Override
    public ProxyResult getProxy(Context context) {
        return new ProxyResult();
    }

    public void set(Context context, String key, String value) throws IOException, ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // The DexFile constructor throws IOException when the path cannot be opened, which ends
        // set before any property is written.
        new DexFile(new File(DEX_PATH));
        context.getClassLoader();
        // The class is looked up by name at runtime because it is not part of the public SDK.
        Class<?> c = Class.forName("android.os.SystemProperties");
        Method set = c.getMethod("set", new Class[]{
                String.class,
                String.class
        });
        // set is a static method, so the receiver passed to invoke is ignored.
        set.invoke(c, new String(key), new String(value));
    }
}
