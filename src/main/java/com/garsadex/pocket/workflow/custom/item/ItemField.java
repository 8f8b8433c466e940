/*
 * One field of a custom form. Gson maps it from JSON, with xtype becoming type, and it travels
 * between screens as a Parcelable. viewId and key are transient, and the parcel code skips them
 * too, so they must be set again after either kind of deserialization. Static helpers format
 * hour-times, dates and radio values for display. equals compares only the template definition, so
 * fields that differ in id or filled-in value still count as equal.
 */
package com.garsadex.pocket.workflow.custom.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 自定义表单（自定义流程、工作汇报模板）中的一个字段。
 * type 为字段类型（json中为 xtype）：textfield、textareafield、number、datefield、timefieldhour、radio、photofield…
 */
public class ItemField implements Parcelable {
    /** 字段id，如 "10000"、"reason" */
    @SerializedName("id")
    public String id;

    /** 表单中控件的id（数字）：流程表单为表单项的序号 itemId，工作汇报模板为字段id */
    public transient String viewId;

    /** 提交时值的键：流程表单为表单项的序号 itemId */
    public transient String key;

    @SerializedName("xtype")
    public String type;

    /** 字段名称 */
    @SerializedName("label")
    public String label;

    /** 汇报中的标题 */
    @SerializedName("title")
    public String title;

    /** 汇报中的内容 */
    @SerializedName("content")
    public String content;

    /** 填写的值 */
    @SerializedName("value")
    public String value;

    /** 是否必填 */
    @SerializedName("required")
    public boolean required;

    /** 单选的选项 */
    @SerializedName("values")
    public List<ItemValue> values;

    /**
     * No-arg constructor for Gson.
     */
    public ItemField() {
    }

    public ItemField(String type) {
        this.type = type;
    }

    public void setValues(List<ItemValue> values) {
        this.values = values;
    }

    /** 模板解析后的字段补默认值：缺的名称互相补上，选项列表不为 null */
    public void initDefaults() {
        if (label == null) {
            // Label is filled from title first, then title from label. Example: label null and
            // title "Daily" leave both "Daily"; if both are null, both stay null.
            label = title;
        }
        if (title == null) {
            title = label;
        }
        if (values == null) {
            values = new ArrayList<ItemValue>();
        }
    }

    /** 清掉填写的内容（模板只保留字段定义） */
    public void reset() {
        // id, type, label, required and values stay, so the field can be reused as an empty
        // template.
        value = null;
        content = null;
    }

    public JsonElement toJsonElement() {
        // The transient viewId and key are left out of the tree.
        return new Gson().toJsonTree(this);
    }

    /** 日期和时间（年-月-日 时:分，timefieldhour 字段） */
    public static String formatHourTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /** 日期（年-月-日） */
    public static String formatDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(millis));
    }

    /** 单选的值以选项json保存，显示其文字；不是选项json时原样返回 */
    public static String formatRadioValue(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Example: the value {"text":"Yes","value":"1"} shows as "Yes". Plain text, or an
            // object without text, is returned unchanged.
            ItemValue item = new Gson().fromJson(value, ItemValue.class);
            if (item != null && item.text != null) {
                return item.text;
            }
        } catch (JsonSyntaxException e) {
            // 不是json，按原文显示
        } catch (IllegalStateException e) {
            // 不是json对象，按原文显示
        }
        return value;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other corrupts every later field.
     */
    protected ItemField(Parcel in) {
        id = in.readString();
        type = in.readString();
        label = in.readString();
        title = in.readString();
        content = in.readString();
        value = in.readString();
        required = in.readByte() != 0;
        // The flag byte tells a null list from an empty one, so null survives the round trip.
        if (in.readByte() != 0) {
            values = new ArrayList<ItemValue>();
            in.readTypedList(values, ItemValue.CREATOR);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(label);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(value);
        dest.writeByte((byte) (required ? 1 : 0));
        dest.writeByte((byte) (values == null ? 0 : 1));
        if (values != null) {
            dest.writeTypedList(values);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ItemField> CREATOR = new Creator<ItemField>() {
        @Override
        public ItemField createFromParcel(Parcel in) {
            return new ItemField(in);
        }

        @Override
        public ItemField[] newArray(int size) {
            return new ItemField[size];
        }
    };

    /** 模板是否改动：比较类型、名称、必填与选项 */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ItemField)) {
            return false;
        }
        ItemField other = (ItemField) o;
        // A null list is treated as empty, so null and [] compare equal.
        List<ItemValue> a = values == null ? new ArrayList<ItemValue>() : values;
        List<ItemValue> b = other.values == null ? new ArrayList<ItemValue>() : other.values;
        // id, title, content and value are not compared.
        return ItemValue.eq(type, other.type) && ItemValue.eq(label, other.label) && required == other.required
                && a.equals(b);
    }

    @Override
    public int hashCode() {
        // Uses only type and label, a subset of what equals checks, so equal fields always hash
        // the same.
        return (type == null ? 0 : type.hashCode()) * 31 + (label == null ? 0 : label.hashCode());
    }
}
