/*
 * Enterprise-service account screen: it supplies the title, the log tag and the names of three
 * rows that belong to the base account activity.
 */
package com.garsadex.pocket.store.activity;

import com.garsadex.natgas.R;

/**
 * 企业服务:在用服务和历史购买
 *
 */
public class EnterpriseAccountActivity extends BaseAccountActivity {
    @Override
    protected String getTitleText() {
        return getString(R.string.enterprise_account);
    }

    @Override
    protected String getLogTag() {
        return "EnterpriseAccountActivity";
    }

    @Override
    protected void onExtraSetup() {
        // These row fields come from the base class, which must have created them before this hook
        // runs.
        serviceInUseItem.setName(R.string.product_in_use_title);
        historyItem.setName(R.string.history_of_buy);
        billSettingItem.setName(R.string.store_bill_setting);
    }

    @Override
    protected boolean isServiceInUse() {
        // Returns true unconditionally.
        return true;
    }

}
