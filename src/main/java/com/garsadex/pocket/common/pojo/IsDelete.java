package com.garsadex.pocket.common.pojo;

/**
 * 是否已删除（按序号存库：NO 为 0，YES 为 1）。
 */
public enum IsDelete {
	NO, YES
}
