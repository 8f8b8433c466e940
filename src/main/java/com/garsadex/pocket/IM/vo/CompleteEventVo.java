/*
 * Plain holder for one completed item: its kind, ids, content text, completion time, finish id and
 * version.
 */
package com.garsadex.pocket.IM.vo;

import com.garsadex.pocket.IM.activity.message.MsgItemVo;

/**
 * 本地缓存的一条已完成事项(任务完成、考勤、报销)，待处理列表据此把事项标为已处理
 */
public class CompleteEventVo {
	public MsgItemVo.MsgType msgType;
	public long sid;
	public String uniquId;
	public String content;
	public long completeTime;
	public long finishId;
	public long version;
}
