/*
 * The four possible results of comparing a synced record with its local copy.
 */
package com.garsadex.pocket.common.vo;

/**
 * 一条同步数据相对本地的变化。
 */
public enum ChangeType {
	NOCHANGE, ADD, UPDATE, DELETE
}
