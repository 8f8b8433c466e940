/*
 * Plain data holder for one waybill's tracking. It is neither Parcelable nor Serializable.
 */
package com.garsadex.pocket.store.entity;

import java.util.List;

/**
 * 一个运单的物流信息：快递公司、状态码（见 express_state，-1 为等待揽件）、公司标志（图片JSON）与跟踪记录
 */
public class ExpressInfo {
	public String expressName;
	public int state;
	public String companyLogo;
	public List<ExpressItem> traces;
}
