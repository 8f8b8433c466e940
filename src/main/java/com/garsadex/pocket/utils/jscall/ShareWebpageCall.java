/*
 * Shares the current page when a script asks: execute reads an action from the call's params and,
 * only for "shareWebpage" inside a WebBrowserActivity, passes the optional logo and title to that
 * activity's shareWebpage.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;

import com.garsadex.pocket.ui.common.WebBrowserActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享页面
 */
public class ShareWebpageCall extends JsCall implements JsAction{

    public ShareWebpageCall(Context context, JSONObject data, CallHost callHost) {
        super(context, data, callHost);
    }

    @Override
    protected String toResult(Object resultTYpe) {
        return null;
    }

    @Override
    public void execute() {
        if(params != null){
            try {
                String action = null;
                // A missing key leaves action, logo or title null instead of throwing; a null
                // action or any other action value makes the call do nothing.
                if(params.has("action")){
                    action = params.getString("action");
                }
                if(action != null && "shareWebpage".equals(action)){
                    String logo = null;
                    if(params.has("logo")){
                        logo = params.getString("logo");
                    }
                    String title = null;
                    if(params.has("title")){
                        title = params.getString("title");
                    }
                    if(context instanceof WebBrowserActivity){//分享网页
                        ((WebBrowserActivity)context).shareWebpage(logo, title, true);
                    }
                }
            } catch (JSONException e) {
                // A JSONException, such as from a non-string value, is printed and swallowed, so
                // no share happens.
                e.printStackTrace();
            }

        }
    }

    @Override
    protected String getCallbackId() {
        return null;
    }
}
