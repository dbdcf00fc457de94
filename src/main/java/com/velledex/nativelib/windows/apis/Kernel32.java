/*
 * CreateEventA returns 0 and ignores its arguments.
 */
package com.velledex.nativelib.windows.apis;

/**
 * Dummy class whose methods only return default values.
 */
public class Kernel32
{
    public static Object getLpEventAttributes()
    {
        return null;
    }

    public static String getModuleFileName()
    {
        return null;
    }

    public static boolean isBInitialState()
    {
        return false;
    }

    public static boolean isBManualReset()
    {
        return false;
    }

    public interface UseAPI
    {
        /**
         * Shared singleton implementation; callers go through INSTANCE.
         */
        UseAPI INSTANCE = new UseAPI()
        {
            @Override
            public int CreateEventA(final Object lpEventAttributes, final boolean bManualReset, final boolean bInitialState, final String lpName)
            {
                return 0;
            }
        };

        int CreateEventA(Object lpEventAttributes, boolean bManualReset, boolean bInitialState, String lpName);
    }
}
