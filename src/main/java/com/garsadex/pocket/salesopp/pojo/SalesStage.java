/*
 * ORMLite row for one stage. Ordering compares percent only, so a sort puts 20.0 before 60.0, and
 * two stages with equal percent rank as equal whatever their names.
 */
package com.garsadex.pocket.salesopp.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 销售阶段: 名称与赢单率, 按赢单率从小到大排序(0% 输单, 100% 赢单)
 */
@DatabaseTable(tableName = "t_sales_stage")
public class SalesStage implements Comparable<SalesStage> {

    @DatabaseField(generatedId = true, columnName = "id")
    public int id;

    /** 阶段类型, -1 表示自定义 */
    @DatabaseField(columnName = "type")
    public int type;

    @DatabaseField(columnName = "name")
    public String name;

    @DatabaseField(columnName = "percent")
    public double percent;

    @Override
    public int compareTo(SalesStage other) {
        return Double.compare(percent, other.percent);
    }
}
