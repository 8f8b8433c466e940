/*
 * Sets the center title of the workflow web view's title bar to the "data" string from a page
 * call; nothing is returned to the page.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;

import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workflow.activity.approval.WorkFlowWebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更改标题
 * data: 标题文字
 */
public class SetTitleCall extends JsCall implements JsAction {
    public SetTitleCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        try {
            // The title is read before the host check, so a missing "data" ends in the catch for
            // every host.
            String title = params.getString("data");
            if(host instanceof WorkFlowWebViewActivity) {
                WorkFlowWebViewActivity activity = (WorkFlowWebViewActivity) host;
                TitleBar titleBar = activity.getTitleBar();
                // A host without a title bar leaves the title unchanged.
                if(titleBar != null) {
                    titleBar.setCenterTitle(title);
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
