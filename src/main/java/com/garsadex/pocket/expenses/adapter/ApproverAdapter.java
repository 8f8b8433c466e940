/*
 * Adapter for the approval chain of an expense. Each row is a plain padded TextView whose label
 * depends on position: the first row is the applicant and every later row is an approver, followed
 * by the contact's name.
 */
package com.garsadex.pocket.expenses.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.pojo.Contact;

import java.util.List;

/**
 * 报销单的审批流程：第一行是申请人自己，其后依次是各步审批人
 */
public class ApproverAdapter extends BaseAdapter {

    public static class ApproverItem {
        public Contact contact;
        public boolean checked;
    }

    private final Context context;
    /**
     * The list is held as passed, so changes the caller makes show up after notifyDataSetChanged.
     * A null list shows as empty.
     */
    private final List<ApproverItem> items;

    public ApproverAdapter(Context context, List<ApproverItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list yields 0 rows, so getView is never called with it.
        return items == null ? 0 : items.size();
    }

    @Override
    public ApproverItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a recycled TextView is reused. Any other view type is replaced by a new one.
        TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // 12dp converted to pixels, for example 24px at density 2.0.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        ApproverItem item = getItem(position);
        String name = item.contact == null ? "" : item.contact.name;
        // The role is decided only by position, so the list order must put the applicant first.
        int role = position == 0 ? R.string.expenses_applicant : R.string.expenses_approver;
        tv.setText(context.getString(role) + "  " + (name == null ? "" : name));
        return tv;
    }
}
