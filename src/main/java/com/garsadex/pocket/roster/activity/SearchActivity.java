/*
 * Shows a contact search screen over a transparent window. Typed text, with '+' and '-' removed,
 * goes to PersonSearchAdapter's filter, and the adapter's callbacks switch a list footer between a
 * loading state and a no-result message. onItemClick sends a tapped result one of four ways: into
 * a chooser session when launched with chooser params, into a confirm-and-transfer flow through
 * ContactNetService in manager-change mode, back as an activity result in workflow mode, or
 * otherwise to a person detail page. A broadcast receiver adds or removes a no-network list
 * header, and it is registered only between onResume and onPause. Stopping a scroll with the
 * footer in view asks the adapter to load more.
 */
package com.garsadex.pocket.roster.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.bitmapfun.ImageLoader;
import com.garsadex.pocket.bitmapfun.ImageLoaderBuilder;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.connect.ConnectStatusRecorder;
import com.garsadex.pocket.connect.ConnectStatus;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.mine.activity.SucessAction;
import com.garsadex.pocket.roster.activity.chooser.ChooserCallback;
import com.garsadex.pocket.roster.activity.chooser.ChooserCheckHelper;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.OnChooseCompleteListener;
import com.garsadex.pocket.roster.activity.chooser.fragments.ChooserHelper;
import com.garsadex.pocket.roster.activity.chooser.option.ChoiceMode;
import com.garsadex.pocket.roster.net.ContactNetService;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.pojo.WorkStatus;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.KeyboardUtils;

import java.util.List;

/**
 * The activity is its own scroll listener for load-more and its own item click listener. The
 * no-network header and the footer both shift list positions, so click and scroll code adjusts by
 * getHeaderViewsCount().
 */
public class SearchActivity extends BaseFragmentActivity implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {
	/**
	 * The cancel button shares this listener. It goes through the overridden finish(), which may
	 * also apply the exit animation.
	 */
	public View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private EditText searchInput;

	private ListView listView;

	private PersonSearchAdapter personAdapter;

	private View footerView = null;

	private TextView footerText;

	private ProgressBar footerProgress;

	/** 是否为移交管理员权限 */
	private boolean managerChange = false;

	/**
	 * Holds the "wf" string extra. Only the exact value "wf" turns on workflow picking in onCreate
	 * and onItemClick.
	 */
	private String workFlowType;

	/**
	 * Read from "choosed_contact" and handed to the adapter. It is replaced by the tapped contact
	 * whenever there are no chooser params.
	 */
	private Contact selectedContact;

	/**
	 * Null when the screen is opened without chooser params. That null check picks the branch in
	 * onItemClick, decides how the chooser is set up, and decides whether finish() animates.
	 */
	private ChooserParamHolder chooserParams;

	/** 选人控件 */
	private ChooserCallback chooser;

	/**
	 * Built in initImageCache before initChooser and the adapter use it. It is paused in onPause
	 * and resumed in onResume.
	 */
	private ImageLoader imageLoader;

	/**
	 * Set from "change_admin". It makes the adapter leave out the current user, and it makes
	 * onItemClick ignore taps on the current user's own row.
	 */
	private boolean changeAdmin = false;

	/**
	 * Inflated the first time it is shown, then reused. noNetHeaderShown stops it from being added
	 * twice.
	 */
	private View noNetHeader = null;

	private boolean noNetHeaderShown = false;

	/** 连接监视器 */
	private ConnectStatusRecorder connectionMonitor = new ConnectStatusRecorder();

	/** 监听手机网络变化的广播接收器 */
	private ConnectivityReceiver connectivityReceiver;

	private Button cancelButton;
	private ImageView clearButton;

	/**
	 * Only onTextChanged does anything. Empty text hides the list and the clear button. Otherwise
	 * '+' and '-' are stripped before filtering: "+86-1" filters on "861", while input made only
	 * of those signs, such as "+-", leaves an empty key and hides the list again.
	 */
	private TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (s.length() > 0) {
				listView.setVisibility(View.VISIBLE);
			} else if (s.length() <= 0) {
				listView.setVisibility(View.INVISIBLE);
				clearButton.setVisibility(View.INVISIBLE);
			}
			if (s.length() > 0) {
				String key = "";
				if (s.toString().contains("+") || s.toString().contains("-")) {
					key = s.toString().replaceAll("[+]", "").replaceAll("[-]", "");
				} else {
					key = s.toString();
				}

				if (!TextUtils.isEmpty(key)) {
					personAdapter.getFilter().filter(key);
					clearButton.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.INVISIBLE);
					clearButton.setVisibility(View.INVISIBLE);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/** 移交进度框 **/
	protected ProgressDialog transferProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getWindow() != null) {
			// The colour string starts with alpha 00, so the window background is fully
			// transparent.
			getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00ededed")));
		}
		transparentWindow = true;
		setContentView(R.layout.activity_search);

