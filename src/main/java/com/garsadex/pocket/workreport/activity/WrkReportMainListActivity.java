/*
 * Shows my own reports. loadReports puts the reports still unsent in the local database first,
 * then the first 50 that the server lists as mine, and the base class shows them. onCreate also
 * reveals the rows for writing weekly and monthly reports and for browsing others' reports, plus a
 * manager row for holders of the report-management privilege. Browsing first works out a
 * permission level on a worker thread, then opens the browse screen with it on the UI thread.
 */
package com.garsadex.pocket.workreport.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.acl.activity.WrkReportPermissionActivity;
import com.garsadex.pocket.acl.pojo.PrivilegeType;
import com.garsadex.pocket.acl.service.PrivilegeChecker;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.legwork.pojo.LegWorkPermission;
import com.garsadex.pocket.legwork.service.LegWorkPermissionService;
import com.garsadex.pocket.legwork.service.LegWorkRequests;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.workreport.db.WrkReportDbHelper;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.service.WrkReportService;
import com.garsadex.pocket.workreport.vo.WrkReportVo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的报告：还没发出去的（本地）在前，再是服务器上我写过的。右上角写日报，上面几行写周报、月报，
 * 看抄送给我的报告，有工作汇报管理权限的人还有管理一行。
 */
public class WrkReportMainListActivity extends WrkReportListBaseActivity {

	/**
	 * Rows of the shared list layout that this screen shows and wires up.
	 */
	private static final int[] ROWS = { R.id.tinf_write_weekly, R.id.tinf_write_monthly, R.id.tinf_report_scan };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		for (int id : ROWS) {
			findViewById(id).setVisibility(View.VISIBLE);
			findViewById(id).setOnClickListener(this);
		}
		// Only the management privilege reveals and wires up the manager row.
		if (PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_WORKREPORT)) {
			findViewById(R.id.tinf_report_manager).setVisibility(View.VISIBLE);
			findViewById(R.id.tinf_report_manager).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tinf_write_weekly) {
			IntentLauncher.WorkReportNavigator.openCreateWorkReport(this, WrkReport.ReportType.WEEKLY);
		} else if (v.getId() == R.id.tinf_write_monthly) {
			IntentLauncher.WorkReportNavigator.openCreateWorkReport(this, WrkReport.ReportType.MONTHLY);
		} else if (v.getId() == R.id.tinf_report_scan) {
			openScan();
		} else if (v.getId() == R.id.tinf_report_manager) {
			Intent intent = new Intent(this, WrkReportPermissionActivity.class);
			intent.putExtra("permission_type", LegWorkPermission.PermissionType.PERMISSION_WRK_REPORT);
			startActivity(intent);
		} else {
			super.onClick(v);
		}
	}

	/**
	 * 按查看他人报告的权限打开：0 没有（提示申请），1 可看部分人，2 可看所有人（管理员、或权限值为 1）
	 */
	private void openScan() {
		// The server sync and the local database read run off the UI thread.
		new Thread() {
			@Override
			public void run() {
				// Stays 0 if nothing grants access or the database read fails.
				int level = 0;
				try {
					long me = MoaApplication.getInstance().getCurrentUserId();
					// 名单在服务端(管理员修改、申请获批): 先取本人的一条存入本地, 取不到时用本地的
					LegWorkRequests.syncPermissions(LegWorkPermission.PermissionType.PERMISSION_WRK_REPORT, me);
					LegWorkPermission p = LegWorkPermissionService.INSTANCE.getPermission(me, LegWorkPermission.PermissionType.PERMISSION_WRK_REPORT);
					// Level 1 needs a non-empty member or group list, so a permission record with
					// both lists empty still counts as 0.
					if (PrivilegeChecker.hasPrivilege(PrivilegeType.PRVLG_MNG_WORKREPORT)
							|| (p != null && p.viewsAll())) {
						level = 2;
					} else if (p != null && ((p.memberIds != null && !p.memberIds.isEmpty())
							|| (p.groupIds != null && !p.groupIds.isEmpty()))) {
						level = 1;
					}
				} catch (SQLException e) {
					AppLogger.error("WrkReportMainList", "report permission: " + e);
				}
				// Copied into a final variable for the inner Runnable.
				final int permission = level;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Skipped if the screen closed while the check was running.
						if (!isFinishing()) {
							IntentLauncher.CustomerNavigator.openWorkReportScanPermission(WrkReportMainListActivity.this,
									permission, MoaApplication.getInstance().getCurrentContact());
						}
					}
				});
			}
		}.start();
	}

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
		// Reloads on return, for example after writing a report, so new and newly sent reports
		// appear.
		reload();
	}

	@Override
	protected void loadReports(final ResultCallback callback) {
		WrkReportService.queryMyReports(new ResultCallback() {
			@SuppressWarnings({"unchecked", "rawtypes"})
			@Override
			public <T> void onResult(CallbackResult<T> result) {
				// Local unsent reports go first, in the newest-first order that queryUnsent
				// returns, followed by the server's list.
				List<WrkReportVo> all = new ArrayList<WrkReportVo>();
				try {
					// queryMyReports answers from a background task, so this local database read
					// also runs off the UI thread.
					for (WrkReport r : WrkReportDbHelper.getInstance().queryUnsent()) {
						// Only id, type, date and content are copied; no server id or sender is
						// set on these rows.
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
				// An error is reported only when the server failed and there is nothing local to
				// show. For example, a server error with two unsent reports shows those two and no
				// failure toast.
				merged.isError = result.isError && all.isEmpty();
				merged.errorCode = result.errorCode;
				merged.list = all;
				callback.onResult(merged);
			}
		}, 0, 50);
	}
}
