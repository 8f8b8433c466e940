package com.garsadex.pocket.common.vo;

/**
 * 对一组人员的操作类型。
 */
public class ContactOperationOptions {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_ADD = 1;
	public static final int TYPE_MODIFY = 2;
	public static final int TYPE_DEL = 3;
}
