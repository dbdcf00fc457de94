/*
 * Loads an extra DEX file from the app's assets into the running class loader at startup.
 * installDex copies the named asset into the install directory if no file of that name exists yet.
 * It then hands that single file to MultiDex's installSecondaryDexes through reflection. Every
 * failure is logged and rethrown as IllegalStateException, so a failed install stops the caller
 * rather than leaving classes half loaded.
 */
package com.velledex.cacheengine;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class MoboMultiDex {
    private static final String TAG = MoboMultiDex.class.getName();
    /**
     * Name looked up on MultiDex by reflection, so changing it breaks the lookup at run time
     * rather than at compile time.
     */
    private static final String METHOD_INSTALLSECONDARYDEXES = "installSecondaryDexes";
    /**
     * Installs the specified DEX from the assets of the containing {@link Context} into the
     * specified directory.
     * @param context the context to use
     * @param dexName the name of the DEX file
     * @param installDir the directory into which to install the DEX
     */
    public static void installDex(final Context context, final String dexName, final String installDir) {
        final File installDirFile = new File(installDir);
        final InputStream is;

        // The asset is opened before the existence check, so a missing asset fails even when a
        // copy is already on disk.
        try {
            is = context.getAssets().open(dexName);
        } catch (final IOException e) {
            Log.e(TAG, "Error opening " + dexName, e);
            throw new IllegalStateException(e);
        }

        // installSecondaryDexes takes a list of files; here it always holds exactly one.
        final List<File> dexFiles = new ArrayList<File>();
        final File dexFile = new File(installDirFile, dexName);
        dexFiles.add(dexFile);

        // An existing file is reused as is and not compared with the asset.
        if (dexFile.exists() == false) {
            try {
                FileUtils.copyInputStreamToFile(is, dexFile);
            } catch (final IOException e) {
                Log.e(TAG, "Unable to copy to " + dexFile, e);
                throw new IllegalStateException(e);
            }
        }

        try {
            final ClassLoader classLoader = context.getClassLoader();
            // The lookup must match the parameter types exactly, in the order class loader,
            // directory and file list.
            final Method installSecondaryDexesMethod = MultiDex.class.getDeclaredMethod(METHOD_INSTALLSECONDARYDEXES,
                    ClassLoader.class,
                    File.class,
                    List.class);
            // This lets the call go through even when the method is not public.
            installSecondaryDexesMethod.setAccessible(true);
            // A null receiver is used because the method is invoked as a static method.
            installSecondaryDexesMethod.invoke(null, classLoader, installDirFile, dexFiles);
        } catch (final Exception e) {
            Log.e(TAG, "Error invoking " + METHOD_INSTALLSECONDARYDEXES, e);
            throw new IllegalStateException(e);
        }
    }


}
