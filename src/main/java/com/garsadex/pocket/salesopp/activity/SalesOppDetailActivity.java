/*
 * Shows one opportunity, read locally by its id on each resume, so changes made in the edit screen
 * appear on return. Name and amount always appear; the customer, stage, deadline and note appear
 * only when set. A missing record shows the deleted message. The edit button is added only when
 * the key_from_sales_main flag is set.
 */
package com.garsadex.pocket.salesopp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.salesopp.DistanceFormatter;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.garsadex.pocket.salesopp.service.SalesOppCounter;
import com.garsadex.pocket.utils.DateUtils;

/**
 * 销售机会详情(key_sales_sid): 名称、客户、金额、阶段、预计成交日期与备注, 各有字段名; 从我的机会进入(key_from_sales_main)时可修改.
 */
public class SalesOppDetailActivity extends Activity {

    private long sid;
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sales_opp_detail_title);
        // 0 when the extra is missing.
        sid = getIntent().getLongExtra("key_sales_sid", 0);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        text = new TextView(this);
        root.addView(text);
        if (getIntent().getBooleanExtra("key_from_sales_main", false)) {
            Button edit = new Button(this);
            edit.setText(R.string.sales_opp_edit_title);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentLauncher.SalesOppNavigator.openEditOpp(SalesOppDetailActivity.this, sid);
                }
            });
            root.addView(edit);
        }
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the record is gone, for example deleted while editing, the screen switches to the
        // deleted message.
        SalesOpp opp = SalesOppCounter.queryByServerId(sid);
        if (opp == null) {
            text.setText(R.string.sales_opp_deleted);
            return;
        }
        // A null name shows as empty text.
        StringBuilder b = new StringBuilder(getString(R.string.sales_opp_name_line, opp.content == null ? "" : opp.content));
        if (opp.custSid > 0) {
            // Uses the cached name first, otherwise looks the name up by customer id.
            b.append("\n").append(getString(R.string.sales_opp_customer,
                    opp.custName != null ? opp.custName : CustomerService.getCustomerName(opp.custSid)));
        }
        // The amount line is always shown, with trailing zeros dropped, so 0 appears as "0".
        b.append("\n").append(getString(R.string.sales_opp_price, DistanceFormatter.format(opp.salePrice)));
        if (opp.saleStep != null) {
            b.append("\n").append(getString(R.string.sales_opp_stage_line, opp.saleStep.name));
        }
        if (opp.deadline > 0) {
            b.append("\n").append(getString(R.string.sales_opp_deadline_line,
                    DateUtils.format(opp.deadline, getString(R.string.date_format_day_month_year))));
        }
        // An empty note is left out, just like a null one.
        if (opp.note != null && opp.note.length() > 0) {
            b.append("\n").append(getString(R.string.sales_opp_note_line, opp.note));
        }
        text.setText(b);
    }
}
