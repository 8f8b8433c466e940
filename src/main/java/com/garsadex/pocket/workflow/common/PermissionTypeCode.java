/*
 * Maps legwork permission enum values to integer codes 1 through 6; null and unlisted constants
 * yield 0.
 */
package com.garsadex.pocket.workflow.common;

import com.garsadex.pocket.legwork.pojo.LegWorkPermission;

public class PermissionTypeCode {

	/**
	 * @param type 权限类型枚举
	 * @return 注意 0 代表非法权限码
	 */
	public static int toPermissionCode(LegWorkPermission.PermissionType type) {
		int code = 0;
		// The switch is skipped for null, because switching on a null enum throws
		// NullPointerException.
		if(type != null) {
			switch (type) {
			case PERMISSION_LEG_WRK:
				code = 5;
				break;
			case PERMISSION_WRK_REPORT:
				code = 3;
				break;
			case PERMISSION_NOTIFY:
				code = 1;
				break;
			case PERMISSION_CUSTOMER:
				code = 2;
				break;	
			case PERMISSION_SALES_CHANGE:
				code = 4;
				break;
			case PERMISSION_CLOUD_DISK:
				code = 6;
				break;
			default:
				break;
			}
		}
		return code;
	}
}
