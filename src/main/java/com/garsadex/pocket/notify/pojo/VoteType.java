package com.garsadex.pocket.notify.pojo;

/**
 * 投票类型: 单选、多选
 */
public enum VoteType {
	SINGLE, MULTIPLE
}
