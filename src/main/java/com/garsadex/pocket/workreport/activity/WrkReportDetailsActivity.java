/*
 * Shows one work report above its comment list. show() fills the header from a WrkReportVo: first
 * the one passed in the intent, if there is one, and again when WrkReportService.getReport returns
 * the server copy. The report's server id (sid) is also the record id that the comment fragment
 * loads replies for. show() keeps report current, and onClick uses it for the comment button, the
 * reader count and the sender name.
 */
package com.garsadex.pocket.workreport.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.IntentLauncher;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.reply.pojo.Reply;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.service.ContactService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.FloatingCommentActivity;
import com.garsadex.pocket.uin.widget.FlexiblePictureLayout;
import com.garsadex.pocket.utils.DateUtils;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.service.WrkReportService;
import com.garsadex.pocket.workreport.vo.WrkReportVo;
import com.garsadex.pocket.workreport.wedgit.MyFormMultiContentView;

import java.util.ArrayList;
import java.util.List;

/**
 * 一份报告：类型和日期、写的人（点开是他发给我的报告）、内容或模板各项、附的照片、看过的人数（点开是看过的人），
 * 下面是点评。读报告的人（不是写的人）可以点评（评论界面），写的人在这里看到点评。打开时先显示带来的
 * extra_wrkreport_vo，再用服务器上的（extra_wrkreport_sid）更新。
 */
public class WrkReportDetailsActivity extends FloatingCommentActivity implements View.OnClickListener {

	private View header;
	private View commentBar;
	private TextView titleText;
	private TextView senderText;
	private TextView contentText;
	private TextView readersText;
	private MyFormMultiContentView formView;
	private FlexiblePictureLayout pictureLayout;
	/**
	 * Server id of the report. It comes from the intent or, failing that, from the passed report;
	 * zero or less closes the screen.
	 */
	private long sid;
	/**
	 * Last report shown. It is null until the intent supplies one or the server answers, and
	 * onClick ignores comment, reader and sender clicks while it is null.
	 */
	private WrkReportVo report;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The code below reads header, commentBar, report and sid. These are set in
		// createContentView, getBottomView and parseIntent, so those methods must have run by the
		// time super.onCreate returns.
		super.onCreate(savedInstanceState);
		TitleBar.createTitleWithListener(this, R.string.wrk_report_details, this, ImageButton.class, R.drawable.new_back_btn);
		titleText = (TextView) header.findViewById(R.id.tv_report_title);
		senderText = (TextView) header.findViewById(R.id.tv_report_sender);
		contentText = (TextView) header.findViewById(R.id.tv_report_content);
		readersText = (TextView) header.findViewById(R.id.tv_report_readers);
		formView = (MyFormMultiContentView) header.findViewById(R.id.mfmcv_report_form);
		pictureLayout = (FlexiblePictureLayout) header.findViewById(R.id.fpl_report_pictures);
		pictureLayout.setImageWorker(imageWorker);
		readersText.setOnClickListener(this);
		senderText.setOnClickListener(this);
		// 点评经底部的按钮在评论界面写，列表下的输入条不用
		((View) commentFragment.getView().findViewById(R.id.et_comment_input).getParent()).setVisibility(View.GONE);
		commentFragment.setReplyType(getReplyType());

