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
 * 解析保存的表单字段：required 可为布尔、"true"/"1"；values 可为数组或数组的json字符串
 */
public class ItemFieldTypeAdapter implements JsonDeserializer<ItemField> {
    private static final Gson GSON = new Gson();

    @Override
    public ItemField deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        JsonObject obj = json.getAsJsonObject().deepCopy();
        JsonElement required = obj.remove("required");
        JsonElement values = obj.remove("values");
        ItemField field = GSON.fromJson(obj, ItemField.class);
        if (required != null && required.isJsonPrimitive()) {
            JsonPrimitive p = required.getAsJsonPrimitive();
            field.required = p.isBoolean() ? p.getAsBoolean()
                    : ("true".equalsIgnoreCase(p.getAsString()) || "1".equals(p.getAsString()));
        }
        if (values != null && values.isJsonPrimitive()) {
            values = JsonParser.parseString(values.getAsString());
        }
        if (values != null && values.isJsonArray()) {
            field.values = GSON.fromJson(values, new TypeToken<List<ItemValue>>() {
            }.getType());
        }
        return field;
    }
}
