/*
 * Converts schedules between the protobuf PB_SdInfo form and the Schedule entity, and builds
 * version summaries. toSchedule copies each non-null boxed field so that absent ones keep the
 * Schedule defaults, and derives valid from whether a next schedule time is present; toSdInfo goes
 * the other way and gives null when attachments are null. toSummaries turns schedules into
 * ScheduleIdVo entries and toVsInfoList turns those into PB_SdVsInfo; the list methods return null
 * for null input.
 */
package com.garsadex.pocket.schedule.proto;

import com.garsadex.pocket.common.service.AttachmentConverter;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_SdInfo;
import com.garsadex.pocket.protobuf.PB_SdVsInfo;
import com.garsadex.pocket.schedule.pojo.Schedule;
import com.garsadex.pocket.schedule.pojo.ScheduleIdVo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 日程数据转换
 */
public class ScheduleTransform {
	public interface TransformListener {
		void onTransformed(Object transformed);
	}

	public static Schedule toSchedule(PB_SdInfo src) {
		return toSchedule(src, null);
	}

	public static List<PB_SdVsInfo> toVsInfoList(Iterable<ScheduleIdVo> iterable) {
		if (iterable == null) {
			return null;
		} else {
			List<PB_SdVsInfo> results = new ArrayList<PB_SdVsInfo>();
			for (ScheduleIdVo scheduleIdVo : iterable) {
				PB_SdVsInfo vsInfo = new PB_SdVsInfo();
				vsInfo.sid = scheduleIdVo.key;
				vsInfo.version = scheduleIdVo.value;
				vsInfo.schedule_time = scheduleIdVo.extraId;
				// The nullable flag maps true to 1, false to 0 and null to null, so entries added
				// for ids not found locally carry no valid value.
				if (scheduleIdVo.extraFlag != null) {
					vsInfo.valid = scheduleIdVo.extraFlag ? 1 : 0;
				} else {
					vsInfo.valid = null;
				}
				results.add(vsInfo);
			}
			return results;
		}
	}

	public static List<Schedule> toScheduleList(List<PB_SdInfo> srcList, TransformListener transformListener) {
		if (srcList == null) {
			return null;
		} else {
			List<Schedule> schedules = new ArrayList<Schedule>();
			for (PB_SdInfo sdInfo : srcList) {
				// A null element in the source becomes a null Schedule in the result, since
				// toSchedule returns null for it.
				schedules.add(toSchedule(sdInfo, transformListener));
			}
			return schedules;
		}
	}

	/**
	 * 把schdule原型转换成schedule实体
	 */
	public static Schedule toSchedule(PB_SdInfo src, TransformListener transformListener) {
		if (src == null) {
			return null;
		}
		Schedule result = new Schedule();
		result.attachments = AttachmentConverter.toAttachments(src.contents);
		if (src.sid != null) {
			result.serverId = src.sid;
		}
		if (src.begin_time != null) {
			result.beginTime = src.begin_time;
		}
		if (src.end_time != null) {
			result.endTime = src.end_time;
		}
		if (src.awoke_time != null) {
			result.remindTime = src.awoke_time;
		}
		if (src.repeat_type != null) {
			result.repeatType = src.repeat_type;
		}
		if (src.repeat_frequency != null) {
			result.repeatFrequency = src.repeat_frequency;
		}
		if (src.repeat_end_time != null) {
			result.repeatEndTime = src.repeat_end_time;
		}
		if (src.last_awoke_time != null) {
			result.lastAwokeTime = src.last_awoke_time;
		}
		// The id lists are assigned as they are, with no null check or copy.
		result.contactIds = src.awoke_pids;
		if (src.relate_id != null) {
			result.relateServerId = src.relate_id;
		}
		if (src.relate_module != null) {
			result.relateModule = src.relate_module;
		}
		if (src.version != null) {
			result.version = src.version;
		}
		if (src.create_time != null) {
			result.createdTime = src.create_time;
		}
		// A missing creator becomes the empty string; 42 becomes "42".
		result.createdBy = src.create_pid == null ? "" : "" + src.create_pid;

		result.groupIds = src.awoke_gids;

		if (src.last_schedule_time != null) {
			result.lastScheduleTime = src.last_schedule_time.longValue();
		}

		// valid is true exactly when the server sent a next schedule time; otherwise
		// nextScheduleTime is reset to 0.
		if (src.next_schedule_time != null) {
			result.nextScheduleTime = src.next_schedule_time.longValue();
			result.valid = true;
		} else {
			result.nextScheduleTime = 0;
			result.valid = false;
		}

		result.repeatDays = src.repeat_days;

		if (src.status != null) {
			result.quitStatus = src.status;
		}

		// The listener sees the fully populated schedule before it is returned.
		if (transformListener != null) {
			transformListener.onTransformed(result);
		}
		return result;
	}

