/*
 * Maps attachment typeinfo tags to IMContentType values and turns message JSON into Gson entities
 * or short list summaries. Tag lookups use the static TAGS table, which is filled once when the
 * class loads. toContentType asks ContentTypeHelper first and uses the table only when that
 * returns UNKNOW. Every parse helper goes through json or fromJson, so null, empty or malformed
 * input gives null instead of an exception. The summary builders then fall back to a bracketed
 * label, a resource string or the raw text. The nested classes are plain shapes whose field names
 * are the JSON keys Gson reads.
 */
package com.garsadex.pocket.IM.activity;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.refact.msgtype.ContentTypeHelper;
import com.garsadex.pocket.IM.pojo.IMChatContent;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天内容的JSON格式：附件的typeinfo标签与内容类型的对应，以及各类卡片消息的JSON实体
 */
public class ImJsonParser {

	/** 附件typeinfo标签 → 内容类型 */
	private static final Map<String, IMContentType> TAGS = new HashMap<String, IMContentType>();

	static {
		// Each key is the exact, case-sensitive typeinfo tag. A tag not added here makes
		// parseContentType return null, so a new message type needs its own entry.
		TAGS.put("text", IMContentType.TXT);
		TAGS.put("picture", IMContentType.PICTURE);
		TAGS.put("voice", IMContentType.VOICE);
		TAGS.put("media", IMContentType.VIDEO);
		TAGS.put("location", IMContentType.LOCATION);
		TAGS.put("link", IMContentType.CT_USER_LINK);
		TAGS.put("card", IMContentType.CT_USER_CARD);
		TAGS.put("signin", IMContentType.CT_USER_SIGN);
		TAGS.put("notice", IMContentType.CT_USER_NOTICE);
		TAGS.put("workAttendance", IMContentType.CT_WORKATTENDANCE);
		TAGS.put("note", IMContentType.NOTE);
		TAGS.put("notify", IMContentType.NOTIFY_REPLY);
		TAGS.put("process", IMContentType.PROCESS);
		TAGS.put("appAccess", IMContentType.THIRD_APP_AUDIT);
		TAGS.put("tips", IMContentType.TIPS);
		TAGS.put("customer", IMContentType.CUSTOMER);
		TAGS.put("legWork", IMContentType.LEGWRK);
		TAGS.put("guideList", IMContentType.GUIDELIST);
		TAGS.put("workReport", IMContentType.WRKREPORT);
		TAGS.put("commonReply", IMContentType.COMMON_REPLY);
		TAGS.put("statistics", IMContentType.STATISTICS);
		TAGS.put("cloudDisk", IMContentType.CLOUD_DISK);
		TAGS.put("scheduleRemind", IMContentType.SCHEDULE);
		TAGS.put("communication", IMContentType.COM_RECORD);
		TAGS.put("customerAnalysis", IMContentType.CA);
		TAGS.put("receipt", IMContentType.RECEIPT);
		TAGS.put("file", IMContentType.FILE);
		TAGS.put("birthbless", IMContentType.BIRTHDAY_BLESS);
		TAGS.put("reimburse", IMContentType.REIMBURSE);
		TAGS.put("group", IMContentType.GROUP);
		TAGS.put("photoInput", IMContentType.PHOTOINPUT);
		TAGS.put("cusFollow", IMContentType.CUSFOLLOW);
		TAGS.put("delete", IMContentType.DELETE);
		TAGS.put("bb", IMContentType.CT_BB);
		TAGS.put("happyBirthday", IMContentType.HAPPY_BIRTHDAY);
		TAGS.put("dayBless", IMContentType.DAY_BLESS);
		TAGS.put("dayReminder", IMContentType.DAY_REMINDER);
		TAGS.put("monthReminder", IMContentType.MONTH_REMINDER);
		TAGS.put("buyPro", IMContentType.BUY_PRO);
		TAGS.put("task", IMContentType.TASK);
		TAGS.put("salesAdd", IMContentType.SALES_ADD);
		TAGS.put("salesRemind", IMContentType.SALES_REMIND);
		TAGS.put("phone", IMContentType.PHONE);
	}

	/**
	 * 附件typeinfo标签对应的内容类型，不认识的标签返回null
	 */
	public static IMContentType parseContentType(String tag) {
		// A null tag returns null straight away; the table has no null key either, so both paths
		// give the same answer.
		if (tag == null) {
			return null;
		}
		return TAGS.get(tag);
	}

	/**
	 * 没有专门解析的附件(统计、汇报、客户分析等卡片)的内容类型：报销、日程提醒按ContentTypeHelper，其余按标签表，不认识的返回null
	 */
	public static IMContentType toContentType(String tag) {
		// ContentTypeHelper decides first, and only its UNKNOW result falls through to the TAGS
		// table, so a tag known to both takes ContentTypeHelper's type. A tag neither knows ends
		// as null, not UNKNOW.
		IMContentType type = ContentTypeHelper.parseContentType(tag);
		return type == IMContentType.UNKNOW ? parseContentType(tag) : type;
	}

