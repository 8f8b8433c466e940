/*
 * Settings screen for one discussion group, chosen by the "extra_gid" long extra. onCreate reads
 * the extras, binds views and listeners, then loads the group. A GroupLoadTask first reads it from
 * local storage and shows its notify state and member count, then starts a second task that asks
 * GroupService to sync it, which may replace the shared group field with the synced copy. The
 * notify switch sends the opposite push setting through PushPresenter and sets the checkmark only
 * from the callback. The member row opens ChangeTeamMemberActivity. The exit button leaves the
 * group through ExitTeamTask, clears its stored messages, and then either goes to the main screen
 * or finishes with RESULT_OK.
 */
package com.garsadex.pocket.IM.activity.discuss;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.IM.message.GroupChatMessageService;
import com.garsadex.pocket.IM.message.MessageCacheService;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.IM.presenter.PushPresenter;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.main.MainIntentManager;
import com.garsadex.pocket.roster.activity.team.show.ChangeTeamMemberActivity;
import com.garsadex.pocket.roster.callback.ExitTeamTask;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.ui.common.CheckableItemView;
import com.garsadex.pocket.ui.common.TitleBar;

import java.sql.SQLException;
import java.util.List;

/**
 * 工作讨论设置页面
 *
 */
public class WorkDiscussSettingActivity extends BaseFragmentActivity {
	
	static String TAG = "WorkDiscussSettingActivity";
	
	//Ui
	private CheckableItemView notifySwitch;
	private TextView memberCountView;
	private Button exitButton;
	private LinearLayout memberLayout;
	
