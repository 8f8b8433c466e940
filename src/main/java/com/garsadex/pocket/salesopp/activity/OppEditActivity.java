/*
 * Reuses the new-opportunity form and swaps only the title resource.
 */
package com.garsadex.pocket.salesopp.activity;

import com.garsadex.natgas.R;

/**
 * 修改销售机会 extra_sid_of_sales_app: 与新建同样的表单, 保存时改原记录.
 */
public class OppEditActivity extends OppNewActivity {

    @Override
    protected int getTitleRes() {
        return R.string.sales_opp_edit_title;
    }
}
