package com.velledex.cache.protocol;

import com.velledex.cache.CacheEngine;
import com.velledex.cache.InitializeCacheResponse;
import com.velledex.common.database.core.ObjectManagerException;
import com.velledex.rmi.NotBoundException;
import com.velledex.rmi.RemoteException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import java.io.FileNotFoundException;

import org.apache.log4j.Logger;

/**
 * EnvironmentContext 
 * Provides runtime environment for Vermeer operations.
 * Manages cross-dependencies between cache engine and user/runtime/cache directories
 *
 */
public class EnvironmentContext {
    // environment dirs
    private final String _moboUserDir; 
    private final String _moboCacheDir;
    private final String _moboRuntimeDir;
    
    /**
     * Built in the constructor but executed only by initialize().
     */
    private final CacheEngineInitializeRequest _cacheEngineInitializeRequest;
    
    /**
     * EnvironmentContext Constructor
     * 
     * @param moboUserDir String representation of mobo user directory
     * @param moboCacheDir String representation of mobo cache directory
     * @param moboRuntimeDir String representation of mobo runtime directory
     * @param userId ID of the current user 
     * @param sessionId Session ID of the current user
     * @param reportCacheUsageRealtime True if cache statistics should be reported 
     * @param checkServerAvailabilityRealtime True if server availabilty should be checked
     * @param isOfficePlugin True if this instance should be configured to work as an Office Plugin
     * @param operatingMode String value of the operating mode to run the cache in 
     * TODO: document parms as they are used/defined
     * Constructor requires params to initialize cache engine if init request is executed
     */
    public EnvironmentContext(String moboUserDir,
    					   	  String moboCacheDir,
    					      String moboRuntimeDir,    					      
    					      Integer userId,
    					      int sessionId,    
    					      boolean reportCacheUsageRealtime,
    						  boolean checkServerAvailabilityRealtime,
    						  boolean isOfficePlugin,
    					      String operatingMode)
    {
        this._moboUserDir = moboUserDir; 
        this._moboCacheDir = moboCacheDir;
        this._moboRuntimeDir = moboRuntimeDir;  
        
        _cacheEngineInitializeRequest = new CacheEngineInitializeRequest(userId, sessionId,
        																 reportCacheUsageRealtime,
        																 checkServerAvailabilityRealtime,
        																 isOfficePlugin,
        																 operatingMode);
    }
    
    /**
     * initialize the environment context
     * 
     * @throws ObjectManagerException If errors occur during object manager initialization
     * @throws NotBoundException If RMI Registry does not have an entry for specified engine.
	 * @throws RemoteException If calling this method caused problems for RMI registry.
     * @throws FileNotFoundException If cache engine cannot find memory map file
     * 
     * caution: only call after successful cache init to ensure user/cache/runtime dirs are valid
     */
    public void initialize() 
    	throws ObjectManagerException, NotBoundException, RemoteException, FileNotFoundException 
    {
    	// Paths and logging must be set up before the cache engine is initialized, so this call
    	// comes first.
    	EnvironmentContextInitializer.getInstance(_moboRuntimeDir, _moboUserDir, _moboCacheDir);
    	
    	// The InitializeCacheResponse returned here is discarded.
    	_cacheEngineInitializeRequest.executeRequest();
        
        // TODO: other env related items here (refresh scheduler, etc?)
    }
    
    /*
     * uninitialize the environment context
     * TODO: may not be needed
     */
    public void uninitialize()
    {
        
    }
    
    /*
     * CacheEngineInitializeRequest inner class 
     * nested request class for cache engine initialization. 
     */
    static class CacheEngineInitializeRequest 
    {
        
        private final Integer _userId;
        private final int _sessionId;
        /**
         * The constructor always overwrites this default, so a null operatingMode is passed to
         * CacheEngine.initialize as null.
         */
        private String _operatingMode = "PROXY"; // default mode
        
    	private final boolean _reportCacheUsageRealtime;
    	private final boolean _checkServerAvailabilityRealtime;
    	private final boolean _isOfficePlugin;
        
