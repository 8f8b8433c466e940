package com.garsadex.pocket.roster.activity.chooser;

/**
 * 选人界面的广播
 */
public class ChooserActions {

    /** 选中或取消了人员/部门; extra "choose_entity" 为选中的对象 */
    public static final String ACTION_CHOOSE = "com.garsadex.pocket.roster.action.CHOOSE";
}
