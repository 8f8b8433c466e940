/*
 * Plain data holder for one field-visit marker on the map: its position, visit id and time, the
 * customer and the contact shown with it.
 */
package com.garsadex.pocket.map;

import com.amap.api.maps.model.LatLng;
import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 地图上的一个外勤标记
 */
public class CrmMarkerVo {

	public LatLng latLng;
	public long legworkId;
	public long time;
	public String customerName;
	public boolean customerDeleted;
	public Contact contact;
	/** 联系人的状态（离职等），用于特殊头像 */
	public long contactState;
}
