/*
 * Built by the list request's parser, which puts empty lists in place of missing ones.
 */
package com.garsadex.pocket.moment.net;

import com.garsadex.pocket.moment.pojo.Moment;

import java.util.List;

/**
 * 同事圈列表的应答: 这一页的同事圈, 以及客户端带上去核对的同事圈中已被删除的
 */
public class MomentListResult {
	public List<Moment> moments;
	public List<Long> deletedServerIds;
}