	/**
	 * Parses text as a JSON object. Null text or any parse failure, such as plain text or a JSON
	 * array, yields null, so callers test for null instead of catching.
	 */
	private static JSONObject json(String text) {
		try {
			return text == null ? null : new JSONObject(text);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Empty or null text returns null before Gson runs, and any Gson failure is also turned into
	 * null. That means every parse, parseJson and convert method in the nested classes can return
	 * null and callers must check. A new Gson is built on each call.
	 */
	private static <T> T fromJson(String text, Class<T> cls) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		try {
			return new Gson().fromJson(text, cls);
		} catch (Exception e) {
			return null;
		}
	}

	/** JSON中第一个非空的字段值 */
	private static String field(String text, String... names) {
		JSONObject o = json(text);
		if (o == null) {
			return null;
		}
		// Names are tried in the given order and empty values are skipped:
		// {"title":"","content":"Hi"} with ("title","content") gives "Hi". Null means the text was
		// not a JSON object or no name had a non-empty value.
		for (String n : names) {
			String v = o.optString(n, null);
			if (!TextUtils.isEmpty(v)) {
				return v;
			}
		}
		return null;
	}

	/**
	 * Builds a list summary as the bracketed resource text plus the title, or else the content,
	 * from the message JSON. For resource text X and {"title":"Hi"} the result is "[X]Hi"; with
	 * null content or no usable field it is only "[X]".
	 */
	private static String label(Resources res, int id, IMChatContent content) {
		String title = field(content != null ? content.text : null, "title", "content");
		String label = "[" + res.getString(id) + "]";
		return TextUtils.isEmpty(title) ? label : label + title;
	}

	public static String parseDayBless(Resources res, IMChatContent content) {
		return label(res, R.string.im_day_bless, content);
	}

	public static String parseDayReminder(Resources res, IMChatContent content) {
		return label(res, R.string.im_day_reminder, content);
	}

	public static String parseMonthReminder(Resources res, IMChatContent content) {
		return label(res, R.string.im_month_reminder, content);
	}

	public static String parseBirthdayBless(Resources res, IMChatContent content) {
		return label(res, R.string.im_birthday_bless, content);
	}

	/**
	 * Unlike label, shows the title alone with no bracket prefix. When the JSON gives neither
	 * title nor content it uses the store_professional_im_title string.
	 */
	public static String parseBuyPro(Resources res, IMChatContent content) {
		String title = field(content != null ? content.text : null, "title", "content");
		return TextUtils.isEmpty(title) ? res.getString(R.string.store_professional_im_title) : title;
	}

	/** 商机新增消息的摘要 */
	public static String parseSalesAdd(IMChatContent content) {
		// Prefers content over title, the reverse of label, and falls back to the raw text when it
		// is not JSON or both fields are empty. content must not be null, since content.text is
		// read directly.
		String v = field(content.text, "content", "title");
		return v != null ? v : content.text;
	}

	/** 商机提醒消息的摘要 */
	public static String parseSalesRemind(IMChatContent content) {
		// Same lookup as parseSalesAdd: content first, then title, then the raw text.
		String v = field(content.text, "content", "title");
		return v != null ? v : content.text;
	}

	/**
	 * Null when text is empty or is not valid schedule JSON.
	 */
	public static ImSchedule parseSchedule(String text) {
		return fromJson(text, ImSchedule.class);
	}

	/**
	 * 图片或文件附件
	 */
	public static class ImPictureOrFile implements Parcelable {
		/**
		 * Gson fills these by field name from the attachment JSON, and toString writes them back
		 * under the same names, so renaming a field changes the stored format.
		 */
		public String fileKey;
		public long size;
		public int width;
		public int height;
		public int flag;
		public String watermark;
		public String property;

		public ImPictureOrFile() {
		}

		/**
		 * Reads fields in exactly the order writeToParcel writes them. A new field must be added
		 * to both methods at the same position, or every later value is read from the wrong slot.
		 */
		protected ImPictureOrFile(Parcel in) {
			fileKey = in.readString();
			size = in.readLong();
			width = in.readInt();
			height = in.readInt();
			flag = in.readInt();
			watermark = in.readString();
			property = in.readString();
		}

		public static ImPictureOrFile parse(String json) {
			return fromJson(json, ImPictureOrFile.class);
		}

		public String getFileKey() {
			return fileKey;
		}

		public void setFileKey(String fileKey) {
			this.fileKey = fileKey;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public void setProperty(String property) {
			this.property = property;
		}

		/** JSON形式，用作附件的值 */
		@Override
		public String toString() {
			// Serialises all seven fields with Gson, so parse(toString()) gives back the same
			// values. A caller using toString for display gets JSON, not readable text.
			return new Gson().toJson(this);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(fileKey);
			dest.writeLong(size);
			dest.writeInt(width);
			dest.writeInt(height);
			dest.writeInt(flag);
			dest.writeString(watermark);
			dest.writeString(property);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<ImPictureOrFile> CREATOR = new Parcelable.Creator<ImPictureOrFile>() {
			@Override
			public ImPictureOrFile createFromParcel(Parcel in) {
				return new ImPictureOrFile(in);
			}

			@Override
			public ImPictureOrFile[] newArray(int size) {
				return new ImPictureOrFile[size];
			}
		};
	}

	/** 文本 */
	public static class ImText {
		private String text;

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	/** 语音或视频附件，语音数据以Base64放在buffer中 */
	public static class ImVoiceOrMedia {
		/**
		 * fileKey and size are public while buffer and length are private, but Gson reads all four
		 * alike by reflection, keyed by these names.
		 */
		public String fileKey;
		public long size;
		private String buffer;
		private int length;

		public static ImVoiceOrMedia parse(String json) {
			return fromJson(json, ImVoiceOrMedia.class);
		}

		public String getFileKey() {
			return fileKey;
		}

		public void setFileKey(String fileKey) {
			this.fileKey = fileKey;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public String getBuffer() {
			return buffer;
		}

		public void setBuffer(String buffer) {
			this.buffer = buffer;
		}

		public int getLength() {
			return length;
		}

		public void setLength(int length) {
			this.length = length;
		}
	}

	/** 位置 */
	public static class ImLocation {
		/**
		 * Coordinates stay as strings exactly as they appear in the JSON; no numeric parsing
		 * happens here.
		 */
		private String longitude;
		private String latitude;
		private String address;

		public String getLongitude() {
			return longitude;
		}

		public void setLongitude(String longitude) {
			this.longitude = longitude;
		}

		public String getLatitude() {
			return latitude;
		}

		public void setLatitude(String latitude) {
			this.latitude = latitude;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}
	}

	/** 文件附件的哈希与文件名 */
	public static class FileHashEntity {
		public String fileKey;
		public String name;
		public long size;

		public String getFileKey() {
			return fileKey;
		}
	}

	/** 云盘文件分享 */
	public static class ImCloud {
		public long cloudDiskSid;
		public String content;
		public String file;
	}

	/** 统计报表分享 */
	public static class ImStatistics {
		/**
		 * Has no parse method of its own. Gson fills whichever keys the JSON carries and leaves
		 * the rest at 0, false or null.
		 */
		public String type;
		public String content;
		public long date;
		public long personSid;
		public List<Long> personSids;
		public String personsName;
		public long departmentSid;
		public String departmentName;
		public long waSid;
		public boolean isSubmitted;
	}

	/** 外勤记录分享 */
	public static class ImLegWrk {
		public long legWorkSid;
		public String content;
	}

	/** 客户名片 */
	public static class ImCustomer {
		public long customerSid;
		public String customerName;
		public String contactName;
	}

	/** 客户分析 */
	public static class ImCusAna {
		public String timeType;
	}

	/** 引导列表 */
	public static class ImGuide {
		public String title;

		public static ImGuide parse(String json) {
			return fromJson(json, ImGuide.class);
		}
	}

	/** 委派单 */
	public static class ImProcessEntity {
		/**
		 * Gson parses the nested jpersonalTrans object into a WorkflowEntity in the same pass, so
		 * that JSON object must match the WorkflowEntity fields.
		 */
		public WorkflowEntity jpersonalTrans;
		public boolean reimburseUpdate;

		public static ImProcessEntity parseJson(String json) {
			return fromJson(json, ImProcessEntity.class);
		}

		public WorkflowEntity getJpersonalTrans() {
			return jpersonalTrans;
		}
	}

	/** 回执 */
	public static class ImReceipt {
		public String content;

		/**
		 * Like the parse and parseJson methods of the other entities, returns null for empty or
		 * malformed JSON.
		 */
		public static ImReceipt convert(String json) {
			return fromJson(json, ImReceipt.class);
		}
	}

	/** 报销 */
	public static class ImReimburse {
		public String describe;

		public static ImReimburse convert(String json) {
			return fromJson(json, ImReimburse.class);
		}
	}

	/** 日程提醒 */
	public static class ImSchedule {
		public String content;
	}

	/** 后台通知 */
	public static class ImTips {
		private String title;

		public static ImTips parseJson(String json) {
			return fromJson(json, ImTips.class);
		}

		public String getTitle() {
			return title;
		}
	}

	/** 第三方应用审核 */
	public static class ThirdAppAudit {
		public String content;

		public static ThirdAppAudit parse(String json) {
			return fromJson(json, ThirdAppAudit.class);
		}
	}

	/** 群系统消息 */
	public static class ImGroup {
		/**
		 * There are no setters, so type, infos and gname are only filled by Gson from JSON keys of
		 * the same names.
		 */
		private int type;
		private List<ImContactVO> infos;
		public String gname;

		public int getType() {
			return type;
		}

		public List<ImContactVO> getInfos() {
			return infos;
		}
	}

	/** 群系统消息中的成员 */
	public static class ImContactVO {
		private long pid;
		private String name;

		public long getPid() {
			return pid;
		}

		public String getName() {
			return name;
		}
	}
}
