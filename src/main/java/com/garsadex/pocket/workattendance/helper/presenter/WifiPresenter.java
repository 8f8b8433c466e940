/*
 * Reads the system's latest WIFI scan and compares it with saved attendance WIFIs. Every
 * membership test uses WifiListHelper.indexOf. The constructor's type bound requires the host to
 * be both a Context and a WifiListCallback; the application context is kept for service lookups.
 */
package com.garsadex.pocket.workattendance.helper.presenter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.garsadex.pocket.common.vo.WifiInfo;
import com.garsadex.pocket.workattendance.callback.WifiListCallback;
import com.garsadex.pocket.workattendance.wedgit.commonUtil.WifiListHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * WIFI 扫描结果与已保存的考勤 WIFI 的比对
 */
public class WifiPresenter {

	private final Context context;
	private final WifiListCallback callback;

	public <T extends Context & WifiListCallback> WifiPresenter(T host) {
		this.context = host.getApplicationContext();
		this.callback = host;
	}

	/**
	 * 取系统最近一次扫描到的 WIFI 交给回调；没有结果时回调 onNoScanResult
	 */
	public void loadScanResults() {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// A missing service or null results count as an empty scan, which leads to onNoScanResult.
		List<ScanResult> results = manager == null ? null : manager.getScanResults();
		List<WifiInfo> list = new ArrayList<WifiInfo>();
		if (results != null) {
			for (ScanResult r : results) {
				// Entries with an empty SSID are skipped.
				if (TextUtils.isEmpty(r.SSID)) {
					continue;
				}
				WifiInfo info = new WifiInfo();
				info.ssid = r.SSID;
				info.bssid = r.BSSID;
				// A repeated entry, as judged by indexOf, is kept only once, at its first
				// position.
				if (WifiListHelper.indexOf(list, info) < 0) {
					list.add(info);
				}
			}
		}
		if (list.isEmpty()) {
			callback.onNoScanResult();
		} else {
			callback.onScanResult(list);
		}
	}

	/**
	 * 扫描结果中已保存的，保留保存时的选择
	 */
	public List<WifiInfo> findSavedWifis(List<WifiInfo> saved, List<WifiInfo> scanned) {
		List<WifiInfo> result = new ArrayList<WifiInfo>();
		// Keeps the scan order; a matching saved entry replaces the scanned one, so its isSelected
		// carries over. With saved null, the scanned entries are copied.
		for (WifiInfo wifi : scanned) {
			int i = saved == null ? -1 : WifiListHelper.indexOf(saved, wifi);
			result.add(i >= 0 ? saved.get(i) : wifi);
		}
		return result;
	}

	/**
	 * 已选或原有的 WIFI 中这次没扫描到的
	 */
	public ArrayList<WifiInfo> findMissingWifis(List<WifiInfo> cached, List<WifiInfo> old, List<WifiInfo> found) {
		ArrayList<WifiInfo> missing = new ArrayList<WifiInfo>();
		// Cached entries first, then old ones, without duplicates; for example, cached [A, B], old
		// [B, C] and found [B] give [A, C].
		addMissing(missing, cached, found);
		addMissing(missing, old, found);
		return missing;
	}

	private static void addMissing(ArrayList<WifiInfo> missing, List<WifiInfo> from, List<WifiInfo> found) {
		if (from == null) {
			return;
		}
		for (WifiInfo wifi : from) {
			// With found null, every entry counts as missing.
			if ((found == null || WifiListHelper.indexOf(found, wifi) < 0) && WifiListHelper.indexOf(missing, wifi) < 0) {
				missing.add(wifi);
			}
		}
	}

	public ArrayList<WifiInfo> getSelectedWifis(List<WifiInfo> wifis) {
		ArrayList<WifiInfo> selected = new ArrayList<WifiInfo>();
		if (wifis != null) {
			for (WifiInfo wifi : wifis) {
				// A null list gives an empty result.
				if (wifi.isSelected) {
					selected.add(wifi);
				}
			}
		}
		return selected;
	}
}
