/*
 * Lists the saved custom templates for one report type with the departments each applies to, and
 * starts editing or creating them. loadTemplates runs on a plain thread, gathers the templates and
 * each template's groups, then replaces templates, templateGroups and the adapter rows together on
 * the UI thread, so one position indexes all three. Tapping a row opens the edit screen. Add opens
 * the department chooser, whose answer comes back through onNewIntent and leads on to the form
 * builder. Both child screens are started with REQUEST_CHANGE, and a RESULT_OK from either one
 * reloads the list.
 */
package com.garsadex.pocket.workreport.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.business.template.ComTemplate;
import com.garsadex.pocket.common.business.template.ComTemplateService;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.AttendanceEntity;
import com.garsadex.pocket.workreport.pojo.WrkReport.ReportType;

import java.util.ArrayList;
import java.util.List;

/**
 * 某类汇报（extra_work_report_type）的自定义模板：列出已保存的模板及其适用部门，点一行进入
 * WrkReportEditTemplateActivity 编辑或删除；添加时先选部门，再进入 WrkreportFormTemplateActivity 定制表单。
 */
public class FormTemplateNewtActivity extends BaseFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Used for both editing and creating, so either screen returning RESULT_OK triggers a reload.
	 */
	private static final int REQUEST_CHANGE = 1;

	/**
	 * Indexed by ReportType.ordinal(), so the entries follow the enum order.
	 */
	private static final int[] TITLES = { R.string.custom_daily_template, R.string.custom_weekly_template,
			R.string.custom_monthly_template };

	private ReportType reportType;

	/**
	 * templates, templateGroups and the adapter rows are parallel lists; index i of each describes
	 * the same row.
	 */
	private final List<ComTemplate> templates = new ArrayList<ComTemplate>();
	private final List<ArrayList<Group>> templateGroups = new ArrayList<ArrayList<Group>>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form_template_newt);
		// The extra is required, since its ordinal picks the title below.
		reportType = (ReportType) getIntent().getSerializableExtra("extra_work_report_type");

		TitleBar.createTitleWithListener(this, TITLES[reportType.ordinal()], this, ImageButton.class,
				Integer.valueOf(R.drawable.new_back_btn), TitleBar.separatorMarker, TextView.class, R.string.add);
		ListView listView = (ListView) findViewById(R.id.lv_templates);
		listView.setEmptyView(findViewById(R.id.tv_empty));
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		loadTemplates();
	}

	/** 在工作线程取模板和各模板的部门 */
	private void loadTemplates() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A one-element array lets the callback hand its result out of the anonymous
				// class; loaded[0] is read right after getTemplates returns, so the callback must
				// already have run by then.
				final ResultCallback.CallbackResult[] loaded = new ResultCallback.CallbackResult[1];
				ComTemplateService.getTemplates(reportType, new ResultCallback() {
					@Override
					public <T> void onResult(CallbackResult<T> result) {
						loaded[0] = result;
					}
				});
				final List<ArrayList<Group>> groups = new ArrayList<ArrayList<Group>>();
				if (!loaded[0].isError) {
					for (Object template : loaded[0].list) {
						final ArrayList<Group> found = new ArrayList<Group>();
						// found is added to groups as soon as loadGroups returns, so it holds
						// whatever the callback delivered before that point.
						new GroupService().loadGroups(((ComTemplate) template).groupIds, new ResultCallback() {
							@Override
							public <T> void onResult(CallbackResult<T> result) {
								// A null list leaves this template's group list empty, and the row
								// then shows the none label.
								if (result.list != null) {
									found.addAll((List<Group>) result.list);
								}
							}
						});
						// One entry per template, in template order, which keeps groups aligned
						// with templates.
						groups.add(found);
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						// On error the old list stays as it was; only a toast is shown.
						if (loaded[0].isError) {
							showToast(labelHelper.getErrorMessage(FormTemplateNewtActivity.this, loaded[0].errorCode));
							return;
						}
						// Both lists and the adapter are replaced in the same UI-thread step, so a
						// click never sees them out of step.
						templates.clear();
						templates.addAll((List<ComTemplate>) loaded[0].list);
						templateGroups.clear();
						templateGroups.addAll(groups);
						adapter.clear();
						for (ArrayList<Group> g : groups) {
							// 没有部门时与有部门全已删除时一样显示“无”
							String names = WrkReportEditTemplateActivity.buildDeptNames(FormTemplateNewtActivity.this, g);
							adapter.add(names.isEmpty() ? getString(R.string.none) : names);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, WrkReportEditTemplateActivity.class);
		// position lines up with templates and templateGroups because all three were filled in the
		// same order.
		intent.putExtra("server_extra", templates.get(position).serverId);
		intent.putParcelableArrayListExtra("group_extra", templateGroups.get(position));
		startActivityForResult(intent, REQUEST_CHANGE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.view_title_left) {
			finish();
		} else if (v.getId() == R.id.view_title_right) {
			// 先选适用部门，选人页带 has_choose_type 回到 onNewIntent
			ChooserParamHolder.resetAll();
			ChooserParamHolder.Builder build = new ChooserParamHolder.Builder();
			build.withIncludeSelf(false)
					.withChooseMode(ChooserType.TYPE_CHOOSE_WORKATTENDANCE)
					.withActivity(this)
					.withExtensionTag(9)
					.withTitleName(getString(R.string.choose_template_dept))
					.withAllMemberLabel(ComTemplateService.getCacheKey(reportType))
					.withAttendanceEntity(new AttendanceEntity());
			Intent intent = new Intent(this, CommonChooseActivity.class);
			intent.putExtra("choose_param", build.build());
			startActivity(intent);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getIntExtra("has_choose_type", 0) == 1) {
			// Copies the chosen groups from the application-wide list and then clears it, so a
			// later choice starts empty while the copy passed to the form builder stays as it was.
			ArrayList<Group> chosen = new ArrayList<Group>(MoaApplication.getInstance().getChosenGroups());
			MoaApplication.getInstance().getChosenGroups().clear();
			Intent form = new Intent(this, WrkreportFormTemplateActivity.class);
			form.putExtra("extra_work_report_type", reportType);
			form.putParcelableArrayListExtra("gid_list", chosen);
			startActivityForResult(form, REQUEST_CHANGE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed child screens leave the list as it is.
		if (requestCode == REQUEST_CHANGE && resultCode == RESULT_OK) {
			loadTemplates();
		}
	}
}
