/*
 * Lets the team's owner switch a team between the secret type (CUSTOMER) and the public type
 * (AUTHENTICATION). onCreate loads the group from the local database by the server id in the
 * intent and shows the check mark on the row for its current type. Tapping the other row opens a
 * confirmation. Its positive button sets the new type on the group and saves it through
 * GroupManager.dao.updateGroup. On error the old type is restored; on success the page closes, and
 * TeamDetailActivity redraws the new status when it resumes.
 */
package com.garsadex.pocket.roster.activity.team;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;

import java.sql.SQLException;

public class TeamStatusActivity extends BaseFragmentActivity implements OnClickListener {
	private ImageView secretCheckbox;
	private ImageView publicCheckbox;
	/**
	 * Loaded once in onCreate and changed in place by applyTeamType; it stays null when the id is
	 * missing or not found, and then both rows do nothing.
	 */
	private Group group;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_status);
		// This activity is the title bar's listener, so its back button is handled in onClick.
		TitleBar.createTitleWithListener(this, R.string.team_status, this, ImageButton.class,
				R.drawable.new_back_btn);
		LinearLayout secretLayout = (LinearLayout) findViewById(R.id.secret_layout);
		LinearLayout publicLayout = (LinearLayout) findViewById(R.id.public_layout);
		secretLayout.setOnClickListener(this);
		publicLayout.setOnClickListener(this);
		secretCheckbox = (ImageView) findViewById(R.id.secret_checkbox);
		publicCheckbox = (ImageView) findViewById(R.id.public_checkbox);

		Intent intent = getIntent();
		if (intent != null) {
			// Defaults to 0 when the extra is missing; a failed or empty lookup leaves group null.
			long serverId = intent.getLongExtra("extra_team_group_server_id", 0L);
			try {
				group = GroupManager.dao.getGroup(serverId);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// For a known type exactly one check mark is shown; for any other type the layout's
		// defaults stay.
		if (group != null && group.type == GroupType.AUTHENTICATION) {
			secretCheckbox.setVisibility(View.GONE);
			publicCheckbox.setVisibility(View.VISIBLE);
		} else if (group != null && group.type == GroupType.CUSTOMER) {
			secretCheckbox.setVisibility(View.VISIBLE);
			publicCheckbox.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.view_title_left:
				finish();
				break;
			case R.id.secret_layout:
				// Tapping the row of the current type does nothing.
				if (group != null && group.type != GroupType.CUSTOMER) {
					applyTeamType(GroupType.CUSTOMER);
				}
				break;
			case R.id.public_layout:
				if (group != null && group.type != GroupType.AUTHENTICATION) {
					applyTeamType(GroupType.AUTHENTICATION);
				}
				break;
		}
	}

	private void applyTeamType(GroupType type) {
		final MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(this);
		// The two branches differ only in the message and the target type.
		if(type == GroupType.AUTHENTICATION) {
			builder.setMessage(getString(R.string.modify_team_status_tip1));
			builder.setPositiveListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(group == null) {
						AppLogger.log("TeamStatusActivity", "team group is null");
					} else {
						try {
							showLoading(R.string.modifying_team_status);
							// The old type is kept so it can be put back if the update fails,
							// which keeps the in-memory group in line with the store.
							final GroupType previousType = group.type;
							group.type = GroupType.AUTHENTICATION;
							GroupManager.dao.updateGroup(group, new ResultCallback() {
								
								@Override
								public <T> void onResult(CallbackResult<T> result) {
									// No UI work is done once the activity is finishing or
									// destroyed.
									if(isFinishing() || isActivityDestroyed()) {
										return;
									} else if (result != null && result.isError) {
										group.type = previousType;
										dismissLoadingDialog();
										showToast(getFormattedLabel(result.errorCode));
									} else if(result != null) {
										dismissLoadingDialog();
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												secretCheckbox.setVisibility(View.GONE);
												publicCheckbox.setVisibility(View.VISIBLE);
											}
										});
										// Closing returns to TeamDetailActivity, whose onResume
										// reloads the group and shows the new status.
										finish();
									}
              }
            });
          } catch (SQLException e) {
            e.printStackTrace();
          }
					// The confirmation is closed right after the request starts, without waiting
					// for its result.
					builder.dismiss();
        }
      }
      });
			builder.show();
		} else if(type == GroupType.CUSTOMER) {
			builder.setMessage(getString(R.string.modify_team_status_tip2));
			builder.setPositiveListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(group == null) {
						AppLogger.log("TeamStatusActivity", "team group is null");
					} else {
						try {
							showLoading(R.string.modifying_team_status);
							final GroupType previousType = group.type;
							group.type = GroupType.CUSTOMER;
							GroupManager.dao.updateGroup(group, new ResultCallback() {
								@Override
								public <T> void onResult(CallbackResult<T> result) {
									// Same flow as the public branch: on error the previous type
									// is restored and the error is shown.
									if(result != null && result.isError) {
										group.type = previousType;
										dismissLoadingDialog();
										showToast(getFormattedLabel(result.errorCode));
									} else if (result != null) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												secretCheckbox.setVisibility(View.VISIBLE);
												publicCheckbox.setVisibility(View.GONE);
											}
										});
										dismissLoadingDialog();
										finish();
									}
              }
            });
          } catch (SQLException e) {
            e.printStackTrace();
          }
					builder.dismiss();
        }
      }
      });
			builder.show();
		}
	}

}