	/**
	 * Set by GroupLoadTask and null until the local load finishes; the notify and exit handlers
	 * both read it.
	 */
	private Group group;
	/**
	 * -1 marks a missing extra, in which case loadGroup shows a data-error toast instead of
	 * loading.
	 */
	private long groupId;
	/**
	 * When true and no group chat messages remain after exiting, the user goes to the main screen
	 * instead of back to the caller.
	 */
	private boolean returnToMain;
	private GroupService groupService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workdiscuss_setting);

		groupService = new GroupService();
		
		readIntentExtras();
		
		initViews();
		
		bindListeners();
		
		loadGroup();
	}
	
	private void readIntentExtras() {
		Intent it = getIntent();
		if (it != null) {
			// With no intent, groupId keeps its field default of 0 rather than -1, so loadGroup
			// still starts a load.
			groupId = it.getLongExtra("extra_gid", -1);
			returnToMain = it.getBooleanExtra("extra_return_to_main", false);
		}
	}
	
	private void initViews() {
		TitleBar.createTitleWithListener(this, R.string.workdiscuss_setting_title, 
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						switch (view.getId()) {
						case R.id.view_title_left:
							finish();
							break;
						}
					}
				}, 
                ImageButton.class, R.drawable.new_back_btn);
		
		notifySwitch = new CheckableItemView(this, R.id.ll_message_notify);
		notifySwitch.setCheckViewId(R.id.img_choose);
		memberCountView = (TextView) findViewById(R.id.txt_discuss_member);
		exitButton = (Button) findViewById(R.id.btn_exit);
		memberLayout = (LinearLayout) findViewById(R.id.ll_discuss_member);
	}
	
	private void bindListeners() {
		//通知开关
		notifySwitch.setClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {	
				Contact contact = MoaApplication.getInstance().getCurrentContact();
				// Clicks made before the group has loaded, or with no current contact, do nothing.
				if (contact != null && group != null) {
					showLoading(R.string.setting_now);
					final ResultCallback cb = new ResultCallback() {
						
						@Override
						public <T> void onResult(final CallbackResult<T> cr) {
							// Results are applied through runOnUiThread and dropped once the
							// activity is finishing or destroyed.
							if (!isFinishing() && !isActivityDestroyed()) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if (!isFinishing()) {
											if (cr.isError) {
												dismissLoadingDialog();
												new ErrorHandler().showError(WorkDiscussSettingActivity.this, 
														cr.errorCode);
												notifySwitch.setChecked(false);
											} else {
												dismissLoadingDialog();
												notifySwitch.setChecked(true);
											}
										}
									}
								});
							}
						}
					};
					// The switch shows the current state, so unchecked means turn push on and
					// checked means turn it off. group.reciverMsg changes before the request, but
					// the checkmark changes only in the callback, where a failure puts back the
					// previous state.
					if (!notifySwitch.isChecked()) {
						group.reciverMsg = ContactGroup.GroupNotifyType.PUSH;
						PushPresenter presenter = new PushPresenter();
						presenter.setGroupPush(group, ServerClock.getServerTime(), group.reciverMsg, cb);
					} else {
						group.reciverMsg = ContactGroup.GroupNotifyType.NO_PUSH;
						PushPresenter presenter = new PushPresenter();
						presenter.setGroupPush(group, ServerClock.getServerTime(), group.reciverMsg, new ResultCallback() {
							
							@Override
							public <T> void onResult(final CallbackResult<T> cr) {
								
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (!isFinishing()) {
											if (cr.isError) {
												dismissLoadingDialog();
												new ErrorHandler().showError(WorkDiscussSettingActivity.this, 
														cr.errorCode);
												notifySwitch.setChecked(true);
											} else {
												dismissLoadingDialog();
												notifySwitch.setChecked(false);
											}
										}
									}
								});
							}
						});
					}
				}
			}
		});
		//讨论组成员
		memberLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent memberIntent = new Intent(WorkDiscussSettingActivity.this,
						ChangeTeamMemberActivity.class);
				memberIntent.putExtra("extra_team_id", groupId);
				memberIntent.putExtra("extra_team_member_action",
						ChangeTeamMemberActivity.MemberAction.WorkDiscussMember.name());
				startActivity(memberIntent);
			}
		});

		//退出按钮
		exitButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Contact contact = MoaApplication.getInstance().getCurrentContact();
				if (contact != null) {
					showLoading(R.string.exiting_2);
					try {
						// exitTeam is declared to throw SQLException; that case is caught below,
						// dismisses the dialog and shows a fixed error code.
						new ExitTeamTask().exitTeam(contact, group, new ResultCallback() {
							
							@Override
							public <T> void onResult(CallbackResult<T> cr) {
								if (!isFinishing()) {
									if (cr.isError) {
										dismissLoadingDialog();
										new ErrorHandler().showError(WorkDiscussSettingActivity.this, cr.errorCode);
									} else {
										//清除历史缓存
				                        try {
				                            // After a successful exit, the group's stored messages
				                            // and its message cache are cleared before deciding
				                            // where to go next.
				                            new GroupChatMessageDao().deleteMessages(group.serverId, 3L);
				                            new MessageCacheService().removeGroupCache(group);

				                            final GroupChatMessageService gservice = new GroupChatMessageService();
											List<IMGroupChatMessage> msgs = gservice.getAllMessages();
											// check is true when any group chat messages remain
											// after the deletion; the main screen is opened only
											// if returnToMain is set and none remain.
											final boolean check = msgs != null&& msgs.size() > 0;
				                            WorkDiscussSettingActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dismissLoadingDialog();
                                                    if (returnToMain && !check) {
                                                        backToMain();
                                                    } else {
                                                        finishWithResult();
                                                    }
                                                }
                                            });
				                        } catch (Exception ex) {
				                            ex.printStackTrace();
				                            WorkDiscussSettingActivity.this.runOnUiThread(new Runnable() {
				                                @Override
				                                public void run() {
				                                    dismissLoadingDialog();
				                                    finishWithResult();
				                                }
				                            });
				                        }
									}
								}
							}
						});
					} catch (SQLException e) {
						dismissLoadingDialog();
						new ErrorHandler().showError(WorkDiscussSettingActivity.this, 11);
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Starts the main activity with 0 and the "from_im_activity" marker, then closes this screen.
	 */
	public  void backToMain() {
		MainIntentManager intentManager = new MainIntentManager();
		intentManager.startMainActivity(WorkDiscussSettingActivity.this, 0,
				"from_im_activity");
		finish();
	}
	
	private void loadGroup() {
		if (groupId != -1) {
			// true means read the local copy first; showGroup then chains the remote refresh.
			new GroupLoadTask(true).execute(groupId);
		} else {
			showToastRes(R.string.data_error);
		}
	}
	
	class GroupLoadTask extends AsyncTask<Long, Integer, Group> {

		/**
		 * Chooses between loading by id through getGroup and syncing the group that is already
		 * loaded.
		 */
		private boolean fromLocal;
		private boolean hasError;
		private String errorMessage;
		private long groupIdArg;
		
		public GroupLoadTask(boolean fromLocal) {
			super();
			this.fromLocal = fromLocal;
			this.hasError = false;
		}

		@Override
		protected Group doInBackground(Long... params) {
			Group result = null;
			// With no id argument, the task returns null and the screen shows nothing.
			if (params != null && params.length != 0) {
				groupIdArg = params[0];
				
				if (fromLocal) {
					try {
						// Writes the activity's group field, which the click handlers then read.
						group = groupService.getGroup(groupIdArg);
					} catch (Exception e) {
						hasError = true;
						errorMessage = getString(R.string.data_error);
					}
				} else if (group != null) {
					groupService.syncGroup(group, new ResultCallback() {
						@Override
						public <T> void onResult(CallbackResult<T> cr) {
							if (!cr.isError) {
								Group tmp = (Group) cr.data;
								if (tmp != null) {
									group = tmp;
								}
							}
						}
					});
				}
				result = group;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Group result) {
			showGroup(result);
		}
		
		protected void showGroup(Group result) {
			if (!isFinishing()) {
				// A null result shows a toast only after a local load error; a null from the
				// remote pass shows nothing.
				if (result == null) {
					if (hasError) {
						showToast(errorMessage);
					}
				} else {
					// Only NO_PUSH shows the switch off; any other notify type, including PUSH,
					// shows it on.
					if (result.reciverMsg == ContactGroup.GroupNotifyType.NO_PUSH) {
						notifySwitch.setChecked(false);
					} else {
						notifySwitch.setChecked(true);
					}
					memberCountView.setText(getString(R.string.persons_count, result.memberCount));
					//从远程加载
					if (fromLocal) {
						// A non-null local result starts one remote load with the same id; that
						// task has fromLocal false, so the chain stops after it.
						new GroupLoadTask(false).execute(groupIdArg);
					}
				}
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Called only once an exit has succeeded, so RESULT_OK tells the caller the group was left.
	 */
	private void finishWithResult() {
	    setResult(RESULT_OK);
		finish();
	}
}
