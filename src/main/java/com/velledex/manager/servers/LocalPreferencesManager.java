/*
 * Keeps the single stored Preferences record through a SerialObjectManager bound to an ODBManager,
 * exposed as a process-wide singleton. initInstance must run before getInstance, which otherwise
 * throws IllegalStateException; deinitInstance stops the manager and clears the slot so
 * initInstance can run again. The Updatable and Object overloads cast their argument and route to
 * the Preferences overloads, so any other type fails with ClassCastException. Deletion is refused
 * outright, and reads expect no matcher and at most one record.
 */
package com.velledex.manager.servers;

import com.velledex.common.database.core.ObjectManagerMatcher;
import com.velledex.common.database.core.Updatable;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import org.apache.log4j.Logger;
import org.neodatis.odb.core.query.IQuery;

/**
 * Local server implementation of Preferences object data base handler.
 */
public class LocalPreferencesManager extends SerialObjectManager {
   private static LocalPreferencesManager INSTANCE;
   private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(LocalPreferencesManager.class.getName());

   public LocalPreferencesManager(ODBManager odbManager) {
      super(Preferences.class, "PreferenceManager", odbManager);
   }

   public synchronized static void deinitInstance() {
      if (INSTANCE != null) {
         INSTANCE.stop();
         INSTANCE = null;
      }
   }

   public synchronized static LocalPreferencesManager getInstance() {
      if (INSTANCE == null) {
         throw new IllegalStateException("Instance not initialized");
      }
      return INSTANCE;
   }

   /**
    * A second call without deinitInstance in between throws, so a running manager is never
    * replaced.
    */
   public synchronized static LocalPreferencesManager initInstance(ODBManager odbManager) {
      if (INSTANCE != null) {
         throw new IllegalStateException("Instance already initialized");
      }
      INSTANCE = new LocalPreferencesManager(odbManager);
      // start runs while the class lock is held, so getInstance, which takes the same lock, never
      // returns an unstarted manager.
      INSTANCE.start();
      return INSTANCE;
   }

   @Override
   protected IQuery createQuery(ObjectManagerMatcher matcher) {
      return null;
   }

   @Override
   protected IQuery createQuery(Updatable updatable) {
      return createQuery((Preferences)updatable);
   }

   protected IQuery createQuery(Preferences updatable) {
      return null;
   }

   @Override
   public void deleteObject(Updatable object) {
      deleteObject((Preferences)object);
   }

   /**
    * Every delete overload ends here, so global preferences can only be changed through
    * updateObject.
    */
   public void deleteObject(Preferences object) {
      throw new UnsupportedOperationException("Can't delete global preferences.");
   }

   @Override
   public void deleteObject(Object updatable) {
      deleteObject((Preferences) updatable);
   }

   @Override
   public Preferences[] getAll(ObjectManagerMatcher matcher) {
      assert matcher == null;

      // Super is always queried with a null matcher; with assertions enabled, more than one stored
      // record fails the next check.
      Preferences[] preferences = (Preferences[]) super.getAll(null);
      assert preferences.length <= 1;
      return preferences;
   }

   @Override
   public Preferences getFirst(ObjectManagerMatcher matcher) throws NotFoundException {
      assert matcher == null;
      return (Preferences) super.getFirst(null);
   }

   @Override
   public void updateObject(Updatable object) {
      updateObject((Preferences)object);
   }

   public void updateObject(Preferences object) {
      // The guard skips building the message string when debug logging is off.
      if (LOGGER.isDebugEnabled()) {
         LOGGER.debug("Save preferences Owner GUID: " + object.getManagementConsoleOwnerGuid());
      }
      super.updateObject(object);
   }

   @Override
   public void updateObject(Object updatable) {
      updateObject((Preferences) updatable);
   }
}
