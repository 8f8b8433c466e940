/*
 * Identifies one schedule in a key–value pair: the server id is the key and the quit status is the
 * value. It also carries an optional begin time and a boolean flag.
 */
package com.garsadex.pocket.schedule.pojo;

import com.garsadex.pocket.common.vo.KeyValueVo;

public class ScheduleIdVo extends KeyValueVo {

	public ScheduleIdVo(long scheduleServerId, int quitStatus, Long beginTime,Boolean atterMonth) {
		super(Long.valueOf(scheduleServerId), Integer.valueOf(quitStatus));
		this.extraId = beginTime;
		this.extraFlag = atterMonth;
	}
	
	/**
	 * 额外的标识 如：日程的开始时间
	 */
	public Long extraId;
	
	public Boolean extraFlag;

}
