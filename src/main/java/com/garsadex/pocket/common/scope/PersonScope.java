/*
 * Scope of a person operation, with the single value PART.
 */
package com.garsadex.pocket.common.scope;

/**
 * 人员操作的作用范围：PART 为只对选中的人。
 */
public enum PersonScope {
	PART
}
