/*
 * Runs a two-step wizard that creates a customer label category with child labels. Step one,
 * CustomerNewTagFragment, takes the category name; step two, CustomerAddTagFragment, collects the
 * children. The right title button advances or saves, while the left button and the back key go
 * back. The name and any children entered before stepping back are kept in tagName and
 * labelRecords and passed to the next step-two fragment. Saving sends one record through
 * CustomerService and closes the screen on success.
 */
package com.garsadex.pocket.customer.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.customer.fragment.CustomerAddTagFragment;
import com.garsadex.pocket.customer.fragment.CustomerNewTagFragment;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabel;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabelRecord;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.FragmentUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户管理，添加客户分类及子类。
 */

public class CustomerNewTagActivity extends BaseFragmentActivity implements OnClickListener {

    private TitleBar titleBar;

    private FragmentManager fragmentManager;

    /**
     * Children from step two, kept when going back so they reappear if the user moves forward
     * again.
     */
    private List<CustomerLabelRecord> labelRecords = new ArrayList<CustomerLabelRecord>();
    /**
     * Name accepted in step one, reused as the category label name when saving.
     */
    private String tagName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_new_tag);
        AndroidUtils.applyEnterAnimation(this);
        setupTitle();
    }

    /**
     * Builds a two-step title bar with cancel on the left and next on the right, then shows step
     * one.
     */
    private void setupTitle() {
        titleBar = TitleBar.createTitleWithCenter(this,
                true,
                2,
                R.id.title_container,
                R.string.tag_name_title,
                this,
                TextView.class,
                Integer.valueOf(R.string.title_cancel),
                TitleBar.separatorMarker,
                TextView.class,
                Integer.valueOf(R.string.title_next));
        fragmentManager = getSupportFragmentManager();
        addFragment(new CustomerNewTagFragment());
    }

    /**
     * 在栈中添加一个Fragment
     * 
     * @param fragment
     *            要添加的Fragment
     */
    private void addFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.frg_container, fragment);
        // Each step replaces the container and is pushed under its class name; handleBack pops it,
        // not the default back handling.
        transaction.addToBackStack(fragment.getClass().getSimpleName());
        FragmentUtils.commit(transaction);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.view_title_left:
            handleBack();
            break;
        case R.id.view_title_right:
            Fragment fragment = fragmentManager.findFragmentById(R.id.frg_container);
            // finish() does not return, so a null fragment falls through both type checks below
            // and nothing else happens.
            if (fragment == null) {
                finish();
            }
            if (fragment instanceof CustomerNewTagFragment) {
                if (TextUtils.isEmpty(((CustomerNewTagFragment) fragment).getTagName())) {
                    showCenterToastRes(R.string.enter_tang_name);

                    return;
                }
                // Names longer than seven characters are rejected; empty names were rejected just
                // above.
                if (((CustomerNewTagFragment) fragment).getTagName().length() > 7) {
                    showCenterToastRes(R.string.tag_name_length);

                    return;
                }
                tagName = ((CustomerNewTagFragment) fragment).getTagName();
                Fragment frag = new CustomerAddTagFragment();
                CustomerLabelRecord labelRecord = new CustomerLabelRecord();
                // The category gets id -1 and the children kept from an earlier visit to step two.
                labelRecord.customerLabel = new CustomerLabel(-1, tagName);
                labelRecord.childCustomerLabels = labelRecords;
                Bundle args = new Bundle();
                args.putSerializable("data", labelRecord);
                frag.setArguments(args);
                addFragment(frag);
                titleBar.nextStep();
                updateTitle(2);
            } else if (fragment instanceof CustomerAddTagFragment) {
                CustomerAddTagFragment frag = (CustomerAddTagFragment) fragment;
                // When isActivityDestroyed() is true, step 2 stays open and nothing is saved.
                boolean pass = frag.isInvalid();
                if (pass) {
                    return;
                }
                showLoading(R.string.new_now);
                CustomerLabelRecord record = new CustomerLabelRecord();
                record.customerLabel = new CustomerLabel(-1, tagName);
                record.childCustomerLabels = frag.getChildLabels();
                // Results that arrive while the screen is finishing or destroyed are dropped. An
                // error shows a toast and leaves step two open; success closes the screen.
                CustomerService.saveLabelRecord(record, new ResultCallback() {

                    @Override
                    public <T> void onResult(final CallbackResult<T> result) {
                        if (isFinishing() || isActivityDestroyed()) {
                            return;
                        }
                        dismissLoadingDialog();
                        if (result.isError) {
                            showToast((new ErrorHandler()).getErrorMessage(CustomerNewTagActivity.this, result.errorCode));
                        } else {
                            finish();
                        }
                    }

                });
            }
            break;
        default:
            break;
        }
    }

    /**
     * Back key acts like the left title button, so handleBack decides between stepping back,
     * asking and closing.
     */
    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * 按返回键，处理页面返回跳转
     */
    private void handleBack() {
        Fragment fragment = fragmentManager.findFragmentById(R.id.frg_container);
        if (fragment == null) {
            finish();
        }
        // Leaving step two saves its children into labelRecords before popping back to step one.
        // From step one, a typed name brings up the cancel question; otherwise the screen closes.
        if (fragment instanceof CustomerAddTagFragment) {
            labelRecords.clear();
            labelRecords = ((CustomerAddTagFragment) fragment).getChildLabels();
            fragmentManager.popBackStack();
            titleBar.previousStep();
            updateTitle(1);

        } else {
            tagName = ((CustomerNewTagFragment) fragment).getTagName();
            if (!TextUtils.isEmpty(tagName)) {
                showCancelDialog();
            } else {
                finish();
            }
        }

    }

    /**
     * Step 1 shows cancel and next. Any other value shows previous and finish and also advances
     * the title bar.
     */
    private void updateTitle(int step) {
        if (step == 1) {
            titleBar.setLeftTextResource(0, R.string.title_cancel);
            titleBar.setRightTextResource(0, R.string.next_step);
            titleBar.setCenterTextResource(R.string.tag_name_title);
        } else {
            titleBar.setLeftTextResource(0, R.string.title_previous);
            titleBar.setRightTextResource(0, R.string.finish);
            titleBar.setCenterTextResource(R.string.add_tag_name_title);
            titleBar.nextStep();
        }
    }

    /**
     * 如果有输入 ，还未保存，返回的对话框询问
     * 
     */
    private void showCancelDialog() {
        String message = getString(R.string.if_cancel_set);
        final MoaAlertDialog dialog = new MoaAlertDialog(this);
        dialog.setMessage(message);
        dialog.setTitle("");
        dialog.setNegativeText(getString(R.string.no));
        dialog.setNegativeListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveText(getString(R.string.yes));
        dialog.setPositiveListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    @Override
    public void finish() {
        // Every close in this class, including the cancel dialog and a successful save, passes
        // here and plays the exit animation.
        super.finish();
        AndroidUtils.applyExitAnimation(this);
    }

}
