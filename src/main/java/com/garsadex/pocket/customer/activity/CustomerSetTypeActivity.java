/*
 * Lets the user edit one customer label group: its name and its ordered list of child labels,
 * shown in a drag-sortable list whose footer appends blank entries. The group arrives as a
 * serialized record in the intent extra "data", and the children in "data_extra" are kept as the
 * baseline for change detection. The finish button runs validateLabels, which rebuilds childLabels
 * from the adapter, then hasChanges compares against the baseline before
 * CustomerService.modifyLabel sends the record. Back and cancel rebuild childLabels without
 * validation and ask before discarding edits. The group name is edited in
 * ModifyCustomerTagNameActivity and comes back through onActivityResult, and delete goes through a
 * confirmation dialog to CustomerService.deleteLabel.
 */
package com.garsadex.pocket.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.customer.adapter.CustomerLabelAdapter;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.uin.widget.dslv.DragSortListView;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.utils.ProgressUtils;
import com.garsadex.pocket.workreport.wedgit.ListItemViewFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 编辑客户标签名称及其类型
 */
public class CustomerSetTypeActivity extends BaseFragmentActivity implements View.OnClickListener, DragSortListView.DropListener,
        DragSortListView.RemoveListener {

    private TitleBar titleBar;
    private LayoutInflater inflater;
    private TextImageNormalForm tagForm;
    private DragSortListView listView;
    private CustomerLabelAdapter labelAdapter;

    /**
     * Child labels as last collected from the adapter by validateLabels or handleBack; on save
     * this list becomes the record's children, so it must be rebuilt before hasChanges or the
     * request reads it.
     */
    private List<CustomerLabelDoc.CustomerLabelRecord> childLabels = new ArrayList<CustomerLabelDoc.CustomerLabelRecord>();
    /**
     * Baseline children from the "data_extra" extra, compared index by index in hasChanges; stays
     * empty when that extra or its children are missing.
     */
    private List<CustomerLabelDoc.CustomerLabelRecord> originalChildLabels = new ArrayList<CustomerLabelDoc.CustomerLabelRecord>();

    /**
     * Working group name: starts as the record's name, is replaced by the rename screen's result,
     * and is written into the record only just before the save request.
     */
    private String tagName;
    /**
     * Record being edited, read from the "data" extra; loadIntentData closes the screen when it or
     * its label is null.
     */
    private CustomerLabelDoc.CustomerLabelRecord editingRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_set_type);
        initViews();
        loadIntentData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Must run after initViews, because it fills tagForm and labelAdapter, which initViews
     * creates.
     */
    private void loadIntentData() {
        editingRecord = (CustomerLabelDoc.CustomerLabelRecord) getIntent().getSerializableExtra("data");
        if (editingRecord == null || editingRecord.customerLabel == null) {
            showToastRes(R.string.data_error);
            this.finish();
            return;
        }
        tagName = editingRecord.customerLabel.name;

        // A label id of 0 turns off renaming and deleting: the arrow is hidden, the delete area is
        // made invisible and tagForm gets no click listener, so the tag_layout branch of onClick
        // cannot be reached.
        tagForm.setArrowVisible(editingRecord.customerLabel.id != 0);
        tagForm.setValue(editingRecord.customerLabel.name);
        findViewById(R.id.del_layout).setVisibility(editingRecord.customerLabel.id == 0 ? View.INVISIBLE : View.VISIBLE);
        tagForm.setOnClickListener(editingRecord.customerLabel.id == 0 ? null : this);

        // childLabels and the adapter start with the same children; after this, edits go only
        // through the adapter until childLabels is rebuilt.
        if (editingRecord.childCustomerLabels != null) {
            childLabels.addAll(editingRecord.childCustomerLabels);
            labelAdapter.addRecords(childLabels);
        }

        CustomerLabelDoc.CustomerLabelRecord originalTag = (CustomerLabelDoc.CustomerLabelRecord) getIntent()
                .getSerializableExtra("data_extra");
        if (originalTag != null && originalTag.childCustomerLabels != null) {
            originalChildLabels.addAll(originalTag.childCustomerLabels);
        }
    }

    public void initViews() {

        // The left title item is a cancel text and the right one a finish text; both report to
        // onClick as view_title_left and view_title_right.
        titleBar = TitleBar.createTitleWithListener(this, R.string.customer_type_record,
                this,
                TextView.class, R.string.cancel,
                TitleBar.separatorMarker,
                TextView.class, R.string.finish);

        tagForm = (TextImageNormalForm) findViewById(R.id.tag_layout);
        inflater = LayoutInflater.from(this);

        listView = (DragSortListView) findViewById(android.R.id.list);
        // The footer is added before setAdapter, which older Android ListView versions require for
        // footers to appear.
        addFooter();

        labelAdapter = new CustomerLabelAdapter(this);
        listView.setAdapter(labelAdapter);
        // Drag drops and removals come back through drop and remove, which forward them to the
        // adapter.
        listView.setDropListener(this);
        listView.setRemoveListener(this);
        listView.setDragEnabled(true);

        findViewById(R.id.btn_delete).setOnClickListener(this);
    }

    /**
     * Footer row with the add-tag text; each tap appends a record whose label has id -1 and an
     * empty name, which validateLabels rejects while the name stays blank.
     */
    public void addFooter() {
        View v = new ListItemViewFactory().createItemView(this, 30, getString(R.string.add_tag));
        listView.addFooterView(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerLabelDoc.CustomerLabelRecord record = new CustomerLabelDoc.CustomerLabelRecord();
                record.customerLabel = new CustomerLabelDoc.CustomerLabel(-1, "");
                labelAdapter.addRecord(record);
            }
        });

    }

    /**
     * Every exit path ends here, so the keyboard is hidden on each close.
     */
    @Override
    public void finish() {
        super.finish();
        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                handleBack();
                break;
            case R.id.view_title_right:
                // validateLabels returns true when it found a problem and already showed a toast,
                // so saving continues only on false. With no difference from the baseline the
                // screen closes without a request.
                if (!validateLabels()) {
                    if (!hasChanges()) {
                        finish();
                        return;
                    }
                    ProgressUtils.showProgress(this, R.string.commiting);

                    // The record is changed in place before the request; its name is put back if
                    // the request fails, so a retry still sees the rename.
                    final String oldName = editingRecord.customerLabel.name;
                    // childLabels was just rebuilt by validateLabels with trimmed names in adapter
                    // order.
                    editingRecord.childCustomerLabels = childLabels;
                    editingRecord.customerLabel.name = tagName;

                    CustomerService.modifyLabel(editingRecord, new ResultCallback() {
                        @Override
                        public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                            // The result is handled on the UI thread, where the progress dialog is
                            // dismissed first.
                            AndroidUtils.runOnUiThread(CustomerSetTypeActivity.this, new Runnable() {
                                @Override
                                public void run() {
                                    ProgressUtils.dismissProgress();
                                    if (result == null || result.isError) {
                                        editingRecord.customerLabel.name = oldName;
                                        // A null result shows the generic data error, an error
                                        // result shows the ErrorHandler message for its errorCode,
                                        // and success closes the screen.
                                        if (result == null) {
                                            showCenterToastRes(R.string.data_error);
                                        } else {
                                            showCenterToast(new ErrorHandler().getErrorMessage(CustomerSetTypeActivity.this, result.errorCode));
                                        }
                                    } else {
                                        finish();
                                    }
                                }
                            });
                        }
                    });
                }
                break;
            case R.id.btn_delete:
                showDeleteDialog();
                break;
            case R.id.tag_layout:
                // The current working name goes out under "data"; the edited name returns in
                // onActivityResult.
                Intent intent = new Intent(this, ModifyCustomerTagNameActivity.class);
                intent.putExtra("data", tagName);
                startActivityForResult(intent, REQUEST_MODIFY_TYPE_NAME);
                break;
        }

    }

    /**
     * Appends a new record built from the trimmed name and the given id, e.g. " VIP " becomes
     * "VIP"; null or blank names are skipped, so childLabels can end up shorter than the adapter's
     * list.
     */
    private void addChildLabel(String name, long id) {

        if (name == null || TextUtils.isEmpty(name.trim())) {
            return;
        }
        CustomerLabelDoc.CustomerLabelRecord r = new CustomerLabelDoc.CustomerLabelRecord();
        r.customerLabel = new CustomerLabelDoc.CustomerLabel(id, name.trim());
        childLabels.add(r);
    }

    /**
     * Linear scan of childLabels for an exactly equal name. Because validateLabels adds each
     * record only after checking it, a name is compared only with earlier records: for "A", "B",
     * "A" the third is reported.
     */
    private boolean hasDuplicateName(String name, long id) {
        boolean hasDuplicateName = false;
        if (name != null) {
            for (int i = 0; i < childLabels.size(); i++) {
                if (childLabels.get(i).customerLabel.name.equals(name)) {
                    hasDuplicateName = true;
                    break;
                }
            }
        }
        return hasDuplicateName;
    }

    /**
     * Checks in order: group name non-empty, at least one child, each child present with a
     * non-blank name, no repeated trimmed names. The first failure shows a toast and returns true;
     * passing leaves childLabels rebuilt with trimmed names in adapter order and returns false.
     */
    public boolean validateLabels() {

        if (TextUtils.isEmpty(tagName)) {
            showCenterToastRes(R.string.enter_tang_name);
            return true;
        }

        if (labelAdapter.getRecords().size() == 0) {
            showCenterToastRes(R.string.customer_type_cannot_none);
            return true;
        }

        // Cleared first so the duplicate check sees only the records of this pass; after a failure
        // childLabels holds only the records checked before it.
        childLabels.clear();
        for (CustomerLabelDoc.CustomerLabelRecord r : labelAdapter.getRecords()) {
            if (r == null || r.customerLabel == null || TextUtils.isEmpty(r.customerLabel.name.trim())) {
                showCenterToastRes(R.string.customer_type_cannot_null);
                return true;
            }
            if (hasDuplicateName(r.customerLabel.name.trim(), r.customerLabel.id)) {
                showCenterToastRes(R.string.customer_type_cannot_same);
                return true;
            }
            addChildLabel(r.customerLabel.name.trim(), r.customerLabel.id);
        }

        return false;
    }

    /**
     * Needs childLabels rebuilt first. Returns true once the record's name differs from tagName,
     * the child count differs from the baseline, or a child name at the same index differs; a null
     * child name counts as unchanged. Reordering counts as a change: baseline [A, B] against [B,
     * A] differs at index 0.
     */
    private boolean hasChanges() {
        boolean hasChanges = true;
        if (!editingRecord.customerLabel.name.equals(tagName)) {
            return hasChanges;
        }
        if (originalChildLabels.size() != childLabels.size()) {
            return hasChanges;
        }
        for (int i = 0; i < childLabels.size(); i++) {
            if (childLabels.get(i).customerLabel.name != null
                    && !childLabels.get(i).customerLabel.name.equals(originalChildLabels.get(i).customerLabel.name)) {
                return hasChanges;
            }
        }
        return false;
    }

    /**
     * Yes closes the screen and drops the edits; no only closes the dialog.
     */
    private void showQuitDialog() {
        String text = getString(R.string.quit_modify);
        final MoaAlertDialog dialog = new MoaAlertDialog(CustomerSetTypeActivity.this);
        dialog.setTitle(text);
        dialog.setMessage("");

        dialog.setNegativeText(getString(R.string.no));
        dialog.setNegativeListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveText(getString(R.string.yes));
        dialog.setPositiveListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Yes sends the delete through deleteLabel; no only closes the dialog.
     */
    private void showDeleteDialog() {
        String name = getString(R.string.del_tag_name);
        final MoaAlertDialog dialog = new MoaAlertDialog(CustomerSetTypeActivity.this);
        dialog.setTitle(name);
        dialog.setMessage("");

        dialog.setNegativeText(getString(R.string.no));
        dialog.setNegativeListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveText(getString(R.string.yes));
        dialog.setPositiveListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteLabel();
            }
        });
        dialog.show();
    }

    private void deleteLabel() {
        if (editingRecord.customerLabel == null) {
            finish();
        }
        showProgressDialogRes(null, R.string.deleting_wait);

        // The group is deleted by its label id. Results that arrive after the screen is finishing
        // or destroyed are ignored; otherwise an error shows its message and success closes the
        // screen.
        CustomerService.deleteLabel(editingRecord.customerLabel.id, new ResultCallback() {
            @Override
            public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }

                AndroidUtils.runOnUiThread(CustomerSetTypeActivity.this, new Runnable() {

                    @Override
                    public void run() {
                        dismissProgressDialog();
                        if (result.isError) {
                            showCenterToast(new ErrorHandler().getErrorMessage(CustomerSetTypeActivity.this, result.errorCode));
                        } else {
                            finish();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * Rebuilds childLabels from the adapter without validation, using list positions as ids, so
     * hasChanges can compare. Blank names are dropped by addChildLabel: with baseline [A] and
     * adapter rows [A, ""], childLabels is [A], nothing counts as changed and the screen just
     * closes.
     */
    private void handleBack() {
        childLabels.clear();
        int i = 0;
        for (CustomerLabelDoc.CustomerLabelRecord r : labelAdapter.getRecords()) {
            addChildLabel(r.customerLabel.name, i++);
        }
        if (hasChanges()) {
            showQuitDialog();
        } else {
            finish();
        }
    }

    /**
     * Request code for the rename screen.
     */
    private static final int REQUEST_MODIFY_TYPE_NAME = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is checked. The rename screen always finishes with RESULT_OK, and its
        // name can be empty, which validateLabels rejects later.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (data != null) {
                    tagName = data.getStringExtra("data");
                    tagForm.setValue(tagName);
                }
                break;
        }
    }

    @Override
    public void drop(int from, int to) {
        // A drop at its own position is ignored.
        if (from != to) {
            labelAdapter.moveRecord(from, to);
        }
    }

    @Override
    public void remove(int pos) {
        // Removal from the list goes straight to the adapter; childLabels is updated only when it
        // is next rebuilt.
        labelAdapter.removeRecord(pos);
    }
}
