/*
 * Keeps an accumulated list of WIFI entries and filters other lists against it. Two entries count
 * as one network by BSSID when both have one, and otherwise by SSID.
 */
package com.garsadex.pocket.workattendance.wedgit.commonUtil;

import com.garsadex.pocket.common.vo.WifiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 拼出要显示的 WIFI 列表：按加入的先后，同一个 WIFI（bssid）只留第一次出现的
 */
public class WifiListHelper {

	private final ArrayList<WifiInfo> list = new ArrayList<WifiInfo>();

	public void clear() {
		list.clear();
	}

	public void append(List<WifiInfo> wifis) {
		if (wifis != null) {
			// Adds every entry as given, with no check against the entries already held.
			list.addAll(wifis);
		}
	}

	/**
	 * 从 wifis 中去掉已在列表里的
	 */
	public void removeDuplicates(ArrayList<WifiInfo> wifis) {
		if (wifis == null) {
			return;
		}
		// Walks backwards so that removing an entry does not shift the ones still to visit.
		for (int i = wifis.size() - 1; i >= 0; i--) {
			if (indexOf(list, wifis.get(i)) >= 0) {
				wifis.remove(i);
			}
		}
	}

	public ArrayList<WifiInfo> getList() {
		// Returns the held list itself, so changes made by the caller affect it.
		return list;
	}

	/**
	 * 返回给调用方的列表：去掉重复的，并都标为选中
	 */
	public ArrayList<WifiInfo> toResultList(ArrayList<WifiInfo> wifis) {
		ArrayList<WifiInfo> result = new ArrayList<WifiInfo>();
		if (wifis != null) {
			for (WifiInfo wifi : wifis) {
				if (indexOf(result, wifi) < 0) {
					// Marks the caller's own objects as selected, not copies of them.
					wifi.isSelected = true;
					result.add(wifi);
				}
			}
		}
		return result;
	}

	public static boolean same(WifiInfo a, WifiInfo b) {
		if (a.bssid != null && b.bssid != null) {
			// Compared case-insensitively, e.g. "AA:BB" matches "aa:bb".
			return a.bssid.equalsIgnoreCase(b.bssid);
		}
		// Reached when either BSSID is missing; a null SSID on the first entry never matches.
		return a.ssid != null && a.ssid.equals(b.ssid);
	}

	public static int indexOf(List<WifiInfo> wifis, WifiInfo wifi) {
		for (int i = 0; i < wifis.size(); i++) {
			if (same(wifis.get(i), wifi)) {
				return i;
			}
		}
		return -1;
	}
}
