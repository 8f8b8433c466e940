/*
 * Base for the report list screens. onCreate sets up the title bar, the list and a
 * WrkReportRowAdapter, then reload asks the subclass's loadReports for data. showReports puts the
 * result on screen on the UI thread. reports and the adapter's text rows are filled in the same
 * order, and the adapter holds this same reports list, so position n gives the text and the form
 * of one report.
 */
package com.garsadex.pocket.workreport.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workreport.adapter.WrkReportRowAdapter;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.vo.WrkReportVo;

import java.util.ArrayList;
import java.util.List;

/**
 * 报告列表界面的基类：一行一份报告（类型、日期、写的人、内容，模板的各项），点一行打开报告详情；
 * 子类给出标题和取数的请求。
 */
public abstract class WrkReportListBaseActivity extends BaseUmengStatisActivity implements View.OnClickListener {

	protected ListView listView;
	protected TextView emptyView;
	protected ArrayAdapter<String> adapter;
	/**
	 * Shared by reference with the row adapter, which reads each row's form from it.
	 */
	protected final List<WrkReportVo> reports = new ArrayList<WrkReportVo>();

	/**
	 * String resource for the screen title.
	 */
	protected abstract int getTitleRes();

	/** 取报告：结果的 list 为 WrkReportVo */
	protected abstract void loadReports(ResultCallback callback);

	/** 右上角按钮的文字，0 为没有 */
	protected int getRightTextRes() {
		return 0;
	}

	protected void onRightClick() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wrkreport_list);
		// With no right text, the title bar gets only the back button. Otherwise it adds a
		// separator and a text button whose clicks go to onRightClick.
		if (getRightTextRes() == 0) {
			TitleBar.createTitleWithListener(this, getTitleRes(), this, ImageButton.class, R.drawable.new_back_btn);
		} else {
			TitleBar.createTitleWithListener(this, getTitleRes(), this, ImageButton.class, R.drawable.new_back_btn,
					TitleBar.separatorMarker, TextView.class, getRightTextRes());
		}
		listView = (ListView) findViewById(R.id.lv_reports);
		emptyView = (TextView) findViewById(R.id.tv_no_report);
		adapter = new WrkReportRowAdapter(this, reports);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				WrkReportVo vo = reports.get(position);
				// Rows without a positive server id open nothing.
				if (vo.serverId > 0) {
					IntentLauncher.WorkReportNavigator.openWorkReportDetails(WrkReportListBaseActivity.this, vo.serverId, false);
				}
			}
		});
		// First load; subclasses may call reload again later.
		reload();
	}

	protected void reload() {
		loadReports(new ResultCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The callback may arrive after the screen has started closing, and then
						// nothing is drawn.
						if (isFinishing()) {
							return;
						}
						if (result.isError) {
							// On failure the previous rows stay on screen.
							showCenterToastRes(R.string.error_fail_to_load_data);
							return;
						}
						showReports((List<WrkReportVo>) result.list);
					}
				});
			}
		});
	}

	protected void showReports(List<WrkReportVo> list) {
		// reports is refilled before the text rows so both lists end at the same length; a null
		// list empties the screen.
		reports.clear();
		if (list != null) {
			reports.addAll(list);
		}
		adapter.clear();
		for (WrkReportVo vo : reports) {
			adapter.add(label(vo));
		}
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(reports.isEmpty() ? View.VISIBLE : View.GONE);
	}

	protected String label(WrkReportVo vo) {
		int type = vo.reportType == WrkReport.ReportType.WEEKLY ? R.string.weekly_report
				: vo.reportType == WrkReport.ReportType.MONTHLY ? R.string.monthly_report : R.string.daily_report;
		// The sender name, after a space, is added only when the contact is found and has a name;
		// unknown senders add nothing.
		String who = "";
		if (vo.senderSid > 0) {
			Contact c = ContactService.getContact(vo.senderSid);
			who = c != null && c.name != null ? " " + c.name : "";
		}
		return getString(type) + " " + DateUtils.format(vo.reportDate, DateUtils.DATE_PATTERN) + who
				+ (vo.content == null ? "" : "\n" + vo.content);
	}

	@Override
	public void onClick(View v) {
		// The back button closes the screen, and the right text button goes to the subclass hook.
		if (v.getId() == R.id.view_title_left) {
			finish();
		} else if (v.getId() == R.id.view_title_right) {
			onRightClick();
		}
	}
}
