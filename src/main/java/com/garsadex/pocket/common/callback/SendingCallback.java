/*
 * Adds to DataCallback a hook for the local task items that are still sending.
 */
package com.garsadex.pocket.common.callback;

import com.garsadex.pocket.task.vo.TaskVoConverter;

import java.util.List;

/**
 * 列表加载的回调：先交出还在发送中的本地条目（onSendingDataCallback），再按 DataCallback 交出本地与网络的结果。
 */
public interface SendingCallback extends DataCallback {

	void onSendingDataCallback(List<TaskVoConverter> sending);
}
