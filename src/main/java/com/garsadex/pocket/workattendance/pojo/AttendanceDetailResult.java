/*
 * Filled by loadRecordDetail; boundType stays null when the server sends no bound type.
 */
package com.garsadex.pocket.workattendance.pojo;

import com.garsadex.pocket.protobuf.PB_Attachment;

import java.util.List;

/**
 * 一次签到的详情：附件与绑定手机状态
 */
public class AttendanceDetailResult {
	public List<PB_Attachment> attachments;
	/** PB_WaSignBoundType 的序号 */
	public Integer boundType;
}
