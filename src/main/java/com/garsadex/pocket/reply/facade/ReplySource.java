/*
 * Abstract per-module provider for the subjects replies belong to. Each subclass reports its
 * ReplyType and answers title, content, summary, extra and detail lookups by subject id, either
 * singly or as maps keyed by id for a set of ids.
 */
package com.garsadex.pocket.reply.facade;

import com.garsadex.pocket.reply.pojo.Reply;

import java.util.Map;
import java.util.Set;

/**
 * 回复所属对象的来源: 由各模块给出对象的标题、内容等, 用于评论提醒等处显示
 */
public abstract class ReplySource {

	protected abstract Reply.ReplyType getReplyType();

	public abstract String getTitle(long subId);

	/** 是否只有一个对象(标题不随对象变) */
	public abstract boolean isSingle();

	public abstract Map<Long, String> getTitles(Set<Long> subIds);

	public abstract String getContent(long subId);

	public abstract Map<Long, String> getContents(Set<Long> subIds);

	public abstract String getSummary(long subId);

	public abstract boolean isSupported();

	public abstract Map<Long, String> getDefaultTitles(Set<Long> subIds);

	public abstract String getExtra(long subId);

	public abstract Map<Long, String> getDetails(Set<Long> subIds);
}
