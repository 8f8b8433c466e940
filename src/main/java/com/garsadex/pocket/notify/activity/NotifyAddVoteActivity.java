/*
 * Screen for creating, editing or viewing a vote attached to a notice, made of a title, a single
 * or multiple type, an expiry time and a list of option rows. Intent extras set the mode and
 * whether the vote is bound, which makes rows read-only and offers a delete-all button. onCreate
 * then builds the views and, in edit mode, loads the vote from the local database or the server on
 * a background thread. Worker-thread and callback results reach the UI only as messages to
 * VoteHandler, which fills the form or returns the saved id, expiry or delete flag to the caller
 * through setResult. Form widgets double as state: typeForm's tag holds the VoteType and
 * expireForm's tag holds the expiry millis, and submitVote reads both.
 */
package com.garsadex.pocket.notify.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.ServerClock;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.notify.b.VoteDao;
import com.garsadex.pocket.notify.c.VoteManager;
import com.garsadex.pocket.notify.pojo.Vote;
import com.garsadex.pocket.notify.pojo.VoteItem;
import com.garsadex.pocket.notify.pojo.VoteType;
import com.garsadex.pocket.receiver.NetChangeReciver;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.sangforwidget.dialog.MoaSelectDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.widget.CalendarWheelDialog;
import com.garsadex.pocket.uin.widget.IsolatedFormButton;
import com.garsadex.pocket.uin.widget.TextEditableForm;
import com.garsadex.pocket.uin.widget.TextImageNormalForm;
import com.garsadex.pocket.uin.widget.WheelDialog;
import com.garsadex.pocket.utils.CalendarUtils;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.utils.KeyboardUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Implements OnClickListener itself, so one onClick dispatches taps on the type form, expiry form,
 * add-row layout and delete button by view id.
 */
public class NotifyAddVoteActivity extends BaseFragmentActivity implements OnClickListener
{
	/**
	 * Vote read from the database or the server in edit mode; it is written off the UI thread
	 * before LOAD_VOTE is sent, and VoteHandler reads it.
	 */
	private Vote vote;
	/**
	 * Id of the vote to edit; it is -1 when the extra is missing, and loadVote runs only for
	 * values above 0.
	 */
	private long voteId;
	/**
	 * Expiry in epoch millis shown in expireForm, set from the extras, a default, or a confirmed
	 * wheel choice. It stays 0 when the intent carries no extras at all.
	 */
	private long expireTime;
	/**
	 * Bounds the date wheel formatter uses to label a row as today; they are recomputed each time
	 * the expiry dialog opens.
	 */
	private long todayStartMillis;
	private long todayEndMillis;

	/**
	 * Number of days ahead the expiry picker allows. These static fields read resources through
	 * MoaApplication when the class loads, so the application instance must exist before this
	 * class is first used.
	 */
	private static final int noticeExpireDateSpace = MoaApplication.getInstance()
			.getResources().getInteger(R.integer.notice_expire_date_space);
	private String dateFormat;
	private String[] weekNames;
	private String[] typeNames;
	private TitleBar titleBar;
	private LinearLayout itemContainer;
	private LinearLayout addItemLayout;
	private TextEditableForm titleForm;
	private TextImageNormalForm typeForm;
	private TextImageNormalForm expireForm;
	private IsolatedFormButton deleteButton;
	/**
	 * Item EditText last added or tapped. It is the keyboard target after a row is added and, when
	 * non-null, makes finish hide the keyboard.
	 */
	private EditText currentEditText;

	/**
	 * Created lazily on first use and reused, so later taps show the same dialog.
	 */
	private MoaSelectDialog typeDialog;
	private static final int maxItemCount = MoaApplication.getInstance().getResources()
			.getInteger(R.integer.notice_add_vote_item_max_count);
	private static final int minItemCount = MoaApplication.getInstance().getResources()
			.getInteger(R.integer.notice_add_vote_item_min_count);
	private ScrollView scrollView;

