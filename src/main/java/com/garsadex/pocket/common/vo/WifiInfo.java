package com.garsadex.pocket.common.vo;

import java.io.Serializable;

/**
 * 扫描到的一个 WLAN：名称、MAC，以及在列表里是否被选中。
 */
public class WifiInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ssid;
	public String bssid;
	public boolean isSelected;
}
