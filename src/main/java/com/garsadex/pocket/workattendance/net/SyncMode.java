/*
 * syncItems sends the ordinal of this value, so the order of the constants matters.
 */
package com.garsadex.pocket.workattendance.net;

/**
 * 同步考勤规则的用途：查看（普通成员）或管理（管理员）
 */
public enum SyncMode {
	SYNC_LOOK,
	SYNC_MANAGER
}
