/*
 * Reports an outcome either as a result with its list or as an integer error code.
 */
package com.garsadex.pocket.common.callback;

import java.util.List;

/**
 * 成功/失败分开的回调：成功时给出结果及相关列表，失败时给出错误码。
 */
public interface ResultCallback2<T> {

	void onSuccess(T result, List<T> list);

	void onFailure(int errorCode);
}
