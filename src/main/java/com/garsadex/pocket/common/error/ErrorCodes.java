/*
 * Integer error codes, as constants grouped by area. Client transport codes start at -1001 and
 * client parsing codes at -1101. Server result codes run from -102 to -166 in blocks that start
 * near each multiple of ten. Within a block the numbers are mostly consecutive, and every constant
 * has a different value.
 */
package com.garsadex.pocket.common.error;

/**
 * 错误码。负数为服务端在应答 result 中返回的错误（-101 起，与 CallbackUtils 的本地错误码分开），
 * -1000 以下为客户端本地（传输、解析）错误。
 * 服务端（stubs/server）使用同一张表。
 */
public final class ErrorCodes {

	/**
	 * Private constructor, because the class only holds constants.
	 */
	private ErrorCodes() {
	}

	// ---- 传输层（NetworkSender 的返回值） ----
	/** 未连接到服务器，且连接失败 */
	public static final int NOT_CONNECTED = -1001;
	/** 等待应答超时 */
	public static final int TIMEOUT = -1002;
	/** 连接在等待应答时断开 */
	public static final int CONNECTION_LOST = -1003;
	/** 服务端不认识的动作码 */
	public static final int UNKNOWN_ACTION = -1004;
	/** 需要先登录认证 */
	public static final int NOT_LOGGED_IN = -1005;
	/** 服务端处理请求时出错 */
	public static final int SERVER_ERROR = -1006;

	// ---- 客户端解析 ----
	public static final int PARSE_FAILED = -1101;
	/**
	 * The parsing block runs without gaps from -1101 to -1110, below the transport block and well
	 * under -1000.
	 */
	public static final int STREAM_READ_ERROR = -1102;
	public static final int JSON_PARSE_ERROR = -1103;
	public static final int DB_ERROR = -1104;
	public static final int DB_OPERATION_FAILED = -1105;
	public static final int CHOOSE_NOT_COMPLETED = -1106;
	public static final int DOMAIN_SETTING_NOT_FOUND = -1107;
	public static final int AUDIO_FILE_UNAVAILABLE = -1108;
	public static final int CLOUD_UNAVAILABLE = -1109;
	/** 服务端版本过旧（1.0.x），客户端不支持 */
	public static final int UNSUPPORTED_SERVER_VERSION = -1110;

	// ---- 登录认证 ----
	/** 需要更换接入IP，应答 ips 为新的地址 */
	public static final int SWITCH_IP = -102;
	/** 需要更换接入IP，应答 ips 为需转换的地址 */
	public static final int SWITCH_IP_CONVERTED = -103;
	/** 登录失败，应答带有升级信息 */
	public static final int LOGIN_ERROR_WITH_INFO = -104;
	/** 客户端签名校验失败 */
	public static final int SIGNATURE_ERROR = -105;
	/** 认证重定向到新的IP */
	public static final int IP_REDIRECT = -106;
	/** 认证重定向到新的域名 */
	public static final int DOMAIN_REDIRECT = -107;
	/** 客户端版本过低 */
	public static final int VERSION_TOO_LOW = -108;
	/** 帐号或密码错误 */
	public static final int PASSWORD_ERROR = -110;
	/** 票据无效或已过期 */
	public static final int TICKET_INVALID = -111;
	/** 验证码错误 */
	public static final int CAPTCHA_ERROR = -112;
	/** 找回密码：非致命提示，按成功处理 */
	public static final int FIND_PASSWORD_NON_FATAL = -113;
	/** 二维码无效或已过期 */
	public static final int TDC_INVALID = -114;

	// ---- 通用业务 ----
	public static final int NO_PERMISSION = -120;
	/**
	 * General business codes run from -120 to -131 with no gaps, which leaves -132 to -139 unused
	 * before the next block.
	 */
	public static final int PERMISSION_DENIED = -121;
	public static final int NO_PRIVILEGE = -122;
	public static final int DELETED = -123;
	public static final int DATA_DELETED = -124;
	public static final int ALREADY_DELETED = -125;
	public static final int RECORD_DELETED = -126;
	public static final int ITEM_NOT_FOUND = -127;
	public static final int NAME_REPEATED = -128;
	public static final int ERROR_NO_RELOAD = -129;
	public static final int ERROR_NO_RELOAD_OTHER = -130;
	public static final int CLOSE_AFTER_MODIFY_ERROR = -131;

	// ---- 通讯录与帐号 ----
	public static final int CONTACT_NOT_EXIST = -140;
	/**
	 * Contact and account codes run from -140 to -143.
	 */
	public static final int ACTIVATION_ALREADY_NOTIFIED = -141;
	public static final int CELLPHONE_USED = -142;
	public static final int CELLPHONE_USED_NOT_ACTIVATED = -143;

	// ---- 文件与云盘 ----
	public static final int FILE_DELETED = -150;
	/**
	 * File and cloud codes run from -150 to -157.
	 */
	public static final int FILE_NOT_FOUND = -151;
	public static final int FILE_IN_BLACK_LIST = -152;
	public static final int DIR_DELETED = -153;
	public static final int CLOUD_NOT_EXIST = -154;
	public static final int CLOUD_DELETED = -155;
	public static final int CLOUD_NO_PERMISSION = -156;
	public static final int CLOUD_NAME_EXISTS = -157;

	// ---- 各业务模块 ----
	public static final int CUSTOMER_DELETED = -160;
	/**
	 * Module codes run from -160 to -166.
	 */
	public static final int TASK_NOT_EXIST = -161;
	public static final int TASK_DELETED = -162;
	public static final int MOMENT_DELETED = -163;
	public static final int SCHEDULE_INVALID = -164;
	public static final int WORK_ATTENDANCE_DELETED = -165;
	public static final int WORKATTENDANCE_DEPT_SELECTED = -166;
}
