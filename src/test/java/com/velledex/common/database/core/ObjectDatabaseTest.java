/*
 * Runs each test against a main database rebuilt from nothing in temporary folders. Setup points
 * the bin, user and cache paths at new folders, copies the bundled config into bin, resets the
 * config and only then opens the database. Teardown releases the account and preferences managers,
 * then the database and the config. The tests cover per-preferences keys and AES encryption,
 * storing and finding accounts with encrypted passwords, and storing and deleting a pending write
 * request.
 */
package com.velledex.common.database.core;

import static org.junit.Assert.*;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.crawl.ProtocolCrawlRequest.ProtocolCrawlAction;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.cache.WriteRequestMetaInfo;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.manager.servers.LocalAccountManager;
import com.velledex.manager.servers.LocalPreferencesManager;
import com.velledex.manager.servers.ODBManager;
import com.velledex.manager.servers.OdbMainInstance;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.utilities.security.CryptoHelper;

import java.io.File;
import java.nio.file.Files;
import java.security.Key;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.neodatis.odb.ODB;

/** The main object database (file named by the config, under the user dir) and what is kept in it. */
public class ObjectDatabaseTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ODBManager odb;

    @Before
    public void open() throws Exception {
        // The trailing slash matters, because the copy below joins BIN_DIR and the file name with
        // no separator of its own.
        MoboPaths.BIN_DIR.setValue(tmp.newFolder("bin").getPath() + "/");
        MoboPaths.USER_DIR.setValue(tmp.newFolder("user").getPath());
        MoboPaths.CACHE_DIR.setValue(tmp.newFolder("cache").getPath());
        Files.copy(new File("src/main/assets/mobo_config.yml").toPath(), new File(MoboPaths.BIN_DIR + "mobo_config.yml").toPath());
        MoboConfigInstance.reset();
        // Opened last, once the paths and config are in place; a later test checks that the
        // database file lands under the user folder.
        odb = OdbMainInstance.get();
    }

    @After
    public void close() {
        // The managers were set up over this database, so they are released before it is closed,
        // and the config is reset again so that no test sees another's.
        LocalAccountManager.deinitInstance();
        LocalPreferencesManager.deinitInstance();
        OdbMainInstance.deinit();
        MoboConfigInstance.reset();
    }

    @Test
    public void eachNewPreferencesHasItsOwnKeyAndEqualPasswordsEncryptApart() {
        Key key = new Preferences().getKey();
        assertNotEquals(key, new Preferences().getKey());
        // This is 32 bytes, or two full AES blocks, so PKCS5 padding adds a third block. Each
        // result is therefore the 16-byte IV plus 48 bytes of ciphertext, 64 bytes in all.
        byte[] pw = "same password 16same password 16".getBytes();
        byte[] once = CryptoHelper.cipher(true, key, pw);
        // A new random IV on each call makes two encryptions of the same bytes under the same key
        // differ.
        assertFalse(Arrays.equals(once, CryptoHelper.cipher(true, key, pw)));
        // Decryption takes the IV back from the first 16 bytes of the result.
        assertArrayEquals(pw, CryptoHelper.cipher(false, key, once));
    }

    @Test
    public void accountsFoundWithTheirPasswordUnderThePreferencesKey() throws Exception {
        LocalAccountManager.initInstance(odb);
        Preferences stored = new Preferences();
        LocalPreferencesManager.initInstance(odb).createObject(stored);
        Account a = new Account();
        AccountHelper.setAccountDefaultFromConfigFile(a);
        a.setUrl("http://a.example/");
        // Encrypted under the key of the preferences just stored; the key of the copy read back
        // from the database must decrypt it below, so the key is kept with the preferences.
        a.setPw("secret", stored.getKey());
        AccountHelper.createAccount(a);
        AccountHelper.createAccount(AccountHelper.RESERVED_UID.NON_MOBOLIZED.getAccount());

        assertTrue(new File(OdbMainInstance.getPath()).getPath().startsWith(MoboPaths.USER_DIR.toString()));
        Account back = AccountHelper.getAccount(a.getUid());
        Preferences prefs = (Preferences) LocalPreferencesManager.getInstance().getFirst();
        assertEquals("secret", back.getPw(prefs.getKey()));
        // Compares a plain password without being given any key.
        assertTrue(back.isPwSame("secret"));
        assertTrue(AccountHelper.accountExistsForDomain(LocalAccountManager.getInstance(), "a.example"));
        assertFalse(AccountHelper.accountExistsForDomain(LocalAccountManager.getInstance(), "b.example"));
        // reserved accounts are kept but only found when asked for by uid
        assertEquals(1, LocalAccountManager.getInstance().getAll().length);
        assertEquals(AccountHelper.RESERVED_UID.NON_MOBOLIZED.ordinal(),
                AccountHelper.getAccount(AccountHelper.RESERVED_UID.NON_MOBOLIZED.ordinal()).getUid());
    }

    @Test
    public void pendingWriteWithItsBodyFileStoredAndDeleted() throws Exception {
        ProtocolCrawlAction post = new ProtocolCrawlAction(7, "POST", "http://a.example/save", "Host: a.example", new byte[] {4, 5});
        WriteRequestMetaInfo info = new WriteRequestMetaInfo(7, "http://a.example/form", post, true);
        ODB h = odb.getHandle();
        // Stored through one handle, which is then given back; the checks below read through a new
        // handle.
        info.store(h);
        odb.putHandle(h);

        h = odb.getHandle();
        try {
            WriteRequestMetaInfo back = (WriteRequestMetaInfo) h.getObjects(WriteRequestMetaInfo.class).getFirst();
            assertEquals(info.getUid(), back.getUid());
            // The first store gives revision 1.
            assertEquals(1, back.getRevision());
            assertEquals("http://a.example/form", back.getOpenUrl());
            assertArrayEquals(new byte[] {4, 5}, back.getWriteRequest()._bodyData.getBytes());
            // After cleanup on the copy read back, the original action's body also gives null, so
            // both refer to the same stored body.
            back.cleanup();
            assertNull(post._bodyData.getBytes());
            back.delete(h);
            assertEquals(0, h.getObjects(WriteRequestMetaInfo.class).size());
        } finally {
            // The handle goes back to the manager even when an assertion fails.
            odb.putHandle(h);
        }
    }
}
