package com.garsadex.pocket.notify.pojo;

import java.util.List;

/**
 * 未发出的通知草稿, 以 JSON 存在个人配置 NOTIFY_DRAFT 中
 */
public class NotifyDraft {
	public String title;
	public String content;
	public long expireTime;
	public List<Long> targetPids;
	public List<Long> targetGids;
	public String jsonVote;
	public String question;
}
