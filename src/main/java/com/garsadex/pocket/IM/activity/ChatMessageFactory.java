/*
 * Builds locally created chat messages ready to send or to show. Each public method first picks a
 * base message: an outgoing private message to a contact, an outgoing group message, or a bare
 * IMUserChatMessage for forwarding. fill then gives that message exactly one content of the
 * requested type and marks it as sending. Picture and file fields are set on that content
 * afterwards, so fill must run before them. Outgoing private and group messages take a client id
 * from one shared counter, and hold or holdGroup copy it into the request as inMsgId. Group
 * pictures reuse the private picture builder to get the same picture JSON.
 */
package com.garsadex.pocket.IM.activity;

import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.net.GroupMsgRequest;
import com.garsadex.pocket.IM.net.ImMessageHolder;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.share.ShareJsonParser;
import com.garsadex.pocket.utils.BitmapUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 生成本地新建的聊天消息：转发用的消息和发给联系人的待发送消息
 */
public class ChatMessageFactory {

	/** 客户端消息id(client_msg_id)，服务器同步回来时据此认出自己发的消息 */
	private static final AtomicLong CLIENT_MSG_ID = new AtomicLong(System.currentTimeMillis());

	/**
	 * 一条只有一项内容的消息(转发、分享用)
	 */
	public static IMBaseChatMessage create(String text, IMContentType type) {
		// The bare message has no sender, recipient or client id; only fill sets its time, status
		// and flags.
		IMUserChatMessage message = new IMUserChatMessage();
		fill(message, text, type);
		return message;
	}

	public static IMBaseChatMessage create(ImJsonParser.ImCustomer customer) {
		// The customer is stored as its Gson JSON in the content text.
		return create(new Gson().toJson(customer), IMContentType.CUSTOMER);
	}

	/**
	 * 名片消息(分享联系人)
	 */
	public static IMBaseChatMessage createCardMessage(ShareJsonParser.ShareUserCard card) {
		return create(new Gson().toJson(card), IMContentType.CT_USER_CARD);
	}

	public static IMBaseChatMessage create(ImJsonParser.ImLegWrk legWrk) {
		return create(new Gson().toJson(legWrk), IMContentType.LEGWRK);
	}

	/**
	 * 图片消息(已上传的图片：文件key和大小)
	 */
	public static IMBaseChatMessage createPicture(String fileKey, long size) {
		ImJsonParser.ImPictureOrFile picture = new ImJsonParser.ImPictureOrFile();
		picture.setFileKey(fileKey);
		picture.setSize(size);
		IMBaseChatMessage message = create(new Gson().toJson(picture), IMContentType.PICTURE);
		// fill has just created a list of one item, so get(0) is that content. The key and size
		// are also put on the content, for pictureKey's attachHashCode fallback.
		IMChatContent content = message.contents.get(0);
		content.attachHashCode = fileKey;
		content.contentSize = size;
		return message;
	}

	/**
	 * 给联系人打电话的记录，显示在与他的聊天中
	 */
	public static IMUserChatMessage createCallMessage(Contact contact, String phone) {
		// With no pending message, toDid is taken from the contact's did.
		IMUserChatMessage message = outgoing(contact, null);
		fill(message, phone, IMContentType.PHONE);
		return message;
	}

	/**
	 * 发给联系人的一条消息(文本、位置、名片...)
	 */
	public static ImMessageHolder createMessage(String text, Contact contact, IMContentType type, IMBaseChatMessage pending) {
		IMUserChatMessage message = outgoing(contact, pending);
		fill(message, text, type);
		// The holder carries the client id as inMsgId.
		return hold(message);
	}

	/**
	 * 发给联系人的文件或语音(imType为IMContentType.VOICE的序号时，带上录音秒数)
	 */
	public static ImMessageHolder createFileMessage(File file, Contact contact, int imType, int voiceSeconds,
			IMBaseChatMessage pending) {
		IMUserChatMessage message = outgoing(contact, pending);
		fillFile(message, file, imType, voiceSeconds);
		return hold(message);
	}

