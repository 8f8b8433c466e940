/*
 * Moves a report's display data between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor handle the same fields in the same order, and a Parcel has no field names, so
 * a field added to one must be added at the same position in the other. CREATOR rebuilds instances
 * through that constructor.
 */
package com.garsadex.pocket.workreport.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.garsadex.pocket.workflow.custom.item.ItemField;
import com.garsadex.pocket.workreport.pojo.WrkReport;

import java.util.ArrayList;
import java.util.List;

/**
 * 一份工作报告的显示数据：表单各项，以及附在表单后的两组附加内容。
 */
public class WrkReportVo implements Parcelable {

	public int id;
	public long serverId;
	public WrkReport.ReportType reportType;
	public long reportDate;
	public String content;
	/** 写报告的人 */
	public long senderSid;
	/** 看过这份报告的人 */
	public List<Long> readerSids;
	public List<ItemField> formFields;
	/** 附的图片（各图片的 JSON） */
	public List<String> firstExtraList;
	public List<String> secondExtraList;

	public WrkReportVo() {
	}

	protected WrkReportVo(Parcel in) {
		id = in.readInt();
		serverId = in.readLong();
		int t = in.readInt();
		// The writer stores -1 for a null type, so any negative value reads back as null; other
		// values are ordinals, so reordering the enum changes how parcels written before the
		// change decode.
		reportType = t < 0 ? null : WrkReport.ReportType.values()[t];
		reportDate = in.readLong();
		content = in.readString();
		senderSid = in.readLong();
		// Reads back the ArrayList written below, or null when no reader list was set.
		readerSids = (List<Long>) in.readSerializable();
		formFields = in.createTypedArrayList(ItemField.CREATOR);
		firstExtraList = in.createStringArrayList();
		secondExtraList = in.createStringArrayList();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeLong(serverId);
		dest.writeInt(reportType == null ? -1 : reportType.ordinal());
		dest.writeLong(reportDate);
		dest.writeString(content);
		dest.writeLong(senderSid);
		// Copies into an ArrayList, which is Serializable, because the field's runtime List type
		// may not be.
		dest.writeSerializable(readerSids == null ? null : new ArrayList<Long>(readerSids));
		dest.writeTypedList(formFields);
		// Null extra lists are written as empty, so after unparceling they come back as empty
		// lists, not null.
		dest.writeStringList(firstExtraList == null ? new ArrayList<String>() : firstExtraList);
		dest.writeStringList(secondExtraList == null ? new ArrayList<String>() : secondExtraList);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<WrkReportVo> CREATOR = new Creator<WrkReportVo>() {
		@Override
		public WrkReportVo createFromParcel(Parcel in) {
			return new WrkReportVo(in);
		}

		@Override
		public WrkReportVo[] newArray(int size) {
			return new WrkReportVo[size];
		}
	};
}
