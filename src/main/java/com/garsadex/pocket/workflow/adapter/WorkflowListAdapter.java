/*
 * Lists deleted workflows with the item_workflow_deleted layout, one row per DeletedWorkflowItem
 * from the list the screen passes in. The list is read live, so changes appear after
 * notifyDataSetChanged. Rows are recycled, and all three text fields are set on every bind.
 */
package com.garsadex.pocket.workflow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.activity.WorkflowDeleteListActivity.DeletedWorkflowItem;

import java.util.List;

/**
 * 已删除流程的列表：流程名称、申请人与删除原因。读取界面传入的同一个列表
 */
public class WorkflowListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<DeletedWorkflowItem> items;

    public WorkflowListAdapter(Context context, List<DeletedWorkflowItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list gives no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public DeletedWorkflowItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled view is offered. attachToRoot is false because the
        // ListView attaches the row itself.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_workflow_deleted, parent, false);
        }
        // Null name, contact or reason are written as empty text, so a recycled row never keeps
        // the previous item's text.
        DeletedWorkflowItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.tv_deleted_name)).setText(item.processName == null ? "" : item.processName);
        ((TextView) convertView.findViewById(R.id.tv_deleted_user)).setText(item.contact == null ? "" : item.contact.name);
        ((TextView) convertView.findViewById(R.id.tv_deleted_reason)).setText(item.deleteReason == null ? "" : item.deleteReason);
        return convertView;
    }
}
