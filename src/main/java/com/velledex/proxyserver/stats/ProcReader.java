/*
 * A single background worker that tags proxy connections with the app that opened them.
 * queueClient adds a ChannelHandler and releases a semaphore. run, on the thread started by start,
 * takes the whole queue at once, finds each handler's port in this process's tcp and tcp6 proc
 * tables through the native helper, turns the uid into a package name and label, and stores them
 * on the handler. Lookups hold lockQ, so waitForLookup can block until a batch finishes. If the
 * native library fails, per-app stats are switched off, and later queueing is ignored.
 */
package com.velledex.proxyserver.stats;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.channelserver.ChannelHandler;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.manager.datausage.DataUsageAggregator;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

public enum ProcReader implements Runnable
{
    INSTANCE;

    public static final String SYSTEM = "SYSTEM";
    public static final String UNKNOWN = "UNINSTALLED";

    public static final int UID_EMPTY = -2;
    private final String TCP_IpV4_FILE_PATH = "/proc/" + android.os.Process.myPid() + "/net/tcp";
    private final String TCP_IpV6_FILE_PATH = "/proc/" + android.os.Process.myPid() + "/net/tcp6";
    private final String[] NULL_ARRAY = new String[2];

    private Logger LOGGER = MoboLogger.INSTANCE.getLogger(ProcReader.class.getName());

    /**
     * Cleared on native failure. It gates queueClient, waitForLookup and getUid.
     */
    public boolean mDisplayStatsByApp = true;
    public boolean mLibInitProblem = false;

    private ArrayList clients = new ArrayList();

    private PackageManager mPackageManager = null;

    /**
     * Counts queue signals. It starts at zero so the worker blocks until the first queueClient or
     * stop.
     */
    private Semaphore lockEmpty = new Semaphore(0);
    /**
     * Held by the worker for the whole of a batch.
     */
    private Object lockQ = new Object();
    private boolean isRunning = false;

    private Map systemProcesses;

    private String APP_NAME;

    /**
     * Runs once, when INSTANCE is first used. findUid(0) forces the native library to load, and
     * any Error switches per-app stats off both here and in DataUsageAggregator. If the app's own
     * package is not found, its label falls back to an empty string.
     */
    @SuppressLint("UseSparseArrays")
    ProcReader()
    {
        mPackageManager = CacheUtilities.getContext().getPackageManager();

        // Probe the native helper; fails if the library cannot be loaded.
        try {
            ProcFileHelper.findUid(0);
        } catch (Error e) {
            //Something went wrong loading the native helper - turn off stats by app...
            LOGGER.error("Error initializing stat source reader, will turn off.", e);
            mLibInitProblem = true;
            mDisplayStatsByApp = false;
            DataUsageAggregator.statsByApp=false;
        }

        try {
            // Get the app label name
            ApplicationInfo info = mPackageManager.getApplicationInfo(CacheUtilities.getContext().getPackageName(), PackageManager.GET_META_DATA);
            APP_NAME = mPackageManager.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            APP_NAME = "";
        }

        systemProcesses = MoboConfigInstance.get().getGlobal().getProcReaderSystemProcesses();
    }

    private void findUidsBatched(ChannelHandler[] arr){
        int[] ports = new int[arr.length];

        for (int i=0; i < arr.length; i++)
            ports[i] = arr[i].getPort();

        // The native result is read index by index alongside arr, so it must be the same length as
        // ports.
        int[] uids = ProcFileHelper.findUids(ports);
        for (int i=0; i< arr.length; i++){

           String[] nameAndLabel = getPackageFromUID(uids[i]);
           arr[i].setSrc(uids[i], nameAndLabel[0], nameAndLabel[1]);
       }

        if (LOGGER.isDebugEnabled()) {
            for (int i=0; i< arr.length; i++) {
                // Negative uids are reported only when debug logging is on, even though the
                // message is logged at warn level.
                if (uids[i] < 0) {
                    LOGGER.warn("Uid found: " + arr[i].getPort() + " : " + uids[i]);
                }
            }
        }
    }

    private void findUidsSingly(ChannelHandler[] arr){
        for (int i=0; i< arr.length; i++){

           // One native call per handler, looked up by port.
           int uid = ProcFileHelper.findUid(arr[i].getPort());
           if(LOGGER.isTraceEnabled())
           {
               LOGGER.trace("findUid: " + arr[i].getPort() + " > "+uid);
           }
           String[] nameAndLabel = getPackageFromUID(uid);
           arr[i].setSrc(uid, nameAndLabel[0], nameAndLabel[1]);
       }
    }

    /**
     * Looks up each handler through getUid, which reads the proc tables by path; run uses this
     * variant.
     */
    private void findUidsSinglyOld(ChannelHandler[] arr){
        for (int i=0; i< arr.length; i++){

           int uid = getUid(arr[i].getPort());
           if(LOGGER.isTraceEnabled())
           {
               LOGGER.trace("findUid: " + arr[i].getPort() + " > "+uid);
           }
           String[] nameAndLabel = getPackageFromUID(uid);
           arr[i].setSrc(uid, nameAndLabel[0], nameAndLabel[1]);
       }
    }

