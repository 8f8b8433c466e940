/*
 * Holds one page of search results in two forms: raw objects per category and display rows for the
 * list. Every list starts empty rather than null, so callers can add to or count any list
 * directly. Factory builds a page from one category's raw data. It fills rows from local contact,
 * group and customer lookups, and uses placeholders when a lookup finds nothing. Chat hits are
 * grouped into one row per conversation. Dispatchers and SearchEngine read hasMore and cursor to
 * decide paging.
 */
package com.garsadex.pocket.search.vo;

import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.vo.CloudLineVo;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.vo.CustomerLineVo;
import com.garsadex.pocket.expenses.net.response.ExpenseSearchResponse;
import com.garsadex.pocket.legwork.pojo.LegWork;
import com.garsadex.pocket.notify.pojo.Notification;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.task.pojo.SimpleContact;
import com.garsadex.pocket.task.pojo.Task;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;
import com.garsadex.pocket.workreport.vo.WrkReportVo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一页搜索结果: 各分类的原始数据(分发器用来求游标与是否到底)与界面上的行(SearchViewHelper 显示)。
 * 由 Factory 按分类建出, 原始列表与行列表都不为 null。
 */
public class SearchRosterResult {

	/**
	 * Raw objects exist only for these categories. Tasks, schedules, work reports, sales
	 * opportunities and workflows have only row lists.
	 */
	public List<Contact> contacts = new ArrayList<Contact>();
	public List<Customer> customers = new ArrayList<Customer>();
	public List<IMBaseChatMessage> messages = new ArrayList<IMBaseChatMessage>();
	public List<Notification> notifications = new ArrayList<Notification>();
	public List<Cloud> clouds = new ArrayList<Cloud>();
	public List<LegWork> legWorks = new ArrayList<LegWork>();
	public List<ExpenseSearchResponse.Item> expenses = new ArrayList<ExpenseSearchResponse.Item>();

	/** 通讯录的行 */
	public List<SearchRosterLineVo> lines = new ArrayList<SearchRosterLineVo>();
	public List<SearchCustomerLineVo> customerLines = new ArrayList<SearchCustomerLineVo>();
	public List<SearchImLineVo> imLines = new ArrayList<SearchImLineVo>();
	public List<SearchNotifyLineVo> notifyLines = new ArrayList<SearchNotifyLineVo>();
	public List<SearchCloudLineVo> cloudLines = new ArrayList<SearchCloudLineVo>();
	public List<SearchLegworkLineVo> legworkLines = new ArrayList<SearchLegworkLineVo>();
	public List<SearchExpenseLineVo> expenseLines = new ArrayList<SearchExpenseLineVo>();
	public List<SearchTaskLineVo> taskLines = new ArrayList<SearchTaskLineVo>();
	public List<SearchScheduleLineVo> scheduleLines = new ArrayList<SearchScheduleLineVo>();
	public List<WrkReportVo> workReportLines = new ArrayList<WrkReportVo>();
	public List<SearchSalesOppLineVo> salesOppLines = new ArrayList<SearchSalesOppLineVo>();
	public List<WorkflowEntity> workflowLines = new ArrayList<WorkflowEntity>();

	/** 1 表示已经到底, 0 表示还可能有下一页 */
	public int hasMore;
	/** 分发器自定的游标(客户搜索为 Long) */
	public Object cursor;

	@Override
	public String toString() {
		// Counts only the raw lists, plus the end flag and cursor.
		return "SearchRosterResult{contacts=" + contacts.size() + ", customers=" + customers.size()
				+ ", messages=" + messages.size() + ", notifications=" + notifications.size()
				+ ", clouds=" + clouds.size() + ", legWorks=" + legWorks.size()
				+ ", expenses=" + expenses.size() + ", hasMore=" + hasMore + ", cursor=" + cursor + "}";
	}

	public static class Factory {

		/**
		 * Null contacts are skipped. Each kept contact goes into both contacts and lines, so the
		 * two lists keep the same length and order.
		 */
		public static SearchRosterResult ofContacts(List<Contact> contacts) {
			SearchRosterResult r = new SearchRosterResult();
			if (contacts != null) {
				for (Contact c : contacts) {
					if (c != null) {
						r.contacts.add(c);
						r.lines.add(new SearchRosterLineVo(c));
					}
				}
			}
			return r;
		}

