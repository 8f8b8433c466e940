/*
 * Screen for writing a daily, weekly or monthly report for the current period. onCreate shows the
 * period and a plain content box, then looks up the department template on a BackgroundTask; if
 * one is found, showTemplate replaces the box with form parts kept in formParts. submit puts
 * either the trimmed content or the template fields, checked and read by readTemplate and turned
 * into JSON, into a WrkReport. A second BackgroundTask uploads the photos, saves the report
 * locally, sends it, and the callback marks a failure in the database or closes the screen.
 * Whether templateFields is null decides the mode in every step.
 */
package com.garsadex.pocket.workreport.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.base.BaseUmengStatisActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.callback.CallbackUtils;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.pojo.SendStatus;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.utils.BackgroundTask;
import com.garsadex.pocket.workflow.custom.item.ItemField;
import com.garsadex.pocket.workflow.widget.CustomFormLayout;
import com.garsadex.pocket.workflow.widget.EditFieldView;
import com.garsadex.pocket.workflow.widget.TextFieldView;
import com.garsadex.pocket.workreport.db.WrkReportDbHelper;
import com.garsadex.pocket.workreport.pojo.WrkReport;
import com.garsadex.pocket.workreport.service.WrkReportService;
import com.garsadex.pocket.workreport.wedgit.MyFormDataView;
import com.garsadex.pocket.workreport.wedgit.ReportDates;
import com.garsadex.pocket.workreport.wedgit.ReportPhotoField;
import com.garsadex.pocket.workreport.wedgit.WrkReportCustomFormLayout;
import com.google.gson.Gson;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 写日报/周报/月报（extra_work_report_type）：报的是本期（今天、本周、本月，按服务器时间）。
 * 我的部门有这类报告的模板时填模板的各项（文字项为 MyFormDataView 的行，数字、日期、时间和单选项为
 * WrkReportCustomFormLayout 的控件，按模板的顺序），必填项没填不提交；没有模板时填一段内容。可附照片，提交前先传。
 * 提交前先存到本地；发送失败时留在本地，状态为失败，在我的报告里还能看到。
 */
public class CreateWorkReportActivity extends BaseUmengStatisActivity implements View.OnClickListener {

