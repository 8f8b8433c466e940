/*
 * Client for the work report server actions. Each public method fills a Req and sends it through
 * JsonRequest as one action of module 36, expecting an Rsp back. A Parser turns that Rsp into the
 * callback's data or list. Most methods go through background, which runs call on a
 * BackgroundTask, while submit and search call directly on the caller's thread. Parsers add
 * Contact and group objects from local data where the server gives only server ids; periodStart,
 * groupByPeriod and submitDays are plain date helpers that screens also call directly.
 */
package com.garsadex.pocket.workreport.service;

import android.graphics.BitmapFactory;

import com.garsadex.moa.MOA_JNI;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.business.template.ComTemplate;
import com.garsadex.pocket.common.business.template.ComTemplateService;
import com.garsadex.pocket.common.business.template.TemplateFieldHelper;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.codes.ActionCodes;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.file.service.FileService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.db.GroupMemberDao;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.search.page.SearchPage;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.task.request.JsonRequest;
import com.garsadex.pocket.workflow.custom.item.ItemField;
import com.garsadex.pocket.workreport.db.WrkReportDbHelper;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.vo.DepartReportStat;
import com.garsadex.pocket.workreport.vo.ReportCountVo;
import com.garsadex.pocket.workreport.vo.ReportStatResult;
import com.garsadex.pocket.workreport.vo.StaffReportStat;
import com.garsadex.pocket.workreport.vo.WrkGroupStat;
import com.garsadex.pocket.workreport.vo.WrkReportStat;
import com.garsadex.pocket.workreport.vo.WrkReportStatResult;
import com.garsadex.pocket.workreport.vo.WrkReportVo;
import com.garsadex.pocket.workreport.wedgit.ReportDates;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

/**
 * 工作报告：提交，以及各种提交统计。服务器请求在模块 36，JSON 包体；服务器只给出人和群组的
 * serverId，联系人、部门由本地通讯录补上。除 submit 外都在后台执行。
 */
public class WrkReportService {

	private static final String TAG = "WrkReportService";

	/**
	 * Module number shared by every action below; ActionCodes.build combines it with each action's
	 * step number.
	 */
	public static final int MODULE = 36;
	public static final int SUBMIT = ActionCodes.build(MODULE, 1);
	public static final int SUBMIT_STAT = ActionCodes.build(MODULE, 2);
	public static final int PERIOD_STAT = ActionCodes.build(MODULE, 3);
	public static final int CC_REPORTS = ActionCodes.build(MODULE, 4);
	public static final int PERSONAL_STAT = ActionCodes.build(MODULE, 5);
	public static final int STAFF_STAT = ActionCodes.build(MODULE, 6);
	public static final int DEPART_STAT = ActionCodes.build(MODULE, 7);
	public static final int RECEIVED = ActionCodes.build(MODULE, 8);
	public static final int GET = ActionCodes.build(MODULE, 9);
	public static final int MINE = ActionCodes.build(MODULE, 10);
	public static final int PERIOD_REPORTS = ActionCodes.build(MODULE, 11);
	public static final int SEARCH = ActionCodes.build(MODULE, 12);

	/** 收到的报告的点评筛选：全部、未点评、已点评 */
	public static final int COMMENT_ALL = 0;
	public static final int COMMENT_NONE = 1;
	public static final int COMMENT_DONE = 2;

	/** 请求体 */
	public static class Req {
		/**
		 * Only submit sets report.
		 */
		public WrkReport report;
		/**
		 * Boxed fields stay null when a call does not set them, and each method fills only the
		 * fields its action uses.
		 */
		public Integer type;
		public Long startTime;
		public Long endTime;
		public Integer submitStatus;
		public List<Long> departIds;
		public List<Long> excludeSids;
		public List<Long> contactSids;
		public Long contactSid;
		/**
		 * offset and count page through lists: offset is how many items to skip, count is how many
		 * to return.
		 */
		public Long offset;
		public Long count;
		public Integer commentFilter;
		public String keyword;
	}

