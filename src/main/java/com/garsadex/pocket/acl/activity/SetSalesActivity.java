/*
 * Editor for sales opportunity stages. onCreate reads and sorts the stored stages, picks out the
 * 0% stage as lost and the 100% stage as won, and turns every other stage into an editable
 * SetSalesItem row. Rows carry a name and a percent chosen from percentOptions, and they can be
 * added (up to nine), deleted or repicked. itemViews mirrors the row order in selfEditContainer
 * and is what every check and save reads. Finish first compares the rows against the loaded
 * stages, then validates them, then saves through SalesOppCounter; cancel and the back key ask
 * before dropping edits.
 */
package com.garsadex.pocket.acl.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.acl.activity.SelectSaleStepDialog.CancelCallback;
import com.garsadex.pocket.acl.activity.SetSalesItem.IClick;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.salesopp.pojo.SalesStage;
import com.garsadex.pocket.salesopp.service.SalesOppCounter;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.workflow.activity.apply.overtime.BaseTimeSelectDialog.OnButttonListener;
import com.garsadex.pocket.workflow.activity.apply.overtime.BaseTimeSelectDialog.TimeItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SetSalesActivity extends BaseImageCacheActivity implements OnClickListener,IClick{
    private LinearLayout selfEditContainer;
    private LinearLayout lostLayout;
    private LinearLayout winLayout;
    /**
     * The 0% and 100% stages are not editable rows; collectStages puts them back unchanged at the
     * two ends.
     */
    private SalesStage lostStage;
    private SalesStage winStage;
    private View winLostView;
    /**
     * Each row's index and its child tags must equal its position here. Delete and percent clicks
     * use the tag to look up this list.
     */
    private List<SetSalesItem> itemViews = new ArrayList<SetSalesItem>();
    /**
     * Sorted copy of the stored stages; isStagesChanged compares the edited rows against it.
     */
    private List<SalesStage> stages = new ArrayList<SalesStage>();
    /* 销售阶段的百分比 */
    private String[] percentOptions = new String[] { "10%", "20%", "30%", "40%", "50%", "60%", "70%", "80%", "90%" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_sales_activity);
        // Stages must be loaded before updateStageViews splits them. addAddStepView needs
        // selfEditContainer from initViews and adds the "add step" view before any row exists.
        loadStages();
        initViews();
        addAddStepView();
        updateStageViews();
        winLostView.requestFocus();
    }

    /**
     * Percent 0 becomes the lost stage and 100 the won stage, and every other stage is added as a
     * row in sorted order. The combined win/lost section is hidden only when both are missing.
     */
    private void updateStageViews() {
        if (stages != null && stages.size() > 0) {
            for (SalesStage salesStage : stages) {
                if (salesStage != null) {
                    if (salesStage.percent == 0) {
                        lostStage = salesStage;
                    } else if (salesStage.percent == 100) {
                        winStage = salesStage;
                    } else {
                        addStageItem(salesStage);
                    }
                }
            }
        }
        lostLayout.setVisibility(lostStage == null ? View.GONE : View.VISIBLE);
        winLayout.setVisibility(winStage == null ? View.GONE : View.VISIBLE);
        if (lostStage == null && winStage == null) {
            winLostView.setVisibility(View.GONE);
        } else {
            winLostView.setVisibility(View.VISIBLE);
        }
    }

    private void loadStages() {
        stages = SalesOppCounter.getSalesStages();
        if (stages != null) {
            // Sorting here gives the baseline the same order that isStagesChanged gives to the
            // edited list before comparing them.
            Collections.sort(stages);
        }
    }

    private void initViews() {
        TitleBar.createTitleWithListener(this, R.string.edit_sale_opp, this, TextView.class,
                Integer.valueOf(R.string.cancel), TitleBar.separatorMarker, TextView.class,
                Integer.valueOf(R.string.finish));
        selfEditContainer = (LinearLayout) findViewById(R.id.linear_self_edit_container);
        lostLayout = (LinearLayout) findViewById(R.id.lost);
        winLayout = (LinearLayout) findViewById(R.id.win);
        winLostView = findViewById(R.id.win_lost);
    }

    /**
     * A new row starts with the option just above the last row's percent, or 10% when there are no
     * rows. For example, after a 30% row it gets 40%. The tag -1 marks a row with no stored stage
     * type.
     */
    private void addStepItem() {
        final SetSalesItem item = new SetSalesItem(this);
        item.setIndex(itemViews.size());
        item.setEditLimit(30, getString(R.string.enter_sale_step));
        item.setItemText(itemViews.size() == 0 ? "10%" : findNearestPercent(itemViews.get(
                itemViews.size() - 1).getItemText()));
        item.setIClick(this);
        // Inserting at itemViews.size() places the row after the existing rows but before the "add
        // step" view, which was added to the container first.
        selfEditContainer.addView(item, itemViews.size());
        // 获取焦点并弹出键盘
        item.getEditView().requestFocus();
        // The keyboard is opened after a 200 ms delay rather than at once, after the edit field
        // has asked for focus.
        item.getEditView().postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(SetSalesActivity.this, item.getEditView());
            }
        }, 200);
        item.setTag(-1);
        itemViews.add(item);
    }

    private void addStageItem(SalesStage stage) {
        final SetSalesItem item = new SetSalesItem(this);
        item.setIndex(itemViews.size());
        item.setEditLimit(30, getString(R.string.enter_sale_step));
        item.setItemText((int) stage.percent + "%");
        item.setEditText(stage.name);
        item.setIClick(this);
        // The stored stage type is kept on the row so collectStages can write it back when saving.
        item.setTag(stage.type);
        selfEditContainer.addView(item, itemViews.size());
        itemViews.add(item);
    }

    /**
     * Callers must call reindexItems afterwards. Without it, the rows after the removed one keep
     * stale tags.
     */
    private void removeStepItem(int index) {
        selfEditContainer.removeView(itemViews.get(index));
        itemViews.remove(index);
    }

    /**
     * Renumbers rows from startIndex on. For example, deleting index 1 of three rows moves the old
     * row 2 to index 1. A start past the end does nothing.
     */
    private void reindexItems(int startIndex) {
        if (startIndex <= itemViews.size() - 1) {
            for (int index1 = startIndex; index1 < itemViews.size(); index1++) {
                itemViews.get(index1).setIndex(index1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left: {
                confirmExit();
            }
                break;
            case R.id.view_title_right: {
                if (!isStagesChanged()) {
                    finish();
                } else {
                    if (validateSteps()) {
                        submitStages();
                    }
                }
            }
                break;
            // clickable child items
            case R.id.img_delete_item: {
                Object deleteTag = v.getTag();
                if (deleteTag != null && deleteTag instanceof Integer) {
                    removeStepItem((Integer) deleteTag);
                    reindexItems((Integer) deleteTag);
                }
            }
                break;
            case R.id.txt_item_name: {
                Object percentIndex = v.getTag();
                if (percentIndex != null && percentIndex instanceof Integer) {
                    showPercentSelector((Integer) percentIndex);
                }
            }
                break;
        }
    }

    @SuppressWarnings("deprecation")
    public void addAddStepView() {
        TextView addTextView = new TextView(this);
        addTextView.setText(R.string.add_sales_step);
        addTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        // Sizes are given in dp and converted to pixels: 50 dp high, a 24 dp icon and 15 dp
        // between icon and text.
        lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
                .getDisplayMetrics());
        addTextView.setLayoutParams(lp);
        addTextView.setGravity(Gravity.CENTER_VERTICAL);

        Drawable dw = getResources().getDrawable(R.drawable.add);
        // setCompoundDrawables draws with the drawable's own bounds, so the bounds must be set
        // first.
        dw.setBounds(0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        addTextView.setCompoundDrawables(dw, null, null, null);
        addTextView.setCompoundDrawablePadding((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
        addTextView.setBackgroundResource(R.drawable.list_selector);
        addTextView.setTextColor(getResources().getColor(R.color.public_link_text_color));
        selfEditContainer.addView(addTextView);
        addTextView.setPadding(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
                        .getDisplayMetrics()), 0, 0, 0);
        addTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nine rows is the cap, which matches the nine choices in percentOptions.
                if (itemViews.size() >= 9) {
                    showCenterToastRes(R.string.max_sale_step);
                } else {
                    addStepItem();
                }
            }
        });
    }

    private void showPercentSelector(final int itemIndex) {
        final SelectSaleStepDialog dialog = new SelectSaleStepDialog(this, percentOptions);
        dialog.setTitle(R.string.select_sale_precent);
        dialog.setCancelCallback(new CancelCallback() {

            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.setOnButtonListener(new OnButttonListener() {
            @Override
            public void onClick(List<TimeItem> timeItem) {
                // The row may have been deleted while the dialog was open, so the index is checked
                // again before writing. Only the first selected item is used.
                if (timeItem != null && timeItem.size() > 0
                        && CollectionUtils.isValidIndex(itemViews, itemIndex)) {
                    itemViews.get(itemIndex).setItemText(String.valueOf(timeItem.get(0).value));
                    dialog.dismiss();
                }
            }
        });
        // The dialog opens on the row's current percent, or on an empty selection if the index is
        // no longer valid.
        dialog.selectItem(CollectionUtils.isValidIndex(itemViews, itemIndex) ? itemViews.get(itemIndex)
                .getItemText() : "");
        dialog.show();
    }

    /* 查找百分比列表中第一个比当前百分比大的选项 */
    public String findNearestPercent(String selectOne) {
        // Returns the first option greater than the given one, and the top option when none is
        // greater. For example, "30%" gives "40%", while "90%" runs the index to 9 and is clamped
        // to 8, giving "90%".
        int index;
        for (index = 0; index < percentOptions.length; index++) {
            if (percentOf(percentOptions[index]) > percentOf(selectOne)) {
                break;
            }
        }
        if (index >= percentOptions.length) {
            index = percentOptions.length - 1;
        }
        return percentOptions[index];
    }

    /* "5%" 这样的百分比文字按数值比较 */
    private static double percentOf(String text) {
        // Throws NumberFormatException if the text without its percent signs is not a number.
        return Double.parseDouble(text.replace("%", ""));
    }

    private boolean validateSteps() {
        // The name checks run before the percent check for each row, so the first failing row
        // decides which message is shown.
        if (itemViews.size() == 0) {
            showCenterToastRes(R.string.please_add_sales_step);
            return false;
        }
        for (int i = 0; i < itemViews.size(); i++) {
            // 检测是否为空
            if (TextUtils.isEmpty(itemViews.get(i).getEditText().trim())) {
                showCenterToastRes(R.string.sale_step_emtry);
                return false;
            }
            // 检测重名
            if (hasDuplicateName(i)) {
                showCenterToastRes(R.string.sale_step_same);
                return false;
            }
            // 检测百分比是否比上一项大
            if (i > 0) {
                // Percents must strictly increase from top to bottom. They are compared as
                // numbers, so text of any length such as "5%" and "20%" is ordered right.
                if (percentOf(itemViews.get(i).getItemText()) <= percentOf(itemViews.get(i - 1).getItemText())) {
                    showCenterToast(getString(R.string.sale_step_same_compare,
                            itemViews.get(i).getEditText(), itemViews.get(i - 1).getEditText()));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Exact, case-sensitive match of trimmed names against every other row. An invalid index gives
     * false.
     */
    private boolean hasDuplicateName(int itemIndex) {
        if (CollectionUtils.isValidIndex(itemViews, itemIndex)) {
            for (int i = 0; i < itemViews.size(); i++) {
                if (i != itemIndex) {
                    if (itemViews.get(itemIndex).getEditText().trim()
                            .equals(itemViews.get(i).getEditText().trim())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isStagesChanged() {
        // The edited list includes the lost and won stages, just like the loaded one, so the sizes
        // can be compared directly. Stage type is not compared, so only a change in a percent or a
        // name counts.
        List<SalesStage> newStages = collectStages();
        Collections.sort(newStages);
        // With no loaded stages, any state counts as changed.
        if (stages == null || newStages.size() != stages.size()) {
            return true;
        } else {
            for (int i = 0; i < newStages.size(); i++) {
                if (newStages.get(i).percent != stages.get(i).percent
                        || !newStages.get(i).name.equals(stages.get(i).name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds stages in save order: lost, then one stage per row in display order, then won. The
     * row's percent text "40%" becomes 40.0, and names are trimmed.
     */
    private List<SalesStage> collectStages() {
        List<SalesStage> salesStages = new ArrayList<SalesStage>();
        // 额外指定的100%和0%
        if (lostStage != null) {
            salesStages.add(lostStage);
        }
        if (itemViews != null && itemViews.size() > 0) {
            for (SetSalesItem item : itemViews) {
                if (item != null) {
                    SalesStage salesStage = new SalesStage();
                    // A row added on this screen carries the tag -1, which is saved as its type.
                    salesStage.type = (Integer) item.getTag();
                    salesStage.percent = Double.parseDouble(item.getItemText().replace("%", ""));
                    salesStage.name = item.getEditText().trim();
                    salesStages.add(salesStage);
                }
            }
        }
        if (winStage != null) {
            salesStages.add(winStage);
        }
        return salesStages;
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    private void confirmExit() {
        if (isStagesChanged()) {
            showGiveUpDialog();
        } else {
            finish();
        }
    }

    /**
     * The keyboard is hidden on every way out, because all exits go through finish.
     */
    @Override
    public void finish() {
        super.finish();
        KeyboardUtils.hideKeyboard(this);
    }

    private void showGiveUpDialog() {
        String msg = getString(R.string.giveup_msg);
        final MoaAlertDialog dialog = new MoaAlertDialog(this);
        dialog.setTitle(msg);
        dialog.setMessage("");
        dialog.setNegativeText(getString(R.string.no));
        dialog.setNegativeListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveText(getString(R.string.yes));
        dialog.setPositiveListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    private void submitStages() {
        showProgressDialogRes(null, R.string.commiting);
        SalesOppCounter.saveSalesStages(collectStages(), new ResultCallback() {

            @Override
            public <T> void onResult(final CallbackResult<T> result) {
                // Returns before touching the dialog if the screen is already closing, so nothing
                // is shown on a dead activity.
                if (isFinishing() || isActivityDestroyed()) {
                    return;
                }
                dismissProgressDialog();
                AndroidUtils.runOnUiThread(SetSalesActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        // On error the rows are kept so the user can fix them and submit again.
                        if (result.isError) {
                            showCenterToast(new ErrorHandler().getErrorMessage(SetSalesActivity.this, result.errorCode));
                        } else {
                            finish();
                        }
                    }
                });
            }
        });
    }
}
