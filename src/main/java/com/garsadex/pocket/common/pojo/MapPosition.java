/*
 * Serializable holder of a latitude, a longitude and an address string, all public and all set by
 * the only constructor.
 */
package com.garsadex.pocket.common.pojo;

import java.io.Serializable;

/**
 * 地图上的一个位置：纬度、经度和地址文字。
 */
public class MapPosition implements Serializable {

	private static final long serialVersionUID = 1L;

	public double lat;
	public double lon;
	public String mapaddr;

	public MapPosition(double lat, double lon, String mapaddr) {
		this.lat = lat;
		this.lon = lon;
		this.mapaddr = mapaddr;
	}
}
