/*
 * Process-wide cache of the last field settings received as a CustomerAttrVo. Visibility checks
 * default to visible when no settings are held or no entry matches.
 */
package com.garsadex.pocket.customer;

import com.garsadex.pocket.customer.pojo.CustomerAttr;
import com.garsadex.pocket.customer.vo.CustomerAttrVo;

/**
 * 最近一次读到的字段设置: 哪些客户字段和标签要显示. 没读到时全部显示.
 */
public class CustomerPermissions {

    /** 标签筛选的状态 */
    public static class LabelState {
        public static final int NORMAL = 0;
        public static final int FILTERED = 1;
    }

    /** 标签的版本: 标签增删改后加一, 持有旧标签的页面据此重新读取 */
    public static class LabelCache {
        public static volatile int version;
    }

    private static final CustomerPermissions INSTANCE = new CustomerPermissions();

    private volatile CustomerAttrVo attrs;

    public static CustomerPermissions getInstance() {
        return INSTANCE;
    }

    public void update(CustomerAttrVo vo) {
        attrs = vo;
    }

    /** 系统字段(按类型)是否显示 */
    public boolean isFieldVisible(int attrType) {
        // Reading the volatile field once keeps the loop on a single settings object even if
        // update runs meanwhile.
        CustomerAttrVo vo = attrs;
        if (vo != null) {
            for (CustomerAttr a : vo.attrs) {
                // Only system fields (userDef 0) are matched, and the first match decides; onOff 1
                // means shown.
                if (a.userDef == 0 && a.attrType == attrType) {
                    return a.onOff == 1;
                }
            }
        }
        return true;
    }

    /** 标签(按标签分类ID)的字段设置, 没有时为null */
    public CustomerAttr getAttr(long labelId) {
        CustomerAttrVo vo = attrs;
        if (vo != null) {
            for (CustomerAttr a : vo.labelAttrs) {
                // For label settings, attrType holds the label category ID.
                if (a.attrType == labelId) {
                    return a;
                }
            }
        }
        return null;
    }

    /** 标签分类是否显示 */
    public boolean isLabelVisible(long labelId) {
        CustomerAttr a = getAttr(labelId);
        // Categories without a setting are shown.
        return a == null || a.onOff == 1;
    }
}
