/*
 * Lists the local reply texts of one module, given as the name of a Reply.ReplyType. subjectsOf
 * first collects the subject ids that have replies of that type. Those ids go to ReplyService, and
 * the returned lines are shown in reverse order.
 */
package com.garsadex.pocket.uin.common;

import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garsadex.pocket.base.BaseFragmentActivity;
import com.j256.ormlite.dao.Dao;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.reply.service.ReplyService;
import com.garsadex.pocket.reply.vo.ReplyLineVo;

/**
 * 某个模块（extra_module，Reply.ReplyType 的名字）收到的评论列表，新的在前。
 * 由 IntentLauncher.ReplyNavigator.openUnreadComments 打开。
 */
public class UnreadCommentListActivity extends BaseFragmentActivity {

	private static final String TAG = "UnreadCommentListActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// valueOf needs the exact constant name; a missing or unknown extra throws.
		Reply.ReplyType type = Reply.ReplyType.valueOf(getIntent().getStringExtra("extra_module"));
		ListView list = new ListView(this);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		List<ReplyLineVo> replies = ReplyService.queryLocalReplies(type, subjectsOf(type));
		// Rows are added from the end backward, so the last reply returned becomes the first row.
		for (int i = replies.size() - 1; i >= 0; i--) {
			adapter.add(replies.get(i).text);
		}
		list.setAdapter(adapter);
		setContentView(list);
	}

	/** 本地有这个模块回复的对象 */
	private static Set<Long> subjectsOf(Reply.ReplyType type) {
		// LinkedHashSet drops repeated subject ids and keeps first-seen order.
		Set<Long> sids = new LinkedHashSet<Long>();
		try {
			Dao<Reply, Integer> dao = DaoProvider.getDao(Reply.class);
			for (Reply r : dao.queryBuilder().selectColumns("sub_sid")
					.where().eq("reply_type", type).query()) {
				sids.add(r.subSid);
			}
		} catch (SQLException e) {
			// On a query error the ids gathered so far, possibly none, are still returned.
			AppLogger.error(TAG, e);
		}
		return sids;
	}
}
