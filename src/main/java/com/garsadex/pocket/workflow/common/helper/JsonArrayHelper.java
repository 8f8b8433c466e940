/*
 * Static workflow helpers. They build the service address from the configured server, turn chosen
 * days to and from JSON, count days, and search or edit form field arrays. None keeps state. The
 * methods that take a list, array or text return "", null, false or 0 for null input instead of
 * throwing.
 */
package com.garsadex.pocket.workflow.common.helper;

import com.garsadex.pocket.connect.ConnectManager;
import com.garsadex.pocket.ui.widget.CalendarView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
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

    /** 自定义申请提交的表单描述：{"status":status,"formId":formId} */
    public static String buildJson(int status, String formId) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("formId", formId);
        return json.toString();
    }

    /** 所选日期的字符串：[{"date":"yyyy-MM-dd","type":0全天/1上午/2下午},...]；没有日期时为 "" */
    public static String daysToString(List<CalendarView.DayItem> days) {
        if (days == null || days.isEmpty()) {
            return "";
        }
        // A new formatter per call, since SimpleDateFormat is not thread-safe. It uses the default
        // locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        JsonArray array = new JsonArray();
        for (CalendarView.DayItem day : days) {
            JsonObject item = new JsonObject();
            // day.date is epoch milliseconds, turned into a local calendar date.
            item.addProperty("date", format.format(new java.util.Date(day.date)));
            item.addProperty("type", day.type);
            array.add(item);
        }
        return array.toString();
    }

    /** daysToString 的反向；格式不对时为 null */
    public static List<CalendarView.DayItem> parseDayVoList(String text) {
        // Blank text gives null, not an empty list.
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        List<CalendarView.DayItem> days = new ArrayList<CalendarView.DayItem>();
        try {
            JsonElement root = com.google.gson.JsonParser.parseString(text);
            if (!root.isJsonArray()) {
                return null;
            }
            for (JsonElement e : root.getAsJsonArray()) {
                JsonObject item = e.getAsJsonObject();
                // A missing date throws NullPointerException, caught below as a RuntimeException;
                // a bad date throws ParseException. Either way one bad item discards the whole
                // list.
                long date = format.parse(item.get("date").getAsString()).getTime();
                // An item with no type counts as a whole day.
                int type = item.has("type") ? item.get("type").getAsInt() : CalendarView.DayItem.TYPE_ALL_DAY;
                days.add(new CalendarView.DayItem(date, type));
            }
        } catch (RuntimeException e) {
            return null;
        } catch (ParseException e) {
            return null;
        }
        return days;
    }

    /** 天数：全天算 1 天，上午或下午算半天 */
    public static float countDays(List<CalendarView.DayItem> days) {
        float count = 0;
        if (days != null) {
            for (CalendarView.DayItem day : days) {
                // Example: whole day, morning, afternoon gives 1 + 0.5 + 0.5 = 2.0.
                count += day.type == CalendarView.DayItem.TYPE_ALL_DAY ? 1f : 0.5f;
            }
        }
        return count;
    }

    /** 按 id 查找字段项，没有返回null */
    public static JsonElement findById(JsonArray items, String id) {
        if (items == null || id == null) {
            return null;
        }
        for (JsonElement item : items) {
            if (item != null && item.isJsonObject()) {
                JsonElement itemId = item.getAsJsonObject().get("id");
                // The id is compared as text, so a numeric 10000 matches "10000". The first match
                // wins.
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
            // Compared through String.valueOf, so ids that are not strings match by their text
            // form. The first match wins.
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
            // Compares by identity, not equals, and removes only the first occurrence of that
            // exact object.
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
        // Removes from the end until empty, so anyone holding this array sees it emptied.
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
                // Only a real JSON boolean true counts; the string "true" does not.
                if (transport != null && transport.isJsonPrimitive() && transport.getAsJsonPrimitive().isBoolean()
                        && transport.getAsBoolean()) {
                    return true;
                }
            }
        }
        return false;
    }
}
