package com.velledex.utilities;

import java.io.File;

/**
 * API to use when doing a copyDirectory action so that the caller can get notified for each file and directory that is copied
 */
public interface CopyDirectoryProgressAPI {
        /**
         * Notification for each file copied during copyDirectory
         * @param srcFile   The source file to be copied to the destFile
         * @param destFile  The destination file the srcFile is copied to
         */
        void onCopyFile(File srcFile, File destFile);

        /**
         * Notification for each directory copied during copyDirectory
         *
         * @param srcDir    The source dir to be copied to the destDir
         * @param destDir   The destination dir the srcDir is copied to
         */
        void onCopyDirectory(File srcDir, File destDir);
}
