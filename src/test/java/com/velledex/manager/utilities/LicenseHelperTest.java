package com.velledex.manager.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velledex.manager.ManagerTestEnv;
import com.velledex.manager.ManagerUtility;
import com.velledex.utilities.exceptions.NotFoundException;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.licence.LicenceServerStandIn;

/** The licence checks stay in force: a refused download installs nothing, an invalid licence disables all. */
public class LicenseHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private LicenceServerStandIn licenceServer;

	@Before
	public void setUp() throws Exception {
		licenceServer = new LicenceServerStandIn();
		ManagerTestEnv.start(tmp.getRoot(), "  licenseServerAddress: 127.0.0.1:" + LicenceServerStandIn.PORT + "\n");
	}

	@After
	public void tearDown() {
		ManagerTestEnv.stop();
		licenceServer.close();
	}

	@Test
	public void aRefusedLicenceLeavesTheClientUnlicensedAndDisabled() throws Exception {
		assertFalse(200 == LicenseHelper.downloadLicense("p-1"));
		assertEquals("GET /register/license/0/p-1/", licenceServer.requests.get(0));
		// A refused download writes no MoboLicense file, so getInfo has no licence to read.
		assertFalse(new File(tmp.getRoot(), "MoboLicense").exists());
		try {
			LicenseHelper.getInfo();
			fail();
		} catch (NotFoundException expected) {
		}
		assertFalse(LicenseHelper.isOfflineLicensed() || LicenseHelper.isFTPLicense());

		LicenseHelper.setInvalidLicense(true);
		assertFalse(LicenseHelper.isValidLicense());
		// Marking the licence invalid sets disableAll in the stored preferences.
		assertTrue(ManagerUtility.getActualPreference().isDisableAll());
	}
}
