/*
 * Builds the photo settings key once, at class load, by appending ServerClock.getConfigSuffix() to
 * a fixed name.
 */
package com.garsadex.pocket.constants;

import com.garsadex.pocket.ServerClock;

/**
 * 外勤照片配置 key
 */
public class LegworkPhotoConfig {
    public static final String LEGWORK_PHOTO_CONFIG = "legwork_photo_config" + ServerClock.getConfigSuffix();

}
