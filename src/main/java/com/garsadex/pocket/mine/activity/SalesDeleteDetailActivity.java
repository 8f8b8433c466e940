/*
 * Shows a read-only detail page for a removed sales opportunity that arrives in the launching
 * Intent, with the customer name passed as a separate extra. onCreate binds the views and then
 * calls loadData. loadData runs a background task that collects the followers' pids and asks
 * ContactService for the matching contacts, adding them to the shared contacts list. When the task
 * finishes, onPostExecute hides the loading dialog and fillDetails shows each row that has data,
 * storing the shown text as that row's tag. A long press on a row reads the tag back and offers a
 * one-item copy dialog; the member strip appears only when contacts were collected, and it allows
 * no adding or removing.
 */
package com.garsadex.pocket.mine.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.salesopp.DistanceFormatter;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.uin.common.MemberLayout;
import com.garsadex.pocket.utils.AsyncTaskHandle;
import com.garsadex.pocket.utils.ClipboardUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * 已经移除的销售机会记录详情
 */
public class SalesDeleteDetailActivity extends BaseImageCacheActivity implements View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Kept so that onDestroy can cancel the load if the page closes while it is still running.
     */
    private AsyncTaskHandle loadTask;
    private SalesOpp salesOpp;
    private String customerName;
    // 销售机会表单
    private View saleNameLayout;
    private View customerNameLayout;
    private View saleStepLayout;
    private View saleMoneyLayout;
    private View saleTimeLayout;
    private View saleNoteLayout;

    private TextView saleNameText;
    private TextView customerNameText;
    private TextView saleStepText;
    private TextView saleMoneyText;
    private TextView saleTimeText;
    private TextView saleNoteText;

    protected MemberLayout memberLayout;
    /**
     * Filled by the ContactService callback inside the background task, then read by fillDetails
     * and handed to memberLayout as its contact list.
     */
    private List<Contact> contacts = new ArrayList<Contact>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_sales_detail);
        initViews();
        loadData();
    }

    private void initViews() {
        // 初始化
        TitleBar.createTitleWithListener(this, R.string.sale_detail, this, ImageButton.class,
                R.drawable.new_back_btn, TitleBar.separatorMarker);
        saleNameLayout = findViewById(R.id.linear_sale_name);
        customerNameLayout = findViewById(R.id.linear_customer_name);
        saleStepLayout = findViewById(R.id.linear_sale_step);
        saleMoneyLayout = findViewById(R.id.linear_sale_money);
        saleTimeLayout = findViewById(R.id.linear_sale_time);
        saleNoteLayout = findViewById(R.id.linear_sale_note);

        memberLayout = (MemberLayout) findViewById(R.id.ml_member);

        saleNameText = (TextView) findViewById(R.id.sale_name_name);
        customerNameText = (TextView) findViewById(R.id.customer_name_name);
        saleStepText = (TextView) findViewById(R.id.sale_step_name);
        saleMoneyText = (TextView) findViewById(R.id.sale_money_content);
        saleTimeText = (TextView) findViewById(R.id.sale_time_content);
        saleNoteText = (TextView) findViewById(R.id.sale_note_content);
        // If either extra is missing the field is null: a null salesOpp makes fillDetails skip
        // every row, and an empty or null customerName leaves only the customer row hidden.
        salesOpp = getIntent().getParcelableExtra("customer_obj");
        customerName = getIntent().getStringExtra("data");

        // All six rows share one long-click handler; showCopyDialog acts only on rows whose tag
        // fillDetails set to a String, so a row without data gets no dialog.
        saleNameLayout.setOnLongClickListener(this);
        customerNameLayout.setOnLongClickListener(this);
        saleStepLayout.setOnLongClickListener(this);
        saleMoneyLayout.setOnLongClickListener(this);
        saleTimeLayout.setOnLongClickListener(this);
        saleNoteLayout.setOnLongClickListener(this);
    }

    private void loadData() {
        showLoading(R.string.load_data);
        loadTask = new AsyncTaskHandle() {
            @Override
            protected Object doInBackground(Object[] params) {

                // Duplicate pids are kept here and removed when the list is wrapped in a HashSet
                // for the lookup below.
                List<Long> pids = new ArrayList<Long>();
                if (salesOpp != null && CollectionUtils.isNotEmpty(salesOpp.followers)) {
                    for (SalesOpp.Follower f : salesOpp.followers) {
                        // Null entries are skipped, so the lookup receives only real follower
                        // pids.
                        if (f != null) {
                            pids.add(f.pid);
                        }
                    }
                    ContactService.getContactsByPids(new HashSet<Long>(pids), new ResultCallback() {
                        @Override
                        public  <T> void onResult(CallbackResult<T> result) {
                            // A null or error result leaves contacts unchanged, and the member
                            // strip then stays hidden.
                            if (result != null && !result.isError) {
                                contacts.addAll((List) result.list);
                            }
                        }
                    });
                }
                // The return value is not used; onPostExecute reads the salesOpp and contacts
                // fields directly.
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                dismissLoadingDialog();
                fillDetails();
            }
        };
        // Passes an empty params array because doInBackground reads its inputs from fields.
        loadTask.execute(new Object[0]);
    }

    private void fillDetails() {
        if (salesOpp != null) {
            // 机会名称显示
            if (!TextUtils.isEmpty(salesOpp.content)) {
                saleNameText.setText(salesOpp.content);
                saleNameLayout.setVisibility(View.VISIBLE);
                saleNameLayout.setTag(salesOpp.content);
            }

            // 机会客户显示
            if (!TextUtils.isEmpty(customerName)) {
                customerNameText.setText(customerName);
                customerNameLayout.setVisibility(View.VISIBLE);
                customerNameLayout.setTag(customerName);
            }

            // 销售进程
            if (salesOpp.saleStep != null) {
                // The label joins the step name with its percent; the (int) cast drops any
                // fraction, so a step "Deal" at 60.7 reads "Deal(60%)".
                String st = salesOpp.saleStep.name + "(" + (int) salesOpp.saleStep.percent + "%)";
                saleStepText.setText(st);
                saleStepLayout.setVisibility(View.VISIBLE);
                saleStepLayout.setTag(st);
            }

            // 销售金额
            if (salesOpp.salePrice > 0) {
                saleMoneyText.setText(DistanceFormatter.format(salesOpp.salePrice));
                saleMoneyLayout.setVisibility(View.VISIBLE);
                // The tag takes the formatted text from the view, so the copy holds exactly what
                // is displayed.
                saleMoneyLayout.setTag(saleMoneyText.getText().toString());
            }

            // 预计成交时间
            if (salesOpp.deadline > 0) {
                String dayF = getString(R.string.date_format_day_month_year);
                String date_s = DateUtils.format(salesOpp.deadline, dayF);
                saleTimeText.setText(date_s);
                saleTimeLayout.setVisibility(View.VISIBLE);
                saleTimeLayout.setTag(date_s);
            }

            // 备注
            if (!TextUtils.isEmpty(salesOpp.note)) {
                saleNoteText.setText(salesOpp.note);
                saleNoteLayout.setVisibility(View.VISIBLE);
                saleNoteLayout.setTag(salesOpp.note);
            }
        }
        // Only the contacts collected by the time the load finishes are shown; with none,
        // setupMemberLayout is not called and the member area stays as the layout defines it.
        if (contacts.size() > 0) {
            setupMemberLayout();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
        case R.id.view_title_left:
            finish();
            break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        showCopyDialog(v);
        // Returning true consumes the long press, so the row does not also get a click after the
        // dialog opens.
        return true;
    }

    /**
     * 功能描述: 长按弹出复制对话框
     *
     * @param v
     */
    private void showCopyDialog(View v) {
        final Object tag = v.getTag();
        // Only String tags set by fillDetails open the dialog; other views and untagged rows are
        // ignored.
        if (tag != null && tag instanceof String) {
            final String text = (String) tag;
            // 弹出复制对话框
            String[] operStrings = new String[1];
            operStrings[0] = getString(R.string.copy);
            MoaSelectDialog dialog = new MoaSelectDialog(this, R.string.operation,
                    operStrings, new MoaSelectDialog.OnItemSelectListener() {

                        @Override
                        public void onItemSelected(int which, String item) {
                            switch (which) {
                            // Index 0 is the single "copy" entry built above.
                            case 0:
                                ClipboardUtils.copy((CharSequence) text);
                                break;
                            }
                        }
                    });
            dialog.setCancelable(true);
            dialog.show();
        }
    }

    private void setupMemberLayout() {
        // The outer member_layout container is revealed here because the page shows followers only
        // when some were found.
        findViewById(R.id.member_layout).setVisibility(View.VISIBLE);
        memberLayout.setActivity(this);
        memberLayout.setImageWorker(imageWorker);
        memberLayout.setCanSelfDelete(true);
        // Both checks return false, so the member list cannot be added to or removed from on this
        // page.
        memberLayout.setItemManager(new MemberLayout.ItemManager() {

            @Override
            public boolean canAdd(List<Contact> members) {
                return false;
            }

            @Override
            public boolean canRemove(List<Contact> members) {
                return false;
            }

        });
        memberLayout.setContactWatcher(new MemberLayout.ContactWatcher() {

            @Override
            public boolean canRemove(Contact contact) {
                return false;
            }

            @Override
            public void onRemoved(Contact contact) {

            }

            @Override
            public void onAdded(Contact contact) {

            }

        });
        // Empty add and delete labels go with the disabled add and remove actions.
        memberLayout.setTextSetter(new MemberLayout.TextSetter() {

            @Override
            public String getDeleteText() {
                return "";
            }

            @Override
            public String getAddText() {
                return "";
            }
        });
        memberLayout.setContacts(contacts);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // memberLayout is bound in onCreate before onStart runs, so the refresh always has a view
        // to work on, including each return to the page.
        memberLayout.refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the background work if it is still running.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

}