	private WrkReport.ReportType type;
	private EditText contentInput;
	/** 模板的字段，没有模板时为 null */
	private List<ItemField> templateFields;
	/** 填模板各项的控件，按模板的顺序 */
	private final List<View> formParts = new ArrayList<View>();
	private ReportPhotoField photoField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_work_report);
		// A missing extra falls back to the daily report.
		type = (WrkReport.ReportType) getIntent().getSerializableExtra("extra_work_report_type");
		if (type == null) {
			type = WrkReport.ReportType.DAILY;
		}
		int title = type == WrkReport.ReportType.WEEKLY ? R.string.weekly_report
				: type == WrkReport.ReportType.MONTHLY ? R.string.monthly_report : R.string.daily_report;
		TitleBar.createTitleWithListener(this, title, this, ImageButton.class, R.drawable.new_back_btn,
				TitleBar.separatorMarker, TextView.class, R.string.submition);
		// submit computes reportDate with the same call, so the saved report belongs to the period
		// shown here.
		long period = ReportDates.periodStartMillis(type);
		String periodText = type == WrkReport.ReportType.WEEKLY ? ReportDates.formatWeekRange(period)
				: type == WrkReport.ReportType.MONTHLY ? ReportDates.formatYearMonth(period)
						: ReportDates.formatDateWithWeekday(period);
		((TextView) findViewById(R.id.tv_report_period)).setText(periodText);
		contentInput = (EditText) findViewById(R.id.et_report_content);
		photoField = new ReportPhotoField(this, imageWorker);
		((ViewGroup) findViewById(R.id.fl_report_photos)).addView(photoField.getView());
		new BackgroundTask() {
			@Override
			public void doWork() {
				// Runs off the main thread; a null or empty result means there is no template and
				// the content box stays.
				final List<ItemField> fields = WrkReportService.getMyTemplateFields(type);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// isFinishing stops views from being built after the user has left the
						// screen.
						if (fields != null && !fields.isEmpty() && !isFinishing()) {
							showTemplate(fields);
						}
					}
				});
			}
		}.start();
	}

	/** 模板的各项代替内容框：相邻的文字项放在一个 MyFormDataView 里，其余相邻的项放在一个 WrkReportCustomFormLayout 里 */
	private void showTemplate(List<ItemField> fields) {
		templateFields = fields;
		contentInput.setVisibility(View.GONE);
		LinearLayout container = (LinearLayout) findViewById(R.id.ll_report_form);
		List<ItemField> run = new ArrayList<ItemField>();
		// The loop runs one step past the end with field null, so the last run is flushed too; for
		// types text, text, number, text it builds a MyFormDataView with two rows, a
		// WrkReportCustomFormLayout with one field, then a MyFormDataView with one row.
		for (int i = 0; i <= fields.size(); i++) {
			ItemField field = i < fields.size() ? fields.get(i) : null;
			// A run is flushed when the input ends or when the next field's text-ness differs from
			// the run's first field.
			if (!run.isEmpty() && (field == null || isText(field) != isText(run.get(0)))) {
				View part;
				if (isText(run.get(0))) {
					MyFormDataView rows = new MyFormDataView(this);
					rows.setItemFieldList(run);
					part = rows;
				} else {
					WrkReportCustomFormLayout form = new WrkReportCustomFormLayout(this);
					form.bindFields(run, this, null);
					part = form;
				}
				formParts.add(part);
				container.addView(part);
				run = new ArrayList<ItemField>();
			}
			if (field != null) {
				run.add(field);
			}
		}
	}

	private static boolean isText(ItemField field) {
		// Only these two type strings count as text; any other type, unknown ones included, goes
		// to WrkReportCustomFormLayout.
		return "textfield".equals(field.type) || "textareafield".equals(field.type);
	}

	/** 按模板的顺序读各项；有必填项没填时提示它并返回 false */
	private boolean readTemplate() {
		for (View part : formParts) {
			if (part instanceof MyFormDataView) {
				for (ItemField field : ((MyFormDataView) part).getFormValue()) {
					// Checks stop at the first empty required field in template order, and its
					// title is shown in the prompt.
					if (field.required && TextUtils.isEmpty(field.content)) {
						showCenterToast(getString(R.string.please_input) + field.title);
						return false;
					}
				}
			} else if (!((WrkReportCustomFormLayout) part).validateInput(true)) {
				// A failed validation in any custom form part also stops the submission.
				return false;
			}
		}
		// 数字、日期、时间和单选项的值（毫秒、选项）读报告时按类型显示；内容为界面上的文字（只列出有内容的项）
		View form = findViewById(R.id.ll_report_form);
		for (ItemField field : templateFields) {
			// Each field id is parsed as the id of the view that shows it inside the form
			// container.
			View shown = form.findViewById(Integer.parseInt(field.id));
			CharSequence text = shown instanceof TextFieldView ? ((TextFieldView) shown).getTextItemValue()
					: shown instanceof EditFieldView ? ((EditFieldView) shown).getTextItemValue() : null;
			// Fields whose view is neither a TextFieldView nor an EditFieldView keep whatever
			// content they already hold.
			if (text != null) {
				field.content = text.toString().trim();
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		} else if (v.getId() == R.id.view_title_right) {
			submit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A radio result goes to every custom form part, because the request code does not say
		// which one asked; any other result is handled as a photo pick.
		if (requestCode == CustomFormLayout.REQUEST_SELECT_RADIO) {
			for (View part : formParts) {
				if (part instanceof WrkReportCustomFormLayout) {
					((WrkReportCustomFormLayout) part).onActivityResult(requestCode, resultCode, data);
				}
			}
		} else {
			photoField.onPickResult(requestCode, resultCode, data);
		}
	}

	private void submit() {
		String content = contentInput.getText().toString().trim();
		// Without a template the trimmed content must not be empty; with one, readTemplate does
		// the checks and fills field contents before they are serialized below.
		if (templateFields == null && TextUtils.isEmpty(content)) {
			showCenterToastRes(R.string.wrk_report_content_required);
			return;
		}
		if (templateFields != null && !readTemplate()) {
			return;
		}
		final WrkReport report = new WrkReport();
		report.reportType = type;
		report.reportDate = ReportDates.periodStartMillis(type);
		// Exactly one of content and formJson is set, depending on the mode.
		report.content = templateFields == null ? content : null;
		report.formJson = templateFields == null ? null : new Gson().toJson(templateFields);
		// Saved locally with SENDING status; only the error path below changes it, to FAILURE.
		report.sendStatus = SendStatus.SENDING;
		// Paths are read on the main thread before the task starts.
		final List<String> photos = photoField.getPicturePaths();
		showProgressDialogRes(null, R.string.wrk_report_submitting);
		new BackgroundTask() {
			@Override
			public void doWork() {
				// The upload comes first; a null result still reaches the insert and then takes
				// the failure path below.
				report.pictures = WrkReportService.uploadPictures(photos);
				try {
					// A failed insert is only logged, and sending goes ahead regardless.
					WrkReportDbHelper.getInstance().insert(report);
				} catch (SQLException e) {
					AppLogger.error("CreateWorkReport", "save report: " + e);
				}
				ResultCallback sent = new ResultCallback() {
					@Override
					public <T> void onResult(final CallbackResult<T> result) {
						if (result.isError) {
							report.sendStatus = SendStatus.FAILURE;
							try {
								// Only a report that got an id from the insert can be marked as
								// failed in the database.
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
								// On error the screen stays open with the input intact; only
								// success closes it.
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
				};
				if (report.pictures == null) {
					// 有照片没传成：同发送失败
					CallbackUtils.netExceptionErrorCallback(sent);
				} else {
					WrkReportService.submit(report, sent);
				}
			}
		}.start();
	}
}
