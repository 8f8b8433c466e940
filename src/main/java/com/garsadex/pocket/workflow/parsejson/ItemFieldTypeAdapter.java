/*
 * Deserializes one saved form field. It takes required and values out of the JSON before a plain
 * Gson mapping, then sets them itself from looser encodings, and it sets viewId and key from
 * itemId. It is registered on the Gson in the workflow JsonParser, so fields nested inside a form
 * entity also come through here.
 */
package com.garsadex.pocket.workflow.parsejson;

import com.garsadex.pocket.workflow.custom.item.ItemField;
import com.garsadex.pocket.workflow.custom.item.ItemValue;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * 解析保存的表单字段：required 可为布尔、"true"/"1"（模板的表单项以 allowBlank 标明，为 true 或 1 时必填，
 * 与各申请界面相同）；values 可为数组或数组的json字符串；表单项的序号 itemId 是控件的id，也是提交时值的键
 */
public class ItemFieldTypeAdapter implements JsonDeserializer<ItemField> {
    /**
     * Plain Gson without this adapter, so mapping ItemField inside deserialize does not come back
     * here.
     */
    private static final Gson GSON = new Gson();

    @Override
    public ItemField deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        // Works on a copy, because the removals below would otherwise change the caller's tree.
        JsonObject obj = json.getAsJsonObject().deepCopy();
        // Removed so the plain mapping never sees it. allowBlank is only read, not removed, and is
        // used only when required is absent.
        JsonElement required = obj.remove("required");
        if (required == null) {
            required = obj.get("allowBlank");
        }
        JsonElement values = obj.remove("values");
        ItemField field = GSON.fromJson(obj, ItemField.class);
        JsonElement itemId = obj.get("itemId");
        // itemId wins when it is a primitive, e.g. itemId 7 gives viewId "7"; otherwise the mapped
        // id is used.
        field.viewId = itemId != null && itemId.isJsonPrimitive() ? itemId.getAsString() : field.id;
        field.key = field.viewId;
        if (required != null && required.isJsonPrimitive()) {
            JsonPrimitive p = required.getAsJsonPrimitive();
            // Example: true, "TRUE" and "1" give true; false, "0" and "yes" give false. A required
            // that is not a primitive leaves the mapped value as it is.
            field.required = p.isBoolean() ? p.getAsBoolean()
                    : ("true".equalsIgnoreCase(p.getAsString()) || "1".equals(p.getAsString()));
        }
        if (values != null && values.isJsonPrimitive()) {
            // A string is parsed as JSON, so "[{...}]" becomes an array. A string that is not JSON
            // throws a JsonSyntaxException out of deserialize, and a result that is not an array
            // is ignored.
            values = JsonParser.parseString(values.getAsString());
        }
        if (values != null && values.isJsonArray()) {
            field.values = GSON.fromJson(values, new TypeToken<List<ItemValue>>() {
            }.getType());
        }
        return field;
    }
}
