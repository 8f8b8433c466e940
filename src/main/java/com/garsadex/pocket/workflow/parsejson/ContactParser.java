/*
 * Turns the people in workflow data into local contact records, and turns the getApplyMsg response
 * into a ProcessDetail. The id lookups go to ContactService and fall back to the input when
 * nothing is found locally. parse checks the envelope, picks the detail object and maps it with
 * Gson; any failure is logged and returned as null.
 */
package com.garsadex.pocket.workflow.parsejson;

import android.content.Context;
import android.text.TextUtils;

import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.workflow.entity.ProcessDetail;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 流程数据中的人员：按id取本地联系人，解析流程详情
 */
public class ContactParser {

    /** 按id取本地联系人，没有返回null */
    public static Contact parseContact(long pid) {
        if (pid <= 0) {
            // Ids of zero or below skip the lookup.
            return null;
        }
        return ContactService.getContact(pid);
    }

    /** 用本地通讯录中的完整信息替换只带id的联系人；本地没有时原样返回 */
    public static Contact parseContact(Contact contact) {
        if (contact == null) {
            return null;
        }
        Contact local = parseContact(contact.serverId);
        return local == null ? contact : local;
    }

    public static List<Contact> getContactsByServerIds(Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            // Returns a new, modifiable empty list without asking the service.
            return new ArrayList<Contact>();
        }
        return ContactService.getContacts(ids);
    }

    /**
     * 解析 getApplyMsg 的返回 {"success":true,"data":{...}}；失败返回null
     */
    public static ProcessDetail parse(Context context, String result) {
        if (TextUtils.isEmpty(result)) {
            return null;
        }
        try {
            // This JsonParser is Gson's, by the explicit import, not the class of the same name in
            // this package.
            JsonElement root = new JsonParser().parse(result);
            if (!root.isJsonObject()) {
                return null;
            }
            JsonObject obj = root.getAsJsonObject();
            // Only an explicit false rejects the response; a response without "success" goes on. A
            // "success" that is not a primitive makes getAsBoolean throw, and the catch below
            // handles that.
            if (obj.has("success") && !obj.get("success").getAsBoolean()) {
                return null;
            }
            // Accepts both the wrapped form and a bare detail: when "data" is present its value is
            // used, otherwise the whole response is taken as the detail.
            JsonElement data = obj.has("data") ? obj.get("data") : obj;
            // A "data" of JSON null arrives as JsonNull, not as Java null, and the isJsonObject
            // test turns it away.
            if (data == null || !data.isJsonObject()) {
                return null;
            }
            return new Gson().fromJson(data, ProcessDetail.class);
        } catch (Exception e) {
            AppLogger.error("[ContactParser.parse]", e);
            return null;
        }
    }
}
