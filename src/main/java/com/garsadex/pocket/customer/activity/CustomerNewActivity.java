/*
 * Runs the create-customer screen on top of CustomerCommonEditActivity. parseIntent reads the
 * launch extras, and initViews builds the fields and, when a scanned code was passed, prefills
 * them through ScanCustomerParser. addLabelForms appends one clickable form per attribute type,
 * and buildCustomer turns the non-blank ones into a label document before saveCustomer sends the
 * customer to CustomerService. A save that reports a conflict opens a similar-customer screen with
 * request code 65533, and an OK result for that code makes onActivityResult close this screen.
 * confirmExit asks before discarding entered input.
 */
package com.garsadex.pocket.customer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.util.DialogUtils;
import com.garsadex.pocket.customer.pojo.Customer;
import com.garsadex.pocket.customer.pojo.Customer.CusContact;
import com.garsadex.pocket.customer.pojo.CustomerAttr;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabelRecord;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.customer.vo.CustomerSaveResult;
import com.garsadex.pocket.customer.wedget.ContactInfoFrame;
import com.garsadex.pocket.legwork.activity.NewLegworkActivity;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.uin.common.ScanCustomerParser;
import com.garsadex.pocket.uin.widget.Form;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 新建客户的界面
 */
public class CustomerNewActivity extends CustomerCommonEditActivity {

    /**
     * Set only by addLabelForms, which adds the attribute forms to it.
     */
    private ContactInfoFrame contactFrame;

    /**
     * 展现的字段
     */
    protected final int[] visibleFieldIds = new int[] { 0, 2, 4, 5 };

    /**
     * 是否隐藏可见范围的布局
     */
    private boolean hideVisibleRange;

    /**
     * When null, saveCustomer returns the new sid through setResult; otherwise it starts this
     * screen with the sid.
     */
    private Class returnActivity; // 返回的界面

    /**
     * 从扫描界面扫描的二维码
     */
    private String scannerCode = "";
    private Customer scannedCustomer;

    /**
     * Filled by addLabelForms in creation order; confirmExit checks them for input and
     * buildLabelDoc reads them.
     */
    protected List<TextImageNormalForm> attrForms = new ArrayList<TextImageNormalForm>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected int[] getShownFieldTypes() {
        return visibleFieldIds;
    }

    /**
     * Does nothing when the scanner code is null or empty. initViews calls it last, after
     * setupFields, so the contact forms that fillForm writes into already exist.
     */
    public void fillFromScanner() {
        if (!TextUtils.isEmpty(scannerCode)) {
            scannedCustomer = ScanCustomerParser.parse(scannerCode);
            // 现在是逐个填写
            fillForm(scannedCustomer);
        }

    }

    @Override
    protected void initViews() {
        super.initViews();
        setupFields();
        setEditable(false);
        DialogUtils.show(calendarDialog);

        fillFromScanner();
    }

    @Override
    protected void initButtons() {
        super.initButtons();
        // A customer being created has nothing to delete, so the inherited delete button wrapper
        // is hidden.
        View deleteBtnWrapper = findViewById(R.id.btn_delete_wrapper);
        deleteBtnWrapper.setVisibility(View.GONE);
    }

