/*
 * Static helpers that drive cloud-disk item actions from the UI: moving or saving through the
 * cloud chooser, renaming with name validation, deleting files or directories behind optional
 * confirmation, sharing items into chat, and gating domain lines behind a permission check. Most
 * methods open a dialog or screen first and call CloudService only after the user confirms, then
 * pass the service result to the caller's ResultCallback. The permission path shares one static
 * task field, so each new loadPermission call cancels the previous pending load before starting
 * another.
 */
package com.garsadex.pocket.cloud.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;
import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ChatMessageFactory;
import com.garsadex.pocket.IM.activity.ImJsonParser;
import com.garsadex.pocket.IM.pojo.IMBaseChatMessage;
import com.garsadex.pocket.IM.pojo.IMContentType;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.cloud.CloudNavigator;
import com.garsadex.pocket.cloud.pojo.Cloud;
import com.garsadex.pocket.cloud.pojo.Cloud.CloudType;
import com.garsadex.pocket.cloud.pojo.Cloud.LineType;
import com.garsadex.pocket.cloud.service.CloudService;
import com.garsadex.pocket.cloud.vo.CloudLineVo;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.validator.ValidationCallback;
import com.garsadex.pocket.common.validator.Validator;
import com.garsadex.pocket.common.vo.AnnexViewItemVo;
import com.garsadex.pocket.constants.FileIcons;
import com.garsadex.pocket.customer.service.CustomerService;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.mine.activity.UnModifyHintActivity;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.sangforwidget.dialog.LoadingDialog;
import com.garsadex.pocket.ui.common.DialogHelper;
import com.garsadex.pocket.ui.common.FileDetailActivity;
import com.garsadex.pocket.utils.ProgressUtils;

import java.util.ArrayList;
import java.util.List;

public class CloudCommonMethod {
	private static final String TAG = "CloudCommonMethod";
    /**
     * Holds the most recent permission load; it is shared by every caller of loadPermission and
     * replaced on each call.
     */
    private static CustomerService.PermissionTask permissionTask;

	/**
	 * Receives the permission level and the admin contact, but only when loading succeeds and
	 * returns a non-null admin.
	 */
	public interface ContactPermissionCallback {
		void onPermissionResult(int permissionCode, Contact contact);
	}

	//启动移动到...接口
	public static void startMoveTo(Activity startActivity, long lid, long cid, Cloud.CloudType cloudType, Cloud.LineType lineType) {
		// The item being moved is the only id in the shield list handed to the chooser.
		List<Long> shieldList = new ArrayList<Long>();
		shieldList.add(lid);
		
		CloudChooseConfigure.Builder builder = new CloudChooseConfigure.Builder(startActivity);
		// Root mode depends on the line type: DOMAIN lines get 4 and every other line type gets 5.
		// The chooser opens on the parent directory cid, and exactly one directory must be picked.
		builder.setTitle(R.string.move_to).setSelectableType(CloudType.DIR).setMaxSelectCount(1).setShowConfirm(true).setFileChooseMode(8).setShieldIds(shieldList).setDisplayType(CloudType.ALL).setConfirmText(R.string.move_to_cur_dir).setConfirmIcon(R.drawable.ico_cloud_save).setMinSelectCount(1).setDirChooseMode(8).setRootMode(LineType.DOMAIN==lineType?4:5).setRequestCode(10).setCurrentDir(cid);
		// MoveAction receives the item id, its current parent and its type, so the move runs from
		// the chooser's result rather than here.
		CloudNavigator.startChoose(startActivity, builder.build(), new CloudMainListActivity.MoveAction(lid, cid, cloudType));
	}
	
