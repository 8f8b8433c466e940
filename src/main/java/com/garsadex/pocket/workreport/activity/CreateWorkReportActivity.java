package com.garsadex.pocket.workreport.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workreport.db.WrkReportDbHelper;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.service.WrkReportService;
import com.garsadex.pocket.workreport.wedgit.ReportDates;

import java.sql.SQLException;

/**
 * 写日报/周报/月报（extra_work_report_type）：报的是本期（今天、本周、本月，按服务器时间）。
 * 提交前先存到本地；发送失败时留在本地，状态为失败，在我的报告里还能看到。
 */
public class CreateWorkReportActivity extends BaseUmengStatisActivity implements View.OnClickListener {

	private WrkReport.ReportType type;
	private EditText contentInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_work_report);
		type = (WrkReport.ReportType) getIntent().getSerializableExtra("extra_work_report_type");
		if (type == null) {
			type = WrkReport.ReportType.DAILY;
		}
		int title = type == WrkReport.ReportType.WEEKLY ? R.string.weekly_report
				: type == WrkReport.ReportType.MONTHLY ? R.string.monthly_report : R.string.daily_report;
		TitleBar.createTitleWithListener(this, title, this, ImageButton.class, R.drawable.new_back_btn,
				TitleBar.separatorMarker, TextView.class, R.string.submition);
		long period = ReportDates.periodStartMillis(type);
		String periodText = type == WrkReport.ReportType.WEEKLY ? ReportDates.formatWeekRange(period)
				: type == WrkReport.ReportType.MONTHLY ? ReportDates.formatYearMonth(period)
						: ReportDates.formatDateWithWeekday(period);
		((TextView) findViewById(R.id.tv_report_period)).setText(periodText);
		contentInput = (EditText) findViewById(R.id.et_report_content);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		} else if (v.getId() == R.id.view_title_right) {
			submit();
		}
	}

	private void submit() {
		String content = contentInput.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			showCenterToastRes(R.string.wrk_report_content_required);
			return;
		}
		final WrkReport report = new WrkReport();
		report.reportType = type;
		report.reportDate = ReportDates.periodStartMillis(type);
		report.content = content;
		report.sendStatus = SendStatus.SENDING;
		showProgressDialogRes(null, R.string.wrk_report_submitting);
		new BackgroundTask() {
			@Override
			public void doWork() {
				try {
					WrkReportDbHelper.getInstance().insert(report);
				} catch (SQLException e) {
					AppLogger.error("CreateWorkReport", "save report: " + e);
				}
				WrkReportService.submit(report, new ResultCallback() {
					@Override
					public <T> void onResult(final CallbackResult<T> result) {
						if (result.isError) {
							report.sendStatus = SendStatus.FAILURE;
							try {
								if (report.id > 0) {
									WrkReportDbHelper.getInstance().update(report, report.id);
								}
							} catch (SQLException e) {
								AppLogger.error("CreateWorkReport", "mark failed: " + e);
							}
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissProgressDialog();
								if (result.isError) {
									new ErrorHandler().showError(CreateWorkReportActivity.this, result.errorCode);
								} else {
									showToastRes(R.string.wrk_report_submitted);
									finish();
								}
							}
						});
					}
				});
			}
		}.start();
	}
}
