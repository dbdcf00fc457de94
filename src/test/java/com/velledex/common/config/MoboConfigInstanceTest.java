/*
 * Tests MoboConfigInstance's loading, caching, reloading and DCP selection against the config
 * shipped in the app's assets. setUp points BIN_DIR and USER_DIR at fresh temp directories, copies
 * the asset to the bin path and resets the singleton, so each test starts with nothing loaded;
 * tearDown resets again. write replaces a config file and sets its modification time, which
 * decides which copy is newer and whether a reload sees a change. The DCP test supplies
 * preferences through a dynamic proxy, so each choice depends only on the connection type and the
 * three values given.
 */
package com.velledex.common.config;

import static org.junit.Assert.*;

import android.app.Application;

import com.velledex.utilities.ConnectionTypeInfo;
import com.velledex.utilities.DcpServerRegion;
import com.velledex.utilities.MobolizeSharedPrefsApi;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.WifiSecuritySubType;
import com.velledex.utilities.paths.MoboPaths;
import com.velverex.agent.messaging.model.ConnectionType;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.constructor.Constructor;
import org.yaml.snakeyaml.introspector.BeanAccess;
import org.yaml.snakeyaml.representer.Representer;

/** The config shipped in the app's assets, loaded as on a device (the app copies it to BIN_DIR). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MoboConfigInstanceTest {
    private File binFile;
    private File userFile;

    @Before
    public void setUp() throws Exception {
        MoboPaths.BIN_DIR.setValue(Files.createTempDirectory("bin") + "/");
        MoboPaths.USER_DIR.setValue(Files.createTempDirectory("user").toString());
        binFile = new File(MoboPaths.BIN_DIR + "mobo_config.yml");
        userFile = new File(MoboPaths.USER_DIR + "mobo_config.yml");
        // Reads the asset through the Robolectric application, as on a device, not from the source
        // tree.
        try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("mobo_config.yml")) {
            Files.copy(asset, binFile.toPath());
        }
        MoboConfigInstance.reset();
    }

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    private static void write(File file, String yml, long modified) throws Exception {
        Files.write(file.toPath(), yml.getBytes("UTF-8"));
        // The modification time is set explicitly so a test can place one copy before or after the
        // other by a known margin.
        file.setLastModified(modified);
    }

    @Test
    public void loadsAndValidatesTheShippedConfig() throws Exception {
        MoboConfig config = MoboConfigInstance.get();
        // With no user copy present, the bin copy is the file loaded.
        assertEquals(binFile.getAbsolutePath(), MoboConfigInstance.getFilePath());
        assertEquals("Generic", config.getDefaultApp().getName());
        assertTrue(config.existsAppType("Generic"));
        // validate() filled in the sections the file leaves out
        assertNotNull(config.getGlobal().getClientAccessPolicy());
        assertNotNull(config.getProxy());
        // A second get returns the cached instance without parsing again.
        assertSame(config, MoboConfigInstance.get());

        // a device binds keys to fields (SnakeYAML's BeanAccess.FIELD on Android): same result
        Constructor fieldAccess = new Constructor(new LoaderOptions());
        // The same file is parsed again with field binding and validated; the app count and
        // default name must match the instance loaded by get.
        fieldAccess.getPropertyUtils().setBeanAccess(BeanAccess.FIELD);
        MoboConfig onDevice = new SnakeYamlConfigParser(fieldAccess, new Representer(new DumperOptions()))
                .loadMoboConfig(new FileReader(binFile));
        onDevice.validate();
        assertEquals(config.getApps().length, onDevice.getApps().length);
        assertEquals("Generic", onDevice.getDefaultApp().getName());
    }

    @Test
    public void refusesAnInvalidConfig() throws Exception {
        // Three configs that fail: an empty apps list, a missing global section, and an app with
        // no name. Each must surface as an IllegalStateException that wraps the cause.
        for (String yml : new String[] {"global: {}\napps: []\n", "apps:\n  - name: Generic\n",
                "global: {}\napps:\n  - id: {}\n"}) {
            write(binFile, yml, System.currentTimeMillis());
            // Reset after each write so get reads the new file, not a cached config.
            MoboConfigInstance.reset();
            try {
                MoboConfigInstance.get();
                fail(yml);
            } catch (IllegalStateException expected) {
                assertNotNull(expected.getCause());
            }
        }
        // No reset here: the test relies on the last failed get having left nothing loaded, so
        // this get looks for the deleted file.
        binFile.delete();
        try {
            MoboConfigInstance.get();
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().startsWith("Config file not found"));
        }
    }

    @Test
    public void userCopyIsUsedUnlessOlderThanTheBinCopy() throws Exception {
        long now = binFile.lastModified();
        // The user copy is 10 seconds newer than the bin copy, so its app Pushed becomes the
        // default.
        write(userFile, "global: {}\napps:\n  - name: Pushed\n", now + 10000);
        assertEquals("Pushed", MoboConfigInstance.get().getDefaultApp().getName());
        // Moving the user copy 10 seconds before the bin copy and resetting makes the bin copy win
        // again.
        userFile.setLastModified(now - 10000);
        MoboConfigInstance.reset();
        assertEquals("Generic", MoboConfigInstance.get().getDefaultApp().getName());
    }

    @Test
    public void reloadRunsCallbacksAndKeepsTheOldConfigOnError() throws Exception {
        final List<Object> seen = new ArrayList<Object>();
        // get with a callback registers it; the callback must run once per successful reload, with
        // the new config as its argument.
        MoboConfig first = MoboConfigInstance.get(new SimpleCallbackAPI() {
            public void callback(Object param) {
                seen.add(param);
            }
        });
        // The later timestamp marks the bin file as changed for reload.
        write(binFile, "global: {}\napps:\n  - name: Updated\n", System.currentTimeMillis() + 10000);
        MoboConfig second = MoboConfigInstance.reload();
        assertNotSame(first, second);
        assertEquals("Updated", second.getDefaultApp().getName());
        assertEquals(1, seen.size());
        assertSame(second, seen.get(0));

        // A config without apps fails: reload throws, the previous config stays current and the
        // callback does not run.
        write(binFile, "global: {}\n", System.currentTimeMillis() + 20000);
        try {
            MoboConfigInstance.reload();
            fail();
        } catch (IllegalStateException expected) {
        }
        assertSame(second, MoboConfigInstance.get());
        assertEquals(1, seen.size());
    }

    private static MobolizeSharedPrefsApi prefs(final boolean compression, final boolean wifiPrivacy,
            final DcpServerRegion region) {
        // Answers only isCompressionEnabled, isWifiPrivacyEnabled and getServerRegion; any other
        // call throws UnsupportedOperationException, so the test fails if the DCP code reads
        // another preference.
        return (MobolizeSharedPrefsApi) Proxy.newProxyInstance(MobolizeSharedPrefsApi.class.getClassLoader(),
                new Class[] {MobolizeSharedPrefsApi.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isCompressionEnabled": return compression;
                        case "isWifiPrivacyEnabled": return wifiPrivacy;
                        case "getServerRegion": return region;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @Test
    public void dcpConfigFollowsConnectionAndPreferences() {
        ConnectionTypeInfo openWifi = new ConnectionTypeInfo(ConnectionType.WIFI, "", WifiSecuritySubType.OPEN);
        ConnectionTypeInfo wpaWifi = new ConnectionTypeInfo(ConnectionType.WIFI, "", WifiSecuritySubType.WPA);

        // Wi-Fi privacy only, on an open network: the relay over SSL
        DataCompressionProxyForwardingConfig dcp = MoboConfigInstance.getDcpConfig(openWifi,
                prefs(false, true, DcpServerRegion.EU));
        // Compression off and privacy on, on open Wi-Fi, give the privacy-only config with the EU
        // relay host on 443, SSL and forwarding; the next call with other arguments returns the
        // same object, because only an on...Changed call rebuilds it.
        assertTrue(dcp instanceof WifiPrivacyOnlyProxyFowardingConfig);
        assertEquals("eu.relay.example", dcp.getProxyHostname());
        assertEquals(443, dcp.getProxyPort());
        assertTrue(dcp.isUseSSL() && dcp.isEnableForwarding());
        // cached until a change is reported
        assertSame(dcp, MoboConfigInstance.getDcpConfig(wpaWifi, prefs(true, false, DcpServerRegion.AUTO)));

        // With both preferences off, SSL and forwarding are off and the port is 80; getDcpConfig
        // gets null prefs here because it returns the cached config.
        MoboConfigInstance.onWifiPrivacyChanged(openWifi, prefs(false, false, DcpServerRegion.AUTO));
        dcp = MoboConfigInstance.getDcpConfig(openWifi, null);
        assertEquals(80, dcp.getProxyPort());
        assertFalse(dcp.isUseSSL() || dcp.isEnableForwarding());

        // Compression and privacy on open Wi-Fi pick exactly the alternate class, with the US-East
        // host on 443.
        MoboConfigInstance.onOptimizationLevelChanged(openWifi, prefs(true, true, DcpServerRegion.US_EAST));
        dcp = MoboConfigInstance.getDcpConfig(openWifi, null);
        assertEquals(DataCompressionProxyForwardingAlternateConfig.class, dcp.getClass());
        assertEquals("dcp-use.compress-service.example", dcp.getProxyHostname());
        assertEquals(443, dcp.getProxyPort());

        // the alternate only takes non-secure Wi-Fi: a secured network falls back to the DCP
        MoboConfigInstance.onConnectionTypeChanged(wpaWifi, prefs(true, true, DcpServerRegion.US_EAST));
        dcp = MoboConfigInstance.getDcpConfig(wpaWifi, null);
        assertEquals(DataCompressionProxyForwardingConfig.class, dcp.getClass());
        assertEquals("dcp-use.compress-service.example", dcp.getProxyHostname());
        assertEquals(80, dcp.getProxyPort());

        // A region change alone moves the host to the Asia-Pacific name.
        MoboConfigInstance.onServerRegionChanged(wpaWifi, prefs(true, true, DcpServerRegion.ASIA_PACIFIC));
        assertEquals("dcp-ap.compress-service.example", MoboConfigInstance.getDcpConfig(wpaWifi, null).getProxyHostname());
    }
}
