/*
 * Native lookups from a local TCP port to its owning uid; the library loads with the class.
 */
package com.velledex.proxyserver.stats;

public class ProcFileHelper
{
    static
    {
        System.loadLibrary("prochelper");
    }
    public static native int readFile(String filename, int port, int version);
    public static native int findUid(int port);
    public static native int[] findUids(int[] ports);
}
