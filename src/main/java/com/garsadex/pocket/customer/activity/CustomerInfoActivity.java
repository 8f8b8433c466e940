package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.common.callback.DataCallback;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerDetailVo;

/**
 * 客户主页: 客户名称、地址与联系人, 可进入客户详情和新建跟进
 */
public class CustomerInfoActivity extends Activity {

    private long customerSid;
    private TextView infoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.customer_info_title);
        customerSid = getIntent().getLongExtra("customer_sid", 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        infoView = new TextView(this);
        Button detail = new Button(this);
        detail.setText(R.string.detail);
        detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerInfoActivity.this, CustomerDetailActivity.class);
                intent.putExtra("customer_sid", customerSid);
                startActivity(intent);
            }
        });
        Button record = new Button(this);
        record.setText(R.string.new_comunicate_record);
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CustomerInfoActivity.this, CustomerComunicateTypeActivity.class);
                intent.putExtra("key_customer", customerSid);
                startActivity(intent);
            }
        });
        root.addView(infoView);
        root.addView(detail);
        root.addView(record);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CustomerService.getCustomerDetail(customerSid, new DataCallback() {
            @Override
            public <T> void onResult(final DataResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if (result.isError || result.data == null) {
                            infoView.setText(R.string.customer_not_visible_or_not_exist);
                            return;
                        }
                        CustomerDetailVo vo = (CustomerDetailVo) result.data;
                        StringBuilder text = new StringBuilder(vo.name == null ? "" : vo.name);
                        if (vo.deleted) {
                            text.append("\n").append(getString(R.string.customer_delte));
                        }
                        if (vo.address != null) {
                            text.append("\n").append(getString(R.string.address)).append("：").append(vo.address);
                        }
                        for (CustomerDetailVo.ContactVo c : vo.contacts) {
                            text.append("\n").append(getString(R.string.contact_person)).append("：")
                                    .append(c.name == null ? "" : c.name);
                            if (!c.mobiles.isEmpty()) {
                                text.append(" ").append(c.mobiles.get(0));
                            }
                        }
                        infoView.setText(text);
                    }
                });
            }
        }, false);
    }
}
