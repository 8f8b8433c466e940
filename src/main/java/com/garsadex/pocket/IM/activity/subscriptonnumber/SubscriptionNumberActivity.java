/*
 * Shows the subscription-number list by hosting one SubscriptionNumberListFragment and running its
 * data loads through the support LoaderManager. When the fragment starts it calls
 * restartMessageLoader: loader 1 fills the list, then onLoadFinished destroys it and starts loader
 * 2, whose result replaces the list again. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, updates single rows or restarts loads when IM events arrive. Row taps
 * in the fragment come back through restartUpdateLoader, which hands the tapped item to loader 3
 * inside a Bundle.
 */
package com.garsadex.pocket.IM.activity.subscriptonnumber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ImageButton;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.activity.message.MessageTaskLoader;
import com.garsadex.pocket.IM.activity.message.MessageUpdateTaskLoader;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.constants.BroadcastActions;
import com.garsadex.pocket.subscribe.SubscribeMainActivity;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.FragmentUtils;

import java.util.List;

/**
 * 订阅号主页面
 */
public class SubscriptionNumberActivity extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Object>,
		View.OnClickListener {

	/** 广播 */
	private BroadcastReceiver receiver;
	/** fragment列表 */
	private SubscriptionNumberListFragment listFragment;
	/** loader中的数据key */
	private String dataKey = "data";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
		// 初始化titlebar
		TitleBar.createTitleWithListener(this, R.string.subscription_number, this, ImageButton.class,
				R.drawable.new_back_btn, TitleBar.separatorMarker, ImageButton.class, R.drawable.title_add);

		// 展示订阅号列表
		FragmentManager fm = this.getSupportFragmentManager();
		// After recreation the FragmentManager restores the fragment into R.id.fl_fragment, so a
		// new one is added only when none is found; adding it every time would stack two lists in
		// the same container.
		listFragment = (SubscriptionNumberListFragment) fm.findFragmentById(R.id.fl_fragment);
		if (listFragment == null) {
			listFragment = new SubscriptionNumberListFragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.fl_fragment, listFragment);
			FragmentUtils.commit(ft);
		}
		// 注册广播
		registerReceivers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// 注销广播
		unregisterReceivers();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// 注册广播
	private void registerReceivers() {
		// The receiver is created once and kept in the field, so registerReceivers and
		// unregisterReceivers act on the same object.
		if (receiver == null) {
			receiver = new SubscriptionNumberReceiver();
		}

		// All three actions share one filter; SubscriptionNumberReceiver.onReceive tells them
		// apart by the action string.
		IntentFilter iFilter = new IntentFilter(BroadcastActions.IM_UPDATE);
		iFilter.addAction(BroadcastActions.ALERT_HANDLE_IM_END);
		iFilter.addAction(BroadcastActions.IM_SUBSCRIBE_UPDATE);
		this.registerReceiver(receiver, iFilter);
	}

	// 注销广播
	private void unregisterReceivers() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	/** 监听器 */
	@Override
	public void onClick(View wiget) {
		// The left title button closes the screen, and the right one (the add icon set in
		// onCreate) opens the page for subscribing to or unsubscribing from accounts.
		if (wiget.getId() == R.id.view_title_left) {
			finish();
		} else if (wiget.getId() == R.id.view_title_right) {
			// 全部订阅号：订阅或退订
			startActivity(new Intent(this, SubscribeMainActivity.class));
		}
	}

	/**
	 * 启动或重启消息加载loader
	 */
	void restartMessageLoader() {
		// restartLoader drops any loader 1 still running and starts a fresh one, so each call from
		// the fragment's onStart or from the ALERT_HANDLE_IM_END broadcast reloads the list from
		// the start.
		getSupportLoaderManager().restartLoader(1, null, this);
	}

	/**
	 * 启动或重启更新单条信息loader
	 */
	void restartUpdateLoader(Parcelable item) {
		// The item reaches onCreateLoader through this Bundle under dataKey; restarting id 3
		// replaces an update that is still pending.
		Bundle data = new Bundle();
		data.putParcelable(dataKey, item);
		getSupportLoaderManager().restartLoader(3, data, this);
	}

	/**
	 * 启动或重启刷新loader
	 */
	void restartRefreshLoader() {
		getSupportLoaderManager().restartLoader(4, null, this);
	}

	@Override
	public Loader<Object> onCreateLoader(int id, Bundle args) {
		// Id 1 builds a MessageTaskLoader with argument 2, id 2 one with argument 3, id 3 a
		// MessageUpdateTaskLoader for a single item, and id 4 a MessageUpdateTaskLoader with no
		// item; any other id returns null.
		Loader<Object> l = null;
		switch (id) {
		case 1:
			l = new MessageTaskLoader(this, 2);
			break;
		case 2:
			l = new MessageTaskLoader(this, 3);
			break;
		case 3:
			// 更新单条信息
			Parcelable data = null;
			// 检测更新的数据是否存在
			if (args != null) {
				data = args.getParcelable(dataKey);
			}
			// With no args, or no item stored under dataKey, the method returns null and no update
			// loader is created.
			if (data != null) {
				l = new MessageUpdateTaskLoader(this, 1, data);
			}
			break;
		case 4:
			l = new MessageUpdateTaskLoader(this, 2, null);
			break;
		default:
			break;
		}
		return l;
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object data) {
		// Only ids 1 and 2 deliver list data here; results for ids 3 and 4 reach default and
		// change nothing on screen.
		switch (loader.getId()) {
		case 1:
			// 显示订阅数据
			listFragment.setItems((List<ImListVO>) data);
			// Loader 1 is destroyed before loader 2 starts, so each load delivers only once; the
			// second setItems call replaces the first list rather than adding to it.
			getSupportLoaderManager().destroyLoader(1);

			// 启动下一个加载
			getSupportLoaderManager().restartLoader(2, null, this);
			break;
		case 2:
			// 显示订阅数据
			listFragment.setItems((List<ImListVO>) data);
			getSupportLoaderManager().destroyLoader(2);
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {
		switch (loader.getId()) {
		case 1:
			loader.reset();
			break;
		case 2:
			loader.reset();
			break;
		case 3:
			loader.reset();
			break;

		default:
			break;
		}
	}

	/**
	 * Receives the three actions registered in registerReceivers; the work runs on the main
	 * thread, so the fragment and the LoaderManager can be used directly.
	 */
	private class SubscriptionNumberReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (BroadcastActions.IM_UPDATE.equals(action)) {
					// 更新单条消息
					ImListVO imListVo = intent.getParcelableExtra("MAIN");
					if (imListVo != null) {
						// The IM_UPDATE payload is an ImListVO under "MAIN". Only visible
						// subscription-number entries are passed on, so other chat types sent with
						// the same action leave this list untouched.
						if (!imListVo.hidden && imListVo.imType == ImListVO.ImType.SUBSCRIPTION_NUMBER) {
							// 单条消息更新
							listFragment.updateItem(imListVo);
						}
					}
				} else if (BroadcastActions.ALERT_HANDLE_IM_END.equals(action)) {
					// 重新加载列表
					restartMessageLoader();
				} else if (BroadcastActions.IM_SUBSCRIBE_UPDATE.equals(action)) {
					// 刷新列表
					restartRefreshLoader();
				}
			}
		}
	}
}
