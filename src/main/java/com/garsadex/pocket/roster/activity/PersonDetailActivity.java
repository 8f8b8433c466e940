/*
 * Shows one contact's profile screen and lets the user call, text, email, chat with, favourite,
 * edit, delete or send an activation reminder to that contact. The contact comes from the
 * launching intent, preferring the local database copy, and is then refreshed from the server
 * through ContactResultHandler, which re-renders the screen. The inner PersonDataController
 * renders the screen in the order initViews, initListeners, loadData, showData and bindEvents, and
 * handles every click. State is shared through the activity's fields: contact, isCollected,
 * currentCollection and isNotified. Every exit path calls setResult(RESULT_OK) before finishing.
 */
package com.garsadex.pocket.roster.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.ChatLauncher;
import com.garsadex.pocket.IM.activity.ChatMessageFactory;
import com.garsadex.pocket.IM.cache.ChatMessageDao;
import com.garsadex.pocket.IM.pojo.IMUserChatMessage;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.SessionState;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.bitmapfun.PictureInfo;
import com.garsadex.pocket.common.ActivityHelper;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.interfaces.ContactResultListener;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.common.vo.KeyValueVo;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.db.ContactDao;
import com.garsadex.pocket.roster.db.RecentlyContactDao;
import com.garsadex.pocket.roster.net.ContactBatchRequest;
import com.garsadex.pocket.roster.net.ContactManager;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.pojo.CollectionRecently;
import com.garsadex.pocket.roster.pojo.CollectionRecentlyDataType;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.OperationType;
import com.garsadex.pocket.roster.pojo.PidType;
import com.garsadex.pocket.roster.pojo.Sex;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.roster.vo.DomainSetting;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.ui.common.ImageShowActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.utils.PhoneUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 联系人详情页面
 */
public class PersonDetailActivity extends BaseFragmentActivity {

	private static final String TAG = "PersonDetailActivity";

	private ImageView avatarImage;
	private TextView nameText;
	private ImageView sexImage;
	private TextView departmentText;
	private LinearLayout phoneLayout, msgLayout, emailLayout, collectLayout, unactiveLayout;

	private ImageView collectImage;
	private View takeImView;
	private TextView actionUnactiveText;
	private TextView errorInfoText;

	private TitleBar titleBar;
	private TextImageNormalForm personalCardForm;

    /**
     * When this view is visible, onKeyDown sends the back key to its click handler instead of
     * leaving the screen.
     */
    private ImageView expandedImage;

	/**
	 * 是否已经收藏
	 */
	private boolean isCollected = false;

	/**
	 * 是否提醒激活
	 */
	private boolean isNotified = false;

	/**
	 * Entry built by collectContact; updateCollectView(2) copies it into currentCollection so that
	 * a later uncollect removes this same entry.
	 */
	private CollectionRecently newCollection;

	/**
	 * Stored favourite entry for this contact, loaded by loadCollectionState and passed to
	 * removeCollection; it stays null for admin contacts.
	 */
	private CollectionRecently currentCollection;

	/**
	 * 联系人数据
	 */
	private Contact contact;

	/**
	 * Kept so that showDeleteDialog does not open a second dialog while one is still showing.
	 */
	private Dialog deleteDialog;

	private ContactManager contactManager;

	/**
	 * 是否隐藏发送消息按钮
	 */
	private boolean hideTakeIm = false;

	private PersonDataController dataController;

	private ImageLoader imageLoader;

	/**
	 * The "from" intent extra; the value "recently" makes a failed refresh delete the contact's
	 * recent-contact record.
	 */
	private String fromSource;

	/**
	 * contact is assigned only by readIntent, onNewIntent, onActivityResult or the result handler,
	 * so refreshContact does nothing while it is still null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_persondetail);
		initImageLoader();

		contactManager = new ContactManager(this);
		dataController = new PersonDataController(this);
        expandedImage = (ImageView) findViewById(R.id.expanded_image);
		refreshContact();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected void initImageLoader() {
		imageLoader = new ImageLoaderBuilder(this).build();
	}

	/**
	 * Loads the small contact picture for thumbLabel and passes contact.name to the loader along
	 * with it; contact must be non-null.
	 */
	public void loadAvatar() {
		PictureInfo picture = PictureInfo.newContactSmall(contact.thumbLabel);
		imageLoader.loadImage(picture, contact.name, avatarImage);
	}

	/**
	 * While the expanded image is showing, back triggers its click handler and the key counts as
	 * handled; any other key, or back with the image hidden, goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && expandedImage.getVisibility() == View.VISIBLE) {
			expandedImage.performClick();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Writes a completed call entry into this contact's chat history on a background thread so the
	 * database work stays off the UI thread.
	 */
	public void saveCallRecord(final String phone) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				IMUserChatMessage imMsg = null;
				imMsg = ChatMessageFactory.createCallMessage(contact, phone);
				imMsg.sendStatus = SendStatus.SUCCESS;
				imMsg.setTxtContent(phone);