	/**
	 * Defaults to create; only a nonzero editState extra replaces it.
	 */
	private int editState = EditState.CREATE;
	/**
	 * Blocks overlapping save or delete requests: it is set to SUBMITING when one starts and back
	 * to FINISH when the save callback returns.
	 */
	private int submitState = SubmitState.FINISH;
	/**
	 * Source for row tags. It is never decremented, so tags stay unique after rows are deleted.
	 */
	private int itemTagCounter = 0;
	private boolean isBindVote = false;
	private VoteManager voteManager = new VoteManager();

	/**
	 * Created during field initialisation on the thread that constructs the activity, which is the
	 * main thread. Messages sent from worker threads and callbacks are therefore handled on the UI
	 * thread.
	 */
	private Handler handler = new VoteHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_add_vote);

		// Loaded before initViews and initEditMode, because setVoteType indexes into this array.
		typeNames = getResources().getStringArray(R.array.vote_type_arrays);

		// Extras must be read first: initViews lays out the title bar and rows by isBindVote, and
		// initEditMode needs editState, voteId and expireTime. initEditMode also relies on the
		// views that initViews finds.
		readIntentExtras();
		initViews();
		initEditMode();//编辑模式
	}

	@Override
	public void finish() {
		super.finish();
		// currentEditText stays null until an item row is added or tapped, so the keyboard is
		// hidden only in that case.
		if (null != currentEditText) {//当前编辑状态
			KeyboardUtils.hideKeyboard(this);
		}
	}

	/**
	 * 读取上一个activity传入的参数
	 */
	private void readIntentExtras() {
		Bundle extra = this.getIntent().getExtras();
		if (extra != null) {
			int state = extra.getInt("editState");
			// 0 means the extra is absent, which keeps CREATE. Any other value replaces it, but
			// the code tests only for EDIT, so other values behave like create.
			if (state != 0) {
				editState = state;
			}
			isBindVote = extra.getBoolean("bind_vote");
			voteId = extra.getLong("voteId", -1l);
			expireTime = extra.getLong("expire", 0);
			// A missing or zero expire extra falls back to the default from defaultExpireTime.
			if (expireTime == 0) {
				expireTime = defaultExpireTime();
			}
		}
	}

	/**
	 * 编辑模式,根据不同模式做出响应
	 */
	private void initEditMode() {
		// In edit mode the form is filled later by LOAD_VOTE. Without a positive voteId the type
		// tag stays unset, so submitVote will ask the user to choose a type.
		if (editState == EditState.EDIT) {
			if (voteId > 0) {
				loadVote();
			}
		} else {//编辑状态是创建
			setVoteType(VoteType.SINGLE);
		}

		expireForm.setValue(DateUtils.formatDateTime(expireTime));
		// The tag holds the Long millis that submitVote checks and that the result intents return.
		expireForm.setTag(expireTime);
	}

	/**
	 * 从数据库获取投票
	 */
	public void loadVote(){
		// Database access runs on a new thread, and the results reach the UI only through handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Vote quryVote;
				try {
					quryVote = new VoteDao().queryById(voteId);
					//如果本地数据库中没有这个投票,就从服务器获得
					if (quryVote == null) {
						// Falls back to the server both when no row is found and when the query
						// throws.
						fetchVote();
					} else {
						// Assigned before the message is sent, so the handler reads the loaded
						// vote.
						vote = quryVote;

						Message msg = Message.obtain();
						msg.what = Constants.LOAD_VOTE;
						handler.sendMessage(msg);
					}
				} catch (SQLException e) {
					fetchVote();
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * 从服务器获取投票
	 */
	public void fetchVote() {
		// The callback only posts handler messages and never touches views; on error it puts the
		// server's code in errorDetail for ErrorHandler.
		voteManager.getVote(voteId, new ResultCallback() {

			@Override
			public <T> void onResult(ResultCallback.CallbackResult<T> result) {
				if (result.isError) {
					Message msg = Message.obtain();
					msg.what = Constants.VOTE_ERROR;
					Bundle bundle = new Bundle();
					bundle.putInt("errorDetail", result.errorCode);
					msg.setData(bundle);
					handler.sendMessage(msg);
				} else {
					vote = (Vote) result.data;

					Message msg = Message.obtain();
					msg.what = Constants.LOAD_VOTE;
					handler.sendMessage(msg);
				}
			}
		});
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {

		// The title bar must exist before refreshItemViews runs, because that method hides or
		// relabels its right item.
		initTitleBar();

		itemContainer = (LinearLayout) findViewById(R.id.linear_notice_add_vote_content);
		addItemLayout = (LinearLayout) findViewById(R.id.linear_add_vote);
		scrollView = (ScrollView) findViewById(R.id.sv);
		typeForm = (TextImageNormalForm) findViewById(R.id.form_type);
		expireForm = (TextImageNormalForm) findViewById(R.id.form_expire);
		deleteButton = (IsolatedFormButton) findViewById(R.id.form_btn_delete);
		titleForm = (TextEditableForm) findViewById(R.id.form_desc);
		titleForm.setName(R.string.sign_title);
		titleForm.setupInputStyle();
		titleForm.showTopDivider(true);
		titleForm.showBottomDivider(true);
		titleForm.setBottomDividerIndent(true);
		titleForm.setHint(R.string.notice_add_vote_title_hint);
		typeForm.setName(R.string.notice_add_vote_type);
		typeForm.initNormalStyle();
		typeForm.showBottomDivider(true);
		typeForm.setBottomDividerIndent(true);
		expireForm.setName(R.string.notice_add_vote_expire);
		expireForm.initNormalStyle();
		expireForm.showBottomDivider(true);
		deleteButton.showTopDivider(true);
		deleteButton.showBottomDivider(true);

		deleteButton.setOnClickListener(this);
		typeForm.setOnClickListener(this);
		expireForm.setOnClickListener(this);
		addItemLayout.setOnClickListener(this);
		//根据投票是否绑定显示不同的界面
		if (isBindVote) {//绑定投票
			deleteButton.setText(R.string.notice_add_vote_delete_all);
		} else {//不绑定投票
			deleteButton.setText(R.string.delete);
		}

		// Runs while the container is still empty, so here it only sets the form-level state for
		// the mode. It runs again after each row is deleted.
		refreshItemViews();
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitleBar(){
		
		// The left item cancels by finishing without a result; the right item submits.
		OnClickListener titleBarOnClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.view_title_left://取消
					finish();
					break;
				case R.id.view_title_right://完成
					submitVote();
					break;
				default:
					break;
				}
			}
		};
		
		// Bound votes get a back icon on the left; the other modes get cancel text.
		if (isBindVote) {
			
			titleBar = TitleBar.createTitleWithListener(
					this,
					R.string.vote_title,
					titleBarOnClickListener,
					ImageButton.class, R.drawable.new_back_btn,
					TitleBar.separatorMarker, TextView.class, R.string.finish);

		} else {

			titleBar = TitleBar.createTitleWithListener(
					this,
					R.string.vote_title,
					titleBarOnClickListener,
					TextView.class, R.string.cancel,
					TitleBar.separatorMarker, TextView.class, R.string.finish);

		}
		//绑定投票时隐藏提交按钮
		if (isBindVote) {
			titleBar.hideRightItem(0);
		} else {
			titleBar.showRightItem(0);
		}

	}

	/**
	 * 刷新item
	 */
	private void refreshItemViews() {
		// Three layouts: bound votes lock every row and hide adding and submitting. Edit and
		// create both unlock rows and allow changing type, expiry and adding rows; only edit shows
		// the delete button and only create relabels the right item.
		if (isBindVote) {
			for (int i = 0; i < itemContainer.getChildCount(); i++) {
				View itemView = itemContainer.getChildAt(i);
				ImageView deleteIcon = (ImageView) itemView
						.findViewById(R.id.imgvi_delete_item);
				TextView itemIndex = (TextView) itemView
						.findViewById(R.id.txt_item_index);
				EditText itemEdit = (EditText) itemView
						.findViewById(R.id.editTxt_vote_item_description);
				setDeleteIconVisible(deleteIcon, itemIndex, false);
				setItemEditable(itemEdit, false);
			}

			// The listener is removed before clickability is turned off, because setting a
			// listener, even a null one, can make a view clickable again.
			typeForm.setOnClickListener(null);
			typeForm.setClickable(false);

			titleBar.hideRightItem(0);
			addItemLayout.setVisibility(View.GONE);
			deleteButton.setVisibility(View.VISIBLE);
			titleBar.showLeftItem(0);
			titleForm.setEnabled(false);
			//过期时间表单不能编辑
			expireForm.setClickable(false);
		} else {
			if (editState == EditState.EDIT) {
				titleForm.setEnabled(true);
				for (int i = 0; i < itemContainer.getChildCount(); i++) {
					View itemView = itemContainer.getChildAt(i);
					ImageView deleteIcon = (ImageView) itemView
							.findViewById(R.id.imgvi_delete_item);
					TextView itemIndex = (TextView) itemView
							.findViewById(R.id.txt_item_index);
					EditText itemEdit = (EditText) itemView
							.findViewById(R.id.editTxt_vote_item_description);
					setDeleteIconVisible(deleteIcon, itemIndex, true);
					setItemEditable(itemEdit, true);
				}
				typeForm.setOnClickListener(this);
				typeForm.setClickable(true);
				expireForm.setClickable(true);
				addItemLayout.setVisibility(View.VISIBLE);//重复添加
				deleteButton.setVisibility(View.VISIBLE);
			} else {//editState == EditState.CREATE
				titleForm.setEnabled(true);
				for (int i = 0; i < itemContainer.getChildCount(); i++) {
					View itemView = itemContainer.getChildAt(i);
					ImageView deleteIcon = (ImageView) itemView
							.findViewById(R.id.imgvi_delete_item);
					TextView itemIndex = (TextView) itemView
							.findViewById(R.id.txt_item_index);
					EditText itemEdit = (EditText) itemView
							.findViewById(R.id.editTxt_vote_item_description);
					setDeleteIconVisible(deleteIcon, itemIndex, true);
					setItemEditable(itemEdit, true);
				}
				typeForm.setOnClickListener(this);
				typeForm.setClickable(true);
				expireForm.setClickable(true);
				titleBar.setRightTextResource(0, R.string.notice_add_vote_ok);
				addItemLayout.setVisibility(View.VISIBLE);//重复添加
				deleteButton.setVisibility(View.GONE);

			}

		}
	}

	/**
	 * 设置删除按钮可见
	 */
	private void setDeleteIconVisible(ImageView deleteIcon,
			TextView itemIndex, boolean visible) {
		// The delete icon and the index number share one slot: editable rows show the icon, and
		// locked rows show the index.
		if (visible) {

			deleteIcon.setVisibility(View.VISIBLE);
			itemIndex.setVisibility(View.GONE);
		} else {
			deleteIcon.setVisibility(View.GONE);
			itemIndex.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置EditText是否可编辑
	 */
	private void setItemEditable(EditText itemEdit, boolean editable) {
		// Focusability, touch focus and cursor together decide whether the row accepts typing. The
		// click listener is set in both cases and replaces any earlier one.
		itemEdit.setFocusable(editable);
		itemEdit.setFocusableInTouchMode(editable);
		itemEdit.setCursorVisible(editable);
		itemEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {// 记录当前编辑框
				// The tapped row becomes the target for later keyboard showing and hiding.
				currentEditText = (EditText) v;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Title bar items are not handled here; they have their own listener from initTitleBar.
		switch (v.getId()) {
		case R.id.form_type://投票类型
			showTypeDialog();
			break;
		case R.id.linear_add_vote://添加选项
			onAddItem();
			break;
		case R.id.form_expire://过期时间
			showExpireDialog();
			break;
		case R.id.form_btn_delete://删除投票
			onDeleteClick();
			break;
		default:
			break;
		}
	}

	/**
	 * 添加条目
	 */
	private void onAddItem() {
		// At the limit no row is added, and the message has the limit number appended to it.
		if (itemContainer.getChildCount() >= maxItemCount) {
			showErrorMessage(getString(R.string.notice_add_vote_item_dialog_max_count) + maxItemCount);
		} else {
			// addItemView points currentEditText at the new row, which the delayed task then uses
			// for the keyboard.
			addItemView("");
			//底部添加新条目
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Runs 200 ms later, so the scroll to the bottom happens after the new row has
					// been laid out and the keyboard opens on that row.
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					KeyboardUtils.showKeyboard(NotifyAddVoteActivity.this, currentEditText);
				}
			}, 200);
		}
	}

	/**
	 * 展示投票类型
	 */
	private void showTypeDialog() {
		if (typeDialog == null) {
			typeDialog = new MoaSelectDialog(this, R.string.notice_add_vote_type, typeNames, new MoaSelectDialog.OnItemSelectListener() {

				@Override
				public void onItemSelected(int index, String entity) {
					// Dialog index 0 maps to SINGLE and 1 to MULTIPLE through typeFromIndex,
					// matching the order setVoteType reads names from typeNames.
					setVoteType(typeFromIndex(index));
				}
			});
			typeDialog.setCancelable(true);//能被取消
		}

		typeDialog.show();
	}

	/**
	 * 展示过期时间选择器
	 */
	private void showExpireDialog() {
		// Week names are loaded once, the first time the picker opens.
		if (weekNames == null) {
			weekNames = getResources().getStringArray(R.array.sign_week_arrays);
		}

		// The selectable range runs from the calendar for 0 days ahead to the one for
		// noticeExpireDateSpace days ahead.
		Calendar minDateTime = CalendarUtils.getCalendarAfterDays(0);
		Calendar maxDateTime = CalendarUtils.getCalendarAfterDays(noticeExpireDateSpace);
		// expireTime is 0 only when no extras came in; in that case the wheel starts from
		// CalendarUtils.getDayStart(0).
		Calendar selectedDateTime = this.expireTime == 0 ? CalendarUtils.getDayStart(0)
				: DateUtils.toCalendar(this.expireTime);

		// Recomputed on every opening, so the today label follows the date at that moment.
		todayStartMillis = minDateTime.getTimeInMillis();
		todayEndMillis = CalendarUtils.getDayEnd(0).getTimeInMillis();

		CalendarWheelDialog wheelDialog = new CalendarWheelDialog(this, minDateTime, maxDateTime, selectedDateTime,
				new int[] { Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE }, new int[] { 2, 1, 1 },
				new CalendarWheelDialog.DateTimeFormatter() {

					@Override
					public String format(int i, Calendar value, boolean scrolling, int field) {
						String str = null;
						long millis = value.getTimeInMillis();
						switch (field) {
						case Calendar.DATE:
							// Half-open range: a DATE value from todayStartMillis up to, but not
							// including, todayEndMillis is shown as today.
							if (millis >= todayStartMillis && millis < todayEndMillis) {
								str = getString(R.string.today);
							} else {
								// The pattern string is fetched once and cached. The label joins
								// the formatted day and month with the weekday. DAY_OF_WEEK runs
								// from 1 for Sunday to 7 for Saturday, so Wednesday (4) reads
								// weekNames[3].
								if (dateFormat == null) {
									dateFormat = getString(R.string.date_format_day_month);
								}
								//将拿到日，周转换为字符串
								str = DateUtils.format(value.getTimeInMillis(), dateFormat, DateUtils.getTimeZone())
										+ "  " + weekNames[value.get(Calendar.DAY_OF_WEEK) - 1];
							}
							break;
						case Calendar.HOUR_OF_DAY:
						case Calendar.MINUTE:
							// Hour and minute wheels show i as plain digits with no padding, for
							// example 9 rather than 09.
							str = String.valueOf(i);
							break;
						default:
							break;
						}
						return str;
					}
				}, true);

		wheelDialog.setTitle(R.string.notice_expire_dialog_label);
		wheelDialog.setOnConfirmListener(new WheelDialog.OnWheelConfirmListener() {

			@Override
			public boolean onConfirm(Context context, WheelDialog dialog, int... paras) {
				CalendarWheelDialog wheelDialog = (CalendarWheelDialog) dialog;
				Calendar cd = wheelDialog.getCalendar();
				// Seconds and milliseconds are zeroed, so the stored expiry falls exactly on the
				// chosen minute.
				DateUtils.clearFields(cd, new int[] { Calendar.SECOND, Calendar.MILLISECOND });

				long dateTime = cd.getTimeInMillis();

				boolean ret = true;
				// 比当前时间还小
				if (dateTime < ServerClock.getServerTime()) {// 提示结束时间不合法
					showCenterToastRes(R.string.notice_new_tip_end_date_too_early);
					ret = false;
				} else {
					// Field, form text and tag are updated together, so submitVote and the result
					// intent see the same value.
					expireTime = dateTime;
					expireForm.setValue(DateUtils.formatDateTime(dateTime));
					expireForm.setTag(dateTime);
				}
				return ret;
			}
		});
		wheelDialog.show();
	}

	/**
	 * 提交投票
	 */
	private boolean submitVote() {

		// Checks run in order and stop at the first failure: title, type tag, expiry tag, blank
		// rows, then minimum row count. Each failure returns false without sending anything.
		if (TextUtils.isEmpty(titleForm.getValueTrim())) {
			showErrorMessage(getString(R.string.notify_vote_empty_title));
		} else if (typeForm.getTag() == null) {
			showErrorMessage(getString(R.string.notice_add_vote_item_dialog_choose_type));
		} else if (expireForm.getTag() == null) {
			showErrorMessage(getString(R.string.notice_expire_tip_empty));
		} else {
			//检查投票内容
			for (int i = 0; i < itemContainer.getChildCount(); i++) {
				View itemView = itemContainer.getChildAt(i);
				TextView descTxt = (TextView) itemView
						.findViewById(R.id.editTxt_vote_item_description);
				if (TextUtils.isEmpty(descTxt.getText().toString().trim())) {// 投票内容为空
					showErrorMessage(getString(R.string.notice_add_vote_item_dialog_empty_content));
					return false;
				}
			}
			//检查投票项是否超限
			if (itemContainer.getChildCount() < minItemCount) {
				showErrorMessage(getString(R.string.notice_add_vote_item_dialog_min_count, minItemCount));
				return false;
			}
			//投票信息填充
			if (submitState != SubmitState.SUBMITING) {
				submitState = SubmitState.SUBMITING;
				Vote newVote = new Vote();
				VoteType type = (VoteType) typeForm.getTag();
				VoteItem newItem;
				List<VoteItem> itemList = new ArrayList<VoteItem>();
				for (int i = 0; i < itemContainer.getChildCount(); i++) {
					View itemView = itemContainer.getChildAt(i);
					EditText voteDesc = (EditText) itemView
							.findViewById(R.id.editTxt_vote_item_description);
					newItem = new VoteItem();
					// Rows become items in on-screen order, with subId equal to their position.
					// For example, three rows give subIds 0, 1 and 2, and the abstain item
					// appended next gets 3.
					newItem.subId = i;
					// Row text is stored untrimmed, unlike the subject.
					newItem.itemDesc = voteDesc.getText().toString();
					itemList.add(newItem);
				}
				
				// 添加弃权选项
				newItem = new VoteItem();
				newItem.subId = itemList.size();  //subId values is  equal itemList 's content size
				newItem.itemDesc = getString(R.string.walve_vote);
				itemList.add(newItem);
				
				newVote.subject = String.valueOf(titleForm.getValueTrim());
				newVote.type = type;
				newVote.items = itemList;
				
				showLoading(R.string.notice_add_vote_loading_tip);
				voteManager.saveVote(newVote, new ResultCallback() {
					
					@Override
					public <T> void onResult(ResultCallback.CallbackResult<T> result) {
						if (result.isError) {
							// With no network, handler dismisses the loading dialog and a toast is
							// shown. Other errors go to VoteHandler along with the error code.
							if (!NetChangeReciver.isNetworkAvailable()) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										dismissLoadingDialog();
									}
								});
								showToastRes(R.string.network_is_not_currently_available);
							} else {
								Message msg = Message.obtain();
								msg.what = Constants.VOTE_ERROR;
								Bundle bundle = new Bundle();
								bundle.putInt("errorDetail", result.errorCode);
								msg.setData(bundle);
								handler.sendMessage(msg);
							}
						} else {
							// On success, data is unboxed as the new vote's id and passed on in
							// the SAVE_VOTE bundle.
							long saveVoteId = (Long) result.data;
							Message msg = Message.obtain();
							msg.what = Constants.SAVE_VOTE;//成功保存投票
							Bundle bundle = new Bundle();
							bundle.putLong("voteId", saveVoteId);
							msg.setData(bundle);
							handler.sendMessage(msg);
						}
						// Reset on every outcome, so the user can submit again after an error.
						submitState = SubmitState.FINISH;
					}
				});

				return true;
			}
		}
		// Reached when validation fails or while a save is still pending.
		return false;
	}

	/**
	 * Runs on the UI thread. It is the only place where loaded or saved results touch views or set
	 * the activity result.
	 */
	private class VoteHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			switch (msg.what) {
			case Constants.LOAD_VOTE:
				// Fills the form from the vote field that loadVote or fetchVote assigned.
				setVoteType(vote.type);
				titleForm.setValue(String.valueOf(vote.subject));
				titleForm.setSelection(titleForm.getValue().length());
				// The outer loop walks subIds 0 to size-2, and the inner scan adds every item
				// matching each one, so rows appear in subId order whatever the list order. When
				// subIds run 0 to size-1, the highest one gets no row; in lists submitVote builds,
				// that is the abstain entry. For example, subIds 0..3 give three rows.
				for (int i = 0; i < vote.items.size() - 1; i++) {
					for (VoteItem item : vote.items) {
						if (item.subId == i) {
							addItemView(item.itemDesc);
						}
					}
				}
				break;
			case Constants.SAVE_VOTE:
				// Returns the new vote id and the expiry from expireForm's tag to the caller, then
				// closes the screen.
				dismissLoadingDialog();
				if (bundle != null) {
					//成功保存投票
					long saveVoteId = bundle.getLong("voteId");
					Intent intent = new Intent();
					intent.putExtra("voteId", saveVoteId);
					intent.putExtra("expire", (Long)expireForm.getTag());
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
				break;
			// Logs the code and lets ErrorHandler show the matching message; the screen stays
			// open.
			case Constants.VOTE_ERROR:
				dismissLoadingDialog();
				if (bundle != null) {
					int errorDetail = bundle.getInt("errorDetail");
					Log.i("errorDetail", String.valueOf(errorDetail));
					ErrorHandler errorHandler = new ErrorHandler();
					errorHandler.showError(NotifyAddVoteActivity.this,
							errorDetail);
				}
				break;
			case Constants.NO_VOTE_ITEM:
				dismissLoadingDialog();
				Intent intent = new Intent();
				intent.putExtra("expire", (Long) expireForm.getTag());
				setResult(Activity.RESULT_OK, intent);
				break;
			case Constants.VOTE_SUBMIT_DELETE:
				// Tells the caller isDelete=true and closes; no server request is made on this
				// path.
				Intent submitVoteIntent = new Intent();
				submitVoteIntent.putExtra("isDelete", true);
				setResult(Activity.RESULT_OK, submitVoteIntent);
				finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 点击删除调的方法,根据是或否从绑定投票而来,执行不同的操作
	 */
	private void onDeleteClick() {
		// No dialog is shown while the activity is finishing.
		if (isFinishing()) {
			return;
		}
		if (isBindVote) {
			// Bound votes need confirmation before everything is deleted. The yes button acts only
			// when no request is pending, and it dismisses the dialog only in that case.
			final MoaAlertDialog deleteAllVoteAlertDialog = new MoaAlertDialog(this);
			deleteAllVoteAlertDialog.setPositiveText(getString(R.string.yes));
			deleteAllVoteAlertDialog.setNegativeText(getString(R.string.no));
			deleteAllVoteAlertDialog.setMessage(getString(R.string.notice_add_vote_delete_all_dialog_content));
			deleteAllVoteAlertDialog.setPositiveListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (submitState != SubmitState.SUBMITING) {
						submitState = SubmitState.SUBMITING;
						Message msg = Message.obtain();
						msg.what = Constants.VOTE_SUBMIT_DELETE;
						handler.sendMessage(msg);
						deleteAllVoteAlertDialog.dismiss();
					}
				}
			});
			deleteAllVoteAlertDialog.show();
		} else {
			// Unbound votes are removed at once, without asking.
			submitState = SubmitState.SUBMITING;
			Message msg = Message.obtain();
			msg.what = Constants.VOTE_SUBMIT_DELETE;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 错误提示信息
	 */
	private void showErrorMessage(String msg) {
		// Toasts are skipped once the activity is finishing.
		if (!isFinishing()) {
			showCenterToast(msg);
		}
	}

	/**
	 * 增加条目
	 */
	private void addItemView(String content) {
		// Inflated with no parent; addView then attaches it below the existing rows.
		final View itemView = getLayoutInflater().inflate(
				R.layout.item_vote_edit, null);
		// The container is made visible when its first row arrives.
		if (itemContainer.getChildCount() == 0) {
			itemContainer.setVisibility(View.VISIBLE);
		}
		final ImageView deleteIcon = (ImageView) itemView
				.findViewById(R.id.imgvi_delete_item);
		TextView itemIndex = (TextView) itemView
				.findViewById(R.id.txt_item_index);
		final EditText itemEdit = (EditText) itemView
				.findViewById(R.id.editTxt_vote_item_description);
		// Tags run 1, 2, 3 and so on, and are not reused after a deletion.
		itemView.setTag(nextItemTag());
		itemEdit.setText(content);
		itemContainer.addView(itemView);
		deleteIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deleting removes only this row and reapplies the mode state; the other rows keep
				// their text and tags.
				itemContainer.removeView(itemView);
				refreshItemViews();
			}
		});

		itemEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

			}
		});
		// Rows added to a bound vote are locked: the index is shown, there is no delete icon, and
		// typing is disabled.
		setDeleteIconVisible(deleteIcon, itemIndex, !isBindVote);
		setItemEditable(itemEdit, isBindVote ? false : true);
		currentEditText = itemEdit;

	}

	/**
	 * 设置投票类型
	 */
	private void setVoteType(VoteType type) {
		String name;
		// An unrecognised type shows the single-choice name, but the tag still keeps the given
		// type.
		switch (type) {
		case SINGLE:
			name = typeNames[0];
			break;
		case MULTIPLE:
			name = typeNames[1];
			break;
		default:
			name = typeNames[0];
			break;
		}

		typeForm.setTag(type);
		typeForm.setValue(name);
	}

	/**
	 * 投票类型
	 */
	private VoteType typeFromIndex(int index) {
		VoteType type;
		// Any index other than 1 yields SINGLE.
		switch (index) {
		case 0:
			type = VoteType.SINGLE;
			break;
		case 1:
			type = VoteType.MULTIPLE;
			break;
		default:
			type = VoteType.SINGLE;
			break;
		}
		return type;
	}

	/**
	 * id+ 1
	 */
	private int nextItemTag() {
		// Pre-increment, so the first tag is 1.
		return ++itemTagCounter;
	}

	/**
	 * 默认过期时间是投票日期+3天
	 */
	private long defaultExpireTime() {
		return CalendarUtils.getDayEnd(3).getTimeInMillis();
	}

	/**
	 * Public values for the editState extra that readIntentExtras reads.
	 */
	public static class EditState {
		/** 修改 **/
		public static final int EDIT = 514;
		/** 创建 **/
		public static final int CREATE = 513;
	}

	/**
	 * Values taken by submitState.
	 */
	private static class SubmitState {
		private static final int SUBMITING = 1026;
		private static final int FINISH = 1025;
	}

	/**
	 * handler消息类型
	 */
	private static class Constants {
		/**
		 * what codes for VoteHandler messages; each value is distinct, so the switch picks exactly
		 * one case.
		 */
		private static final int SAVE_VOTE = 769;
		private static final int LOAD_VOTE = 770;
		private static final int NO_VOTE_ITEM = 771;
		private static final int VOTE_SUBMIT_DELETE = 772;
		private static final int VOTE_ERROR = 773;
	}

	/**
	 * Defers entirely to the superclass.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
