/*
 * Multi-choice list in which each row pairs a label category with one of its child labels.
 * refresh() flattens the categories into two parallel lists indexed by row, and
 * getSelectedLabels() maps checked positions back through them, shifted past any header views.
 * Headers added before the view exists are kept and attached in onActivityCreated.
 */
package com.garsadex.pocket.customer.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garsadex.pocket.customer.CustmLabel;
import com.garsadex.pocket.customer.pojo.CustomerLabelDoc.CustomerLabelRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 群发筛选的标签列表: 每行是一个分类下的一个标签(含"全部"), 可多选
 */
public class CustmLabelListFragment extends ListFragment {

    /**
     * Categories from setLabels; only refresh() turns them into rows.
     */
    private final List<CustmLabel> labels = new ArrayList<CustmLabel>();
    /** 每行对应的分类与标签 */
    private final List<CustmLabel> rowLabels = new ArrayList<CustmLabel>();
    /**
     * Child label of each row, at the same index as rowLabels.
     */
    private final List<CustomerLabelRecord> rowChildren = new ArrayList<CustomerLabelRecord>();
    private final List<View> headers = new ArrayList<View>();
    /**
     * Id of the "all" child label; -1 until set.
     */
    private long allLabelId = -1;
    private AdapterView.OnItemClickListener itemClickListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        for (View header : headers) {
            listView.addHeaderView(header);
        }
        // The adapter needs the activity, so a refresh() call made before this point only fills
        // the row lists.
        refresh();
    }

    public void addHeaderView(View header) {
        headers.add(header);
        if (getView() != null) {
            getListView().addHeaderView(header);
        }
    }

    public void setAllLabelId(long id) {
        allLabelId = id;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setLabels(List<CustmLabel> list) {
        labels.clear();
        if (list != null) {
            labels.addAll(list);
        }
    }

    /** 按分类与标签重建各行 */
    public void refresh() {
        rowLabels.clear();
        rowChildren.clear();
        List<String> texts = new ArrayList<String>();
        for (CustmLabel label : labels) {
            // Rows take label.children first and then the record's childCustomerLabels, so a child
            // found in both lists appears twice.
            List<CustomerLabelRecord> children = new ArrayList<CustomerLabelRecord>(label.children);
            if (label.record != null && label.record.childCustomerLabels != null) {
                children.addAll(label.record.childCustomerLabels);
            }
            for (CustomerLabelRecord child : children) {
                rowLabels.add(label);
                rowChildren.add(child);
                String parent = label.record == null || label.record.customerLabel == null ? "" : label.record.customerLabel.name;
                // The row text is the category name, a full-width colon, then the label name; a
                // missing name becomes an empty string.
                texts.add(parent + "：" + (child.customerLabel == null ? "" : child.customerLabel.name));
            }
        }
        if (getActivity() != null) {
            setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, texts));
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(l, v, position, id);
        }
    }

    /**
     * 选中的标签, 按分类归在一起; 选中"全部"时该分类只带"全部"这一项
     */
    public List<CustmLabel> getSelectedLabels() {
        Map<CustmLabel, CustmLabel> selected = new LinkedHashMap<CustmLabel, CustmLabel>();
        if (getView() == null) {
            return new ArrayList<CustmLabel>();
        }
        ListView listView = getListView();
        // Checked positions include header rows, so row i sits at i plus the header count; with
        // one header, row 0 is position 1.
        int offset = listView.getHeaderViewsCount();
        for (int i = 0; i < rowLabels.size(); i++) {
            if (!listView.isItemChecked(i + offset)) {
                continue;
            }
            CustmLabel source = rowLabels.get(i);
            // Each copy keeps the source's record but collects only the checked children, grouped
            // per category in first-seen order.
            CustmLabel copy = selected.get(source);
            if (copy == null) {
                copy = new CustmLabel();
                copy.record = source.record;
                selected.put(source, copy);
            }
            CustomerLabelRecord child = rowChildren.get(i);
            // A checked "all" replaces every child collected so far for that category.
            if (child.customerLabel != null && child.customerLabel.id == allLabelId) {
                copy.children.clear();
                copy.children.add(child);
            } else if (copy.children.isEmpty() || copy.children.get(0).customerLabel == null
                    || copy.children.get(0).customerLabel.id != allLabelId) {
                // Other children are added only while the category does not already hold "all";
                // checking "all" and then a later row keeps only "all".
                copy.children.add(child);
            }
        }
        return new ArrayList<CustmLabel>(selected.values());
    }
}