	private static void fillFile(IMBaseChatMessage message, File file, int imType, int voiceSeconds) {
		// imType is compared with the enum ordinal, so callers pass IMContentType.VOICE.ordinal();
		// any other value builds a FILE message.
		if (imType == IMContentType.VOICE.ordinal()) {
			// A voice message has null text. The file path goes in voice and the seconds in
			// voiceTime; ChatAdapter shows voiceTime 5 as 5".
			fill(message, null, IMContentType.VOICE);
			IMChatContent content = message.contents.get(0);
			content.voice = file.getAbsolutePath();
			content.voiceTime = voiceSeconds;
			content.contentSize = file.length();
			return;
		}
		// A file's JSON holds only its name and size; there is no file key yet.
		ImJsonParser.FileHashEntity entity = new ImJsonParser.FileHashEntity();
		entity.name = file.getName();
		entity.size = file.length();
		fill(message, new Gson().toJson(entity), IMContentType.FILE);
		IMChatContent content = message.contents.get(0);
		content.contentSize = file.length();
		// For files, the local path is also kept in originalPicturePath.
		content.originalPicturePath = file.getAbsolutePath();
	}

	/**
	 * 发给联系人的图片：原图和缩略图
	 */
	public static ImMessageHolder createPictureMessage(BitmapUtils.CompResult original, BitmapUtils.CompResult thumb,
			Contact contact, IMBaseChatMessage pending) {
		// A picture sent with thumbnail uses imageType 0.
		ImMessageHolder holder = createPictureMessageAt(original, 0, contact, pending);
		if (thumb != null && thumb.file != null) {
			// The thumbnail path is added only to the content; the picture JSON does not mention
			// it.
			holder.message.contents.get(0).thumbPicturePath = thumb.file.getAbsolutePath();
		}
		return holder;
	}

	/**
	 * 发给联系人的图片，imageType记在图片信息的flag中
	 */
	public static ImMessageHolder createPictureMessageAt(BitmapUtils.CompResult original, int imageType, Contact contact,
			IMBaseChatMessage pending) {
		ImJsonParser.ImPictureOrFile picture = new ImJsonParser.ImPictureOrFile();
		// Width and height go into the JSON only when the image size is known.
		picture.setFileKey(original.fileKey);
		picture.setSize(original.fileSize);
		if (original.imageSize != null) {
			picture.setWidth(original.imageSize.width);
			picture.setHeight(original.imageSize.height);
		}
		picture.flag = imageType;
		String json = new Gson().toJson(picture);
		IMUserChatMessage message = outgoing(contact, pending);
		fill(message, json, IMContentType.PICTURE);
		IMChatContent content = message.contents.get(0);
		content.attachHashCode = original.fileKey;
		content.contentSize = original.fileSize;
		if (original.file != null) {
			content.originalPicturePath = original.file.getAbsolutePath();
		}
		ImMessageHolder holder = hold(message);
		// The JSON is also kept on the holder, so createGroupPictureMessage can reuse it.
		holder.imageInfo = json;
		return holder;
	}

	private static void fill(IMBaseChatMessage message, String text, IMContentType type) {
		IMChatContent content = new IMChatContent();
		content.contentType = type;
		content.text = text;
		// For LOCATION the text is copied to location, which ContentTextFormatter and ChatAdapter
		// read.
		if (type == IMContentType.LOCATION) {
			content.location = text;
		}
		// Replaces any earlier contents, leaving exactly one content.
		message.contents = new ArrayList<IMChatContent>();
		message.contents.add(content);
		message.contentType = type;
		// txtContent is set only for TXT and PHONE, the types whose text is the message itself.
		if (type == IMContentType.TXT || type == IMContentType.PHONE) {
			message.txtContent = text;
		}
		message.createdTime = System.currentTimeMillis();
		message.sendStatus = SendStatus.SENDING;
		message.isDelete = IsDelete.NO;
		// Own new messages start as read.
		message.isRead = true;
	}

