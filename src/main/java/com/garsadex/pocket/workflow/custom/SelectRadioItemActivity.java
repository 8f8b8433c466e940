/*
 * Shows a single-choice list and returns the chosen ItemValue with the field id. readIntent turns
 * the ItemValue extras into ItemEntity rows and marks the preselected index. It has to run before
 * setupTitleBar, which shows the read title. A tap checks only that row, refreshes the list and
 * returns the choice after 200 ms. Back returns whichever row is checked; with none checked it
 * sets no result, so the caller gets the default canceled result.
 */
package com.garsadex.pocket.workflow.custom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workflow.base.BaseWorkflowActivity;
import com.garsadex.pocket.workflow.activity.apply.WorkflowLeaveTypeListActivity.ItemEntity;
import com.garsadex.pocket.workflow.custom.item.ItemValue;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表方式选择一个选项界面
 *
 */
public class SelectRadioItemActivity extends BaseWorkflowActivity implements AdapterView.OnItemClickListener {
    protected TitleBar titleBar;

    protected List<ItemEntity> items = new ArrayList<ItemEntity>();
    protected ListView listView;
    protected LayoutInflater inflater;
    protected ItemAdapter adapter;
    protected String title;
    /**
     * readIntent overwrites this with the parsed "select_index", or with -1 when that extra is
     * empty. An unparseable value keeps 0, so "abc" checks the first row.
     */
    protected int selectedIndex = 0;
    protected String fieldId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_layout);
        readIntent();
        setupTitleBar();
        setupList();
    }

    protected void setupTitleBar() {
        // Only the left button is handled, and it calls onBackPressed so it takes the same result
        // path as the back key. The fixed label resource is then replaced by the title from the
        // Intent.
        titleBar = TitleBar.createTitleWithListener(this, R.string.select_use_seal_type, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.view_title_left:
                        onBackPressed();
                        break;
                }
            }
        }, ImageButton.class, R.drawable.new_back_btn);
        titleBar.setCenterLabel(title);
    }

    protected void readIntent() {
        if (getIntent() != null) {
            title = getIntent().getStringExtra("select_title");
            List<ItemValue> values = getIntent().getParcelableArrayListExtra("extra_data_list");
            String selectIndex = getIntent().getStringExtra("select_index");
            selectIndex = TextUtils.isEmpty(selectIndex) ? "-1" : selectIndex;
            try {
                selectedIndex = Integer.parseInt(selectIndex); // 已有选中项
            } catch (Exception e) {
                e.printStackTrace();
            }
            fieldId = getIntent().getStringExtra("select_field_id");
            // A missing list leaves items empty, which gives an empty screen.
            if (values != null) {
                for (int i = 0; i < values.size(); i++) {
                    ItemValue value = values.get(i);
                    ItemEntity entity = new ItemEntity(value.text, value.value);
                    if (selectedIndex == i) {
                        entity.checked = true;
                    }
                    items.add(entity);
                }
            }
        }
    }

    protected void setupList() {
        listView = (ListView) findViewById(android.R.id.list);
        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // getView depends on this inflater, which is set here before any row is drawn.
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        ItemEntity temp;
        ItemValue selected = null;
        // If more than one row were checked, the last one would win.
        for (int i = 0, size = items.size(); i < size; i++) {
            temp = items.get(i);
            if (temp != null && temp.checked) {
                selected = new ItemValue(temp.label, temp.value);
            }
        }
        if (selected != null) {
            intent.putExtra("select_item", selected);
            intent.putExtra("select_field_id", fieldId);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is the ViewHolder set in getView, so a row without one is ignored.
        Object object = view.getTag();
        if (object != null) {
            final ItemEntity entity = items.get(position);
            if (entity != null) {
                entity.checked = true;
                // Every other row is unchecked, which keeps at most one row checked.
                for (int i = 0; i < items.size(); i++) {
                    if (position != i) {
                        items.get(i).checked = false;
                    }
                }
                adapter.notifyDataSetChanged();
                // The 200 ms delay gives the refreshed list time to show the new check before
                // finish() closes the screen.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("select_item",
                                new ItemValue(entity.label, entity.value));
                        intent.putExtra("select_field_id", fieldId);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }, 200);
            }
        }
    }

    /**
     * getItem returns null and getItemId returns 0, so clicks read items directly by position.
     */
    public class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A holder is created only for a freshly inflated row; recycled rows reuse the holder
            // in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_leave_type, null);
                ViewHolder holder = new ViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.tv_transport_name);
                holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_select);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            ItemEntity entity = items.get(position);
            holder.label.setText(entity.label);
            if (entity.checked) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space, so labels stay aligned whether or not a row is
                // checked.
                holder.checkIcon.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Caches a row's label and check icon so getView avoids repeated findViewById calls.
     */
    private static class ViewHolder {
        public TextView label;
        public ImageView checkIcon;
    }
}
