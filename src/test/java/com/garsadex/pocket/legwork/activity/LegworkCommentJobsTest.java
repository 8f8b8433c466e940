package com.garsadex.pocket.legwork.activity;

import static com.garsadex.pocket.JobTestSupport.nextStarted;
import static com.garsadex.pocket.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.JobTestSupport;
import com.garsadex.pocket.StandInServer;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.reply.service.ReplyService;
import com.garsadex.pocket.reply.vo.ReplyLineVo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * Commenting on a visit from its detail page, through the comment input under the comments.
 */
@RunWith(RobolectricTestRunner.class)
public class LegworkCommentJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();

	private static ListAdapter comments(View root) {
		ListAdapter a = LegworkJobsTest.first(root.findViewById(R.id.pull_comment_list), ListView.class).getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	@Test
	public void commentTypedOnAVisitIsListedAndReachesTheServer() throws Exception {
		MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class,
				JobTestSupport.logIn("admin@garsadex.example", "Admin@123")).setup().get();
		DaoProvider.getDao(LegWork.class).deleteBuilder().delete();
		LegworkJobsTest.visit("拜访星河贸易");
		final long sid = LegworkJobsTest.visit("拜访明远科技");
		IntentLauncher.LegworkNavigator.openLegworkDetail(tabs, sid, 10001L);
		final LegWrkDetailActivity detail = Robolectric.buildActivity(LegWrkDetailActivity.class, nextStarted(tabs)).setup().get();
		final View root = detail.getWindow().getDecorView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return detail.findViewById(R.id.view_title_right).getVisibility() == View.VISIBLE;
			}
		});

		// An empty input sends nothing.
		EditText input = (EditText) root.findViewById(R.id.et_comment_input);
		root.findViewById(R.id.btn_comment_send).performClick();
		assertEquals(detail.getString(R.string.reply_please_enter_content), ShadowToast.getTextOfLatestToast());
		assertEquals(0, comments(root).getCount());

		for (final String text : new String[] {"辛苦了", "客户反馈很好"}) {
			input.setText(text);
			root.findViewById(R.id.btn_comment_send).performClick();
			// listed (the list's own load may show it first) and, once the send is answered, the input cleared
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					ListAdapter list = comments(root);
					return list.getCount() > 0 && text.equals(((ReplyLineVo) list.getItem(list.getCount() - 1)).text)
							&& input.getText().length() == 0;
				}
			});
		}
		assertEquals(2, comments(root).getCount());
		detail.finish();

		// The server holds both, on this visit.
		DaoProvider.getDao(Reply.class).deleteBuilder().delete();
		ResultCallback.CallbackResult<ReplyLineVo> onServer = ReplyService.queryNetReplies(Reply.ReplyType.LEGWORK, Collections.singletonList(sid));
		assertFalse(onServer.isError);
		assertEquals(2, onServer.list.size());
		assertEquals("辛苦了", onServer.list.get(0).text);
		assertEquals("客户反馈很好", onServer.list.get(1).text);
		assertTrue(onServer.list.get(1).subId == sid);
	}
}
