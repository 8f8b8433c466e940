package com.garsadex.pocket.mine.activity;

/**
 * 消息免打扰时段（个人配置 ConfigureModule.PUSH_TIME 的 JSON 内容）
 */
public class ConfigurePushTimeJson {
	public int startHour;
	public int startMin;
	public int endHour;
	public int endMin;
}
