package com.garsadex.pocket.workattendance.model;

/**
 * 外勤签到的类型，顺序与数组 out_side 的条目一致
 */
public enum OutsideType {
	/** 外勤人员 */
	FIELD_PERSONNEL,
	/** 出差 */
	BUSINESS_TRAVEL,
	/** 其他 */
	OTHER
}
