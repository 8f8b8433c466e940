/*
 * Shows who a mass SMS will reach. On create it queries the targets for the filter passed in the
 * intent, then shows the customer and recipient counts and the customer names. The button fetches
 * the remaining SMS quota and opens the texting editor. The filter, customer type, signature and
 * per-message length come from the intent and are passed on unchanged.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.net.SmsCustmCount;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.service.CustomerService2;
import com.garsadex.pocket.customer.vo.CustomerLineVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 群发对象: 按筛选条件列出客户及收信号码数, 下一步进入编辑短信
 */
public class CustmsSelectedActivity extends Activity {

    private CustomerLabelDoc labelDoc;
    private int custmType;
    private String smsSign;
    private int eachSmsLength;
    /**
     * Null until the target query succeeds; next() refuses to go on while it is null.
     */
    private SmsCustmCount count;
    private TextView summary;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.filter_custm);
        Intent intent = getIntent();
        labelDoc = (CustomerLabelDoc) intent.getSerializableExtra("extra_custm_label_doc");
        // Defaults when the extras are absent: customer type 1 and 50 characters per message.
        custmType = intent.getIntExtra("extra_custm_type", 1);
        smsSign = intent.getStringExtra("extra_sms_sign");
        eachSmsLength = intent.getIntExtra("extra_each_sms_len", 50);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        summary = new TextView(this);
        Button next = new Button(this);
        next.setText(R.string.texting);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        root.addView(summary);
        root.addView(next);
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // A null exclusion list asks for every matching customer. Views are touched only inside
        // runOnUiThread. A finishing page or an error leaves the summary and the list empty.
        CustomerService.queryMassTextingTargets(labelDoc, custmType, null, new ResultCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || result.isError) {
                            return;
                        }
                        count = (SmsCustmCount) result.data;
                        summary.setText(getString(R.string.custms_selected_count, count.customerNum, count.receiverNum));
                        // result.list is expected to hold CustomerLineVo items; only their names
                        // are shown.
                        for (Object o : (List<?>) result.list) {
                            adapter.add(((CustomerLineVo) o).name);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private void next() {
        // Also stops when no customer matched, so a send to nobody cannot start.
        if (count == null || count.customerNum == 0) {
            Toast.makeText(this, R.string.validate_custm_count_cannot_be_0, Toast.LENGTH_SHORT).show();
            return;
        }
        CustomerService2.getRemainingSmsCount(new ResultCallback() {
            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || result.isError) {
                            return;
                        }
                        // An empty exclusion list is passed because nobody is dropped on this
                        // page. The remaining count is read from result.data as a Long.
                        IntentLauncher.CustomerNavigator.openMassTexting(CustmsSelectedActivity.this, labelDoc, custmType,
                                count, (Long) result.data, smsSign, eachSmsLength, new ArrayList<Long>());
                    }
                });
            }
        }, true);
    }
}