    /**
     * Adds one form per attribute in overTimeItemManager whose type isAttrShown does not report,
     * marking each type used as it goes. Nothing happens when the frame is null or the manager is
     * empty; otherwise the frame is set back to non-edit mode after the loop.
     */
    @Override
    protected void addLabelForms(ContactInfoFrame contactFrame) {
        this.contactFrame = contactFrame;
        if (this.contactFrame != null) {
            int size = overTimeItemManager.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    CustomerAttr tmp = overTimeItemManager.get(i);
                    if (isAttrShown(tmp.attrType)) {
                        continue;
                    }

                    markAttrUsed(tmp.attrType);
                    // 设置元信息
                    TextImageNormalForm form = new TextImageNormalForm(this);
                    form.setFocusedWhenTouched(true);
                    attrForms.add(form);
                    form.setName(tmp.name);
                    // The extra is the category record for this type, which buildLabelDoc later
                    // uses as the saved category.
                    form.setExtra(attrExtraMap.get(tmp.attrType));
                    form.refresh();
                    form.setValueEllipsize(TextUtils.TruncateAt.END);
                    form.setOnClickListener(labelFieldClickListener);
                    form.showTopDivider(true);
                    form.setTopDividerIndent(true);
                    this.contactFrame.addView(form);
                }
                this.contactFrame.setEditMode(false);
            }
        }

    }

    /**
     * Runs after the superclass has read its own extras. A missing scanner extra yields null,
     * which fillFromScanner treats like an empty string.
     */
    @Override
    protected void parseIntent() {
        super.parseIntent();
        Intent intent = getIntent();
        hideVisibleRange = intent.getBooleanExtra("extra_hide_visible_range", false);
        returnActivity = (Class) intent.getSerializableExtra("extra_activity_return_to");
        setVisibleRangeHidden(hideVisibleRange);
        scannerCode = intent.getStringExtra("extra_customer_from_scanner");
    }

    /**
     * Copies name and address into the two top fields. From the first contact only, it copies the
     * first entry of each list into the first frame's form of that field type: 4 name, 5 mobile, 6
     * phone, 7 title, 8 email, 9 qq, 10 fax, 11 note. A value is written only when its type is
     * shown, the value is non-null and a form exists, so for example mobiles [a, b] puts only a
     * into form 5.
     */
    private void fillForm(Customer customer) {
        if (customer.name != null) {
            addTravelTv.setValue(customer.name);
        }

        if (customer.addr != null) {
            addOverTimeTv.setValue(customer.addr);
        }

        // Forms of the first contact frame, keyed by field type; reasonEdit must hold at least one
        // frame here.
        Map<Integer, Form> formMap = contactFormMap.get(reasonEdit.get(0));

        if (customer.contacts != null && customer.contacts.size() > 0) {
            CusContact cusContact = customer.contacts.get(0);
            if (isFieldShown(4) && cusContact.name != null) {

                Form nameForm = formMap.get(4);
                if (nameForm != null) {
                    nameForm.setValue(cusContact.name);
                }
            }

            if (isFieldShown(5) && cusContact.mobiles != null && cusContact.mobiles.size() > 0) {
                String mobilePhone = cusContact.mobiles.get(0);

                if (mobilePhone != null) {
                    Form pf = formMap.get(5);
                    if (pf != null) {
                        pf.setValue(mobilePhone);
                    }
                }

            }

            if (isFieldShown(6) && cusContact.phones != null && cusContact.phones.size() > 0) {
                String telePhone = cusContact.phones.get(0);

                if (telePhone != null) {
                    Form pf = formMap.get(6);
                    if (pf != null) {
                        pf.setValue(telePhone);
                    }
                }
            }

            if (isFieldShown(7) && cusContact.titles != null && cusContact.titles.size() > 0) {
                String job = cusContact.titles.get(0);

                if (job != null) {
                    Form pf = formMap.get(7);
                    if (pf != null) {
                        pf.setValue(job);
                    }
                }
            }

            if (isFieldShown(9) && cusContact.qqs != null && cusContact.qqs.size() > 0) {
                String qq = cusContact.qqs.get(0);

                if (qq != null) {
                    Form pf = formMap.get(9);
                    if (pf != null) {
                        pf.setValue(qq);
                    }
                }
            }

            if (isFieldShown(8) && cusContact.emails != null && cusContact.emails.size() > 0) {
                String email = cusContact.emails.get(0);

                if (email != null) {
                    Form pf = formMap.get(8);
                    if (pf != null) {
                        pf.setValue(email);
                    }
                }
            }

            if (isFieldShown(10) && cusContact.faxes != null && cusContact.faxes.size() > 0) {
                String fax = cusContact.faxes.get(0);

                if (fax != null) {
                    Form pf = formMap.get(10);
                    if (pf != null) {
                        pf.setValue(fax);
                    }
                }
            }

            // The note is a single string, so empty text is skipped as well as null.
            if (isFieldShown(11) && !TextUtils.isEmpty(cusContact.note)) {
                Form rf = formMap.get(11);
                if (rf != null) {
                    rf.setValue(cusContact.note);
                }
            }
        }

    }

    /**
     * Only an OK result for 65533, the request code saveCustomer uses for the similar-customer
     * screen, is handled. If the data asks to modify a customer, with a non-null customer and a
     * positive sid, the override screen opens first; in every case the data becomes this screen's
     * result and the screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
        case 65533:
            if (data != null) {
                // 进行修改页面
                boolean modify = data.getBooleanExtra("extra_to_modify", false);
                if (modify) {
                    Customer customer = (Customer) data
                            .getParcelableExtra("extra_customer_to_modify");
                    long custmSid = data.getLongExtra("extra_customer_sid_to_be_modify", 0);

                    if (customer != null && custmSid > 0) {
                        IntentLauncher.CustomerNavigator.openCustomerOverride(
                                CustomerNewActivity.this, custmSid, customer,
                                NewLegworkActivity.class.equals(returnActivity));
                    }
                }
            }
            setResult(RESULT_OK, data);
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * Only the yes button has a listener, and it closes the screen.
     */
    private void showDiscardDialog() {

        MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(this);
        builder.setMessage(getString(R.string.is_cancel_create))
                .setPositiveText(getString(R.string.yes))
                .setPositiveListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).setNegativeText(getString(R.string.no));
        builder.show();
    }

    /**
     * Asks before leaving at the first check that finds input, and closes without asking only when
     * every check finds nothing. In read-only mode the attribute and contact checks are skipped
     * and the question is always shown.
     */
    @Override
    protected void confirmExit() {

        // True when a customer is being edited or either top field has text.
        boolean isInfoNotFilled = editingCustomer != null
                || addTravelTv != null
                    && !TextUtils.isEmpty(addTravelTv.getValue())
                || addOverTimeTv != null
                    && !TextUtils.isEmpty(addOverTimeTv.getValue());

        if (isInfoNotFilled) {
            // 弹出对话框
            showDiscardDialog();
            return;
        }

        // These three values are trimmed, so whitespace alone counts as empty.
        if (scrollView != null && !TextUtils.isEmpty(scrollView.getValue().trim())) {
            // 弹出对话框
            showDiscardDialog();
            return;
        }
        if (travelLayout != null && !TextUtils.isEmpty(travelLayout.getValue().trim())) {
            // 弹出对话框
            showDiscardDialog();
            return;
        }
        if (totalHoursFieldView != null && !TextUtils.isEmpty(totalHoursFieldView.getValue().trim())) {
            // 弹出对话框
            showDiscardDialog();
            return;
        }

        if (!isReadOnly()) {
            if (attrForms != null) {
                for (TextImageNormalForm attrForm : attrForms) {
                    if (!TextUtils.isEmpty(attrForm.getValue().trim())) {
                        // 弹出对话框
                        showDiscardDialog();
                        return;
                    }
                }
            }
            // Contact form values are not trimmed, so spaces count as input. A frame can also
            // count as changed through isFrameModified while all its forms are empty.
            for (ContactInfoFrame cif : reasonEdit) {
                Map<Integer, Form> fm = contactFormMap.get(cif);
                for (Form f : fm.values()) {
                    if (!TextUtils.isEmpty(f.getValue())) {
                        // 弹出对话框
                        showDiscardDialog();
                        return;
                    }
                }
                if (isFrameModified(cif)) {
                    // 弹出对话框
                    showDiscardDialog();
                    return;
                }
            }
            finish();
        } else {
            showDiscardDialog();
        }

    }

    /**
     * Builds one record per non-blank attribute form: the category comes from getExtra and a
     * single child from getBackup. For example, three forms with two filled give two records, each
     * holding one child.
     */
    protected CustomerLabelDoc buildLabelDoc() {
        CustomerLabelDoc doc = new CustomerLabelDoc();
        for (TextImageNormalForm tif : attrForms) {
            if (!TextUtils.isEmpty(tif.getValue().trim())) {
                // 不为空,填到 模型
                CustomerLabelRecord categreyRecord = (CustomerLabelRecord) tif.getExtra();
                CustomerLabelRecord labelRecord = (CustomerLabelRecord) tif.getBackup();
                // A fresh record wraps the category label, so the category record's own child list
                // is not changed.
                CustomerLabelRecord cr = new CustomerLabelRecord();
                cr.customerLabel = categreyRecord.customerLabel;
                cr.childCustomerLabels.add(labelRecord);
                doc.labelRecords.add(cr);
            }
        }
        return doc;
    }

    @Override
    protected Customer buildCustomer() {
        Customer customer = super.buildCustomer();
        customer.labelDoc = buildLabelDoc();
        return customer;
    }

    /**
     * A result that arrives while the screen is finishing or destroyed is dropped without
     * dismissing the loading dialog. Errors go to ErrorHandler, and success is handled on the UI
     * thread.
     */
    @Override
    protected void saveCustomer(final Customer customer) {
        showLoading(R.string.customer_creating);
        CustomerService.createCustomer(customer, false, new ResultCallback() {

            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                dismissLoadingDialog();
                if (result.isError) {
                    new ErrorHandler().showError(CustomerNewActivity.this, result.errorCode);
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            CustomerSaveResult res = (CustomerSaveResult) result.data;
                            // With no conflict, the sid goes back under extra_custm_sid_created or
                            // is sent to returnActivity. CLEAR_TOP with SINGLE_TOP reuses that
                            // screen if it is already in the task and closes the screens above it.
                            if (res.conflict == null) {
                                if (returnActivity == null) {
                                    Intent intent = new Intent();
                                    intent.putExtra("extra_custm_sid_created",
                                            res.sid);
                                    setResult(RESULT_OK, intent);
                                } else {

                                    long sid = res.sid;
                                    Intent intent = new Intent(CustomerNewActivity.this,
                                            returnActivity);
                                    intent.putExtra("extra_customer_sid_selected", sid);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                                finish();
                            } else {
                                // A conflict keeps this screen open and lists the similar
                                // customers; their outcome comes back through onActivityResult.
                                IntentLauncher.CustomerNavigator.openSimilarCustomer(
                                        CustomerNewActivity.this,
                                        customer, (ArrayList) res.conflict.items,
                                        returnActivity,
                                        65533);
                            }
                        }
                    });
                }
            }

        });
    }
}
