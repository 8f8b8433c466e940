/*
 * Lists the "manager" workflow types in one of two lists that share a single adapter and header: a
 * pull-to-refresh list for browsing and a drag-sort list for reordering. The title's right button
 * switches between them. Finishing with a changed order posts the ids in their new order to the
 * server, and the screen stays in sort mode until the server reports success. Loading, syncing,
 * broadcast handling and the legacy cleanup follow WorkflowTypeListActivity, except that types are
 * sorted by sortNo and a pending dragged order blocks reloads and re-sorting.
 */
package com.garsadex.pocket.workflow.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.util.ClickGuard;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.loader.HttpAsyncThread;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.uin.widget.dslv.DragSortListView;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;
import com.garsadex.pocket.workflow.manager.WorkflowTypeDao;
import com.garsadex.pocket.workflow.activity.BaseWorkflowListActivity;
import com.garsadex.pocket.workflow.adapter.WorkflowTypeAdapter;
import com.garsadex.pocket.workflow.adapter.WorkflowTypeDragAdapter;
import com.garsadex.pocket.workflow.common.WorkflowUrls;
import com.garsadex.pocket.workflow.manager.edit.EditWorkflowTypeMainActivity;
import com.garsadex.pocket.workflow.pojo.WorkflowTypeEntity;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * {@link Intent} 不需要传入参数
 * 
 */
