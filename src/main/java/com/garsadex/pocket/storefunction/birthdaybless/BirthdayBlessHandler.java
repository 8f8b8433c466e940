package com.garsadex.pocket.storefunction.birthdaybless;

/**
 * 可以给某个目标（如联系人 id）写生日祝福的界面；targetId 为 null 时结束祝福输入
 */
public interface BirthdayBlessHandler<T> {

	void onBless(T targetId, BlessCallback callback);
}
