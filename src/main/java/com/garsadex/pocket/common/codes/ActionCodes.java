package com.garsadex.pocket.common.codes;

/**
 * 协议动作码：高16位为模块号，低16位为模块内的子命令，见 {@link #build(int, int)}。
 * 模块：2 认证，4 IM，10 二维码，20 推送，25 公众号，41 日志，51 运营，55 跟进，66 云盘，67 日程，70 订阅。
 * 服务端（stubs/server）使用同一张表。
 */
public final class ActionCodes {

	private ActionCodes() {
	}

	/**
	 * 由模块号和子命令组成动作码
	 */
	public static int build(int module, int sub) {
		return (module << 16) | (sub & 0xFFFF);
	}

	/**
	 * 动作码所属的模块号
	 */
	public static int moduleOf(int action) {
		return action >>> 16;
	}

	// ---- 认证 (模块 2) ----
	public static final int LOGIN = (2 << 16) | 1;
	public static final int AUTH = (2 << 16) | 2;
	public static final int VERIFY_TICKET = (2 << 16) | 3;
	public static final int LOGOUT = (2 << 16) | 4;
	public static final int MODIFY_PASSWORD = (2 << 16) | 5;
	public static final int FORCE_MODIFY_PASSWORD = (2 << 16) | 6;
	public static final int FIND_PASSWORD_LOGIN = (2 << 16) | 7;
	public static final int FIND_PASSWORD_AUTO_LOGIN = (2 << 16) | 8;
	public static final int FIND_PASSWORD_CAPTCHA = (2 << 16) | 9;
	public static final int FIND_PASSWORD_RESEND = (2 << 16) | 10;
	public static final int FIND_PASSWORD_MODIFY = (2 << 16) | 11;
	public static final int FIND_PASSWORD_GET_PASSWD = (2 << 16) | 12;
	public static final int KICK_WEB = (2 << 16) | 13;
	/** 管理员修改公司名称（JSON） */
	public static final int COMPANY_MODIFY_NAME = (2 << 16) | 14;
	/** 管理员解散公司（JSON） */
	public static final int COMPANY_DISBAND = (2 << 16) | 15;
	/** 检查客户端新版本 */
	public static final int VERSION_UPDATE = (2 << 16) | 16;

	// ---- IM (模块 4) ----
	public static final int IM_POST_USER_MSG = (4 << 16) | 1;
	public static final int IM_POST_GROUP_MSG = (4 << 16) | 2;
	public static final int IM_SYNC_ALL_MSG = (4 << 16) | 3;
	public static final int IM_SYNC_GROUP_MSG = (4 << 16) | 4;
	public static final int IM_REPORT_SYNC = (4 << 16) | 5;
	public static final int IM_GROUP_MSG_NUM = (4 << 16) | 6;
	public static final int IM_SYNC_READ_STATUS = (4 << 16) | 7;
	public static final int IM_REPORT_READ_STATUS = (4 << 16) | 8;
	public static final int IM_MODIFY_SESSION = (4 << 16) | 9;
	public static final int IM_ROAM_USER_MSG = (4 << 16) | 10;
	public static final int IM_ROAM_GROUP_MSG = (4 << 16) | 11;
	/** 推送：单聊在线、同步、漫游消息 */
	public static final int USER_MSG = (4 << 16) | 101;
	public static final int USER_MSG_SYNC = (4 << 16) | 102;
	public static final int USER_MSG_ROAM = (4 << 16) | 103;
	/** 推送：群聊在线、同步、漫游消息 */
	public static final int GROUP_MSG = (4 << 16) | 104;
	public static final int GROUP_MSG_SYNC = (4 << 16) | 105;
	public static final int GROUP_MSG_ROAM = (4 << 16) | 106;
	/** 推送：已读状态 */
	public static final int READ_STATUS = (4 << 16) | 107;

	// ---- 二维码登录 (模块 10) ----
	public static final int TDC_LOGIN = (10 << 16) | 1;

	// ---- 公众号 (模块 25) ----
	public static final int PUBLIC_ACCOUNT_SEND_MSG = (25 << 16) | 1;