		// Showing the passed report first puts content on screen before the network answer. It is
		// drawn even when sid turns out invalid, just before the screen closes.
		if (report != null) {
			show(report);
		}
		if (sid <= 0) {
			showCenterToastRes(R.string.wrk_report_not_exist);
			finish();
			return;
		}
		// The comment list and the report request below use the same id.
		commentFragment.setRecordId(sid);
		WrkReportService.getReport(new ResultCallback() {
			@Override
			public <T> void onResult(final CallbackResult<T> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The answer can arrive after the user has left, so drawing into a
						// finishing activity is skipped.
						if (isFinishing()) {
							return;
						}
						if (result.isError) {
							// On failure, any report taken from the intent stays on screen.
							showCenterToastRes(R.string.error_fail_to_load_data);
						} else {
							show((WrkReportVo) result.data);
						}
					}
				});
			}
		}, sid);
	}

	@Override
	protected void parseIntent(Intent intent) {
		report = intent.getParcelableExtra("extra_wrkreport_vo");
		// An explicit sid extra wins. Without it the passed report's serverId is used, and with
		// neither the default is 0, which onCreate treats as a missing report.
		sid = intent.getLongExtra("extra_wrkreport_sid", report != null ? report.serverId : 0);
	}

	@Override
	protected View createContentView() {
		header = getLayoutInflater().inflate(R.layout.view_wrkreport_details, null);
		return header;
	}

	@Override
	protected boolean isCommentEnabled() {
		return true;
	}

	@Override
	protected long getCommentId() {
		return sid;
	}

	@Override
	protected int getTopOffset() {
		return 0;
	}

	/** 点评按钮：报告载入后，读报告的人才看得到 */
	@Override
	protected View getBottomView() {
		commentBar = getLayoutInflater().inflate(R.layout.view_wrkreport_comment_bar, null);
		commentBar.findViewById(R.id.btn_report_comment).setOnClickListener(this);
		// Hidden until show() knows who sent the report. show() sets its visibility, so this view
		// must exist before show() runs.
		commentBar.setVisibility(View.GONE);
		return commentBar;
	}

	@Override
	protected int getBottomMargin() {
		// Space kept under the list so the bar does not cover the last comment.
		return getResources().getDimensionPixelSize(R.dimen.wrkreport_comment_bar_height);
	}

	@Override
	protected Reply.ReplyType getReplyType() {
		return Reply.ReplyType.WORKREPORT;
	}

	private void show(WrkReportVo vo) {
		// Stored so onClick acts on the newest copy, for example after the server version replaces
		// the one from the intent.
		report = vo;
		// WEEKLY and MONTHLY get their own labels; any other value, null included, is titled as a
		// daily report.
		int type = vo.reportType == WrkReport.ReportType.WEEKLY ? R.string.weekly_report
				: vo.reportType == WrkReport.ReportType.MONTHLY ? R.string.monthly_report : R.string.daily_report;
		titleText.setText(getString(type) + " " + DateUtils.format(vo.reportDate, DateUtils.DATE_PATTERN));
		// A senderSid of 0 or less skips the contact lookup and leaves the name empty.
		Contact sender = vo.senderSid > 0 ? ContactService.getContact(vo.senderSid) : null;
		senderText.setText(sender != null && sender.name != null ? sender.name : "");
		contentText.setText(vo.content);
		// Only null content hides the text; an empty string keeps it visible.
		contentText.setVisibility(vo.content == null ? View.GONE : View.VISIBLE);
		formView.setWrkReportVo(vo);
		// A fresh list is built on each call. The click listener set below opens this list at the
		// clicked position, and each show() replaces both.
		final ArrayList<String> pictures = new ArrayList<String>();
		if (vo.firstExtraList != null) {
			pictures.addAll(vo.firstExtraList);
		}
		// Cleared first because show() can run twice, once for the passed report and once for the
		// server copy.
		pictureLayout.removeAll();
		for (String picture : pictures) {
			pictureLayout.add(picture, picture);
		}
		pictureLayout.setVisibility(pictures.isEmpty() ? View.GONE : View.VISIBLE);
		pictureLayout.setOnPictureClicListener(new FlexiblePictureLayout.OnPictureClickListener() {
			@Override
			public void onClick(int position, String label, List<String> labels) {
				IntentLauncher.CommonNavigator.openImageShowPos(WrkReportDetailsActivity.this, pictures, true, position);
			}
		});
		// A missing reader list counts as 0 readers.
		int readers = vo.readerSids == null ? 0 : vo.readerSids.size();
		readersText.setText(getString(R.string.wrk_report_readers, readers));
		commentFragment.setCreatorId(vo.senderSid);
		// The comment bar is shown only to a reader: the sender must be known (above 0) and must
		// not be the current user. For example, senderSid 15 viewed by user 15 hides it.
		commentBar.setVisibility(vo.senderSid > 0 && vo.senderSid != MoaApplication.getInstance().getCurrentUserId()
				? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		} else if (v.getId() == R.id.btn_report_comment && report != null) {
			startReply(report.serverId, report.senderSid, null, null, null);
		} else if (v.getId() == R.id.tv_report_readers && report != null && report.readerSids != null) {
			IntentLauncher.startLooksPeople(this, report.readerSids, report.serverId);
		} else if (v.getId() == R.id.tv_report_sender && report != null && report.senderSid > 0
				&& report.senderSid != MoaApplication.getInstance().getCurrentUserId()) {
			// 写报告的人发给我的所有报告
			IntentLauncher.WorkReportNavigator.openWrkReportRecved(this, report.senderSid);
		}
	}
}
