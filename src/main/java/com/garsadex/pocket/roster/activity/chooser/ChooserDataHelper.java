package com.garsadex.pocket.roster.activity.chooser;

/**
 * 选人列表的数据助手: CompanyChooseFragment 每次创建时新建一个, 目前不带状态
 */
public class ChooserDataHelper {
}
