package com.velledex.manager.servers;

import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.ResponseHashInfo;
import com.velledex.common.database.core.AbstractLocalObjectServer;
import com.velledex.common.database.core.LocalObjectServer;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.common.database.core.ObjectRegistry;
import com.velledex.common.database.datasources.ResponseHashDataSourceAPI;
import com.velledex.common.database.exception.DBException;
import com.velledex.common.manager.Manager;
import com.velledex.common.manager.ManagerServerAPI;
import com.velledex.common.manager.MoboLoggingEvent;
import com.velledex.manager.CacheUsage;
import com.velledex.manager.ManagerUtility;
import com.velledex.manager.datausage.DataUsageAggregator;
import com.velledex.manager.datausage.DataUsageAggregatorIntermediate;
import com.velledex.manager.statistics.ManagementConsoleManager;
import com.velledex.rmi.NotBoundException;
import com.velledex.rmi.Remote;
import com.velledex.rmi.RemoteException;
import com.velledex.utilities.exceptions.AlreadyExistsException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.logging.MoboLogger$LOGGER_SOURCE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

/**
 * The local implementation of the manager
 */
public class LocalManagerServer extends AbstractLocalObjectServer implements ManagerServerAPI {
   /** the system logger */
   static Logger LOGGER = MoboLogger.INSTANCE.getLogger(LocalManagerServer.class.getName());

   /** the local instance of the manager */
   private static ManagerServerAPI INSTANCE = null;

   /** the map of remote clients */
   private static Map _remoteClients = new HashMap();

