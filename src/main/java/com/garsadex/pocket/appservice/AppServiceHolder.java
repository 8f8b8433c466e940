/*
 * Lazily created singleton that reads and writes background-service switches and the chosen push
 * channel in the application's shared preferences. Each call fetches the preferences afresh from
 * MoaApplication, so the object caches nothing and holds no state besides the instance.
 */
package com.garsadex.pocket.appservice;

import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.moapush.service.PushType;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;

/**
 * 后台服务的功能开关（锁屏推送、常驻服务、模拟定位检查）与当前选用的推送通道，保存在偏好设置中；
 * 开关未设置时为打开
 */
public class AppServiceHolder {

	private static final String KEY_PUSH_ENABLED = "app_service_push_enabled";
	private static final String KEY_CORE_SERVICE_ENABLED = "app_service_core_enabled";
	private static final String KEY_MOCK_CHECK_ENABLED = "app_service_mock_check_enabled";
	private static final String KEY_PUSH_TYPE = "app_service_push_type";

	private static AppServiceHolder instance;

	private AppServiceHolder() {
	}

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized AppServiceHolder getInstance() {
		if (instance == null) {
			instance = new AppServiceHolder();
		}
		return instance;
	}

	private SharePreferenceUtil prefs() {
		return MoaApplication.getInstance().getPreferences();
	}

	public boolean isPushEnabled() {
		return prefs().getBooleanOrDefault(KEY_PUSH_ENABLED, true);
	}

	public boolean isCoreServiceEnabled() {
		return prefs().getBooleanOrDefault(KEY_CORE_SERVICE_ENABLED, true);
	}

	public boolean isMockCheckEnabled() {
		return prefs().getBooleanOrDefault(KEY_MOCK_CHECK_ENABLED, true);
	}

	/**
	 * 当前选用的推送通道；未选过时为 DEFAULT
	 */
	public PushType getPushType() {
		// The stored enum name is matched against each PushType constant. A missing or
		// unrecognised name falls back to DEFAULT.
		String name = prefs().getString(KEY_PUSH_TYPE);
		if (name != null) {
			for (PushType t : PushType.values()) {
				if (t.name().equals(name)) {
					return t;
				}
			}
		}
		return PushType.DEFAULT;
	}

	public void setPushType(PushType pushType) {
		// A null argument is stored as DEFAULT's name, so getPushType reads it back as DEFAULT.
		prefs().saveString(KEY_PUSH_TYPE, pushType == null ? PushType.DEFAULT.name() : pushType.name());
	}
}
