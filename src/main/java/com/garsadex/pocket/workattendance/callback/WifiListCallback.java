/*
 * Receives the outcome of a WIFI scan; WifiPresenter.loadScanResults calls exactly one of these.
 */
package com.garsadex.pocket.workattendance.callback;

import com.garsadex.pocket.common.vo.WifiInfo;

import java.util.List;

/**
 * WIFI 扫描的结果
 */
public interface WifiListCallback {

	/**
	 * The list is non-empty, has no empty SSIDs and has no entries that WifiListHelper.indexOf
	 * treats as duplicates.
	 */
	void onScanResult(List<WifiInfo> scannedList);

	void onNoScanResult();
}
