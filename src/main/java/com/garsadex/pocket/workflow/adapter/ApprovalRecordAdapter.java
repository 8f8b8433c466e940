/*
 * Renders approval records as plain TextViews created in code, with no layout file. Each row's
 * text joins the record's task name, its processing info and an optional reason, each on its own
 * line. A pen mark is appended when signatures are enabled and the record has an image. The list
 * is the caller's instance and is read live, so callers change it and then call
 * notifyDataSetChanged.
 */
package com.garsadex.pocket.workflow.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.pocket.workflow.entity.ApprovalRecordEntity;

import java.util.List;

/**
 * 审批详情里的审批记录：每一步的审批人、步骤名、意见与理由。
 * 列表与界面共用，界面改动列表后调用 notifyDataSetChanged。
 */
public class ApprovalRecordAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The same list object the screen owns; this adapter never copies or changes it.
     */
    private final List<ApprovalRecordEntity> records;
    /** 流程是否需要电子签名（有签名的记录显示“已签名”） */
    private boolean signatureValid;
    /** 流程状态 */
    private int state;

    public ApprovalRecordAdapter(Context context, List<ApprovalRecordEntity> records) {
        this.context = context;
        this.records = records;
    }

    public void setSignatureValid(boolean signatureValid) {
        this.signatureValid = signatureValid;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getItem and getView are not reached for it.
        return records == null ? 0 : records.size();
    }

    @Override
    public ApprovalRecordEntity getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row is a TextView, so a recycled view is reused directly. Only newly created views
        // get padding and colours.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = new TextView(context);
            // 12dp converted to pixels; at density 2.0 this gives 24 px on each side.
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
            view.setBackgroundColor(Color.WHITE);
            view.setTextColor(Color.parseColor("#333333"));
        }
        ApprovalRecordEntity record = getItem(position);
        // 步骤名、处理人（当前步骤为"我"或"当前处理"）、同意/拒绝理由，文字由记录按 opt/opinion 给出
        StringBuilder text = new StringBuilder();
        text.append(record.getTaskName(context));
        text.append("\n").append(record.getProcessInfo(context));
        String reason = record.getReason(context);
        if (!TextUtils.isEmpty(reason)) {
            text.append("\n").append(reason);
        }
        // Both conditions must hold. With signatureValid at its default false, no mark is shown
        // even when img is set.
        if (signatureValid && !TextUtils.isEmpty(record.img)) {
            text.append("\n✍");
        }
        view.setText(text);
        return view;
    }
}
