/*
 * Lets the user pick the next approver from a contact list and then starts the submission.
 * onCreate reads the form data and the pending images from the Intent, sets up the title bar and
 * the optional tip, and hands the list view and the shared contacts list to ActiveContactListTask
 * to fill. A tap on a row passes the contact at that position to submit. submit writes the contact
 * into formData.extraValues and asks FileNetService to upload the images together with the form.
 */
package com.garsadex.pocket.workflow.activity.apply;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.filenet.model.FileInfo;
import com.garsadex.pocket.utils.filenet.service.FileNetService;
import com.garsadex.pocket.workflow.base.BaseWorkflowActivity;
import com.garsadex.pocket.workflow.common.ActiveContactListTask;
import com.garsadex.pocket.workflow.entity.request.WorkflowFormData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 申请提交前指定下一步审批人：从在职同事中选一人，写入表单（assignUserID），
 * 上传图片后发起流程，成功时打开提交完成页。
 * Intent：extra_title、extra_tipBar_text、extra_submit_params_data（WorkflowFormData）、
 * extra_submit_params_uploadInfo（待上传的图片）
 */
public class ApplyChooseApprovalerActivity extends BaseWorkflowActivity {
    private WorkflowFormData formData;
    private Collection<FileInfo> uploadInfo;
    private ListView listView;
    /**
     * The same list object is handed to the loading task and read by the click handler, so row
     * positions and list indexes must stay in step.
     */
    private final List<Contact> contacts = new ArrayList<Contact>();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_simple_list);
        formData = (WorkflowFormData) getIntent().getSerializableExtra("extra_submit_params_data");
        Object upload = getIntent().getSerializableExtra("extra_submit_params_uploadInfo");
        // A missing extra or one that is not a Collection becomes an empty list, so submit never
        // hands null to upload from here.
        uploadInfo = upload instanceof Collection ? (Collection<FileInfo>) upload : new ArrayList<FileInfo>();
        titleBar = TitleBar.createTitleWithListener(this, R.string.select_approval_person, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.view_title_left) {
                    finish();
                }
            }
        }, ImageButton.class, R.drawable.new_back_btn);
        String title = getIntent().getStringExtra("extra_title");
        if (title != null) {
            titleBar.setCenterTitle(title);
        }
        String tip = getIntent().getStringExtra("extra_tipBar_text");
        TextView tipView = (TextView) findViewById(R.id.tv_workflow_list_tip);
        if (tip != null && tip.length() > 0) {
            tipView.setText(tip);
            tipView.setVisibility(View.VISIBLE);
        }
        listView = (ListView) findViewById(R.id.lv_workflow_simple_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes contacts directly, which relies on the task filling this
                // same list in the order the rows are shown.
                submit(contacts.get(position));
            }
        });
        loadContacts();
    }

    private void loadContacts() {
        new ActiveContactListTask(this, listView, contacts, android.R.layout.simple_list_item_1, true,
                "[ApplyChooseApprovalerActivity.loadContacts]").start();
    }

    /** 写入所选审批人，上传图片后发起流程 */
    private void submit(Contact approver) {
        // Without form data there is nothing to submit, so the screen just closes.
        if (formData == null) {
            finish();
            return;
        }
        // The approver is stored as a small map under assignUserID, e.g. {id=<serverId>,
        // name=<name>}, rather than as the Contact object itself.
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("id", approver.serverId);
        user.put("name", approver.name);
        // extraValues may arrive without a map, so one is created before the approver is put into
        // it.
        if (formData.extraValues == null) {
            formData.extraValues = new HashMap<String, Object>();
        }
        formData.extraValues.put("assignUserID", user);
        showLoading(R.string.commiting);
        // The result listener for formData.status is set up before the upload call is made.
        listenForApplyResult(formData.status);
        FileNetService.getInstance().upload(uploadInfo, formData);
    }
}