	//启动保存到我的云盘之后进行的操作
	public static void startSaveToCloud(Activity startActivity, AnnexViewItemVo annexViewItemVo) {
		CloudChooseConfigure.Builder builder = new CloudChooseConfigure.Builder(startActivity);
		// Builds the same single-directory chooser as startMoveTo, but sets no shield list, root
		// mode or starting directory, and uses request code 11 instead of 10.
		builder.setTitle(R.string.save_to).setSelectableType(CloudType.DIR).setMaxSelectCount(1).setShowConfirm(true).setFileChooseMode(8).setDisplayType(CloudType.ALL).setConfirmText(R.string.save_to_cur_dir).setConfirmIcon(R.drawable.ico_cloud_save).setMinSelectCount(1).setDirChooseMode(8).setRequestCode(11);
		// The attachment is serialized to JSON with Gson, so the save configuration carries it as
		// a string.
		CloudNavigator.startChoose(startActivity, builder.build(), new FileDetailActivity.SaveToCloudConfigure(new Gson().toJson(annexViewItemVo)));
	}
	
	/**
	 * 弹出重命名对话框
	 * @param lid
	 */
	public static void showRenameDialog(final Context context, final long lid, final long cid, final String oldName, final CloudType type, final ResultCallback callback) {
		
		// Only files have their extension split off, and the user edits just the base name. For
		// example, "report.pdf" shows "report" and keeps ".pdf", while a directory named "a.b" is
		// edited whole.
		String tmpName = oldName;
		String tmpExt = "";
		if (type == CloudType.FILE) {
			if (oldName.lastIndexOf(".") != -1) {
				// Splits at the last dot, so "archive.tar.gz" keeps ".gz" and pre-fills
				// "archive.tar". A name with no dot keeps an empty extension.
				tmpExt = oldName.substring(oldName.lastIndexOf("."), oldName.length());
				tmpName = oldName.substring(0, oldName.lastIndexOf("."));
			}
		}
		
		final String ext = tmpExt == null ? "" : tmpExt;

		int title = R.string.rename_dir;
		int tipId = type == CloudType.FILE ? R.string.enter_file_name_hint : R.string.enter_dir_name_hint;
		DialogHelper.showInputDialog(context, context.getString(title), tmpName, context.getString(tipId), new DialogHelper.InputCallback(){
			@Override
			public void onConfirm(final Dialog dialog, String input) {
				// Input is trimmed before validation, so surrounding spaces never become part of
				// the new name.
				final Validator validator = createNameValidator(context, type);
				validator.setText(input.trim());
				validator.setCallback(new ValidationCallback(){
					@Override
					public void onValid(String value) {
						// The stored extension is appended again, so entering "summary" for
						// "report.pdf" gives "summary.pdf".
						final String newName = value + ext;
						// An unchanged name closes the dialog without calling the service, and the
						// caller's callback is not invoked.
						if (newName.equals(oldName)) {
							dialog.dismiss();
							return;
						}
						
						final LoadingDialog loadingDialog = LoadingDialog.showLoading(context, R.string.modifying);
						CloudService.rename(lid, cid, oldName, newName, new ResultCallback() {
							@Override
							public <T> void onResult(ResultCallback.CallbackResult<T> result) {
								// The loading indicator is dismissed first, so it never outlives
								// the request.
								loadingDialog.dismiss();
								// 成功或遇到这两个错误码时关闭对话框
								if (!result.isError || result.errorCode == ErrorCodes.NO_PERMISSION || result.errorCode == ErrorCodes.PERMISSION_DENIED) {
									// On any other error the input dialog stays open, and the user
									// can correct the name and confirm again.
									dialog.dismiss();
								}
								
								// The caller is notified of every rename result, whether it
								// succeeded or failed.
								callback.onResult(result);
							}
						});
					}
					
					@Override
					public void onInvalid(String errMsg) {
						// Validation messages appear only when the context is a
						// BaseFragmentActivity. Otherwise an invalid name gives no message and the
						// dialog stays open.
						if (context instanceof BaseFragmentActivity) {
							((BaseFragmentActivity)context).showCenterToast(errMsg);
						}
					}
				});
				
				validator.validate();
			}
		});
	}
	
