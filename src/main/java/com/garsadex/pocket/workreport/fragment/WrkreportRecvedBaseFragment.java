/*
 * Fragment listing the reports one person sent me. onCreateView builds a bare ListView with a
 * WrkReportRowAdapter over reports, then starts load. load asks WrkReportService.queryReceived for
 * the first PAGE reports using the subclass's comment filter. On the UI thread, the answer
 * replaces reports and the adapter's text rows in the same order, so a row position indexes both.
 */
package com.garsadex.pocket.workreport.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workreport.adapter.WrkReportRowAdapter;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.service.WrkReportService;
import com.garsadex.pocket.workreport.vo.WrkReportVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 某人（界面的 extra_pid）发给我的报告列表（每行下面是模板的各项），子类给出点评筛选。点一行打开报告详情。
 */
public abstract class WrkreportRecvedBaseFragment extends Fragment {

	/**
	 * Only the first page (offset 0) is ever requested.
	 */
	private static final long PAGE = 20;

	private ListView listView;
	private ArrayAdapter<String> adapter;
	/**
	 * Shared with the row adapter, which reads each row's form from it.
	 */
	private final List<WrkReportVo> reports = new ArrayList<WrkReportVo>();

	/** WrkReportService.COMMENT_* */
	protected abstract int getCommentFilter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(inflater.getContext());
		adapter = new WrkReportRowAdapter(inflater.getContext(), reports);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Guards against a position past the end of the list and against a fragment no
				// longer attached to an activity.
				if (position < reports.size() && getActivity() != null) {
					IntentLauncher.WorkReportNavigator.openWorkReportDetails(getActivity(),
							reports.get(position).serverId, false);
				}
			}
		});
		load();
		return listView;
	}

	/** 回到列表顶部 */
	public void scrollToTop() {
		if (listView != null) {
			listView.setSelection(0);
		}
	}

	private void load() {
		// The sender id comes from the host activity's extra_pid; with no activity or no extra it
		// is 0.
		long pid = getActivity() == null ? 0 : getActivity().getIntent().getLongExtra("extra_pid", 0);
		WrkReportService.queryReceived(new ResultCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				// Errors and a detached fragment leave the list as it was, with no message.
				if (getActivity() == null || result.isError) {
					return;
				}
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// reports is refilled before the text rows so both lists end at the same
						// length.
						reports.clear();
						reports.addAll((List<WrkReportVo>) result.list);
						adapter.clear();
						for (WrkReportVo vo : reports) {
							adapter.add(label(vo));
						}
						adapter.notifyDataSetChanged();
					}
				});
			}
		}, pid, getCommentFilter(), 0, PAGE);
	}

	private String label(WrkReportVo vo) {
		String type;
		if (vo.reportType == WrkReport.ReportType.WEEKLY) {
			type = getString(R.string.weekly_report);
		} else if (vo.reportType == WrkReport.ReportType.MONTHLY) {
			type = getString(R.string.monthly_report);
		} else {
			type = getString(R.string.daily_report);
		}
		// No sender name is added here; every row comes from the one sender given in extra_pid.
		return type + " " + DateUtils.format(vo.reportDate, DateUtils.DATE_PATTERN)
				+ (vo.content == null ? "" : "\n" + vo.content);
	}
}
