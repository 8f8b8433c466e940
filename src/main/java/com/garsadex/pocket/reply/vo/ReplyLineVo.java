/*
 * Flat, serializable view of a Reply for list display. from unpacks text and reply-to out of the
 * reply's content. The author's Contact is looked up lazily and cached, and ReplyComparator orders
 * rows by time, then by local id.
 */
package com.garsadex.pocket.reply.vo;

import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * 评论列表的一行（可随同事圈一行经 Parcel 传递；发表人的查找结果不随之传递）
 */
public class ReplyLineVo implements Serializable {
	public int id;
	public long serverId;
	public long subId;
	public long subUid;
	public Reply.ReplyType replyType;
	public Reply.ReplyKind replyKind;
	public String text;
	public String replyToName;
	public long replyToSid;
	public String createdBy;
	public long createdTime;
	public List<Attachment> pics;
	public SendStatus sendStatus;
	/**
	 * Transient, so a deserialized copy looks the contact up again on its first getContact.
	 */
	private transient Contact contact;

	public static ReplyLineVo from(Reply reply) {
		if (reply == null) {
			return null;
		}
		ReplyLineVo vo = new ReplyLineVo();
		vo.id = reply.id;
		vo.serverId = reply.serverId;
		vo.subId = reply.subSid;
		vo.subUid = reply.subUid;
		vo.replyType = reply.replyType;
		// A reply without a kind reads as text.
		vo.replyKind = reply.replyKind == null ? Reply.ReplyKind.TXT : reply.replyKind;
		if (reply.content != null) {
			vo.text = reply.content.text;
			if (reply.content.replyTo != null) {
				vo.replyToName = reply.content.replyTo.name;
				vo.replyToSid = reply.content.replyTo.sid;
			}
		}
		vo.createdBy = reply.createdBy;
		vo.createdTime = reply.createdTime;
		vo.pics = reply.pics;
		vo.sendStatus = reply.sendStatus;
		return vo;
	}

	public long getSubId() {
		return subId;
	}

	public Reply.ReplyKind getReplyKind() {
		return replyKind;
	}

	/** 发表人(通讯录中查不到时为 null) */
	public Contact getContact() {
		// Looks up only while nothing is cached; a lookup that finds nobody is repeated on the
		// next call, because null is not cached.
		if (contact == null && createdBy != null) {
			try {
				// createdBy holds the author's number as text; a non-numeric value gives no
				// contact instead of throwing.
				contact = ContactService.getContact(Long.parseLong(createdBy));
			} catch (NumberFormatException e) {
				contact = null;
			}
		}
		return contact;
	}

	/** 按发表时间先后; 时间相同按本地 id */
	public static class ReplyComparator implements Comparator<ReplyLineVo> {
		@Override
		public int compare(ReplyLineVo a, ReplyLineVo b) {
			if (a.createdTime != b.createdTime) {
				// Compared with < rather than subtraction, which could overflow. E.g. times 1000
				// and 2000 give -1; equal times with ids 4 and 9 also give -1.
				return a.createdTime < b.createdTime ? -1 : 1;
			}
			return a.id < b.id ? -1 : (a.id == b.id ? 0 : 1);
		}
	}
}