	/**
	 * 根据type建立对应的validator
	 * @param type
	 * @return
	 */
	public static Validator createNameValidator(Context context, CloudType type) {
		// Builds three regex rules, each paired with the message shown when it fails: the name
		// must not be empty, must contain no forbidden characters, and must be at most 200
		// characters long.
		List<Validator.Validation> validations = new ArrayList<Validator.Validation>();
		
		Validator.Validation validation = new Validator.Validation(".{1,}", context.getString(R.string.please_enter_name));
		validations.add(validation);

		String errMsg = null;
		// 不支持斜杠/, 反斜杠\, 冒号, <, >, *, ?, |和半角引号
		String illegalLetters = "[^/\\\\:<>*?|\"]+";
		errMsg = context.getString(R.string.file_or_dir_error_alert);
		validation = new Validator.Validation(illegalLetters, errMsg);
		validations.add(validation);
		
		errMsg = context.getString(R.string.dir_name_cannot_excceed_200_words);
		// The alternation with \s lets line breaks count toward the 1 to 200 character limit,
		// because a plain "." does not match them.
		validation = new Validator.Validation("(.|\\s){1,200}", errMsg);
		validations.add(validation);
		
		Validator validator = new Validator();
		validator.setValidations(validations);
		return validator;
	}	
	
	/** 云节点名称不能包含 ,/,\,():,*,?,"",<,>,| */
	private static String ILLEGAL_CHARS = "\\/:*?\"<>|";
	
	/**
	 * 重命名文件或者目录
	 */
	public static void renameCloudItem(final Context context, final CloudLineVo cloudLineVo, final ResultCallback callback) {
		// Passes the line's id, parent id, name and type into the rename dialog.
		showRenameDialog(context, cloudLineVo.id, cloudLineVo.parentId, cloudLineVo.name, cloudLineVo.cloudType, callback);
	}

