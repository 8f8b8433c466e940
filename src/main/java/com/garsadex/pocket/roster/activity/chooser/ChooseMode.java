package com.garsadex.pocket.roster.activity.chooser;

/**
 * 选择器打开时已选中的人员如何显示
 */
public enum ChooseMode {
    /** 已选人员可以取消 */
    TYPE_NONE,
    /** 已选人员不可取消(置灰) */
    TYPE_DISABLE
}
