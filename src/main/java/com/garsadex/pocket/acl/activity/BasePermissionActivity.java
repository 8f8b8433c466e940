/*
 * Base activity for the permission-management screens. Subclasses create titleBar and then call
 * initFromIntent. That method reads the title and permission type that manageButton puts into the
 * launching Intent under "permission_manager_title" and "permission_type". The shared click
 * handler sends the title-bar back button to goBack and the record view to openRecord. openRecord
 * passes the permission type on to the record screen under "data". The back key also goes through
 * goBack, so a subclass that overrides goBack changes both exits.
 */
package com.garsadex.pocket.acl.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.garsadex.natgas.R;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.ui.common.TitleBar;

public class BasePermissionActivity extends BaseUmengStatisActivity implements View.OnClickListener {

    private static final String TAG = BasePermissionActivity.class.getSimpleName();

    /**
     * Set only by initFromIntent. It stays null when the launching intent has no "permission_type"
     * extra, and openRecord forwards it unchanged.
     */
    protected LegWorkPermission.PermissionType permissionType;

    /**
     * Not created here. A subclass must assign it before calling initFromIntent, which
     * dereferences it whenever a non-empty title extra is present.
     */
    protected TitleBar titleBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

     /**
      * Must run after titleBar is assigned. A missing or empty title leaves the title the subclass
      * set when building the bar.
      */
     public void initFromIntent() {
        String title = getIntent().getStringExtra("permission_manager_title");
        if (!TextUtils.isEmpty(title)) {
            titleBar.setCenterTitle(title);
        }
        permissionType = (LegWorkPermission.PermissionType) getIntent().getSerializableExtra
                ("permission_type");
    }

    /**
     * 列表页给客户管理员的"管理"按钮, 如客户列表的管理: 打开 screen, 带上权限类型与标题; 不是管理员时为 null
     */
    public static Button manageButton(final Activity from, final Class<? extends BasePermissionActivity> screen,
                                      final LegWorkPermission.PermissionType type, final int titleRes) {
        // Without the PRVLG_MNG_CRM privilege this returns null, so callers must check the result
        // before adding it to a layout.
        if (!PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_CRM)) {
            return null;
        }
        Button manage = new Button(from);
        manage.setText(R.string.manager);
        manage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(from, screen);
                intent.putExtra("permission_type", type);
                // titleRes is resolved when the button is clicked, so initFromIntent receives a
                // plain string rather than a resource id.
                intent.putExtra("permission_manager_title", from.getString(titleRes));
                from.startActivity(intent);
            }
        });
        return manage;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public String getPageName() {
        return getString(R.string.umengpage_legwrk_visit_list);
    }

    @Override
    public void onClick(View v) {
        // Subclass layouts that lack either id simply fall through to the default branch.
        switch (v.getId()) {
            case R.id.view_title_left:
                goBack();
                break;
            case R.id.look_recode:
                openRecord();
                break;
            default:
                break;
        }
    }

    protected void openRecord() {
        Intent intent = new Intent(this, LegWrkPermissionRecordActivity.class);
        intent.putExtra("data", permissionType);
        // The record screen is started for a result with request code 1.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Default exit just finishes. onBackPressed and the title-bar back button both arrive here.
     */
    protected void goBack() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