    /**
     * 删除云盘文件
     * @param activity 删除操作的上下文
     * @param cloudItemId　要删除的文件id
     * @param callback　删除操作的回调
     */
	public static void deleteFile(final BaseFragmentActivity activity, final long cloudItemId, final ResultCallback callback) {
		DialogHelper.showConfirmDialog(activity, R.string.if_delete_file, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loading indicator starts only after confirmation. Closing the dialog without
				// confirming sends no delete.
				activity.showLoading(R.string.deleting_1);
				CloudService.delete(cloudItemId, callback);
			}
		});
	}

    /**
     * 删除云盘文件,可选弹出提示对话框
     * @param activity 删除操作的上下文
     * @param cloudItemId　要删除的文件id
     * @param needShowDialog 是否需要弹出确认框
     * @param callback　删除操作的回调
     */
	public static void deleteFileWithConfirm(final Activity activity, final long cloudItemId, final boolean needShowDialog, final ResultCallback callback) {
		if (needShowDialog) {
			DialogHelper.showConfirmDialog(activity, R.string.if_delete_file, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Progress appears only on the confirmed path. With needShowDialog false, the
					// delete runs at once and no progress is shown.
					ProgressUtils.showProgress(activity, R.string.deleting_1);
					CloudService.delete(cloudItemId, callback);
				}
			});
		} else {
			CloudService.delete(cloudItemId, callback);
		}
	}

    /**
     * 删除云盘节点
     * @param activity 删除操作的上下文
     * @param itemId  节点id
     * @param type　节点类型
     * @param needShowDialog 是否需要弹出确认框
     * @param callback　删除操作的回调
     */
	public static void deleteItem(final Activity activity, final long itemId, final CloudType type, final boolean needShowDialog, final ResultCallback callback) {
		// Wraps the caller's callback so the shared progress indicator is dismissed before the
		// result is passed on, on both the file path and the directory path.
		final ResultCallback tmpCallback = new ResultCallback() {
			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
				ProgressUtils.dismissProgress();
				callback.onResult(result);
			}
		};
		
		// Files reuse deleteFileWithConfirm. Directories get a separate confirmation that also
		// shows a warning message.
		if (type == CloudType.FILE) {
			deleteFileWithConfirm(activity, itemId, needShowDialog, tmpCallback);
		} else {
            if (needShowDialog) {
                DialogHelper.showConfirmDialogWithMessage(activity, R.string.if_delete_dir, R.string.delete_dir_alert, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProgressUtils.showProgress(activity, R.string.deleting_1);
                        CloudService.delete(itemId, tmpCallback);
                    }
                });
            } else {
                CloudService.delete(itemId, tmpCallback);
            }
		}
	}
	
	/**
	 * 删除云盘节点
	 * @param activity
	 * @param cloudLineVo　要删除的云盘节点
	 * @param needShowDialog　是否需要显示提示框
	 */
	public static void deleteCloudItem(final Activity activity, final CloudLineVo cloudLineVo, final boolean needShowDialog, final ResultCallback callback) {
		deleteItem(activity, cloudLineVo.id, cloudLineVo.cloudType, needShowDialog, callback);
	}
	
	/**
	 * 分享到轻量聊天
	 * @param context
	 * @param lineId
	 * @param content
	 * @param filePath
	 */
	public static void sendCloudToIm(Context context, long lineId, String content ,String filePath) {
        // Packs the line id, display text and file path into an ImCloud record, serializes it with
        // Gson and wraps it as a CLOUD_DISK chat message for the share screen.
        ImJsonParser.ImCloud imCloud = new ImJsonParser.ImCloud();
        imCloud.cloudDiskSid = lineId;
        imCloud.content = content;
        imCloud.file = filePath;
        String imJson = new Gson().toJson(imCloud);
        IMBaseChatMessage imBaseChatMessage = ChatMessageFactory.create(imJson, IMContentType.CLOUD_DISK);
        ArrayList<IMBaseChatMessage> imChatMessageList = new ArrayList<IMBaseChatMessage>();
        imChatMessageList.add(imBaseChatMessage);
        IntentLauncher.ShareNavigator.shareChatMessages(context, imChatMessageList);
	}
	
	private static void sendCloudMessage(Context context, long lid, String keys) {
		ArrayList<IMBaseChatMessage> imChatMessageList = new ArrayList<IMBaseChatMessage>();
		// Image lines are sent as a picture message built from the attachment's value and count,
		// not as a cloud-disk card.
		IMBaseChatMessage imBaseChatMessage = ChatMessageFactory.createPicture(keys, lid);
        imChatMessageList.add(imBaseChatMessage);
        IntentLauncher.ShareNavigator.shareChatMessages(context, imChatMessageList);
	}
	
	public static void sendCloudLine(Context context, CloudLineVo cloudLineVo) {
		if (cloudLineVo.contentKind == FileIcons.ContentKind.IMG) {
			// A missing attachment falls back to 0 and an empty string instead of failing.
			sendCloudMessage(context, (null==cloudLineVo.attachment) ? 0 : cloudLineVo.attachment.totle, (null==cloudLineVo.attachment) ? "" : cloudLineVo.attachment.value);
		} else {
			sendCloudToIm(context, cloudLineVo.id, cloudLineVo.name, (null==cloudLineVo.attachment) ? "" : cloudLineVo.attachment.value);
		}
	}

	private static boolean isDomainPermissionRequired(CloudLineVo lineVo) {
		// Only DOMAIN lines need a permission check, and a line with id 1 is exempt. A null line
		// never needs one.
		return lineVo != null && lineVo.id != 1L && lineVo.lineType == Cloud.LineType.DOMAIN;
	}

    /**
     * 加载云盘根目录的权限
     *
     * @param activity 上下文
     * @param callback 回调
     */
	public static void loadPermission(final Activity activity, final ContactPermissionCallback callback) {
        // 先取消之前的task
        if (permissionTask != null && !permissionTask.isCancelled()) {
            // Cancelling the earlier task before starting a new one keeps a stale load from
            // reporting after a newer one.
            permissionTask.cancel(true);
            permissionTask = null;
        }
        AppLogger.log(TAG,  "云盘权限加载：");
        permissionTask = CustomerService.loadPermission(new CustomerService.PermissionCallback() {
            @Override
            public void startSyncNetPermissionCallback() {
                // Progress follows the service's network-sync start and end callbacks, not the
                // start and end of this call.
                ProgressUtils.showProgress(activity, R.string.loading);
            }

            @Override
            public void endSyncNetPermissionCallback() {
                ProgressUtils.dismissProgress();
            }

            @Override
            public <T> void onResult(ResultCallback.CallbackResult<T> result) {
                // On error, or when no admin contact is returned, the failure is only logged and
                // the callback is never invoked.
                if (result.isError) {
                    AppLogger.log(TAG, "loadPermissionToEnterCopy callback error:" + result.errorCode);
                } else {
                    // result.data is cast to PermissionInfo, so the service must deliver that type
                    // on success.
                    CustomerService.PermissionInfo permissionInfo = (CustomerService.PermissionInfo) result.data;
                    AppLogger.log(TAG, "云盘权限加载完成, 权限码：" + permissionInfo.level);
                    if (permissionInfo.admin != null) {
                        if (callback != null) {
                            callback.onPermissionResult(permissionInfo.level, permissionInfo.admin);
                        }
                    } else {
                        AppLogger.log(TAG, "云盘权限加载完成,管理员为空!");
                    }
                }
            }
        }, LegWorkPermission.PermissionType.PERMISSION_CLOUD_DISK);
	}

	public static void checkPermissionThenRun(final BaseFragmentActivity activity, CloudLineVo lineVo, final ResultCallback callback) {
		if (isDomainPermissionRequired(lineVo)) {
            loadPermission(activity, new ContactPermissionCallback() {
				@Override
				public void onPermissionResult(int permissionCode, Contact admin) {
					// Domain lines run the action only with a non-zero permission level. With
					// zero, the user sees the no-permission screen and the callback is not
					// invoked.
					if (permissionCode == 0) { // 0代表没有权限
                        AppLogger.log(TAG, "云盘权限加载完发现无权限,进入权限申请界面.");
                        showNoPermissionHint(activity, admin);

					} else {
                        AppLogger.log(TAG, "云盘权限加载完发现有权限,直接操作数据.");
						// Success is reported with an empty result that carries no data, so
						// callers can treat it only as a go-ahead.
						callback.onResult(new ResultCallback.CallbackResult<>());
					}
				}
			});
		} else {
			// Lines that need no permission check run the action at once, synchronously.
			callback.onResult(new ResultCallback.CallbackResult<>());
		}
	}
	
	/**
	 * 显示没权限的界面
	 */
	public static void showNoPermissionHint(Context context, Contact admin) {
		// Admin users are sent to the admin-specific no-permission screen. For other users the
		// hint opens only when an admin contact is known, and admin is used only for that null
		// check.
		if (MoaApplication.getInstance().getCurrentContact().pidType == PidType.ADMIN) {
			IntentLauncher.CustomerNavigator.openUnModifyAdmin(context,
					context.getString(R.string.admin_cloud_not_permission_hit),
					context.getString(R.string.no_permission_cloud));
		} else {
			if(null!=admin) {
				Intent i = new Intent(context, UnModifyHintActivity.class);
				i.putExtra("key_title", context.getString(R.string.no_permission_cloud));
				i.putExtra("key_content_id", R.string.cloud_cannot_write_tip);
				i.putExtra("key_btn", context.getString(R.string.cloud_cannot_write_btn));
				i.putExtra("contact_action", 10);
				context.startActivity(i);
			}
		}
	}
	
}
