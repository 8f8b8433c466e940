/*
 * Lets the user tick entries in a list passed in under the extra_result_data extra, and hands the
 * whole list back under the same key. loadArguments copies the parcelable entries into items, the
 * adapter draws each one with its name and a check box, and a row click flips that entry's
 * selected flag in place. Leaving by the title bar or the back key returns RESULT_OK with every
 * entry, selected or not.
 */
package com.garsadex.pocket.workflow.activity.apply.builtin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.ui.widget.CusListView;
import com.garsadex.pocket.workflow.base.BaseWorkflowActivity;

import java.util.ArrayList;
import java.util.List;

public class WorkattendListActivity extends BaseWorkflowActivity {
    private WorkattendAdapter adapter = new WorkattendAdapter();
    private ArrayList<WorkAttendEntityVo> items = new ArrayList<WorkAttendEntityVo>();
    private CusListView listView;
    private LayoutInflater inflater;

    /**
     * Besides the row views, the holder keeps the entry shown in the row, which the click listener
     * reads through the view tag.
     */
    private static class ViewHolder {
        TextView nameView;
        CheckBox checkBox;
        WorkAttendEntityVo entity;
    }

    public static class WorkAttendEntityVo implements Parcelable {
        public long id;
        public String name;
        public boolean selected;

        public static Creator<WorkAttendEntityVo> CREATOR = new Creator<WorkAttendEntityVo>() {

            @Override
            public WorkAttendEntityVo[] newArray(int i) {
                return new WorkAttendEntityVo[i];
            }

            @Override
            public WorkAttendEntityVo createFromParcel(Parcel source) {
                return new WorkAttendEntityVo(source);
            }
        };

        public WorkAttendEntityVo() {}

        /**
         * Reads in the same order writeToParcel writes: id, name, then selected as an int where 1
         * means true and any other value false.
         */
        public WorkAttendEntityVo(Parcel source) {
            id = source.readLong();
            name = source.readString();
            selected = source.readInt() == 1 ? true : false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeString(name);
            dest.writeInt(selected ? 1 : 0);
        }
    }

    public class WorkattendAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;
            // A new row is inflated only when no recycled view is given; recycled rows reuse the
            // holder stored in their tag.
            if (view == null) {
                view = inflater.from(WorkattendListActivity.this).inflate(R.layout.item_workattend_list, null);
                holder = new ViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.tv_workattend_group);
                holder.checkBox = (CheckBox) view.findViewById(R.id.cb_select);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            WorkAttendEntityVo entity = items.get(position);
            if (entity != null) {
                // A name of "/" is replaced by the all-members label. The entry itself is changed,
                // so the returned list also carries the label.
                entity.name = "/".equals(entity.name) ? getResources().getString(R.string.all_member) : entity.name;

                holder.nameView.setText(entity.name);
                holder.checkBox.setChecked(entity.selected);
                holder.entity = entity;
            }

            return view;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workattend_list);
        initTitleBar();
        initViews();
        // Arguments load after initViews, so the adapter is already attached when setItems
        // notifies it.
        loadArguments();
    }

    protected void initTitleBar() {
        TitleBar.createTitleWithListener(this, R.string.query_range, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        }, ImageButton.class, R.drawable.new_back_btn);
    }

    protected void initViews() {
        listView = (CusListView) findViewById(R.id.listview);
        inflater = getLayoutInflater();
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
    }

    public void finishWithResult() {
        Intent intent = new Intent();
        // The full list goes back, including its selected flags, whatever the user changed.
        intent.putExtra("extra_result_data", items);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    protected void loadArguments() {
        Intent intent = getIntent();

        // A missing extra gives null, which setItems turns into an empty list.
        List<WorkAttendEntityVo> entities = intent.getParcelableArrayListExtra("extra_result_data");
        setItems(entities);
    }

    private void setItems(final List<WorkAttendEntityVo> entities) {
        // The list is replaced on the UI thread because the adapter reads items while drawing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (entities != null) {
                    items.clear();
                    items.addAll(entities);
                    adapter.notifyDataSetChanged();
                } else {
                    items.clear();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows are resolved through the tag's holder, not getItem, which this adapter leaves
            // returning null.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder != null) {
                WorkAttendEntityVo entity = holder.entity;
                if (entity != null) {
                    // Clicking a row flips its flag, and the redraw updates the check box to
                    // match.
                    if (!entity.selected) {
                        entity.selected = true;
                    } else {
                        entity.selected = false;
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };
}
