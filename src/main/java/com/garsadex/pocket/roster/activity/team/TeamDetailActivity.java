/*
 * Shows one team's details, loaded from the local store by the server id in the launching intent,
 * and lets the user act on it. onCreate binds the views and starts a server sync; refreshView
 * fills every view from the stored group and runs on each resume and after a sync that brings a
 * newer version. All clicks go through one onClick, which first rejects a missing or deleted group
 * and then routes by view id to the image viewer, the edit, member and status pages, the push
 * switch, or a dismiss or exit confirmation. Dismissing or leaving ends by returning to the page
 * recorded in sourcePage when the activity was created.
 */
package com.garsadex.pocket.roster.activity.team;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.message.MessageCacheService;
import com.garsadex.pocket.IM.presenter.ChatRecordPresenter;
import com.garsadex.pocket.IM.presenter.PushPresenter;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.PageSourceRegistry;
import com.garsadex.pocket.PageSourceRegistry.PageSource;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.main.MainIntentManager;
import com.garsadex.pocket.roster.activity.team.create.CreateModifyTeamActivity;
import com.garsadex.pocket.roster.activity.team.show.ChangeTeamMemberActivity;
import com.garsadex.pocket.roster.activity.team.show.ShowTeamActivity;
import com.garsadex.pocket.roster.callback.ExitTeamTask;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.ContactGroup.GroupNotifyType;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.ImageShowActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextCheckNormalForm;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.AndroidUtils;

import java.sql.SQLException;
import java.util.ArrayList;

public class TeamDetailActivity extends BaseImageCacheActivity implements OnClickListener {
	private long groupServerId;

	/**
	 * Latest copy of the group from GroupService, reloaded by each refreshView; togglePush changes
	 * its reciverMsg in place before sending the request.
	 */
	private Group group;

	private TitleBar titleBar;

	private ImageView teamPhotoView;
	private TextView teamNameView;
	private TextView teamStatusView;
	private TextView modifyInfoView;

	private TextImageNormalForm memberForm;
	private TextCheckNormalForm pushForm;
	private TextView adminNameView;
	private RelativeLayout adminLayout;
	private RelativeLayout statusLayout;
	private Button logoutButton;

	private ImageView adminPhotoView;

	private MoaAlertDialog alertDialog;

	private GroupService groupService;

	/**
	 * Owner of the group, filled in asynchronously by refreshView and null until that lookup
	 * returns.
	 */
	private Contact ownerContact;
	
	private ChatRecordPresenter chatRecordPresenter;
	
	/**
	 * Page that opened this screen; returnToSource uses it to choose where to go after the team is
	 * dismissed or left.
	 */
	private PageSource sourcePage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityStack.push(this);
		setContentView(R.layout.activity_team_detail);