    /**
     * Maps a uid to a package name and a label. -1 gives UNINSTALLED for both. A uid below the
     * first application uid uses the configured system-process name, or SYSTEM when it is not
     * listed. Other negatives, such as UID_EMPTY, also take that branch. Otherwise the first
     * package for the uid, or the name from getNameForUid, is used, with its label loaded; a
     * lookup failure there gives UNINSTALLED.
     */
    private String[] getPackageFromUID(int uid)
    {
        String[] nameAndLabel = new String[2];

        if(uid == -1)
        {
            // mark the socket as uninstalled
            nameAndLabel = new String[]{UNKNOWN,UNKNOWN};
        }
        else if(uid < android.os.Process.FIRST_APPLICATION_UID)
        {
            // add the system uid
            nameAndLabel[0] = (String)systemProcesses.get(uid);
            if(nameAndLabel[0] != null)
            {
                // For system uids, the label is the same configured name.
                nameAndLabel[1] = (String)systemProcesses.get(uid);
            }
            else
            {
                nameAndLabel[0] = SYSTEM;
                nameAndLabel[1] = SYSTEM;
            }
        }
        else
        {
            // Add the uid for user installed apps
            String[] packs = mPackageManager.getPackagesForUid(uid);

            try
            {
                if(packs != null)
                {
                    nameAndLabel[0] = packs[0];
                    nameAndLabel[1] = mPackageManager.getApplicationInfo(packs[0], PackageManager.GET_META_DATA).loadLabel(mPackageManager).toString();
                }
                else
                {
                    nameAndLabel[0] = mPackageManager.getNameForUid(uid);
                    nameAndLabel[1] = mPackageManager.getApplicationInfo(nameAndLabel[0], PackageManager.GET_META_DATA).loadLabel(mPackageManager).toString();
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                LOGGER.warn("NameNotFoundException for uid: "+uid);
                nameAndLabel[0] = UNKNOWN;
                nameAndLabel[1] = UNKNOWN;
            }
        }
        return nameAndLabel;
    }

    /**
     * Tries the IPv4 table first and the IPv6 table only when that returns -1. It returns -1
     * without a lookup when per-app stats are off. A native Error disables per-app stats from then
     * on.
     */
    private int getUid(int port)
    {
        int uid = -1;

        if (mDisplayStatsByApp && !mLibInitProblem)
        {
            try {
                uid = ProcFileHelper.readFile(TCP_IpV4_FILE_PATH,  port, 4);
                if (uid == -1)
                    uid = ProcFileHelper.readFile(TCP_IpV6_FILE_PATH, port, 6);
            } catch (Error e) {
                //Something went wrong loading the native helper - turn off stats by app...
                LOGGER.error("Error initializing stat source reader, will turn off."+e);
                mLibInitProblem = true;
                mDisplayStatsByApp = false;
                DataUsageAggregator.statsByApp=false;
            }
        }
        return uid;
    }

    /*
	 * Queue a ChannelHandler for uid lookup and signal the worker thread.
	 */
    public void queueClient(ChannelHandler ch)
    {
        if (mDisplayStatsByApp)
        {
            synchronized (clients)
            {
                clients.add(ch);
            }
            // Released outside the list lock. Several releases made before the worker wakes are
            // merged by drainPermits.
            lockEmpty.release();
        }
    }

    /**
     * Takes every queued handler at once under the list lock, so queueClient never waits for
     * lookups to finish. On an empty queue it waits for one permit and drains the rest, since one
     * pass handles everything queued. An interrupt ends the loop.
     */
    public void run() 
    {
        while(isRunning)
        {

            ChannelHandler[] workItems = null;
            synchronized (clients)
            {
                if(clients.size()>0)
                {
                    workItems = new ChannelHandler[clients.size()];
                    clients.toArray(workItems);
                    clients.clear();
                }
            }
            if(workItems!=null)
            {
                synchronized(lockQ)
                {
                    findUidsSinglyOld(workItems);
                }
            }
            else
            {
                try
                {
                    lockEmpty.acquire();
                    lockEmpty.drainPermits();
                }
                catch (InterruptedException e)
                {
                    isRunning=false;
                }
            }
        }
    }

    public void start()
    {
        if(!isRunning)
        {
            // Set before the thread starts, so run does not exit at once. A second start while
            // running creates no new thread.
            isRunning=true;
            new Thread(this).start();
        }
    }

    public void stop()
    {
        isRunning = false;
        // Wakes a worker waiting on an empty queue so it sees isRunning false and exits.
        lockEmpty.release();
    }


    /*
     * Blocks while a batch of lookups is in progress.
     */
    public void waitForLookup()
    {
        if (mDisplayStatsByApp)
        {
            // The empty block waits only for a batch already in progress, not for handlers still
            // queued.
            synchronized(lockQ){}
        }
    }
}
