/*
 * Logs in and creates three notices through NotifyService. It then opens SearchMainActivity on the
 * NOTIFY category and types into its input, polling until the server's answer is drawn. shown is
 * package-visible and is reused by the other search tests. It lays the result list out at a fixed
 * size, then flattens every visible text under it into one string for the assertions to search.
 */
package com.garsadex.pocket.search.activity;

import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.notify.service.NotifyService;
import com.garsadex.pocket.search.category.SearchCategory;
import com.garsadex.pocket.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Global search: typing a word on the search screen lists the notices that hold it, from the
 * server; a word that nothing holds lists none of them.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();

	private static void logIn(String account, String password) throws Exception {
		JobTestSupport.logIn(account, password);
	}

	/**
	 * Walks the view tree depth first, collecting the text of each visible TextView. The
	 * visibility check applies only to a view's own text, so the children of a hidden group are
	 * still visited.
	 */
	private static void texts(View v, List<String> out) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	static String shown(SearchMainActivity search) {
		View list = search.findViewById(R.id.recycler_view);
		// An exact 720 by 1280 pass gives the list a size and lays it out, so its rows exist as
		// child views before their texts are read.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		List<String> out = new ArrayList<String>();
		texts(list, out);
		return out.toString();
	}

	private static void notice(String title) {
		Notification n = new Notification();
		n.title = title;
		n.content = title + ", 请准时参加";
		// Any error result fails the test inside this callback.
		NotifyService.create(n, new ResultCallback() {
			public <T> void onResult(CallbackResult<T> result) {
				assertFalse(result.isError);
			}
		});
	}

	@Test
	public void typingAWordListsTheNoticesHoldingIt() throws Exception {
		logIn("admin@garsadex.example", "Admin@123");
		notice("一楼消防演练");
		notice("二楼消防演练");
		notice("端午放假安排");

		Intent it = new Intent(MoaApplication.getInstance(), SearchMainActivity.class);
		it.putExtra("target_search", SearchCategory.NOTIFY.name());
		final SearchMainActivity search = Robolectric.buildActivity(SearchMainActivity.class, it).setup().get();
		((EditText) search.findViewById(R.id.edit_search_input)).setText("消防");
		// Polls until the second notice shows. The first notice and the non-matching one are then
		// checked against a snapshot without further waiting.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(search).contains("二楼消防演练");
			}
		});
		assertTrue(shown(search).contains("一楼消防演练"));
		assertFalse(shown(search).contains("端午放假安排"));

		((EditText) search.findViewById(R.id.edit_search_input)).setText("年会");
		// A word with no matches gives nothing to wait for, so the main looper is idled for two
		// seconds. This lets any answer arrive before the test checks that the old hits are gone
		// and that the list is still visible.
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) {
			JobTestSupport.idleMain();
			Thread.sleep(50);
		}
		assertFalse(shown(search).contains("消防演练"));
		assertEquals(View.VISIBLE, search.findViewById(R.id.recycler_view).getVisibility());
	}
}
