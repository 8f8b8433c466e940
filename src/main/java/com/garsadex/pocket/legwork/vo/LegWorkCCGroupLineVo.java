package com.garsadex.pocket.legwork.vo;

import com.garsadex.pocket.roster.vo.DepartChooseGroup;

/**
 * 外勤统计中的一个部门: 部门ID、名称与时间段内的外勤数; deleted 为部门已删除.
 * 作为 DepartChooseGroup 交给部门选择页.
 */
public class LegWorkCCGroupLineVo extends DepartChooseGroup {

    public boolean deleted;

    public LegWorkCCGroupLineVo() {
    }
}
