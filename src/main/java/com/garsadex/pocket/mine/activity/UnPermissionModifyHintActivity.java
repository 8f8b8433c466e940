/*
 * Shows which groups and contacts the current user's leg-work permission covers, together with a
 * hint and a submit button that opens the apply workflow. onCreate reads the intent and derives
 * the codes and permissionType before it starts a background thread that loads the permission. The
 * thread then posts updateView to the UI thread. So the form text, the labels and the button's
 * disabled state appear only after that load finishes or fails. Submit always opens the same apply
 * screen, passing permissionType.
 */
package com.garsadex.pocket.mine.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher.WorkflowNavigator;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.legwork.service.LegWorkPermissionService;
import com.garsadex.pocket.legwork.vo.LegWorkPermissionVo;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.OrangeClassifyTitle;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.workflow.db.WorkflowDbHelper;
import com.garsadex.pocket.workflow.manager.WorkflowTypeDao;
import com.garsadex.pocket.workflow.pojo.WorkflowTypeEntity;

import java.sql.SQLException;
import java.util.List;

public class UnPermissionModifyHintActivity extends Activity implements View.OnClickListener {
    public static final String TAG = UnPermissionModifyHintActivity.class.getSimpleName();
    private WorkflowTypeDao workflowManager = WorkflowTypeDao.getInstance();
    /**
     * Defaults to 0 when the "contact_action" extra is missing.
     */
    private int action = 0;
    private TextImageNormalForm formView;
    private OrangeClassifyTitle titleView;
    private Button submitButton;
    private String title;
    private String content;
    private String btnText;
    private Contact contact;
    private TitleBar titleBar;
    /**
     * Written on the loader thread and read by updateView only after runOnUiThread has posted it.
     * It stays null if loading throws.
     */
    private LegWorkPermissionVo permissionVo;
    private String[] actionCodes;
    /**
     * Null unless the action is 4, 5, 8 or 9. It is passed to getPermission as it is.
     */
    private LegWorkPermission.PermissionType permissionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EDEDED")));
        setContentView(R.layout.activity_nopermission_unmodify);

        titleBar = TitleBar.createTitleWithListener(this, R.string.apply_leg_wrk_look_record_title, this, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
        formView = (TextImageNormalForm) findViewById(R.id.tinf_department_viewable);
        titleView = (OrangeClassifyTitle) findViewById(R.id.oct_hint_txt);
        submitButton = (Button) findViewById(R.id.take_msg);
        // Both this button and the title bar's back button report to onClick.
        submitButton.setOnClickListener(this);

        // readIntent must run first: initPermissionCodes depends on action, and loadPermission
        // needs the permissionType that is derived from it.
        readIntent();
        initPermissionCodes();
        loadPermission();
        workflowManager.syncFromServer(Integer.MAX_VALUE, true);

    }

    private void initPermissionCodes() {
        // Action 8 gives two codes. Every other action, 0 included, gives the four-code array.
        if (action == 8) {
            actionCodes = new String[2];
            actionCodes[0] = "8";
            actionCodes[1] = "-23";
        } else {
            actionCodes = new String[4];
            actionCodes[0] = "8";
            actionCodes[1] = "-24";
            actionCodes[2] = "-26";
            actionCodes[3] = "-25";
        }
        // There is no default case, so any other action leaves permissionType null.
        switch (action) {
            case 4:
                permissionType = LegWorkPermission.PermissionType.PERMISSION_CUSTOMER;
                break;
            case 5:
                permissionType = LegWorkPermission.PermissionType.PERMISSION_LEG_WRK;
                break;
            case 8:
                permissionType = LegWorkPermission.PermissionType.PERMISSION_WRK_REPORT;
                break;
            case 9:
                permissionType = LegWorkPermission.PermissionType.PERMISSION_SALES_CHANGE;
                break;
        }
    }

