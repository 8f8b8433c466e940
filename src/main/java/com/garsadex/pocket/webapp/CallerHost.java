/*
 * One-method hook through which a waiting light-app call receives its result as JSON text.
 */
package com.garsadex.pocket.webapp;

/**
 * 轻应用里等结果的一次调用：结果（JSON 文本）交回网页里的回调
 */
public interface CallerHost {

    void callback(String result);
}
