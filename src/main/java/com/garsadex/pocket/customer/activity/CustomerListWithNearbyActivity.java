package com.garsadex.pocket.customer.activity;

/**
 * 新建外勤时选择客户: 与 CustomerListSelectActivity 相同的列表与返回方式
 * (IntentLauncher 以此类区分来自外勤还是来自新建销售机会).
 */
public class CustomerListWithNearbyActivity extends CustomerListSelectActivity {
}
