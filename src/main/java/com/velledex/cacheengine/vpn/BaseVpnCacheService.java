/*
 * Runs an Android VPN service that sends all IPv4 traffic through a local tunnel into a packet
 * manager and a channel server, both backed by a cache engine. onCreate builds the request
 * manager, broadcast receivers and phone listener, and calls initVpn when saved preferences show
 * the VPN was enabled. initVpn initialises the cache engine on a background task and then calls
 * start, which starts the channel server and calls resume to build the tunnel. pause tears the
 * tunnel and packet manager down, resume rebuilds them, and stop undoes everything and returns the
 * service state to 1. The int field state holds the value returned by
 * ServiceManager.setServiceState and decides which of these transitions run.
 */
package com.velledex.cacheengine.vpn;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.velledex.cache.CacheEngine;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.CacheUtilities.ServiceType;
import com.velledex.cacheengine.MobolizeSharedPrefs;
import com.velledex.cacheengine.MobolizeUserSettings;
import com.velledex.cacheengine.manager.CacheStateListener;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.DataCompressionProxyNotificationState;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.channelserver.ChannelFactory;
import com.velledex.channelserver.ChannelServer;
import com.velledex.channelserver.ChannelServerConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.proxyserver.BitrateManagerAPI;
import com.velledex.proxyserver.RequestManager;
import com.velledex.proxyserver.stats.ProcReader;
import com.velledex.proxyserver.stats.StatisticHandler;
import com.velledex.proxyserver.stats.StatisticsManager;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.vpnserver.PacketManager;
import com.velledex.vpnserver.VpnManager;
import com.velverex.agent.messaging.model.ConnectionType;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Subclasses supply the notifications, preference handling, state handling and the service class
 * used for init and relaunch; this base class owns the tunnel, the socket factory and the
 * lifecycle.
 */
