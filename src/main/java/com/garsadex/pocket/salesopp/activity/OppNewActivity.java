package com.garsadex.pocket.salesopp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.salesopp.DistanceFormatter;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.garsadex.pocket.salesopp.service.SalesOppCounter;
import com.garsadex.pocket.salesopp.service.SalesOppService;

/**
 * 新建销售机会: 名称、金额、备注与所属客户(extra_custm_sid, 或选择客户页带回的 extra_customer_sid_selected).
 * 子类 OppEditActivity 修改 extra_sid_of_sales_app 的机会.
 */
public class OppNewActivity extends Activity {

    private SalesOpp opp = new SalesOpp();
    private EditText name;
    private EditText price;
    private EditText note;
    private TextView customer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getTitleRes());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        customer = new TextView(this);
        customer.setHint(R.string.please_select_customer);
        customer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.CustomerNavigator.openCustomerListSelect(OppNewActivity.this, OppNewActivity.this.getClass(), true, 1);
            }
        });
        name = new EditText(this);
        name.setHint(R.string.sales_opp_name);
        price = new EditText(this);
        price.setHint(R.string.sales_opp_price_hint);
        price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        note = new EditText(this);
        note.setHint(R.string.sales_opp_note);
        Button save = new Button(this);
        save.setText(R.string.sales_opp_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        root.addView(row(R.string.customer, customer));
        root.addView(row(R.string.sales_opp_name, name));
        root.addView(row(R.string.sales_opp_price_label, price));
        root.addView(row(R.string.sales_opp_note, note));
        root.addView(save);
        setContentView(root);

        long sid = getIntent().getLongExtra("extra_sid_of_sales_app", 0);
        if (sid > 0) {
            SalesOpp old = SalesOppCounter.queryByServerId(sid);
            if (old != null) {
                opp = old;
                name.setText(opp.content);
                price.setText(DistanceFormatter.format(opp.salePrice));
                note.setText(opp.note);
            }
        } else {
            opp.custSid = getIntent().getLongExtra("extra_custm_sid", 0);
        }
        showCustomer();
    }

    /** 一行: 字段名, 其后是字段 */
    private View row(int label, View field) {
        LinearLayout row = new LinearLayout(this);
        TextView text = new TextView(this);
        text.setText(label);
        text.setMinEms(5);
        row.addView(text);
        row.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    protected int getTitleRes() {
        return R.string.sales_opp_new_title;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("extra_customer_sid_selected")) {
            opp.custSid = intent.getLongExtra("extra_customer_sid_selected", 0);
            opp.custName = null;
            showCustomer();
        }
    }

    private void showCustomer() {
        customer.setText(opp.custSid <= 0 ? "" : opp.custName != null ? opp.custName : CustomerService.getCustomerName(opp.custSid));
    }

    private void save() {
        opp.content = name.getText().toString();
        try {
            opp.salePrice = price.getText().length() == 0 ? 0 : Double.parseDouble(price.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.sales_opp_price_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        opp.note = note.getText().toString();
        SalesOppService.save(opp, new ResultCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if (result.isError) {
                            Toast.makeText(OppNewActivity.this, result.errorCode == CallbackUtils.CODE_INVALID_PARAM
                                    ? R.string.sales_opp_name_empty : R.string.sales_opp_deleted, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }
}
