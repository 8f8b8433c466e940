package com.garsadex.pocket.roster.activity;

/**
 * 通信录刷新消息
 */
public class RefreshMessage {
	// sync data
	public enum RefreshType {
		UPDATE_TIME, // 更新时间
		ENTITY_DATA, // 实体数据
		PERSON_NUMBER; // 人数
	}

	public RefreshType type;
	/**
	 * The snapshot data that goes with the refresh type.
	 */
	public RosterSnapshot payload;
	public long timestamp; // 时间戳
}
