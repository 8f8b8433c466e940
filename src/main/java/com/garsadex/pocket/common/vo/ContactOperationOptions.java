package com.garsadex.pocket.common.vo;

/**
 * 对一组人员的操作类型（序号即协议中的取值：0 无，1 增加，2 修改，3 删除）。
 */
public enum ContactOperationOptions {
	TYPE_NONE,
	TYPE_ADD,
	TYPE_MODIFY,
	TYPE_DEL
}
