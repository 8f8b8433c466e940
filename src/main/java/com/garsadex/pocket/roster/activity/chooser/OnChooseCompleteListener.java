/*
 * Handles the chooser's finish button. onClick branches on the extension tag held by
 * ChooserParamHolder and either returns straight to the caller or first runs the matching action:
 * adding group members, editing customer followers, adding or permitting field-work members,
 * creating a group chat, or opening sales-opportunity analysis. Results go back through
 * finishWithResult or sendResultIntent, which start the activity named by the holder's package and
 * class name with has_choose_type, extension_tag and request_code extras. Server requests show a
 * progress dialog first and dismiss it in their callback. The groupCreating field stops
 * createGroupChat from starting a second group while one is in progress.
 */
package com.garsadex.pocket.roster.activity.chooser;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.refact.MoaChatActivity;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.callback.ResultCallback.CallbackResult;
import com.garsadex.pocket.common.interfaces.RequestSingleCallbackImpl;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.vo.ContactOperationOptions;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.legwork.vo.LegWorkPermissionVo;
import com.garsadex.pocket.legwork.service.LegWorkRequests;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.db.GroupManager;
import com.garsadex.pocket.roster.callback.ExitTeamTask;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.ContactGroup;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.GroupType;
import com.garsadex.pocket.roster.pojo.ManagerFlag;
import com.garsadex.pocket.salesopp.activity.SalesOppAnalysisActivity;
import com.garsadex.pocket.sangforwidget.toast.CustomToast;
import com.garsadex.pocket.ui.common.DialogHelper;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.NetworkHelper;
import com.garsadex.pocket.utils.NetworkUtils;
import com.garsadex.pocket.utils.ProgressUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 成员选择组建[完成]按钮事件监听
 */
public class OnChooseCompleteListener implements View.OnClickListener {
	/**
	 * 当前界面
	 */
	private Activity activity;
	/**
	 * When true, onClick ends by applying AndroidUtils.applyExitAnimation to the activity.
	 */
	private boolean hideKeyboardOnClick;
	/**
	 * 回调监听器
	 */
	private ChooserCallback chooserCallback;
	/**
	 * 参数传递对象
	 */
	private ChooserParamHolder paramHolder;

	public OnChooseCompleteListener(Activity activity, ChooserParamHolder paramHolder, ChooserCallback callback, boolean hideKeyboardOnClick) {
		this.paramHolder = paramHolder;
		this.activity = activity;
		chooserCallback = callback;
		this.hideKeyboardOnClick = hideKeyboardOnClick;
	}

	/**
	 * Tags 0 to 5, 8, 9, 12 and any unlisted tag clear the holder's activity reference first. Tag
	 * 6 keeps it, because createGroupChat and openSingleContactChat call
	 * paramHolder.finishActivity() for tag 6. Tags 13 to 18 also keep it, and tag 10 does nothing.
	 */
	@Override
	public void onClick(View v) {
		// extensionTag selects the chooser mode. The same value is sent back to
		// the caller as "extension_tag".
		int extensionTag = paramHolder.getExtensionTag();
		switch (extensionTag) {
			case 0:
				paramHolder.setActivity(null);
				finishWithResult(true);
				break;
			case 1:// [添加成员]
			case 4:
				paramHolder.setActivity(null);
				addToGroup();
				break;
			case 2:
				paramHolder.setActivity(null);
				finishWithResult(true);
				break;
			case 3:
				paramHolder.setActivity(null);
				finishWithResult(true);
				break;
			case 5:// [创建群组聊天]
				paramHolder.setActivity(null);
				createGroupChat();
				break;
			case 6:// [创建讨论组]
				createGroupChat();
				break;
			case 8:
				paramHolder.setActivity(null);
				createGroupChat();
				break;
			case 9:
				paramHolder.setActivity(null);
				finishWithResult(true);
				break;
			case 10:
				break;
			case 12:
				paramHolder.setActivity(null);
				finishWithResult(true);
				break;
			case 13:// [添加客户成员]
				addCustomerMembers();
				break;
			case 14:// [添加外勤签到人员]
				addLegWorkMembers();
				break;
			case 15:
				finishWithResult(true);
				break;
			case 16:// [编辑客户跟进人]
				// Compares the chooser's selection with the app-wide one: added is what the
				// chooser has and the global list lacks, and removed is the reverse. Example:
				// chooser {A, B} and global {B, C} give added {A} and removed {C}.
				final List<Contact> added = new ArrayList<Contact>();
				added.addAll((paramHolder.getChooseSession()).getSelectedContacts());
				final List<Contact> removed = new ArrayList<Contact>();
				final List<Contact> dest = new ArrayList<Contact>();
				dest.addAll(MoaApplication.getInstance().getContactSelection().getSelectedContacts());
				added.removeAll(dest);
				final List<Contact> temp = new ArrayList<Contact>();
				temp.addAll(added);
				added.clear();
				added.addAll(temp);
				temp.clear();
				temp.addAll((paramHolder.getChooseSession()).getSelectedContacts());
				removed.addAll(dest);
				removed.removeAll(temp);
				// With no change the caller is resumed and the method returns, which skips the
				// exit animation below. Otherwise the server update waits for the user to confirm
				// in the dialog.
				if (!CollectionUtils.isNotEmpty(added) && !CollectionUtils.isNotEmpty(removed)) {
					finishWithResult(true);
					return;
				} else {
					DialogHelper.showConfirmDialog(activity, activity.getString(R.string.if_change_follower), activity.getString(R.string.yes), activity.getString(R.string.no), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							updateCustomerMembers(added, removed);
						}
					});
				}

