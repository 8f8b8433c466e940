/*
 * Reads the "from_activity" extra once at construction; handleBack then returns true only when
 * that extra is non-empty, and it ignores the activity passed in.
 */
package com.garsadex.pocket.subscribe;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

/**
 * 会话页的打开参数: 由某个页面(from_activity, 如订阅号)打开的会话, 返回时直接回到那个页面
 */
public class ChatIntentParams {

    private final String fromActivity;

    public ChatIntentParams(Intent intent) {
        fromActivity = intent == null ? null : intent.getStringExtra("from_activity");
    }

    /**
     * 返回键: 由其他页面打开时返回true, 调用方结束会话页即回到那个页面
     */
    public boolean handleBack(Activity activity) {
        return !TextUtils.isEmpty(fromActivity);
    }
}