	// ---- 推送 (模块 20，包体为 JSON) ----
	/** 上报推送通道的 token（百度、小米、华为） */
	public static final int PUSH_REGISTER = (20 << 16) | 1;
	public static final int PUSH_BIND = (20 << 16) | 2;
	public static final int PUSH_BIND_DEVICE = (20 << 16) | 3;
	public static final int PUSH_BIND_ACCOUNT = (20 << 16) | 4;
	public static final int PUSH_REGISTER_AND_BIND = (20 << 16) | 5;
	public static final int PUSH_GET_PARAMS = (20 << 16) | 6;
	public static final int PUSH_SET_RECEIVE_TIME = (20 << 16) | 7;
	/** 清除本账号在服务端的推送登记（解绑、注销） */
	public static final int PUSH_CLEAR_PARAMS = (20 << 16) | 8;
	/** 单个会话（联系人或群组）是否推送新消息 */
	public static final int PUSH_SET_SESSION = (20 << 16) | 9;
	/** 服务端经长连接推来的推送消息（PushMessageJsonEntity 的 JSON，如审批任务） */
	public static final int PUSH_MESSAGE = (20 << 16) | 10;

	// ---- 客户、商机、跟进记录的统计 ----
	public static final int CUSTOMER_GET_NUMBERS = (30 << 16) | 1;
	public static final int ACTIVE_CUSTOMER_NUMBERS = (30 << 16) | 2;
	public static final int DAY_NUMBERS = (30 << 16) | 3;
	public static final int SALES_OPP_GET_NUMBERS = (31 << 16) | 1;
	public static final int COM_RECORD_GET_TREND = (32 << 16) | 1;
	/** 统计订阅号: 阅读状态、新增客户/跟进/商机列表、按人和按部门统计 */
	public static final int CDA_READ_STATUS = (30 << 16) | 4;
	public static final int CDA_NEW_CUSTOMERS = (30 << 16) | 5;
	public static final int CDA_NEW_SALES_OPPS = (30 << 16) | 6;
	public static final int CDA_NEW_COM_RECORDS = (30 << 16) | 7;
	public static final int CDA_NEW_COM_RECORDS_PERSONAL = (30 << 16) | 8;
	public static final int CDA_PERSON_STATISTICS = (30 << 16) | 9;
	public static final int CDA_GROUP_STATISTICS = (30 << 16) | 10;
	/** 新建或修改的客户告知服务端 (PB_CdaCustomer, 新客户不带编号), 统计按服务端的客户计算; 应答 PB_CdaListRsp 的 customers 带回存下的客户 */
	public static final int CUSTOMER_SAVE = (30 << 16) | 11;
	/** 按名称搜索服务端的客户 (PB_CdaListReq, 应答 PB_CdaListRsp 的 customers) */
	public static final int CUSTOMER_SEARCH = (30 << 16) | 12;
	/** 企业的客户标签 (JSON): 读取, 整份保存 */
	public static final int CUSTOMER_LABELS_GET = (30 << 16) | 13;
	public static final int CUSTOMER_LABELS_SAVE = (30 << 16) | 14;
	/** 企业短信群发的账户 (JSON): 购买状态与余额, 扣除一次群发, 群发记录 */
	public static final int CUSTOMER_SMS_ACCOUNT = (30 << 16) | 15;
	public static final int CUSTOMER_SMS_SEND = (30 << 16) | 16;
	public static final int CUSTOMER_SMS_RECORDS = (30 << 16) | 17;
	/** 企业已删除的客户或销售机会 (PB_CdaListReq 的 kind, 应答 PB_CdaListRsp); 恢复其中一个 (start 为编号, range 的 pids 为跟进人) */
	public static final int CUSTOMER_DELETED = (30 << 16) | 18;
	public static final int CUSTOMER_RESTORE = (30 << 16) | 19;
	/** 新建或修改的销售机会告知服务端 (PB_CdaSalesOpp, 新机会不带编号); 应答 PB_CdaListRsp 的 opps 带回存下的机会 */
	public static final int SALES_OPP_SAVE = (30 << 16) | 20;
	/** 服务端的销售机会 (PB_CdaListReq 的 module 0 我跟进的, 1 range 的 pids (空为全体) 跟进而我不跟进的; 应答 PB_CdaListRsp 的 opps) */
	public static final int SALES_OPP_LIST = (30 << 16) | 21;
	/** 客户的跟进人 (JSON): 加上 added、去掉 dropped, 应答存下的 followIds */
	public static final int CUSTOMER_FOLLOWERS = (30 << 16) | 22;
	/** 企业的客户字段设置 (JSON): 读取, 整份保存 (新属性由服务端编号) */
	public static final int CUSTOMER_ATTRS_GET = (30 << 16) | 24;
	public static final int CUSTOMER_ATTRS_SAVE = (30 << 16) | 25;
	/** 客户的编辑历史 (JSON): 读取一个客户的全部, 记入一次编辑 (操作人与时间由服务端填) */
	public static final int CUSTOMER_HISTORY_GET = (30 << 16) | 26;
	public static final int CUSTOMER_HISTORY_ADD = (30 << 16) | 27;
	/** 企业的销售阶段 (PB_CdaListReq, 应答 PB_CdaListRsp 的 stages): 读取, 整份保存 (请求的 stages) */
	public static final int SALES_STAGES_GET = (30 << 16) | 28;
	public static final int SALES_STAGES_SAVE = (30 << 16) | 29;
	/** 合并请求: 一个包里带多个子请求, 服务端逐个应答 (模块 28) */
	public static final int AGENT_REQUEST = (28 << 16) | 1;

