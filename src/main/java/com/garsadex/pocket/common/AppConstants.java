/*
 * Holds app-wide constants and a few switches. The code package and the resource package differ,
 * and the resources class comes from PACKAGE_NAME. The switches are non-final statics, so whatever
 * reads them sees any change made at runtime.
 */
package com.garsadex.pocket.common;

/**
 * 应用级常量。
 */
public class AppConstants {

	/** 日志标签，也是本应用广播 action 的前缀 */
	public static final String TAG = "com.garsadex.pocket";

	/** 代码所在的包 */
	public static final String BASE_PACKAGE = "com.garsadex.pocket";

	/** 应用包名（资源所在的包） */
	public static final String PACKAGE_NAME = "com.garsadex.natgas";

	/** 邀请链接里标明来源的参数 */
	public static final String INVITE_PARAM = "invite";

	/** 分享出去的页面 */
	public static final String SHARE_TARGET_URL = "https://www.example.com/";

	/** 微信、QQ 开放平台的应用 ID（本构建没有申请，为空） */
	public static final String WX_APP_ID = "";
	public static final String QQ_APP_ID = "";

	/** 是否展示广告位 */
	public static boolean advertEnabled = true;

	/** 各分享渠道是否可用 */
	public static boolean momentsShareEnabled = true;
	public static boolean qqShareEnabled = true;
	public static boolean qzoneShareEnabled = true;
	public static boolean wechatShareEnabled = true;
	public static boolean weiboShareEnabled = true;
}
