/*
 * Lists the workflow types stored locally under the "manager" type. The header row opens
 * CreateWorkflowTypeActivity, and a tapped row opens EditWorkflowTypeMainActivity with that type's
 * processDefineId. Each onStart rereads the database, sorts by status and then by descending
 * numeric id, and requests a server sync; a pull-down requests the same sync. A broadcast carrying
 * the update flag makes the list be reread and re-sorted.
 */
package com.garsadex.pocket.workflow.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.util.ClickGuard;
import com.garsadex.pocket.datarefresh.helper.DataRefreshHelper;
import com.garsadex.pocket.uin.common.PullListView;
import com.garsadex.pocket.utils.AndroidUtils;
import com.garsadex.pocket.utils.prefs.SharePreferenceUtil;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.workflow.manager.WorkflowTypeDao;
import com.garsadex.pocket.workflow.activity.BaseWorkflowListActivity;
import com.garsadex.pocket.workflow.adapter.WorkflowTypeAdapter;
import com.garsadex.pocket.workflow.manager.edit.EditWorkflowTypeMainActivity;
import com.garsadex.pocket.workflow.pojo.WorkflowTypeEntity;
import com.uilib.pullrefresh.ui.PullToRefreshBase;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * {@link Intent} 不带参数
 * 
 */
public class WorkflowTypeListActivity extends BaseWorkflowListActivity
		implements AdapterView.OnItemClickListener {
	/** 列表控件 */
	private PullListView listView;
	private LayoutInflater inflater;
	/** 列表项的适配器 */
	private WorkflowTypeAdapter adapter;
	/** 类型数据 */
	private List<WorkflowTypeEntity> types;
	/**
	 * Inflated on the first refreshHeader call and reused after that, so a repeated call never
	 * inflates a second header.
	 */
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
	/** 类型数据库Dao */
	private WorkflowTypeDao dao = WorkflowTypeDao.getInstance();
	/** 比较器，用户对类型条目的顺序进行排序 */
	private Comparator<WorkflowTypeEntity> comparator = new Comparator<WorkflowTypeEntity>() {
		@Override
		public int compare(WorkflowTypeEntity lhs, WorkflowTypeEntity rhs) {
			return compareEntities(lhs, rhs);
		}

		// Sorts by status ascending, and for equal status by numeric processDefineId descending.
		// With ids "12" and "7", compare(12, 7) returns 7 - 12 = -5, so 12 sorts first. A null
		// entry or a non-numeric id makes the pair compare as equal.
		public int compareEntities(WorkflowTypeEntity lhs,
				WorkflowTypeEntity rhs) {
			if (lhs == null || rhs == null)
				return 0;
			// 先按状态排序
			if (lhs.status.compareTo(rhs.status) != 0) {
				return lhs.status.compareTo(rhs.status);
			} else {
				try {
					// 状态相同时用id作比较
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
		setContentView(R.layout.activity_workflow_type_list);
		// This one list instance goes to the adapter and is later only cleared and refilled in
		// place, never reassigned, before each notifyDataSetChanged.
		types = new ArrayList<WorkflowTypeEntity>();
		adapter = new WorkflowTypeAdapter(this, types);
		TitleBar.createTitleWithListener(this, R.string.manager_workflow,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.view_title_left:
							finish();
							break;
						default:
							break;
						}
					}
				}, ImageButton.class, R.drawable.new_back_btn);

		listView = (PullListView) findViewById(R.id.list);
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		listView.setPullLoadEnabled(false);
		listView.setPullRefreshEnabled(true);
		listView.setScrollLoadEnabled(false);
		listView.setLastUpdateTime(DataRefreshHelper.getLastUpdateTime());
		// The header is added before setAdapter; older Android versions reject headers added after
		// an adapter is set.
		refreshHeader();
		listView.getRefreshableView().setAdapter(this.adapter);
		listView.getRefreshableView().setOnItemClickListener(this);
		listView.setOnRefreshListener(refreshListener);
		listView.getRefreshableView().setBackgroundResource(
				R.color.activity_bg2);
		// Runs before onStart's loadTypes, so the local query there already sees the cleared data.
		migrateLegacyData();
	}

	/**
	 * 首次进入或保存的流程版本低于20时，清除已有的管理员流程类型。
	 */
	private void migrateLegacyData() {
		SharePreferenceUtil spu = MoaApplication.getInstance().getPreferences();
		boolean isFirst = spu.getBoolean("first_enter");
		int version = spu.getInt("prefs_saved_workflow_version");
		// Runs while "first_enter" is not true or the saved version is below 20; a successful run
		// sets both, so later creations skip it. If a dao call throws SQLException, the
		// preferences stay unchanged and the cleanup is tried again next time.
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
		// Reloading in onStart, not only in onCreate, makes a return from the create or edit
		// screen show the current local data.
		loadTypes();
	}

	/**
	 * 刷新列表头部
	 */
	public void refreshHeader() {
		if (headView == null) {
			headView = inflater.inflate(R.layout.view_workflow_type_head, null);
		}
		((TextView) headView.findViewById(R.id.new_workflow)).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(
								WorkflowTypeListActivity.this,
								CreateWorkflowTypeActivity.class);
						startActivity(intent);
						AndroidUtils
								.applyEnterAnimation(WorkflowTypeListActivity.this);
					}
				});
		// Removing the header before adding it keeps a single copy when this method is called
		// again.
		if (listView.getRefreshableView().getHeaderViewsCount() > 0) {
			listView.getRefreshableView().removeHeaderView(headView);
		}
		listView.getRefreshableView().addHeaderView(headView);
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
			// A null or empty result shows a persistent loading toast instead of rows; the server
			// sync below is requested in both cases.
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
				// Every broadcast with this action dismisses the loading dialog and ends the
				// pull-down animation, even when nothing changed.
				if ("action_pull_workflow_type_table"
						.equals(intent.getAction())) {
					dismissLoadingDialog();
					listView.onPullDownRefreshComplete();
					// The timestamp and rows are renewed only when this extra is true; if it is
					// absent it counts as false.
					if (intent
							.getBooleanExtra(
									"extra_workflow_type_table_update",
									false)) {
						listView.setLastUpdateTime(System.currentTimeMillis());
						try {
							types.clear();
							adapter.notifyDataSetChanged();
							List<WorkflowTypeEntity> list = dao
									.queryByType("manager");
							if (list != null) {
								Collections.sort(list, comparator);
								types.addAll(list);
								adapter.notifyDataSetChanged();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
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
		// Unlike loadTypes this does not reread the local database first, so the rows change only
		// when an update broadcast arrives.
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
		WorkflowTypeAdapter.ViewHolder holder = (WorkflowTypeAdapter.ViewHolder) view.getTag();
		// The entity comes from the row's tag rather than from position, because the header view
		// shifts every row position by one.
		if (holder == null || holder.data == null) {
			return;
		}
		Intent intent = new Intent(WorkflowTypeListActivity.this,
				EditWorkflowTypeMainActivity.class);
		intent.putExtra("extra_workflow_type_id",
				holder.data.processDefineId);
		startActivity(intent);
	}
}
