package com.garsadex.pocket.search.category;

/**
 * Each constant names one searchable module, as its trailing comment says.
 */
public enum SearchCategory {
	ROSTER,		/*通讯录*/
	
	IM,		/*聊天内容*/
	
	NOTIFY,		/*公告*/
	
	WORKFLOW,		/*审批*/
	
	CUSTOMER,		/*客户*/
	
	TASK,		/*任务*/
	
	CLOUD,		/*企业云盘*/
	
	SCHEDULE, /*日程 */
	
	WORK_REPORT, /*工作报告 */
	
	LEGWORK,  /*外勤 */
	
	EXPENSE, /*费用报销*/
	
	SALES_OPP, /** 销售机会 */
	
	;

}
