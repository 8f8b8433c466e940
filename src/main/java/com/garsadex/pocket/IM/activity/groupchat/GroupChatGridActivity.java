/*
 * Settings screen for a group chat. It loads the group named by the "gid" extra from local
 * storage, or fetches it from the server if it is missing there. It then builds a four-column grid
 * of member tiles and an add tile; the group owner also gets a delete tile and the team-conversion
 * form. refreshMembers fills the member list and may start a background sync when the local count
 * disagrees with group.memberCount. initViews reads group fields, so it runs only once a group is
 * known. Delete mode, entered by the delete tile or an owner's long press, shows a remove button
 * on each member tile; most touches elsewhere leave it.
 */
package com.garsadex.pocket.IM.activity.groupchat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.ChatLauncher;
import static com.garsadex.pocket.IM.cache.GroupChatMessageDao.GroupMessageCounter;
import com.garsadex.pocket.IM.cache.MessageCacheDao;
import com.garsadex.pocket.IM.pojo.EntityConvert;
import com.garsadex.pocket.IM.pojo.MessageCache;
import com.garsadex.pocket.IM.presenter.ChatRecordPresenter;
import com.garsadex.pocket.IM.presenter.PushPresenter;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseImageCacheActivity;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.anim.SimpleAnimatorListener;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.main.MainIntentManager;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.roster.RosterLauncher;
import com.garsadex.pocket.roster.activity.chooser.ChooseMode;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.callback.ExitTeamTask;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.FormTips;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.ProgressUtils;
import com.garsadex.pocket.utils.BackgroundTask;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupChatGridActivity extends BaseImageCacheActivity implements View.OnClickListener
{
	/**
	 * Sorted members shown in the grid, filled by refreshMembers; populateGrid shows at most the
	 * first 50.
	 */
	private List<Contact> members;

	private GridLayout gridLayout;
	private LayoutInflater inflater;
	private CheckBox notifyCheckBox;
	private RelativeLayout newMsgLayout;
	private Button cancelButton;
	private ExitTeamTask memberService;
	private GroupService groupService;
	private Group group;
	/**
	 * Set to -1 when the intent carries no "gid" extra.
	 */
	private long groupId;
	private TextImageNormalForm changeToTeamForm;
	private FormTips changeToTeamTips;
	private ChatRecordPresenter chatRecordPresenter;
	/**
	 * Shared by every tile image; it tells member, add and delete tiles apart by the view tag that
	 * bindGridItem sets.
	 */
	OnTagClickListener tagClickListener = new OnTagClickListener();
	private GroupManager groupDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_activity_group_chat);
		groupService = new GroupService();
		memberService = new ExitTeamTask();
		inflater = LayoutInflater.from(this);
		// 操作必须在获取群组以后
		initGroup();
		if (group != null) {
			initViews();
		}
		// chatRecordPresenter is created in initViews, so it is still null here when the group is
		// being fetched asynchronously.
		if (chatRecordPresenter != null) {
			chatRecordPresenter.prepare();
			chatRecordPresenter.bindGroup(group);
		}
	}

	public void initGroup() {
		groupId = getIntent().getLongExtra("gid", -1);
		groupDao = new GroupManager();
		loadGroup();
	}

	public void loadGroup() {
		try {
			group = groupDao.getGroup(groupId);
			if (group == null) {
				// 如果GroupInfo为空，从服务器拉取一次
				ProgressUtils.showProgress(this, R.string.loading);
				// On error only a toast is shown, so the views and presenter are never built and
				// the screen stays empty.
				new GroupService().fetchGroup(groupId, new RequestSingleCallbackImpl() {
					@Override
					public void onSingleResult(CallbackResult<?> result) {
						ProgressUtils.dismissProgress();
						if (result.isError) {
							showToastRes(R.string.group_not_exist);
						} else {
							group = (Group) result.data;
							// refreshMembers runs on the callback's thread and replaces group with
							// the copy from GroupService; only the view work below is moved to the
							// UI thread.
							refreshMembers();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									initViews();
									chatRecordPresenter.prepare();
									chatRecordPresenter.bindGroup(group);
								}
							});
						}
					}
				});
			}
			else {
				refreshMembers();
			}
		}
		catch (SQLException e) {
			AppLogger.error("GroupChatGridActivity", e);
		}

	}

	@Override
	public void onBackPressed() {
		if (deleteMode) {
			exitDeleteMode();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Rebuilds this.members from local storage. If online and the local count differs from
	 * group.memberCount, a background sync runs, except on the re-run after that sync. Views are
	 * rebuilt here only in the offline branch or after that sync resets members.
	 */
	public void refreshMembers() {

		// Local list that shadows the field; it is copied into this.members at the end.
		List<Contact> members = memberService.getMembers(groupId);

		group = groupService.getGroup(groupId);

		// For a deleted group the event is only logged; members and views are left as they were.
		if (group.isDelete == IsDelete.YES ) {
			AppLogger.log("GroupChatGridActivity", " group is delete ; group = " + group.toString());
		}
		else {

			final int size = members.size();

			if (NetChangeReciver.isNetworkAvailable()) {
				// A sync starts only when online, when the local list size differs from the stored
				// count, and when this call is not the re-run that follows a sync.
				if (size != group.memberCount && !rereadAfterSync) {
					new BackgroundTask() {

						@Override
						public void doWork() {

							// The member count is refreshed from the server. If the counts still
							// differ afterwards, members are reset and the refresh runs again on
							// the UI thread, without another sync.
							groupService.syncGroup(group, new ResultCallback() {

								@Override
								public <T> void onResult(CallbackResult<T> result) {
									if (!result.isError) {
										Group g = (Group) result.data;
										if (g != null) {
											group.memberCount = g.memberCount;
										}
									}
								}
							});

							// This comparison sees the server's count only if syncGroup has
							// already run its callback by this point.
							if (size != group.memberCount) {

								new ExitTeamTask().execute(group);
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										rereadAfterSync = true;
										refreshMembers();
										rereadAfterSync = false;
										// The grid is rebuilt after the re-run, because the re-run
										// builds views itself only when offline.
										initViews();
									}
								});
							}
						}

					}.start();
				}
			}
			else {
				initViews();
			}

			// A previous list of fewer than three members is cleared and reused, and listCleared
			// is raised for handleIntent; otherwise a fresh list is made. On the first call the
			// field is null, so a new list is always created.
			if (this.members != null && this.members.size() < 3) {
				listCleared = true;
				this.members.clear();
			} else {
				this.members = new ArrayList<Contact>();
			}
			this.members.addAll(members);

			try {
				// A comparator failure is logged rather than thrown, so the grid is still built
				// from whatever order the list has.
				Collections.sort(this.members, new GroupMemberComparator(group));
			} catch (Exception e) {
				AppLogger.error("GroupChatGridActivity", e);
			}
		}

	}

	/**
	 * Reads group.reciverMsg and group.groupOwnId, so group must be non-null; each call also
	 * replaces chatRecordPresenter with a new, initialised instance.
	 */
	public void initViews() {
		TitleBar.createTitleWithListener(this, R.string.chat_setting, this,// Button:用户单击返回
				new Object[] { ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker });
		DisplayMetrics dm = getResources().getDisplayMetrics();
		gridLayout = (GridLayout) findViewById(R.id.grid_layout);
		gridLayout.setColumnCount(4);
		// Side padding is 1/24 of the screen width and each tile is 11/48 of it (addGridItem). On
		// a 1080 px screen that gives 45 px padding per side and 247 px tiles: 4 × 247 + 90 = 1078
		// px, so four tiles fit in a row.
		gridLayout.setPadding(dm.widthPixels / 24, 0, dm.widthPixels / 24, 0);// 设置间距
		gridLayout.setMinimumHeight(dm.heightPixels / 2);// 设置最小高度
		changeToTeamForm = (TextImageNormalForm) findViewById(R.id.form_change_to_team);
		changeToTeamForm.setName(R.string.set_to_group);
		changeToTeamForm.setOnClickListener(this);
		changeToTeamTips = (FormTips) findViewById(R.id.form_tips_change_to_team);
		populateGrid();
		cancelButton = (Button) findViewById(R.id.btn_cancel_group_chat);
		cancelButton.setOnClickListener(this);
		newMsgLayout = (RelativeLayout) findViewById(R.id.new_msg_alert);
		notifyCheckBox = (CheckBox) findViewById(R.id.img_choose);
		newMsgLayout.setOnClickListener(this);
		notifyCheckBox.setChecked(group.reciverMsg == ContactGroup.GroupNotifyType.PUSH);
		chatRecordPresenter = new ChatRecordPresenter(this);
		chatRecordPresenter.init();
	}

	public void populateGrid() {
		gridLayout.removeAllViews();
		if (members != null) {
			// Caps the grid at 50 member tiles. Because i stays below members.size(), the modulo
			// below leaves the index unchanged.
			int size = members.size() > 50 ? 50 : members.size();
			for (int i = 0; i < size; i++) {
				addGridItem(members.get(i % members.size()), i);
			}
		}
		// The add tile is always appended after the members, even when the member list is null.
		addGridItem(null, -1);

		// Same owner test as isOwner. Only the owner gets the delete tile, the touch handler that
		// leaves delete mode, and the team-conversion form and tips.
		if (MoaApplication.getInstance().getCurrentContact() != null
				&& MoaApplication.getInstance().getCurrentUserId() == group.groupOwnId) {
			addGridItem(null, -2);
			gridLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if (deleteMode) {
						exitDeleteMode();
					}
					// Returning false leaves the touch unconsumed, so the grid's normal handling
					// continues.
					return false;
				}
			});
			changeToTeamTips.setVisibility(View.VISIBLE);
			changeToTeamForm.setVisibility(View.VISIBLE);
		}
	}

	public boolean isOwner() {
		return !(MoaApplication.getInstance().getCurrentContact() == null
				|| MoaApplication.getInstance().getCurrentUserId() != group.groupOwnId);
	}

	public void addGridItem(Contact contact, int index) {
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.width = getResources().getDisplayMetrics().widthPixels * 11 / 48;
		View item = inflater.inflate(R.layout.item_grid_layout, gridLayout, false);
		bindGridItem(item, contact, index);
		gridLayout.addView(item, params);
	}

	/**
	 * Action tiles are tagged with their Integer index (-1 add, -2 delete) and member tiles with
	 * their Contact; OnTagClickListener and the delete-mode loops depend on these tags.
	 */
	public void bindGridItem(View item, Contact contact, int index) {
		ImageView img = (ImageView) item.findViewById(R.id.img_head);
		TextView name = (TextView) item.findViewById(R.id.txt_name);
		img.setOnClickListener(tagClickListener);
		switch (index) {
			case -1:
				img.setTag(index);
				img.setImageResource(R.drawable.contact_add);
				img.setBackgroundResource(R.drawable.shape_drawable_circle);
				// 10 dp of inner padding, for example 30 px at density 3, shrinks the icon inside
				// its circular background.
				int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
						getResources().getDisplayMetrics());
				img.setPadding(padding, padding, padding, padding);
				name.setText(R.string.add);
				// Clears any long-press listener on the action tiles, so a long press there never
				// enters delete mode.
				img.setOnLongClickListener(null);
				break;
			case -2:
				img.setTag(index);
				img.setImageResource(R.drawable.contact_delete);
				img.setBackgroundResource(R.drawable.shape_drawable_circle);
				int padding2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
						getResources().getDisplayMetrics());
				img.setPadding(padding2, padding2, padding2, padding2);
				name.setText(R.string.delete);
				img.setOnLongClickListener(null);
				break;
			default:
				// Only the owner can long-press a member tile to enter delete mode. The press is
				// consumed when it enters the mode and not consumed when the mode is already on.
				if (isOwner()) {
					img.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							if (!deleteMode) {
								enterDeleteMode();
								return true;
							}
							return false;
						}
					});
				}

				img.setTag(contact);
				PictureInfo pinfo = PictureInfo.newContactSmall(contact.thumbLabel);
				imageWorker.loadImage(pinfo, contact.name, img);
				// A name of five or more characters is cut to its first three plus "...", so
				// "Alexander" shows as "Ale..."; a four-character name is shown whole.
				if (contact.getName().length() >= 5) {
					name.setText(contact.getName().substring(0, 3) + "...");
				} else {
					name.setText(contact.getName());
				}
				break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.view_title_left:
				finish();
				break;
			case R.id.form_change_to_team:
				// Request code 1 is handled in onActivityResult, which opens the team screen when
				// the settings screen reports success.
				new ChatLauncher().openGroupSettings(this, group, 1);
				break;
			// The opposite of the stored setting is sent; the group (in setGroupPush) and the
			// checkbox take it only after the server reports success.
			case R.id.new_msg_alert:
				ProgressUtils.showProgress(this, R.string.updating);
				final ContactGroup.GroupNotifyType sent = ((group.reciverMsg == ContactGroup.GroupNotifyType.PUSH) ? ContactGroup.GroupNotifyType.NO_PUSH
						: ContactGroup.GroupNotifyType.PUSH);
				new PushPresenter().setGroupPush(group, ServerClock.getServerTime(), sent, new RequestSingleCallbackImpl() {
					@Override
					public void onSingleResult(final CallbackResult<?> result) {
						// 结果在后台线程上到达，界面在UI线程上更新
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ProgressUtils.dismissProgress();
								if (result.isError) {
									new ErrorHandler().showError(GroupChatGridActivity.this, result.errorCode);
								} else {
									notifyCheckBox.setChecked(sent == ContactGroup.GroupNotifyType.PUSH);
								}
							}
						});
					}
				});
				break;
			case R.id.btn_cancel_group_chat:
				MoaAlertDialog.Builder builder = new MoaAlertDialog.Builder(this);
				builder.setMessage(getString(R.string.cancel_groupchat_alert));
				builder.setTitle("");
				final MoaAlertDialog dialog = builder.create();
				builder.setPositiveListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							dialog.dismiss();
							ProgressUtils.showProgress(GroupChatGridActivity.this, R.string.deleting_1);
							Log.i("GroupChatGridActivity", "cancel from group chat:" + group);
							new ExitTeamTask().exitTeam(MoaApplication.getInstance().getCurrentContact(), group,
									new RequestSingleCallbackImpl() {

										@Override
										public void onSingleResult(final CallbackResult<?> result) {
											// 结果在后台线程上到达，界面在UI线程上更新
											runOnUiThread(new Runnable() {
											@Override
											public void run() {
											ProgressUtils.dismissProgress();
											Log.i("GroupChatGridActivity", "cancel from group chat callback info:" + result.isError);
											@SuppressWarnings("rawtypes")
											CallbackResult callbackResult = result;
											// The server's answer counts as success only when
											// there is no error and its data, read as an integer,
											// is zero or more.
											if (!callbackResult.isError
													&& Integer.parseInt(callbackResult.data.toString()) >= 0) {
												try {
													// On success, the group's message counter and its
													// cached message entry are removed locally. The main
													// screen is then opened with "quit_group", even if
													// that cleanup threw an SQLException.
													GroupMessageCounter.deleteGroup(group.serverId);
													if (group != null) {
														MessageCache m = new EntityConvert().groupToMessageCache(group);
														if (m != null) {
															new MessageCacheDao().deleteByServerId(m);
														}
													}
												}
												catch (SQLException e) {
													e.printStackTrace();
												}
												new MainIntentManager().startMainActivity(GroupChatGridActivity.this, 0, "quit_group");
											} else {
												new ErrorHandler().showError(GroupChatGridActivity.this,
														callbackResult.errorCode);
											}
											}
											});
										}
									});
						}
						catch (SQLException e) {
							e.printStackTrace();
						}

					}
				});
				builder.show();
				break;
			default:
				break;
		}
	}

	private class OnTagClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			Object object;
			if ((object = v.getTag()) == null) {
				return;
			}
			// Member tiles open the person-detail screen for that contact's server id.
			if (object instanceof Contact) {
				Contact contact = (Contact) object;
				long id = contact == null ? 0 : contact.serverId;
				IntentLauncher.startPersonDetail(GroupChatGridActivity.this, id);
			} else {
				// Non-Contact tags are the Integer indexes set by bindGridItem for the add and
				// delete tiles.
				int i = Integer.parseInt(object.toString());
				if (i == -1) {
					if (deleteMode) {
						exitDeleteMode();
					}
					// Remaining capacity below 50 members, clamped at zero. For example, 47
					// members allow 3 picks, and 53 members allow 0.
					int memberSize = 50 - group.memberCount;
					if (memberSize < 0) {
						memberSize = 0;
					}
					// The shared chooser parameters are reset before a new set is built, so
					// settings from an earlier chooser do not carry over.
					ChooserParamHolder.resetAll();
					ChooserParamHolder.Builder builder = new ChooserParamHolder.Builder();
					builder.withChooseMode(ChooserType.TYPE_CHOOSE_PERSON_NORMAL).withSingleChoice(false)
							.withChooseType(ChooseMode.TYPE_DISABLE)
							.withCurrentGroup(group).withExtensionTag(4).withActivity(GroupChatGridActivity.this)
							.withContactList(members).withMaxCount(memberSize);

					Intent intent = new Intent(GroupChatGridActivity.this, CommonChooseActivity.class);
					intent.putExtra("choose_param", builder.build());
					intent.putExtra("animType", true);
					GroupChatGridActivity.this.startActivity(intent);
				} else if (i == -2) {
					// The delete tile toggles delete mode.
					if (deleteMode) {
						exitDeleteMode();
					} else {
						enterDeleteMode();
					}
				}
			}
		}

	}

	/**
	 * Raised by refreshMembers when it reuses a short list, and lowered again in handleIntent.
	 */
	private boolean listCleared = false;
	/**
	 * Read by back presses, touches and tile clicks; only enterDeleteMode and exitDeleteMode
	 * change it.
	 */
	private boolean deleteMode = false;
	/**
	 * Set while refreshMembers re-runs after a sync, so that a count that still differs (a member
	 * who left, say) starts no further sync.
	 */
	private boolean rereadAfterSync = false;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches that no child view consumed reach here and leave delete mode.
		if (deleteMode) {
			exitDeleteMode();
		}
		return super.onTouchEvent(event);
	}

	public void enterDeleteMode() {
		deleteMode = true;
		for (int i = 1; i < gridLayout.getChildCount(); i++) {
			final View child = gridLayout.getChildAt(i);
			ImageView img = (ImageView) child.findViewById(R.id.img_head);
			Object tag = img.getTag();
			// Add and delete tiles carry Integer tags and are skipped, so only member tiles get a
			// remove button.
			if (!(tag instanceof Contact)) {
				continue;
			}
			final Contact contact = (Contact) tag;
			ImageView deleteBtn = (ImageView) child.findViewById(R.id.img_delete);
			final FrameLayout deleteButtonLayout = (FrameLayout) child.findViewById(R.id.fl_delete);
			members.indexOf(contact);
			deleteBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					try {
						ProgressUtils.showProgress(GroupChatGridActivity.this, R.string.deleting_1);
						Log.i("GroupChatGridActivity", "group chat delete contact:" + contact);
						// Removes this tile's contact from the group on the server.
						new ExitTeamTask().exitTeam(contact, group, new RequestSingleCallbackImpl() {
							@Override
							public void onSingleResult(final CallbackResult<?> result) {
								Log.i("GroupChatGridActivity", "group chat delete contact callback info:" + result.isError);
								// A removal counts as successful under the same rule as quitting.
								// The tile and the contact are then dropped locally without
								// reloading, and the progress dialog is dismissed in both
								// outcomes.
								// 结果在后台线程上到达，界面在UI线程上更新
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (!result.isError && Integer.parseInt(result.data.toString()) >= 0) {
											gridLayout.removeView(child);
											members.remove(contact);
										} else {
											showToastRes(R.string.remove_groupchat_fail);
										}
										ProgressUtils.dismissProgress();
									}
								});
							}
						});
					}
					catch (SQLException e) {
						AppLogger.error("GroupChatGridActivity", e);
					}
				}
			});
			// The remove button is made visible first, then scaled from 0 to 1 on both axes
			// together.
			deleteButtonLayout.setVisibility(View.VISIBLE);
			android.animation.ObjectAnimator scaleXAnim = android.animation.ObjectAnimator.ofFloat(deleteButtonLayout, "scaleX", new float[] { 0f, 1f });
			android.animation.ObjectAnimator scaleYAnim = android.animation.ObjectAnimator.ofFloat(deleteButtonLayout, "scaleY", new float[] { 0f, 1f });
			android.animation.AnimatorSet set = new android.animation.AnimatorSet();
			set.play(scaleYAnim).with(scaleXAnim);
			set.start();
		}
	}

	public void exitDeleteMode() {
		deleteMode = false;
		for (int i = 1; i < gridLayout.getChildCount(); i++) {
			View child = gridLayout.getChildAt(i);
			ImageView img = (ImageView) child.findViewById(R.id.img_head);
			Object tag = img.getTag();
			if (!(tag instanceof Contact)) {
				continue;
			}
			final FrameLayout deleteButtonLayout = (FrameLayout) child.findViewById(R.id.fl_delete);
			// Every member tile is first made visible and then shrunk from 1 to 0, so a tile whose
			// button was already hidden still runs the animation.
			deleteButtonLayout.setVisibility(View.VISIBLE);
			android.animation.ObjectAnimator scaleXAnim = android.animation.ObjectAnimator.ofFloat(deleteButtonLayout, "scaleX", new float[] { 1f, 0f });
			android.animation.ObjectAnimator scaleYAnim = android.animation.ObjectAnimator.ofFloat(deleteButtonLayout, "scaleY", new float[] { 1f, 0f });
			android.animation.AnimatorSet set = new android.animation.AnimatorSet();
			set.addListener(new SimpleAnimatorListener() {

				@Override
				public void onAnimationEnd(android.animation.Animator animation) {
					super.onAnimationEnd(animation);
					// Hiding happens only when the animation ends; otherwise the button would stay
					// visible at scale 0 and could still take layout space.
					deleteButtonLayout.setVisibility(View.GONE);
				}
			});
			set.play(scaleYAnim).with(scaleXAnim);
			set.start();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * An intent with has_choose_type equal to 1 reloads the group and rebuilds the grid. When the
	 * group is stored locally, refreshMembers updates the members before populateGrid reads them.
	 */
	public void handleIntent(Intent intent) {
		int hasChoose = intent.getIntExtra("has_choose_type", 0);
		if (hasChoose == 1) {
			loadGroup();
			gridLayout.removeAllViews();
			populateGrid();
			if (listCleared) {
				// Consumes the flag that refreshMembers raised when it reused a short list.
				listCleared = false;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
					}
				}, 500);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				// Request code 1 comes from openGroupSettings. On a "success" result the group's
				// team screen opens for the same id, and this screen closes.
				if (data != null && "success".equals(data.getStringExtra("intent_for_result_return"))) {
					RosterLauncher.openTeam(this, groupId);
					finish();
				}
				break;
			default:
				break;
		}
	}
}
