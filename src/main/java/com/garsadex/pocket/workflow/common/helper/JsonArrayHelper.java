package com.garsadex.pocket.workflow.common.helper;

import com.garsadex.pocket.connect.ConnectManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 工作流服务地址，以及表单字段json数组（每项 {"id","label","xtype","atts",...}）的查找与修改
 */
public class JsonArrayHelper {
    /** 工作流服务地址（host:port）：服务器地址设置中的主机，HTTP端口为其后一个端口 */
    public static String getHost() {
        return ConnectManager.getServerHost() + ":" + (ConnectManager.getServerPort() + 1);
    }

    /** 工作流接口前缀，如 https://host/WorkFlowPlatform/ */
    public static String getBaseUrl() {
        return "https://" + getHost() + "/WorkFlowPlatform/";
    }

    /** 按 id 查找字段项，没有返回null */
    public static JsonElement findById(JsonArray items, String id) {
        if (items == null || id == null) {
            return null;
        }
        for (JsonElement item : items) {
            if (item != null && item.isJsonObject()) {
                JsonElement itemId = item.getAsJsonObject().get("id");
                if (itemId != null && itemId.isJsonPrimitive() && id.equals(itemId.getAsString())) {
                    return item;
                }
            }
        }
        return null;
    }

    /** 按 id 查找服务端返回的字段（已解析成Map的列表），没有返回null */
    public static Map<String, Object> findField(List<Map<String, Object>> fields, String id) {
        if (fields == null || id == null) {
            return null;
        }
        for (Map<String, Object> field : fields) {
            if (field != null && id.equals(String.valueOf(field.get("id")))) {
                return field;
            }
        }
        return null;
    }

    /** 移除某一项（按引用） */
    public static boolean remove(JsonArray items, JsonElement item) {
        if (items == null || item == null) {
            return false;
        }
        Iterator<JsonElement> it = items.iterator();
        while (it.hasNext()) {
            if (it.next() == item) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** 清空数组，保留同一个实例 */
    public static void clear(JsonArray items) {
        if (items == null) {
            return;
        }
        while (items.size() > 0) {
            items.remove(items.size() - 1);
        }
    }

    /** 是否有字段在 atts 中开启了交通工具选项（atts.transport 为 true） */
    public static boolean hasTransport(JsonArray items) {
        if (items == null) {
            return false;
        }
        for (JsonElement item : items) {
            if (item == null || !item.isJsonObject()) {
                continue;
            }
            JsonElement atts = item.getAsJsonObject().get("atts");
            if (atts != null && atts.isJsonObject()) {
                JsonObject a = atts.getAsJsonObject();
                JsonElement transport = a.get("transport");
                if (transport != null && transport.isJsonPrimitive() && transport.getAsJsonPrimitive().isBoolean()
                        && transport.getAsBoolean()) {
                    return true;
                }
            }
        }
        return false;
    }
}
