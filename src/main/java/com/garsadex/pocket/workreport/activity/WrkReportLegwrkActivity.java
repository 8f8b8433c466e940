/*
 * Lists one person's field work records for the period a report covers, and opens a record's
 * detail on tap. onCreate turns the intent's report_type and report_date into a start and end
 * time. load then asks LegWorkService for up to PAGE records in that span and fills records and
 * lines together, so one row position indexes both.
 */
package com.garsadex.pocket.workreport.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.legwork.service.LegWorkService;
import com.garsadex.pocket.legwork.vo.LegworkVo;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.service.WrkReportService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 报告所在那一期（report_type 为 DAILY/WEEKLY/MONTHLY，report_date 所在的日、周、月）里 sid 这个人的
 * 外勤记录；点一条打开外勤详情。
 */
public class WrkReportLegwrkActivity extends BaseUmengStatisActivity implements View.OnClickListener {

	/**
	 * Only the first PAGE records are requested (offset 0); no further pages are loaded.
	 */
	private static final int PAGE = 50;

	/**
	 * Kept parallel to lines: entry i of each list belongs to the same row.
	 */
	private final List<LegworkVo> records = new ArrayList<LegworkVo>();
	private final List<String> lines = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private long sid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wrk_report_legwrk);
		TitleBar.createTitleWithListener(this, R.string.wrkreport_legwork_title, this, ImageButton.class,
				R.drawable.new_back_btn);
		// Person whose records are shown; this id is also passed on to the detail screen.
		sid = getIntent().getLongExtra("sid", 0);
		// Without report_date, the period around the current time is used.
		long date = getIntent().getLongExtra("report_date", System.currentTimeMillis());
		WrkReport.ReportType type = WrkReport.ReportType.DAILY;
		String typeName = getIntent().getStringExtra("report_type");
		// Matches by enum name, so a missing or unknown report_type stays DAILY.
		for (WrkReport.ReportType t : WrkReport.ReportType.values()) {
			if (t.name().equals(typeName)) {
				type = t;
			}
		}
		long start = WrkReportService.periodStart(type, date);
		Calendar c = DateUtils.getCalendar();
		c.setTimeInMillis(start);
		c.add(type == WrkReport.ReportType.MONTHLY ? Calendar.MONTH
				: type == WrkReport.ReportType.WEEKLY ? Calendar.WEEK_OF_YEAR : Calendar.DAY_OF_MONTH, 1);
		// The end is one millisecond before the next period starts. For example, WEEKLY with a
		// Wednesday date gives a start of Monday 00:00; adding one week gives the next Monday
		// 00:00, so the end is the Sunday before at 23:59:59.999.
		long end = c.getTimeInMillis() - 1;

		ListView list = (ListView) findViewById(R.id.lv_report_legwork);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				IntentLauncher.LegworkNavigator.openLegworkDetail(WrkReportLegwrkActivity.this,
						records.get(position).serverId, sid);
			}
		});
		load(start, end);
	}

	private void load(long start, long end) {
		LegWorkService.queryPersonalLegworks(sid, start, end, PAGE, 0, false, new ResultCallback() {
			@SuppressWarnings("unchecked")
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						if (result.isError) {
							new ErrorHandler().showError(WrkReportLegwrkActivity.this, result.errorCode);
							return;
						}
						// Both lists are cleared together so their positions stay aligned.
						records.clear();
						lines.clear();
						if (result.list != null) {
							for (LegworkVo vo : (List<LegworkVo>) result.list) {
								records.add(vo);
								// Each line is the record time as MM-dd HH:mm in the app's time
								// zone, then two spaces, then the content or nothing.
								lines.add(DateUtils.format(vo.lwtime, "MM-dd HH:mm", DateUtils.getTimeZone()) + "  "
										+ (vo.content == null ? "" : vo.content));
							}
						}
						adapter.notifyDataSetChanged();
						// The empty-state text also shows when the server returns no list at all.
						findViewById(R.id.tv_report_legwork_empty).setVisibility(lines.isEmpty() ? View.VISIBLE : View.GONE);
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		// This screen registers itself as a listener only with the title bar, so any click here
		// closes it.
		finish();
	}
}
