/*
 * Builds the form in code and fills it from a stored opportunity when an id extra is present. The
 * opp field is the one object that every picker and the save step write into. The chosen customer
 * arrives through onNewIntent, stage and deadline come from dialogs, and the stage list loads
 * asynchronously into the stages field. Saving copies the text fields into opp and hands it to the
 * service; on success the screen closes with RESULT_OK, on failure it shows a message. Subclasses
 * change only the title, through getTitleRes.
 */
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
import com.garsadex.pocket.acl.activity.SelectSaleStepDialog;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.LoadCallback;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.salesopp.DistanceFormatter;
import com.garsadex.pocket.salesopp.pojo.SalesOpp;
import com.garsadex.pocket.salesopp.pojo.SalesStage;
import com.garsadex.pocket.salesopp.service.SalesOppCounter;
import com.garsadex.pocket.salesopp.service.SalesOppService;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.ProgressUtils;
import com.garsadex.pocket.workflow.activity.apply.overtime.BaseTimeSelectDialog;
import com.garsadex.pocket.workreport.wedgit.ReportTimeDayDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 新建销售机会: 名称、金额、销售阶段(销售机会设置里企业的阶段)、预计成交时间、备注与所属客户(extra_custm_sid, 或选择客户页带回的 extra_customer_sid_selected).
 * 子类 OppEditActivity 修改 extra_sid_of_sales_app 的机会.
 */
public class OppNewActivity extends Activity {

