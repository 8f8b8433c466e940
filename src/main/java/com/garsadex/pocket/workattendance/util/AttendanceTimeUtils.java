package com.garsadex.pocket.workattendance.util;

import com.garsadex.pocket.protobuf.PB_WaOutType;
import com.garsadex.pocket.workattendance.model.OutsideType;

/**
 * 考勤的时间与类型换算
 */
public class AttendanceTimeUtils {

	/**
	 * OutsideType 的名字（intent 中的 out_side）转回类型；空或不认识时为 null
	 */
	public static OutsideType parseOutsideType(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		try {
			return OutsideType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static PB_WaOutType toWaOutType(OutsideType type) {
		switch (type) {
			case FIELD_PERSONNEL:
				return PB_WaOutType.WA_OUT_FIELD_PERSONNEL;
			case BUSINESS_TRAVEL:
				return PB_WaOutType.WA_OUT_BUSINESS_TRAVEL;
			default:
				return PB_WaOutType.WA_OUT_OTHER;
		}
	}
}
