/*
 * Binds at run time to a manager server found by class name, preferring the local class and
 * falling back to the remote one, and reaches it only through reflection on static isInstantiated
 * and getInstance methods. configure is the entry point: once an instance is bound it is cached
 * and later calls return true at once. Until the target reports itself instantiated, configure
 * returns false and leaves the proxy unbound, so callers can try again later. Lookup and
 * reflection failures are swallowed and become a false result.
 */
package com.velledex.common.manager;

import java.lang.reflect.InvocationTargetException;

public class ManagerServerProxy {

    private boolean classValidated = false;
    /**
     * Raw Class holding whichever of the two implementation classes was found.
     */
    private Class managerServerApiClass;
    /**
     * Stays null until configure binds it; once set, it is never cleared.
     */
    private ManagerServerAPI managerServer;

    private static final String LOCAL_MANAGER_API_CLASS_NAME = "com.velledex.manager.servers.LocalManagerServer";
    private static final String REMOTE_MANAGER_API_CLASS_NAME = "com.velledex.common.manager.RemoteManagerServer";

    public synchronized boolean configure() {
        boolean isValid = false;
        // A bound server skips all class lookup and reflection.
        if (managerServer != null) {
            isValid = true;
        } else {
            if (!classValidated) {
                // Local class wins when both are loadable; the remote name is tried only if this
                // lookup yields null.
                managerServerApiClass = findClass(LOCAL_MANAGER_API_CLASS_NAME);
                if (managerServerApiClass == null) {
                    managerServerApiClass = findClass(REMOTE_MANAGER_API_CLASS_NAME);
                }
                // Both static methods must be present as public methods; if not, false is returned
                // without invoking anything.
                if (managerServerApiClass == null || !validateManagerApi()) {
                    return isValid;
                }
                classValidated = false;
            }
            try {
                // invoke(null) only works for static methods; the Boolean result is unboxed here.
                final boolean isInstanceiated = (Boolean) managerServerApiClass.getMethod("isInstantiated").invoke(null);
                // getInstance is called only after the target says an instance exists, so the
                // proxy binds only to an instance already reported as created.
                if (isInstanceiated) {
                    managerServer = (ManagerServerAPI) managerServerApiClass.getMethod("getInstance").invoke(null);
                }
            } catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException ex) {
            } finally {
                // Runs even after a swallowed exception, so the result says only whether binding
                // succeeded.
                isValid = (managerServer != null);
            }
        }
        return isValid;
    }

    /**
     * Class.forName also initializes the class; a missing class or a runtime failure yields null
     * instead of an exception.
     */
    protected Class findClass(final String fullyQualifiedClassName) {
        Class classDef = null;
        try {
            classDef = Class.forName(fullyQualifiedClassName);
        } catch (ClassNotFoundException | RuntimeException ex) {
        }
        return classDef;
    }

    public void log(final MoboLoggingEvent loggingEvent) {
        try {
            // If configure has not bound a server, the NullPointerException is caught with the
            // other runtime errors, so the event is silently dropped.
            managerServer.logMoboEvent(loggingEvent);
        } catch (RuntimeException ex) {
        }
    }

    protected boolean validateManagerApi() {
        boolean isValid = false;
        try {
            // getMethod finds public methods only, including inherited ones; the returned Method
            // objects are discarded.
            managerServerApiClass.getMethod("isInstantiated");
            managerServerApiClass.getMethod("getInstance");
            isValid = true;
        } catch (SecurityException | NoSuchMethodException ex) {
        }
        return isValid;
    }

}