		/**
		 * As in ofContacts, each non-null customer adds one raw entry and one row, in the same
		 * order.
		 */
		public static SearchRosterResult ofCustomers(List<Customer> customers) {
			SearchRosterResult r = new SearchRosterResult();
			if (customers != null) {
				for (Customer c : customers) {
					if (c != null) {
						r.customers.add(c);
						SearchCustomerLineVo vo = new SearchCustomerLineVo();
						vo.serverId = c.serverId;
						vo.customer = CustomerLineVo.Converter.convert(c, null);
						r.customerLines.add(vo);
					}
				}
			}
			return r;
		}

		/**
		 * 命中的聊天记录按会话归成行: 一个会话只有一条时直接是这条记录, 多条时 recordCount 为条数, children 为各条。
		 */
		public static SearchRosterResult ofMessages(List<IMUserChatMessage> chatMessages,
				List<IMGroupChatMessage> groupMessages) {
			SearchRosterResult r = new SearchRosterResult();
			// A LinkedHashMap keeps conversations in the order of their first hit. Single chats
			// come before groups because they are read first. Example: three hits with contact 5
			// and one in group 9 give two rows: a summary with recordCount 3 and three children,
			// then the group hit itself.
			Map<String, List<SearchImLineVo>> sessions = new LinkedHashMap<String, List<SearchImLineVo>>();
			GroupService groupService = new GroupService();
			if (chatMessages != null) {
				for (IMUserChatMessage m : chatMessages) {
					if (m == null) {
						continue;
					}
					r.messages.add(m);
					// The peer is the other side of the chat: the receiver for my own messages,
					// otherwise the sender. sendToServerId is used when that id is 0 or below.
					long peer = m.selfMessage ? m.toServerId : m.fromServerId;
					if (peer <= 0) {
						peer = m.sendToServerId;
					}
					Contact contact = ContactService.getContact(peer);
					// Not in the local roster: a placeholder with the peer id and the name carried
					// on the message.
					if (contact == null) {
						contact = new Contact();
						contact.serverId = peer;
						contact.name = m.selfMessage ? m.toName : m.fromName;
					}
					SearchImLineVo vo = lineOf(m);
					vo.contact = contact;
					vo.avatarState = peer;
					// The c and g prefixes keep a contact and a group with the same id, such as 7,
					// apart as c7 and g7.
					addToSession(sessions, "c" + peer, vo);
				}
			}
			if (groupMessages != null) {
				for (IMGroupChatMessage m : groupMessages) {
					if (m == null) {
						continue;
					}
					r.messages.add(m);
					Group group = groupService.getGroup(m.groupServerId);
					// Unknown group: a placeholder holding only the server id.
					if (group == null) {
						group = new Group();
						group.serverId = m.groupServerId;
					}
					SearchImLineVo vo = lineOf(m);
					vo.group = group;
					// For group hits, contact is the sender inside the group, not the
					// conversation.
					vo.contact = creatorOf(m.fromServerId, m.fromName);
					vo.avatarState = m.fromServerId;
					addToSession(sessions, "g" + m.groupServerId, vo);
				}
			}
			for (List<SearchImLineVo> records : sessions.values()) {
				if (records.size() == 1) {
					r.imLines.add(records.get(0));
				} else {
					// The summary takes contact, group, avatar, last content and time from the
					// first hit in input order. members and the range fields stay unset on it.
					SearchImLineVo first = records.get(0);
					SearchImLineVo summary = new SearchImLineVo();
					summary.contact = first.contact;
					summary.group = first.group;
					summary.avatarState = first.avatarState;
					summary.lastContent = first.lastContent;
					summary.lastTime = first.lastTime;
					summary.recordCount = records.size();
					summary.children = new ArrayList<SearchImLineVo>(records);
					r.imLines.add(summary);
				}
			}
			return r;
		}

		private static SearchImLineVo lineOf(IMBaseChatMessage m) {
			SearchImLineVo vo = new SearchImLineVo();
			vo.recordCount = 1;
			vo.lastContent = m.getText();
			vo.lastTime = m.createdTime;
			vo.rangeStart = m.msgServerId;
			vo.rangeEnd = m.orderBy;
			return vo;
		}

		private static void addToSession(Map<String, List<SearchImLineVo>> sessions, String key, SearchImLineVo vo) {
			List<SearchImLineVo> records = sessions.get(key);
			if (records == null) {
				records = new ArrayList<SearchImLineVo>();
				sessions.put(key, records);
			}
			records.add(vo);
		}

