package com.garsadex.pocket.salesopp.activity;

import com.garsadex.pocket.customer.activity.CustomerRecordDetailActivity;

/**
 * 销售机会的跟进记录详情: 与客户跟进记录详情相同(记录 comrecordSid).
 */
public class SalesOppRecordDetailActivity extends CustomerRecordDetailActivity {
}
