/*
 * Single callback that runs once a birthday blessing has been sent.
 */
package com.garsadex.pocket.storefunction.birthdaybless;

/**
 * 生日祝福发出后的回调
 */
public interface BlessCallback {

	void onBlessSent();
}
