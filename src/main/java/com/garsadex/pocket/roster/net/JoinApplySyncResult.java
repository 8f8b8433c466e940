/*
 * Pairs the server's join-apply version with the applies that syncApplies converted from the
 * reply.
 */
package com.garsadex.pocket.roster.net;

import com.garsadex.pocket.roster.pojo.Apply;

import java.util.List;

/**
 * 同步加入公司申请的结果: 服务端的版本和(版本有变化时)全部申请
 */
public class JoinApplySyncResult {

    public long version;

    public List<Apply> applies;
}
