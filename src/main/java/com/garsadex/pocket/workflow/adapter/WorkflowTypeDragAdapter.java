/*
 * Adds reordering to the type list. move shifts one entry within the caller's list and refreshes.
 * In sort mode, every row's status label is replaced by a drag-to-sort hint.
 */
package com.garsadex.pocket.workflow.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.garsadex.natgas.R;
import com.garsadex.pocket.workflow.pojo.WorkflowTypeEntity;

import java.util.List;

/**
 * 可拖动排序的流程类型列表：排序模式下每行显示“拖动排序”的提示，move 调整界面传入的同一个列表
 */
public class WorkflowTypeDragAdapter extends WorkflowTypeAdapter {
    private final List<WorkflowTypeEntity> types;
    private boolean sortMode;

    public WorkflowTypeDragAdapter(Context context, List<WorkflowTypeEntity> types) {
        super(context, types);
        this.types = types;
    }

    /**
     * The flag is only stored here; visible rows change on the next getView, for example after
     * notifyDataSetChanged.
     */
    public void setSortMode(boolean sortMode) {
        this.sortMode = sortMode;
    }

    /** 把 from 行移到 to 行 */
    public void move(int from, int to) {
        // Remove then insert. Moving from 0 to 2 in [A,B,C,D] gives [B,C,A,D]. Indexes out of
        // range throw from the list.
        WorkflowTypeEntity item = types.remove(from);
        types.add(to, item);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The cast relies on the parent's getView having set a ViewHolder tag on every row it
        // returns.
        if (sortMode) {
            ((ViewHolder) view.getTag()).statusText.setText(R.string.workflow_drag_sort);
        }
        return view;
    }
}
