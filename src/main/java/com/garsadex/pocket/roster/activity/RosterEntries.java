package com.garsadex.pocket.roster.activity;

/**
 * 通讯录列表中除群组和联系人之外的行
 */
public class RosterEntries {

    /**
     * "未分配部门"一行: 列在群组之后、联系人之前
     */
    public static class NoGroupMarker {
    }
}
