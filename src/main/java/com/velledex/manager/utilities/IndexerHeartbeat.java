/*
 * Judges whether the indexer is alive from its heartbeats. onHeartbeat records the reporting
 * process ID and saves it to user preferences when it changes. It also creates a named Win32 event
 * the first time and stamps the current time. isIndexerHealthy requires a known process ID, an
 * event handle and a heartbeat no older than the configured interval. Both public methods are
 * synchronized, so the three fields are read and written under one monitor.
 */
package com.velledex.manager.utilities;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.nativelib.windows.apis.Kernel32;
import com.velledex.utilities.logging.MoboLogger;

import java.util.prefs.Preferences;

import org.apache.log4j.Logger;

/**
 * Tracks whether the indexer is alive: the process ID reported by its heartbeats,
 * the Mobo.Indexer.Alive event and the time of the last heartbeat.
 */
public class IndexerHeartbeat {

  private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(IndexerHeartbeat.class.getName());
  private static final String INDEXER_PID_PREFERENCE = "indexer_pid";
  private static final String INDEXER_ALIVE_EVENT_NAME = "Mobo.Indexer.Alive";

  /**
   * Null until the first heartbeat arrives, which makes isIndexerHealthy false before then.
   */
  private Integer _indexerProcessId = null;
  /**
   * Holds the value returned by CreateEventA. It is created only once and is not recreated when
   * the process ID changes.
   */
  private Integer _indexerProcessAliveEvent = null;
  private Long _lastHeartbeatTime = null;

  /**
   * Reads the interval from configuration on every call, so a changed setting applies at the next
   * check. For example, with an interval of 30000 and a last heartbeat at 1000, a check at 31000
   * passes, but one at 31001 logs a warning and fails.
   */
  private boolean isIndexerResponsive() {

    // Get config parameters
    long indexerHeartbeatInterval = MoboConfigInstance.get().getGlobal().getCacheSearch().getIndexerHeartbeatInterval();
    
    boolean isIndexerResponsive = false;
    long now = System.currentTimeMillis();
    
    if (_lastHeartbeatTime != null &&
      now - _lastHeartbeatTime <= indexerHeartbeatInterval) {

      isIndexerResponsive = true;
      
    } else {      
      LOGGER.warn("Indexer not responsive (lastHeartbeatTime=" + _lastHeartbeatTime + " now="  + now + 
          " heartbeatInterval=" + indexerHeartbeatInterval + ")");
    }
    
    return isIndexerResponsive;
  
  }
  
  // Do we believe the indexer is healthy?
  public synchronized boolean isIndexerHealthy() {

    // The && stops early, so the responsiveness check and its warning run only once both a process
    // ID and an event handle exist.
    return (
          
      _indexerProcessId != null && 
      _indexerProcessAliveEvent != null &&
      isIndexerResponsive());      

  }

  // Let this class know that the indexer is alive
  public synchronized void onHeartbeat(int indexerProcessId) {

    // Did the process ID change?
    if (_indexerProcessId == null || indexerProcessId != _indexerProcessId.intValue()) {

      // Yes, keep it cached
      LOGGER.info("Indexer PID: " + indexerProcessId);
      // Updated only when the ID differs, so repeated heartbeats from the same process never
      // rewrite the preference.
      _indexerProcessId = new Integer(indexerProcessId);

      // Store the indexer PID in the user preferences
      try {
        
        // A failure to save is logged and swallowed; the process ID above has already been updated
        // in memory, so health checks still see it.
        final Preferences prefs = Preferences.userRoot().node("com/Mobolize/Mobolize");
        prefs.putLong(INDEXER_PID_PREFERENCE, indexerProcessId);
        
      } catch (Throwable t) {
        LOGGER.error("Error storing indexer PID (PID=" + indexerProcessId + ")", t);
      }

    }

    // If the indexer currently lacks an alive event, then create one
    if (_indexerProcessAliveEvent == null) {

      // Create the named Win32 event
      _indexerProcessAliveEvent = Kernel32.UseAPI.INSTANCE.CreateEventA(
        Kernel32.getLpEventAttributes(),
        Kernel32.isBManualReset(),
        Kernel32.isBInitialState(),
        INDEXER_ALIVE_EVENT_NAME);

    }

    // Update the last heartbeat time
    _lastHeartbeatTime = new Long(System.currentTimeMillis());

  }

}
