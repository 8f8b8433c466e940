package cn.garsadex.pocket.test;

import com.garsadex.pocket.log.AppLogger;

/**
 * Stand-in for the outside test-data tool cn.garsadex.pocket.test.TestDataHelper (not served by any
 * registry), called from the debug menu (LogNavigationActivity). It creates no data: it only logs
 * that it ran, so the menu item completes.
 */
public class TestDataHelper {

	public static void execute() {
		AppLogger.info("TestDataHelper", "test data: nothing to create (stand-in)");
	}
}
