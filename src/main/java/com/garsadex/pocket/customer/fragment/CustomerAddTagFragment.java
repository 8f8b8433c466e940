/*
 * Builds in code a scrolling column of text inputs for child label names, seeded from the category
 * in the "data" argument, plus a button that appends an empty input. Callers run isInvalid() to
 * reject blank or repeated names, then getChildLabels() to turn the filled inputs into new child
 * records. Both read the inputs list, which onCreateView clears and refills.
 */
package com.garsadex.pocket.customer.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabel;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabelRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 新建标签分类的第二步: 填写分类下的标签(参数 data 为分类, 带着之前填过的标签), 可以再加一行.
 */
public class CustomerAddTagFragment extends Fragment {

    private LinearLayout rows;
    /**
     * One EditText per row, in display order; only addRow adds to it.
     */
    private final List<EditText> inputs = new ArrayList<EditText>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        rows = new LinearLayout(getActivity());
        rows.setOrientation(LinearLayout.VERTICAL);
        Button add = new Button(getActivity());
        add.setText(R.string.customer_add_child_tag);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addRow(null);
            }
        });
        // Cleared so a recreated view does not keep inputs from the old one.
        inputs.clear();
        CustomerLabelRecord data = getArguments() == null ? null : (CustomerLabelRecord) getArguments().getSerializable("data");
        if (data != null && data.childCustomerLabels != null) {
            for (CustomerLabelRecord child : data.childCustomerLabels) {
                addRow(child.customerLabel == null ? null : child.customerLabel.name);
            }
        }
        // At least one row is shown, even when the category has no children.
        if (inputs.isEmpty()) {
            addRow(null);
        }
        root.addView(rows);
        root.addView(add);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(root);
        return scroll;
    }

    private void addRow(String text) {
        EditText e = new EditText(getActivity());
        e.setHint(R.string.customer_child_tag_hint);
        if (text != null) {
            e.setText(text);
        }
        inputs.add(e);
        rows.addView(e);
    }

    /**
     * 有空白的或重名的标签时提示并返回 true
     */
    public boolean isInvalid() {
        Set<String> names = new HashSet<String>();
        for (EditText e : inputs) {
            String name = e.getText().toString().trim();
            // Names are trimmed, so whitespace alone counts as blank; the first failing row shows
            // its message and ends the check.
            if (name.length() == 0) {
                Toast.makeText(getActivity(), R.string.customer_type_cannot_null, Toast.LENGTH_SHORT).show();
                return true;
            }
            // Names are compared by exact trimmed text, so "A" and "a" are not duplicates.
            if (!names.add(name)) {
                Toast.makeText(getActivity(), R.string.customer_type_cannot_same, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return false;
    }

    /** 填写的标签(空白的不算), 都是二级标签 */
    public List<CustomerLabelRecord> getChildLabels() {
        List<CustomerLabelRecord> list = new ArrayList<CustomerLabelRecord>();
        for (EditText e : inputs) {
            String name = e.getText().toString().trim();
            // Unlike isInvalid, this skips blank rows; every record gets id -1 and is marked as a
            // child label.
            if (name.length() > 0) {
                CustomerLabelRecord r = new CustomerLabelRecord();
                r.customerLabel = new CustomerLabel(-1, name);
                r.isChild = true;
                list.add(r);
            }
        }
        return list;
    }
}
