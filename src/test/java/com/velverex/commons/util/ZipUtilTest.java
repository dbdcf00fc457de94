/*
 * Checks ZipUtil on real files in a JUnit temporary folder that each test gets fresh. Files zipped
 * by zipFiles must unzip under their bare names, and a name list limits which entries unzip
 * writes. Folders that have no entry of their own must be made on unzip, an entry whose path leads
 * outside the target must be refused, and zipString must give gzip data.
 */
package com.velverex.commons.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Makes any missing parent folders, so names such as "in/a.txt" can be written.
     */
    private File write(String name, String text) throws IOException {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void zipsAndUnzipsFiles() throws Exception {
        File zip = new File(tmp.getRoot(), "a.zip");
        // the missing file is skipped with the ignore flag
        ZipUtil.zipFiles(zip, Arrays.asList(write("in/a.txt", "alpha").getPath(), write("in/b.log", "beta").getPath(),
                tmp.getRoot() + "/in/missing"), true);
        File dest = tmp.newFolder("out");
        ZipUtil.unzip(zip.getPath(), dest, null);
        // Entries come out under the file name only, without the "in/" folder. There are two files
        // in all, since the missing path added nothing.
        assertEquals("alpha", read(new File(dest, "a.txt")));
        assertEquals("beta", read(new File(dest, "b.log")));
        assertEquals(2, dest.list().length);

        File only = tmp.newFolder("only");
        // With the name list "b", only b.log is written and a.txt is left out.
        ZipUtil.unzip(zip.getPath(), only, Collections.singletonList("b"));
        assertArrayEquals(new String[] {"b.log"}, only.list());

        try {
            // With the ignore flag false, a missing path fails the zip with IOException.
            ZipUtil.zipFiles(new File(tmp.getRoot(), "b.zip"), Collections.singletonList(tmp.getRoot() + "/none"), false);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void unzipsFilesInFoldersWithoutTheirOwnEntries() throws Exception {
        File zip = new File(tmp.getRoot(), "nested.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Only the file entry is written, with no "lib/" or "lib/ext/" folder entries, so
            // unzip must make those folders itself.
            out.putNextEntry(new ZipEntry("lib/ext/c.txt"));
            out.write("gamma".getBytes("UTF-8"));
        }
        File dest = tmp.newFolder("nested");
        ZipUtil.unzip(zip.getPath(), dest, null);
        assertEquals("gamma", read(new File(dest, "lib/ext/c.txt")));
    }

    @Test
    public void refusesEntryOutsideTarget() throws Exception {
        File zip = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Resolved against the target, this name points one level up, into the temporary root.
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write(1);
        }
        try {
            ZipUtil.unzip(zip.getPath(), tmp.newFolder("dest"), null);
            fail();
        } catch (IOException expected) {
        }
        // The refused entry must not have been written before the exception was thrown.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void zipStringGzips() throws Exception {
        byte[] zipped = ZipUtil.zipString("<xml>text</xml>");
        // The output of zipString must decode as gzip back to the same UTF-8 text.
        assertEquals("<xml>text</xml>", IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(zipped)), "UTF-8"));
    }
}