	/**
	 * 自己发给联系人的消息。公众号会话中回复到对方发来消息的部门(pending)
	 */
	private static IMUserChatMessage outgoing(Contact contact, IMBaseChatMessage pending) {
		IMUserChatMessage message = new IMUserChatMessage();
		// When there is no current contact, from stays null and fromDid is left unset.
		Contact self = MoaApplication.getInstance().getCurrentContact();
		message.from = self;
		message.to = contact;
		message.selfMessage = true;
		if (self != null) {
			message.fromDid = self.did;
		}
		if (pending != null) {
			// When replying to a pending message: if it came from this contact (same serverId),
			// the reply goes to its fromDid, otherwise to its toDid. For example, with contact
			// serverId 7 and pending.from serverId 7, toDid becomes pending.fromDid.
			boolean fromPeer = pending.from != null && contact != null && pending.from.serverId == contact.serverId;
			message.toDid = fromPeer ? pending.fromDid : pending.toDid;
		} else if (contact != null) {
			message.toDid = contact.did;
		}
		// The counter starts at the class-load time in milliseconds and rises by one per message,
		// so ids within one run are all different.
		message.sendToServerId = CLIENT_MSG_ID.incrementAndGet();
		return message;
	}

	private static ImMessageHolder hold(IMUserChatMessage message) {
		ImMessageHolder holder = new ImMessageHolder();
		holder.message = message;
		// inMsgId and sendToServerId are the same value.
		holder.inMsgId = message.sendToServerId;
		return holder;
	}
	/**
	 * 自己发到群里的消息
	 */
	public static GroupMsgRequest createGroupMessage(String text, Group group, IMContentType type) {
		IMGroupChatMessage message = groupOutgoing(group);
		fill(message, text, type);
		return holdGroup(message);
	}

	/**
	 * 发到群里的文件或语音
	 */
	public static GroupMsgRequest createGroupFileMessage(File file, Group group, int imType, int voiceSeconds) {
		IMGroupChatMessage message = groupOutgoing(group);
		fillFile(message, file, imType, voiceSeconds);
		return holdGroup(message);
	}

	/**
	 * 发到群里的图片：图片信息与单聊相同，缩略图可为null
	 */
	public static GroupMsgRequest createGroupPictureMessage(BitmapUtils.CompResult original, BitmapUtils.CompResult thumb,
			int imageType, Group group) {
		// Built with no contact and no pending message, only to get the picture JSON and content
		// fields; it still takes one id from the counter.
		ImMessageHolder single = createPictureMessageAt(original, imageType, null, null);
		IMGroupChatMessage message = groupOutgoing(group);
		// Uses the same JSON as a private picture, then copies that content's key, size and path.
		fill(message, single.imageInfo, IMContentType.PICTURE);
		IMChatContent content = message.contents.get(0);
		IMChatContent picture = single.message.contents.get(0);
		content.attachHashCode = picture.attachHashCode;
		content.contentSize = picture.contentSize;
		content.originalPicturePath = picture.originalPicturePath;
		if (thumb != null && thumb.file != null) {
			content.thumbPicturePath = thumb.file.getAbsolutePath();
		}
		return holdGroup(message);
	}

	private static IMGroupChatMessage groupOutgoing(Group group) {
		IMGroupChatMessage message = new IMGroupChatMessage();
		Contact self = MoaApplication.getInstance().getCurrentContact();
		message.from = self;
		message.selfMessage = true;
		if (self != null) {
			message.fromDid = self.did;
		}
		message.group = group;
		// A null group gives a groupServerId of 0.
		message.groupServerId = group != null ? group.serverId : 0;
		message.sendToServerId = CLIENT_MSG_ID.incrementAndGet();
		return message;
	}

	private static GroupMsgRequest holdGroup(IMGroupChatMessage message) {
		GroupMsgRequest request = new GroupMsgRequest();
		request.message = message;
		// The request's inMsgId matches the message's client id, as in hold.
		request.inMsgId = message.sendToServerId;
		return request;
	}
}