public abstract class BaseVpnCacheService extends VpnService implements SharedPreferences.OnSharedPreferenceChangeListener,
        CacheStateListener, ChannelFactory, SimpleCallbackAPI, VpnManager {
    protected static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(BaseVpnCacheService.class.getName());
    protected final CacheUtilities util = new CacheUtilities();
    /**
     * Created and started in start() and stopped in stop(); it stays null before the first start,
     * and resume() passes it to each new PacketManager.
     */
    protected ChannelServer scheduler = null;
    protected final StatisticHandler statHandler = new StatisticsManager();
    protected PhoneStateListener phoneListener = null;
    public static final String VPN_ADDRESS = "10.8.0.1";
    public static final String USE_EXPLICIT_DNS = "explicit_dns";
    protected static final int RESTART_CODE = 1;
    /**
     * Raised by createChannel and incrementOpenSocket, while socketsClosed is raised by each
     * successful close; the debug logs print their difference as the count of sockets still open.
     */
    protected AtomicInteger socketsOpened = new AtomicInteger();
    protected AtomicInteger socketsClosed = new AtomicInteger();
    /**
     * Last value returned by ServiceManager.setServiceState; it starts at 1, the value that
     * onCreate and stop also set and that pause and resume treat as not started.
     */
    protected int state = 1;
    /**
     * Tunnel descriptor returned by Builder.establish; when it is non-null resume takes its
     * already-resumed branch instead of building a new tunnel, and pause closes it and sets it
     * back to null.
     */
    protected ParcelFileDescriptor mInterface;
    protected PacketManager pManager;
    /**
     * Looked up by reflection in onCreate; it stays null when TrafficStats has no such method.
     */
    protected Method setThreadStatsUid;
    protected CacheStateReceiver stateReceiver;
    protected CacheStateReceiver dcpStateReceiver;
    protected AsyncTask<Void, Void, Boolean> initTask;
    /**
     * Starts at 5; onPSLDataConnectionStateChanged replaces it with the connection state from each
     * callback.
     */
    protected volatile int connectionState = 5;
    /**
     * Last data activity direction reported by the phone listener, starting at -1, so the first
     * callback can never be read as leaving the dormant state.
     */
    protected int dataDirection = -1;
    /**
     * Stays null until resume's explicit DNS branch records the current connection type; resume
     * compares against it to detect moves to or from wifi.
     */
    protected ConnectionType currentConnectionType = null;
    protected RequestManager requestManager;
    /**
     * DNS entries equal to this value are skipped when resume adds servers to the tunnel.
     */
    private final String DNS_IGNORE = "0.0.0.0";
    protected BitrateManagerAPI bitrateManager;
    protected boolean wifiPrivacyNotificationShown = false;
    /**
     * Set by start on the main thread, and read and cleared by stop, which can also run on a
     * background task, so it is volatile to keep both threads in step.
     */
    private volatile boolean engineStarted = false;

    public BaseVpnCacheService() {
        super();
    }

    private List getDns() {
        List<String> dnsServers = new ArrayList<String>();
        Class SystemProperties;
        try {
            SystemProperties = Class.forName("android.os.SystemProperties");
            Method method = SystemProperties.getMethod("get", new Class[] { String.class });
            for (final String name : new String[] { "net.dns1", "net.dns2", "net.dns3", "net.dns4", }) {
                String value = (String) method.invoke(null, name);
                if (value != null && !"".equals(value) && !dnsServers.contains(value)) {
                    dnsServers.add(value);
                }
            }
        } catch (final Exception e) {
            LOGGER.error("getDns() error " + e);
        }
        return dnsServers;
    }

    /**
     * Returns the first address, in the order the system lists its interfaces, that is not a
     * wildcard, link-local or loopback address and is not the tunnel's own VPN_ADDRESS; so the
     * tunnel interface never counts as a real network. Returns null when no address qualifies or
     * the interfaces cannot be read.
     */
    public static InetAddress getValidAddress() {
        try {
            Enumeration<NetworkInterface> eni = NetworkInterface.getNetworkInterfaces();
            while (eni.hasMoreElements()) {
                Enumeration<InetAddress> eai = eni.nextElement().getInetAddresses();
                while (eai.hasMoreElements()) {
                    InetAddress addr = eai.nextElement();
                    if (addr.isAnyLocalAddress() || addr.isLinkLocalAddress() || addr.isLoopbackAddress()
                            || VPN_ADDRESS.equals(addr.getHostAddress())) {
                        continue;
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Valid: " + addr);
                    }
                    return addr;
                }
            }
        } catch (SocketException e) {
            LOGGER.warn(e);
        }
        return null;
    }

    public static boolean hasValidAddress() {
        return getValidAddress() != null;
    }

    /**
     * Starts initialisation only while isStartActivity() is false; onCreate's automatic path calls
     * initVpn directly and skips this check.
     */
    private void init() {
        if (!isStartActivity()) {
            LOGGER.warn("Initialize");
            initVpn();
        }
    }

    private void initVpn() {
        // The state is set to 3 before the background task starts, so VPN_ENABLE commands that
        // arrive during init republish 3 instead of starting a second init.
        state = ServiceManager.setServiceState(3, this);
        initTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean doStart = false;
                // When the beforeInitCacheEngine hook returns false, neither the engine init nor
                // start() runs.
                if (beforeInitCacheEngine()) {
                    boolean ok = CacheUtilities.initCacheEngine(util, statHandler, getApplicationContext(), LOGGER,
                            getSimpleCallbackAPI(), ServiceType.VPN, getServiceClass());
                    // stop() cancels this task; if the engine came up after that, it is torn down
                    // here, because start() will not run and stop() may already have skipped its
                    // own uninit.
                    if (ok && isCancelled()) {
                        CacheUtilities.uninitCacheEngine(statHandler, util, LOGGER);
                    }
                    doStart = ok;
                }
                return doStart;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // onPostExecute runs on the main thread and only when the task was not cancelled,
                // so start() runs only after a successful, uncancelled init.
                if (result) {
                    start();
                }
                super.onPostExecute(result);
            }
        };
        initTask.execute();
    }

    final void onPSLDataActivity(int direction) {
        // close the connection when going dormant on a non-wifi network
        if (CacheEngine.getConnectionTypeInfo().getConnectionType() != ConnectionType.WIFI
                && direction == TelephonyManager.DATA_ACTIVITY_DORMANT) {
            statHandler.closeConnection();
            statHandler.setLeftDormantState(null);
            LOGGER.info("Phone State TO DORMANT!");
        }
        // Leaving the dormant state is found by comparing with the previous direction, so
        // dataDirection must be updated only after this check. For example, previous
        // DATA_ACTIVITY_DORMANT and new DATA_ACTIVITY_IN records the current time; dormant on wifi
        // does not close the connection but is still stored below.
        if (direction != TelephonyManager.DATA_ACTIVITY_DORMANT
                && this.dataDirection == TelephonyManager.DATA_ACTIVITY_DORMANT) {
            statHandler.setLeftDormantState(new Date());
            LOGGER.info("Phone State FROM DORMANT!");
        }
        this.dataDirection = direction;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("PhoneStateListener CONNECTIVITY_CHANGE, Data Activity: "
                    + CacheUtilities.dataActivityName(direction));
        }
    }

    /**
     * Updates the Service's connectionState and connectionType.
     */
    final void onPSLDataConnectionStateChanged(int connectionState, int networkType) {
        // The connection sub type is rebuilt from the reported data state and network type on each
        // callback.
        CacheEngine.setConnectionTypeInfo(null, CacheUtilities.networkTypeName(connectionState, networkType), null,
                MobolizeSharedPrefs.INSTANCE);
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("PhoneStateListener ConnectionStateChange,State: " + state + " ConnectionSubType: "
                    + CacheEngine.getConnectionTypeInfo().getConnectionSubType());
        if (this.connectionState == 5) {
            this.connectionState = connectionState;
        } else if (connectionState != this.connectionState) {
            this.connectionState = connectionState;
        }
    }

    /**
     * Hook for subclasses; the default true lets initVpn go ahead with the cache engine init.
     */
    protected boolean beforeInitCacheEngine() {
        return true;
    }

    /**
     * Does nothing here; subclasses override it to react to configuration callbacks.
     */
    public void callback(MoboConfig config) {
    }

    @Override
    public void callback(Object o) {
        // The cast throws ClassCastException when the object is not a MoboConfig.
        callback((MoboConfig) o);
    }

    /**
     * A null channel is ignored; socketsClosed goes up only when close succeeds, and an
     * IOException is logged without changing the counters.
     */
    @Override
    public void close(DatagramChannel channel) {
        if (channel != null) {
            try {
                channel.close();
                socketsClosed.incrementAndGet();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(),
                            socketsClosed.intValue(), socketsOpened.intValue() - socketsClosed.intValue()));
                }
            } catch (IOException e) {
                LOGGER.error("Could not close.", e);
            }
        }
    }

    @Override
    public void close(SocketChannel channel) {
        if (channel != null) {
            try {
                channel.close();
                socketsClosed.incrementAndGet();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(),
                            socketsClosed.intValue(), socketsOpened.intValue() - socketsClosed.intValue()));
                }
            } catch (IOException e) {
                LOGGER.error("Could not close.", e);
            }
        }
    }

    /**
     * Each socket is passed to protect() so its traffic goes out directly rather than back into
     * this service's own tunnel, and is put into non-blocking mode. An IOException restarts the
     * service, and the method then returns whatever channel it has, null when open itself failed,
     * so callers must handle null.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public SocketChannel createChannel() {
        SocketChannel channel = null;
        try {
            channel = SocketChannel.open();
            socketsOpened.incrementAndGet();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(),
                        socketsClosed.intValue(), socketsOpened.intValue() - socketsClosed.intValue()));
            }
            this.protect(channel.socket());
            channel.configureBlocking(false);
        } catch (IOException e) {
            LOGGER.error(String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(),
                    socketsClosed.intValue(), socketsOpened.intValue() - socketsClosed.intValue()));
            this.restart("Too many files open");
        }
        return channel;
    }

    /**
     * Like createChannel but for UDP, with the blocking mode chosen by the caller; it does not
     * raise socketsOpened. Only SocketException triggers the restart, and other IOExceptions reach
     * the caller through the throws clause.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public DatagramChannel createDatagramChannel(boolean blocking) throws IOException {
        DatagramChannel channel = null;
        try {
            channel = DatagramChannel.open();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(),
                        socketsClosed.intValue(), socketsOpened.intValue() - socketsClosed.intValue()));
            }
            this.protect(channel.socket());
            channel.configureBlocking(blocking);
        } catch (SocketException e) {
            LOGGER.error(String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(),
                    socketsClosed.intValue(), socketsOpened.intValue() - socketsClosed.intValue()), e);
            this.restart("Too many files open");
        }
        return channel;
    }

    protected abstract void doDcpAccessibleNotification(boolean enable);

    protected abstract void doOnWifiPrivacychanged(boolean enable);

    @Override
    public Context getContext() {
        return getApplicationContext();
    }

    /**
     * Key of the boolean preference that onCreate reads to decide on automatic reinit, and that
     * onRevoke and a failed resume set to false.
     */
    public abstract String getPrefHasVpn();

    /**
     * Used both to initialise the cache engine and to build the intent that onDestroy schedules to
     * relaunch the service.
     */
    protected abstract Class getServiceClass();

    protected abstract SimpleCallbackAPI getSimpleCallbackAPI();

    /**
     * Called by onStateChanged after the new state has been stored in the state field.
     */
    protected abstract void handleState();

    /**
     * Lets other code count sockets that it opens itself, so the open/closed difference in the
     * logs stays balanced.
     */
    @Override
    public void incrementOpenSocket() {
        socketsOpened.incrementAndGet();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(),
                    socketsClosed.intValue(), socketsOpened.intValue() - socketsClosed.intValue()));
        }
    }

    /**
     * While this returns true, VPN_ENABLE does not start initialisation.
     */
    protected abstract boolean isStartActivity();

    @Override
    public void onCommand(Context ctx, int action, int widgetId, String arg) {
        switch (action) {
        case VPN_ENABLE: {
            // Init starts only from states 0 or 1; in any other state the current state is
            // published again instead.
            if (state != 0 && state != 1) {
                ServiceManager.setServiceState(state, this);
            } else {
                init();
            }
            break;
        }
        case VPN_DISABLE: {
            // stop() and stopSelf() run on a background task so the teardown does not block the
            // caller's thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    stop();

                    stopSelf();

                    return null;
                }
            }.execute();
            break;
        }
        case VPN_PAUSE: {
            // Passing false means the tunnel stays down until a later VPN_RESUME.
            pause(false);
            break;
        }
        case VPN_RESUME: {
            resume();
            break;
        }
        case VPN_RESTART: {
            restart("IP address change");
            break;
        }
        case TEST2:
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }
            }.execute();
            break;
        case TEST1:
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    return null;
                }
            }.execute();
            break;
        case WIFI_PRIVACY_ENABLED:
            LOGGER.warn("Wifi privacy enabled: wifi security=" + arg);
            // The flag is set after the subclass has reacted, and DCP_ENABLED and DCP_DISABLED
            // read it.
            doOnWifiPrivacychanged(true);
            wifiPrivacyNotificationShown = true;
            break;
        case WIFI_PRIVACY_DISABLED:
            LOGGER.warn("Wifi privacy disabled.");
            doOnWifiPrivacychanged(false);
            wifiPrivacyNotificationShown = false;
            break;
        case DCP_ENABLED:
            // DCP_ENABLED and DCP_DISABLED act only while the wifi privacy notification is shown,
            // which WIFI_PRIVACY_ENABLED sets and WIFI_PRIVACY_DISABLED clears.
            if (this.wifiPrivacyNotificationShown) {
                LOGGER.warn("Wifi privacy enabled: dcp is accessible");
                doDcpAccessibleNotification(true);
            }
            break;
        case DCP_DISABLED:
            if (this.wifiPrivacyNotificationShown) {
                LOGGER.warn("Wifi privacy enabled: dcp is not accessible");
                doDcpAccessibleNotification(false);
            }
            break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stays "unknown" when the package cannot be found; the value is used only in the log
        // line.
        String version = "unknown";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.error("Getting the CacheFront version", e);
        }
        LOGGER.warn("Created (v" + version + ")");

        // The first receiver delivers state changes to this service through onStateChanged; the
        // second delivers them to the data compression proxy notification state.
        stateReceiver = new CacheStateReceiver(this);
        dcpStateReceiver = new CacheStateReceiver(DataCompressionProxyNotificationState.INSTANCE);
        
        bitrateManager = CacheUtilities.createBitrateManager(this.getApplicationContext(), LOGGER);
        
        requestManager = new RequestManager(this, statHandler, MobolizeSharedPrefs.INSTANCE.getPrefs(), bitrateManager);
        /*
         * The requestManager is used inside of the start function and afterwards, so it is created here to be
         * non-null by then.
         */
        phoneListener = new PhoneStateListener() {
            @Override
            public void onDataActivity(int direction) {
                onPSLDataActivity(direction);
                super.onDataActivity(direction);
            }

            @Override
            public void onDataConnectionStateChanged(int state, int networkType) {
                onPSLDataConnectionStateChanged(state, networkType);
                super.onDataConnectionStateChanged(state, networkType);
            }
        };
        // Both receivers stay registered until onDestroy unregisters them.
        registerReceiver(stateReceiver, stateReceiver.BROADCASTFILTER);
        registerReceiver(dcpStateReceiver, dcpStateReceiver.BROADCASTFILTER);

        // Sets state 1 so that a later VPN_ENABLE takes the init path.
        state = ServiceManager.setServiceState(1, this);

        SharedPreferences mPrefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        // The method is looked up by reflection and made accessible; if it is missing the stack
        // trace is printed and the field stays null.
        try {
            setThreadStatsUid = TrafficStats.class.getDeclaredMethod("setThreadStatsUid", int.class);
            setThreadStatsUid.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
        boolean hasVPN = prefs.getBoolean(getPrefHasVpn(), false);
        // Init starts again on its own only when both the "enabled" preference and the subclass's
        // has-VPN preference are true, for example after onDestroy's alarm relaunches the service.
        if (prefs.getBoolean("enabled", false) && hasVPN) {
            LOGGER.warn("Auto reinitialize");
            initVpn();
        }
    }

    @Override
    public void onDestroy() {
        LOGGER.warn("Destroy");
        // stop() runs before the receivers are unregistered, so the state changes it publishes can
        // still reach them.
        this.stop();

        if (this.stateReceiver != null) {
            this.unregisterReceiver(stateReceiver);
        }
        if (this.dcpStateReceiver != null) {
            this.unregisterReceiver(dcpStateReceiver);
        }
        super.onDestroy();

        // Schedules the service class to start again one second from now (current time plus 1000
        // ms) with RESTART_CODE as the request code. System.exit(0) then ends the process, so the
        // relaunch runs in a fresh process, and every step before it must finish first.
        AlarmManager aManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this.getApplicationContext(), this.getServiceClass());
        PendingIntent pendingIntent = PendingIntent.getService(this.getApplicationContext(), RESTART_CODE, intent, 0);
        aManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
        MobolizeSharedPrefs.INSTANCE.getPrefs().unregisterOnSharedPreferenceChangeListener(this);
        System.exit(0);
    }

    @Override
    public void onRevoke() {
        SharedPreferences mPrefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
        SharedPreferences.Editor edit = mPrefs.edit();
        // Clearing the has-VPN preference stops onCreate from reinitialising on its own once
        // permission has been revoked; commit() writes it synchronously.
        edit.putBoolean(this.getPrefHasVpn(), false);
        edit.commit();
        super.onRevoke();
    }

    @Override
    public abstract void onSharedPreferenceChanged(SharedPreferences prefs, String name);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Publishes the current state again on each start command; START_STICKY asks the system to
        // recreate the service if its process is killed.
        ServiceManager.setServiceState(state, this);
        return START_STICKY;
    }

    @Override
    public void onStateChanged(Context ctx, int newState) {
        // The new state is stored before handleState runs, so the subclass sees the new value.
        state = newState;
        handleState();
    }

    @Override
    public void pause(boolean wait) {
        // State 1 means not started, so there is nothing to pause; any other state, including 2
        // set by stop(), goes on to the teardown.
        if (state == 1) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.warn("Not started, not pausing");
            }
        } else {
            LOGGER.warn("Pause");

            // The packet manager is stopped before the descriptor it was started with is closed.
            // If close throws, mInterface stays non-null, and the next resume takes its
            // already-resumed branch.
            if (pManager != null) {
                pManager.stop();
                pManager = null;
            }

            if (mInterface != null) {
                try {
                    mInterface.close();
                    mInterface = null;
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
            ProcReader.INSTANCE.stop();
            // With wait set, resume() runs on a background task after the configured restart
            // delay; an interrupt only ends the sleep early.
            if (wait) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            Thread.sleep(MoboConfigInstance.get().getGlobal().getVpnRestartDelay());
                        } catch (InterruptedException e) {
                            ;
                        }
                        resume();
                        return null;
                    }
                }.execute();
            }
        }
    }

    @Override
    public void restart(String message) {
        LOGGER.warn("Restarting: " + message);
        stop();
        stopSelf();
    }

    @Override
    public void resume() {
        // States 1 and 2 are the values stop() sets, so resume does nothing while the service is
        // stopped or stopping.
        if (state == 1 || state == 2) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.warn("Not started, not resuming");
            }
        } else {
            // Without a non-tunnel address there is no network to route through, so the tunnel is
            // not built.
            if (getValidAddress() == null) {
                LOGGER.warn("No valid ip address, not resuming");
            } else {
                if (mInterface != null) {
                    // In explicit DNS mode a move to or from wifi pauses and later resumes the
                    // tunnel, so the DNS servers read at build time are read again. For example,
                    // WIFI to a mobile type restarts it, one mobile type to another does not, and
                    // the first call, while currentConnectionType is null, restarts only when the
                    // type is WIFI.
                    if (new MobolizeUserSettings().getBoolean(USE_EXPLICIT_DNS, false)) {
                        ConnectionType connType = ServiceManager.getConnectionType();
                        if (connType != currentConnectionType
                                && (connType == ConnectionType.WIFI || currentConnectionType == ConnectionType.WIFI)) {
                            LOGGER.warn("Explicit dns, pause/resuming");
                            pause(true);
                        }
                        currentConnectionType = connType;
                    } else {
                        LOGGER.warn("Already resumed");
                        state = ServiceManager.setServiceState(4, this);
                    }
                } else {
                    LOGGER.warn("Resume");
                    Builder builder = new Builder();
                    builder.setMtu(1500);
                    builder.addAddress(VPN_ADDRESS, 32);
                    builder.addRoute("0.0.0.0", 0);

                    if (new MobolizeUserSettings().getBoolean(USE_EXPLICIT_DNS, false)) {
                        List<String> dnsServers = getDns();

                        if (dnsServers.size() <= 0) {
                            LOGGER.debug("No dns server found");
                        } else {
                            for (String dns : dnsServers) {
                                if (dns != null && !dns.isEmpty() && !dns.equalsIgnoreCase(DNS_IGNORE)) {
                                    builder.addDnsServer(dns);
                                    LOGGER.debug("Added dns server: " + dns);
                                }
                            }
                        }
                    }

                    // establish() can throw or return null, for example when the VPN has not been
                    // prepared. Both cases clear the has-VPN preference and call stop(); when it
                    // throws, state -1 is published first and stop() then replaces it with 2 and
                    // then 1.
                    try {
                        mInterface = builder.establish();
                    } catch (Exception e) {
                        LOGGER.error("Vpn not prepared", e);
                        ServiceManager.setServiceState(-1, this);
                    }
                    if (mInterface == null) {
                        LOGGER.error("Vpn not prepared");
                        SharedPreferences mPrefs = MobolizeSharedPrefs.INSTANCE.getPrefs();
                        SharedPreferences.Editor edit = mPrefs.edit();
                        edit.putBoolean(this.getPrefHasVpn(), false);
                        edit.commit();
                        this.stop();
                    } else {
                        ProcReader.INSTANCE.start();

                        // pause() sets pManager to null, so a new packet manager is normally built
                        // for each tunnel, using the scheduler that start() created.
                        if (pManager == null) {
                            pManager = new PacketManager(this, requestManager, scheduler, null, bitrateManager,
                                    MoboConfigInstance.get().getGlobal().getUdpPort(), this);
                            pManager.setUdpIgnorePorts(MoboConfigInstance.get().getGlobal().getUdpIgnorePorts());
                        }
                        // The packet manager gets the tunnel descriptor both as a FileDescriptor
                        // and as an int.
                        pManager.start(mInterface.getFileDescriptor(), mInterface.getFd());

                        LOGGER.warn("Vpn established");
                        // State 4 marks an established tunnel; stop() reads it to decide whether
                        // to tear down the cache engine.
                        state = ServiceManager.setServiceState(4, this);
                    }
                }
            }
        }
    }

    @TargetApi(17)
    protected void start() {
        LOGGER.warn("Start");
        // Set first, so stop() tears down the engine even when a later step in this method fails.
        engineStarted = true;

        requestManager.initCacheEngine();

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // The phone listener is registered here and removed in stop(), and the connection type
            // is seeded from the current telephony state before any callback arrives.
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_DATA_ACTIVITY
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
            String networkTypeName = CacheUtilities.networkTypeName(telephonyManager.getDataState(),
                    telephonyManager.getNetworkType());
            CacheEngine
                    .setConnectionTypeInfo(null, networkTypeName, null, MobolizeSharedPrefs.INSTANCE);
        }
        // The channel server listens on the proxy address and the configured proxy port, and must
        // be running before resume() hands it to the packet manager.
        scheduler = new ChannelServer(new ChannelServerConfig(ProxyManager.PROXY_ADDRESS,
                MoboConfigInstance.get().getGlobal().getProxyPort(), requestManager, 1), this);
        scheduler.start();

        resume();
    }

    protected void stop() {
        // The old state is saved before state 2 is published, because the engine teardown below
        // depends on it, and state 2 makes resume do nothing while pause(false) tears down the
        // tunnel.
        int oldState = state;
        state = ServiceManager.setServiceState(2, this);
        pause(false);
        LOGGER.warn("Stop");
        if (initTask != null) {
            // cancel(false) does not interrupt the task; a running init sees isCancelled() and
            // tears down its own engine.
            initTask.cancel(false);
        }
        if (scheduler != null) {
            scheduler.stop();
        }
        // The cache engine is torn down when start() has run since the last stop, or when the
        // state before stopping was 4, which resume() sets once the tunnel is up.
        if (oldState == 4 || engineStarted) {
            CacheUtilities.uninitCacheEngine(statHandler, util, LOGGER);
        }
        engineStarted = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }

        // Resets the whitelist-shown preference so it starts as false after each stop.
        MobolizeSharedPrefs.INSTANCE.getPrefs().edit()
                .putBoolean("pref_whitelist_shown", false).commit();

        // Publishes state 1, which lets VPN_ENABLE start init again.
        state = ServiceManager.setServiceState(1, this);
    }

    @Override
    public void tagSocket(SocketChannel sChannel, int oldTag) {
    }
}
