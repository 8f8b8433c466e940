package com.garsadex.pocket.workreport.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.service.WrkReportService;
import com.garsadex.pocket.workreport.vo.WrkReportVo;

/**
 * 一份报告：类型和日期、写的人（点开是他发给我的报告）、内容、看过的人数（点开是看过的人）。打开时先显示带来的
 * extra_wrkreport_vo，再用服务器上的（extra_wrkreport_sid）更新。
 */
public class WrkReportDetailsActivity extends BaseUmengStatisActivity implements View.OnClickListener {

	private TextView titleText;
	private TextView senderText;
	private TextView contentText;
	private TextView readersText;
	private WrkReportVo report;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wrkreport_details);
		TitleBar.createTitleWithListener(this, R.string.wrk_report_details, this, ImageButton.class, R.drawable.new_back_btn);
		titleText = (TextView) findViewById(R.id.tv_report_title);
		senderText = (TextView) findViewById(R.id.tv_report_sender);
		contentText = (TextView) findViewById(R.id.tv_report_content);
		readersText = (TextView) findViewById(R.id.tv_report_readers);
		readersText.setOnClickListener(this);
		senderText.setOnClickListener(this);

		WrkReportVo vo = getIntent().getParcelableExtra("extra_wrkreport_vo");
		if (vo != null) {
			show(vo);
		}
		long sid = getIntent().getLongExtra("extra_wrkreport_sid", vo != null ? vo.serverId : 0);
		if (sid <= 0) {
			showCenterToastRes(R.string.wrk_report_not_exist);
			finish();
			return;
		}
		WrkReportService.getReport(new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						if (result.isError) {
							showCenterToastRes(R.string.error_fail_to_load_data);
						} else {
							show((WrkReportVo) result.data);
						}
					}
				});
			}
		}, sid);
	}

	private void show(WrkReportVo vo) {
		report = vo;
		int type = vo.reportType == WrkReport.ReportType.WEEKLY ? R.string.weekly_report
				: vo.reportType == WrkReport.ReportType.MONTHLY ? R.string.monthly_report : R.string.daily_report;
		titleText.setText(getString(type) + " " + DateUtils.format(vo.reportDate, DateUtils.DATE_PATTERN));
		Contact sender = vo.senderSid > 0 ? ContactService.getContact(vo.senderSid) : null;
		senderText.setText(sender != null && sender.name != null ? sender.name : "");
		contentText.setText(vo.content);
		int readers = vo.readerSids == null ? 0 : vo.readerSids.size();
		readersText.setText(getString(R.string.wrk_report_readers, readers));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		} else if (v.getId() == R.id.tv_report_readers && report != null && report.readerSids != null) {
			IntentLauncher.startLooksPeople(this, report.readerSids, report.serverId);
		} else if (v.getId() == R.id.tv_report_sender && report != null && report.senderSid > 0
				&& report.senderSid != MoaApplication.getInstance().getCurrentUserId()) {
			// 写报告的人发给我的所有报告
			IntentLauncher.WorkReportNavigator.openWrkReportRecved(this, report.senderSid);
		}
	}
}