    /**
     * Fetches the permission on a new thread, then posts updateView to the UI thread, skipping it
     * if the activity is finishing. If anything throws, the error is printed and updateView still
     * runs, so the form stays empty but the title, text and button state are applied.
     */
    private void loadPermission() {
        new Thread(new Runnable() {
            public void run() {
                LegWorkPermissionService permissionService = LegWorkPermissionService.INSTANCE;
                try {
                    final LegWorkPermission permission = permissionService.getPermission(MoaApplication.getInstance().getCurrentUserId(),
                            permissionType);
                    permissionVo = LegWorkPermissionVo.fromPermission(permission);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                updateView();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                updateView();
                            }
                        }
                    });

                }
            }

        }).start();
    }

    /**
     * Returns "" for a null group or an empty name, so callers can concatenate the result without
     * a null check.
     */
    private String groupName(Group group) {
        if (group == null || TextUtils.isEmpty(group.name)) {
            return "";
        }
        return group.name;
    }

    /**
     * 加载其他的参数
     */
    private void readIntent() {
        title = getIntent().getStringExtra("key_title");
        content = getIntent().getStringExtra("key_content");
        btnText = getIntent().getStringExtra("key_btn");
        action = getIntent().getIntExtra("contact_action", 0);


    }

    /**
     * 【主要的】更新标题栏、中间的错误描述
     */
    private void updateView() {
        // Reads the user's own contact on the UI thread. A null result, including after an
        // SQLException, disables the submit button.
        ContactDao contactDao = new ContactDao();
        try {
            contact = contactDao.getSelfContact();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (contact == null) {
            submitButton.setEnabled(false);
        }
        String groupName = "";
        // A single group yields just its name. Several groups are joined with the full-width comma
        // "，" and null entries are skipped. For example, groups A, B and C give "A，B，C".
        if (permissionVo != null && permissionVo.groups != null && permissionVo.groups.size() > 0) {
            if (permissionVo.groups.size() == 1) {
                groupName = groupName(permissionVo.groups.get(0));
            } else {
                for (int index = 0; index < permissionVo.groups.size(); index++) {
                    Group group = permissionVo.groups.get(index);
                    if (group != null) {
                        if (index == permissionVo.groups.size() - 1) {
                            groupName = groupName + groupName(group);
                        } else {
                            groupName = groupName + groupName(group) + "，";
                        }
                    }
                }
            }
        }

        // Appends only contacts that are not deleted, adding a comma only when the string is not
        // empty. For example, group "A" plus contacts X (kept) and Y (deleted) gives "A，X".
        if (permissionVo != null && CollectionUtils.isNotEmpty(permissionVo.contacts)) {
            for (Contact con : permissionVo.contacts) {
                if (con != null && con.isDelete == IsDelete.NO) {
                    groupName = groupName + (TextUtils.isEmpty(groupName) ? "" : "，") + con.name;
                }
            }
        }

        // Can be an empty string when the permission has no groups or contacts, or failed to load.
        formView.setName(groupName);

        // Reads the same extras again. The values match what readIntent stored.
        title = getIntent().getStringExtra("key_title");
        content = getIntent().getStringExtra("key_content");
        btnText = getIntent().getStringExtra("key_btn");
        if (!TextUtils.isEmpty(title)) {
            ((TextView) titleBar.getCenterView()).setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            titleView.setText(content);
        }
        if (!TextUtils.isEmpty(btnText)) {
            submitButton.setText(btnText);
        }

        // Runs last, so a stored workflow of any listed code overrides the intent's button text
        // with approve_now.
        try {
            if (WorkflowDbHelper.getInstance().queryWorkflowByTypes(actionCodes) != null) {
                disableSubmit();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_title_left:
                this.closeActivity();
                break;
            case R.id.take_msg:
                try {
                    // Uses code "22" and the "apply" kind for every action, taking the first type
                    // returned.
                    List<WorkflowTypeEntity> workflowTypes = workflowManager.queryWorkflowTypes("22", "apply");
                    if (workflowTypes != null && workflowTypes.size() > 0) {
                        WorkflowTypeEntity workflowType = workflowTypes.get(0);
                        WorkflowNavigator.openOutattendResultApply(this, workflowType.processDefineId, "enter_from_modify_depart_and_pos", permissionType);
                        // Finishes only after opening the apply screen. When no type is found, the
                        // screen stays open.
                        finish();
                    } else {
                        AppLogger.log("tag_view", "Not find workflowtype of processDefineId");
                    }

                } catch (SQLException e) {
                    e.printStackTrace();
                }
                break;
        }

    }


    /**
     * 禁用提交
     */
    private void disableSubmit() {
        submitButton.setEnabled(false);
        submitButton.setText(R.string.approve_now);
    }

    /**
     * 关闭页面
     */
    private void closeActivity() {
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // The back key behaves the same as the title bar's back button.
        closeActivity();
    }
}