				try {
					ChatMessageDao dao = new ChatMessageDao();
					// Fetches at most the first message of this conversation so the call entry can
					// reuse its orderBy value.
					List<IMUserChatMessage> list = dao.queryUserMessages(contact.serverId, 0, 1);
					// With no earlier message, orderBy becomes 0.
					imMsg.orderBy = CollectionUtils.isNotEmpty(list) ? list.get(0).orderBy : 0;
					int id = ChatMessageDao.INSTANCE.save(imMsg);
					// The save returns a row id, and any value of 0 or below is treated as a
					// failure; on that path, or on SQLException, the entry is only logged and
					// never retried.
					if (id <= 0) {
						Log.e(TAG, "IMUserChatMessage save error!");
					} else {
						Log.i(TAG, "save phone call succeed!");
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}

				return null;
			}
		}.execute();
	}

	/**
	 * The whole Contact is passed as a parcelable under "contact".
	 */
	private void openVisitingCard() {
		Intent intent = new Intent(this, VisitingCardActivity.class);
		intent.putExtra("contact", contact);
		startActivity(intent);
	}

	/**
	 * 发送激活提醒
	 */
	private void sendActivationNotice() {
		showProgressDialogRes("", R.string.send_now);
		ContactNetService.notifyActivation(contact.serverId, new ResultCallback() {
			@Override
			public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
				// A result that arrives after the screen starts finishing is dropped before any UI
				// work.
				if (isFinishing()) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgressDialog();
						if (result.isError) {
							// An "already notified" error is handled like success, with an extra
							// toast: the reminder button is disabled and isNotified is set, so a
							// later initViews will not re-enable it.
							if (result.errorCode == ErrorCodes.ACTIVATION_ALREADY_NOTIFIED) {
								showCenterToast(contact.name + getResources().getString(R.string.error_resend));
								isNotified = true;
								actionUnactiveText.setText(R.string.notified);
								unactiveLayout.setEnabled(false);
								findViewById(R.id.linear_take_unactive).setBackgroundResource(R.drawable.shape_public_btn_fill_disable);
							} else {
								showCenterToast(new ErrorHandler().getErrorMessage(PersonDetailActivity.this, result.errorCode));
							}
						} else {
							isNotified = true;
							actionUnactiveText.setText(R.string.notified);
							unactiveLayout.setEnabled(false);
							findViewById(R.id.linear_take_unactive).setBackgroundResource(R.drawable.shape_public_btn_fill_disable);
						}
					}
				});

			}
		});

	}

	/**
	 * actionType comes from the tags set in initViews: 1 dials, 2 sends an SMS and 3 sends an
	 * email. Each case offers only the non-empty values, trimmed, in a chooser dialog, and shows
	 * no dialog when none are left.
	 */
	private void handleContactAction(int actionType) {
		if (isContactUnavailable()) {
			return;
		}

		Contact.ContactBlob blob = contact.getContactBlob();
		if (blob == null) {
			return;
		}

		switch (actionType) {
			case 1:
				// A call picked here also records a PHONE recent operation and a call entry in the
				// chat history; the SMS and email cases record only the recent operation.
				if (blob.phoneTypeList != null) {
					List<String> phones = new ArrayList<String>();
					for (int i = 0; i < blob.phoneTypeList.size(); i++) {
						if (!TextUtils.isEmpty(blob.phoneTypeList.get(i).value)) {
							phones.add(blob.phoneTypeList.get(i).value.trim());
						}
					}

					if (phones.size() > 0) {
						MoaSelectDialog dialog = new MoaSelectDialog(this, R.string.telephone_call, phones, new MoaSelectDialog.OnItemSelectListener() {
							@Override
							public void onItemSelected(int position, String contentWithAction) {
								PhoneUtils.dial(PersonDetailActivity.this, contentWithAction);
								recordRecentlyOperation(OperationType.PHONE, contentWithAction);
								saveCallRecord(contentWithAction);
							}
						});
						dialog.setCancelable(true);
						dialog.show();
					}
				}
				break;
			// Reuses the phone list; for example, the values " 138 ", "" and "139" become a
			// chooser with "138" and "139".
			case 2:
				if (blob.phoneTypeList != null) {
					List<String> phones = new ArrayList<String>();
					for (int i = 0; i < blob.phoneTypeList.size(); i++) {
						if (!TextUtils.isEmpty(blob.phoneTypeList.get(i).value)) {
							phones.add(blob.phoneTypeList.get(i).value.trim());
						}
					}
					if (phones.size() > 0) {
						MoaSelectDialog dialog = new MoaSelectDialog(this, R.string.send_msg, phones, new MoaSelectDialog.OnItemSelectListener() {
							@Override
							public void onItemSelected(int position, String contentWithAction) {
								PhoneUtils.sendSms(PersonDetailActivity.this, contentWithAction);
								recordRecentlyOperation(OperationType.MESSAGE, contentWithAction);
							}
						});
						dialog.setCancelable(true);
						dialog.show();
					}
				}
				break;
			// Same filtering as the phone cases, applied to the email list.
			case 3:
				if (blob.emailTypeList != null) {
					List<String> emails = new ArrayList<String>();
					for (int i = 0; i < blob.emailTypeList.size(); i++) {
						if (!TextUtils.isEmpty(blob.emailTypeList.get(i).value)) {
							emails.add(blob.emailTypeList.get(i).value.trim());
						}
					}
					if (emails.size() > 0) {
						MoaSelectDialog dialog = new MoaSelectDialog(this, R.string.send_mail, emails, new MoaSelectDialog.OnItemSelectListener() {
							@Override
							public void onItemSelected(int position, String contentWithAction) {
								PhoneUtils.sendEmail(PersonDetailActivity.this, contentWithAction);
								recordRecentlyOperation(OperationType.EMAIL, contentWithAction);
							}
						});
						dialog.setCancelable(true);
						dialog.show();
					}
				}
				break;
		}
	}

	/**
	 * 设置离职后刷新联系人，没有联系人时关闭本界面
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only intents carrying extra_set_leave are handled; the local variable shadows the
		// contact field until it is assigned. Only initViews and showData run here, so the
		// collection state and the other listeners are not reloaded.
		if (intent != null && intent.getBooleanExtra(
				"extra_set_leave", false)) {
			Contact contact = intent
					.getParcelableExtra("contact");
			if (contact != null) {
				this.contact = contact;
				dataController.initViews();
				dataController.showData(this);
			} else {
				finishWithResult();
			}
		}
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		// Results that are not RESULT_OK are ignored, including a cancelled edit.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (reqCode) {
		// 编辑联系人
		case 12:
			if (data != null) {
				Contact c = (Contact) data.getParcelableExtra("contact");
				if (c != null) {
					contact = c;
					dataController.initViews();
					dataController.showData(this);
					// The edited contact is shown at once, and a server sync follows with a
					// callback that does nothing.
					refreshContactFromServer(c.serverId);
				} else {
					finishWithResult();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the locally stored contact with this id, or null when none is found or the query
	 * throws SQLException.
	 */
	public Contact getContactById(long cid) {
		try {
			return contactManager.getContact(cid);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 判断当前联系人是否已经收藏，管理员总是返回true
	 */
	private boolean loadCollectionState() {
		// Admin contacts count as collected without a database query. For anyone else, the query
		// result also fills currentCollection for uncollectContact.
		boolean ret = true;
		if (contact.pidType != PidType.ADMIN) {
			currentCollection = contactManager
					.getCollection(contact.serverId);
			if (currentCollection == null) {
				ret = false;
			} else {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Saves a recent-contact entry holding the operation type and its content, for example the
	 * number dialled.
	 */
	private void recordRecentlyOperation(OperationType type, String content) {
		CollectionRecently recently = new CollectionRecently();
		recently.setDataType(CollectionRecentlyDataType.RECENTLY);
		recently.setContact(contact);
		recently.setContent(content);
		recently.setOperationType(type);
		contactManager.addRecently(recently);
	}

	/**
	 * The favourite icon switches at once, without waiting for the server; ContactResultHandler(2)
	 * only broadcasts the change once the result arrives.
	 */
	public void collectContact() {
		newCollection = new CollectionRecently();
		newCollection.type = CollectionRecentlyDataType.COLLECTION;
		newCollection.contact = contact;
		newCollection.setSpell(contact.getSpell());
		contactManager.addCollection(newCollection, new ContactResultHandler(2));

		updateCollectView(2);
	}

	/**
	 * Admin contacts cannot be removed, which matches loadCollectionState always reporting them as
	 * collected.
	 */
	public void uncollectContact() {
		if (contact.pidType != PidType.ADMIN) {
			contactManager.removeCollection(currentCollection,
					new ContactResultHandler(1));
			updateCollectView(1);
		}
	}

	/**
	 * Action 2 marks the contact as collected and 1 as not collected. The icon's tag mirrors
	 * isCollected as the string "true" or "false".
	 */
	private void updateCollectView(int action) {
		switch (action) {
		case 2:
			collectImage.setImageResource(R.drawable.button_collect_user_ok);
			isCollected = true;
			collectImage.setTag("true");
			currentCollection = newCollection;
			break;
		case 1:
			collectImage.setImageResource(R.drawable.button_collect_user);
			collectImage.setTag("false");
			isCollected = false;
			break;
		}
	}

	/**
	 * A deleted contact is re-fetched in a one-item batch and written back to the database
	 * quietly, without re-rendering. Any other contact goes through contactManager with result
	 * action 0, which re-renders the screen.
	 */
	public void refreshContact() {
		if (contact != null) {
			if (contact.isDelete == IsDelete.YES) {
				// 该用户已被删除
				final ContactBatchRequest vo = new ContactBatchRequest();
				final List<KeyValueVo> list = new ArrayList<KeyValueVo>();
				KeyValueVo keyValueVo = new KeyValueVo();
				// The request pairs the server id with the value 0.
				keyValueVo.key = contact.serverId;
				keyValueVo.value = 0;
				list.add(keyValueVo);
				vo.keyValues = list;

				ContactNetService.fetchContacts(vo, new ResultCallback() {
					@Override
					public <T> void onResult(ResultCallback.CallbackResult<T> result) {
						if (!result.isError) {
							List<T> resultList = result.list;
							// Only a result with exactly one contact whose leaveTime is 0 is used.
							// It updates the database only when a local row exists and the server
							// version is above 0, and it keeps the local row id so the update
							// targets that row.
							if (resultList != null && resultList.size() == 1) {
								Contact c = (Contact) (resultList.get(0));
								if (c != null && c.leaveTime == 0) {
									Contact dbContact = ContactService
											.getContact(c.serverId);
									if (dbContact != null && c.version > 0) {
										c.id = dbContact.id;
										try {
											new ContactDao().updateContact(c);
										} catch (SQLException e) {
											e.printStackTrace();
											AppLogger
													.error(TAG, e);
										}
									}
								}
							}
						}
					}
				});
			} else {
				contactManager.refreshContact(contact.serverId,
						new ContactResultHandler(0));
			}
		}

	}

	private void showDeleteDialog() {
		// A new dialog is built only when none exists or the last one is no longer showing; a
		// missing name shows as an empty string.
		if (deleteDialog == null || !deleteDialog.isShowing()) {
			String personName = "";
			if (contact != null && contact.name != null) {
				personName = contact.name;
			}
			deleteDialog = new AlertDialog.Builder(this)
					.setMessage(
							getString(R.string.del_person_msg, personName))
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
								}
							})
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									deleteContact();
								}
							}).create();
			deleteDialog.show();
		}
	}

	/**
	 * Deletes on the server first; the local row is removed only after the server reports success.
	 */
	private void deleteContact() {
		showLoading(R.string.deleting);
		ContactNetService.deleteContact(contact.serverId,
				new ResultCallback() {
					@Override
					public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
						// Results that arrive after the activity is finishing or destroyed are
						// ignored, leaving the loading dialog alone.
						if (PersonDetailActivity.this.isFinishing()) {
							return;
						}
						if (isActivityDestroyed()) {
							return;
						}
						if (!result.isError) { // 服务器返回成功
							try {
								// Runs on the callback's thread, before the UI update is posted.
								ContactService.deleteByServerId(contact.serverId);
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissLoadingDialog();
								if (result.isError) { // 服务器返回失败
									Toast.makeText(PersonDetailActivity.this,
											R.string.delete_err, Toast.LENGTH_SHORT)
											.show();
								} else {
									Toast.makeText(PersonDetailActivity.this,
											R.string.succeeddelete, Toast.LENGTH_SHORT)
											.show();
									// Records the deletion time with DataRefreshHelper before the
									// screen closes.
									DataRefreshHelper.setRefreshTime(System
											.currentTimeMillis());
									finishWithResult();
								}
							}
						});
					}
				});
	}

	/**
	 * Every exit reports RESULT_OK, even back presses and a missing contact, so callers cannot
	 * tell those cases apart by result code.
	 */
	private void finishWithResult() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	/**
	 * Guards each contact action: it is true when no contact is loaded or the contact is marked
	 * deleted.
	 */
	private boolean isContactUnavailable() {
		return contact == null || contact.isDelete == IsDelete.YES;
	}

	private void refreshContactFromServer(long serverId) {
		try {
			// The callback ignores the result, and exceptions thrown while starting the sync are
			// logged and swallowed.
			ContactService.syncContact(serverId, new ResultCallback() {
				@Override
				public <T> void onResult(ResultCallback.CallbackResult<T> result) {
				}
			}, true);
		} catch (Exception e) {
			AppLogger.log(TAG, e.toString());
		}
	}

	/**
	 * Receives results for one contactManager request; contactAction picks the handling: 0 is a
	 * profile refresh, 1 an uncollect and 2 a collect.
	 */
	@SuppressLint("HandlerLeak")
	private class ContactResultHandler extends ContactResultListener {

		public ContactResultHandler(int contactAction) {
			super(contactAction);
		}

		@Override
		public void onResult(int contactAction, ResultCallback.CallbackResult<?> result) {
			// Results that arrive after the screen is finishing or destroyed are dropped, so views
			// are never touched on a dead activity.
			if (isFinishing()) {
				return;
			}
			if (isActivityDestroyed()) {
				return;
			}
			// For both collection actions, the favourites list is told to reload through a local
			// broadcast, whether the request succeeded or failed.
			switch (contactAction) {
			case 1:
			case 2:
				// 通知收藏列表更新
				Intent broadCastIntent = new Intent(BroadcastActions.COLLECTION_CHANGE_RECEIVER);
				LocalBroadcastManager lbm = LocalBroadcastManager
						.getInstance(MoaApplication.getInstance());
				lbm.sendBroadcast(broadCastIntent);
				break;
			case 0:
				// Every error ends the handling without the full re-render below.
				if (result.isError) {
					// When opened from the recent list, a missing contact is removed from that
					// list and the user is told.
					if ("recently".equals(fromSource)) {
						long serverId = contact.serverId;
						try {
							RecentlyContactDao.instance.deleteByServerId(serverId);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						Toast.makeText(PersonDetailActivity.this,
								getString(R.string.user_not_exist),
								Toast.LENGTH_SHORT).show();
					} else {
						// Error codes 2 to 4 and 9 fall back to the local database, but only when
						// contact is the nameless placeholder made by readIntent. For example,
						// error 3 for serverId 42 renders the stored row if one exists.
						if (((result.errorCode >= 2 && result.errorCode <= 4) || result.errorCode == 9)
								&& contact != null
								&& TextUtils.isEmpty(contact.name)) {
							Contact existingContact = PersonDetailActivity.this
									.getContactById(contact.serverId);
							if (existingContact != null) {
								contact = existingContact;
								if (isFinishing()) {
									return;
								}
								dataController.initViews();
								dataController.initListeners();
								dataController.loadData(PersonDetailActivity.this);
								dataController.showData(PersonDetailActivity.this);
								dataController.bindEvents(PersonDetailActivity.this);
							}
						}
					}
					return;
				}
				// A success without data still re-renders unless contact is a nameless placeholder
				// that the database cannot fill, in which case the break skips rendering.
				Contact newContact = (Contact) result.data;
				if (newContact == null) {
					if (contact != null && TextUtils.isEmpty(contact.name)) {
						Contact existingContact = PersonDetailActivity.this
								.getContactById(contact.serverId);
						if (existingContact != null) {
							contact = existingContact;
						} else {
							break;
						}
					}
				} else {
					// A non-negative result replaces contact and is saved locally. A negative
					// result replaces nothing; only CONTACT_NOT_EXIST shows the not-found text and
					// marks the contact deleted.
					if (newContact.result >= 0) {
						contact = newContact;
						try {
							ContactDao.instance.saveContact(contact);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					} else {
						if (newContact.result == ErrorCodes.CONTACT_NOT_EXIST
								&& !isFinishing()) { // 用户不存在
							AppLogger.log(TAG,
									"contact not exist");
							errorInfoText.setText(R.string.persion_not_exist);
							errorInfoText.setVisibility(View.VISIBLE);
							if (contact != null) {
								contact.isDelete = IsDelete.YES;
							}
						}
					}
				}
				if (isFinishing()) {
					return;
				}
				// Full render in the order the controller expects: views are found, then listeners
				// are set, then state is loaded, then values are shown, then chat clicks are
				// bound.
				dataController.initViews();
				dataController.initListeners();
				dataController.loadData(PersonDetailActivity.this);
				dataController.showData(PersonDetailActivity.this);
				dataController.bindEvents(PersonDetailActivity.this);
				break;
			}
		}
	}

	/**
	 * Renders the contact into the layout and handles every click on the screen; each step reads
	 * and writes the activity's fields directly.
	 */
	@SuppressLint("NewApi")
	private class PersonDataController extends ActivityHelper implements View.OnClickListener {

		public PersonDataController(Activity activity) {
			super(activity);
		}

		@Override
		public void readIntent(Intent intent) {
			contact = intent.getParcelableExtra("contact");
			fromSource = intent.getStringExtra("from");
			hideTakeIm = intent.getBooleanExtra("hide_take_im", false);

			// A parcelled contact's serverId overrides the contactId extra. When the id is
			// positive, the database copy wins over the parcel; with no parcel and no row, a
			// placeholder holding only the id is used. With an id of 0 and no parcel, contact
			// stays null.
			long contactId = intent.getLongExtra("contactId", 0l);
			if (contact != null) {
				contactId = contact.serverId;
			}
			if (contactId > 0) {
				// contactId有效
				Contact existingContact = PersonDetailActivity.this
						.getContactById(contactId);
				if (existingContact != null) {
					contact = existingContact;
				} else if (contact == null) {
					contact = new Contact();
					contact.setServerId(contactId);
				}
			}

		}

		@Override
		@SuppressLint("NewApi")
		public void initViews() {
			// With no contact, the helper's shouldFinish flag is raised and no view is touched.
			if (contact == null) {
				shouldFinish = true;
				return;
			}

			// initViews runs again on each refresh: the title made last time goes first
			((ViewGroup) findViewById(R.id.title_container)).removeAllViews();
			titleBar = TitleBar.createTitleWithListener(
					activity, R.string.title_null, this, ImageButton.class,
					R.drawable.new_back_btn, TitleBar.separatorMarker,
					TextView.class, R.string.title_edit);
			titleBar.hideBottomLine();
			titleBar.setTitleBackgroundColor(getResources().getColor(R.color.white));
			titleBar.setLeftTextColor(0, getResources().getColor(R.color.admin_special_color));

			personalCardForm = (TextImageNormalForm) findViewById(R.id.personal_card);

			phoneLayout = (LinearLayout) findViewById(R.id.phone_layout);
			msgLayout = (LinearLayout) findViewById(R.id.msg_layout);
			emailLayout = (LinearLayout) findViewById(R.id.email_layout);
			collectLayout = (LinearLayout) findViewById(R.id.collect_layout);

			// These tags are the actionType values that onClick passes to handleContactAction.
			phoneLayout.setTag(Integer.valueOf(1));
			msgLayout.setTag(Integer.valueOf(2));
			emailLayout.setTag(Integer.valueOf(3));

			collectImage = (ImageView) findViewById(R.id.contact_collect);
			nameText = (TextView) findViewById(R.id.txt_person_name);
			sexImage = (ImageView) findViewById(R.id.imgvi_sex);

			departmentText = (TextView) findViewById(R.id.txt_person_depart);
			takeImView = findViewById(R.id.linear_take_im);
			avatarImage = ((ImageView) findViewById(R.id.img_user_avater));
			unactiveLayout = (LinearLayout) findViewById(R.id.linear_action_unactive);
			actionUnactiveText = (TextView) findViewById(R.id.txt_action_unactive);
			errorInfoText = (TextView) findViewById(R.id.error_info);

			// currentUser only gates whether the activation button is enabled; the branches below
			// choose between chat and activation: the user's own profile hides both, INIT offers a
			// reminder, LEAVE shows a disabled status, and anything else shows chat unless
			// hide_take_im is set.
			Contact currentUser = MoaApplication.getInstance()
					.getCurrentContact();
			//如果是自己,隐藏发送消息和激活提醒
            if(contact.serverId == MoaApplication.getInstance().getCurrentUserId()){
				takeImView.setVisibility(View.GONE);
				unactiveLayout.setVisibility(View.GONE);
			}else if (contact.workStatus != null &&
					contact.workStatus == WorkStatus.INIT) {
				
				unactiveLayout.setVisibility(View.VISIBLE);
				takeImView.setVisibility(View.GONE);
				// isNotified keeps the button disabled on re-render once a reminder has been sent.
				if (currentUser != null && !isNotified) {
					unactiveLayout.setEnabled(true);
					actionUnactiveText.setText(R.string.unactivite_msg);
					findViewById(R.id.linear_take_unactive).setBackgroundResource(R.drawable.shape_public_btn_fill_red_nocorner_press);
				}
			} else if (contact.workStatus != null &&
					contact.workStatus == WorkStatus.LEAVE) {
				unactiveLayout.setEnabled(false);
				actionUnactiveText.setText(R.string.off_statued);
				findViewById(R.id.linear_take_unactive).setBackgroundResource(R.drawable.shape_public_btn_fill_disable);
				unactiveLayout.setVisibility(View.VISIBLE);
				takeImView.setVisibility(View.GONE);
			} else {
				unactiveLayout.setVisibility(View.GONE);
				takeImView.setVisibility(hideTakeIm ? View.GONE : View.VISIBLE);
			}

			// The collect icon and chat view get their listeners in initListeners and bindEvents,
			// not here.
			unactiveLayout.setOnClickListener(this);
			phoneLayout.setOnClickListener(this);
			msgLayout.setOnClickListener(this);
			emailLayout.setOnClickListener(this);
			personalCardForm.setOnClickListener(this);
			avatarImage.setOnClickListener(this);
		}

		@Override
		public void initListeners() {
			collectImage.setOnClickListener(this);
		}

		@Override
		public void loadData(Activity activity) {
			// Only sets the collected state; nothing here resets it to false.
			if (loadCollectionState()) {
				isCollected = true;
				collectImage.setImageResource(R.drawable.button_collect_user_ok);
				collectImage.setTag("true");
			}

			if (contact != null && contact.isDelete == IsDelete.YES) {
				AppLogger.log(TAG, "mUserData IsDelete.YES ; mUserData = " + contact);
				errorInfoText.setText(R.string.persion_not_exist);
				errorInfoText.setVisibility(View.VISIBLE);
			}

			personalCardForm.setName(R.string.visiting_card_detail);

			personalCardForm.showBottomDivider(true);
			personalCardForm.showTopDivider(true);
		}

		@Override
		public void showData(Activity activity) {
			// The right title item appears only on another person's profile, and only for an admin
			// user, or for a holder of PRVLG_MNG_ROSTER viewing a non-admin. It reads "delete" for
			// a departed, not-deleted contact, and is hidden when workStatus is null or the
			// contact is deleted.
			Contact currentUser = MoaApplication.getInstance().getCurrentContact();
			if (contact == null) {
				// 提示用户信息不存在
				errorInfoText.setText(R.string.persion_not_exist);
				errorInfoText.setVisibility(View.VISIBLE);
				titleBar.hideRightItem(0);
			} else {
				if (currentUser != null
						&& contact.serverId != currentUser.serverId) {

					if (currentUser.pidType == PidType.ADMIN
							|| (PrivilegeChecker
								.hasPrivilege(PrivilegeType.PRVLG_MNG_ROSTER) && contact.pidType != PidType.ADMIN)) {
						titleBar.setRightTextResource(0, R.string.edit);
						titleBar.showRightItem(0);
						if (contact.workStatus == WorkStatus.LEAVE &&
								(contact.isDelete == null
										|| contact.isDelete == IsDelete.NO)) {
							titleBar.setRightTextResource(0, R.string.delete);
						} else if (contact.workStatus == null
								|| contact.isDelete == IsDelete.YES) {
							titleBar.hideRightItem(0);
						}
					} else {
						titleBar.hideRightItem(0);
					}

				} else {
					titleBar.hideRightItem(0);
				}

				// An unknown or missing sex clears the icon, using resource 0.
				if (contact != null && contact.getSex() != null) {
					if (contact.getSex() == Sex.FEMALE) {
						sexImage.setImageResource(R.drawable.girl_h);
					} else if (contact.getSex() == Sex.MALE) {
						sexImage.setImageResource(R.drawable.boy_h);
					} else {
						sexImage.setImageResource(0);
					}
				} else {
					sexImage.setImageResource(0);
				}



				//图像加载
				loadAvatar();

				// Without a name, chat and the card are disabled, since a nameless contact is an
				// unresolved placeholder.
				if (!TextUtils.isEmpty(contact.name)) {
					nameText.setText(contact.name);
					takeImView.setEnabled(true);
					personalCardForm.setEnabled(true);
				} else {
					nameText.setText("");
					takeImView.setEnabled(false);
					personalCardForm.setEnabled(false);
				}

				// Joins department, post and employee number with spaces. A department of "/" is
				// dropped, so the post "Engineer" alone gives " Engineer" with a leading space.
				String departmentCharacterText = "";
				if (!TextUtils.isEmpty(contact.getDepartment())
						&& !contact.getDepartment().equals("/")) {
					departmentCharacterText = contact.getDepartment();
				}
				if (!TextUtils.isEmpty(contact.getPost())) {
					departmentCharacterText += (" " + contact.getPost());
				}
				if (!TextUtils.isEmpty(contact.getEmployeeId())) {
					departmentCharacterText += (" " + getString(
							R.string.job_number_format, contact.getEmployeeId()));
				}
				departmentText.setText(departmentCharacterText);

				boolean isPhoneVisible = false, isEmailVisible = false;
				com.garsadex.pocket.roster.pojo.Contact.ContactBlob contactBlob = contact
						.getContactBlob();
				collectLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.email_line).setVisibility(View.VISIBLE);
				if (contactBlob != null) {
					isPhoneVisible = contact.getContactBlob().phoneTypeList != null
									 && contact.getContactBlob().phoneTypeList.size() > 0;

					isEmailVisible = contactBlob.emailTypeList != null
									 && contactBlob.emailTypeList.size() > 0;
				}
				// Departed contacts never show email; phone visibility is decided separately.
				if (contact.workStatus == WorkStatus.LEAVE) {
					isEmailVisible = false;
				}

				if (isPhoneVisible && isEmailVisible) {
					phoneLayout.setVisibility(View.VISIBLE);
					msgLayout.setVisibility(View.VISIBLE);
					emailLayout.setVisibility(View.VISIBLE);
					findViewById(R.id.msg_line).setVisibility(View.VISIBLE);
				} else if (isPhoneVisible && !isEmailVisible) {
					phoneLayout.setVisibility(View.VISIBLE);
					msgLayout.setVisibility(View.VISIBLE);
					emailLayout.setVisibility(View.GONE);
					findViewById(R.id.msg_line).setVisibility(View.VISIBLE);
				} else if (!isPhoneVisible && isEmailVisible) {
					phoneLayout.setVisibility(View.GONE);
					msgLayout.setVisibility(View.GONE);
					emailLayout.setVisibility(View.VISIBLE);
				} else if (!isPhoneVisible && !isEmailVisible) {
					phoneLayout.setVisibility(View.GONE);
					msgLayout.setVisibility(View.GONE);
					emailLayout.setVisibility(View.GONE);
				}

				// Either a per-contact hidden account or the domain-wide setting hides the call
				// and SMS rows, whatever the list contents.
				if (contact.hideAccount == DomainSetting.HIDE
						|| (SessionState.getInstance().domainSetting != null
								&& SessionState.getInstance().domainSetting
								.hideContentNumber == DomainSetting.HIDE)) {
					phoneLayout.setVisibility(View.GONE);
					msgLayout.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void bindEvents(Activity activity) {
			takeImView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Left closes the screen. Right opens the editor with request 12 for anyone who has
			// not left, and the delete dialog for departed contacts.
			switch (v.getId()) {
			case R.id.view_title_left:
				finishWithResult();
				break;
			case R.id.view_title_right:
				if (isContactUnavailable()) {
					return;
				}
				if (contact.workStatus != WorkStatus.LEAVE) {
					Intent intent = new Intent();
					intent.setClass(PersonDetailActivity.this,
							EditContactActivity.class);
					intent.putExtra("contact", contact);
					PersonDetailActivity.this.startActivityForResult(intent,
							12);
				} else {
					showDeleteDialog();
				}
				break;
		    case R.id.img_user_avater:
                if (isContactUnavailable()) {
                    return;
                }
                // With no picture label, a toast is shown; otherwise the viewer opens on that
                // single picture at position 0, with saving enabled.
                if (TextUtils.isEmpty(contact.thumbLabel)) {
                    Toast.makeText(PersonDetailActivity.this, R.string.user_have_not_photo, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Intent intent = new Intent(PersonDetailActivity.this, ImageShowActivity.class);
                    ArrayList<String> imageActualList = new ArrayList<String>();
                    imageActualList.add(contact.thumbLabel);
                    intent.putExtra("save_btn_visible", true);
                    intent.putStringArrayListExtra("hashcode", imageActualList);
                    intent.putExtra("type", PictureInfo.Type.CONTACT.name());
                    intent.putExtra("select_pos", 0);
                    PersonDetailActivity.this.startActivity(intent);
                    AndroidUtils.applyEnterAnimation(PersonDetailActivity.this);
                }
				break;
			case R.id.phone_layout:
			case R.id.msg_layout:
			case R.id.email_layout:
				// The Integer tag set in initViews picks the action.
				Object tag = v.getTag();
				if (tag != null && tag instanceof Integer) {
					handleContactAction((Integer) tag);
				}
				break;
			case R.id.contact_collect:
				if (isContactUnavailable()) {
					return;
				}
				// Toggles on isCollected, which the icon state and updateCollectView keep in step.
				if (isCollected) {
					uncollectContact();
				} else {
					collectContact();
				}
				break;
			case R.id.personal_card:
				if (isContactUnavailable()) {
					return;
				}
				openVisitingCard();
				break;
			case R.id.linear_take_im:
				if (isContactUnavailable()) {
					return;
				}
				// Relies on Contact.equals to block a chat with oneself.
				if (contact.equals(MoaApplication.getInstance().getCurrentContact())) {
					showToast(activity.getString(R.string.not_contact_with_self));
					return;
				}
				ChatLauncher launcher = new ChatLauncher();
				launcher.startContactChat(activity, contact, new int[]{Intent.FLAG_ACTIVITY_CLEAR_TOP});
				// The recent entry for a chat has empty content.
				recordRecentlyOperation(OperationType.IM, "");
				break;
			case R.id.linear_action_unactive:
				if (isContactUnavailable()) {
					return;
				}
				sendActivationNotice();
				break;
			}
		}
	}

}