				break;
			case 17:// [外勤类型设置 - 提交]
				submitLegWork();
				break;
			case 18:// [销售机会-点击分析]
				// SINGLE_TOP with CLEAR_TOP reuses an existing analysis screen in the task instead
				// of stacking another, and the chooser then closes.
				Intent analy = new Intent(activity, SalesOppAnalysisActivity.class);
				analy.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				analy.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (paramHolder != null) {
					analy.putExtra("request_code", paramHolder.requestCode);
				}
				activity.startActivity(analy);
				activity.finish();
				break;
			default:
				paramHolder.setActivity(null);
				finishWithResult(true);
				break;
		}
		// Every tag reaches this except tag 16 with nothing changed, which returns early.
		if (hideKeyboardOnClick) {
			AndroidUtils.applyExitAnimation(activity);
		}
	}

	/**
	 * 添加客户成员
	 */
	public void addCustomerMembers() {
		// A zero timestamp returns to the caller at once without any request.
		if (paramHolder.getTimestamp() == 0) {// 新建的
			finishWithResult(true);
		} else {// 对已有的操作
			List<Long> addedPersonIdList = new ArrayList<Long>();
			for (Contact contact : (paramHolder.getChooseSession()).getSelectedContacts()) {
				if (contact != null) {
					addedPersonIdList.add(contact.getServerId());
				}
			}
			ProgressUtils.showProgress(activity, R.string.adding);
		}
	}

	// 编辑客户跟进人
	public void updateCustomerMembers(List<Contact> added, List<Contact> removed) {
		// Three id lists are sent: addList and dropList from the confirmed diff, and dest, the
		// chooser's full current selection, with the holder's timestamp as the first argument.
		List<Long> addList = new ArrayList<Long>();
		List<Long> dropList = new ArrayList<Long>();
		List<Long> dest = new ArrayList<Long>();
		for (Contact ct : added) {
			addList.add(ct.getServerId());
		}
		for (Contact ct : removed) {
			dropList.add(ct.getServerId());
		}

		for (Contact ct : (paramHolder.getChooseSession()).getSelectedContacts()) {
			dest.add(ct.getServerId());
		}

		ProgressUtils.showProgress(activity, R.string.adding);
		CustomerService.updateFollowers(paramHolder.getTimestamp(), dest, addList, dropList, new RequestSingleCallbackImpl() {

			@Override
			public void onSingleResult(CallbackResult<?> result) {
				ProgressUtils.dismissProgress();
				// The error is shown only while the activity is not finishing, so no error dialog
				// is raised on a closing chooser. Success resumes the caller.
				if (result.isError) {
					if (!activity.isFinishing())
						new ErrorHandler().showError(activity, result.errorCode);
				} else {
					finishWithResult(true);
				}
			}
		});
	}

	public void submitLegWork() {
		ProgressUtils.showProgress(activity, R.string.commiting);
		List<Contact> contacts = new ArrayList<Contact>();
		// Reads the app-wide selection, not the chooser session. It converts the contacts to
		// permission objects (argument 0) and then to ids, and sends them with TYPE_NONE and the
		// holder's permissionType.
		contacts.addAll(MoaApplication.getInstance().getContactSelection().getSelectedContacts());

		LegWorkRequests
				.updatePermission(
						LegWorkPermissionVo.toIds(LegWorkPermissionVo.fromContacts(contacts, 0)),
						ContactOperationOptions.TYPE_NONE,
						paramHolder.permissionType,
						new ResultCallback() {
							@Override
							public <T> void onResult(final CallbackResult<T> result) {
								// Result handling is posted to the activity's UI thread, so the
								// progress dialog and error display are touched there whichever
								// thread delivers the callback.
								AndroidUtils.runOnUiThread(activity, new Runnable() {
									@Override
									public void run() {
										ProgressUtils.dismissProgress();
										if (result.isError) {
											new ErrorHandler().showError(activity, result.errorCode);
										} else {
											finishWithResult(true);
										}
									}
								});
							}
						}
				);
	}

	/**
	 * 添加外勤成员
	 */
	public void addLegWorkMembers() {
		// Same zero-timestamp rule as addCustomerMembers. Otherwise the server ids of the non-null
		// selected contacts go to addMembers.
		if (paramHolder.getTimestamp() == 0) {// 新建的
			finishWithResult(true);
		} else {// 对已有的操作
			List<Long> addedPersonIdList = new ArrayList<Long>();
			for (Contact contact : (paramHolder.getChooseSession()).getSelectedContacts()) {
				if (contact != null) {
					addedPersonIdList.add(contact.getServerId());
				}
			}
			ProgressUtils.showProgress(activity, R.string.adding);

			LegWorkService.addMembers(paramHolder.getTimestamp(), addedPersonIdList, new RequestSingleCallbackImpl() {

				@Override
				public void onSingleResult(CallbackResult<?> result) {
					ProgressUtils.dismissProgress();
					if (result.isError) {
						if (!activity.isFinishing())
							new ErrorHandler().showError(activity, result.errorCode);
					} else {
						finishWithResult(true);
					}
				}
			});
		}
	}

	/**
	 * 同步添加到群组成员数据到服务器，然后将新的群组信息返回到上个页面
	 */
	public void addToGroup() {
		ArrayList<Contact> cts = new ArrayList<Contact>();
		ArrayList<ContactGroup> cgs = new ArrayList<ContactGroup>();
		cts.addAll(paramHolder.getChooseSession().getSelectedContacts());
		// Only contacts not already in the holder's list are added. Example: chooser {A, B, C} and
		// holder {A} leave {B, C}. If none are left, a centred toast is shown and the chooser
		// stays open.
		cts.removeAll(paramHolder.getSelectedContacts());
		if (cts.size() == 0) {
			// 没有选择人员
			CustomToast mCustomToast = CustomToast.makeText(activity, R.string.add_contact_to_group_not_selected,
					Toast.LENGTH_SHORT);
			mCustomToast.applyDefaultStyle();
			mCustomToast.setGravity(Gravity.CENTER, 0, 0);
			mCustomToast.show();
		} else {
			// 如果有人员选择
			if (NetworkUtils.isNetworkAvailable(activity) == false) {
				return;
			}
			ProgressUtils.showProgress(activity, R.string.adding_chat);

			Group g = paramHolder.getCurrentGroup();
			// The holder's group object gets its member count raised in place before the request
			// is sent. New members get the current join time and no manager rights.
			g.memberCount = g.memberCount + cts.size();
			for (int i = 0; i < cts.size(); i++) {
				ContactGroup cg = new ContactGroup();
				cg.relatedGroup = g;
				cg.relatedSId = g.getServerId();
				cg.joinTime = System.currentTimeMillis();
				cg.contact = cts.get(i);
				cg.contactServerId = cts.get(i).getServerId();
				cg.manager = ManagerFlag.NO;
				cgs.add(cg);
			}
			try {
				new ExitTeamTask().execute(cgs, null, new RequestSingleCallbackImpl() {
					@Override
					public void onSingleResult(CallbackResult<?> result) {
						ProgressUtils.dismissProgress();
						if (result.isError) {
							String strFailedMsg = activity.getString(R.string.group_add_fail_error)
									+ new ErrorHandler().getErrorMessage(activity, result.errorCode);
							showToast(strFailedMsg);
							finishWithResult(false);
							return;
						}
						// Success data is read as an Integer. Zero or above counts as success; a
						// negative value shows the failure toast and returns a negative result.
						int resultCode = (Integer) result.data;
						if (resultCode >= 0) {
							finishWithResult(true);
						} else {
							showToast(R.string.group_add_fail_error);
							finishWithResult(false);
						}
					}
				});
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 检查单人聊天并打开
	 * 
	 * @return 是否成功申请【打开 / 和返回数据】
	 */
	public boolean openSingleContactChat() {
		boolean singleContactChatOpened = false;
		List<Contact> list = (paramHolder.getChooseSession()).getSelectedContacts();
		// Exactly one selected contact skips group creation. Tag 8 hands the contact back through
		// sendResultIntent, which leaves this activity open. Other tags open a one-to-one chat and
		// close the chooser, and for tag 6 they also close the holder's activity.
		if (list.size() == 1) {
			Contact contact = list.get(0);
			int extensionTag = paramHolder.getExtensionTag();
			if (extensionTag == 8) {
				Intent intent = new Intent();
				intent.putExtra("type", "contact");
				intent.putExtra("entity", contact);
				sendResultIntent(intent, true);
			} else {
				Intent i = new Intent(activity, MoaChatActivity.class);
				i.putExtra("type", "contact");
				i.putExtra("entity", contact);
				if (paramHolder != null) {
					i.putExtra("request_code", paramHolder.requestCode);
				}
				activity.startActivity(i);
				if (paramHolder.getExtensionTag() == 6) {
					paramHolder.finishActivity();
				}
				activity.finish();
			}
			singleContactChatOpened = true;
		}
		return singleContactChatOpened;
	}

	/**
	 * 群组是否正在创建
	 */
	private boolean groupCreating;

	/**
	 * 创建群组聊天
	 */
	public void createGroupChat() {
		// The order matters: the SD-card check comes first, then the single-contact shortcut, then
		// the groupCreating guard, so a one-person selection is never blocked by the guard.
		if (NetworkHelper.isSdCardMounted() == false) {
			showToast(R.string.sdcard_is_unmounted);
			return;
		}
		boolean success = openSingleContactChat();
		if (success) {
			return;
		}
		AppLogger.info("OnChooseCompleteListener", "new SessionGroup");
		if (groupCreating) {// 正在创建
			return;
		}
		// Set before any work, so a repeated click returns early above instead of creating a
		// second group.
		groupCreating = true;
		List<Contact> selectedContacts = paramHolder.getChooseSession().getSelectedContacts();
		// The current user is removed if present and then inserted at index 0, so it appears once
		// and first. It is then passed to chooserCallback.onContactChecked with false and 0.
		List<Contact> sortedContacts = (paramHolder.getChooseSession()).getSelectedContacts();
		Contact myself = MoaApplication.getInstance().getCurrentContact();
		if (sortedContacts.contains(myself)) {
			sortedContacts.remove(myself);
		}
		sortedContacts.add(0, myself);

		chooserCallback.onContactChecked(myself, false, 0);

		ProgressUtils.showProgress(activity, R.string.begin_to_groupchat);
		final Group group = new Group();
		group.setName(joinContactNames());
		group.setPublicable(1);
		group.setCreatedBy(MoaApplication.getInstance().getCurrentUserId());
		group.type = GroupType.IM_GROUP;
		group.groupOwnId = MoaApplication.getInstance().getCurrentUserId();
		final List<ContactGroup> cgl = new ArrayList<ContactGroup>();
		for (int i = 0; i < selectedContacts.size(); i++) {
			Contact contact = selectedContacts.get(i);
			ContactGroup cg = new ContactGroup();
			cg.joinTime = System.currentTimeMillis();

			// The 100 ms pause after each joinTime is taken makes every member's joinTime later
			// than the one before.
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			cg.relatedSId = group.getServerId();
			cg.relatedGroup = group;
			cg.contact = contact;
			cg.contactServerId = contact.getServerId();
			if (contact.equals(MoaApplication.getInstance().getCurrentContact())) {// 自己则为管理员
				cg.manager = ManagerFlag.YES;
			}
			cgl.add(cg);
		}
		group.memberCount = cgl.size();

		try {
			AppLogger.info("OnChooseCompleteListener", "saveGroup:" + group.toString());
			GroupManager.dao.createGroup(group, cgl, new RequestSingleCallbackImpl() {

				@Override
				public void onSingleResult(CallbackResult<?> result) {
					ProgressUtils.dismissProgress();
					// The progress dialog and the chooser are closed before the result is checked,
					// so both success and failure leave this screen.
					if (paramHolder.getExtensionTag() == 6) {
						paramHolder.finishActivity();
					}
					activity.finish();
					if (true == result.isError) {
						showToast(R.string.new_group_error);
						finishWithResult(false);
					} else {
						int extensionTag = paramHolder.getExtensionTag();
						// Tag 8 returns the new group to the caller. Other tags open the group
						// chat, and CLEAR_TOP removes activities above an existing chat screen.
						if (extensionTag == 8) {
							Intent intent = new Intent();
							intent.putExtra("type", "group");
							intent.putExtra("entity", group);
							sendResultIntent(intent, true);
						} else {
							// 打开群组页面
							Intent i = new Intent(activity, MoaChatActivity.class);
							i.putExtra("type", "group");
							i.putExtra("entity", group);
							if (paramHolder != null) {
								i.putExtra("request_code", paramHolder.requestCode);
							}
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							activity.startActivity(i);
						}
					}
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Appends each non-null name plus the 、 separator, then cuts at the last separator to drop the
	 * trailing one. Example: A and B build "A、B、", which is returned as "A、B". A null list gives
	 * an empty string.
	 */
	public String joinContactNames() {
		List<Contact> l = paramHolder.getChooseSession().getSelectedContacts();
		StringBuilder sb = new StringBuilder();
		if (l == null)
			return sb.toString();
		for (Contact c : l) {
			if (c != null) {
				sb.append(c.getName() + "、");// 顿号
			}
		}
		return sb.substring(0, sb.toString().lastIndexOf("、"));
	}

	/**
	 * has_choose_type is 1 for true and -1 for false. SINGLE_TOP with CLEAR_TOP bring an existing
	 * instance of the holder's target activity forward with these extras instead of creating
	 * another, and the chooser then finishes.
	 */
	public void finishWithResult(boolean hasChooseMember) {
		Intent i = new Intent();
		if (hasChooseMember) {
			i.putExtra("has_choose_type", 1);
		} else {
			i.putExtra("has_choose_type", -1);
		}
		i.putExtra("extension_tag", paramHolder.getExtensionTag());// 额外标识
		i.putExtra("request_code", paramHolder.requestCode);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.setComponent(new ComponentName(paramHolder.getActivityPackageName(), paramHolder.getActivityClassName()));
		activity.startActivity(i);
		activity.finish();
	}

	/**
	 * Adds the same extras and flags as finishWithResult to an intent the caller supplies, so data
	 * such as type and entity travel with it. Unlike finishWithResult, it does not finish the
	 * activity.
	 */
	public void sendResultIntent(Intent intent, boolean hasChooseMember) {
		if (hasChooseMember) {
			intent.putExtra("has_choose_type", 1);
		} else {
			intent.putExtra("has_choose_type", -1);
		}
		intent.putExtra("extension_tag", paramHolder.getExtensionTag());// 额外标识
		intent.putExtra("request_code", paramHolder.requestCode);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setComponent(new ComponentName(paramHolder.getActivityPackageName(), paramHolder.getActivityClassName()));
		activity.startActivity(intent);
	}

	public void showToast(int resId) {
		Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String str) {
		Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
	}
}
