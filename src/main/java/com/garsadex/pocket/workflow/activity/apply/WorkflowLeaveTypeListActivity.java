/*
 * Offers the leave types as a single-choice list and returns the one that is picked. The types
 * come from two string arrays, labels and values, which leaveTypes pairs by index. findItemEntity
 * looks a type up by value in a freshly built list. onCreate ticks the row whose value matches the
 * current value from the Intent. A tap marks that ItemEntity checked and returns it as a
 * Parcelable extra with RESULT_OK.
 */
package com.garsadex.pocket.workflow.activity.apply;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workflow.base.BaseWorkflowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择请假类型；当前类型（extra_leavetype_entity_value）已勾选，选中后以 extra_leavetype_entity 带回
 */
public class WorkflowLeaveTypeListActivity extends BaseWorkflowActivity {

    /** 一个可选项：显示的文字与提交的值 */
    public static class ItemEntity implements Parcelable {
        public String label;
        public String value;
        /**
         * New entries start with checked false. The tap handler sets it on the item it returns.
         */
        public boolean checked;

        public ItemEntity(String label, String value) {
            this.label = label;
            this.value = value;
        }

        /**
         * Fields are read in the same order writeToParcel writes them: label, value, then checked
         * as one byte. Changing the order in only one of the two breaks the round trip.
         */
        protected ItemEntity(Parcel in) {
            label = in.readString();
            value = in.readString();
            checked = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(label);
            dest.writeString(value);
            dest.writeByte((byte) (checked ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ItemEntity> CREATOR = new Creator<ItemEntity>() {
            @Override
            public ItemEntity createFromParcel(Parcel in) {
                return new ItemEntity(in);
            }

            @Override
            public ItemEntity[] newArray(int size) {
                return new ItemEntity[size];
            }
        };
    }

    private static List<ItemEntity> leaveTypes(Context context) {
        String[] labels = context.getResources().getStringArray(R.array.leave_type_labels);
        String[] values = context.getResources().getStringArray(R.array.leave_type_values);
        List<ItemEntity> list = new ArrayList<ItemEntity>();
        // Pairs by index and stops at the shorter array, so a label or value with no partner is
        // dropped; for example, 5 labels and 4 values give 4 types.
        for (int i = 0; i < labels.length && i < values.length; i++) {
            list.add(new ItemEntity(labels[i], values[i]));
        }
        return list;
    }

    /** 按提交的值找请假类型；没有时为 null */
    public static ItemEntity findItemEntity(Context context, String value) {
        // A new list is built on every call, so the returned entity is a fresh object and not one
        // held by an open list screen.
        for (ItemEntity e : leaveTypes(context)) {
            // equals is called on the resource value, so a null argument matches nothing and the
            // method returns null.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    private final List<ItemEntity> items = new ArrayList<ItemEntity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_simple_list);
        titleBar = TitleBar.createTitleWithListener(this, R.string.input_apply_leavetype, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.view_title_left) {
                    finish();
                }
            }
        }, ImageButton.class, R.drawable.new_back_btn);
        items.addAll(leaveTypes(this));
        String current = getIntent().getStringExtra("extra_leavetype_entity_value");
        List<String> labels = new ArrayList<String>();
        for (ItemEntity e : items) {
            labels.add(e.label);
        }
        ListView listView = (ListView) findViewById(R.id.lv_workflow_simple_list);
        // Single choice mode lets setItemChecked below mark the current type with the radio row
        // layout.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, labels));
        // No match, or a null current value, leaves every row unchecked. If two values matched,
        // single choice mode keeps only the last one checked.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).value.equals(current)) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight onto items because labels was built from items in the
                // same order.
                ItemEntity chosen = items.get(position);
                chosen.checked = true;
                Intent data = new Intent();
                data.putExtra("extra_leavetype_entity", chosen);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
