/*
 * Checks that every module name ConfigureModuleMapper lists maps to a module and back to the same
 * name, that lookups by name are case-sensitive and accept null, and that the default name list
 * depends on the DC_PROFESSION entry in the static StoreService.cache.
 */
package com.garsadex.pocket.store.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.store.service.ConfigureItem;
import com.garsadex.pocket.store.service.StoreService;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;

/**
 * Server module names map one-to-one onto the local modules; the default set grows only with the
 * professional edition.
 */
public class ConfigureModuleMapperTest {

	@After
	public void tearDown() {
		// The second test leaves an enabled professional item in the shared static cache, so
		// clearing it after each test keeps the other test's default list at one name.
		StoreService.cache.clear();
	}

	@Test
	public void namesAndModulesMapBothWays() {
		for (String name : ConfigureModuleMapper.getAllModuleNames()) {
			ConfigureModule module = ConfigureModuleMapper.getModuleByName(name);
			assertEquals(name, ConfigureModuleMapper.getNameByModule(module));
		}
		assertEquals(ConfigureModule.DC_PROFESSION, ConfigureModuleMapper.getModuleByName("kdzlPro"));
		assertNull(ConfigureModuleMapper.getModuleByName("KDZLPRO"));
		assertNull(ConfigureModuleMapper.getModuleByName(null));
		// Not every module has a server name: APP_START_IMAGE maps to none, so the module set is
		// larger than the name set.
		assertNull(ConfigureModuleMapper.getNameByModule(ConfigureModule.APP_START_IMAGE));
	}

	@Test
	public void massTextJoinsTheDefaultsOnlyInTheProfessionalEdition() {
		assertEquals(Arrays.asList("kdzlPro"), ConfigureModuleMapper.getDefaultModuleNames());
		StoreService.cache.put(ConfigureModule.DC_PROFESSION, new ConfigureItem("kdzlPro", true), null);
		assertEquals(Arrays.asList("kdzlPro", "massText"), ConfigureModuleMapper.getDefaultModuleNames());
	}
}
