/*
 * An ORMLite table row holding one day's scheduled and actual start and end signs. saveDayRecord
 * builds it from a day's server data, and resultStatus sets its status. markReasonGiven later
 * moves a late day from awaiting a reason to reason-given.
 */
package com.garsadex.pocket.workattendance.pojo;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 本地保存的一天的考勤记录（上班签到与下班签退一对）。
 */
@DatabaseTable(tableName = "twice_attend")
public class TwiceAttendItem {

	/**
	 * 一天考勤的结果状态
	 */
	public enum AttendResultStatue {
		/** 还未签到 */
		WA_NOT_SIGN,
		/** 签到正常 */
		WA_SIGN_SUCCESS,
		/** 签到异常（迟到、早退、外勤），已填原因 */
		WA_SIGN_EXCEPTION,
		/** 自动签到迟到，还未填原因 */
		WA_AUTO_SIGN_EXCEPTION_NO_REASON,
		/** 当天无需考勤或记录作废 */
		WA_INVALID
	}

	/**
	 * These constants let queries name the same columns as the annotations.
	 */
	public static final String FIELD_SERVER_ID = "server_id";
	public static final String FIELD_DAY = "day";

	@DatabaseField(generatedId = true)
	public int id;

	/** 考勤组（考勤规则）的服务器 id */
	@DatabaseField(columnName = FIELD_SERVER_ID, index = true)
	public long serverId;

	/** 这一天 0 点的毫秒数 */
	@DatabaseField(columnName = FIELD_DAY, index = true)
	public long day;

	/** 应上班时间（毫秒） */
	@DatabaseField
	public long signInTime;

	/** 应下班时间（毫秒） */
	@DatabaseField
	public long signOutTime;

	/** 实际签到时间，0 为未签到 */
	@DatabaseField
	public long inTime;

	/** 实际签退时间，0 为未签退 */
	@DatabaseField
	public long outTime;

	/** 签到单号 */
	@DatabaseField
	public long orderId;

	/** 当天是否需要签到 */
	@DatabaseField
	public boolean needSignIn = true;

	/**
	 * Stored as the enum name, so renaming a constant breaks reading existing rows, while
	 * reordering constants does not.
	 */
	@DatabaseField(dataType = DataType.ENUM_STRING)
	public AttendResultStatue status = AttendResultStatue.WA_NOT_SIGN;
}
