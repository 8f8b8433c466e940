/*
 * Renders the top of an approval detail: the title, the applicant, the flow number, each submitted
 * field as the applicant saw it, and the note. For expense reports it also shows the expense
 * lines, which it loads in the background. bindData fills two bars the caller owns, an approve bar
 * with a reason box and agree/refuse buttons and a modify bar, and shows each one only when the
 * current user may act. setTaskInstId and setProcessInstanceId must be called before bindData,
 * because both checks read those ids. The submit listener is read at click time, so it may be set
 * later.
 */
package com.garsadex.pocket.workflow.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.expenses.adapter.ApprovalPurchaseAdapter;
import com.garsadex.pocket.expenses.service.ExpenseService;
import com.garsadex.pocket.expenses.vo.ExpenseDetailVo;
import com.garsadex.pocket.ui.widget.CalendarView;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.workflow.activity.apply.WorkflowLeaveTypeListActivity;
import com.garsadex.pocket.workflow.common.helper.JsonArrayHelper;
import com.garsadex.pocket.workflow.entity.ApplyMsgEntity;
import com.garsadex.pocket.workflow.entity.ImageInfoEntity;
import com.garsadex.pocket.workflow.entity.ProcessDetail;
import com.google.gson.JsonObject;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 审批详情列表的头部：流程名、申请人与填报信息；待我审批时在底部栏放审批意见和同意/拒绝，
 * 申请人可修改被退回的申请时在修改栏放“修改”。
 */
public class ApprovalHeaderView extends LinearLayout {

    /** 点同意、拒绝或修改 */
    public interface ApprovalSubmitListener {
        void submit(EditText etReason, int itemId, String submitType);
    }

    private final TextView titleView;
    private final LinearLayout msgLayout;
    /** 报销单的消费记录 */
    private final LinearLayout purchaseLayout;
    /** 报销单（processTypeId 11）的详情，载入后才有 */
    private ExpenseDetailVo report;
    /**
     * Created only when an approve bar is built, and kept after that.
     */
    private EditText reasonEdit;
    private ApprovalSubmitListener listener;
    private String taskInstId;
    private String processInstanceId;

