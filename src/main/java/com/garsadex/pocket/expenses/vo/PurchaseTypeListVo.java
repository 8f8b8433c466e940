/*
 * Plain holder with no behaviour; the caller sets both public fields.
 */
package com.garsadex.pocket.expenses.vo;

import java.util.List;

/**
 * 消费类型列表；hasCache 表示来自本地缓存
 */
public class PurchaseTypeListVo {
    public List<PurchaseTypeVo> types;
    public boolean hasCache;
}
