package com.garsadex.pocket.workreport.activity;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.workreport.db.WrkReportDbHelper;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.service.WrkReportService;
import com.garsadex.pocket.workreport.vo.WrkReportVo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的报告：还没发出去的（本地）在前，再是服务器上我写过的。右上角写日报。
 */
public class WrkReportMainListActivity extends WrkReportListBaseActivity {

	@Override
	protected int getTitleRes() {
		return R.string.my_work_report;
	}

	@Override
	protected int getRightTextRes() {
		return R.string.write_daily_report;
	}

	@Override
	protected void onRightClick() {
		IntentLauncher.WorkReportNavigator.openCreateWorkReport(this, WrkReport.ReportType.DAILY);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		reload();
	}

	@Override
	protected void loadReports(final ResultCallback callback) {
		WrkReportService.queryMyReports(new ResultCallback() {
			@SuppressWarnings({"unchecked", "rawtypes"})
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				List<WrkReportVo> all = new ArrayList<WrkReportVo>();
				try {
					for (WrkReport r : WrkReportDbHelper.getInstance().queryUnsent()) {
						WrkReportVo vo = new WrkReportVo();
						vo.id = r.id;
						vo.reportType = r.reportType;
						vo.reportDate = r.reportDate;
						vo.content = r.content;
						all.add(vo);
					}
				} catch (SQLException e) {
					AppLogger.error("WrkReportMainList", "unsent reports: " + e);
				}
				if (!result.isError && result.list != null) {
					all.addAll((List<WrkReportVo>) result.list);
				}
				CallbackResult merged = new CallbackResult();
				merged.isError = result.isError && all.isEmpty();
				merged.errorCode = result.errorCode;
				merged.list = all;
				callback.onResult(merged);
			}
		}, 0, 50);
	}
}
