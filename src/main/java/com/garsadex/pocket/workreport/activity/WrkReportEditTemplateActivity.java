/*
 * Lets the user edit one existing report template, whose server id comes in the launching intent.
 * onCreate builds the views, reads the id and starts a background load. That load fetches the
 * template, resolves its groups and parses its attachment into form fields, then fills the screen
 * on the main thread. Departments are picked in a chooser that hands its result back through
 * onNewIntent and the application's chosen-groups list. Form fields are edited in a second
 * activity that returns them through onActivityResult. Leaving compares the current groups and
 * fields with the loaded template to decide between closing, asking to give up, or submitting a
 * rebuilt template.
 */
package com.garsadex.pocket.workreport.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.garsadex.natgas.R;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.base.BaseFragmentActivity;
import com.garsadex.pocket.common.ErrorHandler;
import com.garsadex.pocket.common.business.template.ComTemplate;
import com.garsadex.pocket.common.business.template.ComTemplateService;
import com.garsadex.pocket.common.business.template.TemplateFieldHelper;
import com.garsadex.pocket.common.callback.ResultCallback;
import com.garsadex.pocket.common.error.ErrorCodes;
import com.garsadex.pocket.common.pojo.Attachment;
import com.garsadex.pocket.common.pojo.IsDelete;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.roster.activity.chooser.ChooserParamHolder;
import com.garsadex.pocket.roster.activity.chooser.ChooserType;
import com.garsadex.pocket.roster.activity.chooser.CommonChooseActivity;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.roster.service.GroupService;
import com.garsadex.pocket.sangforwidget.dialog.MoaAlertDialog;
import com.garsadex.pocket.ui.common.TitleBar;
import com.garsadex.pocket.uin.common.AttendanceEntity;
import com.garsadex.pocket.utils.CollectionUtils;
import com.garsadex.pocket.workflow.custom.item.ItemField;
import com.garsadex.pocket.workflow.parsejson.ItemFieldTypeAdapter;
import com.garsadex.pocket.workreport.pojo.WrkReport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 模板编辑 Activity
 * 
 */
public class WrkReportEditTemplateActivity extends BaseFragmentActivity implements View.OnClickListener {
	/**
	 * Its center text is switched per report type in updateReportType; the left and right title
	 * views are routed to onClick as cancel and finish.
	 */
	private TitleBar titleBar;

	/**
	 * Read from "server_extra", defaulting to -1; a negative value makes initData finish the
	 * screen and makes loadTemplate skip loading.
	 */
	private long serverId;

	/**
	 * Departments currently selected; never null after initData, replaced by the loaded template
	 * groups and by chooser results, and its server ids are what get compared and submitted.
	 */
	private List<Group> groups;
	/**
	 * Stays null until updateReportType matches the template type; passed to the form editor and
	 * used for the chooser's all-member cache key.
	 */
	private WrkReport.ReportType reportType;
	private String allReportTitle;
	/**
	 * Title of the delete confirmation, empty until updateReportType picks a type-specific text.
	 */
	private String deleteMessage = "";

	private TextView deptView;
	private TextView templateView;
	private View rootView;

	/**
	 * Null until the background load succeeds; leave and submit paths call finish when it is still
	 * null.
	 */
	private ComTemplate template;

	/**
	 * Parsed from the template attachment, replaced by the form editor's result and renumbered in
	 * place by buildTemplate.
	 */
	private List<ItemField> itemFields;

	// 备份最开始的itemFields 用于编辑模板 修改后退出的时候用于判断是否做过修改
	private List<ItemField> originalItemFields;

