/*
 * Turns chat messages, groups and drafts into conversation-list rows (ImListVO) and conversation
 * cache entries (MessageCache), and builds the one-line digest each row shows. The user and group
 * converters first pick the peer or the group and set an ImType from the sender's pid type or the
 * group type. They then call fillListVOContent or fillCacheContent, and both rely on
 * getMessageDigest. A null digest makes the whole conversion return null. getMessageDigest
 * dispatches first on the message-level content type, then on the first content item's own type,
 * and parses JSON payloads for structured kinds.
 */
package com.garsadex.pocket.IM.pojo;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.activity.ImJsonParser.ImCusAna;
import com.garsadex.pocket.IM.activity.ImJsonParser.ImGuide;
import com.garsadex.pocket.IM.activity.ImJsonParser.ImProcessEntity;
import com.garsadex.pocket.IM.activity.ImJsonParser.ImReceipt;
import com.garsadex.pocket.IM.activity.ImJsonParser.ImReimburse;
import com.garsadex.pocket.IM.activity.ImJsonParser.ImSchedule;
import com.garsadex.pocket.IM.activity.ImJsonParser.ImText;
import com.garsadex.pocket.IM.activity.ImJsonParser.ImTips;
import com.garsadex.pocket.IM.activity.ImJsonParser.ThirdAppAudit;
import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.activity.ImListVO.ImType;
import com.garsadex.pocket.IM.activity.groupchat.GroupMemberComparator;
import com.garsadex.pocket.IM.cache.ChatMessageDao;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.constants.SpecialIds;
import com.garsadex.pocket.draft.pojo.Draft;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.roster.db.GroupMemberDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.share.ShareJsonParser;
import com.garsadex.pocket.share.ShareJsonParser.ShareUserCard;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * 实体转换器
 */
public class EntityConvert {

	/**
	 * Log tag passed to AppLogger by the methods of this class.
	 */
	private final String tag = "EntityConvert";
	
	/**
	 * (委派单)判断当前是发起还是处理
	 */
	public String getWorkflowSummary(IMChatContent chatContent){
		// A null parse result or a missing personal-transfer entity gives an empty summary rather
		// than null, so the digest still counts as produced and the row is kept.
		ImProcessEntity processEntity = ImProcessEntity.parseJson(chatContent.text);
		if(processEntity == null){
			return "";
		}
		WorkflowEntity entity = processEntity.getJpersonalTrans();
		if(entity == null){
			return "";
		}
		String type = entity.type;
		String name = entity.submitUserName;
		// Empty or null type and name become "", so the formatted strings never show the word null
		// in place of an argument.
		if(TextUtils.isEmpty(type)){
			type = "";
		}
		if(TextUtils.isEmpty(name)){
			name = "";
		}
		Resources resources = MoaApplication.getInstance().getResources();
		if(entity.taskType == null){
			return "";
		}
		switch (entity.taskType) {
		case todo:
			return resources.getString(R.string.workflow_should_handle, name, type);
		case submit:
			if("3".equals(entity.currentState)){
				if(processEntity.reimburseUpdate){
					return resources.getString(R.string.workflow_has_edited_pass,type);
				}
				return resources.getString(R.string.workflow_has_pass,type);
			}
			return resources.getString(R.string.workflow_not_pass,type);
		case copyto:
			return resources.getString(R.string.workflow_copyto, name, type);
		}
		// Any taskType the switch does not handle falls through to an empty summary.
		return "";
	}
	/**
	 * Builds a one-to-one conversation row. It returns null for a null message, when neither side
	 * is someone other than the current user, or when no digest can be made.
	 */
	public ImListVO toUserListVO(IMUserChatMessage message) {
		if (message == null) {
			return null;
		}
		ImListVO vo = new ImListVO();

		if (message.from != null) {
			// imType comes only from the DAO lookup by sender id; with a null sender it keeps
			// ImListVO's default.
			vo.imType = ChatMessageDao.INSTANCE.getImType(message.from.serverId);
		}
		vo.msgServerId = message.msgServerId;
		vo.sendStatus = message.sendStatus;

		// 填充from,to信息
		if (!fillUserListVO(message, vo)) {
			return null;
		}
		
		// A new converter is used for the content step; the class holds only the constant tag, so
		// this behaves the same as calling fillListVOContent on this.
		EntityConvert converter = new EntityConvert();
		if (!converter.fillListVOContent(message, vo)) {
			return null;
		}
		vo.createdTime = message.createdTime;
		
		return vo;
	}
	