	/**
	 * 把schedule实体转换成schedule原型
	 */
	public static PB_SdInfo toSdInfo(Schedule schedule) {
		if (schedule != null) {
			PB_SdInfo info = new PB_SdInfo();

			// Attachments are required; without them the conversion is logged and yields null
			// instead of a partial message.
			if (schedule.attachments == null) {
				AppLogger.log("ScheduleEntityTransform", "schedule.attachments is empty");
				return null;
			}

			info.sid = schedule.serverId;
			info.contents = AttachmentConverter.toContents(schedule.attachments);
			info.begin_time = schedule.beginTime;
			info.end_time = schedule.endTime;
			info.awoke_time = schedule.remindTime;
			info.repeat_type = schedule.repeatType;
			info.repeat_frequency = schedule.repeatFrequency;
			info.repeat_days = schedule.repeatDays;
			info.repeat_end_time = schedule.repeatEndTime;
			// last_awoke_time is always sent as 0, whatever the schedule holds.
			info.last_awoke_time = 0l;
			info.awoke_pids = schedule.contactIds;
			info.awoke_gids = schedule.groupIds;
			// relate_id is sent only for a positive id and status only when nonzero; otherwise
			// those fields stay unset.
			if (schedule.relateServerId > 0) {
				info.relate_id = schedule.relateServerId;
			}
			info.relate_module = schedule.relateModule;

			if (schedule.quitStatus != 0) {
				info.status = schedule.quitStatus;
			}
			return info;
		}
		return null;
	}

	public static List<ScheduleIdVo> toSummaries(List<Schedule> schedules) {
		return toSummaries(schedules, null);
	}

	public static List<ScheduleIdVo> toSummaries(List<Schedule> schedules, List<Long> excluded) {
		if (schedules != null) {
			List<Long> queryIds = null;
			if (excluded != null && !excluded.isEmpty()) {
				// Copies the excluded ids so that removing the found ones below leaves the
				// caller's list intact.
				queryIds = new LinkedList<Long>(excluded);
			}
			ArrayList<ScheduleIdVo> summaries = new ArrayList<ScheduleIdVo>();
			for (Schedule s : schedules) {
				if (s != null) {
					if (queryIds != null) {
						queryIds.remove(s.serverId);
					}
					// The time field holds nextScheduleTime for a valid schedule and
					// lastScheduleTime otherwise, e.g. a valid schedule with a next time of 500
					// gives 500.
					summaries.add(new ScheduleIdVo(s.serverId, s.version, s.valid ? s.nextScheduleTime : s.lastScheduleTime, s.valid));
				}

			}
			// 未在本地找到的id补一条空版本记录
			if (queryIds != null && !queryIds.isEmpty()) {
				for (Long id : queryIds) {
					// Version 0 with a null time and a null flag marks an id that was asked for
					// but not present in schedules.
					summaries.add(new ScheduleIdVo(id, 0, null, null));
				}
			}
			return summaries;
		}
		return null;
	}
}