		// Order matters here. The image loader and intent extras must exist before initChooser and
		// the adapter read imageLoader and chooserParams.
		initImageCache();
		readIntentExtras();
		initChooser();

		TitleBar customerBar = TitleBar.bindDefaultTitle(this);
		customerBar.setTitleBackgroundColor(getResources().getColor(R.color.searchbar_background));
		searchInput = (EditText) findViewById(R.id.edit_search_input);
		cancelButton = (Button) findViewById(R.id.btn_search_cancel);
		searchInput.setHint(R.string.contact_search_alert);
		searchInput.addTextChangedListener(searchTextWatcher);

		cancelButton.setOnClickListener(backClickListener);

		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnScrollListener(this);
		listView.setDivider(null);
		/**
		 * 隐藏键盘
		 */
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				KeyboardUtils.hideKeyboard(SearchActivity.this);
				return false;
			}
		});

		// Each callback makes its change through runOnUiThread. Both callbacks use the footer
		// fields, which initFooter sets just below.
		personAdapter = new PersonSearchAdapter(this, chooserParams, new PersonSearchAdapter.OnDataCallBackListener() {

			@Override
			public void onDataCallback() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// With no results the footer stays visible and the spinner is replaced by
						// a no-result message. Any result hides the whole footer.
						if (personAdapter.getCount() <= 0) {
							footerProgress.setVisibility(View.GONE);
							footerText.setText(R.string.no_result);
						} else {
							footerView.setVisibility(View.GONE);
						}

					}
				});
			}

			@Override
			public void onKeywordChanged() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							footerView.setVisibility(View.VISIBLE);
							footerProgress.setVisibility(View.VISIBLE);
							footerText.setText(R.string.retrievefromserver);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
		personAdapter.setSelectedContact(selectedContact);
		personAdapter.setExcludeSelf(changeAdmin);
		personAdapter.setImageLoader(imageLoader);
		// Auto load more is on only in manager-change mode.
		personAdapter.setAutoLoadMore(managerChange);
		initFooter();
		listView.setOnItemClickListener(this);

		searchInput.requestFocus();
		// Posted with a delay so showSoftInput runs after onCreate has returned.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) SearchActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
			}

		}, 300);
		// Runs before the adapter is attached below, so the header can be added first when the
		// socket is not connected.
		updateNoNetHeader();
		if ("wf".equals(workFlowType)) {
			personAdapter.setChooseMode(true);
		}

		listView.setAdapter(personAdapter);

		// Tapping the area around the search UI closes the screen.
		LinearLayout root_view = ((LinearLayout) findViewById(R.id.root_view));
		root_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		initClearButton();

		AndroidUtils.applyEnterAnimation(this);
	}

	private void initClearButton() {
		clearButton = (ImageView) findViewById(R.id.img_clear);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The watcher receives the empty text, which hides the list and this button.
				searchInput.setText("");
			}
		});
	}

	/**
	 * Any status other than CONNECT_SUCCESS shows the header, including in-between states.
	 */
	public void updateNoNetHeader() {
		// 连接未成功时显示无网络提示
		if (connectionMonitor.getStatus() == ConnectStatus.CONNECT_SUCCESS) {
			hideNoNetHeader();

		} else {
			showNoNetHeader();
		}
	}

	/**
	 * Does nothing while the header is already shown. On the older API branch the adapter is
	 * detached before addHeaderView and attached again afterwards, because older ListView versions
	 * refuse a header once an adapter is set. An IllegalStateException there is swallowed.
	 */
	public void showNoNetHeader() {
		if (!noNetHeaderShown) {
			if (noNetHeader == null) {
				noNetHeader = LayoutInflater.from(this).inflate(R.layout.item_layout_nonet_header, listView, false);
			}
			// Removes any earlier attachment of the same view before it is added again.
			if (listView.getHeaderViewsCount() > 0) {
				listView.removeHeaderView(noNetHeader);
			}

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				listView.addHeaderView(noNetHeader);
			} else {
				listView.setAdapter(null);
				try {
					listView.addHeaderView(noNetHeader);

				} catch (IllegalStateException e) {

				}
				listView.setAdapter(personAdapter);
			}

			noNetHeaderShown = true;
		}
	}

	/**
	 * Does nothing before the header is first inflated. Removing a header that is not attached is
	 * harmless, and the flag is still reset.
	 */
	public void hideNoNetHeader() {
		if (noNetHeader != null) {
			listView.removeHeaderView(noNetHeader);
			noNetHeaderShown = false;
		}
	}

	@Override
	public void finish() {
		super.finish();
		// The exit animation plays when there are no chooser params or when the params allow
		// subgroups. Chooser flows that disallow subgroups close without it.
		if ((chooserParams != null && chooserParams.isAllowSubgroup()) || chooserParams == null) {
			AndroidUtils.applyExitAnimation(SearchActivity.this);
		}
	}

	/**
	 * Paired with unregisterNetworkReceiver in onPause, so the header updates only while the
	 * screen is in the foreground.
	 */
	public void registerNetworkReceiver() {
		// 初始化网络接收器
		connectivityReceiver = new ConnectivityReceiver();
		IntentFilter connectFilter = new IntentFilter();
		connectFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		connectFilter.addAction(BroadcastActions.ACTION_SOCKET_CONNECT_STATUS);
		registerReceiver(connectivityReceiver, connectFilter);
	}

	public void unregisterNetworkReceiver() {
		// Failures, such as unregistering a receiver that is not registered, are printed and
		// ignored.
		try {
			if (connectivityReceiver != null)
				unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 广播接收器, 并根据手机网络状态,管理提醒条
	 */
	private class ConnectivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Device connectivity changes show or hide the header straight from the active
			// network. Socket status broadcasts defer to connectionMonitor instead.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

				if (activeNetwork != null && activeNetwork.isConnected()) {

					if (activeNetwork.isConnected()) {
						hideNoNetHeader();
					}
				} else {
					showNoNetHeader();
				}
			} else if (BroadcastActions.ACTION_SOCKET_CONNECT_STATUS.equals(intent.getAction())) {
				updateNoNetHeader();
			}
		}
	}

	/**
	 * 初始化选人控件
	 */
	public void initChooser() {
		// Needs imageLoader and chooserParams, so onCreate calls it after initImageCache and
		// readIntentExtras.
		chooser = new ChooserCallback(this);

		chooser.setImageLoader(imageLoader);
		if (chooserParams != null) {
			chooser.setAllowEmpty(chooserParams.isAllowEmpty());
		}

		if (chooserParams != null) {
			chooser.setEnableSearch(true);
			// This call overrides the one above: search is enabled only when the params do not
			// include the current user.
			chooser.setEnableSearch(chooserParams.isIncludeSelf() ? false : true);
			chooser.setCompleteCallback(new ChooserCallback.ChooserCompleteCallback() {
				@Override
				public void onComplete(Object param) {
					// Redraws the result list each time the chooser reports completion.
					personAdapter.notifyDataSetChanged();
				}
			});

			// 将原选择的群组添加
			List<Group> checkedGroups = chooserParams.getCheckedGroups();
			for (Group group : checkedGroups) {
				chooser.addGroup(group, false);
			}

			// 将原选择的人添加
			List<Contact> checkedContacts = chooserParams.getChooseSession().getSelectedContacts();
			for (int i = 0; i < checkedContacts.size(); i++) {
				Contact contact = checkedContacts.get(i);
				chooser.addContact(contact, false);
			}

			chooser.setCompleteListener(new OnChooseCompleteListener(SearchActivity.this, chooserParams, chooser, false));

		} else {
			chooser.setEnableSearch(false);
		}
	}

	private void initImageCache() {
		ImageLoaderBuilder builder = new ImageLoaderBuilder(this);
		imageLoader = builder.build();
	}

	@Override
	protected void onResume() {
		super.onResume();
		imageLoader.setPauseWork(false);
		// 初始化网络接收器
		registerNetworkReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		imageLoader.setPauseWork(true);
		unregisterNetworkReceiver();
	}

	public void readIntentExtras() {
		Intent intent = getIntent();
		this.chooserParams = (ChooserParamHolder) intent.getParcelableExtra("choose_param");
		// Counts only when the int extra equals 1. A missing extra gives -1 and therefore false.
		this.managerChange = intent.getIntExtra("manager_change", -1) == 1;
		this.workFlowType = intent.getStringExtra("wf");
		this.selectedContact = (Contact) intent.getParcelableExtra("choosed_contact");
		this.changeAdmin = intent.getBooleanExtra("change_admin", false);
	}

	/**
	 * The footer starts hidden, and the adapter's keyword callback makes it visible. Reusing the
	 * same view and removing it first keeps it from being added twice.
	 */
	public void initFooter() {
		if (footerView == null) {
			LayoutInflater inflater = LayoutInflater.from(this);
			footerView = inflater.inflate(R.layout.view_footer, null);
		}
		if (listView.getFooterViewsCount() > 0) {
			listView.removeFooterView(footerView);
		}

		footerText = (TextView) footerView.findViewById(R.id.txt_footer);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.probar_footer);
		footerView.setVisibility(View.GONE);
		listView.addFooterView(footerView);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The parent's adapter wraps the headers and footer, so position is used here without
		// adjustment. In change-admin mode a tap on the current user is ignored. A failed lookup
		// or cast is printed, and the tap then carries on.
		if (changeAdmin) {
			try {
				Adapter adapter = parent.getAdapter();
				Contact c = (Contact) adapter.getItem(position);
				long serverId = MoaApplication.getInstance().getCurrentUserId();
				if (c != null && c.serverId == serverId) {
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Positions are shifted by the headers. With the no-network header and 3 results, valid
		// taps are 1 to 3 and map to adapter items 0 to 2. Taps on the header or footer fall
		// outside this range and are ignored.
		if (position < personAdapter.getCount() + listView.getHeaderViewsCount() && position >= listView.getHeaderViewsCount()) {
			final Contact item = (Contact) personAdapter.getItem(position - listView.getHeaderViewsCount());

			// 如果是从选择人来,那么处理选择人的回调
			if (chooserParams != null) {
				// Contacts in WorkStatus.INIT and fixed items cannot be picked from here.
				if (item.getWorkStatus() != WorkStatus.INIT && !ChooserCheckHelper.isFixedItem(chooserParams, item)) {
					// 自定义选择模式且已选全公司时,清空已选群组
					if (chooserParams.getChooseMode() == ChooserType.TYPE_CHOOSE_CUSTOMIZE && ChooserHelper.hasAllMemberGroup()) {
						MoaApplication.getInstance().getChosenGroups().clear();
					}

					// A max count of -1 means no cap. Otherwise, adding a new contact once
					// the session already holds that many shows a limit toast, and the message
					// depends on the extension tag.
					if (chooserParams.getMaxCount() != -1) {
						int count = chooserParams.getMaxCount();

						// The cap blocks only contacts not already in the session. For example,
						// with a max of 3 and 3 selected, a new contact shows the toast, while an
						// already chosen one goes on to the add branch.
						if (chooserParams.getChooseSession().getSelectedContacts().size() >= count
								&& !chooserParams.getChooseSession().contains(item)) {
							if (chooserParams.getExtensionTag() == 0) {
								showToast(getString(R.string.team_numer_alert, 500));
							} else {
								showToastRes(R.string.groupchat_numer_alert);
							}

						} else {
							chooserParams.getChooseSession().addContact(item);

							// Single choice returns to the caller at once. Multi choice keeps the
							// screen open, adds the contact to the chooser and redraws.
							if (chooserParams.getChooseSession().getChoiceMode() == ChoiceMode.SINGLE_CHOICE) {
								sendChooseResult(true);
							} else {
								chooser.addContact(item, true);
								personAdapter.notifyDataSetChanged();
							}

						}
					} else {
						chooserParams.getChooseSession().addContact(item);

						if (chooserParams.getChooseSession().getChoiceMode() == ChoiceMode.SINGLE_CHOICE) {
							sendChooseResult(true);
						} else {
							chooser.addContact(item, true);
							personAdapter.notifyDataSetChanged();
						}

					}
				}
			} else {
				// Without chooser params the tap is remembered, then handled in this order:
				// manager change, then workflow, then person detail.
				this.selectedContact = item;

				if (managerChange) {
					// Choosing yourself as the target is only logged.
					if (item.serverId != MoaApplication.getInstance().getCurrentUserId()) {
						showMoveConfirm(item);
					} else {
						AppLogger.info("SearchActivity", "the same server id。");
					}

				} else if ("wf".equals(workFlowType)) {
					// Returns the contact as the activity result unless it is in INIT status or
					// already in the app-wide contact selection.
					if (item.getWorkStatus() != WorkStatus.INIT && !MoaApplication.getInstance().getContactSelection().getSelectedContacts().contains(item)) {

						personAdapter.setSelectedContact(item);
						personAdapter.notifyDataSetChanged();
						Intent intent = new Intent();
						intent.putExtra("contact", item);
						setResult(RESULT_OK, intent);
						finish();
					}
				} else {
					// Passes 0 as the person id when the item is null.
					long personId = 0;
					if (item != null)
						personId = item.serverId;
					IntentLauncher.startPersonDetail(this, personId);
				}
			}
		}
	}

	/**
	 * 回到发起选人的页面并带回选择结果
	 */
	public void sendChooseResult(boolean isSingle) {
		// Relaunches the activity named in chooserParams with SINGLE_TOP and CLEAR_TOP. An
		// existing instance is brought to the front with the activities above it cleared, and it
		// gets these extras in onNewIntent, as SetHandOverManActivity reads them.
		// "has_choose_type" is 1 for single choice and -1 otherwise.
		Intent intent = new Intent();
		if (isSingle) {
			intent.putExtra("has_choose_type", 1);
		} else {
			intent.putExtra("has_choose_type", -1);
		}
		intent.putExtra("extension_tag", chooserParams.getExtensionTag());
		intent.putExtra("request_code", chooserParams.requestCode);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ComponentName com = new ComponentName(chooserParams.getActivityPackageName(), chooserParams.getActivityClassName());
		intent.setComponent(com);
		startActivity(intent);
	}

	@Override
	public void showToastRes(int res) {
		Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Acts only once scrolling stops. The last visible position equals count plus headers
		// exactly when the footer row is in view. For example, with one header and 20 results,
		// position 21 is the footer and triggers loadMore.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// 滚动结束
			// 计算当前的标志,如果等于数量,那么,触发加载更多
			if (listView.getLastVisiblePosition() == personAdapter.getCount() + listView.getHeaderViewsCount()) {
				personAdapter.loadMore();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * 显示移交进度框
	 */
	private void showTransferProgressDialog() {
		// A new dialog is created only when none is showing, so repeated calls keep a single
		// visible dialog.
		if (transferProgressDialog == null || !transferProgressDialog.isShowing()) {
			transferProgressDialog = new ProgressDialog(this);
			transferProgressDialog.setMessage(getString(R.string.move_now));
			transferProgressDialog.show();
		}
	}

	/**
	 * 隐藏移交进度框
	 */
	private void dismissTransferProgressDialog() {
		if (isFinishing()) {
			return;
		}
		if (transferProgressDialog != null && transferProgressDialog.isShowing()) {
			transferProgressDialog.dismiss();
		}
	}

	/**
	 * 弹出移交提示 dialog
	 */
	private void showMoveConfirm(final Contact c) {
		// Both buttons close the dialog first, and only the positive button starts the transfer.
		if (c != null) {
			final MoaAlertDialog dialog = new MoaAlertDialog(SearchActivity.this);
			dialog.setMessage(getString(R.string.move_right_to, c.name));
			dialog.setTitle("");
			dialog.setNegativeText(getString(R.string.cancel));
			dialog.setNegativeListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setPositiveText(getString(R.string.ok));
			dialog.setPositiveListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					moveContact(c);
				}
			});
			dialog.show();
		}
	}

	/**
	 * 移交信息
	 */
	private void moveContact(final Contact c) {
		if (c != null) {
			showTransferProgressDialog();
			// The result is handled on the UI thread. An error becomes a toast built by
			// ErrorHandler from its code and message. Success opens SucessAction with the
			// contact's name, and this screen stays open.
			ContactNetService.transfer(c.serverId, new ResultCallback() {
				@Override
				public <T> void onResult(final ResultCallback.CallbackResult<T> result) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissTransferProgressDialog();
							if (result.isError) {
								ErrorHandler handler = new ErrorHandler();
								Toast.makeText(SearchActivity.this, handler.withError(SearchActivity.this, result.errorCode, result.message),
										Toast.LENGTH_SHORT).show();
							} else {
								Intent move = new Intent(SearchActivity.this, SucessAction.class);
								move.putExtra("name", c.name);
								startActivity(move);
							}
						}
					});
				}
			});
		}
	}
}