		readGroupServerId();
		// Read once at creation, so a later change to the registry does not change where
		// returnToSource leads.
		sourcePage = PageSourceRegistry.current;
		// A missing extra leaves the id at 0, so the views are never bound and groupService stays
		// null; onResume then skips refreshView and the page shows only the toast.
		if (groupServerId <= 0) {
			showToastRes(R.string.team_dismissed);
		} else {
			bindViews();
			groupService = new GroupService();
			group = groupService.getGroup(groupServerId);
			if (group != null && group.isDelete == IsDelete.NO) {
				// The local version is kept so the sync callback redraws only for a newer server
				// copy: local 3 with server 4 redraws, while server 3 does not.
				final int version = group.version;
				// The sync runs only for a group that exists locally and is not marked deleted.
				groupService.syncGroup(group, new ResultCallback() {

					@Override
					public <T> void onResult(com.garsadex.pocket.common.callback.ResultCallback.CallbackResult<T> arg0) {
						if (!arg0.isError) {
							Group latestGroup = (Group) arg0.data;
							if (latestGroup != null && latestGroup.version > version && !isFinishing()) {
								// The redraw touches views, so it is posted to the UI thread.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										refreshView();
									}
								});
							}
						}
					}
				});
			}
		}
	}

	private void readGroupServerId() {
		Intent intent = getIntent();
		if (intent != null) {
			// Defaults to 0 when the extra is absent, and onCreate treats 0 as a dismissed team.
			groupServerId = intent.getLongExtra("extra_team_group_id", 0L);
		}
	}

	private void bindViews() {
		adminLayout = (RelativeLayout) findViewById(R.id.admin_layout);
		modifyInfoView = (TextView) findViewById(R.id.modify_info_tv);
		teamNameView = (TextView) findViewById(R.id.team_name);
		teamStatusView = (TextView) findViewById(R.id.team_status_tv);
		statusLayout = (RelativeLayout) findViewById(R.id.team_status_layout);
		memberForm = (TextImageNormalForm) findViewById(R.id.form_team_member);
		pushForm = (TextCheckNormalForm) findViewById(R.id.form_team_push);
		logoutButton = (Button) findViewById(R.id.btn_logout);
		teamPhotoView = (ImageView) findViewById(R.id.team_photo);
		adminPhotoView = (ImageView) findViewById(R.id.admin_photo);
		adminNameView = (TextView) findViewById(R.id.admin_name);

		titleBar = TitleBar.createTitleWithListener(this, R.string.title_null, new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		}, ImageButton.class, R.drawable.new_back_btn);
		titleBar.hideBottomLine();
		titleBar.setTitleBackgroundColor(getResources().getColor(R.color.white));

		statusLayout.setOnClickListener(this);
		memberForm.setOnClickListener(this);
		modifyInfoView.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		pushForm.setOnClickListener(this);
		teamPhotoView.setOnClickListener(this);
		adminLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// ownerContact comes from the asynchronous lookup in refreshView, so until that
				// returns the person page is opened with id 0.
				long userId = ownerContact != null ? ownerContact.serverId : 0L;
				IntentLauncher.startPersonDetail(TeamDetailActivity.this, userId);
			}
		});
		
		// The presenter is created and initialised once here; refreshView then sets its icon,
		// shows it and binds the current group on every refresh.
		chatRecordPresenter = new ChatRecordPresenter(this);
		chatRecordPresenter.init();
	}

	private void refreshView() {
		// Reloads from the local store instead of reusing the field, so changes saved by the edit,
		// member or status pages appear when this page resumes.
		group = groupService.getGroup(groupServerId);
		if (group != null) {
			PictureInfo info = PictureInfo.newGroupSmall(group.thumbLabel);
			imageWorker.loadImage(info, teamPhotoView);
			try {
				// The owner's photo and name are filled when the lookup calls back; a SQLException
				// skips only the owner row, and the rest of the page is still filled.
				ContactService.getContactAsync(group.groupOwnId, new ResultCallback() {
					@SuppressWarnings("unchecked")
					@Override
					public <T> void onResult(CallbackResult<T> result) {
						ownerContact = (Contact) result.data;
						if (ownerContact != null) {
							PictureInfo adminInfo = PictureInfo.newContactSmall(ownerContact.thumbLabel);
							imageWorker.loadImage(adminInfo, ownerContact.name, adminPhotoView);
							runOnUiThread(new Runnable() {
								public void run() {
									// Only the text change is posted to the UI thread, while the
									// image loads go through imageWorker directly.
									adminNameView.setText(ownerContact.getName());
								}
							});
						}
					}
				}, false);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			teamNameView.setText(group.getName());

			int teamMembers = group.memberCount;
			memberForm.setNameIcon(R.drawable.icon_team_member);
			memberForm.showNameIcon(true);
			memberForm.setName(R.string.team_member);
			// The member count is the argument of the persons_count string; for example, a
			// memberCount of 12 is passed as 12.
			memberForm.setValue(getString(R.string.persons_count, teamMembers));
			memberForm.setBottomDividerIndent(true);
			memberForm.showBottomDivider(true);
			chatRecordPresenter.setIcon(R.drawable.chat_cloud_group_detail);
			chatRecordPresenter.show();
			chatRecordPresenter.bindGroup(group);
			
			pushForm.setName(R.string.groupreciver);
			pushForm.setNameIcon(R.drawable.icon_msg_push);
			pushForm.showNameIcon(true);
			pushForm.setValue("");

			// A value other than PUSH or NO_PUSH leaves the switch image as it was.
			if (group.reciverMsg == GroupNotifyType.PUSH) {
				pushForm.setCheckRes(R.drawable.switch_open);
			} else if (group.reciverMsg == GroupNotifyType.NO_PUSH) {
				pushForm.setCheckRes(R.drawable.switch_shut);
			}
			// Set again on each refresh, replacing the previous listener; tapping the switch and
			// tapping the whole row both lead to togglePush.
			pushForm.setOnCheckClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (group == null) {
						showToastRes(R.string.team_dismissed);
					} else {
						togglePush();
					}
				}
			});

			// CUSTOMER maps to the secret label and AUTHENTICATION to the other label, matching
			// the two rows of TeamStatusActivity; any other type is only logged and keeps the old
			// text.
			if (group.type == GroupType.CUSTOMER) {
				teamStatusView.setText(R.string.secret);
			} else if (group.type == GroupType.AUTHENTICATION) {
				teamStatusView.setText(R.string.groupon);
			} else {
				AppLogger.log("TeamDetailActivity", "illegal team status argument");
			}
			// 如果是群主
			if (MoaApplication.getInstance().getCurrentUserId() == group.groupOwnId) {
				// The owner gets the edit link, the dismiss label and an arrow on the status row,
				// because only the owner can open TeamStatusActivity; other users see the owner
				// row and the exit label.
				adminLayout.setVisibility(View.GONE);
				modifyInfoView.setVisibility(View.VISIBLE);
				logoutButton.setText(R.string.dismiss_team);
				teamStatusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.contents_arrow, 0);
			} else {
				adminLayout.setVisibility(View.VISIBLE);
				modifyInfoView.setVisibility(View.GONE);
				logoutButton.setText(R.string.exit_team);
				teamStatusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		} else {
			showToastRes(R.string.team_dismissed);
		}
	}

	@Override
	public void onClick(View v) {
		// A missing or deleted group stops every click here, so none of the pages below opens for
		// it.
		if (group == null || group.isDelete == IsDelete.YES) {
			showToastRes(R.string.team_dismissed);
			return;
		}
		switch (v.getId()) {
		// 退出群组或者解散群组
			case R.id.btn_logout:
				if (group == null) {
					showToastRes(R.string.team_dismissed);
				} else {
					// The same button dismisses the team for its owner and leaves it for anyone
					// else, matching the label set in refreshView.
					if (MoaApplication.getInstance().getCurrentUserId() == group.groupOwnId) {
						showDismissConfirm();
					} else {
						showExitConfirm();
					}
				}
				break;
			// 查看大图
			case R.id.team_photo:
				if (group == null || group.isDelete == IsDelete.YES)
					return;
				if (!TextUtils.isEmpty(group.thumbLabel)) {
					// The viewer receives a one-item list holding the group's thumb label and
					// starts at position 0.
					Intent intent = new Intent(this, ImageShowActivity.class);
					ArrayList<String> thumbLabels = new ArrayList<String>();
					thumbLabels.add(group.thumbLabel);
					intent.putExtra("save_btn_visible", true);
					intent.putStringArrayListExtra("hashcode", thumbLabels);
					intent.putExtra("type", PictureInfo.Type.CONTACT.name());
					intent.putExtra("select_pos", 0);
					startActivity(intent);
					AndroidUtils.applyEnterAnimation(this);
				} else {
					// An empty or null thumb label means the group has no photo to enlarge.
					Toast.makeText(this, R.string.user_have_not_photo, Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.modify_info_tv:
				if (group == null) {
					showToastRes(R.string.team_dismissed);
				} else {
					Intent intent = new Intent(this, CreateModifyTeamActivity.class);
					// Opens the shared create and modify page in Modify mode for this group.
					intent.putExtra("extra_create_or_modify", CreateModifyTeamActivity.TeamMode.Modify.toString());
					intent.putExtra("extra_team_group_id", group.getServerId());
					intent.putExtra("extra_from", "TeamDetailActivity");
					startActivity(intent);
				}

				break;
			case R.id.form_team_member:
				if (group == null) {
					showToastRes(R.string.team_dismissed);
				} else {
					Intent intent = new Intent(this, ChangeTeamMemberActivity.class);
					if (group != null) {
						// Opens the member page in AddMember mode for this team.
						intent.putExtra("extra_team_member_action", ChangeTeamMemberActivity.MemberAction.AddMember.toString());
						intent.putExtra("extra_team_id", group.getServerId());
						startActivity(intent);
					}
				}
				break;
			case R.id.form_team_push:
				if (group == null) {
					showToastRes(R.string.team_dismissed);
				} else {
					togglePush();
				}
				break;
			case R.id.team_status_layout:
				if (group == null) {
					showToastRes(R.string.team_dismissed);
				} else if (group != null && group.groupOwnId == MoaApplication.getInstance().getCurrentUserId()) {
					Intent intent = new Intent(this, TeamStatusActivity.class);
					intent.putExtra("extra_team_group_server_id", group.getServerId());
					startActivity(intent);
				}
				break;
		}
	}

	/**
	 * 显示群组解散的确认提示
	 */
	private void showDismissConfirm() {
		MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(this);
		builder.setMessage(getString(R.string.dismiss_team_tip, group.name));
		builder.setNegativeText(getString(R.string.no));
		builder.setPositiveText(getString(R.string.yes));
		builder.setPositiveListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The confirmation is closed before the loading dialog appears.
				dismissAlert();
				try {
					showLoading(R.string.dismissing);
					GroupService groupService = new GroupService();
					groupService.dismissGroup(group, new ResultCallback() {

						@Override
						public <T> void onResult(CallbackResult<T> arg0) {
							// No UI work is done once the activity is finishing or destroyed.
							if (isFinishing() || isActivityDestroyed()) {
								return;
							} else if (arg0 == null) {
								dismissLoadingDialog();
							} else if (arg0.isError) {
								dismissLoadingDialog();
								showToast(getFormattedLabel(arg0.errorCode));
							} else {
								// The result data is read as an Integer: null counts as -1 and
								// shows the delete error, while 1 means the group is gone and the
								// page leaves through returnToSource.
								int deleteResult = arg0.data == null ? -1 : (Integer) arg0.data;
								if (deleteResult == -1) {
									dismissLoadingDialog(); showToastRes(R.string.delete_err);
								} else if (deleteResult == 1) {
									dismissLoadingDialog();
									returnToSource();
								}
							}
						}
					});
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		alertDialog = builder.create();
		builder.show();
	}

	private void returnToSource() {
		// Skipped when the activity is already finishing, for example if the user left before the
		// request returned.
		if (this == null || isFinishing()) {
			return;
		}
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (PageSource.TEAM_LIST == sourcePage) {
					Intent intent = new Intent(TeamDetailActivity.this, ShowTeamActivity.class);
					// CLEAR_TOP together with SINGLE_TOP brings the existing team list to the
					// front and finishes every activity above it, this one included.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				} else if (PageSource.MESSAGE == sourcePage) {
					// When the source was a message page, the main activity is opened with the
					// show_team argument instead.
					new MainIntentManager().startMainActivity(TeamDetailActivity.this, 0, "show_team");
				} else {
					// Any other source, null included, simply closes this page.
					finish();
				}
			}
		});
	}

	private void dismissAlert() {
		// isShowing keeps this from dismissing a dialog that is not on screen.
		if (!isFinishing() && alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing a dialog that is still showing keeps it from outliving the window of the
		// destroyed activity.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}

	/**
	 * 显示退群的确认提示
	 */
	private void showExitConfirm() {
		MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(this);
		builder.setMessage(getString(R.string.exit_team_tip, group.name));
		builder.setNegativeText(getString(R.string.no));
		builder.setPositiveText(getString(R.string.yes));
		builder.setPositiveListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissAlert();
				try {
					showLoading(R.string.exiting_2);
					Contact self = MoaApplication.getInstance().getCurrentContact();
					// Without the current user or the group there is nothing to send, so the
					// loading dialog is closed and nothing else happens.
					if (self == null || group == null) {
						dismissLoadingDialog();
						return;
					}
					ExitTeamTask task = new ExitTeamTask();
					task.exitTeam(self, group, new ResultCallback() {

						@Override
						public <T> void onResult(CallbackResult<T> arg0) {
							if (isFinishing() || isActivityDestroyed()) {
								return;
							} else if (arg0 == null) {
								dismissLoadingDialog();
							} else if (arg0.isError) {
								dismissLoadingDialog();
								showToast(getFormattedLabel(arg0.errorCode));
							} else {
								int deleteResult = arg0.data == null ? -1 : (Integer) arg0.data;
								if (deleteResult == -1) {
									dismissLoadingDialog(); showToastRes(R.string.delete_err);
								} else if (deleteResult == 1) {
									// On success the message cache for this group is refreshed
									// before leaving the page.
									new MessageCacheService().refreshGroupCache(group);
									returnToSource();
									dismissLoadingDialog();
								}
							}
						}
					});
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		});
		alertDialog = builder.create();
		builder.show();
	}

	/**
	 * Flips reciverMsg on the local group before the request. The switch is redrawn from that
	 * field when the update succeeds; on an error the page is redrawn from the stored group.
	 */
	private void togglePush() {
		if (group != null) {
			if (group.reciverMsg == GroupNotifyType.PUSH) {
				group.reciverMsg = GroupNotifyType.NO_PUSH;
			} else if (group.reciverMsg == GroupNotifyType.NO_PUSH) {
				group.reciverMsg = GroupNotifyType.PUSH;
			}
			PushPresenter pushPresenter = new PushPresenter();
			// The request carries the server clock's time and the already flipped value; a value
			// other than PUSH or NO_PUSH is sent unchanged.
			pushPresenter.setGroupPush(group, ServerClock.getServerTime(), group.reciverMsg, new ResultCallback() {

				@Override
				public <T> void onResult(CallbackResult<T> result) {
					if (result == null) {
						return;
					}
					// The error is shown through ErrorHandler, and refreshView then replaces the
					// flipped in-memory group with the stored one.
					if (result.isError) {
						new ErrorHandler().showError(TeamDetailActivity.this, result.errorCode);
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								refreshView();
							}
						});
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The switch follows the flipped field: a group on PUSH before the
								// tap shows switch_shut after success.
								if (group != null) {
									if (group.reciverMsg == GroupNotifyType.NO_PUSH) {
										pushForm.setCheckRes(R.drawable.switch_shut);
									} else if (group.reciverMsg == GroupNotifyType.PUSH) {
										pushForm.setCheckRes(R.drawable.switch_open);
									}
								}
							}
						});
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// groupService is set only when onCreate found a valid id, so resuming an invalid page
		// does nothing; otherwise every return to this page redraws it.
		if (groupService != null) {
			refreshView();
		}
	}

}
