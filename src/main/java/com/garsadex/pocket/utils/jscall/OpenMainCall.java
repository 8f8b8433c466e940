/*
 * Starts MoaFragmentTabActivity from the call's context when executed; the call's data is never
 * read, and neither result conversion nor callback id supplies a value.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;
import android.content.Intent;

import com.garsadex.pocket.main.activity.MoaFragmentTabActivity;

import org.json.JSONObject;

public class OpenMainCall extends JsCall implements JsAction {

    public OpenMainCall(Context context, JSONObject data, CallHost callHost) {
        super(context, data, callHost);
    }

    @Override
    public void execute() {
        // The intent carries no flags or extras.
        Intent i = new Intent(context, MoaFragmentTabActivity.class);
        context.startActivity(i);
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
