/*
 * Tests MultitenancyManager started from a [Client] section whose UserCfgDirBase points at a
 * temporary cfg folder. save() writes the edited tenants to multitenancy_temp.xml without changing
 * the active set. setActive makes them active, removes the temp file, records the user in
 * multitenancy_history.xml and keeps a numbered zip copy. A restart reads the active file back
 * with its tenant ids, its variables and the next free id. A truncated multitenancy.xml stops
 * startup with a ConfigurationException that names the file.
 */
package com.brirodor.server.multitenancy;

import static com.brirodor.server.TestSupport.*;
import static com.brirodor.server.service.TransTestSupport.*;
import static org.junit.Assert.*;

import com.elsatra.profile.Profile;
import com.brirodor.shared.configuration.Configuration;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** MultitenancyManager loads and saves the tenant files through JAXB, as Main starts it from [Client]. */
public class MultitenancyManagerTest {

	/**
	 * A new folder for each test, so every test starts without tenant files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop() {
		MultitenancyManager.shutdown();
	}

	/**
	 * Writes server.ini pointing at the cfg folder and initialises the manager from its [Client]
	 * section; calling this again after shutdown is how a test restarts the manager.
	 */
	private MultitenancyManager start() throws Exception {
		Profile profile = new Profile(write(new File(tmp.getRoot(), "server.ini"), "[Client]\nUserCfgDirBase=" + path(new File(tmp.getRoot(), "cfg")) + "\nNoTimestamp=true\n").getPath());
		MultitenancyManager.initialize(Configuration.valueOf(profile, "Client"));
		return MultitenancyManager.getInstance();
	}

	@Test
	public void savesActivatesAndReloadsTenants() throws Exception {
		MultitenancyManager manager = start();
		// Even an empty folder yields a host tenant named /Host.
		assertEquals("/Host", manager.getActiveMultitenancy().getHost().getFullName());
		Multitenancy edited = manager.getEditedMultitenancy();
		// The new tenant takes the next free id; after the restart that id must be kept and the
		// next id must be one higher.
		Tenant bank = new Tenant(edited, edited.getNextTenantId(), "Bank");
		bank.setParent(edited.getHost());
		edited.getMatchDefinition().addVariable("country", "issuer country");
		manager.save();
		File cfg = new File(tmp.getRoot(), "cfg");
		assertTrue(new File(cfg, "multitenancy_temp.xml").exists());
		// saved but not active yet
		assertNull(manager.getActiveMultitenancy().getTenant("/Host/Bank/"));
		manager.setActive("tester");
		assertNotNull(manager.getActiveMultitenancy().getTenant("/Host/Bank/"));
		assertFalse(new File(cfg, "multitenancy_temp.xml").exists());
		String history = read(new File(cfg, "multitenancy_history.xml"));
		assertTrue(history, history.contains("tester"));
		// The first activation is archived as version 1, zero-padded to sixteen digits.
		assertTrue(Arrays.toString(cfg.list()), Arrays.asList(cfg.list()).contains("multitenancy_0000000000000001.xml.zip"));

		// a restart reads the active file back, with its tenant ids and variables
		MultitenancyManager.shutdown();
		manager = start();
		Multitenancy active = manager.getActiveMultitenancy();
		assertEquals(bank.getId(), active.getTenant("/Host/Bank/").getId());
		assertEquals("country", active.getMatchDefinition().getVariables().get(0).getName());
		assertEquals(bank.getId() + 1, manager.getEditedMultitenancy().getNextTenantId());
	}

	@Test
	public void savesAfterRemovingAVariableLeftBlankInATenant() throws Exception {
		MultitenancyManager manager = start();
		Multitenancy edited = manager.getEditedMultitenancy();
		Tenant bank = new Tenant(edited, edited.getNextTenantId(), "Bank");
		bank.setParent(edited.getHost());
		edited.getMatchDefinition().addVariable("country", "issuer country");
		long country = edited.getMatchDefinition().getVariables().get(0).getId();
		// Gives the tenant a condition with an empty value on the variable that is removed next;
		// save must still write the temp file.
		bank.addMatchCondition(country, "");
		edited.getMatchDefinition().removeVariable(country);
		manager.save();
		assertTrue(new File(tmp.getRoot(), "cfg/multitenancy_temp.xml").exists());
	}

	@Test
	public void unreadableFileStopsStartup() throws Exception {
		// A cut-off XML document in place of the active file.
		write(new File(tmp.getRoot(), "cfg/multitenancy.xml"), "<multitenancy><host");
		try {
			start();
			fail();
		} catch (com.brirodor.shared.configuration.ConfigurationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("multitenancy.xml"));
		}
	}
}
