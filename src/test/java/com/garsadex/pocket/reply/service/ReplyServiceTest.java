/*
 * Works on the device's reply table. Each test empties it, and the reply helper inserts rows
 * through ReplyDao. ReplyService.mergeReplies then merges the server's reply lines for the given
 * subject ids into those rows, and queryRepliesBySid reads one subject's rows back. The second
 * test checks that createReply refuses a reply without a subject through its callback.
 */
package com.garsadex.pocket.reply.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.db.DaoProvider;
import com.garsadex.pocket.reply.db.dao.ReplyDao;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.reply.vo.ReplyLineVo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Comments and likes of a moment or notice, as kept on the device. */
@RunWith(RobolectricTestRunner.class)
public class ReplyServiceTest {

	@Before
	public void emptyTable() throws Exception {
		// Empties the table so rows from an earlier test cannot change the counts below.
		DaoProvider.getDao(Reply.class).deleteBuilder().delete();
	}

	/**
	 * Every row is a MOMENT reply by the same creator; only the server id, subject id, time, kind,
	 * text and send status differ.
	 */
	private static Reply reply(long serverId, long subSid, long time, Reply.ReplyKind kind, String text, SendStatus status)
			throws Exception {
		Reply r = new Reply();
		r.serverId = serverId;
		r.subSid = subSid;
		r.replyType = Reply.ReplyType.MOMENT;
		r.replyKind = kind;
		r.createdTime = time;
		r.createdBy = "10002";
		r.content = new Reply.ContentJsonData();
		r.content.text = text;
		r.sendStatus = status;
		ReplyDao.insertOrUpdate(r);
		return r;
	}

	private static List<String> texts(List<ReplyLineVo> list) {
		List<String> texts = new ArrayList<String>();
		for (ReplyLineVo vo : list) {
			texts.add(vo.text);
		}
		return texts;
	}

	@Test
	public void serverRepliesReplaceTheSentOnesAndUnsentOnesStay() throws Exception {
		// Subject 50 gets a sent reply with server id 1 and an unsent one with server id 0 in
		// SENDING; subject 60 gets one sent reply.
		reply(1, 50, 100, Reply.ReplyKind.TXT, "旧评论", SendStatus.SUCCESS);
		reply(0, 50, 300, Reply.ReplyKind.TXT, "发送中", SendStatus.SENDING);
		reply(2, 60, 100, Reply.ReplyKind.TXT, "别的同事圈", SendStatus.SUCCESS);

		// The server now reports only a like, with server id 3, for subject 50.
		ReplyLineVo fresh = new ReplyLineVo();
		fresh.serverId = 3;
		fresh.subId = 50;
		fresh.replyKind = Reply.ReplyKind.LIKE;
		fresh.createdTime = 200;
		fresh.createdBy = "10003";
		// Only subject 50 is merged, so the rows of subject 60 are out of scope.
		ResultCallback.CallbackResult<ReplyLineVo> merged = ReplyService.mergeReplies(Reply.ReplyType.MOMENT,
				Collections.singletonList(50L), Arrays.asList(fresh));

		// The sent reply with id 1, absent from the server list, is dropped; the like and the
		// still-sending row remain. Here the like, created at 200, comes before the pending row,
		// created at 300.
		assertEquals(2, merged.list.size());
		assertEquals(Reply.ReplyKind.LIKE, merged.list.get(0).getReplyKind());
		assertEquals("发送中", merged.list.get(1).text);
		// Subject 60 was not in the merged ids, so its reply is untouched.
		assertEquals(Arrays.asList("别的同事圈"), texts(ReplyService.queryRepliesBySid(Reply.ReplyType.MOMENT, 60)));
	}

	@Test
	public void aReplyWithoutItsSubjectIsRefused() {
		// The result is read right after createReply returns, so the refusal has to reach the
		// callback synchronously.
		final List<ResultCallback.CallbackResult<?>> got = new ArrayList<ResultCallback.CallbackResult<?>>();
		Reply r = new Reply();
		// No subject id is set on this reply, which is what gets it refused.
		r.replyType = Reply.ReplyType.MOMENT;
		ReplyService.createReply(r, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				got.add(result);
			}
		});
		assertTrue(got.get(0).isError);
		assertEquals(CallbackUtils.CODE_INVALID_PARAM, got.get(0).errorCode);
	}
}
