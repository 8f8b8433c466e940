/*
 * Opens MoaChatActivity for a chat with one person. It reads the id with PersonalDataCall.readPid,
 * builds a Contact carrying that id and an optional name, and passes it as the entity extra. No
 * callback is made.
 */
package com.garsadex.pocket.utils.jscall;

import android.content.Context;
import android.content.Intent;

import com.garsadex.pocket.IM.activity.refact.MoaChatActivity;
import com.garsadex.pocket.roster.pojo.Contact;

import org.json.JSONObject;

/**
 * 和某人聊天：data 为人员 id（或 {"pid": id, "name": 姓名}）
 */
public class ShowImCall extends JsCall {

    public ShowImCall(Context context, JSONObject params, CallHost host) {
        super(context, params, host);
    }

    @Override
    public void execute() {
        long pid = PersonalDataCall.readPid(params);
        // Zero or negative ids, including a missing data value, open nothing.
        if (pid <= 0) {
            return;
        }
        Contact contact = new Contact();
        contact.serverId = pid;
        JSONObject data = params.optJSONObject("data");
        if (data != null) {
            // Only the object form of data can carry a name; otherwise no name is assigned.
            contact.name = data.optString("name", null);
        }
        Intent intent = new Intent(context, MoaChatActivity.class);
        intent.putExtra("type", "contact");
        intent.putExtra("entity", contact);
        context.startActivity(intent);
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
