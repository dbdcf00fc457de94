package com.velledex.utilities;

public class DebugHelper
{
    public static final String DEBUGPORT_ENVVAR = "mobo_debugger_port";

    /**
     * Debug level, taken from the DEBUG environment variable.
     */
    public static final int DEBUG_LEVEL;

    public static final boolean IS_DEBUG;

    /**
     * Are we in admin mode?
     */
    public static final boolean IS_ADMIN_MODE;

    public static final boolean IS_ANDROID;

    /**
     * Read once at class load; later changes to the environment are not seen.
     */
    static
    {
        String val = System.getenv("DEBUG");

        // val may be null, "true", or an integer.
        boolean tempIsDebug = val != null && val.equals("true");

        // in case val is an integer, decode it.
        int tempDebugLevel = (tempIsDebug ? 1 : 0);
        if (val != null)
        {
            try
            {
                // DEBUG=3 gives level 3; DEBUG=true fails parsing and keeps level 1; DEBUG=0 or a
                // negative number leaves IS_DEBUG false.
                tempDebugLevel = Integer.parseInt(val);
            }
            catch (NumberFormatException nfe)
            {
                // don't care, it wasn't a number.
            }
        }

        DEBUG_LEVEL = tempDebugLevel;
        IS_DEBUG = DEBUG_LEVEL > 0;

        val = System.getenv("MOBO_ADMIN");
        IS_ADMIN_MODE = (val != null && val.equals("true"));

        val = System.getenv("ANDROID");
        IS_ANDROID = (val != null && val.equals("true"));
    }

    private DebugHelper()
    {
        // usage: private constructor to prevent instantiation
    }

    /**
     * Port ranges assigned to categories of processes.
     * Ports are handed out incrementally within each range, wrapping around once the range is exhausted.
     */
    public enum DebugPortSet
    {
        // Should multiple instances use the same port range, we'll have failure (conflicts).

        MANAGER(8100, 50),
        CRAWLER(8200, 50),
        CACHE(8300, 50),
        OTHER(8400, 200);

        private int _current;
        private final int _start;
        private final int _max;

        /**
         * MANAGER(8100, 50) covers ports 8100 to 8149 inclusive.
         */
        DebugPortSet(int start, int range)
        {
            _current = start;
            _start = start;
            _max = start + range - 1;
        }

        /**
         * Synchronized so concurrent callers in one JVM never get the same port within one cycle;
         * after 8149, MANAGER hands out 8100 again.
         */
        public synchronized int getNext()
        {
            // if we've exhausted the range, just reuse. We need incremental anyway.
            if (_current > _max)
            {
                _current = _start;
            }

            return _current++;
        }
    }


}