	// ---- 本地查询与本地失败重发的标识 ----
	public static final int CUSTOMER_LOCAL_QUERY = (30 << 16) | 100;
	public static final int MESSAGE_SEARCH_GO = (30 << 16) | 101;
	public static final int TASK_FINISH = (35 << 16) | 1;
	public static final int TASK_DELETE = (35 << 16) | 2;
	public static final int MOMENT_DELETE = (60 << 16) | 1;

	// ---- 运营 (模块 51) ----
	public static final int OPRT_MAN_UPLOAD_PHOTO = (51 << 16) | 1;
	public static final int OPRT_MAN_FLUSH_STATES = (51 << 16) | 2;
	public static final int RECOMMEND_GET = (51 << 16) | 3;
	public static final int OPRT_MAN_WEBPAGE_USE = (51 << 16) | 4;
	public static final int OPRT_MAN_CHANNEL_RELATE = (51 << 16) | 5;
	public static final int OPRT_MAN_GET_PUBLIC_MSG = (51 << 16) | 6;
	/** 按广告位取广告（JSON） */
	public static final int ADVERT_QUERY = (51 << 16) | 7;

	// ---- 跟进 (模块 55) ----
	public static final int GET_FOLLOWUPS_OF_OTHERS = (55 << 16) | 1;
	/** 新建或修改自己的跟进记录 (PB_CusTalk, 新记录不带ID), 删除自己的跟进记录 */
	public static final int FOLLOWUP_SAVE = (55 << 16) | 2;
	public static final int FOLLOWUP_DELETE = (55 << 16) | 3;
	/** 外勤 (JSON, LegWorkService.Req/Rsp): 新建或修改自己的外勤, 按人统计可查看的外勤, 列出可查看的外勤, 一个客户的跟进记录与外勤 */
	public static final int LEGWORK_SAVE = (55 << 16) | 4;
	public static final int LEGWORK_STATISTICS = (55 << 16) | 5;
	public static final int LEGWORK_LIST = (55 << 16) | 6;
	public static final int FOLLOWUPS_OF_CUSTOMER = (55 << 16) | 7;
	/** 企业的外勤设置 (JSON, LegWorkService.Req/Rsp): 定位方式与客户回访提醒的读取, 管理员的保存 */
	public static final int LEGWORK_SETTING = (55 << 16) | 8;
	public static final int LEGWORK_SETTING_SAVE = (55 << 16) | 9;
	/** 删除自己的外勤, 给外勤加同行人员 (JSON, LegWorkService.Req/Rsp) */
	public static final int LEGWORK_DELETE = (55 << 16) | 10;
	public static final int LEGWORK_ADD_MEMBERS = (55 << 16) | 11;

	// ---- 云盘 (模块 66) ----
	public static final int CLOUD_GET_LIST = (66 << 16) | 1;
	public static final int CLOUD_CREATE = (66 << 16) | 2;
	public static final int CLOUD_MODIFY = (66 << 16) | 3;
	public static final int CLOUD_DELETE = (66 << 16) | 4;
	public static final int CLOUD_GET_FILE_NEW_HASH = (66 << 16) | 5;
	public static final int CLOUD_SEARCH = (66 << 16) | 6;

	// ---- 日程 (模块 67) ----
	public static final int SD_CREATE = (67 << 16) | 1;
	public static final int SD_MODIFY = (67 << 16) | 2;
	public static final int SD_DELETE = (67 << 16) | 3;
	public static final int SD_RELATE_COUNT = (67 << 16) | 4;
	public static final int SD_RELATE_SYNC = (67 << 16) | 5;
	public static final int SD_GET_LIST = (67 << 16) | 6;
	public static final int SD_GET = (67 << 16) | 7;
	public static final int SD_QUIT = (67 << 16) | 8;
	public static final int SD_SEARCH = (67 << 16) | 9;

	// ---- 订阅 (模块 70) ----
	public static final int SUB_GET_RECORD_LIST = (70 << 16) | 1;
	public static final int SUB_SET_RECORD = (70 << 16) | 2;
	public static final int SUB_GET_RECORDS = (70 << 16) | 3;
}
