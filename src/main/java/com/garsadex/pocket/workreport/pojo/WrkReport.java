/*
 * Work report mapped by ORMLite to the local table and also sent as the body of a submit request.
 * pictures is not a database field, so it travels only in the request.
 */
package com.garsadex.pocket.workreport.pojo;

import com.garsadex.pocket.common.pojo.BaseModel;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * 工作报告（本地表 t_wrk_report）：日报、周报或月报，reportDate 为所报那一天/周/月的开始时间。
 * 提交前 serverId 为 0，sendStatus 记着发送的结果。
 */
@DatabaseTable(tableName = "t_wrk_report")
public class WrkReport extends BaseModel {

	/** 报告类型；序号随请求发送（DAILY 0，WEEKLY 1，MONTHLY 2） */
	public enum ReportType {
		/**
		 * ORMLite stores enum fields by name by default, so renaming a constant breaks stored
		 * rows; reordering changes the ordinals that requests send.
		 */
		DAILY, WEEKLY, MONTHLY
	}

	@DatabaseField(columnName = "server_id", index = true)
	public long serverId;

	/**
	 * New reports start as not deleted.
	 */
	@DatabaseField(columnName = "is_delete")
	public IsDelete isDelete = IsDelete.NO;

	@DatabaseField(columnName = "report_type")
	public ReportType reportType = ReportType.DAILY;

	@DatabaseField(columnName = "report_date")
	public long reportDate;

	@DatabaseField(columnName = "content")
	public String content;

	/** 表单各项的值（JSON） */
	@DatabaseField(columnName = "form_json")
	public String formJson;

	/**
	 * New reports start as SENDING. submit sets SUCCESS, and any other value keeps the row in
	 * WrkReportDbHelper.queryUnsent.
	 */
	@DatabaseField(columnName = "send_status")
	public SendStatus sendStatus = SendStatus.SENDING;

	/**
	 * Taken from the server's answer when a submit succeeds.
	 */
	@DatabaseField(columnName = "version")
	public int version;

	/** 附的图片（各图片的 JSON），只随请求发送 */
	public List<String> pictures;
}