public class WorkflowTypeListActivity2 extends BaseWorkflowListActivity
		implements AdapterView.OnItemClickListener {
	private TitleBar titleBar;
	private PullListView pullList;
	/**
	 * Visible only while sortMode is true; pullList is shown the rest of the time.
	 */
	private DragSortListView dragList;
	private LayoutInflater inflater;
	private WorkflowTypeDragAdapter adapter;
	/** 类型数据 */
	private List<WorkflowTypeEntity> types;
	private View headView = null;
	/** 刷新监听 */
	PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			refreshFromServer();
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			loadMore();
		}
	};
	// 两种列表是否是显示自定义顺序列表
	private boolean sortMode = false;
	// 顺序是否改变
	private boolean orderChanged = false;
	// 类型数据库Dao
	private WorkflowTypeDao dao = WorkflowTypeDao.getInstance();
	/** 比较器，用户对类型条目的顺序进行排序 */
	private Comparator<WorkflowTypeEntity> comparator = new Comparator<WorkflowTypeEntity>() {
		@Override
		public int compare(WorkflowTypeEntity lhs, WorkflowTypeEntity rhs) {
			return compareEntities(lhs, rhs);
		}

		// Example: sortNo 5 against 3 returns -1, so 5 leads. With equal sortNo and ids "12" and
		// "7", the result is 7 - 12 = -5, so 12 leads. A null entry or a non-numeric id returns 0.
		public int compareEntities(WorkflowTypeEntity lhs,
				WorkflowTypeEntity rhs) {
			if (lhs == null || rhs == null)
				return 0;
			// sortNo排序值越大，排前面
			if (lhs.sortNo > rhs.sortNo) {
				return -1;
			} else if (lhs.sortNo < rhs.sortNo) {
				return 1;
			} else {
				try {
					// sortNo相同时用id作比较
					return Integer.parseInt(rhs.processDefineId)
							- Integer.parseInt(lhs.processDefineId);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			return 0;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workflow_type_list2);
		types = new ArrayList<WorkflowTypeEntity>();
		// This single adapter is set on both dragList and pullList below, so its sort-mode flag
		// applies to whichever list is showing.
		adapter = new WorkflowTypeDragAdapter(this, types);
		// 常规标题
		titleBar = TitleBar.createTitleWithListener(this,
				R.string.manager_workflow, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.view_title_left:
							finish();
							break;
						case R.id.view_title_right:
							toggleSortMode();
							break;
						default:
							break;
						}
					}
				}, ImageButton.class, R.drawable.new_back_btn,
				TitleBar.separatorMarker, TextView.class,
				R.string.workflow_type_sort);
		// The sort button starts hidden; onResume and each broadcast show it only when there are
		// at least two types.
		titleBar.hideRightItem(0);

		dragList = (DragSortListView) findViewById(android.R.id.list);
		pullList = (PullListView) findViewById(R.id.pull_list);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// 下拉刷新，没有加载更多
		pullList.setPullLoadEnabled(false);
		pullList.setPullRefreshEnabled(true);
		pullList.setScrollLoadEnabled(false);
		pullList.setLastUpdateTime(DataRefreshHelper.getLastUpdateTime());
		pullList.setOnRefreshListener(refreshListener);
		pullList.getRefreshableView().setBackgroundResource(
				R.color.activity_bg2);
		refreshHeader();

		pullList.getRefreshableView().setAdapter(this.adapter);
		pullList.getRefreshableView().setOnItemClickListener(this);

		dragList.setAdapter(adapter);
		dragList.setOnItemClickListener(this);
		dragList.setDropListener(new DragSortListView.DropListener() {

			@Override
			public void drop(int from, int to) {
				// A drop onto the same position is ignored, so orderChanged turns true only for a
				// real move. That flag later decides whether toggleSortMode sends the order to the
				// server.
				if (from != to) {
					orderChanged = true;
					adapter.move(from, to);
				}
			}
		});
		migrateLegacyData();
	}

	/**
	 * 首次进入或保存的流程版本低于20时，清除已有的管理员流程类型。
	 */
	private void migrateLegacyData() {
		SharePreferenceUtil spu = MoaApplication.getInstance().getPreferences();
		boolean isFirst = spu.getBoolean("first_enter");
		int version = spu.getInt("prefs_saved_workflow_version");
		if (!isFirst || version < 20) {
			WorkflowTypeDao dao = WorkflowTypeDao.getInstance();
			try {
				dao.updateStatus("manager", 0);
				dao.deleteByType("manager");
				spu.saveBoolean("first_enter", true);
				spu.saveInt("prefs_saved_workflow_version", 20);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// While a dragged order is still unsaved, coming back to this screen skips the reload,
		// which would otherwise replace that order with the stored one.
		if (!(sortMode && orderChanged)) {
			loadTypes();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateSortButton();
	}

	/**
	 * 切换自定义排序状态和非自定义排序状态<br>
	 * 进入时显示可拖动排序的列表；退出时若顺序有改动则提交到服务器，否则直接切回并刷新
	 */
	private void toggleSortMode() {
		// Entering sort mode carries the scroll position from pullList to dragList. It also
		// disables the create button in the shared header and hides the back item, so the title
		// bar's only way out is the finish button.
		if (!sortMode) {
			// 得到对应列表的可视起始位置的条目索引
			pullList.setVisibility(View.GONE);
			int selection = pullList.getRefreshableView()
					.getFirstVisiblePosition();
			// 切换自定义排序列表
			dragList.setVisibility(View.VISIBLE);
			// 切换为完成按钮
			((TextView) titleBar.getRightItem(0))
					.setText(R.string.finish);
			// 进入自定义状态
			sortMode = true;
			adapter.setSortMode(sortMode);
			adapter.notifyDataSetChanged();
			dragList.setSelection(selection);
			if (headView != null) {
				TextView btn = (TextView) headView
						.findViewById(R.id.new_workflow);
				btn.setEnabled(false);
			}
			// 隐藏左按钮
			titleBar.hideLeftItem(0);
		} else {
			// Ids are collected in the current order of types; a non-numeric id is left out rather
			// than sent. The screen stays in sort mode until saveSortOrder's callback reports
			// success.
			if (types != null && orderChanged) {
				// 有修改
				showLoading(R.string.commiting);
				ArrayList<Integer> ids = new ArrayList<Integer>();
				for (WorkflowTypeEntity entity : types) {
					try {
						ids.add(Integer.parseInt(entity.processDefineId));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				saveSortOrder(ids);
			} else {
				// 无修改直接切换，并刷新
				orderChanged = false;
				refreshFromServer();
				exitSortMode();
			}
		}
	}

	/**
	 * 退出自定义排序状态
	 */
	private void exitSortMode() {
		// Reverses the entry step: the scroll position moves from dragList back to pullList, the
		// header's create button is re-enabled and the title items are restored.
		try {
			// 退出自定义状态
			sortMode = false;
			adapter.setSortMode(sortMode);
			// 得到对应列表的可视起始位置的条目索引
			int selection = dragList.getFirstVisiblePosition();
			pullList.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			dragList.setVisibility(View.GONE);
			pullList.getRefreshableView().setSelection(selection);
			if (headView != null) {
				TextView btn = (TextView) headView
						.findViewById(R.id.new_workflow);
				btn.setEnabled(true);
			}
			// 设置右按钮
			((TextView) titleBar.getRightItem(0))
					.setText(R.string.workflow_type_sort);
			// 显示左按钮
			titleBar.showLeftItem(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 更新排序按钮的显示状态 */
	private void updateSortButton() {
		// A null list or a single entry hides the button, since there is nothing to reorder.
		if (types != null && types.size() > 1) {
			titleBar.showRightItem(0);
		} else {
			titleBar.hideRightItem(0);
		}
	}

	/**
	 * 重新设置头部，头部条目是固定的，而两种显示需要的都是同一个头部。（注意重用控件可能导致的问题）
	 */
	public void refreshHeader() {
		if (headView == null) {
			headView = inflater.inflate(R.layout.view_workflow_type_head, null);
		}
		((TextView) headView.findViewById(R.id.new_workflow))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								WorkflowTypeListActivity2.this,
								CreateWorkflowTypeActivity.class);
						startActivity(intent);
						AndroidUtils
								.applyEnterAnimation(WorkflowTypeListActivity2.this);
					}
				});
		// The shared header is detached and re-added for each list, so a repeated call does not
		// stack copies.
		if (dragList.getHeaderViewsCount() > 0) {
			dragList.removeHeaderView(headView);
		}
		dragList.addHeaderView(headView);

		if (pullList.getRefreshableView().getHeaderViewsCount() > 0) {
			pullList.getRefreshableView().removeHeaderView(headView);
		}
		pullList.getRefreshableView().addHeaderView(headView);
	}

	/**
	 * 加载类型数据，优先加载本地数据。
	 * 
	 * <p>
	 * 从数据库中加载“管理员应用”类型的流程，然后请求刷新流程的数据。
	 * <p>
	 * 当加载数据时为空，会显示“loading”文本。
	 */
	protected void loadTypes() {
		try {
			types.clear();
			adapter.notifyDataSetChanged();
			List<WorkflowTypeEntity> list = dao.queryByType("manager");
			if (list != null && list.size() > 0) {
				Collections.sort(list, comparator);
				types.addAll(list);
				adapter.notifyDataSetChanged();
			} else {
				// 当没有获取到流程数据时，显示正在加载
				showPersistentToastRes(R.string.loading);
			}
			dao.syncFromServer(Integer.MAX_VALUE, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public BroadcastReceiver createReceiver() {
		return new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// pullList is hidden in sort mode, so only the dialog is dismissed then and the
				// pull-down completion is skipped.
				if ("action_pull_workflow_type_table"
						.equals(intent.getAction())) {
					dismissLoadingDialog();
					if (!sortMode) {
						pullList.onPullDownRefreshComplete();
					}
					// With an unsaved drag pending, an update broadcast leaves types alone, so a
					// sync finishing mid-sort keeps the user's order. Otherwise the rows are
					// reloaded unsorted here and sorted by the block below.
					if (!(sortMode && orderChanged) && intent
							.getBooleanExtra(
									"extra_workflow_type_table_update",
									false)) {
						try {
							types.clear();
							adapter.notifyDataSetChanged();
							List<WorkflowTypeEntity> list = dao
									.queryByType("manager");
							if (list != null) {
								types.addAll(list);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// This runs for every broadcast received, with or without an update, so the list
				// is re-sorted unless a dragged order is pending, and the sort button refreshed.
				if (types != null && !(sortMode && orderChanged)) {
					Collections.sort(types, comparator);
					adapter.notifyDataSetChanged();
				}
				updateSortButton();
			}
		};
	}

	@Override
	public List<String> getReceiverActions() {
		List<String> actions = new ArrayList<String>();
		actions.add("action_pull_workflow_type_table");
		return actions;
	}

	/**
	 * 刷新时载入流程类型数据
	 */
	protected void refreshFromServer() {
		dao.syncFromServer(Integer.MAX_VALUE, true);
	}

	/**
	 * 加载更多
	 */
	protected void loadMore() {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (ClickGuard.isFastClick())
			return;
		// The row's tag is used instead of position, because the shared header shifts positions by
		// one in both lists.
		WorkflowTypeAdapter.ViewHolder holder = (WorkflowTypeAdapter.ViewHolder) view.getTag();
		if (holder == null || holder.data == null) {
			return;
		}
		Intent intent = new Intent(WorkflowTypeListActivity2.this,
				EditWorkflowTypeMainActivity.class);
		intent.putExtra("extra_workflow_type_id",
				holder.data.processDefineId);
		startActivity(intent);
	}

	private void saveSortOrder(ArrayList<Integer> ids) {
		// The body sent is Gson's form of the map. For types ordered 12, 7, 30 it is
		// {"defineSortIds":[12,7,30]}. Session parameters are appended to the URL first.
		String url = "srv.action?method=setUserPermProcessesSort&v=20";
		url = WorkflowUrls.appendSessionParams(url);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("defineSortIds", ids);

		HttpAsyncThread.Builder builder = new HttpAsyncThread.Builder();
		builder.setUrl(url);
		builder.setBody(new Gson().toJson(map));
		builder.setMethod(HttpAsyncThread.RequestMethod.JSON);
		builder.setCallback(new HttpAsyncThread.Callback() {

			@Override
			public void onStart() {
			}

			@Override
			public void onResult(String response) {
				// A result that arrives after the activity is finishing or destroyed is dropped,
				// so no dialog or view is touched.
				if (isFinishing() || isActivityDestroyed()) {
					return;
				}
				dismissLoadingDialog();
				if (!TextUtils.isEmpty(response)) {
					try {
						// Success needs a JSON object whose "success" member is true. Empty text,
						// a false value, a missing member or a parse error (logged through
						// AppLogger) all reach the failure toast. In those cases sort mode and the
						// dragged order are kept, so finish can be tapped again.
						if (new JsonParser().parse(response)
								.getAsJsonObject().get("success").getAsBoolean()) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// orderChanged is cleared before refreshFromServer so the
									// broadcast answering this sync may replace and re-sort the
									// list.
									orderChanged = false;
									titleBar.showLeftItem(0);
									refreshFromServer();
									exitSortMode();
								}
							});
							return;

						}
					} catch (Exception e) {
						AppLogger.error(WorkflowTypeListActivity2.class
								.getSimpleName(), Log.getStackTraceString(e));
					}
				}
				showCenterToastRes(R.string.action_fail);
			}
		});
		builder.execute();
	}
}