    /**
     * Starts as a blank opportunity; onCreate replaces it with the stored object when an id is
     * given, so later edits write into that object.
     */
    private SalesOpp opp = new SalesOpp();
    private EditText name;
    private EditText price;
    private EditText note;
    private TextView customer;
    private TextView stage;
    private TextView deadline;
    /** 企业的销售阶段, 按赢单率从小到大; 没有设置时为空, 阶段一行无可选 */
    private List<SalesStage> stages = new ArrayList<SalesStage>();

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
                // Passes this activity's runtime class, so a subclass also receives the choice;
                // the chosen customer is picked up in onNewIntent from
                // extra_customer_sid_selected.
                IntentLauncher.CustomerNavigator.openCustomerListSelect(OppNewActivity.this, OppNewActivity.this.getClass(), true, 1);
            }
        });
        name = new EditText(this);
        name.setHint(R.string.sales_opp_name);
        price = new EditText(this);
        price.setHint(R.string.sales_opp_price_hint);
        // Decimal keypad only; save still parses defensively, because the field can hold text such
        // as a lone "." that is not a number.
        price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        stage = new TextView(this);
        stage.setHint(R.string.sales_opp_stage_hint);
        stage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectStage();
            }
        });
        deadline = new TextView(this);
        deadline.setHint(R.string.sales_opp_deadline_hint);
        deadline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDeadline();
            }
        });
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
        root.addView(row(R.string.sales_opp_stage, stage));
        root.addView(row(R.string.sales_opp_deadline, deadline));
        root.addView(row(R.string.sales_opp_note, note));
        root.addView(save);
        setContentView(root);

        // A missing extra or id 0 means create. A positive id with no local record leaves a blank
        // opp, and the extra_custm_sid customer is not applied in that case.
        long sid = getIntent().getLongExtra("extra_sid_of_sales_app", 0);
        if (sid > 0) {
            SalesOpp old = SalesOppCounter.queryByServerId(sid);
            if (old != null) {
                opp = old;
                name.setText(opp.content);
                // Shows the stored amount with at most two decimals and no trailing zeros, so
                // 12.50 appears as 12.5.
                price.setText(DistanceFormatter.format(opp.salePrice));
                note.setText(opp.note);
            }
        } else {
            opp.custSid = getIntent().getLongExtra("extra_custm_sid", 0);
        }
        // Displays what opp holds now; stages are loaded only after this, so the stage picker does
        // nothing until loading finishes.
        showCustomer();
        showStageAndDeadline();
        loadStages();
    }

    /** 企业的销售阶段: 从服务端取到本地后读出(正在加载…); 取不到时用手机上已有的 */
    private void loadStages() {
        // The callback's result is never inspected; onResult reads the stages back through
        // getSalesStages in every case.
        SalesOppCounter.loadSettings(new LoadCallback() {
            @Override
            public void onStart() {
                ProgressUtils.showProgress(OppNewActivity.this, R.string.load_data);
            }

            @Override
            public <T> void onResult(CallbackResult<T> result) {
                final List<SalesStage> loaded = SalesOppCounter.getSalesStages();
                // Dismissing the progress dialog and replacing stages run on the UI thread. A null
                // list becomes an empty one, so the isEmpty check in selectStage still works.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressUtils.dismissProgress();
                        stages = loaded == null ? new ArrayList<SalesStage>() : loaded;
                        // Sorting fixes the order that the picker's indexes later refer to.
                        Collections.sort(stages);
                    }
                });
            }
        });
    }

    /** 一行: 字段名, 其后是字段 */
    private View row(int label, View field) {
        LinearLayout row = new LinearLayout(this);
        TextView text = new TextView(this);
        text.setText(label);
        // A minimum width of seven ems lines the labels up across rows; weight 1 with width 0
        // gives the field the rest of the row.
        text.setMinEms(7);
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
        // Only an intent carrying the selected-customer extra changes the customer; the cached
        // name is cleared so showCustomer looks the name up again by the new id.
        if (intent.hasExtra("extra_customer_sid_selected")) {
            opp.custSid = intent.getLongExtra("extra_customer_sid_selected", 0);
            opp.custName = null;
            showCustomer();
        }
    }

    private void showCustomer() {
        // An id of 0 or less shows empty text; otherwise it shows the cached name, or else the
        // name CustomerService finds for the id.
        customer.setText(opp.custSid <= 0 ? "" : opp.custName != null ? opp.custName : CustomerService.getCustomerName(opp.custSid));
    }

    private void showStageAndDeadline() {
        stage.setText(opp.saleStep == null ? "" : opp.saleStep.name);
        // A deadline of 0 or less shows empty text; otherwise it is formatted with the
        // day-month-year pattern.
        deadline.setText(opp.deadline <= 0 ? "" : DateUtils.format(opp.deadline, getString(R.string.date_format_day_month_year)));
    }

    /** 从企业的销售阶段中选一个; 没有设置阶段时无可选 */
    private void selectStage() {
        // Before the stages load, or when none are set, a tap does nothing.
        if (stages.isEmpty()) {
            return;
        }
        String[] names = new String[stages.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = stages.get(i).name;
        }
        final SelectSaleStepDialog dialog = new SelectSaleStepDialog(this, names);
        dialog.setTitleText(R.string.sales_opp_stage_hint);
        dialog.setCancelCallback(new SelectSaleStepDialog.CancelCallback() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.setOnButtonListener(new BaseTimeSelectDialog.OnButttonListener() {
            @Override
            public void onClick(List<BaseTimeSelectDialog.TimeItem> picked) {
                // The picked index maps back into stages, so the names array must keep the list's
                // order; only the first picked item is used.
                opp.saleStep = stages.get(picked.get(0).index);
                showStageAndDeadline();
                dialog.dismiss();
            }
        });
        // Preselects the current stage by name, or passes an empty string when none is chosen.
        dialog.selectItem(opp.saleStep == null ? "" : opp.saleStep.name);
        dialog.show();
    }

    /** 预计成交时间: 选一天(当地时区的零点), 初始为已选的那天或今天 */
    private void selectDeadline() {
        final ReportTimeDayDialog dialog = new ReportTimeDayDialog(this);
        // The day the user picks is worked out in the time zone DateUtils returns.
        dialog.setTimeZone(DateUtils.getTimeZone());
        dialog.setTitleText(R.string.sales_opp_deadline_hint);
        dialog.setOnButtonListener(new ReportTimeDayDialog.OnButttonListener() {
            @Override
            public void onClick(long time) {
                dialog.dismiss();
                opp.deadline = time;
                showStageAndDeadline();
            }
        });
        dialog.setTime(opp.deadline > 0 ? opp.deadline : System.currentTimeMillis());
        dialog.show();
    }

    private void save() {
        // A customer is required before any form field is read; an id of 0 or less counts as none
        // chosen.
        if (opp.custSid <= 0) {
            Toast.makeText(this, R.string.please_select_customer, Toast.LENGTH_SHORT).show();
            return;
        }
        opp.content = name.getText().toString();
        try {
            // An empty amount saves as 0. Text that fails to parse, such as ".", stops the save
            // with the amount hint, after opp.content has already been updated.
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
                        // Result handling is skipped once the screen is finishing.
                        if (isFinishing()) {
                            return;
                        }
                        if (result.isError) {
                            // An invalid-parameter code shows the empty-name message, a deleted
                            // record shows its own message, and any other code shows
                            // ErrorHandler's text.
                            Toast.makeText(OppNewActivity.this, result.errorCode == CallbackUtils.CODE_INVALID_PARAM
                                    ? getString(R.string.sales_opp_name_empty) : result.errorCode == ErrorCodes.RECORD_DELETED
                                    ? getString(R.string.sales_opp_deleted)
                                    : new ErrorHandler().getErrorMessage(OppNewActivity.this, result.errorCode), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // RESULT_OK tells the caller the save succeeded before this screen closes.
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }
}