    public ApprovalHeaderView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int pad = dp(12);
        setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        titleView.setTextSize(18);
        titleView.setTextColor(Color.parseColor("#333333"));
        addView(titleView);
        msgLayout = new LinearLayout(context);
        msgLayout.setOrientation(VERTICAL);
        addView(msgLayout);
        purchaseLayout = new LinearLayout(context);
        purchaseLayout.setOrientation(VERTICAL);
        addView(purchaseLayout);
    }

    /**
     * Converts dp to pixels by screen density and truncates, so dp(12) at density 1.5 gives 18.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    public void setOnApprovalSubmitListener(ApprovalSubmitListener listener) {
        this.listener = listener;
    }

    public void setTaskInstId(String taskInstId) {
        this.taskInstId = taskInstId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    /** 显示流程明细，并按状态填好底部的审批栏与修改栏 */
    public void bindData(ProcessDetail detail, LinearLayout bottomLayout, LinearLayout modifyLayout) {
        if (detail == null) {
            return;
        }
        titleView.setText(detail.processName);
        // Cleared first, so binding a second detail replaces the lines instead of adding to them.
        msgLayout.removeAllViews();
        if (detail.applicant != null) {
            addLine(detail.applicant.getName(), null);
        }
        if (!TextUtils.isEmpty(detail.flowWorkNumber)) {
            addLine(detail.flowWorkNumber, null);
        }
        if (detail.applyMsgs != null) {
            for (ApplyMsgEntity msg : detail.applyMsgs) {
                addMsg(msg);
            }
        }
        if (!TextUtils.isEmpty(detail.note)) {
            addLine(detail.note, null);
        }
        bindReport(detail);

        if (bottomLayout != null) {
            bottomLayout.removeAllViews();
            // 只有审批中、当前步骤由我处理时才显示同意/拒绝
            boolean canApprove = detail.pending && detail.state == 0 && !TextUtils.isEmpty(taskInstId)
                    && detail.applyRecord != null
                    && String.valueOf(MoaApplication.getInstance().getCurrentUserId()).equals(detail.applyRecord.uid);
            // Example: with current user id 1024, a pending detail in state 0 whose
            // applyRecord.uid is "1024" and a non-empty taskInstId gets the bar. The same detail
            // with uid "1025" leaves the bar empty and hidden.
            if (canApprove) {
                reasonEdit = new EditText(getContext());
                reasonEdit.setHint(R.string.approval_reason_hint);
                // Width 0 with weight 1 lets the reason box take whatever width the two buttons
                // leave.
                bottomLayout.addView(reasonEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                bottomLayout.addView(createButton(R.string.workflow_agree, "agree", Color.parseColor("#3f8ee8")));
                bottomLayout.addView(createButton(R.string.workflow_refuse, "refuse", Color.parseColor("#e84f3f")));
            }
            // The bar was cleared above in every case, so a user who cannot act sees nothing of
            // it.
            bottomLayout.setVisibility(canApprove ? View.VISIBLE : View.GONE);
        }
        if (modifyLayout != null) {
            modifyLayout.removeAllViews();
            String myId = String.valueOf(MoaApplication.getInstance().getCurrentUserId());
            // 退回给申请人（state 2）时，申请人可以修改后重新提交
            boolean canModify = detail.state == 2 && myId.equals(detail.uid) && !TextUtils.isEmpty(processInstanceId);
            // Example: a detail in state 2 whose uid equals the current user id, with a non-empty
            // processInstanceId, gets a single full-width modify button.
            if (canModify) {
                modifyLayout.addView(createButton(R.string.modify, "modify", Color.parseColor("#3f8ee8")),
                        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            modifyLayout.setVisibility(canModify ? View.VISIBLE : View.GONE);
        }
    }

    /** 报销单（流程即报销单本身）：载入它的详情，列出每条消费记录的类型、日期、金额、说明与图片 */
    private void bindReport(ProcessDetail detail) {
        // Cleared before the type test, so a detail that is not a report drops rows left by an
        // earlier report.
        purchaseLayout.removeAllViews();
        if (!"11".equals(detail.processTypeId)) {
            return;
        }
        // Prefers the id in the detail and falls back to the one given through
        // setProcessInstanceId.
        final String id = TextUtils.isEmpty(detail.processInstId) ? processInstanceId : detail.processInstId;
        new BackgroundTask<Object, Void, CallbackResult<ExpenseDetailVo>>() {
            @Override
            protected CallbackResult<ExpenseDetailVo> doInBackground(Object... params) {
                return ExpenseService.getDetail(id);
            }

            @Override
            protected void onPostExecute(CallbackResult<ExpenseDetailVo> result) {
                // Runs on the UI thread after the load; report takes whatever data came back, and
                // null data or no lines leave the area empty.
                report = result.data;
                if (report == null || report.lines == null) {
                    return;
                }
                ApprovalPurchaseAdapter adapter = new ApprovalPurchaseAdapter(getContext(), report.lines, false);
                adapter.setItemImageWorker(new ImageLoaderBuilder(getContext()).build());
                // 审批人要看到报销的每一条
                adapter.setMaxCount(report.lines.size());
                // Cleared again because bindData may have run more than once while loads were in
                // flight; the result that finishes last decides which rows are shown.
                purchaseLayout.removeAllViews();
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Each row is built straight from the adapter with no recycled view, since the
                    // rows sit in a plain LinearLayout.
                    purchaseLayout.addView(adapter.getView(i, null, purchaseLayout));
                }
            }
        }.start();
    }

    private void addLine(String label, String value) {
        TextView line = new TextView(getContext());
        line.setTextColor(Color.parseColor("#666666"));
        line.setPadding(0, dp(4), 0, 0);
        // Example: ("Reason", "Trip") gives "Reason：Trip", (null, "Trip") gives "：Trip", and a
        // null value shows the label alone.
        line.setText(value == null ? label : (label == null ? "" : label) + "：" + value);
        msgLayout.addView(line);
    }

    /** 一项填报信息，读作申请人填写时看到的样子；图片项显示图片，没有图片时不显示 */
    private void addMsg(ApplyMsgEntity msg) {
        if (ApplyMsgEntity.XTYPE_PHOTOFIELD.equals(msg.xtype)) {
            if (msg.fieldImageArray != null && !msg.fieldImageArray.isEmpty()) {
                addLine(msg.label, null);
                addImages(msg.fieldImageArray);
            }
        } else if (!TextUtils.isEmpty(msg.label) || !TextUtils.isEmpty(msg.fieldValue)) {
            // A field whose label and value are both empty is skipped; a null from shownValue
            // shows only the label.
            addLine(msg.label, shownValue(msg));
        }
    }

    /**
     * 请假类型读作其名称，补偿方式读作调休或加班费，所选日期（[{"date":..,"type":..}]）读作天数与每天的全天、
     * 上午或下午，时间段（"开始~结束,"）去掉末尾的逗号；其余原样
     */
    private String shownValue(ApplyMsgEntity msg) {
        String value = msg.fieldValue;
        Context context = getContext();
        // The checks run in order (null, leave type, compensate type, day list, time ranges), and
        // the first that applies decides.
        if (value == null) {
            return null;
        } else if (ApplyMsgEntity.XTYPE_LEAVETYPE.equals(msg.xtype)) {
            WorkflowLeaveTypeListActivity.ItemEntity type = WorkflowLeaveTypeListActivity.findItemEntity(context, value);
            // An unknown leave type shows as the raw value.
            return type == null ? value : type.label;
        } else if (ApplyMsgEntity.XTYPE_COMPENSATETYPE.equals(msg.xtype)) {
            // Any other compensate value shows as it is.
            return "DaysOff".equals(value) ? context.getString(R.string.tiaoxiu)
                    : "Overtime".equals(value) ? context.getString(R.string.jiabanfei) : value;
        }
        // Only values starting with "[" are tried as a day list, for any xtype except the two
        // above.
        List<CalendarView.DayItem> days = value.startsWith("[") ? JsonArrayHelper.parseDayVoList(value) : null;
        if (days != null && !days.isEmpty()) {
            // Indexed by the day's type: 0 is all day, 1 morning, 2 afternoon, and any other type
            // falls back to all day.
            int[] parts = { R.string.calendar_day_all_day, R.string.calendar_day_morning, R.string.calendar_day_afternoon };
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            StringBuilder each = new StringBuilder();
            for (CalendarView.DayItem day : days) {
                // Days are joined with the xudunhao string, and each one reads as its yyyy-MM-dd
                // date, a space and its part of the day.
                each.append(each.length() == 0 ? "" : context.getString(R.string.xudunhao)).append(format.format(day.date))
                        .append(' ').append(context.getString(parts[day.type >= 0 && day.type < parts.length ? day.type : 0]));
            }
            // At most one decimal, so a count of 1.5 prints "1.5" and 2.0 prints "2".
            NumberFormat count = NumberFormat.getNumberInstance();
            count.setMaximumFractionDigits(1);
            return context.getString(R.string.workflow_days_detail,
                    count.format(JsonArrayHelper.countDays(days)) + context.getString(R.string.day_unit), each);
        }
        // matches needs the whole value to fit, so "a~b,c~d," becomes "a~b,c~d", while "a~b" with
        // no trailing comma is left alone.
        return value.matches("(.+~.+,)+") ? value.substring(0, value.length() - 1) : value;
    }

    /** 一排图片（按文件key从文件服务取） */
    private void addImages(List<ImageInfoEntity> images) {
        LinearLayout row = new LinearLayout(getContext());
        // One loader serves every image in the row.
        ImageLoader loader = new ImageLoader(false);
        int size = dp(60);
        for (ImageInfoEntity image : images) {
            ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(0, dp(4), dp(4), 0);
            row.addView(view, params);
            // Each image is requested by a JSON key string of the form {"fileKey":...}.
            JsonObject key = new JsonObject();
            key.addProperty("fileKey", image.fileKey);
            loader.loadImage(PictureInfo.newImageSmall(key.toString(), true), view);
        }
        // The images sit in one horizontal row that does not wrap, each 60dp square with 4dp top
        // and right margins, below the field's label line.
        msgLayout.addView(row);
    }

    private Button createButton(int textId, final String submitType, int color) {
        final Button button = new Button(getContext());
        button.setText(textId);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(color);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // When no approve bar was built, as with the modify button alone, a new empty
                    // EditText is passed so the listener never receives null.
                    EditText edit = reasonEdit != null ? reasonEdit : new EditText(getContext());
                    listener.submit(edit, button.getId(), submitType);
                }
            }
        });
        return button;
    }
}
