/*
 * Refreshes the local schedule list for one module from a server reply and returns view objects
 * for display. It removes the listed deleted server ids, converts valid and expired schedule infos
 * through listeners that set the valid flag, and saves them. It then reads the valid list, only
 * when withLocal is set, and a page of invalid schedules from the database. Both lists are
 * converted into a ScheduleListResult that is passed to nextCallback. A failed read of either list
 * sends an SQL error through CallbackUtils and ends the call.
 */
package com.garsadex.pocket.schedule.callback;

import android.util.Log;

import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.DefaultCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.protobuf.PB_SdGetListRsp;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.schedule.dao.ScheduleDaoImpl;
import com.garsadex.pocket.schedule.pojo.Schedule;
import com.garsadex.pocket.schedule.proto.ScheduleTransform;
import com.garsadex.pocket.schedule.proto.ScheduleTransform.TransformListener;
import com.garsadex.pocket.schedule.vo.ScheduleListResult;
import com.garsadex.pocket.schedule.vo.ScheduleVo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取日程列表
 */
public class ScheduleGetListCallback extends DefaultCallback {
	/**
	 * All fields are fixed here. startTime and limit page the invalid-schedule query, ids is
	 * handed to that same query, and withLocal decides whether valid schedules are read back from
	 * the database.
	 */
	public ScheduleGetListCallback(int relateModule,List<Long> ids,ResultCallback nextCallback,boolean withLocal,long startTime,int limit,long endTime) {
		this.relateModule =relateModule;
		this.ids=ids;
		this.nextCallback=nextCallback;
		this.withLocal=withLocal;
		this.startTime=startTime;
		this.limit=limit;
		this.endTime=endTime;
	}

	private  ResultCallback nextCallback;
	private  List<Long> ids;
	private int relateModule;
	private boolean withLocal;
	private  long startTime;
	private  int limit;
	private long endTime;

	@Override
	public <T> void onResult(CallbackResult<T> result) {
		if(result.isError) {
			nextCallback.onResult(result);
		}else {
			PB_SdGetListRsp rsp = (PB_SdGetListRsp) result.data;
			// 删除本地过期的日程
			if (rsp.delete_sids != null && rsp.delete_sids.size() > 0) {
				try {
					ScheduleDaoImpl.INSTANCE.deleteByServerIds(rsp.delete_sids);
				} catch (SQLException e) {
					AppLogger.log("ScheduleGetListCallback", Log.getStackTraceString(e));
				}
			}
			// 还有效的日程及未删除的日程信息
			List<Schedule> schedules = null;
			if (rsp.valid_sd_infos != null && rsp.valid_sd_infos.size() > 0) {
				if (schedules == null) {
					schedules = new ArrayList<Schedule>();
				}
				// The listener runs for each converted schedule before it is saved. It marks the
				// schedule valid and, for relateModule 2, sets quitStatus to 2.
				TransformListener listener = new TransformListener() {
					@Override
					public void onTransformed(Object result) {
						if (result != null) {
							((Schedule) result).valid = true;
							if (relateModule == 2) {
								((Schedule) result).quitStatus = 2;
							}
						}
					}
				};
				schedules.addAll(ScheduleTransform.toScheduleList(rsp.valid_sd_infos, listener));
			}
			// 已经过期的日程信息
			if (rsp.invalid_sd_infos != null && rsp.invalid_sd_infos.size() > 0) {
				if (schedules == null) {
					schedules = new ArrayList<Schedule>();
				}
				// This listener does the same for expired infos but marks each schedule invalid.
				TransformListener listener = new TransformListener() {
					@Override
					public void onTransformed(Object result) {
						if (result != null) {
							((Schedule) result).valid = false;
							if (relateModule == 2) {
								((Schedule) result).quitStatus = 2;
							}
						}
					}
				};
				schedules.addAll(ScheduleTransform.toScheduleList(rsp.invalid_sd_infos, listener));
			}
			// schedules stays null when the reply has neither list, so nothing is saved; save
			// errors are only logged.
			if (schedules != null) {
				try {
					ScheduleDaoImpl.INSTANCE.saveAll(schedules);
				} catch (SQLException e) {
					AppLogger.log("ScheduleGetListCallback", Log.getStackTraceString(e));
				}
			}
			// 查询本地有效数据
			List<Schedule> validSchedules = null;
			// Without withLocal, validSchedules stays null, and that null is what toVoList
			// receives for the valid list.
			if (withLocal) {
				try {
					validSchedules = ScheduleDaoImpl.INSTANCE.listValidSortedByNextTime(relateModule);
				} catch (SQLException e) {
					AppLogger.log("ScheduleGetListCallback", Log.getStackTraceString(e));
					// The error callback ends this method; no list result is delivered afterwards.
					CallbackUtils.sqlExceptionErrorCallback(nextCallback);
					validSchedules = null;
					return;
				}
			}
			List<Schedule> invalidSchedules = null;;
			try {
				invalidSchedules = ScheduleDaoImpl.INSTANCE
						.listInvalidByScheduleTimeExcluding(relateModule, startTime, limit, ids);
			} catch (SQLException e) {
				AppLogger.log("ScheduleGetListCallback", Log.getStackTraceString(e));
				CallbackUtils.sqlExceptionErrorCallback(nextCallback);
				invalidSchedules = null;
				return;
			}
			// 转换VO
			List<Contact> contacts = new ArrayList<Contact>();
			List<Group> groups = new ArrayList<Group>();
			ScheduleListResult clResult = new ScheduleListResult();
			clResult.validSchedules = ScheduleVo.toVoList(validSchedules, contacts.isEmpty() ? null : contacts,
					groups.isEmpty() ? null : groups);
			clResult.invalidSchedules = ScheduleVo.toVoList(invalidSchedules, contacts.isEmpty() ? null : contacts,
					groups.isEmpty() ? null : groups);
			// The new result carries the ScheduleListResult in data, and isError is not assigned
			// here.
			CallbackResult rst = new CallbackResult();
			rst.data = clResult;
			nextCallback.onResult(rst);
		}
	}
	
}
