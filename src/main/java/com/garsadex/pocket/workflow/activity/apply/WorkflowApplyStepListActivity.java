/*
 * Shows the steps passed in the Intent as a numbered list with connector lines and returns the
 * tapped step. onCreate runs parseIntent and then initTitleBar before it builds the adapter, so a
 * subclass that overrides parseIntent can set stepFieldView and titleText before they are read.
 * The anonymous adapter reads stepFieldView directly and hands row drawing to getItemView.
 * getItemView reuses a row's ViewHolder through its tag and then calls bindItem. onItemClick sends
 * back a copy of the chosen map as extra_workflow_step with RESULT_OK.
 */
package com.garsadex.pocket.workflow.activity.apply;

import android.content.Intent;
import android.os.Bundle;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择开始的审批步骤：extra_workflow_step_list 为各步骤（actExts，每项为 Map），
 * 点选一项以 extra_workflow_step 带回。子类（如驳回到某一步）可改写标题、列表项与右上按钮。
 */
public class WorkflowApplyStepListActivity extends BaseWorkflowActivity implements AdapterView.OnItemClickListener {

    /** 列表一行的控件 */
    public static class ViewHolder {
        /**
         * One holder is filled per inflated row by initViewHolder and stored as that row's tag.
         */
        public TextView nameText;
        public TextView seqText;
        public ImageView checkIcon;
        public View connectLine;
        public View endLine;
        public View topLine;
        public View bottomLine;
    }

    /** 标题（为空时用默认标题） */
    protected String titleText;
    /** 各步骤 */
    protected List<Map<String, Object>> stepFieldView = new ArrayList<Map<String, Object>>();
    /** 步骤列表的适配器 */
    protected BaseAdapter reasonEdit;
    protected LayoutInflater inflater;
    protected ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_simple_list);
        inflater = LayoutInflater.from(this);
        parseIntent();
        initTitleBar();
        reasonEdit = new BaseAdapter() {
            @Override
            public int getCount() {
                // The count follows stepFieldView, so steps added after setAdapter only show up
                // once notifyDataSetChanged is called on this adapter.
                return stepFieldView.size();
            }

            @Override
            public Object getItem(int position) {
                return stepFieldView.get(position);
            }

            @Override
            public long getItemId(int position) {
                // The position doubles as the row id; no key from the step map is used.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItemView(position, convertView, parent);
            }
        };
        listView = (ListView) findViewById(R.id.lv_workflow_simple_list);
        listView.setAdapter(reasonEdit);
        listView.setOnItemClickListener(this);
    }

    @SuppressWarnings("unchecked")
    protected void parseIntent() {
        Serializable list = getIntent().getSerializableExtra("extra_workflow_step_list");
        // A missing extra or one that is not a List leaves the steps empty, so the screen shows no
        // rows. Each element is used as a Map without any check.
        if (list instanceof List) {
            stepFieldView.addAll((List<Map<String, Object>>) list);
        }
    }

    protected void initTitleBar() {
        titleBar = TitleBar.createTitleWithListener(this, R.string.select_start_step, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.view_title_left) {
                    finish();
                } else if (v.getId() == R.id.view_title_right) {
                    onClickRightButton(v);
                }
            }
        }, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, TextView.class, R.string.finish);
        // The right-hand finish item is created but hidden at index 0, so onClickRightButton only
        // runs if a subclass shows it.
        titleBar.hideRightItem(0);
        if (titleText != null && titleText.length() > 0) {
            titleBar.setCenterTitle(titleText);
        }
    }

    /** 右上按钮（默认隐藏） */
    protected void onClickRightButton(View btnRight) {
    }

    /** 点选一步即带回 */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        // A new HashMap copy is put in the result. HashMap is Serializable, so the step travels as
        // a Serializable extra.
        data.putExtra("extra_workflow_step", new HashMap<String, Object>(stepFieldView.get(position)));
        setResult(RESULT_OK, data);
        finish();
    }

    public View getItemView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with a null parent means the list does not apply the root layout params of
            // the item layout.
            convertView = inflater.inflate(R.layout.item_workflow_step_list, null);
            initViewHolder(holder, convertView);
        } else {
            // A recycled row already carries the ViewHolder that initViewHolder stored as its tag.
            holder = (ViewHolder) convertView.getTag();
        }
        bindItem(position, holder);
        return convertView;
    }

    protected void initViewHolder(ViewHolder holder, View view) {
        holder.nameText = (TextView) view.findViewById(R.id.tv_step_name);
        holder.seqText = (TextView) view.findViewById(R.id.tv_step_seq);
        holder.checkIcon = (ImageView) view.findViewById(R.id.iv_step_check);
        holder.connectLine = view.findViewById(R.id.v_step_connect_line);
        holder.endLine = view.findViewById(R.id.v_step_end_line);
        holder.topLine = view.findViewById(R.id.v_step_top_line);
        holder.bottomLine = view.findViewById(R.id.v_step_bottom_line);
        // The holder is saved as the tag so that recycled rows skip the findViewById lookups.
        view.setTag(holder);
    }

    /** 第几步与“步骤名(审批人)” */
    public void bindItem(int position, ViewHolder holder) {
        Map<String, Object> item = stepFieldView.get(position);
        Object task = item.get("taskName");
        Object user = item.get("realName");
        // A missing taskName or realName falls back to blank. For example, taskName Review with
        // realName Admin shows Review(Admin), and with no realName it shows just Review.
        holder.nameText.setText((task == null ? "" : task) + (user == null ? "" : "(" + user + ")"));
        // Numbers start at 1, so position 0 shows 1.
        holder.seqText.setText(String.valueOf(position + 1));
        // The line visibility draws a chain. With three steps, row 0 hides topLine; row 2 hides
        // connectLine and bottomLine and shows endLine; row 1 shows every line except endLine.
        // With a single step, its row is both first and last.
        boolean last = position == stepFieldView.size() - 1;
        holder.connectLine.setVisibility(last ? View.GONE : View.VISIBLE);
        holder.endLine.setVisibility(last ? View.VISIBLE : View.GONE);
        holder.topLine.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.bottomLine.setVisibility(last ? View.GONE : View.VISIBLE);
    }
}
