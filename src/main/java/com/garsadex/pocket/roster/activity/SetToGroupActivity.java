/*
 * Lets the user pick one of two group types, shows the pick with two check marks, and on confirm
 * writes the type into the group and saves it through GroupManager. The type is changed on the
 * group object before saving and put back when the save reports an error or throws SQLException,
 * so a failed attempt leaves the object as it was. Success returns RESULT_OK and closes; failure
 * keeps the screen open with an error toast.
 */
package com.garsadex.pocket.roster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.ui.common.TitleBar;

import java.sql.SQLException;

/**
 * 把群聊(IM_GROUP)转为团队: 选择私密(CUSTOMER)或公开(AUTHENTICATION)后保存到服务端,
 * 成功时以 intent_for_result_return = "success" 返回(ChatLauncher.openGroupSettings 打开)
 */
public class SetToGroupActivity extends BaseFragmentActivity implements OnClickListener {
	private ImageView secretCheckbox;
	private ImageView publicCheckbox;
	private Group group;
	/**
	 * Starts as CUSTOMER, so the secret option shows checked until the user picks the public one.
	 */
	private GroupType chosenType = GroupType.CUSTOMER;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_to_group);
		TitleBar.createTitleWithListener(this, R.string.set_to_team_title, this, ImageButton.class,
				R.drawable.new_back_btn);
		findViewById(R.id.secret_layout).setOnClickListener(this);
		findViewById(R.id.public_layout).setOnClickListener(this);
		findViewById(R.id.set_to_team_confirm).setOnClickListener(this);
		secretCheckbox = (ImageView) findViewById(R.id.secret_checkbox);
		publicCheckbox = (ImageView) findViewById(R.id.public_checkbox);
		// May be null. Nothing checks it until confirm, where a null group just closes the screen.
		group = getIntent().getParcelableExtra("extra_group");
		showChosenType();
	}

	private void showChosenType() {
		// Exactly one mark is visible, because chosenType only ever holds CUSTOMER or
		// AUTHENTICATION here.
		secretCheckbox.setVisibility(chosenType == GroupType.CUSTOMER ? View.VISIBLE : View.GONE);
		publicCheckbox.setVisibility(chosenType == GroupType.AUTHENTICATION ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.view_title_left:
				finish();
				break;
			case R.id.secret_layout:
				chosenType = GroupType.CUSTOMER;
				showChosenType();
				break;
			case R.id.public_layout:
				chosenType = GroupType.AUTHENTICATION;
				showChosenType();
				break;
			case R.id.set_to_team_confirm:
				saveAsTeam();
				break;
		}
	}

	private void saveAsTeam() {
		if (group == null) {
			AppLogger.log("SetToGroupActivity", "group is null");
			finish();
			return;
		}
		// The old type is kept so both failure paths below can undo the change made on the group
		// object before the save.
		final GroupType oldType = group.type;
		group.type = chosenType;
		showLoading(R.string.updating_team_status);
		try {
			GroupManager.dao.updateGroup(group, new ResultCallback() {
				@Override
				public <T> void onResult(final CallbackResult<T> result) {
					// The callback may arrive off the main thread, so UI work is posted there, and
					// it is skipped if the screen is already going away.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isFinishing() || isActivityDestroyed()) {
								return;
							}
							dismissLoadingDialog();
							if (result.isError) {
								group.type = oldType;
								showToast(new ErrorHandler().getErrorMessage(SetToGroupActivity.this, result.errorCode));
							} else {
								Intent data = new Intent();
								data.putExtra("intent_for_result_return", "success");
								setResult(RESULT_OK, data);
								finish();
							}
						}
					});
				}
			});
		} catch (SQLException e) {
			// updateGroup threw before any callback ran, so the loading dialog is closed and the
			// type undone here instead.
			group.type = oldType;
			dismissLoadingDialog();
			AppLogger.error("SetToGroupActivity", e);
			showToast(new ErrorHandler().getErrorMessage(this, CallbackUtils.CODE_SQL));
		}
	}
}
