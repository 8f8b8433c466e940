/*
 * Lets the user pick one enterprise-size entry from a list passed in the launching Intent, and
 * returns that entry as the activity result. initData reads a minimum size, the list and the
 * current choice, and works out which row to pre-select; initListView then scrolls to that row.
 * The adapter greys out rows whose count is below the minimum, and onItemClick accepts only the
 * other rows. On a valid click it marks the row and finishes with the chosen item after a short
 * delay. minValue and selectedPosition are shared by the data setup, the adapter and the click
 * handler.
 */
package com.garsadex.pocket.store.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.store.entity.EnterpriseScaleItem;
import com.garsadex.pocket.ui.common.TitleBar;

import java.util.ArrayList;

public class SelectEnterpriseScaleActivity extends BaseImageCacheActivity implements AdapterView.OnItemClickListener {

    protected TitleBar titleBar;

    protected ListView listView;

    private ArrayList<EnterpriseScaleItem> items = new ArrayList<EnterpriseScaleItem>();

    protected EnterpriseScaleAdapter adapter;

    protected LayoutInflater inflater;

    /**
     * Rows with a count below this value are shown disabled and cannot be chosen. It stays 0 when
     * the Intent omits the extra, which enables every row.
     */
    protected int minValue = 0;

    protected EnterpriseScaleItem selectedItem;

    /**
     * Row that shows the check icon. It stays 0 when nothing matches, so the first row is marked
     * by default.
     */
    protected int selectedPosition = 0;

    protected Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_enterprise_scale_layout);
        initData();
        initTitleBar();
        initListView();
    }

    @SuppressWarnings("unchecked")
    protected void initData() {
        if (getIntent() != null) {
            minValue = getIntent().getIntExtra("enterprise_scale_min_value", 0);

            ArrayList<EnterpriseScaleItem> llist = getIntent().getParcelableArrayListExtra("enterprise_scale_list");
            selectedItem = getIntent().getParcelableExtra("enterprise_scale_selected");

            // The list is cleared before filling, so a repeated call does not duplicate rows; a
            // missing list extra leaves it empty.
            items.clear();
            if (llist != null) {
                items.addAll(llist);
            }

            if (selectedItem != null) {
                // The incoming choice is raised to the minimum first, so a selection below the
                // floor lands on the first allowed size.
                if (selectedItem.count < minValue) {
                    selectedItem.count = minValue;
                }

                // 定位选中的规模；若不在列表中，则定位到比它大的下一项
                int selectedValue = selectedItem.count;
                // An exact match selects its own index, and a value lying strictly between two
                // neighbours selects the larger one. For counts 10, 50, 100 and a selected 70, the
                // test at i=1 (50 < 70 < 100) gives position 2. Values below the first count or
                // above the last leave the position at 0. The loop never breaks, so the last match
                // found wins.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).count == selectedValue) {
                        selectedPosition = i;
                    } else if (i < items.size() - 1 && selectedValue > items.get(i).count && selectedValue < items.get(i + 1).count) {
                        selectedPosition = i + 1;
                    }
                }
            }

        }
    }

    protected void initListView() {
        listView = (ListView) findViewById(android.R.id.list);
        adapter = new EnterpriseScaleAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Scrolls so that the pre-selected row is in view when the list opens.
        listView.setSelection(selectedPosition);

    }

    protected void initTitleBar() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.store_select_title, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.view_title_left:
                        // Back from the title bar finishes without calling setResult, so the
                        // caller receives RESULT_CANCELED.
                        onBackPressed();
                        break;
                    default:
                        break;
                }
            }
        }, ImageButton.class, R.drawable.new_back_btn);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        final EnterpriseScaleItem item = items.get(position);
        // Rows below minValue are ignored here, which matches the grey styling that getView gives
        // them.
        if (item != null && minValue <= item.count) {
            selectedPosition = position;
            adapter.notifyDataSetChanged();

            // The 200 ms delay leaves the refreshed check icon on screen before the activity
            // closes. The item is returned under the same extra key it was received with.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("enterprise_scale_selected", item);

                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }, 200);

        }

    }

    private static class ViewHolder {

        public TextView nameView;

        public ImageView selectIcon;

        public LinearLayout rootLayout;
    }

    public class EnterpriseScaleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return SelectEnterpriseScaleActivity.this.items.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a new view is inflated and its holder stored in the tag only the
            // first time, and later calls reuse both. Because of this, every branch below must set
            // the colour, background, text and icon again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_single_selector_layout, null);
                ViewHolder holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_transport_name);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_select);
                holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.ll_item_root);

                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            EnterpriseScaleItem item = items.get(position);

            if (item != null && minValue <= item.count) {
                holder.nameView.setTextColor(getResources().getColor(R.color.form_text_color_black));
                holder.rootLayout.setBackgroundResource(R.drawable.list_selector);

            } else {
                holder.rootLayout.setBackgroundResource(R.drawable.listview_selector_shape_normal);
                holder.nameView.setTextColor(getResources().getColor(R.color.public_btn_disable));
            }

            // Counts above 1000 display the item's own text, and smaller counts show the number
            // followed by the people string. For example, 50 shows "50" plus that suffix.
            if (item.count > 1000) {
                holder.nameView.setText("" + item.text);
            } else {
                holder.nameView.setText(item.count + getString(R.string.people));
            }

            if (position == selectedPosition) {
                holder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space reserved, so the text does not shift between
                // selected and unselected rows.
                holder.selectIcon.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

    }

}