        /**
         * CacheEngineInitializeRequest Constructor
         * 
         * @params passed in from EnvironmentContext enclosing class
         * Initializes cache engine during request lifetime
         */
        public CacheEngineInitializeRequest(Integer userId, int sessionId, 
        									boolean reportCacheUsageRealtime, 
        									boolean checkServerAvailabilityRealtime,
        									boolean isOfficePlugin,
        									String operatingMode)
        {
            this._userId = userId;
            this._sessionId = sessionId;
            this._reportCacheUsageRealtime = reportCacheUsageRealtime;
            this._checkServerAvailabilityRealtime = checkServerAvailabilityRealtime;
            this._isOfficePlugin = isOfficePlugin;
            this._operatingMode = operatingMode;
        }
        
        /**
         * executeRequest()
         * 
         * Initialize Cache Engine using user/session/prefs info 
         * 
         * @throws ObjectManagerException If errors occur during object manager initialization
         * @throws NotBoundException If RMI Registry does not have an entry for specified engine.
         * @throws RemoteException If calling this method caused problems for RMI registry.
         * @throws FileNotFoundException If cache engine cannot find memory map file
         * 
         * Returns InitializeCacheResponse object
         */
        public InitializeCacheResponse executeRequest()
			throws ObjectManagerException, NotBoundException, RemoteException, FileNotFoundException
		{
			// Preferences are always passed as null from here.
			return CacheEngine.initialize(_userId, _sessionId,
					                      _reportCacheUsageRealtime,
					                      _checkServerAvailabilityRealtime,
					                      _isOfficePlugin,
					                      null, // preferences
					                      _operatingMode /*operating mode*/);
		}
    }

    /*
     * EnvironmentContextInitializer nested class
     */
    static class EnvironmentContextInitializer
    {
        /**
         * Shared by all EnvironmentContext instances; replaced whenever getInstance sees different
         * directories.
         */
        private static EnvironmentContextInitializer INSTANCE = null;
        
        private static String _lastMoboRuntimeDir = null,
        					  _lastMoboUserDir = null,
        					  _lastMoboCacheDir = null;
        
        /*
         * private constructor
         * called when singleton is instantiated
         */
        private EnvironmentContextInitializer(String runtimeDir, String userDir, String cacheDir)
        {
        	// *** Ensure all required directories are set BEFORE initializing logging ***
            try {
                // Each path is set in its own try that swallows any Throwable, so one failure does
                // not block the other paths or logger initialization.
                MoboPaths.BIN_DIR.setValue(runtimeDir);
            } catch (Throwable ignore) { }
            try {
                MoboPaths.USER_DIR.setValue(userDir);
            } catch (Throwable ignore) { }
            try {
                MoboPaths.CACHE_DIR.setValue(cacheDir);
            } catch (Throwable ignore) { }
            
            // Runs on every rebuild of the singleton, so a change of directories re-initializes
            // logging with the new paths.
            MoboLogger.INSTANCE.initLogger(false);
                                    
            Logger logger = MoboLogger.INSTANCE.getLogger(EnvironmentContext.class.getName());
            logger.info("EnvironmentContext applied: mobo_runtime_dir=" + runtimeDir + " mobo_user_dir=" + userDir + " mobo_cache_dir=" + cacheDir);
            
            // Recorded only after logging is set up; dirsChanged compares against these values.
            _lastMoboRuntimeDir = runtimeDir;
            _lastMoboUserDir = userDir;
            _lastMoboCacheDir = cacheDir;
        }
        
        /*
         * checks if dirs have changed since last instance creation
         */
        private static boolean dirsChanged(String runtimeDir, String userDir, String cacheDir)
        {
        	// True on first use. With equals, a null argument after a non-null value also counts
        	// as a change.
        	return (_lastMoboRuntimeDir == null ||
        			_lastMoboUserDir == null ||
        			!_lastMoboRuntimeDir.equals(runtimeDir) ||
        			!_lastMoboUserDir.equals(userDir) ||
        			!_lastMoboCacheDir.equals(cacheDir));
        }
        
        /*
         * singleton accessor
         * 
         * Returns EnvironmentContextInitializer singleton
         */
        public static synchronized EnvironmentContextInitializer getInstance(String runtimeDir, 
        																	 String userDir, 
        																	 String cacheDir)
        {
        	// synchronized, so concurrent callers cannot both build an instance or interleave
        	// updates of the last-directory fields.
        	if (INSTANCE == null || dirsChanged(runtimeDir, userDir, cacheDir))
        	{
        		INSTANCE = new EnvironmentContextInitializer(runtimeDir, userDir, cacheDir);
        	}
        	
            return INSTANCE;
        }
    }
}
