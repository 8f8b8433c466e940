/*
 * Shows a text tip sent by a page call on the workflow web view host, passing the "data" string to
 * either the tip bar or the plain tip text. Nothing goes back to the page, since both result hooks
 * give null.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;

import com.garsadex.pocket.workflow.activity.approval.WorkFlowWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AppTipCall extends JsCall implements JsAction {

    public AppTipCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        try {
            if (params == null)
                return;

            if (host instanceof WorkFlowWebViewActivity) {
                String content = params.getString("data");
                WorkFlowWebViewActivity activity = (WorkFlowWebViewActivity) host;
                // When the bar is already showing, the new text replaces the bar's text; otherwise
                // it is shown as tip text. A missing "data" throws before this point and shows
                // nothing.
                if (activity.isTipBarShown()) {
                    activity.showTipBar(content);
                }
                else {
                    activity.showTipText(content);
                }
            }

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
