/*
 * Sets each group's groupStatue for the attendance chooser from the app-level chosen groups and
 * the server statuses in the holder's AttendanceEntity. markGroup applies a fixed precedence:
 * chosen in this session, then parent or ancestor of a chosen group, then marked by other
 * attendance on the server. refreshGroupState clears this session's marks first, so a group that
 * was deselected can fall back to a lower mark.
 */
package com.garsadex.pocket.roster.activity.chooser;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.protobuf.PB_WaGroupStatus;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.workattendance.net.WorkAttendanceGroupStatueResponse;

import java.util.List;

/**
 * 考勤选部门(ChooserType.TYPE_CHOOSE_WORKATTENDANCE)时各部门的标记:
 * 本次选中(WA_SELF_MARK)、有下级部门被选中(WA_SUB_GROUP_MARK)、已属其他考勤(WA_OTHER_MARK)、未标记(WA_UN_MARK)
 */
public class WorkAttendanceHelper {

	/**
	 * 该部门是否在本次已选的部门中
	 */
	public static boolean isGroupChosen(long groupServerId) {
		for (Group g : MoaApplication.getInstance().getChosenGroups()) {
			if (g.getServerId() == groupServerId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 去掉部门上本次选择留下的标记(其他考勤的标记保留)
	 */
	public static void clearGroupMarks(Group group, ChooserParamHolder holder) {
		if (group.groupStatue != PB_WaGroupStatus.WA_OTHER_MARK) {
			group.groupStatue = PB_WaGroupStatus.WA_UN_MARK;
		}
	}

	/**
	 * 按已选部门和服务端的考勤状态标记部门
	 */
	public static void markGroup(Group group, ChooserParamHolder holder) {
		if (isGroupChosen(group.getServerId())) {
			group.groupStatue = PB_WaGroupStatus.WA_SELF_MARK;
			return;
		}
		for (Group chosen : MoaApplication.getInstance().getChosenGroups()) {
			// A group counts as having a chosen subgroup when it is the direct parent (pid) of a
			// chosen group or is listed among that group's ancestors: choosing a group whose pid
			// is 10 marks group 10.
			if (chosen.pid == group.getServerId() || chosen.parentServerids.contains(group.getServerId())) {
				group.groupStatue = PB_WaGroupStatus.WA_SUB_GROUP_MARK;
				return;
			}
		}
		PB_WaGroupStatus serverStatus = serverStatusOf(group.getServerId(), holder);
		if (serverStatus == PB_WaGroupStatus.WA_OTHER_MARK) {
			group.groupStatue = PB_WaGroupStatus.WA_OTHER_MARK;
		} else if (group.groupStatue == null) {
			group.groupStatue = PB_WaGroupStatus.WA_UN_MARK;
		}
	}

	/**
	 * 部门被选中或取消后刷新它自己的标记
	 */
	public static void refreshGroupState(Group group, ChooserParamHolder holder) {
		clearGroupMarks(group, holder);
		markGroup(group, holder);
	}

	private static PB_WaGroupStatus serverStatusOf(long groupServerId, ChooserParamHolder holder) {
		// A missing holder, entity or matching entry gives null, which markGroup treats as not
		// marked by other attendance.
		if (holder == null || holder.getAttendanceEntity() == null) {
			return null;
		}
		List<WorkAttendanceGroupStatueResponse> statusList = holder.getAttendanceEntity().getStatusList();
		if (statusList != null) {
			for (WorkAttendanceGroupStatueResponse response : statusList) {
				if (response.groupId == groupServerId) {
					return response.status;
				}
			}
		}
		return null;
	}
}
