/*
 * Tests how AccountManagerLookup picks an account among several for a request URL and user, plus a
 * matcher check with an app type. setUp points MoboPaths at fresh temp directories, copies the
 * shipped config there and resets the config singleton, so lookups that consult the config read a
 * fresh copy. tearDown resets it again so later tests start with nothing loaded.
 */
package com.velledex.common.cache.authentication;

import static org.junit.Assert.*;

import com.velledex.common.cache.authentication.AccountManagerLookup.ExtendedMatchAccounts;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.common.database.accounts.AccountManagerMatcher;
import com.velledex.common.database.preferences.Preferences;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AccountManagerLookupTest {
    @Before
    public void setUp() throws Exception {
        MoboPaths.BIN_DIR.setValue(Files.createTempDirectory("bin") + "/");
        MoboPaths.USER_DIR.setValue(Files.createTempDirectory("user").toString());
        Files.copy(new File("src/main/assets/mobo_config.yml").toPath(),
                new File(MoboPaths.BIN_DIR + "mobo_config.yml").toPath());
        MoboConfigInstance.reset();
    }

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    /**
     * Builds an enabled account for the given uid, URL and user; the nonzero cache limits let it
     * count as usable, which the last test case removes by setting the first limit to 0.
     */
    private static Account account(int uid, String url, String user) throws Exception {
        Account acct = new Account(uid);
        acct.setUrl(url);
        acct.setUser(user);
        acct.setEnabled(true);
        acct.setCacheMax(100, 100);
        return acct;
    }

    /**
     * Calls getBestMatchHelper with an empty ExtendedMatchAccounts and default Preferences.
     */
    private static Account match(String user, String url, Account... accts) {
        return AccountManagerLookup.getBestMatchHelper(user, url, accts, new ExtendedMatchAccounts(), new Preferences());
    }

    @Test
    public void requestGoesToTheDeepestUsableSiteOfItsUser() throws Exception {
        Account root = account(1, "http://h/", "");
        Account app = account(2, "http://h/app/", "");
        Account bob = account(3, "http://h/app/", "bob");
        Account other = account(4, "http://other:8080/", "");
        Account[] accts = {root, app, bob, other};

        assertSame(app, match("", "http://h/app/page", accts));
        assertSame(bob, match("bob", "http://h/app/page", accts));
        assertSame(root, match("", "http://h/x", accts));
        // The port is part of the match: other:8080 matches only with its port, so a plain other
        // host matches nothing, and an unparseable URL gives null.
        assertSame(other, match("", "http://other:8080/y", accts));
        assertNull(match("", "http://other/y", accts));
        assertNull(match("", "not a url", accts));
        assertTrue(AccountManagerLookup.isAccountUrl(bob, "http://h/app/x", new Preferences()));
        assertFalse(AccountManagerLookup.isAccountUrl(bob, "http://h/x", new Preferences()));

        // A disabled account is skipped and the shallower root takes the request; once root's
        // first cache limit is 0 and app is disabled, nothing is usable and the result is null.
        app.setEnabled(false);
        assertSame(root, match("", "http://h/app/page", accts));
        root.setCacheMax(0, 100);
        assertNull(match("", "http://h/app/page", root, app));
    }

    @Test
    public void domainMatchWithoutRequestFindsNoAccountForAForeignUrl() throws Exception {
        Account[] accts = {account(1, "http://h/", "")};

        // With nulls and false for everything but the user, URL and account array, a URL on
        // another host must still give null.
        assertNull(AccountManagerLookup.getDomainAccountMatch(0, "", "http://other/x", null, false, false, null,
                new Preferences(), false, null, accts, null));
    }

    @Test
    public void matcherWithAppTypeStillRejectsAnotherUrl() throws Exception {
        Account acct = account(100, "http://other/", "");
        String appName = AccountHelper.getApp(acct).getName();

        // The app name comes from the account's own app, yet the matcher accepts the account only
        // for its own URL.
        assertTrue(new AccountManagerMatcher(null, null, "http://other/", null, appName).match(acct));
        assertFalse(new AccountManagerMatcher(null, null, "http://h/app/", null, appName).match(acct));
    }
}
