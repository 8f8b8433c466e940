/*
 * Checks the advert shown above the customer list, end to end. The test logs in, builds the tab
 * activity, and waits until the current contact is known. It then opens the customer list through
 * IntentLauncher and waits for a SimapleBanner to appear among the list's header views. It clicks
 * the banner's picture, closes the banner, and opens the list again. The second list must stay
 * without a banner.
 */
package com.garsadex.pocket.uin.widget.banner;

import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.customer.activity.CustomerListActivity;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.store.activity.RecommendServiceActivity;
import com.garsadex.pocket.store.widget.ServiceRecommendView;
import com.garsadex.pocket.uin.common.FreeListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

/**
 * Adverts of the basic edition: the customer list shows its slot's advert from the server above
 * the list, whose link opens the store's recommended services; once closed it stays away.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvertJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * Searches the view tree depth-first and returns the first FreeListView, or null when there is
	 * none.
	 */
	private static FreeListView list(android.view.View v) {
		if (v instanceof FreeListView) {
			return (FreeListView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				FreeListView found = list(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** the advert shown above the customer list, or null */
	private static SimapleBanner banner(CustomerListActivity customers) {
		LinearLayout headers = list(customers.getWindow().getDecorView()).getHeaderContainer();
		for (int i = 0; i < headers.getChildCount(); i++) {
			if (headers.getChildAt(i) instanceof SimapleBanner) {
				return (SimapleBanner) headers.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Asserts that the navigator's intent targets CustomerListActivity. It then builds the
	 * activity from that same intent, so its extras reach the new screen.
	 */
	private static CustomerListActivity openCustomers(MoaFragmentTabActivity tabs) {
		IntentLauncher.CustomerNavigator.openCustomerList(tabs);
		Intent it = nextStarted(tabs);
		assertEquals(CustomerListActivity.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(CustomerListActivity.class, it).setup().get();
	}

	@Test
	public void theCustomerListShowsItsAdvertUntilItIsClosed() throws Exception {
		MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class,
				JobTestSupport.logIn("admin@garsadex.example", "Admin@123")).setup().get();
		// The customer list is opened only after login has produced a current contact.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MoaApplication.getInstance().getCurrentContact() != null;
			}
		});
		final CustomerListActivity customers = openCustomers(tabs);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return banner(customers) != null;
			}
		});
		// a strip above the list in the picture's proportions (720 x 160)
		JobTestSupport.visibleTexts(customers.getWindow().getDecorView());
		android.view.View picture = banner(customers).findViewById(R.id.iv_background);
		// Integer division is used: a width of 720 needs a height of 160, and a width of 360 needs
		// 80.
		assertEquals(picture.getWidth() * 160 / 720, picture.getHeight());
		// its link opens the store's recommended services: the advertised product
		banner(customers).findViewById(R.id.iv_background).performClick();
		RecommendServiceActivity recommend = JobTestSupport.open(customers, RecommendServiceActivity.class);
		final ListView services = (ListView) recommend.findViewById(R.id.store_list);
		// The recommended-services list gets its single header once loading is done. That header's
		// service view must then hold one child, the advertised product.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return services.getHeaderViewsCount() == 1;
			}
		});
		assertEquals(1, ((ServiceRecommendView) services.getAdapter().getView(0, null, services)
				.findViewById(R.id.crv_services)).getChildCount());

		banner(customers).findViewById(R.id.close).performClick();
		// Closing takes the banner out of the header container at once.
		assertNull(banner(customers));

		CustomerListActivity again = openCustomers(tabs);
		// Running the main looper 30 times with 50 ms sleeps allows about 1.5 s for any advert
		// load. A waitFor could not test for the banner's absence.
		for (int i = 0; i < 30; i++) {
			JobTestSupport.idleMain();
			Thread.sleep(50);
		}
		assertNull(banner(again));
	}
}
