/*
 * Checks that AccountDataFile writes its bytes to a file inside the directory that
 * getAccountDataFileDirectory gives for the second constructor argument and reads them back. It
 * also checks that cleanup deletes the file and drops the bytes.
 */
package com.velledex.common.database.cache;

import static org.junit.Assert.*;

import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AccountDataFileTest {
    @Test
    public void dataFileLivesInTheAccountPendingWriteDirectory() throws Exception {
        MoboPaths.CACHE_DIR.setValue(Files.createTempDirectory("cache").toString());
        AccountDataFile data = new AccountDataFile(1, 42, new byte[] {1, 2, 3});
        File file = new File(data.getAccountDataFileName());
        assertTrue(file.isFile());
        assertEquals(new File(AccountDataFile.getAccountDataFileDirectory(42)), file.getParentFile());
        assertArrayEquals(new byte[] {1, 2, 3}, data.getBytes());
        data.cleanup();
        assertFalse(file.exists());
        assertNull(data.getBytes());
    }
}
