/*
 * Run this right before SalesOppDao.batchInsertOrUpdate. A null isDelete becomes NO before pack
 * fills the JSON columns.
 */
package com.garsadex.pocket.salesopp.dao;

import com.garsadex.pocket.salesopp.pojo.SalesOpp;

/**
 * 销售机会入库前的准备
 */
public class SalesOppDaoHelper {

    /** 补上缺省的删除标记, 把阶段和跟进人写成入库的文本 */
    public static void prepare(SalesOpp opp) {
        if (opp.isDelete == null) {
            opp.isDelete = com.garsadex.pocket.common.pojo.IsDelete.NO;
        }
        opp.pack();
    }
}
