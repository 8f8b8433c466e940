package com.garsadex.pocket.customer.net;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户编辑历史的一页: entries 由新到旧, lastSid 为取下一页的游标(0或负数表示没有更多)
 */
public class CustomerHistoryRsp {

    public long lastSid;

    public List<HistoryEntry> entries = new ArrayList<HistoryEntry>();

    /**
     * 一次编辑: 操作人、时间与改动的字段
     */
    public static class HistoryEntry {

        public long sid;

        public HistoryOperator operator = new HistoryOperator();

        public long time;

        public List<HistoryChange> changes = new ArrayList<HistoryChange>();

        public enum ChangeType {
            ADD, MODIFY, REMOVE, DELETE, RESTORE, COVER,
            /** category: 企业自定义属性(props 中的 prop_position 说明属于公司还是联系人) */
            PROPERTIES
        }

        public static class HistoryOperator {
            public long userId;
            public String name;
        }

        /**
         * 一个字段的改动: key 为字段名(如 name、addr、contacts.mobiles), values 为新值(删除时为原值),
         * extras 为附加说明, props 为 JSON 属性, reason 为填写的理由
         */
        public static class HistoryChange {
            public String key;
            public ChangeType type;
            public ChangeType category;
            public List<String> values = new ArrayList<String>();
            public List<String> extras = new ArrayList<String>();
            public String props;
            public String reason;
        }
    }
}
