/*
 * Shows active colleagues, including the user, as a single-choice list, checks the contact passed
 * in, and returns the one tapped. onCreate reads the extras, builds the title bar and optional
 * tip, sets the item click handler and starts ActiveContactListTask. That task fills contacts in
 * row order, so a clicked position maps straight to a Contact. finish is overridden so that every
 * way out can apply the scale exit animation.
 */
package com.garsadex.pocket.workflow.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.workflow.base.BaseWorkflowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 选一位在职同事（如审批人），以 extra_result_contact 带回。
 * Intent：extra_title、extra_task_name（提示）、extra_show_selected_approvaler（当前所选，勾选显示）、
 * extra_is_enter_anim（ANIM_SCALE 时关闭用缩放动画）
 */
public class SelectContactActivity extends BaseWorkflowActivity {

    /** 选择方式 */
    public enum SelectChooseType {
        /** 从公司通讯录里选 */
        STATIC
    }

    /** 进出动画 */
    public enum AnimType {
        /**
         * When passed as extra_is_enter_anim, the screen closes with the exit animation.
         */
        ANIM_SCALE
    }

    /**
     * Filled by the load task on the main thread; row i of the list is contacts.get(i).
     */
    private final List<Contact> contacts = new ArrayList<Contact>();
    private ListView listView;
    private Contact selected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_simple_list);
        Intent intent = getIntent();
        // May be null, in which case no row is checked.
        selected = intent.getParcelableExtra("extra_show_selected_approvaler");
        titleBar = TitleBar.createTitleWithListener(this, R.string.select_approval_person, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.view_title_left) {
                    finish();
                }
            }
        }, ImageButton.class, R.drawable.new_back_btn);
        String title = intent.getStringExtra("extra_title");
        // Without an extra, the default title string stays.
        if (title != null) {
            titleBar.setCenterTitle(title);
        }
        String tip = intent.getStringExtra("extra_task_name");
        // Only a non-empty tip is shown.
        if (tip != null && tip.length() > 0) {
            TextView tipView = (TextView) findViewById(R.id.tv_workflow_list_tip);
            tipView.setText(tip);
            tipView.setVisibility(View.VISIBLE);
        }
        listView = (ListView) findViewById(R.id.lv_workflow_simple_list);
        // Single-choice mode means setItemChecked on one row unchecks the others.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // Returns the tapped contact itself, found by row position.
                data.putExtra("extra_result_contact", contacts.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        load();
    }

    private void load() {
        // false keeps the current user in the list, so the user can also be chosen.
        new ActiveContactListTask(this, listView, contacts, android.R.layout.simple_list_item_single_choice, false,
                "[SelectContactActivity.load]") {
            @Override
            protected void onContactsShown() {
                // The loop stops at once when nothing was passed in. Matching is by serverId, so
                // the parcelled copy still matches the freshly loaded row.
                for (int i = 0; selected != null && i < contacts.size(); i++) {
                    if (contacts.get(i).serverId == selected.serverId) {
                        listView.setItemChecked(i, true);
                    }
                }
            }
        }.start();
    }

    @Override
    public void finish() {
        super.finish();
        // The check runs after super.finish, so it covers the back button, a row tap and the
        // system back alike. A deserialized enum is the same constant, so == works.
        if (getIntent().getSerializableExtra("extra_is_enter_anim") == AnimType.ANIM_SCALE) {
            AndroidUtils.applyExitAnimation(this);
        }
    }
}
