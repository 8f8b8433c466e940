package com.garsadex.pocket.customer;

import android.app.Activity;
import android.content.Intent;

import com.garsadex.pocket.customer.activity.CustomerSearchWithNearbyActivity;
import com.garsadex.pocket.customer.search.CustomerSearchType;

/**
 * 周边客户页标题右侧"查找客户"打开的页面: 按名称搜索我跟进的客户, 点击进入客户主页.
 */
public class CustomerIntentHelper {

    public static Intent createIntent(Activity activity) {
        Intent intent = new Intent(activity, CustomerSearchWithNearbyActivity.class);
        intent.putExtra("key_search_type", CustomerSearchType.FOLLOW.toString());
        return intent;
    }
}
