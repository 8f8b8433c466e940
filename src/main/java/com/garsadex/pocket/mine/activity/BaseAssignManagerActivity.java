/*
 * Shows the member list for one privilege type and adds to it. loadData fetches the members
 * through PrivilegeChecker and hands them to the base class on the UI thread. After the chooser
 * returns, the selected contacts are added and the list is fetched again; any add error is shown
 * once the reload arrives.
 */
package com.garsadex.pocket.mine.activity;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.acl.vo.ContactGroupInfo;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.notify.activity.BasePrivilegeActivity;
import com.garsadex.pocket.roster.pojo.Contact;

/**
 * 某项管理权限的管理员名单：类型取自 "assign_type"，标题取自 "assign_title"（PermitAssignActivity 传入）；
 * "添加"从选人页指派管理员（服务端只让企业管理员指派）
 */
public class BaseAssignManagerActivity extends BasePrivilegeActivity {

	private PrivilegeType type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so type is already set for any loadData the base class runs
		// from there.
		type = (PrivilegeType) getIntent().getSerializableExtra("assign_type");
		super.onCreate(savedInstanceState);
		// tipsText is used only after the base onCreate has run.
		tipsText.setVisibility(View.GONE);
	}

	@Override
	public void initTitle() {
		super.initTitle();
		String title = getIntent().getStringExtra("assign_title");
		// Falls back to the default title when no "assign_title" extra is given.
		titleBar.setCenterLabel(title != null ? title : getString(R.string.permission_assign_title));
	}

	@Override
	protected int getEmptyTipId() {
		return R.string.mine_assign_empty;
	}

	@Override
	public void loadData() {
		load(0);
	}

	/** 取名单并显示; errorCode 不为0时先提示(指派失败) */
	private void load(final int errorCode) {
		if (type == null) {
			// Without a type nothing is loaded, and the list stays as it is.
			return;
		}
		PrivilegeChecker.loadPrivilegeMembers(type, new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFinishing() || isActivityDestroyed()) {
							return;
						}
						// errorCode comes from the add call and is shown only after the reload,
						// together with the refreshed list.
						if (errorCode != 0) {
							labelHelper.showError(BaseAssignManagerActivity.this, errorCode);
						}
						// An error, or data of another type, is passed on as a failed load with no
						// contacts.
						boolean ok = !result.isError && result.data instanceof ContactGroupInfo;
						onDataLoaded(ok, ok ? ((ContactGroupInfo) result.data).contacts : null);
					}
				});
			}
		});
	}

	/** 名单只能添加 */
	@Override
	public void bindDeleteListener(Contact contact) {
	}

	/** 选中的人成为管理员, 之后重新取名单 */
	@Override
	public void onChooseResult(Intent intent) {
		// Only a result with has_choose_type 1 counts; anything else leaves the list unchanged.
		if (intent.getIntExtra("has_choose_type", 0) != 1) {
			return;
		}
		List<Long> ids = new ArrayList<Long>();
		for (Contact c : MoaApplication.getInstance().getContactSelection().getSelectedContacts()) {
			ids.add(c.serverId);
		}
		// The shared selection is cleared right after its ids are copied, so it doesn't carry into
		// the next chooser.
		MoaApplication.getInstance().getContactSelection().clear();
		showLoadingView(R.string.commiting);
		PrivilegeChecker.addPrivilegeMembers(type, ids, new ResultCallback() {
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				// Reloads either way; 0 stands for no error.
				load(result.isError ? result.errorCode : 0);
			}
		});
	}
}
