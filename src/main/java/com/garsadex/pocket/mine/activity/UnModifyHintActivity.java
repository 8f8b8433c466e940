/*
 * Shows a hint screen whose content and apply button depend on the integer "contact_action" extra.
 * It names a responsible contact in the hint and disables the button when a matching workflow is
 * already stored locally. onCreate must call readIntent before the action check, initPermissions,
 * loadContact and updateView, because each of them branches on action. Pressing the button calls
 * startWorkflow. It looks up the first "apply" workflow type for the action's code, opens the
 * matching screen through WorkflowNavigator, and finishes. If no type is found, it only logs and
 * the screen stays open.
 */
package com.garsadex.pocket.mine.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher.WorkflowNavigator;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.AclChecker;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.expenses.wedgit.PublicUnModifyPermissionView;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workattendance.AttendanceLauncher;
import com.garsadex.pocket.workflow.db.WorkflowDbHelper;
import com.garsadex.pocket.workflow.manager.WorkflowTypeDao;
import com.garsadex.pocket.workflow.pojo.WorkflowEntity;
import com.garsadex.pocket.workflow.pojo.WorkflowTypeEntity;

import java.sql.SQLException;
import java.util.List;

public class UnModifyHintActivity extends Activity implements View.OnClickListener {
    public static final String TAG = UnModifyHintActivity.class.getSimpleName();
    /**
     * Shared singleton, used both for the server sync at the end of onCreate and for the workflow
     * type lookups in startWorkflow.
     */
    private WorkflowTypeDao workflowManager = WorkflowTypeDao.getInstance();
    private FrameLayout bottomLayout;
    /**
     * Defaults to 0 when the extra is missing. Action 0 matches no branch in updateView or
     * startWorkflow, so the button then does nothing.
     */
    private int action = 0;
    private TitleBar titleBar;
    protected PublicUnModifyPermissionView publicView;
    private String title;
    private String btnText;
    /**
     * Defaults to -1. It is used only when greater than 0, as a string resource formatted with the
     * contact's name.
     */
    private int contentId;
    private Contact contact;
    /**
     * Filled by initPermissions. Only the actions 4, 5, 8, 9 and 10 pass it to
     * queryWorkflowByTypes.
     */
    private String[] actionCodes;
    /**
     * Stays null for actions with no case in initPermissions, such as 2, 3, 6 and 11.
     */
    private LegWorkPermission.PermissionType permissionType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unmodify);
        // Passes this activity as the listener, so the back button (view_title_left) reaches
        // onClick.
        titleBar = TitleBar.createTitleWithListener(this, R.string.unmodify_title_name, this, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker);
        TextView titleView = (TextView) titleBar.getCenterTitleView();
        if (titleView != null) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }
        publicView = (PublicUnModifyPermissionView) findViewById(R.id.public_ll);
        // The public view's button calls startWorkflow directly, without going through onClick.
        publicView.setBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWorkflow();
            }
        });
        publicView.setIconRes(R.drawable.tip_smiler);
        bottomLayout = (FrameLayout) findViewById(R.id.bottom_layout);
        // Must run before the action check below and the init calls after it, since all of them
        // read action.
        readIntent();
        // Only action 6 shows the bottom layout. Tapping it starts the attendance screen.
        if (6 == action) {
            bottomLayout.setVisibility(View.VISIBLE);

            bottomLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AttendanceLauncher.start(UnModifyHintActivity.this);
                }
            });

        }
        initPermissions();
        loadContact();
        updateView();
        // Runs after updateView, which has already checked the local workflow table. Nothing in
        // this class runs that check again afterwards.
        workflowManager.syncFromServer(Integer.MAX_VALUE, true);
    }


    private void initPermissions() {
        // Action 8 gives two codes, action 10 one code, and every other action four codes. For
        // example, action 5 gives {"8", "-24", "-26", "-25"}, which updateView later passes to
        // queryWorkflowByTypes.
        if (action == 8) {
            actionCodes = new String[2];
            actionCodes[0] = "8";
            actionCodes[1] = "-23";
        } else if (10 == action) {
            actionCodes = new String[1];
            actionCodes[0] = "-27";
        } else {
            actionCodes = new String[4];
            actionCodes[0] = "8";
            actionCodes[1] = "-24";
            actionCodes[2] = "-26";
            actionCodes[3] = "-25";
        }
        // There is no default case, so an unlisted action leaves permissionType null.
        switch (action) {
            case 1:
                permissionType = LegWorkPermission.PermissionType.PERMISSION_NOTIFY;
                break;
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
            case 10:
                permissionType = LegWorkPermission.PermissionType.PERMISSION_CLOUD_DISK;
                break;
        }
    }

    private void readIntent() {
        title = getIntent().getStringExtra("key_title");
        btnText = getIntent().getStringExtra("key_btn");
        action = getIntent().getIntExtra("contact_action", 0);
        contentId = getIntent().getIntExtra("key_content_id", -1);
    }

    /**
     * 加载提示中显示的联系人
     */
    private void loadContact() {
        // Actions 2 and 3 use the roster privilege manager, 6 the work-attendance one, and 4, 5
        // and 9 the CRM one. Every other action reads the user's own contact, and an SQLException
        // there leaves contact null.
        if (action == 3 || action == 2) {
            contact = PrivilegeChecker.getPrivilegeManager(PrivilegeType.PRVLG_MNG_ROSTER);
        } else if (action == 6) {
            contact = PrivilegeChecker.getPrivilegeManager(PrivilegeType.PRVLG_MNG_WORKATD);
        } else if (action == 4 || action == 5 || action == 9) {
            contact = PrivilegeChecker.getPrivilegeManager(PrivilegeType.PRVLG_MNG_CRM);
        } else {
            ContactDao contactDao = new ContactDao();
            try {
                contact = contactDao.getSelfContact();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // 没有专门的管理员时为企业管理员(他有各模块的管理权限), 同 CustomerService.queryPermissionInfo
        if (contact == null) {
            contact = ContactService.getAdminContact();
        }
    }

    /**
     * 【主要的】更新标题栏、中间的错误描述
     *
     */
    private void updateView() {
        // When contact is null, the button is disabled and the hint is not set. When contentId is
        // not positive, the layout's own hint text stays in place.
        if (contact == null) {
            publicView.getBtn().setEnabled(false);
        } else if (contentId > 0) {
            // The contact's name is the single format argument, so the resource string is expected
            // to hold one placeholder for it.
            publicView.setHintText(getString(contentId, contact.name));
        }
        if (!TextUtils.isEmpty(title)) {
            ((TextView) titleBar.getCenterTitleView()).setText(title);
        }
        if (!TextUtils.isEmpty(btnText)) {
            publicView.setBtnText(btnText);
        }

        // Each branch asks the local workflow table for a stored workflow of the action's type.
        // Any match disables the apply button. Actions with no branch here skip the check.
        if (action == 1) {
            try {
                WorkflowEntity entity = WorkflowDbHelper.getInstance().queryWorkflowByType("22");
                // For action 1, a pending apply reported by AclChecker also disables the button,
                // even when no stored workflow of the type exists.
                if (new AclChecker().hasPendingApply() || entity != null) {
                    disableApply();
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (action == 3) {
            try {
                if (WorkflowDbHelper.getInstance().queryWorkflowByType("1") != null) {
                    disableApply();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

        } else if (action == 2) {
            try {
                if (WorkflowDbHelper.getInstance().queryWorkflowByType("13") != null) {
                    disableApply();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (action == 5 || action == 9 || action == 8 || action == 4) {
            try {
                if (WorkflowDbHelper.getInstance().queryWorkflowByTypes(actionCodes) != null) {
                    disableApply();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (action == 6) {
            try {
                if (WorkflowDbHelper.getInstance().queryWorkflowByType("7") != null) {
                    disableApply();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (action == 10) {
            try {
                if (WorkflowDbHelper.getInstance().queryWorkflowByTypes(actionCodes) != null) {
                    disableApply();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (action == 11) {
            try {
                if (WorkflowDbHelper.getInstance().queryWorkflowByType("-28") != null) {
                    disableApply();
                }
            } catch (SQLException e) {
                AppLogger.log(TAG, Log.getStackTraceString(e));
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        // Handles the title bar's back button and the take_msg view. Any other view id is ignored.
        switch (v.getId()) {
            case R.id.view_title_left:
                this.closeActivity();
                break;
            case R.id.take_msg:
                startWorkflow();
                break;
        }
    }

    /**
     * 开始发起流程
     */
    private void startWorkflow() {

        // Every branch takes the first type returned for its code with "apply". Actions 1, 4, 5,
        // 8, 9, 10 and 11 all query "22", while 2, 3 and 6 use the same codes their updateView
        // checks use.
        if (action == 1) {
            try {
                List<WorkflowTypeEntity> workflowTypes = workflowManager.queryWorkflowTypes("22", "apply");

                if (workflowTypes != null && workflowTypes.size() > 0) {
                    WorkflowTypeEntity workflowType = workflowTypes.get(0);
                    // Actions 1 and 10 open the same screen and differ only in permissionType
                    // (NOTIFY versus CLOUD_DISK).
                    WorkflowNavigator.openNewNotifyPrivilege(this, workflowType.processDefineId, permissionType);
                    // The screen finishes only after navigation. When no type is found, the user
                    // stays here.
                    finish();
                } else {
                    AppLogger.log("tag_view", "Not find workflowtype of processDefineId");
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (action == 2) {
            try {
                List<WorkflowTypeEntity> workflowTypes = workflowManager.queryWorkflowTypes("13", "apply");

                if (workflowTypes != null && workflowTypes.size() > 0) {
                    WorkflowTypeEntity workflowType = workflowTypes.get(0);
                    WorkflowNavigator.openChangeName(this, workflowType.processDefineId, "enter_from_modify_depart_and_pos");
                    finish();
                } else {
                    AppLogger.log("tag_view", " NAME :Not find workflowtype of processDefineId");
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (action == 3) {
            try {
                List<WorkflowTypeEntity> workflowTypes = workflowManager.queryWorkflowTypes("1", "apply");

                if (workflowTypes != null && workflowTypes.size() > 0) {
                    WorkflowTypeEntity workflowType = workflowTypes.get(0);
                    WorkflowNavigator.openModifyDepartPos(this, workflowType.processDefineId, "enter_from_modify_depart_and_pos");
                    finish();
                } else {
                    AppLogger.log("tag_view", " DEPT: Not find workflowtype of processDefineId");
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (action == 5 || action == 9 || action == 4 || action == 8) {

            try {
                List<WorkflowTypeEntity> workflowTypes = workflowManager.queryWorkflowTypes("22", "apply");

                if (workflowTypes != null && workflowTypes.size() > 0) {
                    WorkflowTypeEntity workflowType = workflowTypes.get(0);
                    // Four actions share this screen, and permissionType tells it which permission
                    // is being applied for.
                    WorkflowNavigator.openOutattendResultApply(this, workflowType.processDefineId, "enter_from_modify_depart_and_pos", permissionType);

                    finish();
                } else {
                    AppLogger.log("tag_view", "Not find workflowtype of processDefineId");
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (action == 6) {
            try {
                List<WorkflowTypeEntity> workflowTypes = workflowManager.queryWorkflowTypes("7", "apply");

                if (workflowTypes != null && workflowTypes.size() > 0) {
                    WorkflowTypeEntity workflowType = workflowTypes.get(0);
                    WorkflowNavigator.openWorkattendResultApply(this, workflowType.processDefineId, "enter_from_modify_depart_and_pos");
                    finish();
                } else {
                    AppLogger.log("tag_view", "Not find workflowtype of processDefineId");
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (action == 10) {
            try {
                List<WorkflowTypeEntity> workflowTypes = workflowManager.queryWorkflowTypes("22", "apply");

                if (workflowTypes != null && workflowTypes.size() > 0) {
                    WorkflowTypeEntity workflowType = workflowTypes.get(0);
                    WorkflowNavigator.openNewNotifyPrivilege(this, workflowType.processDefineId, permissionType);
                    finish();
                } else {
                    AppLogger.log("tag_view", "Not find workflowtype of processDefineId");
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else if (action == 11) {
            try {
                List<WorkflowTypeEntity> workflowTypes = workflowManager.queryWorkflowTypes("22", "apply");

                if (workflowTypes != null && workflowTypes.size() > 0) {
                    WorkflowTypeEntity workflowType = workflowTypes.get(0);
                    // Action 11 has no permissionType, so an empty string is passed as the last
                    // argument.
                    WorkflowNavigator.openBulkSms(this, workflowType.processDefineId, "");
                    finish();
                } else {
                    AppLogger.log("tag_view", "Not find workflowtype of processDefineId");
                }

            } catch (SQLException e) {
                AppLogger.log(TAG, Log.getStackTraceString(e));
            }
        }

    }


    /**
     * 禁用申请按钮
     */
    private void disableApply() {
        // updateView calls this after it sets the button text, so the approve_now text replaces
        // any btnText from the intent.
        publicView.getBtn().setEnabled(false);
        publicView.setBtnTextRes(R.string.approve_now);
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
