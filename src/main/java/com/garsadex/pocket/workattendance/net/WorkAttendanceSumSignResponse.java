/*
 * One sign, or one missed sign, of a person. toSign builds it from a server record, and it is
 * passed between screens as a Parcel. Nullable enums and the nullable boundType are written as
 * their ordinal or as -1, and are read back with -1 meaning null. A missed sign carries a nested
 * unSign record, written recursively after a presence flag. Records sort by scheduled time,
 * falling back to the actual sign time when no schedule is set.
 */
package com.garsadex.pocket.workattendance.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.protobuf.PB_Attachment;
import com.garsadex.pocket.protobuf.PB_WaMode;
import com.garsadex.pocket.protobuf.PB_WaSignRangeType;
import com.garsadex.pocket.protobuf.PB_WaSignTimeType;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.workattendance.model.OutsideType;
import com.garsadex.pocket.workattendance.pojo.WaPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次签到（或一次该签未签）的记录
 */
public class WorkAttendanceSumSignResponse implements Parcelable, Comparable<WorkAttendanceSumSignResponse> {

	/** 签到记录 id；-1 表示未签到 */
	public long serverId;
	/** 签到单号，分页时用 */
	public long orderId;
	public long pid;
	public Contact contact;
	/** 实际签到时间 */
	public long signTime;
	/** 应签到时间 */
	public long stdTime;
	/** 0 上班、1 下班 */
	public int workType;
	/** 当天第几个考勤时段 */
	public int signIndex;
	/** 0 上午、1 下午 */
	public int halfDay;
	public PB_WaSignTimeType timeType;
	public PB_WaSignRangeType rangeType;
	/** PB_WaSignBoundType 的序号 */
	public Integer boundType;
	public PB_WaMode mode;
	/** 加卡标记：-1 不是加卡，1 加卡 */
	public int extraFlag = -1;
	/** 考勤规则的上下班时间 */
	public long workTime;
	public String address;
	public double latitude;
	public double longitude;
	public String originalAddress;
	/** 考勤规则地点类型 */
	public int locType;
	public OutsideType outsideType;
	public String reason;
	public List<PB_Attachment> attachments;
	/** 附件（图片）的 JSON */
	public List<String> pictureJsons;
	public ArrayList<String> pictureHashes;
	public long positionId;
	public String stdLocation;
	public ArrayList<WaPosition> positions;
	/** 未签到的那一次（上班或下班） */
	public WorkAttendanceSumSignResponse unSign;

	public WorkAttendanceSumSignResponse() {
	}

	protected WorkAttendanceSumSignResponse(Parcel in) {
		serverId = in.readLong();
		orderId = in.readLong();
		pid = in.readLong();
		contact = in.readParcelable(Contact.class.getClassLoader());
		signTime = in.readLong();
		stdTime = in.readLong();
		workType = in.readInt();
		signIndex = in.readInt();
		halfDay = in.readInt();
		// Each nullable enum is read as an int, and any negative value means null. The ordinal
		// maps back through values(), so reordering the enum constants changes what an older
		// Parcel decodes to.
		int t = in.readInt();
		timeType = t < 0 ? null : PB_WaSignTimeType.values()[t];
		int r = in.readInt();
		rangeType = r < 0 ? null : PB_WaSignRangeType.values()[r];
		int b = in.readInt();
		// boundType keeps the raw ordinal as an Integer rather than as an enum.
		boundType = b < 0 ? null : Integer.valueOf(b);
		int m = in.readInt();
		mode = m < 0 ? null : PB_WaMode.values()[m];
		extraFlag = in.readInt();
		workTime = in.readLong();
		address = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		originalAddress = in.readString();
		locType = in.readInt();
		int o = in.readInt();
		outsideType = o < 0 ? null : OutsideType.values()[o];
		reason = in.readString();
		// createStringArrayList returns a new list, or null if null was written.
		pictureJsons = in.createStringArrayList();
		pictureHashes = in.createStringArrayList();
		positionId = in.readLong();
		stdLocation = in.readString();
		positions = in.createTypedArrayList(WaPosition.CREATOR);
		// A flag of 1 means a nested record follows. The same constructor reads it, so nesting can
		// go to any depth as long as writing and reading agree.
		if (in.readInt() == 1) {
			unSign = new WorkAttendanceSumSignResponse(in);
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(serverId);
		dest.writeLong(orderId);
		dest.writeLong(pid);
		dest.writeParcelable(contact, flags);
		dest.writeLong(signTime);
		dest.writeLong(stdTime);
		dest.writeInt(workType);
		dest.writeInt(signIndex);
		dest.writeInt(halfDay);
		// Writes -1 for a null enum; the Parcel constructor depends on this sentinel.
		dest.writeInt(timeType == null ? -1 : timeType.ordinal());
		dest.writeInt(rangeType == null ? -1 : rangeType.ordinal());
		dest.writeInt(boundType == null ? -1 : boundType.intValue());
		dest.writeInt(mode == null ? -1 : mode.ordinal());
		dest.writeInt(extraFlag);
		dest.writeLong(workTime);
		dest.writeString(address);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(originalAddress);
		dest.writeInt(locType);
		dest.writeInt(outsideType == null ? -1 : outsideType.ordinal());
		dest.writeString(reason);
		dest.writeStringList(pictureJsons);
		dest.writeStringList(pictureHashes);
		dest.writeLong(positionId);
		dest.writeString(stdLocation);
		dest.writeTypedList(positions);
		// The presence flag goes first, then the nested record itself; 0 means no unSign follows.
		dest.writeInt(unSign == null ? 0 : 1);
		if (unSign != null) {
			unSign.writeToParcel(dest, flags);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * 按应签到时间，再按实际签到时间排序
	 */
	@Override
	public int compareTo(WorkAttendanceSumSignResponse other) {
		// A zero stdTime falls back to signTime, so a record with no schedule sorts by when it was
		// signed. Example: stdTime 0 with signTime 900 sorts before stdTime 1000.
		long a = stdTime != 0 ? stdTime : signTime;
		long b = other.stdTime != 0 ? other.stdTime : other.signTime;
		if (a != b) {
			return a < b ? -1 : 1;
		}
		// Ties on the sort key are broken by the actual sign time.
		return signTime < other.signTime ? -1 : (signTime == other.signTime ? 0 : 1);
	}

	public static final Creator<WorkAttendanceSumSignResponse> CREATOR = new Creator<WorkAttendanceSumSignResponse>() {
		@Override
		public WorkAttendanceSumSignResponse createFromParcel(Parcel in) {
			return new WorkAttendanceSumSignResponse(in);
		}

		@Override
		public WorkAttendanceSumSignResponse[] newArray(int size) {
			return new WorkAttendanceSumSignResponse[size];
		}
	};
}
