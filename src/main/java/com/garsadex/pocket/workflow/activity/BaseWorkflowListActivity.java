/*
 * A base activity that registers a broadcast receiver in onCreate and unregisters it in onDestroy.
 * Subclasses supply the receiver and its actions through the two overridable methods, which run
 * during super.onCreate.
 */
package com.garsadex.pocket.workflow.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.garsadex.pocket.base.BaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表界面的基类：界面存在期间接收子类关心的广播（如流程类型表同步完成）
 */
public class BaseWorkflowListActivity extends BaseFragmentActivity {
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> actions = getReceiverActions();
        receiver = createReceiver();
        // Registers only when there is both a receiver and at least one action.
        if (receiver != null && actions != null && !actions.isEmpty()) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later the receiver is registered as not exported, so
                // broadcasts from other apps do not reach it.
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
        } else {
            // Cleared so that onDestroy does not unregister a receiver that was never registered.
            receiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    /** 要接收的广播；没有时返回null */
    public BroadcastReceiver createReceiver() {
        return null;
    }

    /** 要接收的广播action */
    public List<String> getReceiverActions() {
        return new ArrayList<String>();
    }
}
