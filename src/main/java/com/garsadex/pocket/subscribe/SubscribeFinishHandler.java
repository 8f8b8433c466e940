/*
 * Captures the session's server id from the intent when created. onFinish then asks
 * SubscribeService to refresh that subscription's count. A null intent or a missing extra gives 0,
 * and ids of 0 or below do nothing.
 */
package com.garsadex.pocket.subscribe;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.pocket.subscribe.model.SubscribeService;

/**
 * 从订阅号会话打开的页面(如收到的汇报)关闭时, 把该订阅号会话的未读数清零.
 * 会话的 serverId 由打开页面的 Intent 的 extra_subscribe_session_id 带入.
 */
public class SubscribeFinishHandler {

    private final long sessionServerId;

    public SubscribeFinishHandler(Intent intent) {
        sessionServerId = intent == null ? 0 : intent.getLongExtra("extra_subscribe_session_id", 0);
    }

    public void onFinish(Activity activity) {
        if (sessionServerId > 0) {
            SubscribeService.refreshSubscriptionNumber(sessionServerId);
        }
    }
}
