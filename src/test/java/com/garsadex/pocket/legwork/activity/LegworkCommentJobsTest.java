/*
 * Robolectric UI tests against the StandInServer rule that drive real screens by clicks, started
 * intents and polling with waitFor. The timeline test switches users by calling
 * JobTestSupport.openTabs again. In order: the admin grants a permission, 李娜 saves a record with a
 * photo, the admin comments on it, and 李娜 sees the comment. The visit test sends comments from a
 * visit's detail page. It checks the shown list, then queries the server with the local Reply rows
 * deleted.
 */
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
 * Commenting on a visit from its detail page, through the comment input under the comments, and on
 * a colleague's follow-up record from the customer's timeline.
 */
@RunWith(RobolectricTestRunner.class)
public class LegworkCommentJobsTest {

	@Rule
	public final StandInServer server = new StandInServer();

	/**
	 * Uses the first ListView under pull_comment_list. A HeaderViewListAdapter is unwrapped so
	 * counts and items cover comments only, not header or footer rows.
	 */
	private static ListAdapter comments(View root) {
		ListAdapter a = LegworkJobsTest.first(root.findViewById(R.id.pull_comment_list), ListView.class).getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	@Test
	public void colleagueCommentsOnAFollowUpRecordFromTheTimelineAndItsAuthorReadsIt() throws Exception {
		// the admin may view 李娜's customers
		JobTestSupport.openTabs("admin@garsadex.example", "Admin@123");
		// Customer permission over user 10002 is granted to 10001.
		JobTestSupport.grant(com.garsadex.pocket.legwork.pojo.LegWorkPermission.PermissionType.PERMISSION_CUSTOMER,
				new Long[] { 10002L }, 10001L);
		// 李娜: her customer 杭州云帆's 新建跟进记录 → 沟通记录
		MoaFragmentTabActivity tabs = JobTestSupport.openTabs("lina@garsadex.example", "Lina@2024");
		android.app.Activity list = customers(tabs);
		LegworkJobsTest.tapRow(list, "杭州云帆科技有限公司");
		android.app.Activity info = JobTestSupport.open(list, com.garsadex.pocket.customer.activity.CustomerInfoActivity.class);
		((android.view.ViewGroup) ((android.view.ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
		android.app.Activity type = JobTestSupport.open(info, com.garsadex.pocket.customer.activity.CustomerComunicateTypeActivity.class);
		type.findViewById(R.id.item_create_comunicate).performClick();
		final com.garsadex.pocket.customer.activity.CreateComunicateActivity record =
				JobTestSupport.open(type, com.garsadex.pocket.customer.activity.CreateComunicateActivity.class);
		((EditText) record.findViewById(R.id.edit_input)).setText("电话沟通报价，周涛要求再降两个点");
		// with a photo of the quote from the gallery, as the picker hands back its compressed copy
		record.findViewById(R.id.imgbtn_get_photo).performClick();
		// A blank 64x48 RGB PNG written to the cache directory serves as the picked image.
		java.io.File photo = new java.io.File(record.getCacheDir(), "quote.png");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", photo);
		// The result answers the intent that imgbtn_get_photo started, with one CompResult under
		// "extra_photo_comp_result".
		org.robolectric.Shadows.shadowOf(record).receiveResult(JobTestSupport.awaitStarted(record), android.app.Activity.RESULT_OK,
				new android.content.Intent().putParcelableArrayListExtra("extra_photo_comp_result", new java.util.ArrayList<
						com.garsadex.pocket.utils.BitmapUtils.CompResult>(java.util.Arrays.asList(
						com.garsadex.pocket.utils.BitmapUtils.standarCompressToCache(photo.getPath())))));
		// Saving before the record counts one picture would submit it without the photo.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return record.getPictureCount() == 1;
			}
		});
		// The title's right button saves; the record screen must then finish.
		record.findViewById(R.id.view_title_right).performClick();
		JobTestSupport.awaitFinished(record);

		// 王建国: 客户 → 可查看的客户 → 杭州云帆; 评论 on her record, shown with its photo, where he comments
		list = customers(JobTestSupport.openTabs("admin@garsadex.example", "Admin@123"));
		JobTestSupport.idleMainFor(1000);   // past the double-tap guard
		LegworkJobsTest.awaitShown(list, list.getString(R.string.customer_could_scan));
		((View) com.garsadex.pocket.workflow.activity.WorkflowHomeTest.withText(list.getWindow().getDecorView(),
				list.getString(R.string.customer_could_scan)).getParent()).performClick();
		// The intent started by tapping the customer_could_scan row is built as
		// CustomerCopyToMeActivity.
		android.app.Activity viewable = Robolectric.buildActivity(com.garsadex.pocket.customer.activity.CustomerCopyToMeActivity.class,
				JobTestSupport.awaitStarted(list)).setup().get();
		LegworkJobsTest.tapRow(viewable, "杭州云帆科技有限公司");
		info = JobTestSupport.open(viewable, com.garsadex.pocket.customer.activity.CustomerInfoActivity.class);
		android.app.Activity detail = commentOnRecord(info);
		// "图片1张" shows the record's single photo reached the admin's view.
		LegworkJobsTest.awaitShown(detail, "图片1张");
		// comment() waits until ": " plus the text is listed.
		LegworkJobsTest.comment(detail, "电话沟通报价", "下周一前给出新报价");

		// 李娜 reads it under her record, with his name
		list = customers(JobTestSupport.openTabs("lina@garsadex.example", "Lina@2024"));
		LegworkJobsTest.tapRow(list, "杭州云帆科技有限公司");
		info = JobTestSupport.open(list, com.garsadex.pocket.customer.activity.CustomerInfoActivity.class);
		// The comment shows under her record prefixed by its writer's name.
		LegworkJobsTest.awaitShown(commentOnRecord(info), "王建国: 下周一前给出新报价");
	}

	/** APP → 客户. */
	private static android.app.Activity customers(MoaFragmentTabActivity tabs) throws Exception {
		// Starts the app whose label is "客户" from the tab screen, then opens the customer list it
		// launches.
		com.garsadex.pocket.workflow.activity.WorkflowHomeTest.startApp(tabs, "客户");
		return JobTestSupport.open(tabs, com.garsadex.pocket.customer.activity.CustomerListActivity.class);
	}

	/** On 客户信息, 评论 on the timeline's record opens its detail. */
	private static android.app.Activity commentOnRecord(android.app.Activity info) throws Exception {
		final View[] row = new View[1];
		// The timeline is found by position: child 5 of the page's root layout.
		final ListView timeline = (ListView) ((android.view.ViewGroup) ((android.view.ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(5);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Once the record's text is visible, the row at index 0 is taken as the record's
				// row.
				row[0] = JobTestSupport.visibleTexts(timeline).contains("电话沟通报价") ? timeline.getChildAt(0) : null;
				return row[0] != null;
			}
		});
		row[0].findViewById(R.id.tv_comment).performClick();
		return JobTestSupport.open(info, com.garsadex.pocket.customer.activity.CustomerRecordDetailActivity.class);
	}

	@Test
	public void commentTypedOnAVisitIsListedAndReachesTheServer() throws Exception {
		// The tab screen is built from the intent JobTestSupport.logIn returns for the admin.
		MoaFragmentTabActivity tabs = Robolectric.buildActivity(MoaFragmentTabActivity.class,
				JobTestSupport.logIn("admin@garsadex.example", "Admin@123")).setup().get();
		// Local visits are cleared so only the two created below exist.
		DaoProvider.getDao(LegWork.class).deleteBuilder().delete();
		LegworkJobsTest.visit("拜访星河贸易");
		final long sid = LegworkJobsTest.visit("拜访明远科技");
		IntentLauncher.LegworkNavigator.openLegworkDetail(tabs, sid, 10001L);
		final LegWrkDetailActivity detail = Robolectric.buildActivity(LegWrkDetailActivity.class, nextStarted(tabs)).setup().get();
		final View root = detail.getWindow().getDecorView();
		// The title's right button becoming visible is taken as the detail having loaded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return detail.findViewById(R.id.view_title_right).getVisibility() == View.VISIBLE;
			}
		});

		// An empty input sends nothing.
		EditText input = (EditText) root.findViewById(R.id.et_comment_input);
		// Sending with empty input shows reply_please_enter_content and lists no comment.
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
					// Each send is done once the last listed item has this text and the input is
					// empty again.
					return list.getCount() > 0 && text.equals(((ReplyLineVo) list.getItem(list.getCount() - 1)).text)
							&& input.getText().length() == 0;
				}
			});
		}
		// Exactly 2 confirms that the list's own load and the send did not list a comment twice.
		assertEquals(2, comments(root).getCount());
		detail.finish();

		// The server holds both, on this visit.
		DaoProvider.getDao(Reply.class).deleteBuilder().delete();
		ResultCallback.CallbackResult<ReplyLineVo> onServer = ReplyService.queryNetReplies(Reply.ReplyType.LEGWORK, Collections.singletonList(sid));
		assertFalse(onServer.isError);
		assertEquals(2, onServer.list.size());
		assertEquals("辛苦了", onServer.list.get(0).text);
		assertEquals("客户反馈很好", onServer.list.get(1).text);
		// subId equal to sid ties the reply to the second visit, not the first.
		assertTrue(onServer.list.get(1).subId == sid);
	}
}
