package com.garsadex.pocket.common.business.template;

import com.garsadex.pocket.common.pojo.Attachment;

import java.util.List;

/**
 * 自定义表单模板（如工作汇报的模板）：字段列表以 JSON 存在 attachment 中，适用于 groupIds 中的部门。
 */
public class ComTemplate {
	/** 服务器上的模板 id */
	public long serverId;
	/** 所属模块，1 为工作汇报 */
	public int module;
	/** 模板类型（工作汇报时为 ReportType 的序号） */
	public int type;
	/** 适用的部门 */
	public List<Long> groupIds;
	/** 字段列表（attachType 10001，attachValue 为字段的 JSON 数组） */
	public Attachment attachment;
}
