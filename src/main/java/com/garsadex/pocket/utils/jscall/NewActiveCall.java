/*
 * Handles the "newActive" page call by reading "data", then its "url" and "title", without acting
 * on them. Any missing key throws a JSONException that is printed and swallowed.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class NewActiveCall extends JsCall implements JsAction {

	public NewActiveCall(Context context, JSONObject params,
			CallHost host) {
		super(context, params, host);
	}

	@Override
	public void execute() {
		try {
			JSONObject data = params.getJSONObject("data");
			// url 与 title 读取后暂未使用
			data.getString("url");
			data.getString("title");
		} catch (JSONException e) {
		    e.printStackTrace();
		}
	}

	@Override
	protected String toResult(Object result) {
		return null;
	}

	@Override
	protected String getCallbackId() {
		return null;
	}

}