	/** 抄送给我的一份报告 */
	public static class CcReport {
		public long senderSid;
		public long reportDate;
		public boolean read;
	}

	/** 应答体 */
	public static class Rsp {
		public int result;
		/**
		 * serverId and version are read only by submit.
		 */
		public long serverId;
		public int version;
		public long totalCount;
		public int staffCount;
		public int reportCount;
		public List<WrkReportStat> stats;
		public List<WrkGroupStat> groupStats;
		public List<StaffReportStat> staffStats;
		public List<DepartReportStat> departStats;
		public List<CcReport> reports;
		/** 某人提交了报告的时刻 */
		public List<Long> submitTimes;
		public List<WrkReportVo> reportVos;
		public WrkReportVo reportVo;
	}

	/**
	 * Shorthand for a JsonRequest parser of Rsp, used by every method here.
	 */
	private interface Parser extends JsonRequest.Parser<Rsp> {
	}

	/**
	 * 提交一份报告（在调用线程上）。成功后记下服务器 id，发送状态改为成功并存到本地。
	 */
	public static void submit(final WrkReport report, ResultCallback callback) {
		Req req = new Req();
		req.report = report;
		call(SUBMIT, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				// The parser updates the caller's own report object, so after success the caller
				// sees serverId, version and SUCCESS on it.
				report.serverId = rsp.serverId;
				report.version = rsp.version;
				report.sendStatus = SendStatus.SUCCESS;
				try {
					// A positive local id means the report is already stored, for example a retry
					// of an unsent one, so that row is overwritten; otherwise a new row is
					// inserted.
					if (report.id > 0) {
						WrkReportDbHelper.getInstance().update(report, report.id);
					} else {
						WrkReportDbHelper.getInstance().insert(report);
					}
				} catch (SQLException e) {
					// A failed local save is only logged; the callback below still reports success
					// because the server accepted the report.
					AppLogger.error(TAG, "save submitted report: " + e);
				}
				CallbackUtils.successCallback(cb, report);
			}
		});
	}

	/**
	 * 我所在部门（成员有我的部门）的这类报告的模板的字段（在工作线程调用）；没有这样的模板或取不到时为 null
	 */
	public static List<ItemField> getMyTemplateFields(WrkReport.ReportType type) {
		// Collects whatever getTemplates delivers to the callback. The loop below reads this list
		// as soon as getTemplates returns, so only results delivered by then count.
		final List<ComTemplate> templates = new ArrayList<ComTemplate>();
		ComTemplateService.getTemplates(type, new ResultCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				if (!result.isError && result.list != null) {
					templates.addAll((List<ComTemplate>) result.list);
				}
			}
		});
		long me = MoaApplication.getInstance().getCurrentUserId();
		for (ComTemplate t : templates) {
			// Templates without groups or field data are skipped.
			if (t.groupIds == null || t.attachment == null || t.attachment.attachValue == null) {
				continue;
			}
			for (Long gid : t.groupIds) {
				// The first template, in list order, with any department containing the current
				// user wins. Its attachment bytes are parsed as a JSON array of ItemField.
				if (gid != null && isMember(me, gid)) {
					List<ItemField> fields = new Gson().fromJson(new String(t.attachment.attachValue),
							new TypeToken<ArrayList<ItemField>>() {
							}.getType());
					TemplateFieldHelper.prepareFields(fields);
					return fields;
				}
			}
		}
		return null;
	}

	private static boolean isMember(long contactSid, long groupSid) {
		try {
			return new GroupMemberDao().isRelated(contactSid, groupSid);
		} catch (SQLException e) {
			AppLogger.error(TAG, "department of " + contactSid + ": " + e);
			// A database error counts as not a member.
			return false;
		}
	}

	/**
	 * 把这些图片传到文件服务器（在工作线程调用，等到都传完）：各图片的 JSON（ImPictureOrFile），有一张没传成时为 null
	 */
	public static List<String> uploadPictures(List<String> paths) {
		List<String> pictures = new ArrayList<String>();
		// Pictures are handled one at a time. Each is hashed, sized and measured, and then the
		// thread waits on the latch until the upload callback answers.
		for (String path : paths) {
			final ImJsonParser.ImPictureOrFile pic = new ImJsonParser.ImPictureOrFile();
			pic.fileKey = new MOA_JNI().getFileHash(path);
			pic.size = new File(path).length();
			BitmapFactory.Options o = new BitmapFactory.Options();
			// inJustDecodeBounds reads only the width and height, without decoding pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, o);
			pic.width = o.outWidth;
			pic.height = o.outHeight;
			// The one-cell array lets the callback pass success back to this thread; the latch
			// wait makes the callback's write visible before it is read.
			final boolean[] done = new boolean[1];
			final CountDownLatch latch = new CountDownLatch(1);
			FileService.uploadFile(path, pic.fileKey, pic, null, new ResultCallback() {
				@Override
				public <T> void onResult(CallbackResult<T> result) {
					done[0] = !result.isError;
					latch.countDown();
				}
			});
			try {
				latch.await();
			} catch (InterruptedException e) {
				// An interrupt gives up on the whole batch with null, as a failed upload does, and
				// the list built so far is dropped.
				return null;
			}
			if (!done[0]) {
				return null;
			}
			pictures.add(pic.toString());
		}
		// An empty paths list gives an empty list, not null.
		return pictures;
	}

	/**
	 * 一期里已交（submitStatus 0）或未交的人，按部门（departIds）或按一组人（contactSids），
	 * 跳过 excludeSids，从 offset 起取 count 个：data 为 WrkReportStatResult
	 */
	public static void loadStatistics(final ResultCallback callback, int type, long startTime, int submitStatus,
									  List<Long> departIds, List<Long> excludeSids, List<Long> contactSids, long offset, long count) {
		final Req req = new Req();
		req.type = type;
		req.startTime = startTime;
		req.submitStatus = submitStatus;
		req.departIds = departIds;
		req.excludeSids = excludeSids;
		req.contactSids = contactSids;
		req.offset = offset;
		req.count = count;
		background(SUBMIT_STAT, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				WrkReportStatResult r = new WrkReportStatResult();
				r.totalCount = rsp.totalCount;
				// A missing stats list becomes empty. Each item's contactSid is resolved to a
				// Contact, or to a placeholder when it is not in the local roster.
				r.stats = rsp.stats == null ? new ArrayList<WrkReportStat>() : rsp.stats;
				for (WrkReportStat stat : r.stats) {
					if (stat.items != null) {
						for (WrkReportStat.WrkReportStatItem item : stat.items) {
							item.contact = contactOf(item.contactSid);
						}
					}
				}
				CallbackUtils.successCallback(cb, r);
			}
		});
	}

	/** 一期里各部门（或各组人）的已交、未交人数：list 为 WrkGroupStat */
	public static void queryPeriodStat(ResultCallback callback, int type, long startTime) {
		Req req = new Req();
		req.type = type;
		req.startTime = startTime;
		background(PERIOD_STAT, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				// Groups are looked up locally only for groupSid above 0, and contactList keeps
				// the order of contactSids.
				List<WrkGroupStat> list = rsp.groupStats == null ? new ArrayList<WrkGroupStat>() : rsp.groupStats;
				GroupService groups = new GroupService();
				for (WrkGroupStat s : list) {
					if (s.groupSid > 0) {
						s.group = groups.getGroup(s.groupSid);
					}
					if (s.contactSids != null) {
						s.contactList = new ArrayList<Contact>();
						for (Long sid : s.contactSids) {
							s.contactList.add(contactOf(sid));
						}
					}
				}
				listCallback(cb, list);
			}
		});
	}

	/**
	 * 抄送给我的报告按期汇总，每期一行，时间倒序；startDay 大于 0 时只取它之前的期（分页），最多
	 * pageCount 期。回调在主线程上：data 为 List&lt;ReportCountVo&gt;
	 */
	public static void queryReportCount(final int pageCount, final WrkReport.ReportType type, final long startDay,
										final ResultCallback callback) {
		Req req = new Req();
		// The type is sent as its ordinal, for example WEEKLY as 1.
		req.type = type.ordinal();
		// startDay goes out as endTime. groupByPeriod also drops periods starting at or after it,
		// so the page boundary is applied again locally.
		req.endTime = startDay;
		// Wraps the caller's callback so the result is delivered through the main handler.
		final ResultCallback onMain = new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				MoaApplication.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(result);
					}
				});
			}
		};
		background(CC_REPORTS, req, onMain, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				// The server's raw CcReport rows are grouped here into one ReportCountVo per
				// period.
				CallbackUtils.successCallback(cb, groupByPeriod(rsp.reports, type, startDay, pageCount));
			}
		});
	}

	/** 某人一段时间里提交报告的那些天：data 为 StaffReportStat */
	public static void getPersonalStat(ResultCallback callback, final long contactSid, int type, long startTime, long endTime) {
		Req req = new Req();
		req.contactSid = contactSid;
		req.type = type;
		req.startTime = startTime;
		req.endTime = endTime;
		background(PERSONAL_STAT, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				StaffReportStat s = new StaffReportStat();
				s.contactSid = contactSid;
				s.contact = contactOf(contactSid);
				// Submit times become distinct day starts, sorted from earliest to latest.
				s.submitDays = submitDays(rsp.submitTimes);
				CallbackUtils.successCallback(cb, s);
			}
		});
	}

	/**
	 * 按人统计一段时间里的提交天数，一页 count 人；departIds 为空时是全公司，loaded 是已显示的人
	 * （下一页从它们之后开始）：data 为 ReportStatResult
	 */
	public static void getStaffStats(ResultCallback callback, int type, long startTime, long endTime, long count,
									 List<Long> departIds, List<StaffReportStat> loaded) {
		Req req = new Req();
		req.type = type;
		req.startTime = startTime;
		req.endTime = endTime;
		req.count = count;
		req.departIds = departIds;
		// offset is the number of people already shown, so the next page starts after them; a null
		// loaded list means the first page.
		req.offset = (long) (loaded == null ? 0 : loaded.size());
		background(STAFF_STAT, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				ReportStatResult r = new ReportStatResult();
				r.staffCount = rsp.staffCount;
				r.reportCount = rsp.reportCount;
				r.staffStats = rsp.staffStats == null ? new ArrayList<StaffReportStat>() : rsp.staffStats;
				for (StaffReportStat s : r.staffStats) {
					s.contact = contactOf(s.contactSid);
					// The server's submitDays values are treated as times and normalised to
					// distinct, sorted day starts.
					s.submitDays = submitDays(s.submitDays);
				}
				CallbackUtils.successCallback(cb, r);
			}
		});
	}

	/** 各部门一段时间里提交报告的人数：list 为 DepartReportStat */
	public static void getDepartStats(ResultCallback callback, int type, long startTime, long endTime) {
		Req req = new Req();
		req.type = type;
		req.startTime = startTime;
		req.endTime = endTime;
		background(DEPART_STAT, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				List<DepartReportStat> list = rsp.departStats == null ? new ArrayList<DepartReportStat>() : rsp.departStats;
				GroupService groups = new GroupService();
				for (DepartReportStat d : list) {
					// Each department's group object comes from local group data.
					d.group = groups.getGroup(d.groupSid);
				}
				listCallback(cb, list);
			}
		});
	}

	/**
	 * 某人发给我的报告，按点评筛选（COMMENT_*），新的在前，从 offset 起取 count 份：list 为 WrkReportVo
	 */
	public static void queryReceived(ResultCallback callback, long senderSid, int commentFilter, long offset, long count) {
		Req req = new Req();
		req.contactSid = senderSid;
		req.commentFilter = commentFilter;
		req.offset = offset;
		req.count = count;
		background(RECEIVED, req, callback, listParser());
	}

	/** 一份报告：data 为 WrkReportVo */
	public static void getReport(ResultCallback callback, long serverId) {
		Req req = new Req();
		req.contactSid = serverId;
		background(GET, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				// A response without a report is passed back as an invalid response, not as a
				// success with null data.
				if (rsp.reportVo == null) {
					CallbackUtils.invalidResponseCallback(cb);
				} else {
					CallbackUtils.successCallback(cb, rsp.reportVo);
				}
			}
		});
	}

	/** 我写的报告，新的在前，从 offset 起取 count 份：list 为 WrkReportVo */
	public static void queryMyReports(ResultCallback callback, long offset, long count) {
		Req req = new Req();
		req.offset = offset;
		req.count = count;
		background(MINE, req, callback, listParser());
	}

	/**
	 * 某一期（type 类型、从 startTime 开始的那一天/周/月）抄送给我的报告；contactSid 大于 0 时只要
	 * 这个人的：list 为 WrkReportVo
	 */
	public static void queryPeriodReports(ResultCallback callback, int type, long startTime, long contactSid) {
		Req req = new Req();
		req.type = type;
		req.startTime = startTime;
		req.contactSid = contactSid;
		background(PERIOD_REPORTS, req, callback, listParser());
	}

	/**
	 * 内容含关键字的、我写的和抄送给我的报告，新的在前，从 offset 起取 count 份（在调用线程上）：
	 * data 为 SearchPage（items 为 WrkReportVo，不足 count 份时到底）
	 */
	public static void search(String keyword, final int count, long offset, ResultCallback callback) {
		Req req = new Req();
		req.keyword = keyword;
		req.offset = offset;
		req.count = (long) count;
		call(SEARCH, req, callback, new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				List<WrkReportVo> list = rsp.reportVos == null ? new ArrayList<WrkReportVo>() : rsp.reportVos;
				// Fewer than count results marks the last page. For example, count 20 with 12
				// results is marked final, while exactly 20 results is not, even if nothing more
				// exists.
				CallbackUtils.successCallback(cb, new SearchPage(list, list.size() < count));
			}
		});
	}

	private static Parser listParser() {
		return new Parser() {
			@Override
			public void parse(Rsp rsp, ResultCallback cb) {
				// A missing list becomes an empty one, so callers never get null from this parser.
				listCallback(cb, rsp.reportVos == null ? new ArrayList<WrkReportVo>() : rsp.reportVos);
			}
		};
	}

	/** 以成功回给 cb，list 为给出的列表 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void listCallback(ResultCallback cb, List list) {
		// The result carries only the list; its other fields keep their defaults.
		ResultCallback.CallbackResult r = new ResultCallback.CallbackResult();
		r.list = list;
		cb.onResult(r);
	}

	/**
	 * time 所在的那一期的开始（本地时区）：日报为当天 0 点，周报为周一 0 点，月报为 1 日 0 点。
	 */
	public static long periodStart(WrkReport.ReportType type, long time) {
		// DateUtils' calendar decides the time zone used for the boundaries.
		Calendar c = DateUtils.getCalendar();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (type == WrkReport.ReportType.WEEKLY) {
			// Days back to Monday. Calendar numbers Sunday 1 through Saturday 7, so Monday is 2.
			// For example, Sunday gives (1 - 2 + 7) % 7 = 6 days back, Wednesday gives (4 - 2 + 7)
			// % 7 = 2, and Monday gives 0.
			int back = (c.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
			c.add(Calendar.DAY_OF_MONTH, -back);
		} else if (type == WrkReport.ReportType.MONTHLY) {
			// Monthly keeps the midnight set above and moves to day 1; daily needs nothing beyond
			// the midnight.
			c.set(Calendar.DAY_OF_MONTH, 1);
		}
		return c.getTimeInMillis();
	}

	/**
	 * 报告按期归并：每期数提交的人（同一人只算一次），全部看过时为已读。只留 before（大于 0 时）
	 * 之前的期，时间倒序，最多 pageCount 期。
	 */
	public static List<ReportCountVo> groupByPeriod(List<CcReport> reports, WrkReport.ReportType type, long before,
													int pageCount) {
		// Both maps are keyed by period start: one holds the distinct sender ids per period, the
		// other whether every report in that period was read.
		Map<Long, Set<Long>> people = new LinkedHashMap<Long, Set<Long>>();
		Map<Long, Boolean> allRead = new LinkedHashMap<Long, Boolean>();
		TreeSet<Long> periods = new TreeSet<Long>();
		if (reports != null) {
			for (CcReport r : reports) {
				long p = periodStart(type, r.reportDate);
				// When before is above 0, a report whose period starts at or after it is dropped.
				if (before > 0 && p >= before) {
					continue;
				}
				periods.add(p);
				// A new period starts as read until an unread report marks it false.
				if (!people.containsKey(p)) {
					people.put(p, new HashSet<Long>());
					allRead.put(p, Boolean.TRUE);
				}
				// A set, so each sender counts once per period. For example, two daily reports on
				// the same day from sender 7, one unread, plus one read report from sender 9, give
				// that day peopleCount 2 and UNREAD.
				people.get(p).add(r.senderSid);
				if (!r.read) {
					allRead.put(p, Boolean.FALSE);
				}
			}
		}
		List<ReportCountVo> list = new ArrayList<ReportCountVo>();
		// Newest period first; a pageCount of 0 or less means no limit.
		for (Long p : periods.descendingSet()) {
			if (pageCount > 0 && list.size() >= pageCount) {
				break;
			}
			ReportCountVo vo = new ReportCountVo();
			vo.time = p;
			vo.peopleCount = people.get(p).size();
			vo.readStatus = allRead.get(p) ? ReportCountVo.ReadStatus.READ : ReportCountVo.ReadStatus.UNREAD;
			list.add(vo);
		}
		return list;
	}

	/** 提交时刻归到各自那天的 0 点，去重并从早到晚排好 */
	public static ArrayList<Long> submitDays(List<Long> times) {
		TreeSet<Long> days = new TreeSet<Long>();
		if (times != null) {
			for (Long t : times) {
				// Null and non-positive times are skipped.
				if (t != null && t > 0) {
					// Each time maps to its day start, and the TreeSet removes duplicates and
					// keeps them in ascending order.
					days.add(ReportDates.dayStartMillisOf(t));
				}
			}
		}
		return new ArrayList<Long>(days);
	}

	private static Contact contactOf(long sid) {
		// Never returns null: an unknown id gives a bare Contact holding only the server id.
		Contact c = ContactService.getContact(sid);
		if (c == null) {
			c = new Contact();
			c.serverId = sid;
		}
		return c;
	}

	private static void background(final int action, final Req req, final ResultCallback callback, final Parser parser) {
		// The request runs on a BackgroundTask, off the calling thread. The activities that use
		// these methods post results back to the UI thread themselves.
		new BackgroundTask() {
			@Override
			public void doWork() {
				call(action, req, callback, parser);
			}
		}.start();
	}

	private static void call(int action, Req req, ResultCallback callback, Parser parser) {
		// Every action goes through here with the same module and the Rsp class, and the parser
		// receives the decoded Rsp.
		JsonRequest.send(MODULE, action, req, Rsp.class, callback, parser);
	}
}
