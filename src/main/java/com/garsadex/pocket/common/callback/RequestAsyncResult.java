package com.garsadex.pocket.common.callback;

/**
 * A result that carries back the request it answers (param), so a caller with several requests in
 * flight can tell whether the answer still matches its current query.
 */
public class RequestAsyncResult<T> extends ResultCallback.CallbackResult<T> {
	public Object param;

	public RequestAsyncResult(Object param) {
		this.param = param;
	}
}
