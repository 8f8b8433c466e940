/*
 * Data holder filled from the vip object of VipService replies; vipId is the value callVipService
 * sends.
 */
package com.garsadex.pocket.mine.vo;

import com.garsadex.pocket.IM.activity.ImJsonParser;

/**
 * 专属客服（VIP 服务）：客服编号、名字、电话、QQ 和形象图
 */
public class VipInfo {
	public long vipId;
	public String assistantName;
	public String workPhone;
	public String homePhone;
	public String qq;
	public ImJsonParser.ImPictureOrFile picture;
}
