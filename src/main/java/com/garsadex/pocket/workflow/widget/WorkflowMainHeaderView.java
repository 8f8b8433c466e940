/*
 * Header for the workflow main list showing up to three fixed rows, each with an icon, a name, a
 * count badge and a divider, followed by a list separator. init creates the three rows hidden.
 * setData reveals and binds one row per item in order. bindItemView fills a row and sends its
 * clicks to the registered OnItemClickListener with the row's position.
 */
package com.garsadex.pocket.workflow.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.expenses.wedgit.BaseHeaderView;
import com.garsadex.pocket.uin.widget.ListSeparator;
import com.garsadex.pocket.workflow.adapter.WorkflowMainAdapter;

import java.util.List;

public class WorkflowMainHeaderView extends BaseHeaderView {
    /**
     * Last list given to setData; bindItemView reads its size to find the last row.
     */
    private List<WorkflowMainAdapter.WorkflowItemData> items;
    private OnItemClickListener itemClickListener;
    private ListSeparator separator;

    public WorkflowMainHeaderView(Context context) {
        super(context);
    }

    public WorkflowMainHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkflowMainHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();

        // Three rows are made up front and stay GONE until setData shows them; the separator is
        // added after them.
        for (int i = 0; i < 3; i++) {
            View itemView = createItemView();
            itemView.setVisibility(GONE);
            addView(itemView);
        }
        separator = createListSeparator();
        addView(separator);
    }

    public ListSeparator getListSeparatorView() {
        return separator;
    }

    /**
     * Items beyond the rows are ignored. Rows are never hidden again, so a later, shorter
     * list leaves earlier rows visible.
     */
    public void setData(List<WorkflowMainAdapter.WorkflowItemData> items) {
        this.items = items;
        if (this.items != null) {
            for (int i = 0, size = items.size(); i < size; i++) {
                // The separator check keeps binding off the separator view when there are more
                // items than rows.
                if (i < getChildCount() && getChildAt(i) != separator) {
                    View view = getChildAt(i);
                    view.setVisibility(VISIBLE);
                    bindItemView(view, i, items.get(i));
                }
            }
        }
        // The separator is re-created only when it is null; init has normally made it already.
        if (separator == null) {
            separator = createListSeparator();
            addView(separator);
        }

    }

    public View createItemView() {
        return inflater.inflate(R.layout.item_workflow_main, this, false);
    }

    public ListSeparator createListSeparator() {
        return new ListSeparator(getContext());
    }

    public View bindItemView(View itemView, final int position, final WorkflowMainAdapter.WorkflowItemData data) {
        if (itemView == null) {
            // A null itemView gets a fresh row inflated without being attached; the caller must
            // add it.
            itemView = inflater.inflate(R.layout.item_workflow_main, this, false);
        }

        ImageView ivIcon = (ImageView) itemView.findViewById(R.id.iv_icon);
        TextView tvName = (TextView) itemView.findViewById(R.id.tv_name);
        TextView tvNum = (TextView) itemView.findViewById(R.id.tv_count);

        tvName.setText(data.name);
        ivIcon.setImageResource(data.iconResId);
        // Relies on items being set, as setData does before binding. The last item's row hides its
        // divider; with two items, row 1 hides it and row 0 shows it.
        if (position == items.size() - 1) {
            itemView.findViewById(R.id.iv_item_line).setVisibility(GONE);
        } else {
            itemView.findViewById(R.id.iv_item_line).setVisibility(VISIBLE);
        }

        if (data.count > 0) {
            // Counts of 0 or less hide the badge, 1 to 99 show the number, and above 99 show
            // "99+", so 150 displays as "99+".
            if (data.count > 99) {
                tvNum.setText("99+");
            } else {
                tvNum.setText(data.count + "");
            }
            tvNum.setVisibility(View.VISIBLE);
        } else {
            tvNum.setVisibility(View.GONE);
        }
        // A new listener is set on every bind and reads itemClickListener at click time, so a
        // listener registered after binding still gets clicks.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // The position is passed as both index and id.
                    itemClickListener.onItemClick(v, position, position);
                }
            }
        });

        return itemView;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int index, long id);
    }

}
