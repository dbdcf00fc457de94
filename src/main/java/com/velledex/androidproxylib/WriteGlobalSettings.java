package com.velledex.androidproxylib;

import android.annotation.TargetApi;
import android.content.Context;
import android.provider.Settings;

@TargetApi(17)
public class WriteGlobalSettings extends WriteSettingsMethod {
    @Override
    protected String getName() {
        return "Global";
    }

    @Override
    protected String readProxy(Context context) {
        return Settings.Global.getString(context.getContentResolver(), Settings.Global.HTTP_PROXY);
    }

    @Override
    protected boolean writeProxy(Context context, String host, int port) {
        // When host is null, as in disableProxy, the port is ignored.
        return Settings.Global.putString(context.getContentResolver(), Settings.Global.HTTP_PROXY, host == null ? "" : host + ":" + port);
    }
}
