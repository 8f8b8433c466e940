/*
 * Parses the loadProcessView response into a ProcessFormEntity with one shared Gson, on which
 * ItemFieldTypeAdapter is registered for ItemField. Because of that, form fields inside the entity
 * follow the adapter's looser rules.
 */
package com.garsadex.pocket.workflow.parsejson;

import android.content.Context;
import android.text.TextUtils;

import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.workflow.custom.item.ItemField;
import com.garsadex.pocket.workflow.entity.ProcessFormEntity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

/**
 * 解析工作流接口返回的json
 */
public class JsonParser {
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(ItemField.class, new ItemFieldTypeAdapter()).create();

    /** loadProcessView 的结果解析成表单实体；为空或格式不对时为 null */
    public static ProcessFormEntity parseForm(Context context, String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            // Gson syntax and state errors are logged and give null; other runtime exceptions are
            // not caught here.
            return GSON.fromJson(data, ProcessFormEntity.class);
        } catch (JsonParseException e) {
            AppLogger.error("JsonParser", "parseForm " + e);
            return null;
        } catch (IllegalStateException e) {
            AppLogger.error("JsonParser", "parseForm " + e);
            return null;
        }
    }
}
