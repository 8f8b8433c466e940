/*
 * Holds one purchased service as Gson decodes it from fetchServiceInfo and getProductsInUse
 * replies; StoreService caches it under product.productId when that id is present.
 */
package com.garsadex.pocket.store.entity;

import java.util.ArrayList;

/**
 * 一项已购买的服务：所属产品、到期时间、享有服务的员工；value/count 为列表行上显示的设置值
 */
public class ServerItemInfo {

	public String itemId;
	public Product product;
	/** 服务到期时间（毫秒） */
	public long endTime;
	public long price;
	/** 剩余数量（如群发短信的剩余条数） */
	public int quantity;
	public ArrayList<PersonInfo> persons;
	/** 行上显示的设置值（开关状态、提醒间隔、剩余条数等），类型随产品而定 */
	public Object value;
	/** 行上显示的第二个数（如可发短信的员工数） */
	public Integer count;
}