	/**
	 * 填充消息摘要内容
	 */
	public boolean fillListVOContent(IMBaseChatMessage message, ImListVO vo) {
		String content = getMessageDigest(message);
		if (content == null) {
			return false;
		}
		vo.content = content;
		return true;
	}

	/**
	 * 填充from,to信息
	 */
	private boolean fillUserListVO(IMUserChatMessage message, ImListVO vo) {
		Contact from = message.from;
		Contact to = message.to;
		long cUserId = MoaApplication.getInstance().getCurrentUserId();
		// The peer is whichever side is not the current user, with from checked first. Example:
		// current user 10, from 10, to 20 makes the row show contact 20. When both sides are the
		// current user or missing, the row is rejected.
		if (from != null && from.serverId != cUserId) {
			vo.name = from.name;
			vo.id = from.serverId;
			vo.contact = from;
		} else if (to != null && to.serverId != cUserId) {
			vo.name = to.name;
			vo.id = to.serverId;
			vo.contact = to;
		} else {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Group rows return null when the group or the sender is missing or when no digest exists.
	 * Group types not matched below fall back to ImType.GROUP.
	 */
	public ImListVO toGroupListVO(IMGroupChatMessage message) {
		ImListVO vo = new ImListVO();
		Group g = message.group;
		if (g != null) {
			if (g.type == GroupType.JOB_RELATED) {
				vo.imType = ImType.DISCUSSGROUP;
				vo.name = g.name;
				//标记 为 信息大类
				vo.senderName = g.name;
				vo.category = ImListVO.Category.MESSAGE;
			} else if (g.type == GroupType.AUTHENTICATION) {
				vo.imType = ImType.PUBLIC_TEAM;
				vo.name = g.name;
			} else if (g.type == GroupType.CUSTOMER) {
				vo.imType = ImType.PRIVATE_TEAM;
				vo.name = g.name;
			} else if(g.type == GroupType.IM_GROUP) {
				vo.imType = ImType.IM_GROUP;
				vo.name = g.name;
			}else {
				vo.imType = ImType.GROUP;
				vo.name = g.name;
			}
			
			vo.sendStatus = message.sendStatus;
			vo.msgServerId = message.msgServerId;
			vo.group = g;
			vo.id = g.serverId;
			
			// IM groups carry up to three avatar members. Members are loaded, sorted with
			// GroupMemberComparator for this group, and the first three (or all, if fewer) are
			// added. A database error is only printed, and the row is built without members.
			if(g.type== GroupType.IM_GROUP) {
				List<Contact> contacts = null;
				try {
					contacts = new GroupMemberDao().getMembers(g.serverId);
					Collections.sort(contacts, new GroupMemberComparator(g));
					vo.members.addAll(contacts.size() > 3 ? contacts.subList(0, 3) : contacts.subList(0, contacts.size()));
				} catch (SQLException e) {
					e.printStackTrace(); 
				}
			}
			
			Contact from = message.from;
			if (from != null) {
				vo.senderName = from.name;
				
				if (!fillListVOContent(message, vo)) {
					return null;
				}
				vo.createdTime = message.createdTime;
				
				return vo;
			}
		}
		return null;
	}
	
	
	// 转成缓存对象MessageCache
	public MessageCache toUserMessageCache(IMUserChatMessage message) {
		// Senders of subscription pid type get SUBSCRIPTION_NUMBER and every other case gets USER.
		// fillUserMessageCache may later replace this with the DAO's type.
		MessageCache cache = new MessageCache();
		//订阅号特殊处理
		if(message.from != null && message.from.pidType != null){
			if(message.from.pidType == PidType.SUBSCRIPTION){
				cache.imType = ImType.SUBSCRIPTION_NUMBER;
			}else{
				cache.imType = ImType.USER;
			}
			
		}else{
			cache.imType = ImType.USER;
		}
		
		cache.latestMessageSId = message.msgServerId;
		cache.sendStatus =  message.getSendStatus();
		
		Contact from = message.from;
		Contact to = message.to;

		long sId = MoaApplication.getInstance().getCurrentUserId();

		// Same peer rule as the list row. When neither side is another user, both ids are logged
		// and null is returned.
		if (from!=null && from.serverId != sId) {
			cache.name = from.name;
			cache.serverId = from.serverId;
			cache.labels = from.thumbLabel;
		} else if(to!=null&&to.serverId != sId){
			cache.name = to.name;
			cache.serverId = to.serverId;
			cache.labels = to.thumbLabel;
		}else{
			AppLogger.log(tag, "from.serverId = " + (from != null ? from.serverId : null) + "; to.serverId = " + (to != null ? to.serverId : null));
			return null;
		}
		// The digest is filled before fillUserMessageCache, because that method may overwrite
		// latestContent for the fixed reply account.
		if (!fillCacheContent(message, cache)) {
			return null;
		}
		cache.createdTime = message.getCreatedTime();
		cache.read = message.isRead;
		// Runs last, so its overrides of imType and latestContent win over the values set above.
		fillUserMessageCache(message, cache);

		return cache;
	}
	
	private void fillUserMessageCache(IMUserChatMessage message, MessageCache cache) {
		Contact from = message.from;
		// Messages from the fixed sender id 1055495 show as "publisher:text" when the reply
		// payload parses. Example: pubName "Ops" and text "Done" give "Ops:Done". For this sender
		// imType is left as set before. For every other non-null sender, imType is replaced by the
		// DAO lookup.
		if (from != null && from.serverId == 1055495L) {
			// 该账号发来的回复消息以"发布者:内容"显示
			String contentText = getReplyText(message);
			try {
				// getReplyText gives null for non-reply types, and Gson returns null for null
				// input, so such messages keep the digest already set. A syntax error is logged
				// and also keeps it.
				Content content = new Gson().fromJson(contentText, Content.class);
				if (content != null) {
					Reply.ContentJsonData data = content.content;
					if(data != null){
						cache.latestContent = content.pubName + ":" + data.text;
						return;
					}
				}
			} catch (JsonSyntaxException e) {
				AppLogger.log(tag, Log.getStackTraceString(e));
			}
		}else if(from != null){
			cache.imType = ChatMessageDao.INSTANCE.getImType(from.serverId);
		}
	}
	
	/**
	 * Gson target for reply payloads; pubName and content.text are read, while sid is mapped but
	 * not read in this class.
	 */
	private class Content {
		public String sid;
		public String pubName;
		public Reply.ContentJsonData content;
	}
	
	/**
	 * Group cache entry: JOB_RELATED groups get no labels, IM_GROUP groups get labels built from
	 * members, and the other types copy the group's thumbLabel. Returns null when the group or the
	 * sender is missing or when no digest exists.
	 */
	public MessageCache toGroupMessageCache(IMGroupChatMessage message) {
		MessageCache cache = new MessageCache();
		Group g = message.group;

		if (g != null) {
			if (g.type == GroupType.JOB_RELATED) {
				cache.imType = ImType.DISCUSSGROUP;
				cache.name = g.name;
			} else if (g.type == GroupType.AUTHENTICATION) {
				cache.imType = ImType.PUBLIC_TEAM;
				cache.name = g.name;
				cache.labels = g.thumbLabel;
			} else if (g.type == GroupType.CUSTOMER) {
				cache.imType = ImType.PRIVATE_TEAM;
				cache.name = g.name;
				cache.labels = g.thumbLabel;
			} else if(g.type == GroupType.IM_GROUP) {
				cache.imType = ImType.IM_GROUP;
				cache.name = g.name;
				cache.labels = getGroupMemberLabels(g);
			} else {
				cache.imType = ImType.GROUP;
				cache.name = g.name;
				cache.labels = g.thumbLabel;
			}
			cache.sendStatus = message.sendStatus;
			cache.latestMessageSId = message.msgServerId;
			cache.serverId = g.serverId;
			
			Contact from = message.from;
			if (from != null) {
				cache.latestMessageFromName = from.name;

				if (!fillCacheContent(message, cache)) {
					return null;
				}
				cache.createdTime = message.createdTime;
				cache.read = message.isRead;
				return cache;
			}
		}

		return null;
	}

	/**
	 * 用IMGroup的成员来填充群头像
	 */
	public String getGroupMemberLabels(Group g) {
		// Joins the thumbLabels of up to three sorted members with LINE_BREAK and skips null
		// members. Example: labels A, B, C give A, LINE_BREAK, B, LINE_BREAK, C. The trailing
		// separator is cut off.
		try{
			List<Contact> contacts = new GroupMemberDao().getMembers(g.serverId);
			Collections.sort(contacts, new GroupMemberComparator(g));
			
			List<Contact> firstContacts = contacts.size() > 3 ? contacts.subList(0, 3) : contacts.subList(0, contacts.size());
			StringBuffer sb = new StringBuffer();
			for(Contact con : firstContacts) {
	            if (con != null) {
	            	sb.append(con.thumbLabel).append(SpecialIds.LINE_BREAK);
	            }
	        }
			int len = sb.length() - SpecialIds.LINE_BREAK.length();
			// len is negative only when nothing was appended (no members or all null), and then
			// the method returns null, as it does on a database error.
			if(len >= 0) {
				return sb.substring(0, len);
			}
		}catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 填充IMBaseChatMessage的缓存内容
	 */
	public boolean fillCacheContent(IMBaseChatMessage message, MessageCache cache) {
		// Same digest as for list rows; a null result tells the caller to drop the cache entry.
		String content = getMessageDigest(message);
		if (content == null) {
			return false;
		}
		cache.latestContent = content;
		return true;
	}
	
	/**
	 * 转成草稿和消息缓存之间的转换
	 */
	public MessageCache draftToMessageCache(Draft draft) {
		// The result carries only serverId, draft content and imType. A non-empty serverId must be
		// numeric, because Long.valueOf throws on anything else.
		MessageCache cache = new MessageCache();
		if (!TextUtils.isEmpty(draft.serverId)) {
			cache.serverId = Long.valueOf(draft.serverId);
		}
		cache.draftContent = draft.content;
		if(draft.draftType != null) {
			// Draft types not listed here leave imType null.
			switch(draft.draftType) {
			case Chat_IM_Group :
				cache.imType = ImType.IM_GROUP;
				break;
			case Chat_Private_Team :
				cache.imType = ImType.PRIVATE_TEAM;
				break;
			case Chat_Public_Team :
				cache.imType = ImType.PUBLIC_TEAM;
				break;
			case Chat_Work_Discuss:
				cache.imType = ImType.DISCUSSGROUP;
				break;
			case Chat_Contact:
				cache.imType = ImType.USER;
			}
		}
		return cache;
	}
	
	/**
	 * Only four group types are mapped. Any other type, or null, gives null, whereas the message
	 * converters fall back to ImType.GROUP.
	 */
	public ImType toImType(GroupType groupType) {
		ImType imType = null;
		if (groupType != null) {
			switch (groupType) {
			case IM_GROUP:
				imType = ImType.IM_GROUP;
				break;
			case CUSTOMER:
				imType = ImType.PRIVATE_TEAM;
				break;
			case AUTHENTICATION:
				imType = ImType.PUBLIC_TEAM;
				break;
			case JOB_RELATED:
				imType = ImType.DISCUSSGROUP;
				break;
			}
		}
		return imType;
	}

	/**
	 * A cache built from a bare group has no latest message. The status is SUCCESS, there is no
	 * sender name, and the group's creation time is used (the current time when it is not known).
	 */
	public MessageCache groupToMessageCache(Group g) {

		// A null group is rejected at once with an explicit message instead of failing on the
		// first field access.
		if (g == null) {
			throw new NullPointerException("g is null");
		}
		
		MessageCache cache = new MessageCache();
		cache.serverId = g.serverId;
		cache.imType = toImType(g.type);
		cache.name = g.name;
		cache.sendStatus = SendStatus.SUCCESS;
		cache.latestMessageFromName = null;
		// 通讯录没有带来群的建立时间时，以会话出现的时间为准
		cache.createdTime = g.createdTime > 0 ? g.createdTime : ServerClock.getServerTime();
		if (g.type ==  GroupType.IM_GROUP) {
			// IM_GROUP类型群组取群成员头像标签
			cache.labels = getGroupMemberLabels(g);
		} else {
			cache.labels = g.thumbLabel;
		}
		
		return cache;
	}
	
	/**
	 * Raw text of a message: the first content's text when the list is non-empty, null when that
	 * item or its type is null, otherwise txtContent.
	 */
	public String getMessageText(IMBaseChatMessage message) {
		List<IMChatContent> contents = message.contents;
		if (contents != null && contents.size() > 0) {
			IMChatContent content = contents.get(0);
			if (content == null || content.contentType == null) {
				return null;
			}
			return content.text;
		}

		return message.txtContent;
	}
	
	/**
	 * 生成消息的摘要文本，无法生成时返回null
	 */
		public String getMessageDigest(IMBaseChatMessage message) {

			// Every label string is looked up on each call, before dispatch. Any exception in the
			// body, including parse or resource failures, is logged and yields null.
			try {
			    Resources res = MoaApplication.getInstance().getResources();
				String pictureType = res.getString(R.string.picture_type);
				String voiceType = res.getString(R.string.voice_type);
				String locationType = res.getString(R.string.location_type);
				String videoType = res.getString(R.string.vedio_type);
				String cardType = res.getString(R.string.card_type);

				String notificationType = res.getString(R.string.notification_type);
                String linkType = res.getString(R.string.link_type);
				String signType = res.getString(R.string.sign_type);

				String phoneType = res.getString(R.string.phone_type);
				String NoteType = "[" + res.getString(R.string.notepad) + "]";
				String WorkattendanceType = "[" + res.getString(R.string.attendance) + "]";
				String NotifyReplyType = "[" + res.getString(R.string.notify_reply) + "]";
				String CustomType = "[" + res.getString(R.string.customer_user_card) + "]";
				String legwrk = res.getString(R.string.legwrk_record);
				String wrkreport = "[" + res.getString(R.string.work_report) + "]";
				String cloundisk = "[" + res.getString(R.string.attach) + "]";
				String sales = "["+res.getString(R.string.salesopp_comunicate_record)+"]";//商机沟通
				String customers = "["+res.getString(R.string.customer_comunicate_record)+"]";//客户沟通
				
				List<IMChatContent> contents = message.contents;
				IMContentType contentType = message.getContentType();
				
					// The text comes from getText(), or from the first content's text when that is
					// empty. It feeds the card and plain-text branches.
					String messageText = message.getText();
					if(TextUtils.isEmpty(messageText) && CollectionUtils.isNotEmpty(contents)){
						messageText = contents.get(0).text;
					}
					
					
					// First pass: the message-level type decides. Only when no branch here matches
					// does the code look at the first content item's own type.
					if (IMContentType.PICTURE == contentType) {
						//图片
						return pictureType;
	
					} else if (IMContentType.VOICE == contentType) {
						//语音
						return voiceType;
					} else if (IMContentType.LOCATION == contentType) {
						if (contents != null && contents.size() > 0) {
							String location = contents.get(0).location;
							// The location string is split on commas, and the third part is
							// appended as the place. Example: "30.1,120.2,Park" gives the location
							// label followed by Park. With fewer than three parts, only the label
							// is returned.
							String[] parts = location != null ? location.split(",") : new String[0];
							return parts.length >= 3 ? locationType + parts[2] : locationType;
						} else {
							return locationType;
						}
					} else if (IMContentType.VIDEO == contentType) {
						//视频
						return videoType;
					} else if (IMContentType.CT_USER_CARD == contentType) {
						//名片
						ShareUserCard usercard = ShareJsonParser.parseShareCard(messageText);
						if(usercard != null) {
							// Card digest: label, name, department with slashes removed, and
							// position, separated by spaces.
							return cardType + " " + usercard.name + " " + usercard.departmentName.replace("/", "") + " " + usercard.position;
						}else {
							return cardType;
						}
					} else if (IMContentType.CT_USER_NOTICE == contentType) {
						//通知
						return notificationType;
					}else if (IMContentType.CT_USER_LINK == contentType) {
						//链接
						return linkType;
					} else if (IMContentType.CT_USER_SIGN == contentType) {
						//签到
						return signType;
					}else if (IMContentType.TXT == contentType && !TextUtils.isEmpty(messageText)) {
						//文本
						return messageText;
					}else if(IMContentType.NOTE == contentType){
						//记事本
						return NoteType;
					}else if(IMContentType.PHONE == contentType){
						return phoneType;
					}else if(IMContentType.CT_WORKATTENDANCE == contentType) {
						return WorkattendanceType;
					} else if (IMContentType.NOTIFY_REPLY == contentType) {
						//工作圈
	                    return NotifyReplyType;
					} else if (IMContentType.CUSTOMER == contentType) {
						//导入的客户 名片消息
						return CustomType;
					} else if (IMContentType.LEGWRK == contentType) {
					    //外勤打卡
					    return legwrk;
					} else if(IMContentType.CLOUD_DISK == contentType) {
					    return cloundisk;    
					} else if(IMContentType.WRKREPORT == contentType) {
					    return wrkreport;
					} else if(IMContentType.COMMON_REPLY == contentType) {
                        return NotifyReplyType;
                    } else if (IMContentType.BUY_PRO == contentType) {
						// BUY_PRO is parsed from the first content; without contents a fixed store
						// title is shown.
						if(CollectionUtils.isNotEmpty(contents)){
							return ImJsonParser.parseBuyPro(res,contents.get(0));
						}else{
							return res.getString(R.string.store_professional_im_title);
						}
					} else if (contents != null && contents.size() > 0) {
				
						IMChatContent content = contents.get(0);
						// A null item or item type gives a null digest, so callers drop the row or
						// cache entry.
						if (content == null || content.contentType == null) {
							return null;
						}
						switch (content.contentType) {
							case LOCATION : {
								String location = content.text;
								String[] array =  location != null ? location.split(",") : new String[0];
								
								// Unlike the first pass, this reads text instead of location and
								// needs exactly three comma-separated parts.
								return array.length==3 ? locationType + array[2] : locationType;
							}
							
							case PICTURE : {
								return pictureType;
							}
							
							case VIDEO : {
								return videoType;
							}
							
							case VOICE : {
								return voiceType;
							}
							
							// System messages show their systemContent as is.
							case SYSTEM: {
								// 系统消息
								return content.systemContent;
							}
							case TXT : {
								// 文本消息
								return content.text;
							}
							case CT_USER_CARD: {
								//名片
								if (contents.size() > 0) {
									ShareUserCard usercard = ShareJsonParser.parseShareCard(contents.get(0).text);
									if(usercard != null) {
										return cardType + " " + usercard.name + " " + usercard.departmentName.replace("/", "") + " " + usercard.position;
									}
									return cardType;
								} else {
									return cardType;
								}
							}
							
							case CT_USER_NOTICE: {
								//通知
								return notificationType;
							}
							
							case CT_USER_LINK : {
							    //链接
							    return linkType;
							}
							
							case CT_USER_SIGN : {
								//签到
								return signType;
							}
							
							case NOTE: {
								//记事本
								return NoteType;
							}
							
							case CT_WORKATTENDANCE: {
								return WorkattendanceType;
							}
							
							case NOTIFY_REPLY: {
								//工作圈
			                    return NotifyReplyType;
							}
							case CUSTOMER: {
								return CustomType;
							}
							case LEGWRK: {
								return legwrk;
							}
							case PROCESS: {//委派单
								// Delegated process items use the workflow summary, which is ""
								// rather than null when the payload is incomplete.
								return getWorkflowSummary(content);
							}
							case THIRD_APP_AUDIT: {
								ThirdAppAudit t = ThirdAppAudit.parse(content.text);
								// An unparsable audit payload yields "" and keeps the row.
								if(t == null){
									return "";
								}
								return t.content;
							}
							case TIPS: {
								ImTips tips = ImTips.parseJson(content.text);
								if(tips != null){
									return tips.getTitle();
								}
								return "[tips]";
							}
							case PHOTOINPUT: {
								// The payload is JSON with a text field; on a syntax error the raw
								// content text is shown instead.
								try {
									ImText text = new Gson().fromJson(content.text, ImText.class);
									return text.getText();
								} catch (JsonSyntaxException e) {
									return content.text;
								}
							}
							case GUIDELIST: {
							    // The guide title is shown when it parses; otherwise the raw text.
							    ImGuide guide = ImGuide.parse(content.text);
							    if (guide != null) return guide.title;
							    else return content.text;
							} 
							case CUSFOLLOW: {
								try {
									ImText text = new Gson().fromJson(content.text, ImText.class);
									return text.getText();
								} catch (JsonSyntaxException e) {
									return content.text;
								}
							}
							case WRKREPORT: {
							    return wrkreport;
							}
				            case COMMON_REPLY: {
				                return NotifyReplyType;
				            }
							// Shows the JSON "content" field; a missing field or bad JSON is
							// printed and gives "".
							case TASK:{
								try{
									JSONObject json = new JSONObject(content.text);
									String v = "";
										v =  json.getString("content");
									return v;
								}catch (Exception e){
									e.printStackTrace();
								}
								return "";
							}
							// Starts from the generic statistics label and replaces it when the
							// JSON type matches one of the known keys. Example: type
							// "dailyMonthStatistics" gives the bracketed daily-month label. An
							// unknown type or a parse failure keeps the generic label.
							case STATISTICS: {
								String resStr = res.getString(R.string.statistics);
								try{
									JSONObject json = new JSONObject(content.text);
									if ("customervisitsDayStatistics".equals(json.getString("type"))){
										resStr = "["+res.getString(R.string.legwrk_im_statistics_day)+"]";
									}
									if ("customervisitsMonthStatistics".equals(json.getString("type"))){
										resStr = "["+res.getString(R.string.legwrk_im_statistics_month)+"]";
									}
									if ("waPersonalMonthStatement".equals(json.getString("type"))){
										resStr = "["+res.getString(R.string.wa_im_statistics_month)+"]";
									}
									if ("dailyMonthStatistics".equals(json.getString("type"))){
                                        resStr = "["+res.getString(R.string.daily_month_statistics)+"]";
                                    }
									if ("dailySubmittedStatistics".equals(json.getString("type"))){
                                        resStr = "["+res.getString(R.string.wrkrpt_daily_statistics)+"]";
                                    }
									if ("weeklySubmittedStatistics".equals(json.getString("type"))){
                                        resStr = "["+res.getString(R.string.wrkrpt_weekly_statistics)+"]";
                                    }
									if ("monthlySubmittedStatistics".equals(json.getString("type"))){
                                        resStr = "["+res.getString(R.string.wrkrpt_monthly_statistics)+"]";
                                    }
								}catch (Exception e){
									AppLogger.log(tag, Log.getStackTraceString(e));
								}
								return resStr;
							}
							case SALES_ADD :
								return ImJsonParser.parseSalesAdd(content);
							case SALES_REMIND:
								return ImJsonParser.parseSalesRemind(content);
							// CLOUD_DISK and FILE items share the attachment label.
							case CLOUD_DISK:
								case FILE:
								return cloundisk;
							case SCHEDULE_NEW:
							case SCHEDULE :
								// A schedule that does not parse gives null, which drops the row.
								ImSchedule schedule = ImJsonParser.parseSchedule(content.text);
								return schedule != null ? schedule.content : null;
							case COM_RECORD:
							    // Type salesChance gives the sales label and customer gives the
							    // customer label. Any other type, a missing type or bad JSON gives
							    // null.
							    try {
                                    JSONObject contentObject = new JSONObject(content.text);
                                    if (contentObject.has("type")) {
                                        String type = contentObject.getString("type");
                                        if("salesChance".equals(type)){
                                            return sales;
                                        }else if("customer".equals(type)){
                                            return customers;
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
							    return null;
							case CA: {
								// Stays null unless timeType is one of the three known keys, so an
								// unmatched analysis drops the row.
								String resStr = null;
								try {
									String cusContent =content.text;
									ImCusAna cusAna = new Gson().fromJson(
											cusContent, ImCusAna.class);
									if ("customerDayStatistics".equals(cusAna.timeType)){
										resStr = "["+res.getString(R.string.day_histogram)+"]";
									}
									if ("customerWeekStatistics".equals(cusAna.timeType)){
										resStr = "["+res.getString(R.string.week_histogram)+"]";
									}
									if ("customersMonthStatistics".equals(cusAna.timeType)){
										resStr = "["+res.getString(R.string.month_histogram)+"]";
									}
								}catch (Exception e){
									e.printStackTrace();
								}
								return resStr;
							}

							case RECEIPT: {
								// Receipt and reimburse items give null when the text cannot be
								// converted.
								ImReceipt rc = ImReceipt.convert(content.text);
								return rc != null ? rc.content : null;
							}
							case DELETE:
								return content.text;
							case REIMBURSE: {
								ImReimburse rc = ImReimburse.convert(content.text);
								return rc!=null?rc.describe:null;
							}
							case DAY_BLESS:{
								return ImJsonParser.parseDayBless(res,content);
							}
							case DAY_REMINDER:{
								return ImJsonParser.parseDayReminder(res,content);
							}
							case MONTH_REMINDER:{
								return ImJsonParser.parseMonthReminder(res,content);
							}
							case BIRTHDAY_BLESS:{
								return ImJsonParser.parseBirthdayBless(res,content);
							}
							case BUY_PRO:
								return ImJsonParser.parseBuyPro(res,content);
							default:
								// Any other item type shows the unknown-message label.
								return res.getString(R.string.unknow_message);
						}
					} else {
						// An empty contents list gives "", which keeps the row. With null contents
						// only UNKNOW gets a label, and everything else reaches the final null.
						if (contents != null && contents.size() == 0) {
							return "";
						}
		
						if (IMContentType.UNKNOW == contentType) {
							return res.getString(R.string.unknow_message);
						}
					}
	
			} catch (Exception e) {
				AppLogger.error("exception", e);
			}

			return null;
		
	}
	
	/**
	 * Returns the first content's text only for NOTIFY_REPLY or COMMON_REPLY messages. For other
	 * types, no contents, or a null item or item type, it returns null.
	 */
	private String getReplyText(IMBaseChatMessage message) {

		List<IMChatContent> contents = message.contents;
		IMContentType contentType = message.getContentType();
		if (IMContentType.NOTIFY_REPLY == contentType || IMContentType.COMMON_REPLY == contentType) {
			if (contents != null && contents.size() > 0) {
				IMChatContent chatContent = contents.get(0);
				if (chatContent == null || chatContent.contentType == null) {
					return null;
				}
				return chatContent.text;
			}
		}

		return null;
	}
	
}
