/*
 * Lists the kinds of store product, each paired with the type name the server uses for it. The
 * code string is the only data a constant carries, and nothing here maps a name back to a
 * constant.
 */
package com.garsadex.pocket.store.entity;

/**
 * 商店产品的种类；code 为服务端的产品类型名（与 ConfigureModuleMapper 的模块名一致）
 */
public enum ProductType {
	/**
	 * UNKNOWN carries an empty code, so it has no server-side name.
	 */
	UNKNOWN(""),
	LEG_WORK_EXPORT("legworkExport"),
	STARTUP_SREEN("startupSreen"),
	MASS_TEXT("massText"),
	GLOBALSEARCH("globalSearch"),
	WORK_REPORT_EXPORT("workReportExport"),
	CUSTOMER_DAILY_REPORT("customerDailyReport"),
	NEARBY_CUSTOMER("nearbyCustomer"),
	CUSTOMER_FOLLOWUP_TIME("customerFollowupTime"),
	WORK_REPORT_AGGREGATION("workReportMerge"),
	CUSTOMER_PHOTO_AND_ATTACHMENT("customerPhotoAndAttachment"),
	WRKATT_BIND_PHONE("attendanceBinding"),
	WORKFLOW_SIGN_APPROVE("signatureForApproval"),
	EXPENSES_EXPORT("reimburseExport"),
	STORE_CUSTOMER_MAP("showCustomerOnMap"),
	STORE_LEGWORK_MAP("showLegworkOnMap"),
	WEB_APP("webApp"),
	NOTIFY_REMIND("unreadNotifyRepeatRemind"),
	MISSION_EXPORT("taskExport"),
	WORK_REPORT_REMIND("workReportRemind"),
	IM_RECORD_ROAM("imRecordRoam"),
	HAPPY_BIRTHDAY("happyBirthday"),
	FILE_SIZE_UNlIMIT("fileSizeUnlimit"),
	PHOTO_TIME_MARK("photoTimeMark"),
	VIP_SERVICE("vipService");

	public final String code;

	ProductType(String code) {
		this.code = code;
	}
}
