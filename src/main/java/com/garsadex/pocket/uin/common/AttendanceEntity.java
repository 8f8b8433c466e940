package com.garsadex.pocket.uin.common;

import com.garsadex.pocket.workattendance.net.WorkAttendanceGroupStatueResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the department chooser needs in attendance mode (ChooserType.TYPE_CHOOSE_WORKATTENDANCE):
 * the template being edited (0 for none) and, once loaded, which departments are already bound.
 */
public class AttendanceEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public long templateServerId;

	/** 选部门时逐个比对，没有加载时为空表 */
	private List<WorkAttendanceGroupStatueResponse> statusList = new ArrayList<WorkAttendanceGroupStatueResponse>();

	public List<WorkAttendanceGroupStatueResponse> getStatusList() {
		return statusList;
	}

	public void setStatusList(List<WorkAttendanceGroupStatueResponse> statusList) {
		this.statusList = statusList;
	}
}
