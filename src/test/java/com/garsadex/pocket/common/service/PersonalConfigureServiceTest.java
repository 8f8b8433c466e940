/*
 * Exercises PersonalConfigureService's static calls against the local store. A save is keyed by
 * module and option string, and the optional last argument is a version. A save returns the row
 * id, and saving under the same key again overwrites that row. Reads go by module and option, by
 * module alone, or by a list of modules. Versions are read by entity or by row id, and -1 is the
 * value for a null module or an unknown id.
 */
package com.garsadex.pocket.common.service;

import static org.junit.Assert.assertEquals;

import com.garsadex.pocket.common.pojo.ConfigureModule;
import com.garsadex.pocket.common.pojo.PersonalConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Personal settings in the local store: one row per module and option, saved again in place;
 * options and modules kept apart; versions read back.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalConfigureServiceTest {

	@Test
	public void saveReplacesTheRowOfTheSameModuleAndOption() throws Exception {
		long id = PersonalConfigureService.save(ConfigureModule.TASK_RULE, "{\"a\":1}", "", 3);
		// Same module and the same "" option as above, so the row from the first save is
		// overwritten: same id, with JSON {"a":2} and version 4.
		long again = PersonalConfigureService.save(ConfigureModule.TASK_RULE, "{\"a\":2}", "", 4);
		assertEquals(id, again);
		assertEquals(1, PersonalConfigureService.count(ConfigureModule.TASK_RULE, ""));

		PersonalConfigure c = PersonalConfigureService.get(ConfigureModule.TASK_RULE, "");
		assertEquals("{\"a\":2}", c.configureJson);
		assertEquals(4, PersonalConfigureService.getVersion(c));
		// Reading by int id reaches the same row as reading by entity: version 4 both ways.
		assertEquals(4, PersonalConfigureService.getVersion((int) id));
	}

	@Test
	public void optionsAndModulesAreKeptApart() throws Exception {
		PersonalConfigureService.save(ConfigureModule.CCR_SUBSCRIBE_READ_POINT, "100");
		// Option "other" is a different key, so this save makes a second row for the same module.
		PersonalConfigureService.save(ConfigureModule.CCR_SUBSCRIBE_READ_POINT, "200", "other", 1);
		PersonalConfigureService.save(ConfigureModule.SCR_SUBSCRIBE_READ_POINT, "300", "");

		// The two-argument save stores no option; its readers ask with "" or null and find it.
		assertEquals("100", PersonalConfigureService.get(ConfigureModule.CCR_SUBSCRIBE_READ_POINT, "").configureJson);
		// A null option finds the same row as "".
		assertEquals("100", PersonalConfigureService.get(ConfigureModule.CCR_SUBSCRIBE_READ_POINT, null).configureJson);
		assertEquals("200", PersonalConfigureService.get(ConfigureModule.CCR_SUBSCRIBE_READ_POINT, "other").configureJson);
		// Two rows for CCR_SUBSCRIBE_READ_POINT, plus one for SCR, gives 3 across the two modules.
		assertEquals(2, PersonalConfigureService.getList(ConfigureModule.CCR_SUBSCRIBE_READ_POINT).size());
		assertEquals(3, PersonalConfigureService.getList(
				Arrays.asList(ConfigureModule.CCR_SUBSCRIBE_READ_POINT, ConfigureModule.SCR_SUBSCRIBE_READ_POINT)).size());
		// A null module stores nothing and returns -1 in place of an id.
		assertEquals(-1, PersonalConfigureService.save(null, "x", "", 1));
		assertEquals(-1, PersonalConfigureService.getVersion(9999));
	}

	@Test
	public void modulesSavedWithNoOptionKeepTheirOwnRows() throws Exception {
		PersonalConfigureService.save(ConfigureModule.NOTIFY_DRAFT, "{\"title\":\"放假通知\"}", "");
		// Two modules that both use option "" still keep separate rows, each read back with its
		// own JSON.
		PersonalConfigureService.save(ConfigureModule.H5_WHITE_LIST, "[\"www.garsadex.example\"]", "", 1);

		assertEquals("{\"title\":\"放假通知\"}", PersonalConfigureService.get(ConfigureModule.NOTIFY_DRAFT, "").configureJson);
		assertEquals("[\"www.garsadex.example\"]", PersonalConfigureService.get(ConfigureModule.H5_WHITE_LIST, "").configureJson);
	}
}
