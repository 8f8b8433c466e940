/*
 * Backs the workflow home task list: each WorkflowEntity row shows its type, its submitter name
 * and an unread marker. Unlike the adapters that read the screen's list, this one owns its list.
 * setItems copies the given entries and refreshes, so later changes to the caller's list do not
 * reach the display. WorkflowItemData is a plain holder for a header entry's name, icon and count.
 */
package com.garsadex.pocket.workflow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作流首页的任务列表：流程类型与发起人
 */
public class WorkflowMainAdapter extends BaseAdapter {

    /** 首页头部的一个入口：名称、图标与未读数 */
    public static class WorkflowItemData {
        public String name;
        public int iconResId;
        public int count;

        public WorkflowItemData(String name, int iconResId, int count) {
            this.name = name;
            this.iconResId = iconResId;
            this.count = count;
        }
    }

    private final LayoutInflater inflater;
    /**
     * Owned by the adapter and filled only through setItems.
     */
    private final List<WorkflowEntity> items = new ArrayList<WorkflowEntity>();

    public WorkflowMainAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<WorkflowEntity> list) {
        // Clearing first makes each call replace the contents rather than append. A null argument
        // just empties the list.
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public WorkflowEntity getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a row only when none is recycled; the fields below are always rewritten.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_workflow_task, parent, false);
        }
        WorkflowEntity e = items.get(position);
        ((TextView) convertView.findViewById(R.id.tv_task_type)).setText(e.type == null ? "" : e.type);
        ((TextView) convertView.findViewById(R.id.tv_task_user)).setText(e.submitUserName == null ? "" : e.submitUserName);
        // Only readState exactly "0" shows the marker; null or any other value hides it. Setting
        // GONE explicitly keeps a recycled row from showing a stale marker.
        convertView.findViewById(R.id.iv_task_unread).setVisibility("0".equals(e.readState) ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