		public static SearchRosterResult ofNotifications(List<Notification> notifications) {
			SearchRosterResult r = new SearchRosterResult();
			if (notifications != null) {
				for (Notification n : notifications) {
					if (n == null) {
						continue;
					}
					r.notifications.add(n);
					SearchNotifyLineVo vo = new SearchNotifyLineVo();
					vo.serverId = n.serverId;
					vo.title = n.title;
					vo.content = n.content;
					// createdBy is text. parseId gives 0 when it is missing or not a number, and
					// creatorOf then skips the lookup.
					vo.avatarState = parseId(n.createdBy);
					vo.creator = creatorOf(vo.avatarState, n.creatorName);
					r.notifyLines.add(vo);
				}
			}
			return r;
		}

		public static SearchRosterResult ofClouds(List<Cloud> clouds) {
			SearchRosterResult r = new SearchRosterResult();
			if (clouds != null) {
				for (Cloud c : clouds) {
					if (c == null) {
						continue;
					}
					r.clouds.add(c);
					CloudLineVo line = CloudLineVo.CloudLineVoMapper.fromCloud(c);
					SearchCloudLineVo vo = new SearchCloudLineVo();
					vo.serverId = c.serverId;
					vo.fileId = c.serverId;
					vo.content = c.name;
					vo.attachment = line.attachment;
					vo.fileType = line.contentKind;
					r.cloudLines.add(vo);
				}
			}
			return r;
		}

		public static SearchRosterResult ofLegWorks(List<LegWork> legWorks) {
			SearchRosterResult r = new SearchRosterResult();
			if (legWorks != null) {
				for (LegWork lw : legWorks) {
					if (lw == null) {
						continue;
					}
					r.legWorks.add(lw);
					SearchLegworkLineVo vo = new SearchLegworkLineVo();
					vo.serverId = lw.serverId;
					vo.content = lw.content;
					vo.avatarState = parseId(lw.createdBy);
					vo.creator = creatorOf(vo.avatarState, null);
					Customer customer = null;
					// A lookup failure leaves customerName null and customerDeleted false, the
					// same as a customer that is not found.
					try {
						customer = com.garsadex.pocket.customer.service.CustomerService.getCustomer(lw.customerId);
					} catch (java.sql.SQLException e) {
						customer = null;
					}
					if (customer != null) {
						vo.customerName = customer.name;
						vo.customerDeleted = customer.isDelete == com.garsadex.pocket.common.pojo.IsDelete.YES;
					}
					r.legworkLines.add(vo);
				}
			}
			return r;
		}

		public static SearchRosterResult ofExpenses(List<ExpenseSearchResponse.Item> expenses) {
			SearchRosterResult r = new SearchRosterResult();
			if (expenses != null) {
				for (ExpenseSearchResponse.Item e : expenses) {
					if (e == null) {
						continue;
					}
					r.expenses.add(e);
					SearchExpenseLineVo vo = new SearchExpenseLineVo();
					vo.expenseId = e.expenseId;
					vo.content = e.content;
					vo.amount = e.amount;
					vo.avatarState = e.ownerId;
					vo.creator = creatorOf(e.ownerId, null);
					r.expenseLines.add(vo);
				}
			}
			return r;
		}

		public static SearchRosterResult ofTasks(List<Task> tasks) {
			SearchRosterResult r = new SearchRosterResult();
			for (Task t : tasks) {
				SearchTaskLineVo vo = new SearchTaskLineVo();
				vo.id = t.serverId;
				vo.content = t.taskContent;
				vo.status = t.taskStatue;
				// The row's person is the first head contact, or the creator when there is no head
				// contact. With neither, the avatar id is 0 and creatorOf builds a contact with an
				// empty name.
				SimpleContact head = t.headContacts != null && !t.headContacts.isEmpty() ? t.headContacts.get(0) : t.createPerson;
				vo.headAvatarParam = head == null ? 0 : head.serverId;
				vo.headContact = creatorOf(vo.headAvatarParam, head == null ? null : head.name);
				r.taskLines.add(vo);
			}
			return r;
		}

		private static long parseId(String id) {
			try {
				// Example: " 42 " gives 42, while null or "abc" give 0.
				return id == null ? 0 : Long.parseLong(id.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/** 本地通讯录中的创建人; 没有时用 id 与名字建一个, 头像显示默认的 */
		private static Contact creatorOf(long serverId, String name) {
			// Ids of 0 or below are not looked up. A null name becomes an empty name on the new
			// contact.
			Contact c = serverId > 0 ? ContactService.getContact(serverId) : null;
			if (c == null) {
				c = new Contact();
				c.serverId = serverId;
				c.name = name == null ? "" : name;
			}
			return c;
		}
	}
}
