/*
 * Converts between the fields a user edits for a schedule and the stored Schedule entity.
 * toSchedule derives the stored values: it wraps the text in an attachment, sets the end time one
 * day after the begin time, turns the remind offset into an absolute time, and converts repeat
 * days. fromSchedule undoes each of these steps, so a form survives a round trip through a
 * Schedule.
 */
package com.garsadex.pocket.schedule.pojo;

import android.util.Log;

import com.google.gson.Gson;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.common.annotation.EntityField;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.BaseModel;
import com.garsadex.pocket.common.pojo.EntityBean;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.schedule.RepeatDayConverter;

import java.util.ArrayList;
import java.util.List;

public class ScheduleForm extends EntityBean {

	// 基本信息
	public long serverId;
	@EntityField(index = 1)
	public String content;
	@EntityField(index = 2)
	public long beginTime;
	@EntityField(index = 3)
	public int repeatType;
	@EntityField(index = 4)
    public long repeatEndTime;
	@EntityField(index = 5)
	public List<Long> contactIds;
	@EntityField(index = 6)
	public List<Long> groupIds;
	@EntityField(index = 7)
	public long remindOffset;
	@EntityField(index = 8)
	public int repeatFrequency;
	@EntityField(index = 9)
	public List<Integer> repeatDays;

	/**
	 * Copies the common fields through writeTo first; the cast picks the BaseModel overload. The
	 * schedule-specific fields are then set on top.
	 */
	public Schedule toSchedule() {
		Schedule sc = new Schedule();

		writeTo((BaseModel) sc);

		sc.serverId = serverId;
		// Every schedule built here gets the fixed relate module 1.
		sc.relateModule = 1;
		sc.attachments = new ArrayList<Attachment>();
		// The content is wrapped as one attachment of type 10001 with info "text", holding the
		// text as ImText JSON; fromSchedule looks for exactly this pair to read it back.
		ImJsonParser.ImText text = new ImJsonParser.ImText();
		text.setText(content);
		sc.attachments.add(new Attachment(10001, "text",
				new Gson().toJson(text), 0L, null));

		sc.repeatType = repeatType;
		sc.beginTime = beginTime;
		// 结束时间等于开始时间的第二天
		sc.endTime = sc.beginTime + 86400000L;

		// For type 1, the repeat end is forced to the end time. The Schedule field comment
		// describes this as the value for a schedule that does not repeat. Other types keep the
		// date the user chose.
		if (sc.repeatType == 1) {
			sc.repeatEndTime = sc.endTime;
		} else {
		    sc.repeatEndTime = repeatEndTime;
		}

		sc.contactIds = contactIds;
		sc.groupIds = groupIds;
		// An offset of 0 is stored as remindTime 0 rather than as beginTime. Otherwise the
		// reminder fires that many milliseconds before the start; for example, begin 10:00 with
		// offset 15 min gives 9:45.
		if (remindOffset == 0) {
			sc.remindTime = 0L;
		} else {
		    sc.remindTime = sc.beginTime - remindOffset;
		}
		sc.repeatFrequency = repeatFrequency;

		// Only type 3 (days of the week) and type 4 (days of the month) carry repeat days; for
		// other types repeatDays stays null. fromSchedule applies the inverse converters.
		if (sc.repeatType == 3) {
			sc.repeatDays = RepeatDayConverter.toCalendarWeekdays(repeatDays);
		} else if (sc.repeatType == 4) {
			sc.repeatDays = RepeatDayConverter.toOneBasedMonthDays(repeatDays);
		}
		return sc;
	}

	/**
	 * A null schedule gives a null form.
	 */
	public static ScheduleForm fromSchedule(Schedule schedule) {
		if (schedule == null) {
            return null;
        }
		ScheduleForm form = new ScheduleForm();
		form.readFrom(schedule);
		form.serverId = schedule.serverId;
		if (schedule.attachments != null) {
			Gson gson = new Gson();
			for (Attachment attachment : schedule.attachments) {
				// The first attachment that matches the 10001/"text" pair written by toSchedule
				// supplies the content. If parsing fails, the error is logged and later
				// attachments are tried. If nothing matches, content stays null.
				if (attachment.attachType == 10001
						&& attachment.attachInfo != null
						&& (new String(attachment.attachInfo)).equals("text")
						&& attachment.attachValue != null) {
					try {
						ImJsonParser.ImText im = gson.fromJson(
								new String(attachment.attachValue),
								ImJsonParser.ImText.class);
						form.content = im.getText();
						break;
					} catch (Exception e) {
						AppLogger.log("UiEntity", Log.getStackTraceString(e));
					}
				}
			}
		}
		form.beginTime = schedule.beginTime;
		form.repeatType = schedule.repeatType;
		form.repeatEndTime = schedule.repeatEndTime;
		form.contactIds = schedule.contactIds;
		form.groupIds = schedule.groupIds;
		// Inverse of the mapping in toSchedule: remindTime 0 gives offset 0. Otherwise, for
		// example, begin 10:00 with remind 9:45 gives 15 min.
		if (schedule.remindTime == 0) {
			form.remindOffset = 0;
		} else {
		    form.remindOffset = schedule.beginTime - schedule.remindTime;
		}
		form.repeatFrequency = schedule.repeatFrequency;

		if (schedule.repeatType == 3) {
			form.repeatDays = RepeatDayConverter.toRepeatWeekdays(schedule.repeatDays);
		} else if (schedule.repeatType == 4) {
			form.repeatDays = RepeatDayConverter.toZeroBasedMonthDays(schedule.repeatDays);
		}

		return form;
	}
}
