/*
 * Lists workflow types, each with its name and an enabled or disabled label, using the
 * item_workflow_type layout. Each row stores a ViewHolder in its view tag, so findViewById runs
 * only when a row is first inflated. The holder also carries the entity currently bound to that
 * row. The list is the caller's own and is read live. WorkflowTypeDragAdapter builds on getView
 * and relies on the tag being a ViewHolder.
 */
package com.garsadex.pocket.workflow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.pojo.WorkflowTypeEntity;

import java.util.List;

/**
 * 流程类型列表：名称与启用状态（0 启用）。读取界面传入的同一个列表
 */
public class WorkflowTypeAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<WorkflowTypeEntity> types;

    /** 一行的控件及其流程类型 */
    public static class ViewHolder {
        public TextView nameText;
        public TextView statusText;
        /**
         * Rebound on every getView, so a recycled row's tag always points at the entity it now
         * shows.
         */
        public WorkflowTypeEntity data;
    }

    public WorkflowTypeAdapter(Context context, List<WorkflowTypeEntity> types) {
        this.inflater = LayoutInflater.from(context);
        this.types = types;
    }

    @Override
    public int getCount() {
        // A null list gives no rows.
        return types == null ? 0 : types.size();
    }

    @Override
    public WorkflowTypeEntity getItem(int position) {
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_workflow_type, parent, false);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_type_name);
            holder.statusText = (TextView) convertView.findViewById(R.id.tv_type_status);
            // The holder is saved once at inflation and fetched from the tag on reuse.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        WorkflowTypeEntity data = types.get(position);
        holder.data = data;
        holder.nameText.setText(data.processName == null ? "" : data.processName);
        // A status of null or 0 counts as enabled; any other value, such as 1, shows the disabled
        // label.
        boolean enabled = data.status == null || data.status == 0;
        holder.statusText.setText(enabled ? R.string.workflow_type_enabled : R.string.workflow_type_disabled);
        return convertView;
    }
}
