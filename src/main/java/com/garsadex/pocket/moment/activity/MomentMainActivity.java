/*
 * Lists moments newest first and pages back in time as the user scrolls. Each load first merges a
 * local page and then asks the server for the same page, passing along what is already listed.
 * merge clears the list for the first page and otherwise appends only unseen items, and show
 * rebuilds the adapter from moments each time. loading and hasMore gate paging from onScroll.
 * onResume puts in a just-published moment from newMomentLine and drops sent moments that local
 * storage no longer holds.
 */
package com.garsadex.pocket.moment.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.moment.facade.MomentService;
import com.garsadex.pocket.moment.vo.MomentLineVo;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * 同事圈列表: 先显示本地的一页, 再从服务器刷新; 滚到底加载更早的。
 * 发表成功后 MomentNewActivity 把新的一条放在 newMomentLine, 回到这里时插在最前;
 * 已发出而本地不再有的(详情里删除或发现已被删除的)回到这里时去掉。
 */
public class MomentMainActivity extends BaseFragmentActivity {

	/**
	 * Hand-off slot filled by the publishing screen; onResume takes it and sets it back to null so
	 * it is added only once.
	 */
	public static MomentLineVo newMomentLine;

	/**
	 * Page size for both local and server requests; a server page smaller than this ends paging.
	 */
	private static final int PAGE = 20;
	private static final int REQUEST_NEW = 1;

	private final List<MomentLineVo> moments = new ArrayList<MomentLineVo>();
	private ArrayAdapter<String> adapter;
	private TextView emptyText;
	/**
	 * True from the start of load until the server result is handled, so onScroll cannot start a
	 * second load in between.
	 */
	private boolean loading;
	private boolean hasMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moment_main);
		TitleBar.createTitleWithListener(this, R.string.moment_title, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.view_title_left) {
					finish();
				} else if (v.getId() == R.id.view_title_right) {
					IntentLauncher.MomentNavigator.openNewMoment(MomentMainActivity.this, REQUEST_NEW);
				}
			}
		}, ImageButton.class, R.drawable.new_back_btn, TitleBar.separatorMarker, ImageButton.class, R.drawable.title_add);
		emptyText = (TextView) findViewById(R.id.txt_moment_empty);
		findViewById(R.id.txt_moment_management).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentLauncher.MomentNavigator.openMomentManagement(MomentMainActivity.this);
			}
		});
		ListView list = (ListView) findViewById(R.id.list_moment);
		adapter = new ArrayAdapter<String>(this, R.layout.item_moment_line, R.id.txt_moment_line);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MomentLineVo vo = moments.get(position);
				// 刚发表的一条: 发出后服务器编号只写进了本地那条
				MomentLineVo sent = vo.serverId > 0 ? null : MomentService.getMomentLineVo(vo.momentId).data;
				if (sent != null && sent.serverId > 0) {
					moments.set(position, vo = sent);
				}
				IntentLauncher.MomentNavigator.openMomentDetail(MomentMainActivity.this, vo, vo.serverId);
			}
		});
		list.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(android.widget.AbsListView view, int first, int visible, int total) {
				// Fires once the last row is on screen, e.g. first 15 plus visible 5 with total
				// 20, and then asks for moments older than the oldest one listed.
				if (total > 0 && first + visible >= total && hasMore && !loading) {
					load(oldestSid());
				}
			}
		});
		load(0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean changed = newMomentLine != null;
		if (changed) {
			moments.add(0, newMomentLine);
			newMomentLine = null;
		}
		Set<Long> sids = new HashSet<Long>();
		for (MomentLineVo vo : moments) {
			sids.add(vo.serverId);
		}
		List<MomentLineVo> stored = MomentService.getMomentsLocal(sids).list;
		// Walks backwards so a removal does not shift rows not yet checked; unsent rows (serverId
		// 0) are always kept, and a null result skips the check entirely.
		for (int i = moments.size() - 1; stored != null && i >= 0; i--) {
			if (moments.get(i).serverId > 0 && !stored.contains(moments.get(i))) {
				moments.remove(i);
				changed = true;
			}
		}
		if (changed) {
			show();
		}
	}

	/**
	 * Smallest positive serverId in the list, e.g. 120, 0 and 95 give 95; 0 when none, which load
	 * treats as the first page.
	 */
	private long oldestSid() {
		long sid = 0;
		for (MomentLineVo vo : moments) {
			if (vo.serverId > 0 && (sid == 0 || vo.serverId < sid)) {
				sid = vo.serverId;
			}
		}
		return sid;
	}

	/** fromSid 小于等于 0 为第一页 */
	private void load(final long fromSid) {
		loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ResultCallback.CallbackResult<MomentLineVo> local = MomentService.getMomentLineLocal(fromSid, PAGE);
				// merge must run on the UI thread, where moments is changed; the FutureTask lets
				// the worker wait for it and get a copy of moments to send as the known list.
				final FutureTask<List<MomentLineVo>> known = new FutureTask<List<MomentLineVo>>(new Callable<List<MomentLineVo>>() {
					@Override
					public List<MomentLineVo> call() {
						merge(fromSid, local);
						return new ArrayList<MomentLineVo>(moments);
					}
				});
				runOnUiThread(known);
				List<MomentLineVo> knownList;
				try {
					// Blocks until the UI thread has merged; if that fails, the server is sent an
					// empty known list.
					knownList = known.get();
				} catch (Exception e) {
					knownList = new ArrayList<MomentLineVo>();
				}
				final ResultCallback.CallbackResult<MomentLineVo> net = MomentService.getMomentLineNet(
						knownList, fromSid, PAGE, false, null);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loading = false;
						if (net.isError) {
							labelHelper.showError(MomentMainActivity.this, net.errorCode);
						} else {
							// A full page means there may be more: 20 rows keeps paging on, 7 rows
							// stops it.
							hasMore = net.list != null && net.list.size() >= PAGE;
							merge(fromSid, net);
						}
					}
				});
			}
		}, "moment-list").start();
	}

	private void merge(long fromSid, ResultCallback.CallbackResult<MomentLineVo> result) {
		if (isFinishing() || result.isError || result.list == null) {
			return;
		}
		// The first page replaces the whole list, so the server result replaces the local rows
		// merged just before.
		if (fromSid <= 0) {
			moments.clear();
		}
		for (MomentLineVo vo : result.list) {
			// Rows already listed are skipped, so the same moment from the local and server pages
			// shows once.
			if (!moments.contains(vo)) {
				moments.add(vo);
			}
		}
		show();
	}

	private void show() {
		adapter.clear();
		for (MomentLineVo vo : moments) {
			// A null likes or comments list counts as 0.
			int likes = vo.likes == null ? 0 : vo.likes.size();
			int comments = vo.comments == null ? 0 : vo.comments.size();
			adapter.add(getString(R.string.moment_line_text, MomentDetailActivity.authorName(vo), vo.content == null ? "" : vo.content,
					DateUtils.formatDateTime(vo.createdTime), likes, comments));
		}
		emptyText.setVisibility(moments.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads from the top only when the publish screen returned OK without handing over a
		// line in newMomentLine.
		if (requestCode == REQUEST_NEW && resultCode == RESULT_OK && newMomentLine == null) {
			load(0);
		}
	}
}
