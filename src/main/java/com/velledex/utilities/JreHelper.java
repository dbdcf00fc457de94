/*
 * Finds the java executable of the running JRE under the java.home system property, choosing
 * java.exe when os.name starts with "windows".
 */
package com.velledex.utilities;

import java.io.File;
import java.io.FileNotFoundException;

public class JreHelper
{
    // Do not allow instantiation.
    private JreHelper() {}

    /**
     * Returns the java executable of the running JRE.
     */
    public static File getJre()
            throws FileNotFoundException
    {
        String javahome = System.getProperty("java.home");
        if (javahome == null)
            throw new IllegalStateException("java.home");
        File jre;
        // The check is case-insensitive, e.g. "Windows 10" counts as Windows.
        if (isWindows())
            jre = new File(javahome, "bin/java.exe");
        else
            jre = new File(javahome, "bin/java");
        // Throws FileNotFoundException, with the path as its message, when the executable is
        // missing or is not a regular file.
        if (!jre.isFile())
            throw new FileNotFoundException(jre.toString());
        return jre;
    }

    private static boolean isWindows()
    {
        String osName = System.getProperty("os.name");
        if (osName == null)
            throw new IllegalStateException("os.name");
        return osName.toLowerCase().startsWith("windows");
    }
}
