package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.velledex.cache.CacheEngine;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.vpn.VpnSoftwareUpdateManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velverex.agent.messaging.AgentControlMessage;
import com.velverex.agent.messaging.AgentResponseMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.console.ManagementConsoleStandIn;

/** The periodic tick's checks against a management console stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SoftwareUpdateManagerTest {

    @Test
    public void tickChecksVersionClientEnabledProblemReportAndCaptivePortal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CacheUtilities.initApplication(app);
        ServiceManager.initConnectionType(app);
        try (ManagementConsoleStandIn console = new ManagementConsoleStandIn()) {
            GlobalConfig global = MoboConfigInstance.get().getGlobal();
            String base = "http://127.0.0.1:" + console.getPort() + "/";
            global.setUseSSL(false);
            global.setManagementConsoleAddress("127.0.0.1");
            global.setManagementConsolePort(console.getPort());
            global.setSoftwareUpdateWifiOnly(false);
            global.setDownloadUrl(base);
            global.setCaptivePortalUrlStr(base + "generate_204");
            MoboConfigInstance.getDcpConfig(CacheEngine.getConnectionTypeInfo(), MobolizeSharedPrefs.INSTANCE)
                    .setEnableForwarding(true);
            // The version file sits under /ver/ and this device's owner GUID; 99.0 is the newer
            // version that leads to an auto update.
            console.serve("/ver/" + CacheUtilities.getOwnerGuid(app, "test"), "99.0".getBytes("UTF-8"));
            AgentResponseMessage enabled = new AgentResponseMessage();
            enabled.setResponseCode(200);
            enabled.setIsUpdated(true);
            // Code 200 with isUpdated true is the answer that must clear mmc_client_disabled.
            console.answer("checkClientEnabled", enabled);

            // A concurrent list, because invokeUpdater writes it while the test loop reads it.
            final List<Boolean> updates = new CopyOnWriteArrayList<Boolean>();
            SoftwareUpdateManager manager = new VpnSoftwareUpdateManager() {
                @Override
                protected boolean invokeUpdater(Context context, boolean autoupdate) {
                    // Records the call instead of installing anything; autoupdate is what the
                    // assert checks.
                    updates.add(autoupdate);
                    return true;
                }
            };
            manager.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
            SharedPreferences prefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
            // Zeroed check times make every check due on this tick, and enabled false with
            // mmc_client_disabled true gives the console's answer something to undo.
            prefs.edit().putBoolean("enabled", false).putBoolean("mmc_client_disabled", true)
                    .putLong("pref_softwareupdatecheck_time", 0).putLong("pref_clientenabledcheck_time", 0)
                    .putLong("pref_problemreportcheck_time", 0).commit();
            manager.onReceive(app, new Intent(SoftwareUpdateManager.BROADCAST_SOFTWAREUPDATECHECK));

            long end = System.currentTimeMillis() + 20000;
            // Waits up to 20 s for an update call, two console requests and dcp_polling set,
            // idling the main looper so posted work runs.
            while ((updates.isEmpty() || methods(console).size() < 2 || !prefs.getBoolean("dcp_polling", false))
                    && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("newer version, auto update on", true, updates.get(0));
            assertTrue(methods(console).toString(), methods(console).contains("checkClientEnabled"));
            assertTrue(methods(console).toString(), methods(console).contains("checkForPR"));
            assertFalse("re-enabled by the console", MobolizeSharedPrefs.INSTANCE.isMmcDisabled());
            assertTrue("no 204: captive portal, keep polling", prefs.getBoolean("dcp_polling", false));
        }
    }

    private static List<String> methods(ManagementConsoleStandIn console) {
        List<String> methods = new ArrayList<String>();
        for (AgentControlMessage request : console.requests) {
            methods.add(request.getRequestMethod());
        }
        return methods;
    }
}