   /**
    * A single worker thread writes response-hash batches one at a time, in the order they were
    * submitted. Two batches therefore never open and close the data source at the same time, and
    * the caller never waits for the database.
    */
   private ExecutorService _executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
      public Thread newThread(Runnable r) {
         Thread t = new Thread(r);
         t.setDaemon(true);
         return t;
      }
   });

   /**
    * Create a new local manager
    */
   public LocalManagerServer() {
      // Every default instance registers under the name "ManagerServer".
      this("ManagerServer");
   }

   //----------------------------------------------------------------------------------
   /**
    * Create a new local manager
    * @param name the manager name
    */
   protected LocalManagerServer(String name) {
      super(name);
   }

   //----------------------------------------------------------------------------------
   /**
    * Cleanup local manager instance
    */
   public synchronized static void deinitInstance() {
      // INSTANCE is only set upon initialize
      if (INSTANCE != null) {
         ((LocalObjectServer) INSTANCE).stop();
         // Cleared after stop, so the next getInstance builds a new server instead of handing back
         // the stopped one.
         INSTANCE = null;
      }
   }

   /**
    * Get instance of LocalManagerServerAPI
    * @return LocalManagerServerAPI
    */
   public static ManagerServerAPI getInstance() {
      // no locking since no error consequence
      if (INSTANCE == null) {
         // Created only when nothing was injected through initInstance. deinitInstance later stops
         // whichever instance ends up here.
         INSTANCE = new LocalManagerServer();
      }
      return INSTANCE;
   }

   /**
    * Initialize the manager server instance
    * @param instance ManagerServerAPI instance
    */
   public synchronized static void initInstance(ManagerServerAPI instance) {
      // Overwrites any current instance without stopping it. Call deinitInstance first if one is
      // running.
      INSTANCE = instance;
   }

   /**
    * Whether the instance has been instantiated
    * @return true if instance is set
    */
   public synchronized static boolean isInstantiated() {
      return INSTANCE != null;
   }

   //----------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public void addServer(Account account, boolean performConnectivityTesting) {
      // Failures are logged, not thrown, so the caller cannot tell whether the account was added.
      // A duplicate account counts as success.
      try {
         ManagerUtility.createAndStartAccount(account);
      }
      catch (RemoteException e) {
         LOGGER.error("Unable to add account: " + account + " error: " + e.getMessage(), e);
      }
      catch (ObjectManagerException e) {
         LOGGER.error("Unable to add account: " + account + " error: " + e.getMessage(), e);
      }
      catch (AlreadyExistsException e) {
         // ignore already exists exceptions
      }
   }

   //----------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public void flushCacheFilesByLookupKey(Account account, String lookupKey) {
      CacheUsage.INSTANCE.flushCacheFilesByLookupKey(account, lookupKey);
   }

   //------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public Account[] getAccounts() {
      LOGGER.debug("getAccounts: Entered");
      return LocalAccountManager.getInstance().getAll();
   }

   //---------------------------------------------------------------------------------
   /**
    * Get all registered client information
    * @param clientType class type
    * @return List containing ClientInformation
    */
   public List getClients(Class clientType) {
      List ret = new LinkedList();
      // The client map is static and shared by every instance. The result is a new list, so
      // callers can iterate it without holding this lock.
      synchronized (_remoteClients) {
         for (Iterator it = _remoteClients.entrySet().iterator(); it.hasNext();) {
            Map.Entry c = (Map.Entry) it.next();
            // Matching follows ClientInfo.isInstanceOf, so a client registered under a subtype
            // of clientType is included.
            if (((ClientInfo) c.getValue()).isInstanceOf(clientType)) {
               ret.add(c.getValue());
            }
         }
      }
      return ret;
   }

   //------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public MoboConfig getMoboConfig() {
      return MoboConfigInstance.get();
   }

   //------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isLoggingEnabled(MoboLogger$LOGGER_SOURCE eventSource) {
      // Always return true for local manager.
      return true;
   }

   //------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isNetworkHeartbeatConnected() {
      // The local manager always reports itself as connected.
      return true;
   }

   //------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isValidLicense() {
      // The local manager always reports a valid license.
      return true;
   }

   @Override
   public void logMoboEvent(MoboLoggingEvent eventType) {
      // nothing in local case.
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void modifyServer(Account account) {
      // TODO no modify yet
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void notifyInterceptDisabled(String appName) {
   }

   //------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public void openUrlWithAssociatedApplication(String url) {
      // doesn't do anything in the local case
      LOGGER.trace("openUrlWithAssociatedApplication entered");
   }

   //------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public int purgeCache(Account account, boolean forcePurge) {
      return CacheUsage.INSTANCE.purgeCache(account, forcePurge);
   }

   //------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public final void registerClient(String name, Class apiType) throws NotBoundException {
      // The lookup happens before the lock is taken. An unbound name throws NotBoundException and
      // leaves the map unchanged.
      Remote apiImpl = ObjectRegistry.getInstance(true).lookup(name);
      ClientInfo client = new ClientInfo(name, apiType, apiImpl);
      synchronized (_remoteClients) {
         // Registering the same name again replaces the earlier entry.
         _remoteClients.put(name, client);
      }
      LOGGER.debug("Client registered: " + client);
   }

   //------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public void reportCacheUsage(int allocationBytes, Set allocatedFiles, long totalSize) {
      CacheUsage.INSTANCE.updateCacheUsage(allocationBytes, allocatedFiles, totalSize);
   }

   //------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public void reportDataUsage(Map bytesTransferredMap) {
      // If there are no bytes, don't queue aggregation.
      if (bytesTransferredMap.isEmpty() == false) {
         // This only queues the aggregation and returns; the work runs later.
         DataUsageAggregatorIntermediate.INSTANCE.queueAggregation(bytesTransferredMap);
      }
   }

   //------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public void reportPerformanceStatistics(final Map statMap) {
      // Each call starts its own thread and returns at once. statMap is read on that thread, so
      // callers must not change it after this call. Only the map values are stored; the keys are
      // dropped.
      new Thread(new Runnable() {
         public void run() {
            try {
               List statList = new ArrayList();
               Iterator iter = statMap.entrySet().iterator();
               while (iter.hasNext()) {
                  Map.Entry stat = (Map.Entry) iter.next();
                  statList.add(stat.getValue());
               }

               // An empty map leads to no call to the console manager.
               if (statList.size() > 0) {
                  ManagementConsoleManager.getInstance().addStatisticResultList(statList);
               }
            }
            catch (Throwable e) {
               // catch all errors to avoid any effect on normal processing.
               LOGGER.error("Error writing stats", e);
            }
         }
      }).start();
   }

   //------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public void reportResponseHashes(final List responseHashInfos) {
      _executor.submit(new Runnable() {
         @Override
         public void run() {
            try {
               // The data source is looked up on the worker thread. If it is missing, the whole
               // batch is dropped with a warning.
               ResponseHashDataSourceAPI responseHashDataSourceAPI = Manager.getInstance().getResponseHashDataSourceAPI();
               try {
                  // The data source is opened once per batch. A DBException from any entry
                  // abandons the rest of the batch.
                  responseHashDataSourceAPI.getDataSource().open();
                  Iterator iterator = responseHashInfos.iterator();
                  while (iterator.hasNext()) {
                     final ResponseHashInfo responseHashInfo = (ResponseHashInfo) iterator.next();
                     responseHashDataSourceAPI.add(
                        responseHashInfo.getValueInt("ACCOUNT_UID"),
                        responseHashInfo.getValue("REQUEST_URL"),
                        responseHashInfo.getValue("REQUEST_HEADERS"),
                        responseHashInfo.getValue("RESPONSE_HASH"),
                        responseHashInfo.getValueLong("RESPONSE_SIZE"));
                  }
               }
               catch (DBException e) {
                  LOGGER.error("Error saving response hash", e);
               }
               finally {
                  // Runs even when open() or an add fails, so every open is matched by a close.
                  responseHashDataSourceAPI.getDataSource().close();
               }
            }
            catch (NotFoundException e) {
               // the response hash data source is not configured
               assert false;
               LOGGER.warn("ResponseHashDataSource not configured");

            }
         }
      });
   }


   //---------------------------------------------------------------------------------
   /**
    * Turn on data usage aggregation
    */
   @Override
   public void startDataUsageAggregation() {
      DataUsageAggregator.INSTANCE.scheduleAggregation();
   }

   //------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public void testConnectivityNow(Account acct) {
      LOGGER.debug("testConnectivityNow: acct=" + acct);
   }

   //------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public void triggerConnectivityTests() {
      LOGGER.debug("triggerConnectivityTests: Entered");
   }

   //------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public void triggerConnectivityTests(List serverNames) {
      LOGGER.debug("triggerConnectivityTests: Entered");
   }

   //------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public void unregisterClient(String name) throws NotBoundException {
      ClientInfo removed;
      synchronized (_remoteClients) {
         removed = (ClientInfo) _remoteClients.remove(name);
      }
      // Removing an unknown name is reported as an error, not ignored.
      if (removed == null) {
         throw new NotBoundException("No client registered at that name: " + name);
      }
      LOGGER.debug("Client unregistered: " + removed);
   }

   //------------------------------------------------------------------------------
   /**
    * {@inheritDoc}
    */
   @Override
   public void updateManagerGUI(Account acct) {
   }

   //---------------------------------------------------------------------------------
   /**
    * Container for client information
    */
   public static class ClientInfo {
      /** the client api name */
      private final String _name;
      /** the core API type that this implements */
      private final Class _type;
      /** the API object */
      private final Remote _object;

      //------------------------------------------------------------------------------
      /**
       * Constructor
       * @param name the client name
       * @param apiType the api type for the client
       * @param apiImpl the api implementation
       */
      public ClientInfo(String name, Class apiType, Remote apiImpl) {
         _name = name;
         _type = apiType;
         _object = apiImpl;
      }

      //------------------------------------------------------------------------------
      /**
       * @return the apiObject
       */
      public Remote getApiObject() {
         return _object;
      }

      //------------------------------------------------------------------------------
      /**
       * @return the name
       */
      public String getName() {
         return _name;
      }

      //-------------------------------------------------------------------------------
      /**
       * Check if the client information is an instance of the type
       * @param clientType the type to check for
       * @return true if it is an instance
       */
      public boolean isInstanceOf(Class clientType) {
         // True when the registered type equals clientType or is a subclass or subinterface of
         // it. For example, a clientType of Remote matches any client whose registered type
         // implements Remote.
         return clientType.isAssignableFrom(_type);
      }

      //-------------------------------------------------------------------------------
      /**
       * {@inheritDoc}
       */
      @Override
      public String toString() {
         // Produces the name followed by the simple type name, e.g. "stats[StatsAPI]".
         return _name + "[" + _type.getSimpleName() + "]";
      }
   }

}