	/**
	 * Single-thread executor created lazily by loadTemplate and shut down in onDestroy.
	 */
	private ExecutorService executor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_edit);

		// Views must exist before any load callback calls applyTemplate, and initData must set
		// serverId before loadTemplate reads it.
		initViews();
		initData();
		this.loadTemplate();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A value of 1 marks a return from the department chooser, which leaves its result in the
		// application's chosen-groups list.
		int type = intent.getIntExtra("has_choose_type", 0);
		if (type == 1) {
			// initData sets groups to an empty list when the launching intent carried no group_extra.
			if (groups == null) {
				groups = new ArrayList<Group>();
			}
			groups.clear();
			groups.addAll(MoaApplication.getInstance().getChosenGroups());

			// The shared list is emptied after copying so the next chooser session is seeded only
			// by the dept_rl click.
			MoaApplication.getInstance().getChosenGroups().clear();
			// Re-applying the current template refreshes the department label with the new
			// selection.
			this.applyTemplate(this.template);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// shutdown does not interrupt a running load; its UI step checks isActivityDestroyed
		// instead.
		if (executor != null && !executor.isShutdown()) {
			executor.shutdown();
			executor = null;
		}
	}

	private void initViews() {
		titleBar = TitleBar.createTitleWithListener(this, R.string.edit_custom_day_report, this,
		        TextView.class, R.string.cancel, TitleBar.separatorMarker, TextView.class,
		        R.string.finish);

		deptView = (TextView) findViewById(R.id.dept_content);
		templateView = (TextView) findViewById(R.id.template_content);
		rootView = findViewById(R.id.root_view);

		findViewById(R.id.dept_rl).setOnClickListener(this);
		findViewById(R.id.template_rl).setOnClickListener(this);
		findViewById(R.id.btn_delete).setOnClickListener(this);
	}

	private void initData() {
		serverId = getIntent().getLongExtra("server_extra", -1L);
		groups = getIntent().getParcelableArrayListExtra("group_extra");
		if (groups == null) {
			groups = new ArrayList<Group>();
		}
		AppLogger.info("WrkReportEditTemplateActivity", "serverId:" + serverId);
		// finish does not end onCreate, so loadTemplate still runs, but its serverId >= 0 check
		// skips the load.
		if (serverId < 0) {
			showCenterToastRes(R.string.data_error);
			finish();
		}
	}

	/**
	 * Joins usable group names with "、"; a group with server id 1 replaces everything with the
	 * all-member label. Example: [A, B] gives "A、B", and [A, group 1] gives the all-member label.
	 * Groups whose isDelete is neither null nor NO are skipped. A null or empty list returns "",
	 * while a non-empty list with no usable names returns the none label.
	 */
	static String buildDeptNames(Context context, List<Group> groups) {
		String names = "";
		if (CollectionUtils.isNotEmpty(groups)) {
			for (int index = 0; index < groups.size(); index++) {
				Group group = groups.get(index);
				if (group != null && (group.isDelete == null || group.isDelete == IsDelete.NO)) {
					if (group.getServerId() == 1) {
						names = context.getResources().getString(R.string.all_member);
						break;
					}
					String name = group.getName();
					if (!TextUtils.isEmpty(name)) {
						names = names + (TextUtils.isEmpty(names) ? "" : "、") + name;
					}
				}
			}
			if (!TextUtils.isEmpty(names)) {
				names = names.trim();
			} else {
				names = context.getString(R.string.none);
			}
		}

		return names;
	}

	private void applyTemplate(ComTemplate template) {
		this.template = template;

		deptView.setText(buildDeptNames(this, groups));

		// The root view is only made visible once a template exists.
		if (template != null) {
			rootView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 加载所选模板信息
	 */
	private void loadTemplate() {
		if (serverId >= 0) {
			if (executor == null) {
				executor = Executors.newSingleThreadExecutor();
			}

			Runnable runnable = new Runnable() {

				@Override
				public void run() {

					// read template logic
					final ResultCallback.CallbackResult callbackResult = ComTemplateService
					        .getTemplate(serverId);
					if (callbackResult == null) {
						AppLogger.info("WrkReportEditTemplateActivity", "callbackInfo is null");
					} else {
						// read groups logic
						if (!callbackResult.isError) {
							ComTemplate template = (ComTemplate) callbackResult.data;
							// 解析模板组织信息
							GroupService groupService = new GroupService();
							// The group ids stored on the template are resolved to Group objects,
							// and the result goes through filterGroups before replacing the
							// selection.
							groupService.loadGroups(template.groupIds,
							        new ResultCallback() {

								        @Override
								        public <T> void onResult(ResultCallback.CallbackResult<T> callbackResult) {
									        if (callbackResult != null && callbackResult.list != null) {
										        groups.clear();
										        groups.addAll(filterGroups((List<Group>) callbackResult.list));
									        }
								        }
							        });
						}

						// The rest is posted to the main thread and skipped if the screen was
						// destroyed or is finishing, since the load can complete after the user
						// left.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (!isActivityDestroyed()
								        && !isFinishing()) {
									if (callbackResult.isError) {
										AppLogger.info("WrkReportEditTemplateActivity",
										        "callbackInfo is null");
										showToast(new ErrorHandler()
										        .getErrorMessage(
										                WrkReportEditTemplateActivity.this,
										                callbackResult.errorCode));
									} else {
										ComTemplate temp = (ComTemplate) callbackResult.data;
										if (temp != null && temp.attachment != null) {
											try {
												// The custom adapter is registered so each list
												// element is built by ItemFieldTypeAdapter.
												Gson gson = new GsonBuilder().registerTypeAdapter(
												        ItemField.class, new ItemFieldTypeAdapter())
												        .create();
												itemFields = gson.fromJson(new String(
												        temp.attachment.attachValue),
												        new TypeToken<List<ItemField>>() {
												        }
												                .getType());
												TemplateFieldHelper.prepareFields(itemFields);
												// The attachment is parsed a second time to get an
												// independent list, prepared and reset the same way,
												// so hasUnsavedChanges can compare edits against it
												// with equals.
												originalItemFields = gson.fromJson(
												        new String(temp.attachment.attachValue),
												        new TypeToken<List<ItemField>>() {
												        }
												                .getType());
												TemplateFieldHelper.prepareFields(originalItemFields);
											} catch (Exception ex) {
												AppLogger.info("WrkReportEditTemplateActivity", "ex:"
												        + ex.toString() + "  content:"
												        + new String(temp.attachment.attachValue));
											}

											resetItemFields(itemFields);
											resetItemFields(originalItemFields);
										}

										// The template is applied and the type-specific texts are
										// set even when it has no attachment.
										applyTemplate((ComTemplate) callbackResult.data);
										updateReportType();
									}
								}

							}
						});

					}

				}
			};

			executor.submit(runnable);
		}
	}

	/**
	 * Calls reset on each non-null field; a null or empty list is a no-op.
	 */
	private void resetItemFields(List<ItemField> list) {
		if (CollectionUtils.isNotEmpty(list)) {
			for (ItemField itemField : list) {
				if (itemField != null) {
					itemField.reset();
				}
			}
		}
	}

	/**
	 * Deletes by the loaded template's server id. On success it returns RESULT_OK and closes; an
	 * error shows the mapped message; a null result is only logged. The loading dialog is
	 * dismissed in each case while the activity is alive.
	 */
	private void deleteTemplate() {
		showLoading(R.string.deleting_wait);
		ComTemplateService.deleteTemplate(this.template.serverId, new ResultCallback() {

			@Override
			public <T> void onResult(final ResultCallback.CallbackResult<T> info) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (!isActivityDestroyed()) {
							dismissLoadingDialog();
							if (info == null) {
								AppLogger.info("WrkReportEditTemplateActivity", "info is null");
							} else if (info.isError) {
								AppLogger.info("WrkReportEditTemplateActivity", "info is error:" + info.errorCode);
								showToast(new ErrorHandler()
								        .getErrorMessage(WrkReportEditTemplateActivity.this, info.errorCode));
							} else {
								setResult(RESULT_OK);
								finish();
							}
						}
					}
				});

			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			case R.id.view_title_left:
				// Cancel closes directly when nothing changed, otherwise asks for confirmation.
				if (hasUnsavedChanges()) {
					confirmGiveUp();
				} else {
					finish();
				}

				break;
			case R.id.view_title_right:

				// Finish only calls the server when something changed.
				if (hasUnsavedChanges()) {
					submitTemplateChanges();
				} else {
					finish();
				}

				break;
			case R.id.btn_delete:
				confirmDelete();
				break;
			case R.id.dept_rl:
				AttendanceEntity entity = new AttendanceEntity();
				if (this.template != null) {
					entity.templateServerId = template.serverId;
				}
				// 跳转到联系人页面，去选择部门
				ChooserParamHolder.resetAll();
				MoaApplication.getInstance().getChosenGroups().addAll(groups);

				ChooserParamHolder.Builder build = new ChooserParamHolder.Builder();
				build.withIncludeSelf(false)
				        .withTitleName(getString(R.string.choose_template_dept))
				        .withChooseMode(ChooserType.TYPE_CHOOSE_WORKATTENDANCE)
				        .withActivity(WrkReportEditTemplateActivity.this)
				        .withExtensionTag(9)
				        .withMaxGroupCount(1)
				        .withRange(0, getResources().getColor( R.color.white ), Color.parseColor( "#FF322a33" ), getString(R.string.template_dept_tips))
				        .withTitleName(this.allReportTitle)
				        .withAllMemberLabel(ComTemplateService.getCacheKey(reportType))
				        .withAttendanceEntity(entity);

				ChooserParamHolder param = build.build();
				// The status flag is enabled only when the selection is exactly the all-member
				// group (server id 1).
				if (groups != null && groups.size() == 1 && groups.get(0) != null
				        && groups.get(0).serverId == 1) {
					param.setStatusEnabled(true);
				} else {
					param.setStatusEnabled(false);
				}
				intent = new Intent(WrkReportEditTemplateActivity.this,
				        CommonChooseActivity.class);
				intent.putExtra("choose_param", param);
				startActivity(intent);

				break;
			case R.id.template_rl:
				intent = new Intent(WrkReportEditTemplateActivity.this, WrkreportFormTemplateActivity.class);
				intent.putExtra("extra_work_report_type", this.reportType);
				intent.putExtra("is_edit", true);
				// Fields are passed to the editor as JSON; its edited list comes back in
				// onActivityResult under "data".
				intent.putExtra("form_iitem_json_data", new Gson().toJson(itemFields));

				intent.putParcelableArrayListExtra("gid_list", new ArrayList<Group>(groups));
				startActivityForResult(intent, 1000);

				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {

		if (hasUnsavedChanges()) {
			confirmGiveUp();
		} else {
			finish();
		}
	}

	/**
	 * A list holding only the all-member group is returned as given. Otherwise null entries and
	 * groups marked YES for deletion are dropped, while a null isDelete is kept. Null or empty
	 * input yields a new empty list.
	 */
	private List<Group> filterGroups(List<Group> groups) {
		List<Group> items = new ArrayList<Group>();
		if (CollectionUtils.isNotEmpty(groups)) {
			if (groups.size() == 1 && groups.get(0) != null && groups.get(0).serverId == 1) {
				return groups;
			}
			for (Group group : groups) {
				if (group != null) {
					if (group.isDelete != IsDelete.YES) {
						items.add(group);
					}
				}
			}
		}

		groups = items;
		return groups;
	}

	private void confirmGiveUp() {
		String hintMsg = getString(R.string.giveup_msg);
		final MoaAlertDialog dialog = new MoaAlertDialog(this);
		dialog.setTitle(hintMsg);
		dialog.setMessage("");
		dialog.setNegativeText(getString(R.string.no));
		dialog.setNegativeListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setPositiveText(getString(R.string.yes));
		dialog.setPositiveListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	private void confirmDelete() {
		final MoaAlertDialog dialog = new MoaAlertDialog(this);
		dialog.setTitle(deleteMessage);
		dialog.setMessage("");
		dialog.setNegativeText(getString(R.string.no));
		dialog.setNegativeListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setPositiveText(getString(R.string.yes));
		dialog.setPositiveListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				deleteTemplate();
			}
		});
		dialog.show();
	}

	/**
	 * The template's int type is compared with the ReportType ordinals; any other value leaves the
	 * type, titles and delete text unchanged.
	 */
	private void updateReportType() {
		if (this.template != null) {
			if (this.template.type == WrkReport.ReportType.DAILY.ordinal()) {
				deleteMessage = getString(R.string.del_custom_day_report);
				titleBar.setCenterTextResource(R.string.edit_custom_day_report);
				reportType = WrkReport.ReportType.DAILY;
				allReportTitle = getString(R.string.all_daily_report);
			} else if (this.template.type == WrkReport.ReportType.WEEKLY.ordinal()) {
				deleteMessage = getString(R.string.del_custom_week_report);
				titleBar.setCenterTextResource(R.string.edit_custom_week_report);
				reportType = WrkReport.ReportType.WEEKLY;
				allReportTitle = getString(R.string.all_week_report);
			} else if (this.template.type == WrkReport.ReportType.MONTHLY.ordinal()) {
				deleteMessage = getString(R.string.del_custom_month_report);
				titleBar.setCenterTextResource(R.string.edit_custom_month_report);
				reportType = WrkReport.ReportType.MONTHLY;
				allReportTitle = getString(R.string.all_month_report);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code with RESULT_OK is accepted; null data keeps the current fields.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				itemFields = data.getParcelableArrayListExtra("data");
			}
		}
	}

	/**
	 * Returns true when the selection is empty, when the template has no groups, when the counts
	 * differ, or when a selected group is null or its id is missing from the template. Otherwise
	 * the form fields decide. Example: template ids [3, 5], selection [5, 3] and equal fields give
	 * false. With no template it finishes the screen and returns false.
	 */
	private boolean hasUnsavedChanges() {
		boolean hasChanged = false;
		if (template == null) {
			finish();
			return false;
		}
		if (CollectionUtils.isNotEmpty(groups)) {
			if (!CollectionUtils.isNotEmpty(template.groupIds)) {
				hasChanged = true;
			} else {
				if (groups.size() == template.groupIds.size()) {
					for (Group group : groups) {
						if (group == null) {
							hasChanged = true;
							break;
						} else {
							if (!template.groupIds.contains(group.serverId)) {
								hasChanged = true;
								break;
							}
						}
					}
					// 与进入页面时备份的表单项比较
					if (!hasChanged) {
						if (originalItemFields == null || this.itemFields == null) {
							// Both lists null counts as unchanged, and exactly one null counts as
							// changed.
							hasChanged = originalItemFields != this.itemFields;
						} else if (originalItemFields.size() != this.itemFields.size()) {
							hasChanged = true;
						} else {
							for (int i = 0; i < originalItemFields.size(); i++) {
								if (!originalItemFields.get(i).equals(this.itemFields.get(i))) {
									hasChanged = true;
									break;
								}
							}
						}
					}
				} else {
					hasChanged = true;
				}
			}
		} else {
			hasChanged = true;
		}

		return hasChanged;
	}

	/**
	 * 提交模板修改
	 */
	public void submitTemplateChanges() {

		// Submitting an empty form is refused with a prompt.
		if (!CollectionUtils.isNotEmpty(itemFields)) {
			showCenterToastRes(R.string.please_add_form);
			return;
		}

		showLoading(R.string.modifying);
		ComTemplateService.modifyTemplate(buildTemplate(),
		        new ResultCallback() {

			        @Override
			        public <T> void onResult(final ResultCallback.CallbackResult<T> info) {
				        runOnUiThread(new Runnable() {

					        @Override
					        public void run() {
						        if (!isActivityDestroyed()) {
							        dismissLoadingDialog();
							        if (info != null && !info.isError) {
								        setResult(RESULT_OK);
								        finish();
							        } else {
								        if (info != null) {
									        showToast(new ErrorHandler()
									                .getErrorMessage(
									                        WrkReportEditTemplateActivity.this,
									                        info.errorCode));
								        }
								        // For this error code the screen still closes with
								        // RESULT_OK after showing the message.
								        if (info != null && info.errorCode == ErrorCodes.CLOSE_AFTER_MODIFY_ERROR) {
									        setResult(RESULT_OK);
									        finish();
								        }

								        AppLogger.info("WrkReportEditTemplateActivity", "error:"
								                + (info == null ? "info is null" : info.errorCode));
							        }

						        }
					        }
				        });

			        }
		        });
	}

	/**
	 * Copies module, type and server id from the loaded template and rebuilds the attachment and
	 * group ids from the current state. Each field gets an id from its position, so the first
	 * becomes "10000" and the third "10002". This renumbering changes itemFields in place.
	 */
	private ComTemplate buildTemplate() {
		ComTemplate template = null;
		if (this.template == null) {
			finish();
			return template;
		}
		template = new ComTemplate();
		JsonArray valueJsonArray = new JsonArray();
		Gson gson = new Gson();
		for (int i = 0; i < itemFields.size(); i++) {
			ItemField field = itemFields.get(i);
			field.id = "" + (i + 10000);
			valueJsonArray.add(field.toJsonElement());
		}

		Attachment value = new Attachment();
		value.attachType = 10001;
		// getBytes encodes the JSON text with the platform default charset.
		value.attachValue = gson.toJson(valueJsonArray).getBytes();
		value.attachInfo = "text".getBytes();
		List<Long> ids = new ArrayList<Long>();
		// Null entries are skipped, so the id list can be shorter than the selection.
		for (Group group : groups) {
			if (group != null) {
				ids.add(group.getServerId());
			}
		}
		template.attachment = value;
		template.groupIds = ids;
		template.module = this.template.module;
		template.type = this.template.type;
		template.serverId = this.template.serverId;
		return template;
	}

}
